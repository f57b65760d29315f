/*
 * Lets the signed-in user edit their profile: first, last and nick name, gender, distance unit,
 * site, SMS phone number and picture. The views are filled from the content provider's current
 * user, and change listeners compare each edit with the stored value and show a save icon in the
 * action bar once something differs. A new picture comes from the gallery or camera, goes through
 * an optional external crop and, when needed, a privacy consent dialog, and is held in mBitmapImg
 * (or a deletion in mDeleteImg) until saved. Saving runs four asynchronous server updates in a
 * fixed order, and each one stores the returned model and continues only on success. While a
 * request is running, mServerTaskActive makes the back key send the task to the background.
 */
package com.sap.twogoandroid.activities;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;

import com.sap.android.util.logging.Logger;
import com.sap.android.util.os.CameraUtil;
import com.sap.android.util.os.Network;
import com.sap.twogoandroid.R;
import com.sap.twogoandroid.content.ContentProvider;
import com.sap.twogoandroid.content.DataAccessor.ErrorCode;
import com.sap.twogoandroid.content.DataAccessor.OnServerTaskCompleted;
import com.sap.twogoandroid.misc.C.FeatureType;
import com.sap.twogoandroid.misc.C.GENDER;
import com.sap.twogoandroid.misc.Misc;
import com.sap.twogoandroid.misc.TwoGoPreferences;
import com.sap.twogoandroid.misc.TwoGoResources;
import com.sap.twogoandroid.model.AbstractModelPersistentObject;
import com.sap.twogoandroid.model.Model;
import com.sap.twogoandroid.model.ModelContact;
import com.sap.twogoandroid.model.ModelErrorResponse;
import com.sap.twogoandroid.model.ModelObjectResponse;
import com.sap.twogoandroid.model.ModelResponse;
import com.sap.twogoandroid.model.ModelSite;
import com.sap.twogoandroid.model.ModelUser;
import com.sap.twogoandroid.view.IconView;
import com.sap.twogoandroid.widget.TwoGoActionBar;
import com.sap.twogoandroid.widget.TwoGoDialog;
import com.sap.twogoandroid.widget.TwoGoDialog.NotEmptyTextValidator;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class SettingsProfileActivity extends TwoGoBaseActivity {

	/**
	 * Intent extra that focuses the phone field on start and makes the activity finish after a
	 * successful save that changed the phone number.
	 */
	public static final String EXTRA_STARTED_FOR_PHONE_NUMBER = "startedForPhoneNumber";

	/**
	 * Request codes for onActivityResult; they must stay distinct because the switch there picks
	 * the branch by these values alone.
	 */
	private final int INTENT_CAMERA_CAPTURE = 1;
	private final int INTENT_PICTURE_CROP = 2;
	private final int INTENT_CHOOSE_IMAGE = 3;

	/**
	 * Dialog ids handed to showTwoGoDialog and resolved again in onCreateDialog's switch.
	 */
	private final int DIALOG_VERIFY_SMS = 0;
	private final int DIALOG_IMAGE_SOURCE = 1;
	private final int DIALOG_PRIVACY_STATEMENT_TEXT_MESSAGES = 2;
	private final int DIALOG_PRIVACY_STATEMENT_IMAGE_UPLOAD = 3;

	public static final TwoGoActionBar.Icon SAVE = TwoGoActionBar.Icon.Icon3;
	public static final TwoGoActionBar.Icon LOGOUT = TwoGoActionBar.Icon.Icon4;

	/**
	 * Intent extra that opens the image-source dialog right after the views are set up.
	 */
	public static final String EXTRA_STARTED_FOR_NEW_PICTURE = "startedForNewPicture";

	private Spinner mSite;
	private Spinner mGender;
	private Spinner mDistanceUnit;
	private Button mGetPhoneNumberFromDevice;
	private EditText mPhone;
	private View mSiteSelection;
	private ImageView mImg;
	/**
	 * Picked and resized picture not yet uploaded; non-null means a pending upload, and null means
	 * the image shown comes from the stored user.
	 */
	private Bitmap mBitmapImg;
	private EditText mFirstName;
	private EditText mLastName;
	private EditText mNickName;
	private Button mBtnVerify;

	/**
	 * True only when the user asked to remove an image the server already holds; a new picture or
	 * a finished delete request resets it.
	 */
	private boolean mDeleteImg = false;
	private boolean mStartedForPhoneNumber;
	/**
	 * Mirrors the busy state set by setServerTaskActive, so onKeyUp can tell whether a server
	 * request is running.
	 */
	private boolean mServerTaskActive;
	/**
	 * Set when a picture result arrives and cleared by onResume once the base class reports a
	 * successful resume.
	 */
	private boolean mPausedForCrop;

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Logger.d(getClass(), "onCreate");

		// Keeps the soft keyboard closed on entry, so it only opens when the user taps a field.
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

		setContentView(R.layout.settings_profile);

		Intent intent = getIntent();
		handleNewIntent(intent);

		// The button bar is created after handleNewIntent has bound the views and listeners.
		mButtonBar = createButtonBar();
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);

		handleNewIntent(intent);
	}

	/**
	 * Runs on first creation and again for each new intent: it re-reads both extras, binds every
	 * view and listener, then reloads the fields from the current user via showSettings.
	 */
	private void handleNewIntent(Intent intent) {
		mStartedForPhoneNumber = intent.getBooleanExtra(EXTRA_STARTED_FOR_PHONE_NUMBER, false);
		final boolean startedForNewPicture = intent.getBooleanExtra(EXTRA_STARTED_FOR_NEW_PICTURE, false);

		final ContentProvider cp = AppGlobal._contentProvider;

		mFirstName = (EditText)findViewById(R.id.profile_first);
		mLastName = (EditText)findViewById(R.id.profile_last);
		mNickName = (EditText)findViewById(R.id.profile_nick);
		mPhone = (EditText)findViewById(R.id.profile_phone);
		mGetPhoneNumberFromDevice = (Button)findViewById(R.id.btn_get_phone_number_from_device);
		mGetPhoneNumberFromDevice.setOnClickListener(new View.OnClickListener() {

			public void onClick(View arg0) {
				String permissions[] = {
						Manifest.permission.READ_PHONE_STATE
						};

				// Reads the device number only after READ_PHONE_STATE is granted; setting it into
				// mPhone fires the phone watcher, which compares it with the stored SMS contact.
				requestPermissions(mThis, R.string.permission_explanation_phone_state,
						new PermissionsRequestResponseHandler(permissions) {

					@Override
					public void onPermissionsGranted() {
						mPhone.setText(getDevicePhoneNumber());
					}
				});
			}
		});

		mSite = (Spinner)findViewById(R.id.profile_site);
		mSite.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			// Fires after showSettings' setSelection as well as on user picks; only a name that
			// differs from the user's site (compared exactly) shows the save icon.
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				ModelUser user = cp.getUser();
				if (!user.site.name.equals((String)mSite.getSelectedItem())) {
					addSaveIcon();
				}
			}

			public void onNothingSelected(AdapterView<?> parent) {
			}
		});

		mGender = (Spinner)findViewById(R.id.profile_gender);
		mGender.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				ModelUser user = cp.getUser();
				// Relies on the gender spinner listing entries in GENDER declaration order, the
				// same mapping showSettings uses via ordinal().
				GENDER selectedGender = GENDER.values()[position];
				if (!user.gender.equals(selectedGender)) {
					addSaveIcon();
				}

				// With no pending bitmap, and either no own image on the user or a pending delete,
				// the placeholder follows the selected gender: Male, Female, or the unspecified
				// image for any other value.
				if (mBitmapImg == null) {
					if (!user.hasOwnImage() || mDeleteImg) {
						switch (selectedGender) {
							case Male:
								mImg.setImageDrawable(ContentProvider.DEFAULT_USER_IMAGE_MALE);
								break;
							case Female:
								mImg.setImageDrawable(ContentProvider.DEFAULT_USER_IMAGE_FEMALE);
								break;
							default:
								mImg.setImageDrawable(ContentProvider.DEFAULT_USER_IMAGE_UNSPECIFIED);
								break;
						}
					}
				}
			}

			public void onNothingSelected(AdapterView<?> parent) {
			}
		});

		mDistanceUnit = (Spinner)findViewById(R.id.profile_distance_unit);
		mDistanceUnit.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				ModelUser user = cp.getUser();
				// Position 0 means kilometres and 1 means miles, as in showSettings; && binds
				// tighter than ||, so the icon shows only when the pick differs from the stored
				// unit, e.g. a miles user choosing position 0.
				if (user.usesMiles() && (position == 0) || !user.usesMiles() && position == 1) {
					addSaveIcon();
				}
			}

			public void onNothingSelected(AdapterView<?> parent) {
			}
		});

		mSiteSelection = findViewById(R.id.site_selection);

		mImg = (ImageView)findViewById(R.id.profile_img);
		IconView iv = (IconView)findViewById(R.id.add_photo_icon);
		iv.updateColors(mThis, TwoGoResources.ColorMode.BrightToPrimaryLight);
		mImg.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				showTwoGoDialog(DIALOG_IMAGE_SOURCE);
			}
		});

		mPhone.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// An unchanged number decides the verify button: with no SMS contact, an empty
				// field hides it; with a contact whose detail matches ignoring case, the button
				// shows only while that contact is unverified.
				String sms = mPhone.getText().toString().trim();
				ModelContact contact = cp.getUser().getContactSMS();
				boolean phoneNumberUnchanged = contact == null ?
						"".equals(sms):
						contact.detail.equalsIgnoreCase(sms);

				if (phoneNumberUnchanged) {
					if (contact == null) {
						setVerifyButtonVisibility(false);
					}
					else {
						setVerifyButtonVisibility(!contact.verified);
					}
					return;
				}
				
				//Otherwise show the Save-Icon
				setVerifyButtonVisibility(false);
				addSaveIcon();
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}
			
			@Override
			public void afterTextChanged(Editable s) {
			}
		});

		// The action bar must exist before showSettings, because filling fields and spinners can
		// reach addSaveIcon, which uses mActionBar.
		initActionBar();
		showSettings();

		if (mStartedForPhoneNumber) {
			mPhone.requestFocus();
		}
		
		if(startedForNewPicture){
			showTwoGoDialog(DIALOG_IMAGE_SOURCE);
		}

	}
	
	/**
	 * GONE rather than INVISIBLE, so the hidden button takes no room in the layout.
	 */
	private void setVerifyButtonVisibility(boolean visible) {
		if (visible) {
			mBtnVerify.setVisibility(View.VISIBLE);
		}
		else {
			mBtnVerify.setVisibility(View.GONE);
		}
	}

	private String getDevicePhoneNumber() {
		TelephonyManager tMgr = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		// The platform may return null or an empty string when the SIM does not expose the number.
		return tMgr.getLine1Number();
	}

	@Override
	protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {

		// Cancelled or failed results are ignored, so the current picture and pending flags stay
		// as they were.
		if (resultCode == Activity.RESULT_OK) {
			mPausedForCrop = true;

			// Fallback size of 256 by 256 pixels, replaced by the server's user-image limits when
			// the model and its configuration are loaded.
			int targetWidth = 256;
			int targetHeight = 256;

			Model model = AppGlobal._contentProvider.getModel();
			if (model != null && model.userConfiguration != null) {
				targetHeight = model.userConfiguration.userImage.maxHeight;
				targetWidth = model.userConfiguration.userImage.maxWidth;
			}

			switch (requestCode) {
				case INTENT_CAMERA_CAPTURE:
					Bitmap imageFromCamera = CameraUtil.loadOriginalImage();
					if (imageFromCamera != null) {
						// When the external crop cannot be started (false), the image is cut to a
						// square here; otherwise the crop result returns later under
						// INTENT_PICTURE_CROP.
						if (CameraUtil.cropPicture(this, targetWidth, targetHeight, INTENT_PICTURE_CROP) == false) {
							imageFromCamera = CameraUtil.cropPictureToSquare(imageFromCamera);
	
							onImageReceived(imageFromCamera, targetWidth, targetHeight);
							CameraUtil.cleanupTempFiles();
						}
					}
					break;
				case INTENT_CHOOSE_IMAGE:
					// The gallery returns the picked image as the intent's data URI, which is
					// handed to the crop or loaded directly.
					Uri imageUri = data.getData();
					if (CameraUtil.cropPicture(this, imageUri, targetWidth, targetHeight, INTENT_PICTURE_CROP) == false) {
						Bitmap imageFromGallery = CameraUtil.loadOriginalImage(mThis, imageUri);
						if (imageFromGallery != null) {
							imageFromGallery = CameraUtil.cropPictureToSquare(imageFromGallery);

							onImageReceived(imageFromGallery, targetWidth, targetHeight);
						}
					}
					break;
				case INTENT_PICTURE_CROP:
					// The crop activity's output is read back through CameraUtil, then its temp
					// files are removed.
					Bitmap imageFromInternalStorage = CameraUtil.loadCroppedImage();
					if (imageFromInternalStorage != null) {
						onImageReceived(imageFromInternalStorage, targetWidth, targetHeight);
						CameraUtil.cleanupTempFiles();
					}
					break;
			}
		}
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		final ContentProvider cp = AppGlobal._contentProvider;
		final ModelUser user = cp.getUser();
		// One dialog object is set up per id; the listeners below capture it, so the OK handler
		// can read its edit text.
		final TwoGoDialog dialog = createDialog();

		switch (id) {
			case DIALOG_VERIFY_SMS:
				dialog.setTitle(R.string.dialog_title_verify_sms);
				dialog.init(id, true, false, R.string.btn_ok);
				dialog.initEditText(InputType.TYPE_CLASS_NUMBER, null, getString(R.string.dialog_hint_verify_sms_enter), null);
				dialog.setText(getString(R.string.dialog_msg_verify_sms_other_device));
				// The OK button is validated as non-empty, so verifyPhoneNumber is reached only
				// with some code entered.
				dialog.setInputValidator(R.string.btn_ok, new NotEmptyTextValidator());
				dialog.initListeners(new DialogInterface.OnCancelListener() {

					@Override
					public void onCancel(DialogInterface dialog) {
						// do nothing
					}
				}, new DialogInterface.OnClickListener() {

					public void onClick(DialogInterface dlg, int which) {
						if (which == R.string.btn_ok) {
							verifyPhoneNumber(cp, dialog, false);
						}
					}
				});
				break;

			case DIALOG_IMAGE_SOURCE:
				dialog.setTitle(R.string.dialog_title_image_source);
				dialog.init(id, true, false);
				String[] items;
				// The delete option is offered only when there is something to remove: a pending
				// bitmap, or an own image that is not already marked for deletion.
				if (mBitmapImg == null && (!user.hasOwnImage() || mDeleteImg)) {
					items = new String[] { getString(R.string.dialog_option_choose_image),
							getString(R.string.dialog_option_take_image) };
				} else {
					items = new String[] { getString(R.string.dialog_option_choose_image),
							getString(R.string.dialog_option_take_image), getString(R.string.dialog_option_delete) };
				}
				ArrayAdapter<String> options = new ArrayAdapter<String>(this, R.layout.row_text, items);
				dialog.initSingleChoiceList(options, 0, true, new OnItemClickListener() {

					@Override
					public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id) {
						// Marks the activity as leaving for external content and clears temp files
						// from any earlier capture before a new pick starts.
						setPausedForExternalContent();
						CameraUtil.cleanupTempFiles();

						switch (position) {
							case 0:
								chooseImageFromGallery();
								break;

							case 1:
								takeNewPicture();
								break;

							// Position 2 exists only in the three-item list built above.
							case 2:
								deleteImageFromUserProfile(user);
								break;
						}
					}
				}, null);
				break;

			case DIALOG_PRIVACY_STATEMENT_IMAGE_UPLOAD:
				dialog.setTitle(R.string.title_data_protection_information);
				dialog.init(id, true, false, R.string.btn_i_agree, R.string.btn_i_disagree);
				String htmlText = Misc.getHtml(getString(R.string.privacy_statement_profile_image_upload), false);
				dialog.setText(htmlText, true, false);
				dialog.initListeners(new OnCancelListener() {

					@Override
					public void onCancel(DialogInterface dialog) {
						// Backing out of the consent dialog is treated like disagreeing: the
						// pending bitmap is dropped and the stored image is shown again.
						restoreUserImage(false);
					}
				}, new DialogInterface.OnClickListener() {

					public void onClick(DialogInterface dialog, int whichButton) {
						switch (whichButton) {
							case R.string.btn_i_agree:
								// Consent is remembered, so onImageReceived skips this dialog next
								// time and marks the change for saving right away.
								TwoGoPreferences.setPricacyStatementImageUploadAccepted();
								mDeleteImg = false;
								addSaveIcon();
								break;

							case R.string.btn_i_disagree:
								restoreUserImage(false);
								break;
						}
					}
				});
				break;
		}

		return dialog;
	}

	private void chooseImageFromGallery() {
		final String permissions[] = {
				Manifest.permission.WRITE_EXTERNAL_STORAGE
				};

		requestPermissions(mThis, R.string.permission_explanation_external_storage_image_gallery,
				new PermissionsRequestResponseHandler(permissions) {

			@Override
			public void onPermissionsGranted() {
				// The gallery is opened only when CameraUtil reports an external location;
				// otherwise an alert is shown.
				if (CameraUtil.isExternalLocationAvailable()) {
					CameraUtil.chooseFromGallery(mThis, INTENT_CHOOSE_IMAGE);
				} else {
					AlertActivity.showAlert(mThis, getString(R.string.alert_title), null,
							getString(R.string.alert_msg_camera_storage));
				}
			}
		});
	}

	private void takeNewPicture() {
		final String permissions[] = {
				Manifest.permission.WRITE_EXTERNAL_STORAGE,
				Manifest.permission.CAMERA
				};

		requestPermissions(mThis, R.string.permission_explanation_external_storage_image_camera,
				new PermissionsRequestResponseHandler(permissions) {

			@Override
			public void onPermissionsGranted() {
				if (CameraUtil.isExternalLocationAvailable()) {
					// takePicture returns false when no capture can be started, which is reported
					// as having no camera.
					if (!CameraUtil.takePicture(mThis, INTENT_CAMERA_CAPTURE)) {
						AlertActivity.showAlert(mThis, getString(R.string.alert_title), null,
								getString(R.string.alert_msg_no_camera));
					}
				}
			}
		});
	}

	private void deleteImageFromUserProfile(final ModelUser user) {
		// The delete flag is set only when the server holds an own image; a purely local pending
		// bitmap is just discarded and nothing needs saving.
		if (user.hasOwnImage()) {
			mDeleteImg = true;
			addSaveIcon();
		}
		mBitmapImg = null;
		// true forces the default placeholder even while the server still has the old image, until
		// the delete is saved.
		restoreUserImage(true);
	}

	/**
	 * Drops any pending bitmap and reloads the user's image from the content provider at the size
	 * given by the imageMaxDimension resource.
	 */
	private void restoreUserImage(boolean forceDefaultImage) {
		mBitmapImg = null;
		ContentProvider cp = AppGlobal._contentProvider;
		int reqWidth = getResources().getDimensionPixelSize(R.dimen.imageMaxDimension);
		Drawable drawable = cp.getUserImage(this, cp.getUser(), forceDefaultImage, reqWidth, null, null);
		mImg.setImageDrawable(drawable);
	}

	/**
	 * Sends the entered code for the user's current SMS contact and toggles the busy state around
	 * the request.
	 */
	private void verifyPhoneNumber(final ContentProvider cp, final TwoGoDialog dialog, final boolean finishOnSuccess) {
		setServerTaskActive(true);
		final ModelObjectResponse<ModelContact> contactResponse = new ModelObjectResponse<ModelContact>(ModelContact.class);
		cp.asyncVerifyContact(cp.getUser().getContactSMS().id, dialog.getEditTextView().getText().toString(), new OnServerTaskCompleted<ModelObjectResponse<ModelContact>>() {

			@Override
			public ModelObjectResponse<ModelContact> getResponse() {
				return contactResponse;
			}

			@Override
			public void onServerTaskCompleted() {
				setServerTaskActive(false);

				if (contactResponse.errorCode != ErrorCode.APP_NONE) {
					// An authorisation failure shows the server's response and closes the
					// activity; any other error shows a generic verification-failed alert.
					if (contactResponse.errorCode != ErrorCode.AUTHORISATION_NO_ACCESS) {
						AlertActivity.showAlert(mThis, getString(R.string.alert_title), null,
								getString(R.string.alert_msg_verification_failed));
					} else {
						AlertActivity.showAlert(mThis, getString(R.string.alert_title), null, contactResponse);
						ActivityHelper.finish(mThis);
					}
				} else {
					ActivityHelper.trackEvent(mThis, "Profile", "verify", "phone");

					// The returned contact replaces the stored one and the model is persisted; the
					// verify button then stays visible only while the contact is still unverified.
					ModelContact updatedContact = contactResponse.result;
					cp.getUser().addOrUpdateContact(updatedContact);
					cp.storeModel();
					setVerifyButtonVisibility(!updatedContact.verified);
					
					if(finishOnSuccess) {
						ActivityHelper.finish(mThis);
					}
				}
			}
		});
	}

	private void initActionBar() {
		mActionBar = createActionBar();
		mActionBar.setGroupLeftListener(true, new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				ActivityHelper.finish(mThis);
			}
		});
		mActionBar.setGroupLeft(getString(R.string.settings_profile));
		mActionBar.setGroupCenter(null);
		mActionBar.setIcon(LOGOUT, R.string.icon_logout, getString(R.string.btn_logout), new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				ActivityHelper.logout(mThis);
			}
		});
	}

	private void addSaveIcon() {
		mActionBar.setIcon(SAVE, R.string.icon_save, getString(R.string.btn_submit), new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The save runs only if the content provider reports availability and both name
				// fields are non-empty; && stops at the first failing check, so at most one field
				// is shaken.
				if (AppGlobal._contentProvider.testForAvailability(mThis, 3)
						&& !ActivityHelper.shakeEditViewIfEmpty(mThis, mFirstName)
						&& !ActivityHelper.shakeEditViewIfEmpty(mThis, mLastName)) {
					submitChanges();
				}
			}
		});
	}

	private void removeSaveIcon() {
		// Passing nulls clears the SAVE slot, so the icon disappears until the next change.
		mActionBar.setIcon(SAVE, null, null, null);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		// Only logs; none of the pending fields such as mBitmapImg or mDeleteImg are written to
		// the bundle.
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

		if (isSuccessfullyResumed()) {
			mPausedForCrop = false;
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		// Releases the image view's hold on the current drawable before the activity is torn down.
		mImg.setImageDrawable(null);
		super.onDestroy();
	}

	/**
	 * Every failure path in the save chain calls this with false, because the chain then stops and
	 * never reaches its final step.
	 */
	private void setServerTaskActive(boolean active) {
		mServerTaskActive = active;
		changeSpinnerState(active);
	}

	private void onImageReceived(Bitmap bitmap, int targetWidth, int targetHeight) {
		setBackFromExternalContent();
		// The bitmap is limited to the target size before it is shown and kept for upload.
		mBitmapImg = CameraUtil.ensureMaxSize(bitmap, targetWidth, targetHeight);
		mImg.setImageBitmap(mBitmapImg);
		// Without stored consent the privacy dialog decides whether the picture is kept; with
		// consent the pending delete is cancelled, because the new picture replaces it.
		if (!TwoGoPreferences.getPricacyStatementImageUploadAccepted()) {
			showTwoGoDialog(DIALOG_PRIVACY_STATEMENT_IMAGE_UPLOAD);
		} else {
			mDeleteImg = false;
			addSaveIcon();
		}
	}

	private void showSettings() {
		final ContentProvider cp = AppGlobal._contentProvider;
		final ModelUser user = cp.getUser();
		final ModelContact sms = user.getContactSMS();

		// The site selection is hidden for users with the HideCompanyInformation feature.
		if (user.hasFeature(FeatureType.HideCompanyInformation)) {
			mSiteSelection.setVisibility(View.GONE);
		} else {
			mSiteSelection.setVisibility(View.VISIBLE);
		}
		
		// mBtnVerify must be assigned here, before mPhone.setText below fires the phone watcher,
		// which calls setVerifyButtonVisibility.
		mBtnVerify = (Button)findViewById(R.id.btn_verify);
		setVerifyButtonVisibility(sms != null && !sms.verified);
		mBtnVerify.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Resending the verification needs a network; without one the tap does nothing. On
				// success the code-entry dialog opens.
				if (Network.isAvailable(mThis)) {
					final ModelObjectResponse<ModelContact> contactResponse = new ModelObjectResponse<ModelContact>(ModelContact.class);
					changeSpinnerState(true);
					// Uses the user's current SMS contact.
					cp.asyncResendContactVerification(cp.getUser().getContactSMS().id, new OnServerTaskCompleted<ModelObjectResponse<ModelContact>>() {
						
						@Override
						public ModelObjectResponse<ModelContact> getResponse() {
							return contactResponse;
						}
						
						@Override
						public void onServerTaskCompleted() {
							changeSpinnerState(false);
							if (contactResponse.errorCode != ErrorCode.APP_NONE) {
								AlertActivity.showAlert(mThis, getString(R.string.alert_title), null, contactResponse);
							}
							else {
								showTwoGoDialog(DIALOG_VERIFY_SMS);
							}
						}
					});
				}
			}
		});

		restoreUserImage(false);

		// Each name field is filled before its watcher is attached, so loading the stored value
		// does not show the save icon.
		mFirstName.setText(user.firstName);
		mFirstName.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				ModelUser user = cp.getUser();
				String newFirstName = mFirstName.getText().toString();
				if (!newFirstName.equals(user.firstName)) {
					addSaveIcon();
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});

		mLastName.setText(user.lastName);
		mLastName.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				ModelUser user = cp.getUser();
				String newLastName = mLastName.getText().toString();
				if (!newLastName.equals(user.lastName)) {
					addSaveIcon();
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});

		mNickName.setText(user.nickName);
		mNickName.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				ModelUser user = cp.getUser();
				String newNickName = mNickName.getText().toString();
				if (!newNickName.equals(user.nickName)) {
					addSaveIcon();
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});

		// The phone watcher is already attached, so this fill runs it once and sets the verify
		// button from the stored contact.
		mPhone.setText((user.phone != null) ? user.phone : "");

		List<ModelSite> suggestedSites = cp.getSuggestedSites();
		if (suggestedSites != null) {
			// Sorts with ModelSite's natural order; the user's site is then matched ignoring case,
			// and the last match wins. Without a match the spinner keeps its default position.
			Collections.sort(suggestedSites);
			
			int siteIdx = -1;
			String[] sites = new String[suggestedSites.size()];
			for (int i = 0; i < suggestedSites.size(); i++) {
				sites[i] = suggestedSites.get(i).name;
				if (sites[i].equalsIgnoreCase(user.site.name)) {
					siteIdx = i;
				}
			}
			ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, R.layout.row_text_spinner, sites);
			adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			mSite.setAdapter(adapter);
			if (siteIdx > -1) {
				mSite.setSelection(siteIdx);
			}
		}

		mGender.setSelection(user.gender.ordinal());
		
		// Miles map to position 1 and kilometres to 0, matching the distance-unit listener and
		// updateUserIfChanged.
		mDistanceUnit.setSelection(user.usesMiles() ? 1 : 0);
	}

	private void submitChanges() {
		setServerTaskActive(true);

		final ContentProvider cp = AppGlobal._contentProvider;
		final ModelUser user = cp.getUser();
		String sms = mPhone.getText().toString().trim();
		ModelContact smsContact = user.getContactSMS();
		String number = smsContact != null ? smsContact.detail : "";
		// Computed before the chain starts, because updatePhoneNumberIfChanged replaces the SMS
		// contact, after which this comparison would no longer show a change.
		final boolean phoneNumberUnchanged = number.equalsIgnoreCase(sms);

		// the updates run one after another; each step only continues on success
		updateUserIfChanged(new Runnable() {

			@Override
			public void run() {
				updatePhoneNumberIfChanged(new Runnable() {

					@Override
					public void run() {
						updateUserImageIfChanged(new Runnable() {

							@Override
							public void run() {
								updateSiteAssignmentIfChanged(new Runnable() {

									@Override
									public void run() {
										// Reached only when all four steps succeeded or were
										// skipped as unchanged.
										setServerTaskActive(false);
										removeSaveIcon();

										// An activity opened for the phone number closes once a
										// changed number has been saved.
										if (!phoneNumberUnchanged) {
											if (mStartedForPhoneNumber) {
												ActivityHelper.finish(mThis);
											}
										}
									}
								});
							}
						});
					}
				});
			}
		});
	}

	private void updateUserIfChanged(final Runnable onSuccessRunnable) {
		final ContentProvider cp = AppGlobal._contentProvider;
		final ModelUser user = cp.getUser();

		final String newFirstName = mFirstName.getText().toString();
		final String newLastName = mLastName.getText().toString();
		String newNickName = mNickName.getText().toString();
		// A blank or whitespace-only nickname is sent and compared as null.
		newNickName = "".equals(newNickName.trim()) ? null : newNickName;
		final GENDER newGender = GENDER.values()[mGender.getSelectedItemPosition()];
		final boolean newDistanceUnitMiles = mDistanceUnit.getSelectedItemPosition() == 1;
		final boolean distanceUnitChanged = user.usesMiles() != newDistanceUnitMiles;

		// The request is sent only if a name, the gender, the nickname or the distance unit
		// differs; otherwise the chain moves on with no server call.
		if (AbstractModelPersistentObject.equals(newFirstName, user.firstName)
				&& AbstractModelPersistentObject.equals(newLastName, user.lastName)
				&& AbstractModelPersistentObject.equals(newGender, user.gender)
				&& AbstractModelPersistentObject.equals(newNickName, user.nickName)
				&& !distanceUnitChanged) {
			onSuccessRunnable.run();
			return;
		}

		String newUnitOfLengthLocale = user.unitOfLengthLocale;
		// The unit is stored as a locale string: Locale.US gives "en_US" for miles and
		// Locale.GERMANY gives "de_DE" for kilometres. Without a unit change the user's own value
		// is sent back.
		if (distanceUnitChanged) {
			if (newDistanceUnitMiles) {
				newUnitOfLengthLocale = Locale.US.toString();
			}
			else {
				newUnitOfLengthLocale = Locale.GERMANY.toString();
			}
		}

		final ModelObjectResponse<ModelUser> userResponse = new ModelObjectResponse<ModelUser>(ModelUser.class);
		cp.asyncUpdateUser(
				AppGlobal._security.getTwoGoUsername(),
				newFirstName,
				newLastName,
				newNickName,
				newGender,
				user.locale,
				user.timeLocale,
				user.dateLocale,
				newUnitOfLengthLocale,
				new OnServerTaskCompleted<ModelObjectResponse<ModelUser>>() {

			@Override
			public ModelObjectResponse<ModelUser> getResponse() {
				return userResponse;
			}

			@Override
			public void onServerTaskCompleted() {

				if (userResponse.errorCode != ErrorCode.APP_NONE) {
					setServerTaskActive(false);
					// The entered names are passed along with the response, keyed by field name,
					// to build the error message.
					Map<String, Object[]> values = new HashMap<String, Object[]>();
					values.put("firstName", new Object[] { newFirstName });
					values.put("lastName", new Object[] { newLastName });
					displayErrorMessage(userResponse, values);
				} else {
					ActivityHelper.trackEvent(mThis, "Profile", "update", "");
					ModelUser updatedUser = userResponse.result;
					Model model = cp.getModel();
					// The returned user is added to the model and set as the current user before
					// saving, so later steps read the updated values from cp.getUser().
					model.addModelObject(updatedUser);
					model.setUser(updatedUser);
					cp.storeModel();

					onSuccessRunnable.run();
				}
			}
		});
	}

	private void updatePhoneNumberIfChanged(final Runnable onSuccessRunnable) {
		final ContentProvider cp = AppGlobal._contentProvider;
		final ModelUser user = cp.getUser();

		String phoneInput = mPhone.getText().toString().trim();
		ModelContact smsContact = user.getContactSMS();
		String existingNumber = smsContact != null ? smsContact.detail : "";

		// Equal numbers (ignoring case, field trimmed) skip the step; with no SMS contact the
		// stored value counts as "", so an empty field also skips.
		if (existingNumber.equalsIgnoreCase(phoneInput)) {
			onSuccessRunnable.run();
			return;
		}

		if ("".equals(phoneInput)) {
			// This showError overload also finishes the activity, so an empty or invalid number
			// ends the save and closes the screen.
			showError(getString(R.string.alert_msg_phone_empty));
			setServerTaskActive(false);
			return;
		}

		// Misc.getValidPhoneNumber returns null when the input is rejected; otherwise its result
		// is what gets sent.
		final String sms = Misc.getValidPhoneNumber(mThis, phoneInput);
		if (sms == null) {
			showError(String.format(getString(R.string.alert_msg_phone_invalid), phoneInput));
			setServerTaskActive(false);
			return;
		}

		final ModelObjectResponse<ModelContact> contactResponse = new ModelObjectResponse<ModelContact>(ModelContact.class);
		OnServerTaskCompleted<ModelObjectResponse<ModelContact>> whenDone = new OnServerTaskCompleted<ModelObjectResponse<ModelContact>>() {

			@Override
			public ModelObjectResponse<ModelContact> getResponse() {
				return contactResponse;
			}

			@Override
			public void onServerTaskCompleted() {
				if (contactResponse.errorCode != ErrorCode.APP_NONE) {
					setServerTaskActive(false);
					// On failure the field goes back to the user's phone value, and the rejected
					// number is passed on for the error message.
					mPhone.setText(user.phone != null ? user.phone : "");
					Map<String, Object[]> values = new HashMap<String, Object[]>();
					values.put("sms", new Object[] { sms });
					displayErrorMessage(contactResponse, values);
				} else {
					ActivityHelper.trackEvent(mThis, "Profile", "update", "phone");
					ModelContact updatedContact = contactResponse.result;
					cp.getUser().addOrUpdateContact(updatedContact);
					cp.storeModel();
					// The field shows the contact detail returned by the server, and the verify
					// button is shown after that text update.
					mPhone.setText(updatedContact.detail);
					setVerifyButtonVisibility(true);
					onSuccessRunnable.run();
				}
			}
		};

		// An existing SMS contact is updated by id; otherwise a new phone contact is created. Both
		// report through the same callback.
		if (smsContact != null) {
			cp.asyncUpdateContact(smsContact.id, sms, whenDone);
		} else {
			cp.asyncCreatePhoneContact(sms, whenDone);
		}
	}

	private void updateUserImageIfChanged(final Runnable onSuccessRunnable) {
		// Nothing pending means no image request; a pending bitmap wins over a delete flag,
		// because the branches below try it first.
		if (mBitmapImg == null && !mDeleteImg) {
			onSuccessRunnable.run();
			return;
		}

		final ContentProvider cp = AppGlobal._contentProvider;
		final ModelUser user = cp.getUser();

		if (mBitmapImg != null) {
			final ModelErrorResponse errorResponse = new ModelErrorResponse(ErrorCode.APP_NONE, null);
			cp.asyncUploadImage(user, mBitmapImg, new OnServerTaskCompleted<ModelErrorResponse>() {

				@Override
				public ModelErrorResponse getResponse() {
					return errorResponse;
				}

				@Override
				public void onServerTaskCompleted() {
					if (errorResponse.errorCode != ErrorCode.APP_NONE) {
						setServerTaskActive(false);
						showError(errorResponse);
					} else {
						// The event label depends on whether the user already had an own image,
						// using the user object captured before the upload.
						ActivityHelper.trackEvent(mThis, "Profile", (user.hasOwnImage() ? "update" : "upload"), "image");
						mBitmapImg = null;
						onSuccessRunnable.run();
					}
				}
			});
		} else if (mDeleteImg) {
			final ModelObjectResponse<ModelUser> userResponse = new ModelObjectResponse<ModelUser>(ModelUser.class);
			// The delete returns an updated user, which replaces the current user in the model
			// like the other steps.
			cp.asyncDeleteUserImage(user.logonName, new OnServerTaskCompleted<ModelObjectResponse<ModelUser>>() {

				@Override
				public ModelObjectResponse<ModelUser> getResponse() {
					return userResponse;
				}

				@Override
				public void onServerTaskCompleted() {
					if (userResponse.errorCode != ErrorCode.APP_NONE) {
						setServerTaskActive(false);
						showError(userResponse);
					} else {
						ModelUser updatedUser = userResponse.result;
						Model model = cp.getModel();
						model.addModelObject(updatedUser);
						model.setUser(updatedUser);
						cp.storeModel();

						ActivityHelper.trackEvent(mThis, "Profile", "delete", "image");
						mDeleteImg = false;
						onSuccessRunnable.run();
					}
				}
			});
		}
	}

	private void updateSiteAssignmentIfChanged(final Runnable onSuccessRunnable) {
		final ContentProvider cp = AppGlobal._contentProvider;
		final ModelUser user = cp.getUser();

		// The chosen site name is compared ignoring case; a match skips the assignment request.
		if (user.site.name.equalsIgnoreCase((String)mSite.getSelectedItem())) {
			onSuccessRunnable.run();
			return;
		}

		final ModelObjectResponse<ModelUser> userResponse = new ModelObjectResponse<ModelUser>(ModelUser.class);
		// The selected name is resolved to a site through the content provider, and its id is sent
		// with the username.
		cp.asyncAssignSite(AppGlobal._security.getTwoGoUsername(), cp.findSiteByName((String)mSite.getSelectedItem()).id, new OnServerTaskCompleted<ModelObjectResponse<ModelUser>>() {

			@Override
			public ModelObjectResponse<ModelUser> getResponse() {
				return userResponse;
			}

			@Override
			public void onServerTaskCompleted() {
				if (userResponse.errorCode != ErrorCode.APP_NONE) {
					setServerTaskActive(false);
					showError(userResponse);
				} else {
					ActivityHelper.trackEvent(mThis, "Profile", "update", "site");
					ModelUser updatedUser = userResponse.result;
					Model model = cp.getModel();
					model.addModelObject(updatedUser);
					model.setUser(updatedUser);
					cp.storeModel();

					onSuccessRunnable.run();
				}
			}
		});
	}

	/**
	 * Shows the alert and closes the activity; the response-based overload below only shows the
	 * alert.
	 */
	private void showError(String text) {
		AlertActivity.showAlert(mThis, getString(R.string.alert_title), null, text);
		ActivityHelper.finish(mThis);
	}

	private void showError(final ModelResponse reponse) {
		AlertActivity.showAlert(mThis, getString(R.string.alert_title), null, reponse);
	}

	@Override
	public boolean onKeyDown(final int keyCode, final KeyEvent event) {
		boolean handled = false;

		// The first back press is tracked and consumed here, so the decision is made on release in
		// onKeyUp; repeats and other keys go to the base class.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
			event.startTracking();
			handled = true;
		} else {
			handled = super.onKeyDown(keyCode, event);
		}

		return handled;
	}

	@Override
	public boolean onKeyUp(final int keyCode, final KeyEvent event) {
		boolean handled = false;

		// Only a tracked, uncancelled back release is intercepted, and only while a server task
		// runs; every other case, including back when idle, goes to the base handling.
		if (event.isTracking() && !event.isCanceled()) {
			if (keyCode == KeyEvent.KEYCODE_BACK) {
				// while a server task is running, the back-button pushes the task to the background
				if (mServerTaskActive) {
					handled = true;
					moveTaskToBack(true);
				}
			}
		}

		if (!handled) {
			handled = super.onKeyUp(keyCode, event);
		}

		return handled;
	}
}
