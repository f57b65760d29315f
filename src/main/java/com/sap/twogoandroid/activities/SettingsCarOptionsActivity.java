/*
 * Lets the user create a new car or edit an existing one: description, license plate, free seats,
 * default-car flag and a car photo, then saves the changes to the server. The launching intent
 * decides the mode: with a car id it edits that car, without one it creates a new car. Edits to
 * the fields, checkbox, slider or photo show a save icon. Its click handler creates or updates the
 * car first, then either uploads a newly picked photo or deletes the server photo, each step in
 * its own async callback. Picking a photo goes through a dialog, a runtime permission request and
 * an external gallery, camera or crop activity. The result comes back through onActivityResult.
 * While a server request runs, a flag blocks the back key and the spinner is shown.
 */
package com.sap.twogoandroid.activities;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityEvent;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.sap.android.util.logging.Logger;
import com.sap.android.util.os.CameraUtil;
import com.sap.android.util.os.ToastManager;
import com.sap.twogoandroid.R;
import com.sap.twogoandroid.content.ContentProvider;
import com.sap.twogoandroid.content.DataAccessor;
import com.sap.twogoandroid.misc.CreateRideState;
import com.sap.twogoandroid.misc.TwoGoResources;
import com.sap.twogoandroid.model.Model;
import com.sap.twogoandroid.model.ModelBatchResponse;
import com.sap.twogoandroid.model.ModelCar;
import com.sap.twogoandroid.model.ModelErrorResponse;
import com.sap.twogoandroid.model.ModelNativeResponse;
import com.sap.twogoandroid.model.ModelObjectArrayResponse;
import com.sap.twogoandroid.model.ModelObjectResponse;
import com.sap.twogoandroid.model.ModelRideIntent;
import com.sap.twogoandroid.model.ModelUserPreferences;
import com.sap.twogoandroid.view.IconView;
import com.sap.twogoandroid.widget.TwoGoActionBar;
import com.sap.twogoandroid.widget.TwoGoButtonBar;
import com.sap.twogoandroid.widget.TwoGoDialog;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;

public class SettingsCarOptionsActivity extends TwoGoBaseActivity {

	public static final int IS_CAR_CREATED = 5;
	
	/**
	 * Boolean extra, read with a default of true. When true, a successful save finishes the
	 * activity instead of leaving it open.
	 */
	public static final String EXTRA_CLOSE_ON_SAVE = "closeOnSave";
	/**
	 * Long extra holding the id of the car to edit. If the intent has this extra, the screen edits
	 * that car; if not, it creates a new car.
	 */
	public static final String EXTRA_USER_CAR_ID = "userCarId";
	/**
	 * Put on the returned intent together with RESULT_OK, carrying the id of the car the server
	 * returned after a successful save.
	 */
	public static final String EXTRA_RESULT_CARID = "resultCarId";

	/**
	 * Request codes that onActivityResult switches on. The crop code is also handed to the crop
	 * helpers, so a cropped image comes back through the same method.
	 */
	private final int INTENT_CAMERA_CAPTURE = 1;
	private final int INTENT_PICTURE_CROP = 2;
	private final int INTENT_CHOOSE_IMAGE = 3;

	/**
	 * Dialog ids for onCreateDialog; any other id makes it return null.
	 */
	private final int DIALOG_IMAGE_SOURCE = 1;
	private final int DIALOG_DELETE_CAR_WARNING = 2;

	/**
	 * Action bar icon slots. SAVE is filled by addSaveIcon and cleared by removeSaveIcon; DELETE
	 * is filled only for an existing car.
	 */
	public static final TwoGoActionBar.Icon DELETE = TwoGoActionBar.Icon.Icon3;
	public static final TwoGoActionBar.Icon SAVE = TwoGoActionBar.Icon.Icon4;
	private TwoGoActionBar mActionBar;

	private ContentProvider mCp;

	private EditText mDescription;
	private EditText mLicense;
	/**
	 * Null in create mode, otherwise the car being edited. Many branches below use this null check
	 * to tell create from update.
	 */
	private ModelCar mCurrentUserCar;
	private ImageView mImg;
	/**
	 * Set on any RESULT_OK returned from an external activity and cleared again in onResume.
	 */
	private boolean mPausedForCrop;
	/**
	 * A photo the user picked that is not uploaded yet. It is set by onImageReceived and cleared
	 * by the dialog's delete option.
	 */
	private Bitmap mBitmapImg;
	/**
	 * Marks that the car's stored server photo should be deleted on save. onImageReceived clears
	 * it, so a newly picked photo overrides an earlier delete request.
	 */
	private boolean mDeleteImg;
	private TextView mFreeSeatsText;
	private SeekBar mFreeSeatsSlider;
	/**
	 * Kept in step with the spinner by setStateServerTask; onKeyUp reads it to block the back key
	 * during requests.
	 */
	private boolean mServerTaskActive;

	private CheckBox mCbDefaultCar;
	private LinearLayout mDefaultCarContainer;

	private boolean mCloseOnSave;

	private TwoGoButtonBar mButtonBar;

	// --------------------------------------------------------------------------------------------

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The steps below must run in this order: the layout is set first, then the content
		// provider is stored, because handleNewIntent looks up views in this layout and looks up
		// the car through mCp.
		super.onCreate(savedInstanceState);
		Logger.d(getClass(), "onCreate");

		// Keep the software keyboard hidden when the activity opens.
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);


		setContentView(R.layout.settings_car_options);

		// Setup variables.
		mCp = AppGlobal._contentProvider;

		// Handle intent actions.
		Intent intent = getIntent();
		handleNewIntent(intent);
		mButtonBar = createButtonBar();

	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// Runs the same setup again with the new intent's extras, so the screen can switch to
		// another car or back to create mode.
		handleNewIntent(intent);
	}

	/**
	 * Reads the intent extras, finds the views, attaches the text watchers and the photo click
	 * handler, then builds the action bar and fills the views through showSettings.
	 */
	private void handleNewIntent(Intent intent) {
		mCp.getUser();

		// A missing extra gives true, so callers must pass false on purpose to keep the screen
		// open after saving.
		mCloseOnSave = intent.getBooleanExtra(EXTRA_CLOSE_ON_SAVE, true);
		// Reset first, so that an intent without a car id falls back to create mode even if an
		// earlier intent opened a car.
		mCurrentUserCar = null;
		if (intent.hasExtra(EXTRA_USER_CAR_ID)) {
			mCurrentUserCar = mCp.findCarById(intent.getLongExtra(EXTRA_USER_CAR_ID, -1), true);
		}

		mDescription = (EditText) this.findViewById(R.id.car_description);
		mCbDefaultCar = (CheckBox) findViewById(R.id.cb_default_car);
		mDefaultCarContainer = (LinearLayout) findViewById(R.id.ll_default_car_container);
		mDescription.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// In create mode every change offers saving. In edit mode saving is offered only
				// when the text differs from the stored description, so the prefill done by
				// showSettings shows no save icon.
				if (mCurrentUserCar == null || !mCurrentUserCar.description.equals(mDescription.getText().toString())) {
					addSaveIcon();
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				// not implemented
			}

			@Override
			public void afterTextChanged(Editable s) {
				// not implemented
			}
		});
		mLicense = (EditText) this.findViewById(R.id.car_license);
		mLicense.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// Same rule as the description watcher, checked against the stored license plate.
				if (mCurrentUserCar == null || !mCurrentUserCar.licensePlate.equals(mLicense.getText().toString())) {
					addSaveIcon();
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				// not implemented
			}

			@Override
			public void afterTextChanged(Editable s) {
				// not implemented
			}
		});

		mFreeSeatsText = (TextView) findViewById(R.id.text_car_free_seats);
		mFreeSeatsSlider = (SeekBar) findViewById(R.id.slider_car_free_seats);
		mImg = (ImageView) findViewById(R.id.car_img);
		IconView addPhotoIcon = (IconView) findViewById(R.id.add_photo_icon);
		addPhotoIcon.updateColors(mThis, TwoGoResources.ColorMode.BrightToPrimaryLight);

		// Tapping the photo opens the source dialog: gallery, camera, and delete if there is a
		// photo to remove.
		mImg.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showTwoGoDialog(DIALOG_IMAGE_SOURCE);
			}
		});

		// The action bar must exist before showSettings, because for an existing car showSettings
		// adds the delete icon to it.
		initActionBar();

		showSettings();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		// Canceled or failed results are ignored, so the current preview and any pending photo
		// stay as they were.
		if (resultCode == Activity.RESULT_OK) {
			mPausedForCrop = true;

			// Fallback size limit for the car photo. It is used when no model or user
			// configuration is loaded; otherwise the configured car image limits replace it.
			int maxHeight = 256;
			int maxWidth = 256;
			Model model = AppGlobal._contentProvider.getModel();
			if (model != null && model.userConfiguration != null) {
				maxHeight = model.userConfiguration.carImage.maxHeight;
				maxWidth = model.userConfiguration.carImage.maxWidth;
			}

			switch (requestCode) {
				// If the external crop activity can be started, nothing more happens here: the
				// result comes back later as INTENT_PICTURE_CROP.
				case INTENT_CAMERA_CAPTURE: {
					Bitmap temp = CameraUtil.loadOriginalImage();
					if (temp != null) {
						// Crop image if possible.
						if (!CameraUtil.cropPicture(this, maxWidth, maxHeight, INTENT_PICTURE_CROP)) {
							// The crop activity could not be started, so the photo is cut to a
							// square here and then passed on as it is.
							temp = CameraUtil.cropPictureToSquare(temp);
							onImageReceived(temp, maxWidth, maxHeight);
							CameraUtil.cleanupTempFiles();
						}
					}
					break;
				}
				// Result of a crop started from either the camera or the gallery branch. The
				// temporary files are removed only after the cropped image has loaded.
				case INTENT_PICTURE_CROP: {
					Bitmap temp = CameraUtil.loadCroppedImage();
					if (temp != null) {
						onImageReceived(temp, maxWidth, maxHeight);
						CameraUtil.cleanupTempFiles();
					}
					break;
				}
				case INTENT_CHOOSE_IMAGE: {
					// The content URI of the image the user chose in the gallery.
					Uri uri = intent.getData();
					// Crop image if possible.
					if (!CameraUtil.cropPicture(this, uri, maxWidth, maxHeight, INTENT_PICTURE_CROP)) {
						// Cropping not possible, so take the complete image.
						Bitmap temp = CameraUtil.loadOriginalImage(mThis, uri);
						// Reached only when no crop activity could be started for this URI. A null
						// bitmap leaves the preview unchanged.
						if (temp != null) {
							temp = CameraUtil.cropPictureToSquare(temp);
							onImageReceived(temp, maxWidth, maxHeight);
						}
					}
					break;
				}
			}
		}

	}

	@Override
	protected Dialog onCreateDialog(int id) {
		// Builds the custom dialog for one of the two dialog ids. The image source dialog lists
		// its options by position, and the delete dialog confirms deleting the car.
		TwoGoDialog dialog = createDialog();

		switch (id) {
			case DIALOG_IMAGE_SOURCE: {
				dialog.setTitle(R.string.dialog_title_image_source);
				dialog.init(id, true, false);
				String[] listEntries;
				// The delete option is offered when a new photo is pending, or when the car has
				// its own server photo that is not already marked for deletion. Otherwise the list
				// has only two entries, so position 2 can't be chosen.
				if (mBitmapImg != null || (mCurrentUserCar != null && mCurrentUserCar.hasOwnImage() && !mDeleteImg)) {
					listEntries = new String[] { getString(R.string.dialog_option_choose_image), getString(R.string.dialog_option_take_image), getString(R.string.dialog_option_delete) };
				} else {
					listEntries = new String[] { getString(R.string.dialog_option_choose_image), getString(R.string.dialog_option_take_image) };
				}
				ArrayAdapter<String> arrayAdapter = new ArrayAdapter<>(this, R.layout.row_text, listEntries);
				dialog.initSingleChoiceList(
						arrayAdapter,
						0,
						true,
						new AdapterView.OnItemClickListener() {
							@Override
							public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
								// Runs before every choice, including delete, and clears leftover
								// temporary camera files from an earlier attempt.
								setPausedForExternalContent();
								CameraUtil.cleanupTempFiles();

								switch (position) {
								// The gallery needs only storage permission. If external storage
								// is not available, an alert is shown instead of opening the
								// gallery.
								case 0: // Choose image from gallery
									String[] permissions = { Manifest.permission.WRITE_EXTERNAL_STORAGE };
									requestPermissions(mThis, R.string.permission_explanation_external_storage_image_gallery, new PermissionsRequestResponseHandler(permissions) {
										@Override
										public void onPermissionsGranted() {
											if (CameraUtil.isExternalLocationAvailable()) {
												CameraUtil.chooseFromGallery(mThis, INTENT_CHOOSE_IMAGE);
											} else {
												AlertActivity.showAlert(
														mThis,
														getString(R.string.alert_title),
														null,
														getString(R.string.alert_msg_camera_storage));
											}
										}
									});
									break;
								// The camera needs both storage and camera permission. If
								// takePicture returns false, an alert says no camera is available.
								case 1: // Capture new image
									String[] permissionsCapture = { Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA };
									requestPermissions(mThis, R.string.permission_explanation_external_storage_image_camera, new PermissionsRequestResponseHandler(permissionsCapture) {
										@Override
										public void onPermissionsGranted() {
											if (CameraUtil.isExternalLocationAvailable()) {
												if (!CameraUtil.takePicture(mThis, INTENT_CAMERA_CAPTURE)) {
													AlertActivity.showAlert(
															mThis,
															getString(R.string.alert_title),
															null,
															getString(R.string.alert_msg_no_camera));
												}
											}
										}
									});
									break;
								case 2: // Delete the picture
									// The car's own server photo is marked for deletion on save,
									// and the default car image is shown as a preview.
									if (mCurrentUserCar != null && mCurrentUserCar.hasOwnImage()) {
										mDeleteImg = true;
										int imageSize = getResources().getDimensionPixelSize(R.dimen.imageMaxDimension);
										Drawable drawable = mCp.getCarImage(mThis, null, imageSize, null); // default car image
										mImg.setImageDrawable(drawable);

										addSaveIcon();
									} else {
										// Otherwise only a pending photo is dropped: the preview
										// goes back to the car's current image, or to the default
										// image in create mode. No save icon is added here.
										mImg.setImageDrawable(mCp.getCarImage(mThis, mCurrentUserCar, getResources().getDimensionPixelSize(R.dimen.imageMaxDimension), null));
									}
									// Cleared in both branches, so a photo picked earlier is never
									// uploaded after delete was chosen.
									mBitmapImg = null;
									break;
								default:
									break;
								}
							}
						},
						null);
			}
				break;

			case DIALOG_DELETE_CAR_WARNING: {
				dialog.setTitle(R.string.alert_title);
				dialog.setText(new int[] { R.string.alert_msg_delete_car_gracefull });
				dialog.init(id, true, false, R.string.text_yes, R.string.text_no);
				dialog.initListeners(null, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialogInterface, int whichButton) {
						// The click handler gets the string resource id of the button label, as
						// passed to init, not the usual dialog button constant.
						if (whichButton == R.string.text_yes) {
							// Delete selected car, if any.
							if (mCurrentUserCar != null) {
								Model model = mCp.getModel();

								// One batch with five parts: the delete result, then the refreshed
								// car list, user preferences, recurring ride intents and ride
								// intents. Each part has its own error code.
								ModelNativeResponse<String> deleteCarResponse = new ModelNativeResponse<>(String.class);

								ModelObjectArrayResponse<ModelCar> carsResponse = new ModelObjectArrayResponse<>(ModelCar.class);
							    ModelObjectResponse<ModelUserPreferences> userPreferencesResponse = new ModelObjectResponse<>(ModelUserPreferences.class);
								ModelObjectArrayResponse<ModelRideIntent> recurringIntentsResponse = new ModelObjectArrayResponse<>(ModelRideIntent.class);
								ModelObjectArrayResponse<ModelRideIntent> intentsResponse = new ModelObjectArrayResponse<>(ModelRideIntent.class);
								// Each response object is filled by the async task and then read
								// by onDone, which is why getResponse returns this same batch.
								final ModelBatchResponse batchResponse =
										new ModelBatchResponse(deleteCarResponse, carsResponse, userPreferencesResponse, recurringIntentsResponse, intentsResponse);

								// Define, what should happen once the requests are completed.
								final DataAccessor.OnServerTaskCompleted<ModelBatchResponse> onDone = new DataAccessor.OnServerTaskCompleted<ModelBatchResponse>() {

									@Override
									public ModelBatchResponse getResponse() {
										return batchResponse;
									}

									@Override
									public void onServerTaskCompleted() {
										// Allow the user to go back.
										setStateServerTask(false);

										// Only a failed delete stops the flow. If the delete
										// succeeded but a refresh part failed, that part is
										// skipped and the rest of the local update still runs.
										if (deleteCarResponse.errorCode != DataAccessor.ErrorCode.APP_NONE) {
											// Delete error.
											AlertActivity.showAlert(mThis, getString(R.string.alert_title), null, deleteCarResponse);
										} else {
											// Delete success -> delete car locally & finish activity.
											mCp.removeCar(mCurrentUserCar);
											// The car is removed from the local store before the
											// server lists are merged in.
											ToastManager.displayToastLong(mThis, R.string.alert_msg_car_deleted, true);

											ActivityHelper.trackEvent(mThis, "Car", "delete", "");

											// Update the car list and user preferences from received server responses.
											if (carsResponse.errorCode == DataAccessor.ErrorCode.APP_NONE) {
												// The cars returned by the server are added to the
												// local model only when that part of the batch
												// succeeded.
												model.addModelObjects(carsResponse.result);
											}
											if (userPreferencesResponse.errorCode == DataAccessor.ErrorCode.APP_NONE) {
												model.preferences = userPreferencesResponse.result;
											}
											// Update the recurring intents list and normal ride intent list from received server responses.
											mCp.updateRefreshedIntents(model, batchResponse, true);

											// Finish the activity.
											ActivityHelper.finish(mThis);
										}
									}
								};



								// Make sure the user can't go back while the async task is running.
								setStateServerTask(true);

								// Finally trigger the async request.
								mCp.asyncDeleteCarAndRefresh(
										mCurrentUserCar.id,
										AppGlobal._security.getTwoGoUsername(),
										onDone);
							}
						}
					}
				});
			}
				break;

			default: {
				// Unknown ids give no dialog.
				dialog = null;
			}
				break;
		}

		return dialog;
	}

	// --------------------------------------------------------------------------------------------

	private void initActionBar() {
		// Action bar.
		mActionBar = createActionBar();
		// The left group works as a cancel button: it finishes with RESULT_CANCELED, whatever
		// changes are unsaved.
		mActionBar.setGroupLeftListener(true, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setResult(Activity.RESULT_CANCELED);
				ActivityHelper.finish(mThis);
			}
		});
		mActionBar.setGroupLeft(getString(R.string.settings_car_options));
		mActionBar.setGroupCenter(null);
	}

	/**
	 * Shows the save icon only when both the description and the license plate contain something
	 * other than whitespace. Otherwise it leaves the icon as it is, so an icon shown earlier is
	 * not removed when a field is later cleared.
	 */
	private void addSaveIcon() {
		if (!"".equals(mDescription.getText().toString().trim()) && !"".equals(mLicense.getText().toString().trim())) { // Only display the submit icon, if description and license plate are not empty.
			mActionBar.setIcon(SAVE, R.string.icon_save, getString(R.string.btn_submit), new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Nothing is sent if the availability check fails. If either field is empty
					// after all, it is shaken and the save is skipped.
					if (AppGlobal._contentProvider.testForAvailability(mThis, 3)) {
						// Make sure that edit texts are not empty.
						if (!ActivityHelper.shakeEditViewIfEmpty(mThis, mDescription) && !ActivityHelper.shakeEditViewIfEmpty(mThis, mLicense)) {
							final String description = mDescription.getText().toString();
							final String licensePlate = mLicense.getText().toString();

							Model model = mCp.getModel();

							// The create or update call fills two parts: the saved car and the
							// user preferences, which can change when the default-car flag
							// changes.
							final ModelObjectResponse<ModelCar> carResponse = new ModelObjectResponse<>(ModelCar.class);
							final ModelObjectResponse<ModelUserPreferences> userPreferencesResponse = new ModelObjectResponse<>(ModelUserPreferences.class);
							final ModelBatchResponse batchResponse = new ModelBatchResponse(carResponse, userPreferencesResponse);
							
							// Define, what should happen once the requests are completed.
							final DataAccessor.OnServerTaskCompleted<ModelBatchResponse> onDone = new DataAccessor.OnServerTaskCompleted<ModelBatchResponse>() {
								
								@Override
								public ModelBatchResponse getResponse() { 
									return batchResponse; 
								}

								@Override
								public void onServerTaskCompleted() {
									// Allow the user to go back.
									setStateServerTask(false);
									
									ModelCar newUpdatedCar = null;
									// This block runs only if the whole batch succeeded. A failed
									// car part shows an error message that fills the license plate
									// and description into its placeholders, and then stops,
									// keeping the activity open.
									if (batchResponse.errorCode == DataAccessor.ErrorCode.APP_NONE) {
										// Fire event.
										ActivityHelper.trackEvent(mThis, "Car", (mCurrentUserCar == null) ? "create" : "update", "");
										
										if (carResponse.errorCode != DataAccessor.ErrorCode.APP_NONE) {
											Map<String, Object[]> variableMap = new HashMap<>();
											variableMap.put("licenseplate", new Object[] { licensePlate });
											variableMap.put("description", new Object[] { description });
											displayErrorMessage(carResponse, variableMap);
											return;
										}
										
										// Store the un/changed car in the model.
										newUpdatedCar = carResponse.result;
										// The returned car is marked as the user's own car before
										// it is stored in the model and saved.
										newUpdatedCar.isOwnCar = true;	
										model.addModelObject(newUpdatedCar);
										mCp.storeModel();
										
										// special case: if new car is the default car -> set max free seats of slider as default in the create ride state
										if(newUpdatedCar.defaultCar) {
											// A saved default car sets both maximum free-seat
											// values of the shared create-ride state to this car's
											// seats, but only if such a state already exists.
											CreateRideState state = DayViewActivity.getCreateRideState();
											if( state != null ) {
												state.maxFreeSeats1 = newUpdatedCar.freeSeats;
												state.maxFreeSeats2 = newUpdatedCar.freeSeats;
												DayViewActivity.setCreateRideState(state);
											}
										}
										
										// Update user preferences from server response.
										if (userPreferencesResponse.errorCode == DataAccessor.ErrorCode.APP_NONE) {
											ModelUserPreferences userPreferences = userPreferencesResponse.result;
											model.preferences = userPreferences;
											mCp.storeModel();
										}

									}
									
									// Handle errors, no matter which request failed.
									if (carResponse.errorCode != DataAccessor.ErrorCode.APP_NONE) {
										// A car error that reaches this point shows an alert and
										// then always finishes the activity.
										AlertActivity.showAlert(mThis, getString(R.string.alert_title), null, carResponse);
										ActivityHelper.finish(mThis);
										return;
									}
									
									// All latest requests returned successfully.
									
									// Was there an image to upload?
									if (mBitmapImg == null && !mDeleteImg) {
										// No image to handle.
										// Hide submit icon.
										removeSaveIcon();
										// Finish the activity, if the options says so.
										if (mCloseOnSave) {
											// With no photo change, the flow ends here. A result
											// id is set only if a car came back; in the
											// batch-failure path it stays null, and the activity
											// finishes without setting a result.
											if (newUpdatedCar != null) {
												setResult(Activity.RESULT_OK, getIntent().putExtra(EXTRA_RESULT_CARID, (newUpdatedCar.id)));
											}
											ActivityHelper.finish(mThis);
										}
										return;
									}
									
									// There was an image to handle. Make sure the user can't go back while the async task is running.
									setStateServerTask(true);
									
									// A pending new photo takes priority. The upload targets the
									// car the server just returned, so it also works in create
									// mode, where mCurrentUserCar is null.
									if (mBitmapImg != null) {
										final ModelCar finalNewUpdatedCar = newUpdatedCar;
										// Starts with no error; the upload task changes the error
										// code when the upload fails.
										final ModelErrorResponse errorResponse = new ModelErrorResponse(DataAccessor.ErrorCode.APP_NONE, null);
										
										// Define, what should happen once the upload is completed.
										DataAccessor.OnServerTaskCompleted<ModelErrorResponse> onDone = 
											new DataAccessor.OnServerTaskCompleted<ModelErrorResponse>() {
											
											@Override
											public ModelErrorResponse getResponse() { return errorResponse; }
											
											@Override
											public void onServerTaskCompleted() {
												// Upload done.
												setStateServerTask(false);
												
												// On an upload failure only an alert is shown and
												// the activity stays open, while the car data itself
												// is already saved.
												if (errorResponse.errorCode != DataAccessor.ErrorCode.APP_NONE) {
													AlertActivity.showAlert(mThis, getString(R.string.alert_title), null, errorResponse);
													return;
												}
												
												// Success.
												
												ActivityHelper.trackEvent(mThis, "Car", ((finalNewUpdatedCar != null && !finalNewUpdatedCar.hasOwnImage()) ? "upload" : "update"), "image");

												// Hide submit icon.
												removeSaveIcon();
												// Finish the activity, if the options says so.
												if (mCloseOnSave) {
													if (finalNewUpdatedCar != null) {
														setResult(Activity.RESULT_OK, getIntent().putExtra(EXTRA_RESULT_CARID, (finalNewUpdatedCar).id));
													}
													ActivityHelper.finish(mThis);
												}
											}
										};
										
										// Ask the Content Provider to upload the image.
										AppGlobal._contentProvider.asyncUploadImage(finalNewUpdatedCar, mBitmapImg, onDone);
									} else if (mDeleteImg) {
									
										// Only the delete-image path needs mCurrentUserCar.
										// mDeleteImg is set only when an existing car has its own
										// photo, so the id is there.
										final ModelObjectResponse<ModelCar> deleteCarImageResponse = new ModelObjectResponse<>(ModelCar.class);
										
										// Define, what should happen once the delete request is completed.
										DataAccessor.OnServerTaskCompleted<ModelObjectResponse<ModelCar>> onDone = new DataAccessor.OnServerTaskCompleted<ModelObjectResponse<ModelCar>>() {
											
											@Override
											public ModelObjectResponse<ModelCar> getResponse() { return deleteCarImageResponse; }
											
											@Override
											public void onServerTaskCompleted() {
												// Delete request done.
												setStateServerTask(false);

												// A toast is tried first; if displayErrorToast
												// returns false, the full error message is shown
												// instead.
												if (deleteCarImageResponse.errorCode != DataAccessor.ErrorCode.APP_NONE) {
													Map<String, Object[]> variableMap = new HashMap<>();
													variableMap.put("licenseplate", new Object[] { licensePlate });
													variableMap.put("description", new Object[] { description });
													if (!displayErrorToast(deleteCarImageResponse, variableMap)) {
														displayErrorMessage(deleteCarImageResponse, variableMap);
													}
													return;
												}
												
												// Car details were changed successfully on the server.

												// Update data model.
												ModelCar newUpdatedCar = deleteCarImageResponse.result;
												// The server returns the car without its photo. It
												// replaces the local copy and the model is stored.
												model.addModelObject(newUpdatedCar);
												mCp.storeModel();

												ActivityHelper.trackEvent(mThis, "Car", "delete", "image");
												
												// Hide submit icon.
												removeSaveIcon();
												// Finish the activity, if the options says so.
												if (mCloseOnSave) {
													setResult(Activity.RESULT_OK, getIntent().putExtra(EXTRA_RESULT_CARID, newUpdatedCar.id));
													ActivityHelper.finish(mThis);
												}
												
											}
										};

										// Ask the Content Provider to delete the image.
										AppGlobal._contentProvider.asyncDeleteCarImage(mCurrentUserCar.id, onDone);
									}

								}
							};
							
							// Make sure the user can't go back while the async requests are running.
							setStateServerTask(true);
							
							// Finally trigger the async request.
							try {
								// The slider's progress is zero-based, so one is added: progress 2
								// sends 3 free seats.
								if (mCurrentUserCar == null) {
									mCp.asyncCreateCar(
											AppGlobal._security.getTwoGoUsername(),
											description,
											licensePlate,
											mFreeSeatsSlider.getProgress() + 1,
											mCbDefaultCar.isChecked(),
											onDone);
								} else {
									mCp.asyncUpdateCar(
											AppGlobal._security.getTwoGoUsername(),
											mCurrentUserCar.id,
											description,
											licensePlate,
											mFreeSeatsSlider.getProgress() + 1,
											mCbDefaultCar.isChecked(),
											onDone);
								}

							} catch (JSONException e) {
								// A JSON error while building the request is only logged, and no
								// callback follows.
								Logger.e(getClass(), "Error while creating/updating car.", e);
							}

						}
					}
				}
			});
		}
	}

	private void removeSaveIcon() {
		// Passing nulls empties the save slot again. This happens after each successful save path.
		mActionBar.setIcon(SAVE, null, null, null);
	}

	private void addDeleteIcon() {
		// Shown only for an existing car. It opens the confirmation dialog if the availability
		// check passes.
		mActionBar.setIcon(DELETE, R.string.icon_trash_white, getString(R.string.btn_delete), new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (AppGlobal._contentProvider.testForAvailability(mThis, 3)) {
					if (mCurrentUserCar != null) {
						showTwoGoDialog(DIALOG_DELETE_CAR_WARNING);
					}
				}
			}
		});
	}

	// --------------------------------------------------------------------------------------------

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// Nothing of the screen is saved here. The fields depend on the views' own state and on
		// the intent, which is read again through onCreate.
		super.onSaveInstanceState(outState);

		Logger.d(getClass(), "onSaveInstanceState");
		
	}

	@Override
	protected void onRestoreInstanceState(Bundle inState) {
		super.onRestoreInstanceState(inState);
		
		Logger.d(getClass(), "onRestoreInstanceState");

	}

	@Override
	protected void onResume() {
		super.onResume();

		// Cleared on every resume, so the flag is true only between an OK result and the next
		// onResume.
		mPausedForCrop = false;
	}

	@Override
	protected void onDestroy() {
		// Drops the view's reference to the shown photo before the activity is destroyed.
		mImg.setImageDrawable(null);

		super.onDestroy();
	}

	/**
	 * Show spinner for async server task.
	 */
	private void setStateServerTask(boolean active) {
		// The spinner and the back-key lock always change together. Each async step sets this to
		// true before its request and back to false first thing in its callback.
		mServerTaskActive = active;
		changeSpinnerState(active);
	}

	@SuppressWarnings("boxing")
	private void updateTextFreeSeats(int val) {
		String txt = Integer.toString(val);
		mFreeSeatsText.setText(txt);
		// The content description lets a screen reader read out the new number after the user
		// moves the slider.
		mFreeSeatsSlider.setContentDescription(txt); // make sure screen reader read out value after user made changes
	}

	private void onImageReceived(Bitmap image, int maxWidth, int maxHeight) {
		// Pairs with setPausedForExternalContent, which runs when the user makes a choice in the
		// source dialog.
		setBackFromExternalContent();
		
		// Scales the photo down to the size limits from onActivityResult, 256 by 256 unless
		// configured otherwise.
		image = CameraUtil.ensureMaxSize(image, maxWidth, maxHeight);
		mBitmapImg = image;
		// A new photo cancels any pending delete, so on save the upload branch runs and not the
		// delete branch.
		mDeleteImg = false;

		mImg.setImageBitmap(image);
		addSaveIcon();
	}

	private void showSettings() {
		// Maximum free seats is always fixed.
		mFreeSeatsSlider.setMax(20);
		
		int imageSize = getResources().getDimensionPixelSize(R.dimen.imageMaxDimension);
		// The slider covers 0 to 20, which means 1 to 21 seats since one is added. Create mode
		// starts at progress 2, shown as 3 seats, with the default image.
		if (mCurrentUserCar == null) {
			// New car. Provide the car description field.

			// A reasonable default number of available seats.
			mFreeSeatsSlider.setProgress(2);
			updateTextFreeSeats(3);

			Drawable drawable = mCp.getCarImage(this, null, imageSize, null); // default car image
			mImg.setImageDrawable(drawable);
		} else {
			// Existing car. Provide the car description field.
			addDeleteIcon();

			// Show the current car image.
			Drawable drawable = mCp.getCarImage(this, mCurrentUserCar, imageSize, null);
			mImg.setImageDrawable(drawable);
			
			// Prefill the car description and license plate fields.
			mDescription.setText(mCurrentUserCar.description);
			mLicense.setText(mCurrentUserCar.licensePlate);
			
			// Set the free seats slider to the number of free seats currently set for that car.
			mFreeSeatsSlider.setProgress(mCurrentUserCar.freeSeats - 1);
			// Edit mode does the reverse of the save mapping: a car with 4 free seats sets
			// progress 3.
			updateTextFreeSeats(mCurrentUserCar.freeSeats);
		}

		mDefaultCarContainer.setVisibility(View.VISIBLE);
		mCbDefaultCar.setText(R.string.pref_car_default_car);

		// An existing default car can't be unchecked here. In create mode the box is forced on and
		// locked when the user has no default car yet, so the first car becomes the default car.
		if (mCurrentUserCar != null) {
			mCbDefaultCar.setChecked(mCurrentUserCar.defaultCar);
			if (mCurrentUserCar.defaultCar) {
				mCbDefaultCar.setEnabled(false);
			} else {
				mCbDefaultCar.setEnabled(true);
			}

		} else if (mCurrentUserCar == null) {
			if (mCp.getDefaultUserCar() != null) {
				mCbDefaultCar.setChecked(false);
				mCbDefaultCar.setEnabled(true);
			} else {
				mCbDefaultCar.setChecked(true);
				mCbDefaultCar.setEnabled(false);
			}
		}

		// The checkbox and slider listeners are attached after their first values are set, so that
		// filling the screen does not show the save icon.
		mCbDefaultCar.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				addSaveIcon();
			}
		});

		mFreeSeatsSlider.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				// not implemented
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
				// not implemented
			}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				// Zero-based progress plus one, the same mapping used when saving.
				updateTextFreeSeats(progress + 1);
				mFreeSeatsSlider.sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_FOCUSED); // manually propagate that the value of the slider has changed

				// In edit mode, moving the slider back to the stored seat count does not add the
				// save icon, but it does not remove an icon already shown either.
				if (mCurrentUserCar == null || mCurrentUserCar.freeSeats != progress + 1) {
					addSaveIcon();
				}

			}
		});

	}

	// --------------------------------------------------------------------------------------------

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The first back press starts tracking and is consumed here, so the decision is made in
		// onKeyUp. Key repeats and all other keys go to the default handling.
		boolean handled = true;

		// Check, if user pressed the back button.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
			event.startTracking();
		} else {
			handled = super.onKeyDown(keyCode, event);
		}

		return handled;
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		boolean handled = true;

		// Key ups that were not tracked here, or that were canceled, go to the default handling.
		if (!event.isTracking() || event.isCanceled()) {
			handled = super.onKeyUp(keyCode, event);
		} else {
			// While a server request runs, back moves the whole task to the background instead of
			// closing this activity. This keeps the activity alive for the pending callbacks.
			if (keyCode == KeyEvent.KEYCODE_BACK && mServerTaskActive) {
				// An async task is active, so the user is not allowed to go back at the moment.
				// Interpret back press as home press.
				moveTaskToBack(true);
			} else {
				handled = super.onKeyUp(keyCode, event);
			}
		}

		return handled;
	}

}
