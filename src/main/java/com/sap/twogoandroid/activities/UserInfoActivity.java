/*
 * Shows one user's profile from a ModelUser (and optional ModelCar) passed as serializable intent
 * extras, and offers action-bar icons to add the user to the device contacts, send a text,
 * unfollow and block or unblock. Both onCreate and onNewIntent go through handleNewIntent, which
 * stores the user, builds the action and button bars, renders the view and sets each icon from the
 * shared model in AppGlobal._contentProvider. The unfollow, block and unblock clicks show a
 * spinner, hand a response object to an async content-provider call, and in its completion
 * callback update and store the model and refresh the affected icon. A contact with a photo takes
 * a longer path: storage permission, an external crop activity, then onActivityResult sends the
 * contacts intent.
 */
package com.sap.twogoandroid.activities;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.view.View;

import com.sap.android.util.logging.Logger;
import com.sap.android.util.os.CameraUtil;
import com.sap.android.util.os.PhoneServices;
import com.sap.android.util.os.ToastManager;
import com.sap.twogoandroid.R;
import com.sap.twogoandroid.content.ContentProvider;
import com.sap.twogoandroid.content.DataAccessor;
import com.sap.twogoandroid.misc.C;
import com.sap.twogoandroid.misc.DrawableContainer;
import com.sap.twogoandroid.model.Model;
import com.sap.twogoandroid.model.ModelBlacklist;
import com.sap.twogoandroid.model.ModelCar;
import com.sap.twogoandroid.model.ModelCommunity;
import com.sap.twogoandroid.model.ModelNativeResponse;
import com.sap.twogoandroid.model.ModelObjectArrayResponse;
import com.sap.twogoandroid.model.ModelObjectResponse;
import com.sap.twogoandroid.model.ModelResponse;
import com.sap.twogoandroid.model.ModelUser;
import com.sap.twogoandroid.view.UserInfoView;
import com.sap.twogoandroid.widget.TwoGoActionBar;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Activity that displays information about a user.
 * 
 */
public class UserInfoActivity extends TwoGoBaseActivity {

	/**
	 * Key for the serialized ModelUser; a first intent without it (or with a null value) leads to
	 * the "user nonexistent" alert and finishing.
	 */
	public static final String EXTRA_USER = "EXTRA_USER";
	/**
	 * Key for the ModelCar; read only when the user extra is present, so a missing car extra sets
	 * mCar to null.
	 */
	public static final String EXTRA_CAR = "EXTRA_CAR";

	/**
	 * Fixed action-bar slots for each action; the add and remove helpers below overwrite the same
	 * slot, so one slot shows one state at a time.
	 */
	public static final TwoGoActionBar.Icon BLOCK = TwoGoActionBar.Icon.Icon2;
	public static final TwoGoActionBar.Icon UNFOLLOW = TwoGoActionBar.Icon.Icon3;
	public static final TwoGoActionBar.Icon ADD_TO_FAVORITES = TwoGoActionBar.Icon.Icon4;
	public static final TwoGoActionBar.Icon TEXT_MESSAGE = TwoGoActionBar.Icon.Icon5;
	
	/**
	 * Request code for the crop activity, matched in onActivityResult.
	 */
	private final int INTENT_PICTURE_CROP = 0;

	private UserInfoView mUserInfoView;
	
	private ModelUser mUser;
	private ModelCar mCar;
	/**
	 * Non-null means the user is currently blocked; updateBlockButton reloads it from the content
	 * provider, and its value decides which listener the BLOCK slot gets.
	 */
	private ModelBlacklist mBlacklistEntry;

	/***********************************************************************
	 * Communication with Android OS or our app
	 ***********************************************************************/

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Logger.d(getClass(), "onCreate");

		// Everything below reads AppGlobal._contentProvider, so without it the screen closes
		// before any layout is inflated.
		if (AppGlobal._contentProvider == null) {
			ActivityHelper.finish(this);
			return;
		}

		// Inflate the user view.
		setContentView(R.layout.user_view);
		// Must be set before handleNewIntent, because showUserInfo draws into this view.
		mUserInfoView = (UserInfoView) findViewById(R.id.user_info_view);

		// Handle an intent with user parameter
		Intent intent = getIntent();
		handleNewIntent(intent);
	}

	@Override
	protected void onPostResume() {
		super.onPostResume();

		// Pairs with the setPausedForExternalContent calls made before launching the contacts, SMS
		// and crop screens.
		setBackFromExternalContent();
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);

		handleNewIntent(intent);
	}

	private void handleNewIntent(Intent intent) {
		// A new intent without the user extra keeps the previously shown user; with it, both user
		// and car are replaced.
		if (intent.hasExtra(UserInfoActivity.EXTRA_USER)) {
			mUser = (ModelUser) intent.getSerializableExtra(UserInfoActivity.EXTRA_USER);
			mCar = (ModelCar) intent.getSerializableExtra(UserInfoActivity.EXTRA_CAR);
		}

		// The action bar is created first because the update and init steps below place icons on
		// mActionBar.
		if (mUser != null) {
			// Initialize the title bar.
			initActionBar(intent);

			// Initialize the button bar.
			mButtonBar = createButtonBar();

			showUserInfo();

			updateBlockButton();

			updateUnfollowButton();

			initSendMessageButton();
			
		} else {
			// Reached when no user was ever supplied; the alert is shown, then the activity
			// finishes.
			AlertActivity.showAlert(mThis, getString(R.string.alert_title_user_nonexistent), null, getString(R.string.alert_msg_user_nonexistent));

			ActivityHelper.finish(this);
		}
	}

	/***********************************************************************
	 * Internal methods
	 ***********************************************************************/

	private void initActionBar(Intent intent) {
		mActionBar = createActionBar();

		// LEFT and CENTER are optional caller-supplied labels and may be null.
		String leftText = intent.getStringExtra("LEFT");
		String centerText = intent.getStringExtra("CENTER");

		mActionBar.setGroupLeftListener(true, new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				ActivityHelper.finish(mThis);
			}
		});

		mActionBar.setGroupLeft(leftText);
		mActionBar.setGroupCenter(centerText);

		// Add to favorites icon.
		mActionBar.setIcon(ADD_TO_FAVORITES, R.string.icon_person_add, getString(R.string.btn_add_favorites), new View.OnClickListener() {			
			@Override
			@SuppressLint("InlinedApi")
			public void onClick(View view) {
				// Cleared when the photo route is taken. The contact screen is then opened later,
				// from onActivityResult or the permission handler, so it is never opened twice.
				boolean startAddContactsActivity = true;

				// The photo route needs the user's own image and the same API level that
				// getAddContactIntent requires before it attaches photo bytes.
				if (mUser.hasOwnImage() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
					ContentProvider cp = AppGlobal._contentProvider;
					final Drawable drawable = cp.getUserImage(mThis, mUser, null, null, null);
					if (drawable != null) {
						startAddContactsActivity = false;

						// Request permission to access external storage.
						String[] requestedPermissions = { Manifest.permission.WRITE_EXTERNAL_STORAGE };
						requestPermissions(
								mThis,
								R.string.permission_explanation_external_storage_image_gallery,
								new PermissionsRequestResponseHandler(requestedPermissions) {
									@Override
									public void onPermissionsGranted() {
										if (CameraUtil.isExternalLocationAvailable()) {
											// cropPicture starts the crop screen with
											// INTENT_PICTURE_CROP; the contacts intent is then
											// sent from onActivityResult.
											if (CameraUtil.storePictureAsOriginal(drawable)) {
												CameraUtil.cropPicture(mThis, C.THUMBNAIL_PHOTO_SIZE, C.THUMBNAIL_PHOTO_SIZE, INTENT_PICTURE_CROP);
											} else {
												// Storing the picture failed, so add the contact without picture.
												sendAddContactIntent(null);
											}
										} else {
											// External storage is not currently writable.
											AlertActivity.showAlert(
													mThis,
													getString(R.string.alert_title),
													null,
													getString(R.string.alert_msg_camera_storage));
										}
									}
									@Override
									public void onPermissionsDenied(List<String> notGrantedPermissions) {
										// Without permission to external storage, we can't do this, so create add contacts intent without picture.
										sendAddContactIntent(null);
									}
								});
					}
				}

				if (startAddContactsActivity) {
					// Send add contact intent without picture.
					sendAddContactIntent(null);
				}
			}
		});
	}


	/**
	 * Marks the pause as external before starting the contacts screen, then records the tracking
	 * event.
	 */
	private void sendAddContactIntent(byte[] photoBinary) {
		setPausedForExternalContent();
		Intent intent = getAddContactIntent(photoBinary);
		startActivity(intent);

		ActivityHelper.trackEvent(mThis, "User", "add_to_contacts", "");
	}
	
	/**
	 * Builds an insert-or-edit contact intent that carries only the fields that are present:
	 * company and phone are skipped when null, and email is skipped only when it equals the empty
	 * string.
	 */
	private Intent getAddContactIntent(byte[] photoBinary) {
		Intent intent = new Intent(Intent.ACTION_INSERT_OR_EDIT);
		intent.setType(ContactsContract.Contacts.CONTENT_ITEM_TYPE);
		intent.putExtra(ContactsContract.Intents.Insert.NAME, mUser.getFullName());
		String company = mUser.getCompanyName();
		if (company != null) {
			intent.putExtra(ContactsContract.Intents.Insert.COMPANY, company);
		}
		if (mUser.phone != null) {
			intent.putExtra(ContactsContract.Intents.Insert.PHONE, mUser.phone);
		}
		if (!"".equals(mUser.email)) {
			intent.putExtra(ContactsContract.Intents.Insert.EMAIL, mUser.email);
		}

		intent.putExtra("finishActivityOnSaveCompleted", true);
		
		// The photo travels as one extra data row with the Photo MIME type and the raw bytes.
		if (photoBinary != null  && Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			ArrayList<ContentValues> data = new ArrayList<ContentValues>();
			ContentValues userImageRow = new ContentValues();
			userImageRow.put(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Photo.CONTENT_ITEM_TYPE);
			userImageRow.put(ContactsContract.CommonDataKinds.Photo.PHOTO, photoBinary);
			data.add(userImageRow);
			intent.putParcelableArrayListExtra(ContactsContract.Intents.Insert.DATA, data);
		}

		return intent;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only a successful crop continues; a cancelled crop, or a null loaded image, sends no
		// contacts intent at all.
		if (resultCode == Activity.RESULT_OK) {
			switch (requestCode) {
			case INTENT_PICTURE_CROP:
				// Set again because the contacts screen is about to open on top of this activity.
				setPausedForExternalContent();
				Bitmap croppedImage = CameraUtil.loadCroppedImage();
				if (croppedImage != null) {
					// Convert bitmap to bytes array.
					byte[] photoBinary = DrawableContainer.getBytesFromBitmap(croppedImage);
					
					// Delete temporary image files.
					CameraUtil.cleanupTempFiles();
					
					// If starting the intent with the photo throws any exception, it is logged and
					// retried once without the photo.
					try {
						// Create add contact intent with cropped image.
						sendAddContactIntent(photoBinary);
					} catch (Exception ex) {
						Logger.i(getClass(), "Failed to start add contact intent. Now retrying without photo.", ex);
						// Create add contact intent without picture.
						sendAddContactIntent(null);
					}
				}
				break;
			}
		}
	}

	private void addSendMessageIcon() {
		// getSMSIntent may return null; then the slot is left unchanged, so a phone number alone
		// does not guarantee the icon.
		final Intent intent = PhoneServices.getSMSIntent(mThis, mUser.phone, null);
		if (intent != null) {
			mActionBar.setIcon(TEXT_MESSAGE, R.string.icon_comment_text, getString(R.string.btn_send_message), new View.OnClickListener() {			
				@Override
				public void onClick(View view) {
					try {
						setPausedForExternalContent();
						startActivity(intent);

						ActivityHelper.trackEvent(mThis, "User", "send_sms", "");
					} catch (ActivityNotFoundException anfex) {
						Logger.i(getClass(), "Text messages cannot be sent from this device.", anfex);
					}
				}
			});
		}
	}

	private void removeSendMessageIcon() {
		// Null icon, text and listener clear the slot.
		mActionBar.setIcon(TEXT_MESSAGE, null, null, null);
	}

	private void addUnfollowIcon() {
		mActionBar.setIcon(UNFOLLOW, R.string.icon_person_remove, getString(R.string.btn_unfollow), new View.OnClickListener() {			
		
			@Override
			public void onClick(View view) {
				final ContentProvider cp = AppGlobal._contentProvider;

				// When the availability check fails, the click does nothing further.
				if (cp.testForAvailability(mThis, ContentProvider.REQUIRES_NETWORK)) {
					final Model model = cp.getModel();
					final ModelUser loggedInUser = model.getUser();

					// Spinner is stopped in onServerTaskCompleted.
					final ModelObjectResponse<ModelCommunity> response = new ModelObjectResponse<ModelCommunity>(ModelCommunity.class);
					changeSpinnerState(true);
					cp.asyncUnfollowCommunity(loggedInUser.id, mUser.id, new DataAccessor.OnServerTaskCompleted() {				
						@Override
						public void onServerTaskCompleted() {
							try {
								// On any error code the lists and icon stay unchanged and only the
								// spinner stops.
								if (response.errorCode == DataAccessor.ErrorCode.APP_NONE) {
									// Remove from list of followees, add to list of suggestions.
									final ModelCommunity followings = model.getCommunity("Following");
									if (followings != null) {
										// Removal and the later contains check in
										// updateUnfollowButton both depend on ModelUser equality.
										followings.members.remove(mUser);
									}
									// Add to list of suggestions.
									if (model.suggestedFollowings == null) {
										model.suggestedFollowings = new ArrayList<ModelUser>();
									}
									model.suggestedFollowings.add(mUser);

									// The model is stored before updateUnfollowButton re-reads the
									// Following community, so the icon disappears.
									cp.storeModel();

									// Update unfollow button.
									updateUnfollowButton();

									ToastManager.displayToastLong(mThis, String.format(getString(R.string.msg_community_unfollow), mUser.firstName), true);

									ActivityHelper.trackEvent(mThis, "Community", "unfollow", "user");
								}
							} finally {
								// The finally block stops the spinner even if an update step
								// throws.
								changeSpinnerState(false);
							}
						}					
						@Override
						public ModelResponse getResponse() {
							return response;
						}
					});
				}
			}
		});
	}

	private void removeUnfollowIcon() {
		mActionBar.setIcon(UNFOLLOW, null, null, null);
	}
	
	private void addBlockIcon() {
		mActionBar.setIcon(BLOCK, R.string.icon_person_block, getString(R.string.btn_block), new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				if (AppGlobal._contentProvider.testForAvailability(mThis, 3)) {
					final ContentProvider cp = AppGlobal._contentProvider;
					final String logonName = AppGlobal._security.getTwoGoUsername();

					// Guards a repeat click once an entry exists; only the unblocked state starts
					// a block request.
					if (mBlacklistEntry == null) {						
						// Spinner is stopped in onServerTaskCompleted.
						changeSpinnerState(true);

						final ModelObjectResponse<ModelBlacklist> blackListResponse = new ModelObjectResponse<ModelBlacklist>(ModelBlacklist.class);
						cp.asyncBlockUser(logonName, mUser.firstName, mUser.lastName, new DataAccessor.OnServerTaskCompleted<ModelObjectResponse<ModelBlacklist>>() {						
							@Override
							public ModelObjectResponse<ModelBlacklist> getResponse() {
								return blackListResponse;
							}
							@Override
							public void onServerTaskCompleted() {
								// The spinner is stopped first, before either the success or the
								// error path runs.
								changeSpinnerState(false);

								if (blackListResponse.errorCode == DataAccessor.ErrorCode.APP_NONE) {
									final ModelBlacklist newEntry = blackListResponse.result;
									// Add entry to model.
									final Model model = cp.getModel();
									model.addModelObject(newEntry);
									
									cp.storeModel();
									
									// Update member variable.
									mBlacklistEntry = newEntry;

					            	ToastManager.displayToastShort(mThis, String.format(getString(R.string.alert_msg_user_blocked), new Object[] { mBlacklistEntry.firstName, mBlacklistEntry.lastName}), true);

									updateBlockButton();

									ActivityHelper.trackEvent(mThis, "User", "block", "");
								} else {
									// The user's names are passed under "entry" for the error
									// text; when displayErrorMessage returns true, the full
									// blocked list is fetched and replaces the local blacklist,
									// and updateBlockButton re-reads the entry so the slot can
									// switch to unblock.
									Map<String, Object[]> values = new HashMap<String, Object[]>();
									values.put("entry", new Object[] {mUser.firstName, mUser.lastName});
									if (displayErrorMessage(blackListResponse, values)) {
										final ModelObjectArrayResponse<ModelBlacklist> blackListArrayResponse = new ModelObjectArrayResponse<ModelBlacklist>(ModelBlacklist.class);
										cp.asyncGetBlockedUsers(logonName, new DataAccessor.OnServerTaskCompleted<ModelObjectArrayResponse<ModelBlacklist>>() {
											
											@Override
											public ModelObjectArrayResponse<ModelBlacklist> getResponse() {
												return blackListArrayResponse;
											}
											
											@Override
											public void onServerTaskCompleted() {
												if (blackListArrayResponse.errorCode==DataAccessor.ErrorCode.APP_NONE) {
													cp.replaceBlacklist(blackListArrayResponse.result);
													
													// Change button to "unblock"
													updateBlockButton();
												}												
											}
										});
									}
								}
							}
						});
					}
				}
			}
		});
	}
	
	/**
	 * Despite its name, this installs the unblock icon and its listener in the BLOCK slot.
	 */
	private void removeBlockIcon() {
		mActionBar.setIcon(BLOCK, R.string.icon_person_check, getString(R.string.btn_unblock), new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if (AppGlobal._contentProvider.testForAvailability(mThis, 3)) {
					final ContentProvider cp = AppGlobal._contentProvider;

					// Change to unblock
					if (mBlacklistEntry != null) {
						changeSpinnerState(true);

						// Unblock
						final ModelNativeResponse<String> successResponse = new ModelNativeResponse<String>(String.class);
						cp.asyncUnblockUser(mBlacklistEntry.id, new DataAccessor.OnServerTaskCompleted<ModelNativeResponse<String>>() {
							
							@Override
							public ModelNativeResponse<String> getResponse() {
								return successResponse;
							}
							
							@Override
							public void onServerTaskCompleted() {
								changeSpinnerState(false);

								// On error an alert shows the response and mBlacklistEntry is
								// kept, so the unblock icon stays.
								if (successResponse.errorCode != DataAccessor.ErrorCode.APP_NONE) {
									AlertActivity.showAlert(mThis, getString(R.string.alert_title), null, successResponse);
								} else {
									ToastManager.displayToastShort(mThis,
											String.format(getString(R.string.alert_msg_user_unblocked), new Object[] { mBlacklistEntry.firstName, mBlacklistEntry.lastName }), true);

									// The entry is removed from the provider before
									// updateBlockButton re-reads it, so the slot returns to block.
									cp.removeBlacklistEntry(mBlacklistEntry);
									mBlacklistEntry = null;

									// Change button back to "block"
									updateBlockButton();

									ActivityHelper.trackEvent(mThis, "User", "unblock", "");
								}
							}
						});
					}
				}
			}
		});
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
	protected void onModelUpdate(final ContentProvider.ModelUpdate action) {
		showUserInfo();
	}

	private void initSendMessageButton() {
		String phone = mUser.phone;
		// A null phone removes the icon; a non-null phone still depends on getSMSIntent returning
		// an intent.
		if (phone == null) {
			// Remove button.
			removeSendMessageIcon();			
		} else {
			// Enable button.
			addSendMessageIcon();
		}
	}

	private void updateUnfollowButton() {
		// Check if the user is part of the "following" community.
		final ModelCommunity followings = AppGlobal._contentProvider.getModel().getCommunity("Following");
		
		// A missing Following community counts as "not followed", so the unfollow icon is removed.
		if (followings != null && followings.members.contains(mUser)) {
			// Add unfollow icon.
			addUnfollowIcon();
		} else {
			// Remove unfollow icon.
			removeUnfollowIcon();
		}
	}

	private void updateBlockButton() {
		// Reloaded from the content provider on each call, so the field follows the stored
		// blacklist, not a value cached by this screen.
		mBlacklistEntry = AppGlobal._contentProvider.getBlacklistEntry(mUser);

		if (mBlacklistEntry == null) {
			// Show block icon.
			addBlockIcon();
		} else {
			// Show unblock icon.
			removeBlockIcon();
		}
	}
	
	private void showUserInfo() {
		// Passes the current user, car and shared content provider to the view, which renders
		// them.
		mUserInfoView.updateContent(mThis, 0, 0, AppGlobal._contentProvider, mUser, mCar, false);
	}
	
}
