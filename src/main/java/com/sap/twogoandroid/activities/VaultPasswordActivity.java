/*
 * Collects a new vault password, entered twice, and returns it to the caller as a result extra; in
 * change mode it also asks for the current password. handleNewIntent reads the mode flag, shows or
 * hides the old-password field, and attaches a watcher to each field that shows or hides the save
 * icon as the user types. Tapping save checks all the rules again before setting RESULT_OK and
 * finishing. If change mode is requested while the vault is closed, the activity cancels at once.
 */
package com.sap.twogoandroid.activities;

import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.widget.EditText;

import com.sap.twogoandroid.R;
import com.sap.twogoandroid.misc.C;
import com.sap.twogoandroid.widget.TwoGoActionBar;

public class VaultPasswordActivity extends TwoGoBaseActivity {
	
	/**
	 * Boolean extra; true selects change mode, which asks for the old password and returns it too.
	 */
	public static final String EXTRA_MODE_CHANGE_PASSWORD = "mode";
	public static final TwoGoActionBar.Icon SAVE = TwoGoActionBar.Icon.Icon4;
	public static final String RETURN_OLD_PASSWORD = "old";
	public static final String RETURN_NEW_PASSWORD = "new";
	
	private EditText mOldPasswd;
	private EditText mEnterPasswd;
	private EditText mReenterPasswd;
	private boolean mChangeMode;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.vault_password);
		
		Intent intent = getIntent();
		handleNewIntent(intent);
		
		mButtonBar	= createButtonBar();
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		handleNewIntent(intent);
	}
	
	private void handleNewIntent(Intent intent) {
		mChangeMode = intent.getBooleanExtra(EXTRA_MODE_CHANGE_PASSWORD,false);
		if (mChangeMode) {
			// Changing requires an open vault. Otherwise the caller gets RESULT_CANCELED with no
			// extras, and the return skips field and action bar setup.
			if (!AppGlobal._security.isVaultOpen()) {
				setResult(RESULT_CANCELED);
				ActivityHelper.finish(this);
				return;
			}
			findViewById(R.id.label_old_password).setVisibility(View.VISIBLE);
			findViewById(R.id.old_password).setVisibility(View.VISIBLE);
		} else {
			findViewById(R.id.label_old_password).setVisibility(View.GONE);
			findViewById(R.id.old_password).setVisibility(View.GONE);
		}
		
		// The old-password field is looked up even when hidden, so the watchers below can always
		// read it without a null check.
		mOldPasswd = (EditText)findViewById(R.id.old_password); 
		mOldPasswd.setTypeface(Typeface.DEFAULT);
		mOldPasswd.setTransformationMethod(new PasswordTransformationMethod());
		mOldPasswd.addTextChangedListener(new TextWatcher() {

			public void afterTextChanged(Editable s) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				// The watchers only add the icon when both entries match. A mismatch at or above
				// the minimum length leaves the icon as it was, so the save handler must check
				// again.
				if (mChangeMode && mOldPasswd.getText().length() < 1) {
					removeSaveIcon();
				} else if (mEnterPasswd.getText().length() < C.MIN_VAULT_PASSWORD_LENGTH)
					removeSaveIcon();
				else if (mEnterPasswd.getText().toString().equals(mReenterPasswd.getText().toString()))
					addSaveIcon();
			}
		});
		
		mEnterPasswd = (EditText)findViewById(R.id.enter_password); 
		mEnterPasswd.setTypeface(Typeface.DEFAULT);
		mEnterPasswd.setTransformationMethod(new PasswordTransformationMethod());
		// The hint and the TalkBack description both embed the minimum length through the string's
		// format placeholder.
		mEnterPasswd.setHint(String.format(getString(R.string.dialog_hint_vault_password), C.MIN_VAULT_PASSWORD_LENGTH));
		//talkback
		mEnterPasswd.setContentDescription(getString(R.string.dialog_prompt_enter_vault_password) + 
				": " + String.format(getString(R.string.dialog_hint_vault_password), C.MIN_VAULT_PASSWORD_LENGTH));

		
		mEnterPasswd.addTextChangedListener(new TextWatcher() {

			public void afterTextChanged(Editable s) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				// Same rule as the old-password watcher, so the icon state does not depend on
				// which field changed.
				if (mChangeMode && mOldPasswd.getText().length() < 1) {
					removeSaveIcon();
				} else if (mEnterPasswd.getText().length() < C.MIN_VAULT_PASSWORD_LENGTH)
					removeSaveIcon();
				else if (mEnterPasswd.getText().toString().equals(mReenterPasswd.getText().toString()))
					addSaveIcon();
			}
		});
		
		mReenterPasswd = (EditText)findViewById(R.id.reenter_password); 
		mReenterPasswd.setTypeface(Typeface.DEFAULT);
		mReenterPasswd.setTransformationMethod(new PasswordTransformationMethod());
		mReenterPasswd.addTextChangedListener(new TextWatcher() {

			public void afterTextChanged(Editable s) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				// Unlike the other two watchers, this one tests the re-entered text's length
				// rather than the first entry's.
				if (mChangeMode && mOldPasswd.getText().length() < 1) {
					removeSaveIcon();
				} else if (mReenterPasswd.getText().length() < C.MIN_VAULT_PASSWORD_LENGTH)
					removeSaveIcon();
				else if (mEnterPasswd.getText().toString().equals(mReenterPasswd.getText().toString()))
					addSaveIcon();
			}
		});
		
		// Built last, but the watchers only fire on later typing, so mActionBar exists before any
		// of them runs.
		initActionBar();
	}
	
	
	private void initActionBar() {
		mActionBar = createActionBar();
		mActionBar.setGroupLeftListener(true, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Leaves without setting a result, so the caller sees the default canceled result.
				ActivityHelper.finish(mThis);
			}
		});
		
		mActionBar.setGroupLeft(getString(R.string.dialog_title_vault_password));
		mActionBar.setGroupCenter(null);
	}

	private void addSaveIcon() {
		// Each call installs a new click listener, so repeated adds while typing are harmless.
		mActionBar.setIcon(VaultPasswordActivity.SAVE, R.string.icon_save, getString(R.string.btn_submit), 
				 new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							
							// Checks run in order: old password against the vault, then non-empty
							// entries, then a match, then length. The first failure shakes the
							// offending field and stops.
							if ( mChangeMode && !AppGlobal._security.checkVaultPassword(mOldPasswd.getText().toString())) {
								ActivityHelper.shakeView(mThis, mOldPasswd);
								return;
							}
							else if (   ActivityHelper.shakeEditViewIfEmpty(mThis, mEnterPasswd) ||
									    ActivityHelper.shakeEditViewIfEmpty(mThis, mReenterPasswd)) {
								return;
							}
							else if (!mEnterPasswd.getText().toString().equals(mReenterPasswd.getText().toString())) {
								// On a mismatch the re-entry is cleared so the user types it
								// again.
								mReenterPasswd.setText("");
								ActivityHelper.shakeView(mThis, mEnterPasswd);
								ActivityHelper.shakeView(mThis, mReenterPasswd);
								return;
							}
							else {
								final String vaultPassword = mEnterPasswd.getText().toString();
								// Repeats the watchers' length guard, because the icon can stay
								// visible after an edit.
								if (vaultPassword.length() < C.MIN_VAULT_PASSWORD_LENGTH)
								{
									ActivityHelper.shakeView(mThis, mEnterPasswd);
									return;
								}
								else {
									Intent intentRet = new Intent();
									intentRet.putExtra(RETURN_NEW_PASSWORD, vaultPassword);
								 	// The old password is returned only in change mode, so its
								 	// presence tells the caller which mode ran.
								 	if(mChangeMode){
										intentRet.putExtra(RETURN_OLD_PASSWORD, mOldPasswd.getText().toString());
								 	}
	  								setResult(RESULT_OK, intentRet);
									ActivityHelper.finish(mThis);
								}
							}			
						}	
					}
				);
	}

	private void removeSaveIcon() {
		// Null label and listener clear the save slot.
		mActionBar.setIcon(VaultPasswordActivity.SAVE, null, null, null);
	}
}
