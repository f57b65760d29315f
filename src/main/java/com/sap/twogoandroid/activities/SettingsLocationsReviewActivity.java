/*
 * Shows one saved location on a map and lets the user view it, edit its short name, meeting point
 * and address, save it to the server or delete it. The intent extras set up the fields, listeners,
 * map and action bar in handleNewIntent. onResume then picks the POI to show, or opens a location
 * picker when there is none. The three update*Mode methods switch each ViewSwitcher between label
 * and edit view and choose the action bar icons. Save and delete run asynchronously through the
 * content provider. On success the local model is refreshed and stored, and the activity finishes
 * with RESULT_OK. All of these steps share mPOI, mShortNameEditable, mReadonly and
 * mServerTaskActive.
 */
package com.sap.twogoandroid.activities;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ViewSwitcher;

import com.sap.android.util.logging.Logger;
import com.sap.android.util.os.ToastManager;
import com.sap.twogoandroid.R;
import com.sap.twogoandroid.content.ContentProvider;
import com.sap.twogoandroid.content.DataAccessor;
import com.sap.twogoandroid.misc.Misc;
import com.sap.twogoandroid.model.ModelInfoToStop;
import com.sap.twogoandroid.model.ModelLocation;
import com.sap.twogoandroid.model.ModelNativeResponse;
import com.sap.twogoandroid.model.ModelObjectResponse;
import com.sap.twogoandroid.model.ModelPOI;
import com.sap.twogoandroid.view.TextView;
import com.sap.twogoandroid.widget.TwoGoActionBar;
import com.sap.twogoandroid.widget.TwoGoDialog;
import com.sap.twogoandroid.widget.TwoGoMap;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Implements ContentProvider.OnLocation because it passes itself to the location picker dialogs,
 * which report back through onLocationPicked and onCancel.
 */
public class SettingsLocationsReviewActivity extends TwoGoMapActivity implements ContentProvider.OnLocation {

	public static final TwoGoActionBar.Icon								EDIT			= TwoGoActionBar.Icon.Icon3;
	/**
	 * The save icon and the delete icon share this slot, so at most one of them is visible;
	 * addSaveIcon and addEditAndDeleteIcon each clear the other set before adding their own.
	 */
	public static final TwoGoActionBar.Icon								SAVE_DELETE		= TwoGoActionBar.Icon.Icon4;

	/**
	 * Intent extra keys. A missing readonly extra means view-only, and the editable-short-name
	 * extra defaults to the opposite of readonly.
	 */
	public static final String											ARG_READONLY	= "readonly";
	public static final String											ARG_EDITABLE_SHORTNAME	= "edit";
	public static final String											ARG_POI			= "poi";
	public static final String											ARG_ADDRESS		= "address";

	/**
	 * Despite its name this flag decides the mode of all three fields: short name, meeting point
	 * and address switch together.
	 */
	private boolean														mShortNameEditable;
	private ViewSwitcher												mShortNameSwitcher;
	private ViewSwitcher												mMeetingPointSwitcher;
	private ViewSwitcher												mAddressSwitcher;

	private boolean														mReadonly;
	private EditText													mShortName;
	private EditText													mMeetingPoint;
	private EditText													mAddress;

	/**
	 * mInitialPOI comes from the intent and is never modified here; mPOI is the working copy,
	 * replaced when a location is picked or when the server returns the saved POI.
	 */
	private ModelPOI													mInitialPOI;
	private ModelPOI													mPOI;
	private String														mSearchAddress;

	/**
	 * Read by onKeyUp, so a back press during a save or delete moves the task to the background
	 * instead of finishing.
	 */
	private boolean														mServerTaskActive;

	/**
	 * Default map scheme, kept current by the map's scheme listener and carried across recreation
	 * through getSaveState and setSaveState.
	 */
	private String														mMapScheme		= "carnav.traffic.day";

	@Override
	protected List<Object> getSaveState() {
		List<Object> result = super.getSaveState();
		// The map scheme is appended after whatever the superclass saves.
		result.add(mMapScheme);
		return result;
	}

	@Override
	protected void setSaveState(List<Object> saveState) {
		// Only the map scheme is restored here; everything else is rebuilt from the intent and in
		// onResume.
		mMapScheme = (String) saveState.get(0);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Logger.d(getClass(), "onCreate");
		setContentView(R.layout.settings_locations_review);
		mShortNameSwitcher = (ViewSwitcher) findViewById(R.id.locations_shortname);
		mMeetingPointSwitcher = (ViewSwitcher) findViewById(R.id.locations_meetingpoint);
		mAddressSwitcher = (ViewSwitcher) findViewById(R.id.locations_address);

		// Read the arguments from the intent.
		Intent intent = getIntent();
		// Fields, listeners, map and action bar are all set up from the intent here, so they exist
		// before onResume touches them.
		handleNewIntent(intent);

		mButtonBar = createButtonBar();
	}

	@Override
	protected void onPostResume() {
		super.onPostResume();

		// Clears the flag set by setPausedForExternalContent before a directions intent was
		// started.
		setBackFromExternalContent();
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// A new intent re-runs the whole setup, so its extras replace the readonly, editable and
		// initial POI values.
		handleNewIntent(intent);
	}

	private void handleNewIntent(Intent intent) {
		// A missing readonly extra means view-only, and in that case the short name is not
		// editable unless the extra says otherwise.
		mReadonly = intent.getBooleanExtra(ARG_READONLY, true);
		mShortNameEditable = intent.getBooleanExtra(ARG_EDITABLE_SHORTNAME, !mReadonly);
		mInitialPOI = (ModelPOI) intent.getSerializableExtra(ARG_POI);
		mSearchAddress = intent.getStringExtra(ARG_ADDRESS);

		// Text watcher for the short name field.
		mShortName = (EditText) findViewById(R.id.locations_shortname_edit);
		mShortName.addTextChangedListener(new TextWatcher() {
			// Holds the last text that passed the pattern, so an invalid keystroke can be undone.
			private String	mLastSuccessfulText	= "";

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				String result = s.toString();
				// Empty text is allowed; otherwise the name must start with a letter followed by
				// letters, digits or underscores. Typing "1home" fails and restores the previous
				// valid text with the cursor at its end. That setText fires this callback again
				// with valid text, which is then accepted. "home_2" passes and becomes the new
				// fallback.
				if (!result.matches("[A-Za-z][A-Za-z0-9_]*") && result.length() != 0) {
					// The current text is invalid, restore text from last
					// successful validation
					mShortName.setText(mLastSuccessfulText);
					mShortName.setSelection(mLastSuccessfulText.length());
					// Show an alert asking the user to respect the patterns
					ToastManager.displayToastLong(mThis, R.string.alert_msg_location_invalid_characters, true);
				} else {
					mLastSuccessfulText = result;
				}
				// The save icon tracks whether a short name exists; clearing the field hides it.
				if (mShortName.getText().length() > 0) {
					addSaveIcon();
				} else {
					removeSaveIcon();
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});

		// Text watcher for the meeting point field.
		mMeetingPoint = (EditText) findViewById(R.id.locations_meetingpoint_edit);
		mMeetingPoint.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// Any change, including clearing the field, offers saving, because an empty
				// meeting point is a valid value.
				addSaveIcon();
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});

		// Focus listener for the address field.
		mAddress = (EditText) findViewById(R.id.locations_address_edit);
		// The address is never typed in directly; focusing or clicking the field opens the
		// location picker instead. The click listener covers taps while the field already has
		// focus.
		mAddress.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus) {
					openLocationChangeDialog();
				}
			}
		});
		mAddress.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				openLocationChangeDialog();
			}
		});

		// Load the map view.
		mMap = new TwoGoMap(this, mMapScheme, new TwoGoMap.OnMapSchemeChangedListener() {
			@Override
			public void onMapSchemeChanged(String mapScheme) {
				mMapScheme = mapScheme;
			}
		});
		String[] requestedPermissions = TwoGoMap.REQUEST_MAP_PERMISSIONS;
		// The map is initialized only after the permissions are granted; without them it only
		// shows a missing-permissions text.
		requestPermissions(mThis, R.string.permission_explanation_external_storage_fine_location_map, new PermissionsRequestResponseHandler(requestedPermissions) {
			@Override
			public void onPermissionsGranted() {
				mMap.init(new Runnable() {
					@Override
					public void run() {
						// Runs once the map is ready, so a POI chosen before initialization still
						// gets its marker.
						showLocation();
					}
				});
				mMap.setOnPostDrawRunnable(new Runnable() {
					@Override
					public void run() {
						// Hides the map spinner after drawing; it is shown below when the map
						// reports being initialized.
						changeMapSpinnerState(false);
					}
				});
				mMap.setOnAddressSelectedListener(new TwoGoMap.OnAddressSelectedListener() {
					@Override
					public void onAdressSelected(ModelLocation location) {
						// The helper may return null, in which case the tap does nothing.
						// Otherwise the activity is marked as paused for external content before
						// the directions app starts.
						Intent intent = Misc.getDirectionsIntent(mThis, location);
						if (intent != null) {
							setPausedForExternalContent();
							startActivity(intent);
							ActivityHelper.trackEvent(mThis, "Location", "open_geo_location", "from_map");
						}
					}
				});
			}

			@Override
			public void onPermissionsDenied(List<String> notGrantedPermissions) {
				super.onPermissionsDenied(notGrantedPermissions);
				mMap.displayMissingPermissionsText();
			}
		});
		if (mMap.isInitialized()) {
			changeMapSpinnerState(true);
		}

		// Adjust the action bar.
		initActionBar();
	}

	private void openLocationChangeDialog() {
		// The guard stops a second picker when focus and click both fire for one tap.
		if (isDialogOpen() == false) {
			List<ModelPOI> data = new ArrayList<ModelPOI>();
			data.add(mPOI);
			// Offers the current POI and, when it differs by id, the initial one as well, so the
			// user can return to the original location.
			if (mInitialPOI != null && mInitialPOI.id != mPOI.id) {
				data.add(mInitialPOI);
			}
			TwoGoDialog locationPickerDialog = AppGlobal._contentProvider.getLocationPickerDialog(mThis, true, true, this.getString(R.string.pref_locations_edit_address), //
					data, "", "", this);
			locationPickerDialog.show();
		}
	}

	@Override
	public void onCancel() {
	}

	@Override
	public void onLocationPicked(ModelPOI poi) {
		String shortName = mShortName.getText().toString().trim();
		String meetingPoint = mMeetingPoint.getText().toString().trim();

		// A non-empty short name makes the picked location a USER POI carrying that name. Without
		// one it is stored as a plain ADDRESS entry.
		if (shortName.length() > 0) {
			// short name is provided
			poi.type = ModelPOI.POIType.USER;
			poi.shortName = shortName;
		} else {
			// only the address is provided for this location
			poi.type = ModelPOI.POIType.ADDRESS;
		}

		// keep the id of the current POI
		if (mPOI != null) {
			// Keeping the current id makes a later save update the existing server entry instead
			// of creating a new one.
			poi.id = mPOI.id;
		}

		// The meeting point typed so far is carried over into the picked location's comment.
		poi.location.comment = meetingPoint;

		mPOI = poi;

		// Refreshes the address view, the map marker and the save icon for the new POI.
		updateAddressMode();
		showLocation();
		addSaveIcon();
	}

	private void showLocation() {
		// Both a ready map and a POI are required. The map init callback calls this again, so the
		// marker appears whichever of the two is ready last.
		if (mMap.isInitialized() && mPOI != null) {
			mMap.setMarker(mPOI, R.drawable.location_explicit, R.drawable.location_explicit, 100, null, null, null);
			mMap.zoomAndCenterMap();
		}
	}

	private void getLocation(String address) {
		// Used when there is no POI to show: the picker searches for the given address and offers
		// the initial POI, if any.
		if (isDialogOpen() == false) {
			List<ModelPOI> data = new ArrayList<ModelPOI>();
			if (mInitialPOI != null) {
				data.add(mInitialPOI);
			}
			TwoGoDialog locationPickerDialog = AppGlobal._contentProvider.getLocationPickerDialog(mThis, true, true, this.getString(R.string.pref_locations_new_address), data, "", address, this);
			locationPickerDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
				@Override
				public void onDismiss(DialogInterface dialog) {
					// If the dialog closes and no POI has been set, there is nothing to show, so
					// the activity finishes.
					if (mPOI == null) {
						ActivityHelper.finish(mThis);
					}
				}
			});
			locationPickerDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					// Cancelling the initial search always finishes the activity.
					ActivityHelper.finish(mThis);
				}
			});
			locationPickerDialog.show();
		}
	}

	private void initActionBar() {
		mActionBar = createActionBar();
		mActionBar.setGroupLeftListener(true, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ActivityHelper.finish(mThis);
			}
		});
		// A missing or virtual initial POI is treated as a new location for the title.
		if (mInitialPOI == null || mInitialPOI.isVirtual()) {
			mActionBar.setGroupLeft(this.getString(R.string.ab_title_new_location));
		} else {
			mActionBar.setGroupLeft(this.getString(R.string.ab_title_existing_locations));
		}
		mActionBar.setGroupCenter(null);

	}

	// Adds the action bar icon for saving the current location and assigning it
	// a name.
	private void addSaveIcon() {
		// Add save task button only in editing mode.
		if (!mReadonly) {
			// The delete icon shares the save slot, so edit and delete are cleared first.
			removeEditAndDeleteIcon();
			mActionBar.setIcon(SAVE_DELETE, R.string.icon_save, getString(R.string.btn_submit), new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (mPOI == null) {
						// Currently there is no POI. Nothing to save.
					} else {
						// Save POI.
						final ContentProvider cp = AppGlobal._contentProvider;
						// Saving requires the network. After that check, saving continues only
						// when the empty-field helper returns false for the short name.
						if (cp.testForAvailability(mThis, ContentProvider.REQUIRES_NETWORK)) {
							if (!ActivityHelper.shakeEditViewIfEmpty(mThis, mShortName)) {
								String shortNameTextMixedCase = mShortName.getText().toString().trim();
								// Upper-casing with Locale.ENGLISH gives device-independent names:
								// "home" becomes "HOME", which the HOME and WORK checks below and
								// in the delete handler rely on.
								final String shortName = shortNameTextMixedCase.toUpperCase(Locale.ENGLISH);

								// Save short name also to the text field.
								mShortName.setText(shortName);

								String meetingPoint = mMeetingPoint.getText().toString().trim();
								// An empty meeting point is stored as null rather than as an empty
								// string.
								if (meetingPoint.length() == 0) {
									meetingPoint = null;
								}
								mPOI.location.comment = meetingPoint;

								final ModelObjectResponse<ModelPOI> userPOIResponse = new ModelObjectResponse<ModelPOI>(ModelPOI.class);
								DataAccessor.OnServerTaskCompleted<ModelObjectResponse<ModelPOI>> whenDone = new DataAccessor.OnServerTaskCompleted<ModelObjectResponse<ModelPOI>>() {
									@Override
									public ModelObjectResponse<ModelPOI> getResponse() {
										return userPOIResponse;
									}

									@Override
									public void onServerTaskCompleted() {
										setStateServerTask(false);

										// On failure the error message is shown with the short
										// name as a substitution value, and the activity stays
										// open for another try.
										if (userPOIResponse.errorCode != DataAccessor.ErrorCode.APP_NONE) {
											Map<String, Object[]> values = new HashMap<String, Object[]>();
											values.put("shortName", new Object[] {shortName});
											displayErrorMessage(userPOIResponse, values);
										} else {
											// The server's copy replaces the working POI, is
											// forced to USER type and is merged into the local
											// model, which returns the instance to keep.
											mPOI = userPOIResponse.result;
											mPOI.type = ModelPOI.POIType.USER;
											mPOI = cp.addOrUpdatePOI(mPOI);
											// Saving HOME or WORK triggers a driving-time request
											// between the two when both exist, using the current
											// time. The activity finishes without waiting for that
											// answer, and the duration is stored only if the
											// request succeeds with a result.
											if ("HOME".equals(mPOI.shortName) || "WORK".equals(mPOI.shortName)) {
												ModelPOI homePOI = cp.getPOIHome();
												ModelPOI workPOI = cp.getPOIWork();
												if (workPOI != null && homePOI != null) {
													final ModelObjectResponse<ModelInfoToStop> infoToStopResponse = new ModelObjectResponse<ModelInfoToStop>(ModelInfoToStop.class);
													cp.asyncGetDrivingInfo(homePOI.location, workPOI.location, new Date(), new DataAccessor.OnServerTaskCompleted<ModelObjectResponse<ModelInfoToStop>>() {

														@Override
														public ModelObjectResponse<ModelInfoToStop> getResponse() {
															return infoToStopResponse;
														}

														@Override
														public void onServerTaskCompleted() {
															if (infoToStopResponse.errorCode == DataAccessor.ErrorCode.APP_NONE && infoToStopResponse.result != null) {
																cp.setTimeBetweenHomeAndWork(infoToStopResponse.result.durationInSeconds);
															}
														}
													});
												}
											}
											// Rebuilds the POI lists, persists the model and
											// reports RESULT_OK before finishing.
											cp.prepareUserAndGlobalPOIs();
											cp.storeModel();
											setResult(RESULT_OK);
											// Finish activity.
											ActivityHelper.finish(mThis);
										}
									}
								};
								// Set before the call so the spinner and the back-key handling
								// reflect the running task; both completion paths reset it.
								setStateServerTask(true);
								// An id of -1 marks a POI the server does not know yet, so it is
								// created; any other id is updated.
								if (mPOI.id != -1L) {
									// Update existing POI.
									cp.asyncUpdateUserPOI(mPOI.id, shortName, mPOI.location, whenDone);
								} else {
									// Create new POI.
									cp.asyncCreateUserPOI(shortName, mPOI.location, whenDone);
								}
							}
						}
					}
				}
			});
		}
	}

	// Removes the action bar icon for saving the current location and assigning
	// it a name.
	private void removeSaveIcon() {
		mActionBar.setIcon(SAVE_DELETE, null, null, null);
	}

	// Adds the action bar icons for editing and deleting the current location.
	private void addEditAndDeleteIcon() {
		// Add edit and delete task buttons only in editing mode.
		if (!mReadonly) {
			removeSaveIcon();
			mActionBar.setIcon(EDIT, R.string.icon_edit, getString(R.string.btn_edit), new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Switches all three fields into edit mode, which also swaps the icons to the
					// save icon.
					mShortNameEditable = true;
					updateShortNameMode();
					updateMeetingPointMode();
					updateAddressMode();
				}
			});
			mActionBar.setIcon(SAVE_DELETE, R.string.icon_trash_white, getString(R.string.btn_delete), new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (mPOI == null) {
						// Currently there is no POI. Nothing to delete.
						// Alert.
						AlertActivity.showAlert(mThis, getString(R.string.alert_title), null, getString(R.string.alert_msg_location_not_found));
					} else {
						// ensure that Home and Work locations are not removed
						if ("HOME".equalsIgnoreCase(mPOI.shortName) || "WORK".equalsIgnoreCase(mPOI.shortName)) {
							AlertActivity.showAlert(mThis, getString(R.string.alert_title), null, getString(R.string.alert_msg_location_required));
						} else {
							setStateServerTask(true);
							// Delete POI.
							final ContentProvider cp = AppGlobal._contentProvider;
							final ModelNativeResponse<String> successResponse = new ModelNativeResponse<String>(String.class);
							cp.asyncDeleteUserPOI(mPOI.id, new DataAccessor.OnServerTaskCompleted<ModelNativeResponse<String>>() {
								@Override
								public ModelNativeResponse<String> getResponse() {
									return successResponse;
								}

								@Override
								public void onServerTaskCompleted() {
									setStateServerTask(false);

									// On a failed delete an alert is shown and the local model is
									// left unchanged. On success the POI is removed, the lists
									// rebuilt and the model stored with RESULT_OK. Either way the
									// activity finishes.
									if (successResponse.errorCode != DataAccessor.ErrorCode.APP_NONE) {
										AlertActivity.showAlert(mThis, getString(R.string.alert_title), null, successResponse);
									} else {
										cp.removePOI(mPOI);
										cp.prepareUserAndGlobalPOIs();
										cp.storeModel();
										setResult(RESULT_OK);
									}
									ActivityHelper.finish(mThis);
								}
							});
						}
					}
				}
			});
		}
	}

	// Removes the action bar icons for editing and deleting the current
	// location.
	private void removeEditAndDeleteIcon() {
		mActionBar.setIcon(EDIT, null, null, null);
		mActionBar.setIcon(SAVE_DELETE, null, null, null);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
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

		// The initial POI is used only when nothing has been picked yet, so a pick survives pause
		// and resume.
		if (mPOI == null) {
			mPOI = mInitialPOI;
		}
		if (mPOI == null) {
			// With no POI at all, editing is forced and the picker searches the address from the
			// intent.
			mShortNameEditable = true;
			getLocation(mSearchAddress);
		}
		updateShortNameMode();
		updateMeetingPointMode();
		updateAddressMode();
		showLocation();

		// Reapplies the remembered scheme to the map on every resume.
		mMap.setMapScheme(mMapScheme);
	}

	private void setStateServerTask(boolean active) {
		// Keeps the back-key flag and the spinner in step.
		mServerTaskActive = active;
		changeSpinnerState(active);
	}

	private void updateShortNameMode() {
		// A ViewSwitcher holds two views, with child 1 the edit view and child 0 the label. When
		// editable and child 0 is showing, true equals true and showNext moves to child 1. When
		// not editable and child 1 is showing, false equals false and showNext wraps back to child
		// 0. Otherwise the right child is already visible.
		if (((mShortNameSwitcher.getDisplayedChild() == 0) == mShortNameEditable) == true) {
			mShortNameSwitcher.showNext();
		}

		String shortName;
		if (mPOI != null) {
			shortName = mPOI.shortName;
		} else {
			shortName = "";
		}
		if (mShortNameEditable) {
			// Only POIs with a non-negative id have their name copied into the field, so a new
			// location keeps what the user typed. HOME and WORK names are locked against renaming.
			if(mPOI != null && mPOI.id >= 0) {
				mShortName.setText(shortName);
				if("HOME".equals(shortName) || "WORK".equals(shortName)) {
					mShortName.setEnabled(false);
				}
			}
			// Each update method sets the icons from the same flag, so calling them in sequence
			// leaves a consistent action bar.
			addSaveIcon();
		} else {
			addEditAndDeleteIcon();
			TextView textView = (TextView) findViewById(R.id.locations_shortname_label);
			textView.setText(shortName);
			textView.updateBackgroundColor(mThis, R.color.primary);
		}
	}

	private void updateMeetingPointMode() {
		if (((mMeetingPointSwitcher.getDisplayedChild() == 0) == mShortNameEditable) == true) {
			mMeetingPointSwitcher.showNext();
		}

		String meetingPoint;
		if (mPOI != null) {
			meetingPoint = mPOI.location.comment;
		} else {
			meetingPoint = "";
		}
		if (mShortNameEditable) {
			// A null or empty comment leaves the field as it is instead of clearing it.
			if (meetingPoint != null && meetingPoint.length() > 0) {
				mMeetingPoint.setText(meetingPoint);
			}
			addSaveIcon();
		} else {
			// The meeting point can be null.
			addEditAndDeleteIcon();
			// The label is updated only when a meeting point exists.
			if (meetingPoint != null && meetingPoint.length() > 0) {
				TextView textView = (TextView) findViewById(R.id.locations_meetingpoint_label);
				textView.setText(meetingPoint);
				textView.updateBackgroundColor(mThis, R.color.primary);
			}
		}
	}

	private void updateAddressMode() {
		if (((mAddressSwitcher.getDisplayedChild() == 0) == mShortNameEditable) == true) {
			mAddressSwitcher.showNext();
		}

		String address;
		if (mPOI != null) {
			address = mPOI.location.address;
		} else {
			address = "";
		}
		// Captured as final so the label's click listener can open directions for this exact
		// location.
		final ModelLocation location = (mPOI != null) ? mPOI.location : null;
		if (mShortNameEditable) {
			if (address != null && address.length() > 0) {
				mAddress.setText(address);
			}
			addSaveIcon();
		} else {
			// The address can be null.
			addEditAndDeleteIcon();
			if (address != null && address.length() > 0) {
				TextView locationsAddressLabel = (TextView) findViewById(R.id.locations_address_label);
				locationsAddressLabel.setText(address);
				locationsAddressLabel.updateBackgroundColor(mThis, R.color.primary);
				if (location != null) {
					// In view mode, tapping the address opens directions, as the map's address
					// selection does.
					locationsAddressLabel.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							Intent intent = Misc.getDirectionsIntent(mThis, location);
							if (intent != null) {
								setPausedForExternalContent();
								startActivity(intent);
								ActivityHelper.trackEvent(mThis, "Location", "open_geo_location", "from_map");
							}
						}
					});
				}
			}
		}
	}

	// Handles back presses manually.
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result;
		// Only the first back press is tracked and consumed here, so onKeyUp can act on a
		// completed press; key repeats and other keys go to the superclass.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
			event.startTracking();
			result = true;
		} else {
			result = super.onKeyDown(keyCode, event);
		}
		return result;
	}

	// Handles back presses manually: while a server task is running the task is
	// moved to the background, otherwise the activity is finished.
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		boolean result;
		// Only an untracked or cancelled key event goes to the superclass untouched. A completed
		// back press is handled here and reported as consumed.
		if (event.isTracking() && !event.isCanceled()) {
			if (keyCode == KeyEvent.KEYCODE_BACK) {
				if (mServerTaskActive) {
					moveTaskToBack(true);
				} else {
					ActivityHelper.finish(this);
				}
				result = true;
			} else {
				result = super.onKeyUp(keyCode, event);
			}
		} else {
			result = super.onKeyUp(keyCode, event);
		}
		return result;
	}
}
