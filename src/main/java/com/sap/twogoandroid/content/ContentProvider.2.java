package com.sap.twogoandroid.content;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.os.Handler;
import android.util.SparseArray;
import android.view.View;
import android.widget.AdapterView;

import com.sap.android.util.io.Serializer;
import com.sap.android.util.logging.Logger;
import com.sap.android.util.os.ImageCache;
import com.sap.android.util.os.LocationUtil;
import com.sap.android.util.os.Network;
import com.sap.android.util.os.ToastManager;
import com.sap.twogoandroid.R;
import com.sap.twogoandroid.activities.AppGlobal;
import com.sap.twogoandroid.activities.TwoGoBaseActivity;
import com.sap.twogoandroid.misc.C;
import com.sap.twogoandroid.misc.DrawableContainer;
import com.sap.twogoandroid.model.Model;
import com.sap.twogoandroid.model.ModelAddressLocations;
import com.sap.twogoandroid.model.ModelObjectResponse;
import com.sap.twogoandroid.model.ModelPOI;
import com.sap.twogoandroid.model.ModelRideIntent;
import com.sap.twogoandroid.model.ModelUser;
import com.sap.twogoandroid.model.ModelWayPoint;
import com.sap.twogoandroid.widget.POIAdapter;
import com.sap.twogoandroid.widget.TwoGoDialog;

import java.io.ByteArrayOutputStream;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Supplies the location picker dialog, the cached Model with its user and global POIs, and user
 * images. Methods marked synchronized share one lock, which the address search callback also
 * takes.
 */
public class ContentProvider
{
	/**
	 * Loaded once at class initialisation, so AppGlobal._context must be set before this class is
	 * first touched. These shared instances are returned as they are, without scaling or blur.
	 */
	public static final Drawable DEFAULT_USER_IMAGE_UNSPECIFIED = AppGlobal._context.getResources().getDrawable(R.drawable.generic_person_unspecified);
	public static final Drawable DEFAULT_USER_IMAGE_MALE = AppGlobal._context.getResources().getDrawable(R.drawable.generic_person_male);
	public static final Drawable DEFAULT_USER_IMAGE_FEMALE = AppGlobal._context.getResources().getDrawable(R.drawable.generic_person_female);

	protected List<ModelPOI> mPOIsUserAndGlobal;
	protected final Context mContext;

	private Model mModel;
	private Handler mHandler;

	public enum ModelUpdate
	{
		LOAD,
		STORE
	}

	public interface OnLocation
	{
		void onLocationPicked(ModelPOI poi);

		void onCancel();
	}

	public synchronized TwoGoDialog getLocationPickerDialog(final TwoGoBaseActivity activity, boolean cancelable, final boolean selectionDismissesDialog, String title, List<ModelPOI> initialData, String searchHint, final String initialSearchText, final OnLocation onLocationListener)
	{
		final TwoGoDialog dialog = activity.createDialog();
		dialog.setTitle(title);

		// placeholder for searchable list
		if (searchHint == null) searchHint = activity.getResources().getString(R.string.address_hint);

		dialog.init(999, cancelable, true, R.string.btn_cancel);
		dialog.setEmptyListMessage(R.string.empty_list_msg_address_instruction);

		final List<ModelPOI> currentLocation = new ArrayList<ModelPOI>(1);
		// Copied so merging addresses and the current location never changes the caller's list.
		final List<ModelPOI> data = new ArrayList<ModelPOI>(initialData.size());
		data.addAll(initialData);
		// Single-element arrays give the anonymous callbacks below mutable shared state, since
		// captured locals must be final.
		final long[] lastTextChangedTimestamp = new long[1];
		final long[] lastSearchTimestamp = new long[1];
		final String[] lastSearchText = new String[1];
		final List<ModelPOI> addresses = new ArrayList<ModelPOI>();

		if (Network.isAvailable(activity) && C.CURRENT_LOCATION_LOOKUP_ACTIVATED)
		{
			if (TwoGoBaseActivity.hasPermissions(activity, android.Manifest.permission.ACCESS_FINE_LOCATION))
			{
				dialog.setSpinner(true, R.string.empty_list_msg_address_searching);

				Location l = LocationUtil.getCurrentLocation(mContext);
				if (l != null)
				{
					final ModelObjectResponse<ModelAddressLocations> locationsResult = new ModelObjectResponse<ModelAddressLocations>(ModelAddressLocations.class);
					// First lookup uses the last known location for a quick result. The fix from
					// LocationUtil below runs a second lookup. Whichever completes last sets the
					// single current-location entry.
					asyncGetCoordinates(l.getLatitude(), l.getLongitude(),
							new DataAccessor.OnServerTaskCompleted<ModelObjectResponse<ModelAddressLocations>>()
							{
								@Override
								public ModelObjectResponse<ModelAddressLocations> getResponse()
								{
									return locationsResult;
								}

								@Override
								public void onServerTaskCompleted()
								{
									dialog.setSpinner(false, R.string.empty_list_msg_address_instruction);
									if (locationsResult.errorCode == DataAccessor.ErrorCode.APP_NONE)
									{
										try
										{
											List<ModelPOI> dataWithCurrentLocation = getDataFromAddressResolution(ModelPOI.POIType.CURRENT_LOCATION, locationsResult);
											if (dataWithCurrentLocation != null && dataWithCurrentLocation.size() > 0)
											{
												currentLocation.clear();
												currentLocation.add(dataWithCurrentLocation.get(0));
												List<ModelPOI> dataWithAddresses = new ArrayList<ModelPOI>(); // refresh dialog
												dataWithAddresses.addAll(addresses);
												dataWithAddresses.addAll(currentLocation);
												dataWithAddresses.addAll(data);
												POIAdapter adapter = getLocationPickerAdapter(activity, dialog, dataWithAddresses, selectionDismissesDialog, null);
												dialog.setListAdapter(adapter);
												adapter.notifyDataSetChanged();
											}
										}
										catch (Exception e)
										{
											Logger.e(getClass(), "Resolution of geo coordinates failed.", e);
										}
									}
								}
							}
					);
				}
				LocationUtil lu = new LocationUtil(activity, true, 1000L);
				lu.start(new LocationUtil.LocationResult()
				{
					@Override
					public void gotLocation(Location l)
					{
						final ModelObjectResponse<ModelAddressLocations> locationsResult = new ModelObjectResponse<ModelAddressLocations>(ModelAddressLocations.class);

						asyncGetCoordinates(l.getLatitude(), l.getLongitude(),
								new DataAccessor.OnServerTaskCompleted<ModelObjectResponse<ModelAddressLocations>>()
								{
									@Override
									public ModelObjectResponse<ModelAddressLocations> getResponse()
									{
										return locationsResult;
									}

									@Override
									public void onServerTaskCompleted()
									{
										dialog.setSpinner(false, R.string.empty_list_msg_address_instruction);
										if (locationsResult.errorCode == DataAccessor.ErrorCode.APP_NONE)
										{
											try
											{
												List<ModelPOI> dataWithCurrentLocation = getDataFromAddressResolution(ModelPOI.POIType.CURRENT_LOCATION, locationsResult);
												if (dataWithCurrentLocation != null && dataWithCurrentLocation.size() > 0)
												{
													currentLocation.clear();
													currentLocation.add(dataWithCurrentLocation.get(0));
													List<ModelPOI> dataWithAddresses = new ArrayList<ModelPOI>(); // refresh dialog
													dataWithAddresses.addAll(addresses);
													dataWithAddresses.addAll(currentLocation);
													dataWithAddresses.addAll(data);
													POIAdapter adapter = getLocationPickerAdapter(activity, dialog, dataWithAddresses, selectionDismissesDialog, null);
													dialog.setListAdapter(adapter);
													adapter.notifyDataSetChanged();
												}
											}
											catch (Exception e)
											{
												Logger.e(getClass(), "Resolution of geo coordinates failed.", e);
											}
										}
									}
								}
						);
					}
				});
			}
		}

		final POIAdapter simpleAdapter = getLocationPickerAdapter(activity, dialog, data, selectionDismissesDialog, null);
		// Single choice starts with no row selected.
		dialog.initSingleChoiceSearchableList(simpleAdapter, -1, searchHint, initialSearchText, new TwoGoDialog.SearchFilterListener()
		{
			@Override
			public void onSearchFilterChanged(final TwoGoDialog dialog, String search)
			{
				final String searchText = search.trim();

				// Empty or unchanged text skips the server search but still refilters locally.
				// lastSearchText is not reset on empty input, so typing the same text again reuses
				// the addresses already held.
				if (!"".equals(searchText) && !searchText.equals(lastSearchText[0]))
				{
					lastSearchText[0] = searchText;

					if (Network.isAvailable(activity))
					{
						// fetch addresses from server
						final long textChangedTimestamp = System.currentTimeMillis();
						lastTextChangedTimestamp[0] = textChangedTimestamp;
						// Every updateStarted must be matched by exactly one updateCompleted. Each
						// branch of the runnable and of its server callback calls it once.
						TwoGoDialog.updateStarted();

						Runnable searchAddressRunnable = new Runnable()
						{
							@Override
							public void run()
							{
								// Set on every keystroke, so a runnable whose timestamp no longer
								// matches belongs to outdated text and skips the server call. It
								// still calls updateCompleted to balance its updateStarted.
								if (lastTextChangedTimestamp[0] != textChangedTimestamp) // text changed since last time
								{
									// notify dialog to update again after new search
									TwoGoDialog.updateCompleted();
								}
								else
								{
									dialog.setSpinner(true, R.string.empty_list_msg_address_searching);
									final long timeStamp = System.currentTimeMillis();
									lastSearchTimestamp[0] = timeStamp;

									final ModelObjectResponse<ModelAddressLocations> locationsResult = new ModelObjectResponse<ModelAddressLocations>(ModelAddressLocations.class);
									asyncGetAddress(AppGlobal._security.getTwoGoUsername(), searchText,
													new DataAccessor.OnServerTaskCompleted<ModelObjectResponse<ModelAddressLocations>>()
													{
														@Override
														public ModelObjectResponse<ModelAddressLocations> getResponse()
														{
															return locationsResult;
														}

														@Override
														public void onServerTaskCompleted()
														{
															// Replies can arrive out of order. Only the request
															// whose timestamp is still the latest may replace
															// the address list.
															if (timeStamp != lastSearchTimestamp[0])
															{
																// a newer search has been started, its result is used instead
																// notify dialog to update again after new search
																TwoGoDialog.updateCompleted();
															}
															else
															{
																// "last task", which determines the list's contents

																dialog.setSpinner(false, R.string.empty_list_msg_address_not_found_details);
																if (locationsResult.errorCode == DataAccessor.ErrorCode.APP_NONE)
																{
																	try
																	{
																		synchronized (ContentProvider.this)
																		{
																			addresses.clear();
																			List<ModelPOI> temp = getDataFromAddressResolution(ModelPOI.POIType.ADDRESS, locationsResult);
																			if (temp != null)
																				addresses.addAll(temp);

																			List<ModelPOI> dataWithAddresses = new ArrayList<ModelPOI>(); // refresh dialog
																			dataWithAddresses.addAll(addresses);
																			dataWithAddresses.addAll(currentLocation);
																			dataWithAddresses.addAll(data);
																			POIAdapter adapter = getLocationPickerAdapter(activity, dialog, dataWithAddresses, selectionDismissesDialog,
																														  searchText);
																			dialog.setListAdapter(adapter);
																			adapter.notifyDataSetChanged();
																		}
																	}
																	catch (Exception e)
																	{
																		Logger.e(getClass(), "Search for addresses failed.", e);
																	}
																}

																// notify dialog to update again after new search
																TwoGoDialog.updateCompleted();
															}
														}
													}
									);
								}
							}
						};

						mHandler.postDelayed(searchAddressRunnable, 0);
					}

					// Shows the local filter at once, with the previous addresses. The server
					// result replaces this list when it arrives.
					List<ModelPOI> dataWithAddresses = new ArrayList<ModelPOI>(); // refresh dialog
					dataWithAddresses.addAll(addresses);
					dataWithAddresses.addAll(currentLocation);
					dataWithAddresses.addAll(data);
					POIAdapter adapter = getLocationPickerAdapter(activity, dialog, dataWithAddresses, selectionDismissesDialog, searchText);
					dialog.setListAdapter(adapter);
					adapter.notifyDataSetChanged();
				}
				else
				{
					List<ModelPOI> dataWithAddresses = new ArrayList<ModelPOI>(); // refresh dialog
					dataWithAddresses.addAll(addresses);
					dataWithAddresses.addAll(currentLocation);
					dataWithAddresses.addAll(data);
					POIAdapter adapter = getLocationPickerAdapter(activity, dialog, dataWithAddresses, selectionDismissesDialog, searchText);
					dialog.setListAdapter(adapter);
					adapter.notifyDataSetChanged();
				}
			}
		}, selectionDismissesDialog, new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position, long id)
			{
				// With dismiss-on-select, a tap reports the POI at once. Otherwise the choice is
				// reported by the dialog button.
				if (selectionDismissesDialog)
					onLocationSelected(dialog, (SparseArray) parent.getAdapter().getItem(position), onLocationListener);
			}
		}, new TwoGoDialog.SelectedItemValidator()
		{
			@Override
			public boolean isValid(AdapterView<?> parent, View v, int position, long id)
			{
				// Key 6 holds the POI. Section headers have no key 6, so they and POIs without a
				// location are rejected silently. Only POIs not reachable by car show a toast.
				ModelPOI location = (ModelPOI) ((SparseArray) parent.getAdapter().getItem(position)).get(6);

				boolean result;
				if (location != null && location.location != null)
				{
					result = location.location.accessibleByCar;
					if (!result)
						ToastManager.displayToastShort(mContext, R.string.alert_msg_not_accessible_by_car, true);
				}
				else
				{
					result = false;
				}

				return result;
			}
		}
		);

		dialog.initListeners(new DialogInterface.OnCancelListener()
		{
			@Override
			public void onCancel(DialogInterface dialog)
			{
				if (onLocationListener != null)
				{
					onLocationListener.onCancel();
				}
			}
		},
				new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dlg, int which)
					{
						// With dismiss-on-select, clicks already report the choice. Otherwise the
						// button reports the current single-choice row.
						if (!selectionDismissesDialog)
						{
							int selPos = dialog.getSingleChoicePosition();
							onLocationSelected(dialog, (SparseArray) dialog.getListView().getAdapter().getItem(selPos), onLocationListener);
						}
					}
				}
		);

		return dialog;
	}

	public synchronized POIAdapter getLocationPickerAdapter(Activity context, TwoGoDialog dialog, List<ModelPOI> data, boolean selectionDismissesDialog, String search)
	{
		List<ModelPOI> filtered = filterPOIs(data, search);
		return new POIAdapter(context, dialog, translatePOIsToAdapterData(filtered), selectionDismissesDialog);
	}

	private List<SparseArray<Object>> translatePOIsToAdapterData(List<ModelPOI> pois)
	{
		// Sorted in place. The sort is stable, so rows the comparator ties on keep the order
		// addresses, current location, stored POIs.
		Collections.sort(pois, ModelPOI.getComparator(LocationUtil.getCurrentLocation(mContext)));
		List<SparseArray<Object>> result = new ArrayList<SparseArray<Object>>();

		ModelPOI.POIType previousType = null;
		for (ModelPOI poi : pois)
		{
			// a section item for each POI type
			if (previousType == null)
			{
				// Row layout by key: 0 is the kind (0 header, 1 POI), 1 the short name, 2 the
				// header text, 3 empty, 4 "street, city", 5 the id, 6 the POI itself.
				SparseArray<Object> item = new SparseArray<Object>();
				item.put(0, 0);
				item.put(2, mContext.getString(getResourceIDForPOIType(poi.type)));
				result.add(item);
				previousType = poi.type;
			}

			// A header is added each time the type differs from the previous row's. Each type gets
			// one header only if the comparator keeps equal types together.
			if (previousType != poi.type)
			{
				SparseArray<Object> item = new SparseArray<Object>();
				item.put(0, 0);
				item.put(2, mContext.getString(getResourceIDForPOIType(poi.type)));
				result.add(item);
				previousType = poi.type;
			}

			ModelWayPoint wp = poi.location.toWayPoint();

			SparseArray<Object> item = new SparseArray<Object>();
			item.put(0, 1);
			item.put(5, poi.id);
			item.put(6, poi);
			item.put(1, poi.shortName);
			item.put(3, "");
			item.put(4, wp.street + ", " + wp.city);
			result.add(item);
		}

		return result;
	}

	/**
	 * Every type that can appear in the list needs a case here, because -1 is not a string
	 * resource.
	 */
	private int getResourceIDForPOIType(ModelPOI.POIType type)
	{
		int res;
		switch (type)
		{
			case USER:
				res = R.string.poi_user;
				break;
			case GLOBAL:
				res = R.string.poi_global;
				break;
			case CURRENT_LOCATION:
				res = R.string.poi_current_location;
				break;
			case ADDRESS:
				res = R.string.poi_address;
				break;
			default:
				res = -1;
				break;
		}
		return res;
	}

	private void onLocationSelected(TwoGoDialog dlg, SparseArray<Object> item, OnLocation onLocationListener)
	{
		// Header rows have no POI at key 6, so selecting one reports nothing.
		ModelPOI poi = (ModelPOI) item.get(6);
		if (onLocationListener != null && poi != null)
			onLocationListener.onLocationPicked(poi);
	}

	// --------------------------------------------------------------------------------------------
	// cached model
	// --------------------------------------------------------------------------------------------

	public synchronized Model getModel()
	{
		// Loads lazily from the cache. Returns null when nothing is cached or loading failed.
		if (mModel == null && AppGlobal._security.hasCachedModel())
		{
			try
			{
				loadCachedModel();
			}
			catch (Exception e)
			{
				// ignore and delete cached model
				deleteModel();
				Logger.d(getClass(), "Failed to create model from cache.", e);
			}
		}
		return mModel;
	}

	private String getStackTrace(Exception exception)
	{
		String s;
		try
		{
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			PrintWriter pw = new PrintWriter(baos);
			exception.printStackTrace(pw);
			pw.close();
			baos.close();
			// The writer is closed before reading the bytes so its buffered output is flushed. If
			// this fails, only the exception's toString is returned.
			s = new String(baos.toByteArray(), "UTF-8");
		}
		catch (Exception e)
		{
			Logger.e(getClass(), "Error while serializing exception.", e);
			s = exception.toString();
		}
		return s;
	}

	public synchronized void loadCachedModel()
	{
		byte[] data = AppGlobal._security.getCachedModel();
		// Callers rely on the exception. getModel turns it into a discarded cache.
		if (data == null)
			throw new RuntimeException("Cache is empty.");

		Logger.d(getClass(), "using cached model");

		Model newModel = (Model) Serializer.deserialize(data);

		// A freshly restored model has no update running, so flags saved mid-update are cleared.
		// Otherwise those intents would look busy forever.
		for (ModelRideIntent rMi : newModel.intents)
		{
			rMi.isUpdating = false;
		}

		setModelLoaded(newModel);
	}

	public synchronized void setModelLoaded(Model newModel)
	{
		mModel = newModel;
		// POIs are rebuilt before the broadcast so receivers read a list that matches the new
		// model.
		prepareUserAndGlobalPOIs();
		broadcastModelUpdate(ModelUpdate.LOAD);
	}

	public void broadcastModelUpdate(ModelUpdate update)
	{
		if (mContext != null)
		{
			Intent broadcastIntent = new Intent();
			broadcastIntent.setAction("com.sap.twogoandroid.ACTION_MODEL_UPDATE");
			broadcastIntent.putExtra("com.sap.twogoandroid.TYPE", update.toString());
			// Only receivers holding this permission get the broadcast. TYPE carries the enum
			// name, LOAD or STORE.
			mContext.sendBroadcast(broadcastIntent, "com.sap.twogoandroid.permission.MODEL_UPDATE_NOTIFICATION");
		}
	}

	public synchronized void prepareUserAndGlobalPOIs()
	{
		// Rebuilt from the current mModel. Call it again whenever the model is replaced.
		mPOIsUserAndGlobal = getPOIsForSimpleAdapter(true, true, 0);
	}

	public synchronized Drawable getUserImage(TwoGoBaseActivity activity, ModelUser user, Integer reqWidth, Integer reqHeight, Boolean blurImage)
	{
		return getUserImage(activity, user, false, reqWidth, reqHeight, blurImage);
	}

	private Drawable getDrawable(TwoGoBaseActivity activity, String url, Integer reqWidth, Integer reqHeight, Integer newColor, Boolean blurImage)
	{
		Drawable result = null;

		// The activity's cache is checked first. Recoloured and blurred results are stored back
		// there, so later calls with the same arguments skip the work.
		DrawableContainer drawableContainer = activity.getImage(url, reqWidth, reqHeight, newColor);
		if (drawableContainer == null)
		{
			drawableContainer = ImageCache.getImage(url, reqWidth, reqHeight);
			if (newColor != null && drawableContainer != null)
			{
				drawableContainer = drawableContainer.recolorImage(mContext, reqWidth, reqHeight, newColor);
				drawableContainer = activity.addImage(drawableContainer, newColor);
			}
			// Blur only when explicitly true.
			if (blurImage != null && blurImage)
			{
				if (drawableContainer != null)
				{
					drawableContainer = drawableContainer.blurImage(mContext, reqWidth, reqHeight);
					drawableContainer = activity.addImage(drawableContainer, true);
				}
			}
		}
		if (drawableContainer != null)
		{
			result = drawableContainer.getDrawable();
		}

		return result;
	}

	private Drawable getDrawable(TwoGoBaseActivity activity, int resId, Integer reqWidth, Integer reqHeight, Integer newColor, Boolean blurImage)
	{
		Drawable result = null;

		DrawableContainer drawableContainer = activity.getImage(resId, reqWidth, reqHeight, newColor);
		if (drawableContainer == null)
		{
			drawableContainer = new DrawableContainer(mContext, resId, reqWidth, reqHeight);
			if (newColor != null && drawableContainer != null)
			{
				drawableContainer = drawableContainer.recolorImage(mContext, reqWidth, reqHeight, newColor);
				drawableContainer = activity.addImage(drawableContainer, newColor);
			}
			if (blurImage != null)
			{
				if (drawableContainer != null)
				{
					drawableContainer = drawableContainer.blurImage(mContext, reqWidth, reqHeight);
					drawableContainer = activity.addImage(drawableContainer, blurImage);
				}
			}
		}
		if (drawableContainer != null)
		{
			result = drawableContainer.getDrawable();
		}

		return result;
	}

	public synchronized Drawable getUserImage(TwoGoBaseActivity activity, ModelUser user, boolean forceDefaultImage, Integer reqWidth, Integer reqHeight, Boolean blurImage)
	{
		Drawable result;

		try
		{
			if (user == null)
			{
				result = getDrawable(activity, R.drawable.generic_person_unspecified, reqWidth, reqHeight, null, blurImage);
			}
			else if (user.imageURL != null && !forceDefaultImage && ImageCache.hasImage(user.imageURL))
			{
				result = getDrawable(activity, user.imageURL, reqWidth, reqHeight, null, blurImage);
			}
			else
			{
				switch (user.gender)
				{
					case Male:
					{
						result = DEFAULT_USER_IMAGE_MALE;
						break;
					}
					case Female:
					{
						result = DEFAULT_USER_IMAGE_FEMALE;
						break;
					}
					default:
					{
						result = DEFAULT_USER_IMAGE_UNSPECIFIED;
						break;
					}
				}
			}
		}
		catch (Exception e)
		{
			// Any failure, including a null gender in the switch, falls back to the unspecified
			// image.
			Logger.e(getClass(), "Error while loading user image for " + user, e);
			result = DEFAULT_USER_IMAGE_UNSPECIFIED;
		}

		return result;
	}
}
