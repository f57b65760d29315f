/*
 * Shows a round map-tile icon of the user's home location with an add-workplace badge, and lets
 * the user pick a location that is saved as the user's WORK point of interest. Tapping the icon
 * opens a two-entry dialog, and each entry opens a location picker. The picked location is created
 * or updated on the server as WORK, merged into the shared content provider and stored. The icon
 * is then redrawn from the new location's tile, and the labels show its street and zip/city. When
 * both home and work exist, the driving time between them is fetched and saved.
 */
package com.sap.twogoandroid.activities;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;

import com.sap.twogoandroid.R;
import com.sap.twogoandroid.content.ContentProvider;
import com.sap.twogoandroid.content.DataAccessor;
import com.sap.twogoandroid.misc.DrawableContainer;
import com.sap.twogoandroid.misc.Misc;
import com.sap.twogoandroid.model.ModelInfoToStop;
import com.sap.twogoandroid.model.ModelObjectResponse;
import com.sap.twogoandroid.model.ModelPOI;
import com.sap.twogoandroid.model.ModelResponse;
import com.sap.twogoandroid.model.ModelWayPoint;
import com.sap.twogoandroid.view.TextView;
import com.sap.twogoandroid.widget.TwoGoDialog;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * Lets the user add a workplace location. Requires a home POI, otherwise the
 * activity finishes immediately.
 */
public class CompleteAddressActivity extends TwoGoBaseActivity {
	private TextView mWorkplaceLabel;
	private ImageView mPhotoIcon;
	private TextView mAddWorkplaceText;
	private TextView mUploadLaterBtn;
	private Handler mHandler;

	/**
	 * Last icon passed to setIcon; it is written only there.
	 */
	private Bitmap mBitmap;

	private TextView mZipCity;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.complete_profile_and_address);

		mHandler = new Handler();

		mWorkplaceLabel = (TextView) findViewById(R.id.hello_msg_title);
		mWorkplaceLabel.setTextColor(getResources().getColor(R.color.primary));

		mAddWorkplaceText = (TextView) findViewById(R.id.upload_picture_text);
		mUploadLaterBtn = (TextView) findViewById(R.id.upload_later_btn);
		mUploadLaterBtn.setTextColor(getResources().getColor(R.color.primary));

		mPhotoIcon = (ImageView) findViewById(R.id.add_picture_image);

		mZipCity = (TextView) findViewById(R.id.zip);

		// Shared provider that holds the POIs, downloads tiles and makes the server calls used
		// throughout this activity.
		final ContentProvider cp = AppGlobal._contentProvider;
		ModelPOI home = cp.getPOIHome();
		if (home == null) {
			// With no home POI the activity finishes before any text or click listener is set up,
			// so the rest of onCreate runs only when a home exists.
			ActivityHelper.finish(mThis);
		} else {

			// The spinner stays on until the tile callback below turns it off, whether or not a
			// tile arrived.
			changeSpinnerState(true);

			// A 300 dimension unit size is converted to pixels; it sets the requested tile size
			// and the side of the blank square used when no tile comes back.
			final int width = (int) Misc.getPixelForDimension(mThis, 300);
			cp.asyncDownloadMapTile(home.location, 17, width, new ContentProvider.OnMapTileDownloadedCallback() {

				@Override
				public void onMapTileDownloaded(DrawableContainer drawableContainer) {
					Bitmap resultBitmap;

					if (drawableContainer != null) {
						Drawable photo = drawableContainer.getDrawable();
						// Assumes the container holds a BitmapDrawable; any other drawable type
						// would make this cast throw.
						Bitmap photoBitmap = ((BitmapDrawable) photo).getBitmap();
						Bitmap cameraBitmap =
							BitmapFactory.decodeResource(getResources(), R.drawable.add_workplace_white);

						resultBitmap =
							getImageIcon(
								photoBitmap,
								cameraBitmap,
								getResources().getColor(R.color.button_overlay_secondary_transperent));

					} else {
						// With no tile, a blank transparent square of the same width takes its
						// place, so the icon still shows the white corners, border, tinted disc
						// and badge.
						Bitmap photoBitmap = Bitmap.createBitmap(width, width, Bitmap.Config.ARGB_8888);
						Bitmap cameraBitmap =
							BitmapFactory.decodeResource(getResources(), R.drawable.add_workplace_white);

						resultBitmap =
							getImageIcon(
								photoBitmap,
								cameraBitmap,
								getResources().getColor(R.color.button_overlay_secondary_transperent));
					}

					final Bitmap bitmap = resultBitmap;

					// View changes are posted with runOnUiThread so they run on the main thread
					// whichever thread delivers the callback.
					runOnUiThread(new Runnable() {

						@Override
						public void run() {
							changeSpinnerState(false);
							if (bitmap != null) {
								setIcon(bitmap);
							}
						}

					});
				}

			});

			mZipCity.setGravity(Gravity.CENTER);

			mAddWorkplaceText.setGravity(Gravity.CENTER);

			// Initialize Text
			mAddWorkplaceText.setText(R.string.text_add_worplace);
			mWorkplaceLabel.setText(R.string.label_workplace_msg);
			mUploadLaterBtn.setText(R.string.btn_add_work_later);

			mPhotoIcon.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// This ID is the one case onCreateDialog builds; any other ID gives no dialog.
					CompleteAddressActivity.this.showTwoGoDialog(DIALOG_ADD_LOCATION);
				}
			});

			mUploadLaterBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Leaves without saving any workplace.
					ActivityHelper.finish(mThis);
				}

			});
		}
	}

	/**
	 * Keeps the stored bitmap and the ImageView in step; both callers reach it from runnables
	 * posted to the UI thread.
	 */
	private synchronized void setIcon(Bitmap bitmap) {
		mBitmap = bitmap;
		mPhotoIcon.setImageBitmap(mBitmap);

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	/**
	 * Builds a square icon whose side is the tile's width: the tile is centred vertically, and a
	 * frame layer is drawn over it with bright corners, a transparent round window, an optional
	 * tinted centre disc and a primary-colour ring. The overlay badge, when given, is centred
	 * last. For a 600x800 tile with a 6 px border, the window radius is 294 and the disc radius
	 * 150, and the tile is drawn at y = -100, so rows 100 to 699 fill the square.
	 */
	private Bitmap getImageIcon(Bitmap bm, Bitmap overlay, Integer color) {
		int width = bm.getWidth();
		int circleMidpoint = width / 2;
		float borderWeight = Misc.getPixelForDimension(mThis, 3);

		// Create the border layer
		Bitmap workImage = Bitmap.createBitmap(width, width, Bitmap.Config.ARGB_8888);

		Canvas canvas = new Canvas(workImage);

		Paint backgroundPainter = new Paint();
		backgroundPainter.setColor(getResources().getColor(R.color.bright));
		canvas.drawRect(0, 0, width, width, backgroundPainter);

		Paint eraser = new Paint();
		eraser.setAntiAlias(true);
		eraser.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));

		// CLEAR makes the pixels inside the circle fully transparent, so the tile shows through
		// when this layer is drawn over it.
		canvas.drawCircle(circleMidpoint, circleMidpoint, circleMidpoint - borderWeight, eraser);

		if (color != null) {
			Paint painter = new Paint();
			painter.setStyle(Paint.Style.FILL);
			painter.setColor(color);
			canvas.drawCircle(circleMidpoint, circleMidpoint, circleMidpoint / 2f, painter);
		}

		Paint borderPainter = new Paint();
		borderPainter.setStyle(Paint.Style.STROKE);
		borderPainter.setColor(getResources().getColor(R.color.primary));
		borderPainter.setStrokeWidth(borderWeight);

		// The stroke is centred on the same circle the eraser cut, so the ring covers the edge
		// between the bright corners and the window.
		canvas.drawCircle(circleMidpoint, circleMidpoint, circleMidpoint - borderWeight, borderPainter);

		// Create result layer
		Bitmap resultBm = Bitmap.createBitmap(width, width, Bitmap.Config.ARGB_8888);

		Canvas bmCanvas = new Canvas(resultBm);
		// A tile taller than wide gives a positive diff and is shifted up by half of it. A shorter
		// tile gives a negative diff and is shifted down, which leaves transparent rows at the
		// top.
		int diff = bm.getHeight() - width;
		bmCanvas.drawBitmap(bm, 0f, -(diff / 2), new Paint());

		bmCanvas.drawBitmap(workImage, 0f, 0f, new Paint());

		if (overlay != null) {
			// Offsets centre the badge; a badge wider or taller than the square gets negative
			// offsets and is clipped at the edges.
			float offsetX = (width - overlay.getWidth()) / 2f;
			float offsetY = (width - overlay.getHeight()) / 2f;
			bmCanvas.drawBitmap(overlay, offsetX, offsetY, new Paint());
		}

		return resultBm;
	}

	@Override
	protected Dialog onCreateDialog(int id, Bundle args) {
		final ContentProvider cp = AppGlobal._contentProvider;

		// A fresh dialog is built on each call, and null is returned for IDs this switch does not
		// handle.
		TwoGoDialog dialog = createDialog();

		switch (id) {
		case DIALOG_ADD_LOCATION:
			dialog.init(id, true, false);
			dialog.setTitle(R.string.dialog_title_add_location);

			// Positions 0 and 1 of this string array pick the two branches below; any other
			// position shows no dialog.
			String[] addLocationStrings = getResources().getStringArray(R.array.dialog_add_location);
			ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, R.layout.row_text, addLocationStrings);
			dialog.initSingleChoiceList(adapter, -1, true, new AdapterView.OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					dismissDialog();

					TwoGoDialog dialog = null;

					switch (position) {
					// Position 1 opens the picker with an empty list of existing POIs.
					case 1:
						dialog =
							cp.getLocationPickerDialog(
								mThis,
								true,
								true,
								null,
								new ArrayList<ModelPOI>(),
								null,
								null,
								new ContentProvider.OnLocation() {
									@Override
									public void onLocationPicked(ModelPOI poi) {
										// Only the name and location are copied into a new item
										// with id -1; savePoi reads only its location.
										ModelPOI item = new ModelPOI();
										item.id = -1;
										item.shortName = poi.shortName;
										item.type = ModelPOI.POIType.GLOBAL;
										item.location = poi.location;
										savePoi(item, null, true, false);
									}

									@Override
									public void onCancel() {
									}

								});
						break;
					case 0:
						dialog =
							cp.getLocationPickerDialog(
								mThis,
								true,
								true,
								null,
								cp.getPOIsForSimpleAdapter(false, true, 0),
								null,
								null,
								new ContentProvider.OnLocation() {
									@Override
									public void onLocationPicked(ModelPOI poi) {
										ModelPOI item = new ModelPOI();
										item.id = -1;
										item.shortName = poi.shortName;
										item.type = ModelPOI.POIType.GLOBAL;
										item.location = poi.location;
										savePoi(item, null, true, false);
									}

									@Override
									public void onCancel() {
									}

								});
						break;
					}

					if (dialog != null) {
						dialog.show();
					}
				}
			}, null);
			break;
		default:
			dialog = null;
		}

		return dialog;
	}

	/**
	 * Creates or updates the WORK POI on the server at the picked location, then redraws the icon,
	 * refreshes the labels and saves the merged model.
	 */
	private void savePoi(final ModelPOI poi, String address, boolean editableShortName, boolean readonly) {
		final ContentProvider cp = AppGlobal._contentProvider;

		// The server call fills this object, which the callback hands back through getResponse and
		// reads after completion.
		final ModelObjectResponse<ModelPOI> userPOIResponse = new ModelObjectResponse<ModelPOI>(ModelPOI.class);

		DataAccessor.OnServerTaskCompleted whenDone = new DataAccessor.OnServerTaskCompleted() {
			@Override
			public ModelResponse getResponse() {
				return userPOIResponse;
			}

			@Override
			public void onServerTaskCompleted() {
				changeSpinnerState(false);
				// On failure the error text is given the shortName value WORK, and nothing is
				// merged or stored.
				if (userPOIResponse.errorCode != DataAccessor.ErrorCode.APP_NONE) {
					Map<String, Object[]> params = new HashMap<String, Object[]>();
					params.put("shortName", new Object[] { "WORK" });
					displayErrorMessage(userPOIResponse, params);
				} else {
					final ModelPOI updatedPOI = userPOIResponse.result;
					// The server result is marked as a USER POI before merging, and the instance
					// the provider returns is used from then on.
					updatedPOI.type = ModelPOI.POIType.USER;
					final ModelPOI POI = cp.addOrUpdatePOI(updatedPOI);

					changeSpinnerState(true);
					cp.asyncDownloadMapTile(
						POI.location,
						17,
						(int) Misc.getPixelForDimension(mThis, 300),
						new ContentProvider.OnMapTileDownloadedCallback() {

							@Override
							public void onMapTileDownloaded(DrawableContainer drawableContainer) {
								// With no tile the icon stays as it was, but the button and labels
								// are still updated.
								Bitmap resultBitmap = null;

								if (drawableContainer != null) {
									Drawable photo = drawableContainer.getDrawable();
									Bitmap photoBitmap = ((BitmapDrawable) photo).getBitmap();

									resultBitmap =
										getImageIcon(photoBitmap, null, null);

								}

								final Bitmap bitmap = resultBitmap;
								runOnUiThread(new Runnable() {

									@Override
									public void run() {
										changeSpinnerState(false);
										if (bitmap != null) {
											setIcon(bitmap);
										}
										// After a save the later button reads Done, and the labels
										// show the WORK POI's street and zip/city, each hidden by
										// setText when blank.
										mUploadLaterBtn.setText(R.string.btn_done);
										mWorkplaceLabel.setText("WORK");

										ModelPOI poiWork = cp.getPOIWork();
										if (poiWork != null) {
											ModelWayPoint wp = poiWork.location.toWayPoint();
											setText(mAddWorkplaceText, wp.street);
											setText(mZipCity, wp.zipCity);
										}
									}

								});
							}
						});

					if ("HOME".equals(POI.shortName) || "WORK".equals(POI.shortName)) {
						final ModelPOI poiHome = cp.getPOIHome();
						final ModelPOI poiWork = cp.getPOIWork();

						// Driving time is requested only when both home and work exist, starting
						// now, from home to work.
						if (poiWork != null && poiHome != null) {

							final ModelObjectResponse<ModelInfoToStop> infoToStopResponse =
								new ModelObjectResponse<ModelInfoToStop>(ModelInfoToStop.class);

							cp.asyncGetDrivingInfo(
								poiHome.location,
								poiWork.location,
								new Date(),
								new DataAccessor.OnServerTaskCompleted() {

									@Override
									public ModelResponse getResponse() {
										return infoToStopResponse;
									}

									@Override
									public void onServerTaskCompleted() {
										// On error or an empty result nothing is saved, and the
										// earlier stored time is kept.
										if (infoToStopResponse.errorCode == DataAccessor.ErrorCode.APP_NONE
											&& infoToStopResponse.result != null) {
											cp.setTimeBetweenHomeAndWork(infoToStopResponse.result.durationInSeconds);
										}
									}

								});
						}
					}

					// These run in this callback straight after the tile and driving-time requests
					// are started.
					cp.prepareUserAndGlobalPOIs();
					cp.storeModel();
				}
			}
		};

		// The spinner is turned off at the start of whenDone.
		changeSpinnerState(true);
		ModelPOI poiWork = cp.getPOIWork();
		// Creates WORK when none exists, otherwise updates the existing record by its id, so
		// repeated picks keep reusing that one record.
		if (poiWork == null) {
			cp.asyncCreateUserPOI("WORK", poi.location, whenDone);
		} else {
			cp.asyncUpdateUserPOI(poiWork.id, "WORK", poi.location, whenDone);
		}

	}

	/**
	 * Null or whitespace-only text hides the view with GONE, so it takes no layout space; any
	 * other text makes it visible again.
	 */
	private void setText(TextView view, String text) {
		view.setText(text);

		if (text == null || "".equals(text.trim())) {
			view.setVisibility(View.GONE);
		} else {
			view.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Dialog ID 1, shared by the click listener and onCreateDialog.
	 */
	private final int DIALOG_ADD_LOCATION = 1;
}
