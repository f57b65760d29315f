/*
 * Settings screen for privacy options: location sharing, push notifications, vault password and
 * timeout, creating device contacts, and viewing the privacy statement and terms of use. onCreate
 * finds the views and attaches listeners, then initSettings sets up the vault controls, and
 * updateViews copies stored preferences onto the widgets; updateViews runs again on resume and
 * after each vault change. Toggles write straight to TwoGoPreferences, Misc or the security object
 * held in AppGlobal, and contact-related changes also ask the content provider to rebuild
 * contacts. Vault password changes go through VaultPasswordActivity for a result or through a
 * password-checking dialog.
 */
package com.sap.twogoandroid.activities;

import android.Manifest;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.sap.android.util.logging.Logger;
import com.sap.twogoandroid.R;
import com.sap.twogoandroid.content.ContentProvider;
import com.sap.twogoandroid.content.DataAccessor;
import com.sap.twogoandroid.gcm.GCMHelper;
import com.sap.twogoandroid.misc.C;
import com.sap.twogoandroid.misc.Misc;
import com.sap.twogoandroid.misc.TwoGoPreferences;
import com.sap.twogoandroid.model.Model;
import com.sap.twogoandroid.model.ModelAgreement;
import com.sap.twogoandroid.model.ModelNativeResponse;
import com.sap.twogoandroid.receiver.AlarmReceiver;
import com.sap.twogoandroid.widget.TwoGoActionBar;
import com.sap.twogoandroid.widget.TwoGoDialog;

public class SettingsPrivacyActivity extends TwoGoBaseActivity {

	public final static TwoGoActionBar.Icon RESET_SETTINGS = TwoGoActionBar.Icon.Icon3;
	public final static TwoGoActionBar.Icon LOGOUT = TwoGoActionBar.Icon.Icon4;

	/**
	 * Dialog ids and activity request codes are separate numbering spaces, so DIALOG_DELETE_VAULT
	 * and INTENT_SET_VAULT_PASSWORD can both be 0. These are instance fields set in the
	 * constructor rather than compile-time constants, so they cannot be used as case labels; the
	 * switches below repeat the literal values instead.
	 */
	private final int DIALOG_DELETE_VAULT;
	private final int DIALOG_SET_VAULT_TIMEOUT;
	private final int DIALOG_PRIVACY_STATEMENT;
	private final int DIALOG_TOU;
	private final int INTENT_SET_VAULT_PASSWORD;
	private final int INTENT_CHANGE_VAULT_PASSWORD;

	private EditText mContactPrefix;
	private CompoundButton mCreateContact;
	private RadioGroup mGroupContactsField;
	private CompoundButton mPushNotifications;
	private CompoundButton mShareLocation;
	private CompoundButton mUseVaultPassword;
	private TextView mVaultTimeout;

	/**
	 * Any change to these values must also be made in the literal case labels in onActivityResult
	 * and onCreateDialog.
	 */
	public SettingsPrivacyActivity() {
		DIALOG_DELETE_VAULT = 0;
		DIALOG_SET_VAULT_TIMEOUT = 1;
		DIALOG_PRIVACY_STATEMENT = 2;
		DIALOG_TOU = 3;
		INTENT_SET_VAULT_PASSWORD = 0;
		INTENT_CHANGE_VAULT_PASSWORD = 1;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Logger.d(getClass(), "onCreate");

		setContentView(R.layout.settings_privacy);

		initActionBar();

		// initActionBar must run before initSettings, because the debug-only reset icon is added
		// to mActionBar there.
		mButtonBar = createButtonBar();

		mShareLocation = findViewById(R.id.location_sharing);
		mShareLocation.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// The sharing setting is only stored after ACCESS_FINE_LOCATION is granted; no
				// explanation text is passed. Unchecking stores false at once.
				if (isChecked) {
					final String[] requestedPermissions = new String[]{Manifest.permission.ACCESS_FINE_LOCATION};
					requestPermissions(mThis, null, new PermissionsRequestResponseHandler(requestedPermissions) {
						@Override
						public void onPermissionsGranted() {
							setShareLocation(true);
						}
					});
				} else
					setShareLocation(false);
			}
		});

		mPushNotifications = findViewById(R.id.push_notifications);
		mPushNotifications.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				setPushNotifications(isChecked);
			}
		});

		mUseVaultPassword = findViewById(R.id.vault);
		mVaultTimeout = findViewById(R.id.vault_timeout);

		View privacyStatementView = findViewById(R.id.privacy_statement);
		privacyStatementView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showDialog(DIALOG_PRIVACY_STATEMENT);
			}
		});

		View termsOfUseView = findViewById(R.id.terms_of_use);
		termsOfUseView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showDialog(DIALOG_TOU);
			}
		});

		// initSettings sets mUseVaultPassword's state before updateViews reads it to decide
		// whether the vault rows are shown.
		initSettings();
		updateViews();
	}

	/**
	 * Runs on every updateViews call, so the contact widgets are looked up and their listeners
	 * attached each time the screen refreshes.
	 */
	private void updateCreateContactForm() {
		mCreateContact = findViewById(R.id.create_contacts);
		mGroupContactsField = findViewById(R.id.group_contacts_field);
		mContactPrefix = findViewById(R.id.contact_prefix);

		boolean createContacts = TwoGoPreferences.getCreateContacts();
		C.ContactPrefixField selectedField = TwoGoPreferences.getContactPrefixField();
		String prefix = TwoGoPreferences.getContactPrefix();
		final ContentProvider cp = AppGlobal._contentProvider;

		final View detailsForm = findViewById(R.id.create_contacts_details);
		// The details form is shown only while contact creation is on.
		detailsForm.setVisibility(createContacts ? View.VISIBLE : View.GONE);

		// The stored state is applied before this call attaches its listener, so this listener
		// does not react to the initial sync.
		mCreateContact.setChecked(createContacts);
		mCreateContact.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// Turning contact creation on waits for WRITE_CONTACTS to be granted before it
				// shows the details form and stores the flag. Turning it off hides the form and
				// stores false at once. Both paths ask the provider to refresh contacts when one
				// exists.
				if (isChecked) {
					String[] requestedPermissions = new String[]{Manifest.permission.WRITE_CONTACTS};
					requestPermissions(mThis, R.string.permission_explanation_write_contact, new PermissionsRequestResponseHandler(requestedPermissions) {
						@Override
						public void onPermissionsGranted() {
							detailsForm.setVisibility(View.VISIBLE);
							TwoGoPreferences.setCreateContacts(true);
							if (cp != null)
								cp.updateContacts(true);
						}
					});
				} else {
					detailsForm.setVisibility(View.GONE);
					TwoGoPreferences.setCreateContacts(false);
					if (cp != null)
						cp.updateContacts(true);
				}
			}
		});

		final View prefixForm = findViewById(R.id.prefix_form);
		mGroupContactsField.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				// The prefix text field matters only when a contact field is chosen, so it is
				// hidden for "none".
				prefixForm.setVisibility(checkedId == R.id.contact_details_none ? View.GONE : View.VISIBLE);

				switch (checkedId) {
					case R.id.contact_details_first:
						TwoGoPreferences.setContactPrefixField(C.ContactPrefixField.FirstName);
						break;
					case R.id.contact_details_last:
						TwoGoPreferences.setContactPrefixField(C.ContactPrefixField.LastName);
						break;
					case R.id.contact_details_display:
						TwoGoPreferences.setContactPrefixField(C.ContactPrefixField.DisplayName);
						break;
					default:
						TwoGoPreferences.setContactPrefixField(C.ContactPrefixField.None);
						break;
				}
				if (cp != null)
					cp.updateContacts(true);
			}
		});

		// check() runs after the radio listener is attached, so when it changes the selection the
		// listener stores the same field back and requests a contact refresh.
		switch (selectedField) {
			case FirstName:
				mGroupContactsField.check(R.id.contact_details_first);
				prefixForm.setVisibility(View.VISIBLE);
				break;
			case LastName:
				mGroupContactsField.check(R.id.contact_details_last);
				prefixForm.setVisibility(View.VISIBLE);
				break;
			case DisplayName:
				mGroupContactsField.check(R.id.contact_details_display);
				prefixForm.setVisibility(View.VISIBLE);
				break;
			case None:
			default:
				mGroupContactsField.check(R.id.contact_details_none);
				prefixForm.setVisibility(View.GONE);
				break;
		}

		mContactPrefix.setText(prefix);
		mContactPrefix.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				// The prefix is trimmed before it is stored, and every edit triggers a contact
				// refresh.
				TwoGoPreferences.setContactPrefix(mContactPrefix.getText().toString().trim());
				if (cp != null)
					cp.updateContacts(true);
			}
		});
	}

	private void setShareLocation(boolean isChecked) {
		Misc.setShareLocation(isChecked);

		// The content description reads as the setting label followed by ": " and a checked or
		// unchecked word, so screen readers announce the state.
		mShareLocation.setContentDescription(getString(R.string.pref_commuting_location_sharing) + ": " + (isChecked
				? getString(R.string.text_checked)
				: getString(R.string.text_unchecked)));
	}

	private void setPushNotifications(boolean isChecked) {
		ContentProvider cp = AppGlobal._contentProvider;

		// Enabling runs a login task with no credentials and an empty completion callback.
		// Disabling unregisters the device's GCM registration ID, but only while the GCM helper
		// reports itself enabled.
		if (isChecked) {
			ContentProvider.LoginTask loginTask = cp.createLoginTask(null, null,
					new ContentProvider.OnLoginDoneCallback() {
						@Override
						public void onLoginDone(Exception ex) {
						}
					});
			loginTask.execute();
		} else {
			final GCMHelper gcmHelper = AppGlobal._gcmHelper;
			if (gcmHelper.isEnabled()) {
				// A response object is created up front and handed back through getResponse, and
				// the completion callback does nothing.
				final ModelNativeResponse<String> successResponse = new ModelNativeResponse<String>(String.class);
				cp.asyncUnregisterDevice(gcmHelper.getRegistrationID(),
						new DataAccessor.OnServerTaskCompleted<ModelNativeResponse<String>>() {
							@Override
							public void onServerTaskCompleted() {
							}

							@Override
							public ModelNativeResponse<String> getResponse() {
								return successResponse;
							}
						});
			}
		}

		// The preference is stored whether or not the server calls have finished. When push is
		// turned off, AlarmReceiver schedules an update check.
		TwoGoPreferences.setAllowPushNotifications(isChecked);
		if (!isChecked)
			AlarmReceiver.scheduleUpdateCheck(mThis);

		mPushNotifications.setContentDescription(getString(R.string.pref_push_notifications)
				+ ": " + (isChecked
				? getString(R.string.text_checked)
				: getString(R.string.text_unchecked)));
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
			// The new vault password is saved with no old password. If the user backs out of
			// setting one, the switch is unchecked again. Its listener then finds no vault
			// password in use, so no dialog opens.
			case 0: // INTENT_SET_VAULT_PASSWORD
				if (resultCode == RESULT_OK)
					AppGlobal._security.changeVaultPassword(null, data.getStringExtra("new"));
				else
					mUseVaultPassword.setChecked(false);
				break;
			// The change screen returns both the old and the new password as extras.
			case 1: // INTENT_CHANGE_VAULT_PASSWORD
				if (resultCode == RESULT_OK) {
					boolean success = AppGlobal._security.changeVaultPassword(data.getStringExtra("old"), data.getStringExtra("new"));
					if (!success)
						super.onResume();
				}
				break;
		}
		// Refreshes the vault rows and the timeout label to match the result.
		updateViews();
	}

	private void initActionBar() {
		mActionBar = createActionBar();
		mActionBar.setGroupLeftListener(true, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ActivityHelper.finish(mThis);
			}
		});
		mActionBar.setGroupLeft(getString(R.string.settings_privacy));
		mActionBar.setGroupCenter(null);
		// Logout is always available, while the reset icon is added only in debug builds by
		// initSettings.
		mActionBar.setIcon(LOGOUT, R.string.icon_logout, getString(R.string.btn_logout), new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ActivityHelper.logout(mThis);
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
	protected void onResume() {
		super.onResume();
		updateViews();
	}

	@Override
	protected void onPostResume() {
		super.onPostResume();
		// Runs after onResume.
		setBackFromExternalContent();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	private void initSettings() {
		// In debug builds the contact-creation form is shown and a restore-defaults icon is added.
		// That icon cancels the provider's alarms, resets all preferences and closes the screen.
		if (Misc.isDebugVersion()) {
			findViewById(R.id.create_contacts_form).setVisibility(View.VISIBLE);
			mActionBar.setIcon(RESET_SETTINGS, R.string.icon_trash_white, getString(R.string.btn_restore_defaults), new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					ContentProvider cp = AppGlobal._contentProvider;
					cp.cancelAlarms();
					TwoGoPreferences.resetAll(false);
					ActivityHelper.finish(mThis);
				}
			});
		}

		// The switch is set before its listener is attached, so the initial state does not start
		// the password flow.
		mUseVaultPassword.setChecked(AppGlobal._security.usesVaultPassword());
		mUseVaultPassword.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// When the switch is checked and no vault password exists, VaultPasswordActivity
				// is started to create one. When it is unchecked while a password exists, the
				// delete dialog asks for that password. Setting the switch back programmatically
				// after a cancel or failure finds the password state already matching, so neither
				// action repeats.
				setVaultPasswordContentDescription();
				if (isChecked) {
					if (!AppGlobal._security.usesVaultPassword()) {
						Intent intent = ActivityHelper.createIntent(mThis, VaultPasswordActivity.class);
						startActivityForResult(intent, INTENT_SET_VAULT_PASSWORD);
					}
				} else {
					if (AppGlobal._security.usesVaultPassword())
						showTwoGoDialog(DIALOG_DELETE_VAULT);
				}
			}
		});

		setVaultPasswordContentDescription();

		findViewById(R.id.vault_set_password).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = ActivityHelper.createIntent(mThis, VaultPasswordActivity.class);
				// The extra "mode" = true starts VaultPasswordActivity in change mode, which
				// returns "old" and "new".
				intent.putExtra("mode", true);
				startActivityForResult(intent, INTENT_CHANGE_VAULT_PASSWORD);
			}
		});

		findViewById(R.id.vault_set_timeout).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showTwoGoDialog(DIALOG_SET_VAULT_TIMEOUT);
			}
		});
		((TextView) findViewById(R.id.text_vault_password)).setText(R.string.settings_vault_change_password);
	}

	private void setVaultPasswordContentDescription() {
		mUseVaultPassword.setContentDescription(getString(R.string.settings_vault_vault_password) + ": " + (
				mUseVaultPassword.isChecked()
						? getString(R.string.text_checked)
						: getString(R.string.text_unchecked)));
	}

	private void updateViews() {
		updateCreateContactForm();

		// The stored timeout is an index into R.array.pref_vault_timeout. For example, picking the
		// third row in the timeout dialog stores 2, and items[2] is shown here.
		if (mUseVaultPassword.isChecked()) {
			String[] items = getResources().getStringArray(R.array.pref_vault_timeout);
			mVaultTimeout.setText(items[TwoGoPreferences.getVaultTimeout()]);
			findViewById(R.id.vault_set_password).setVisibility(View.VISIBLE);
			findViewById(R.id.vault_set_timeout).setVisibility(View.VISIBLE);
		} else {
			findViewById(R.id.vault_set_password).setVisibility(View.GONE);
			findViewById(R.id.vault_set_timeout).setVisibility(View.GONE);
		}

		// setChecked only fires the listener when the state changes, so setShareLocation is also
		// called directly to keep the stored value and content description in step.
		boolean checked = Misc.getShareLocation();
		mShareLocation.setChecked(checked);
		setShareLocation(checked);
		// If the stored flag differs from the switch, this setChecked fires the listener, which
		// runs setPushNotifications with the stored value.
		mPushNotifications.setChecked(TwoGoPreferences.getAllowPushNotifications());
	}

	@Override
	protected Dialog onCreateDialog(final int id) {
		// Dialog ids are matched against the literal values of the DIALOG_* fields.
		TwoGoDialog dialog = createDialog();
		ContentProvider cp = AppGlobal._contentProvider;
		Model model = cp.getModel();
		switch (id) {
			case 0: // DIALOG_DELETE_VAULT
				dialog.init(id, true, false, R.string.btn_confirm);
				dialog.setTitle(R.string.dialog_title_vault);
				dialog.setText(getString(R.string.dialog_msg_delete_vault));
				dialog.initEditText(InputType.TYPE_TEXT_VARIATION_PASSWORD, PasswordTransformationMethod.getInstance(), getString(R.string.login_screen_hint_vault_password),
						null);
				// The confirm button is validated against the current vault password. An empty
				// entry is rejected before it is checked.
				dialog.setInputValidator(R.string.btn_confirm, new TwoGoDialog.EditTextValidator() {
					@Override
					public boolean isValid(String editText) {
						// Password must be valid
						return !"".equals(editText) && AppGlobal._security.checkVaultPassword(editText);
					}
				});
				// Cancelling leaves the vault in place, so the switch is checked again.
				dialog.initListeners(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						mUseVaultPassword.setChecked(true);
						SettingsPrivacyActivity.super.onResume();
					}
				}, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						TwoGoDialog dlg = (TwoGoDialog) dialog;
						if (R.string.btn_confirm == which) {
							String vaultPassword = dlg.getEditTextView().getText().toString();
							// Passing null as the new password removes the vault password. On
							// success the views refresh and the password and timeout rows are
							// hidden.
							boolean success = AppGlobal._security.changeVaultPassword(vaultPassword, null);
							if (!success) {
								SettingsPrivacyActivity.super.onResume();
							} else {
								updateViews();
							}
						}
					}
				});
				break;
			case 1: // DIALOG_SET_VAULT_TIMEOUT
				dialog.init(id, true, false);
				dialog.setTitle(R.string.dialog_title_set_vault_timeout);
				String[] items = getResources().getStringArray(R.array.pref_vault_timeout);
				ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, R.layout.row_text, items);
				// The list opens with position 0 selected. The clicked position is stored as the
				// timeout index that updateViews uses.
				dialog.initSingleChoiceList(adapter, 0, true, new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
						TwoGoPreferences.setVaultTimeout(arg2);
						updateViews();
					}
				}, null);
				break;
			case 2: // DIALOG_PRIVACY_STATEMENT
				// Both agreement dialogs need the model's agreement. If the model or its agreement
				// is absent, null is returned and no dialog is created.
				if (model != null) {
					ModelAgreement tou = model.agreement;
					if (tou != null) {
						dialog.init(1, true, true, R.string.btn_ok);
						dialog.setTitle(R.string.title_terms_of_use_privacy_statement);
						// The agreement's privacy-statement section is rendered as HTML in the
						// app's current locale.
						String htmlContent = tou.toHTML(mThis, ModelAgreement.Content.PRIVACY_STATEMENT, false, AppGlobal.getLocale());
						dialog.setText(htmlContent, true, true);
					} else
						dialog = null;
				} else
					dialog = null;
				break;
			case 3: // DIALOG_TOU
				if (model != null) {
					ModelAgreement tou = model.agreement;
					if (tou != null) {
						dialog.init(1, true, true, R.string.btn_ok);
						dialog.setTitle(R.string.title_terms_of_use_tou);
						// Same as the privacy dialog but uses the terms-of-use section of the
						// agreement.
						String htmlContent = tou.toHTML(mThis, ModelAgreement.Content.TERMS_OF_USE, false, AppGlobal.getLocale());
						dialog.setText(htmlContent, true, true);
					} else
						dialog = null;
				} else
					dialog = null;
				break;
			// Unknown ids return an initialised dialog with no content.
			default:
				break;
		}
		return dialog;
	}
}
