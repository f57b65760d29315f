/*
 * Lets a user choose a new password, using a numeric key and a token taken from the launching
 * intent. handleNewIntent reads both extras on creation and on each new intent, and closes the
 * screen when either is absent. The two password fields and the Save button all lead to
 * saveButtonPressed. It checks that the entries match, then sends key, token and password to the
 * content provider asynchronously. A spinner shows until the server callback decides whether to
 * close the screen or report an error.
 */
package com.sap.twogoandroid.activities;

import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.design.widget.TextInputLayout;
import android.text.method.PasswordTransformationMethod;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;

import com.sap.android.util.logging.Logger;
import com.sap.android.util.os.ToastManager;
import com.sap.twogoandroid.R;
import com.sap.twogoandroid.content.ContentProvider;
import com.sap.twogoandroid.content.DataAccessor;
import com.sap.twogoandroid.model.ModelNativeResponse;

/**
 * Activity used to reset a user's password.
 */
public class PasswordResetActivity extends TwoGoBaseActivity
{
	/**
	 * Stays null until the key extra parses as a long; it is not cleared when a later intent lacks
	 * the extra, so an earlier value is kept.
	 */
	private Long key = null;						//!< The password reset key
	private String token = null;

	private Button			mBtnSave;
	private EditText 		mPassword;
	private TextInputLayout 	mTiLPassword;
	private EditText 		mPasswordAgain;
	private TextInputLayout 	mTiLPasswordRepeat;

	/**
	 * Bundle key for the password reset key.
	 */
	public static final String EXTRA_KEY	= "key";
	/**
	 * Bundle key for the reset token string; the screen closes when this extra is missing.
	 */
	public static final String EXTRA_TOKEN	= "token";
	
	public PasswordResetActivity()
	{
		super (false, false);
	}


	@Override
	protected void onCreate (Bundle savedInstanceState)
	{
		super.onCreate (savedInstanceState);

		// Use this to avoid having the keyboard visible on startup
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		
		setContentView(R.layout.password_reset);
		
		mTiLPassword 			= (TextInputLayout) findViewById (R.id.til_password);
		mTiLPassword.setHint (getString(R.string.password_reset_enter_password));
		
		mPassword = (EditText) findViewById (R.id.passwordreset_edit_password);
		mPassword.setTypeface (Typeface.DEFAULT);
		mPassword.setTransformationMethod(new PasswordTransformationMethod());	// Hide the characters inserted
		mPassword.setOnKeyListener(new View.OnKeyListener()
		{
		    @Override
		    public boolean onKey(View v, int keyCode, KeyEvent event)
		    {
		        // Only the key-down half of Enter submits, so one press saves once; returning
		        // false for other keys lets the field handle them normally.
		        if ((event.getAction() == KeyEvent.ACTION_DOWN) && (keyCode == KeyEvent.KEYCODE_ENTER))
		        {
		        	saveButtonPressed();
		            return true;
		        }
		        return false;
		    }
		});
		
		mTiLPasswordRepeat 			= (TextInputLayout) findViewById (R.id.til_password_repeat);
		mTiLPasswordRepeat.setHint (getString(R.string.password_reset_reenter_password));
		
		mPasswordAgain = (EditText) findViewById (R.id.passwordreset_edit_password_repeat);
		mPasswordAgain.setTypeface (Typeface.DEFAULT);
		mPasswordAgain.setTransformationMethod(new PasswordTransformationMethod());	// Hide the characters inserted
		mPasswordAgain.setOnKeyListener(new View.OnKeyListener()
		{
		    @Override
		    public boolean onKey(View v, int keyCode, KeyEvent event)
		    {
		        if ((event.getAction() == KeyEvent.ACTION_DOWN) && (keyCode == KeyEvent.KEYCODE_ENTER))
		        {
		        	saveButtonPressed();
		            return true;
		        }
		        return false;
		    }
		});
		
		// Initialise Save button and register its click action 
		mBtnSave = (Button) findViewById(R.id.btn_save);
		mBtnSave.setOnClickListener(new View.OnClickListener()
		{
			public void onClick (View v)
			{
				saveButtonPressed();
			}
		});
		
		// Handled after the views are bound, because a missing key or token finishes the activity
		// right away.
		Intent intent = getIntent();
		handleNewIntent (intent);
	}
	
	
	@Override
	protected void onNewIntent (Intent intent)
	{
		super.onNewIntent (intent);
		// A reused instance takes the token, and the key when present, from the new intent instead
		// of keeping the ones it was started with.
		handleNewIntent (intent);
	}

	
	private void handleNewIntent (Intent intent)
	{
		String s = intent.getStringExtra(EXTRA_KEY);
		if (s != null)
		{
			// A value such as "12ab" fails to parse; the failure is only logged and the key keeps
			// its former value, so the null check below finishes the screen if no key was ever
			// parsed.
			try {
				key = Long.parseLong(s);
			}
			catch (Exception ex) {
				Logger.d (getClass(), "Error while parsing key.");
			}
		}
		
		token = intent.getStringExtra(EXTRA_TOKEN);
		
		if ((key == null) || (token == null))
		{
			ActivityHelper.finish(mThis);
		}
	}
	
	
	@Override
	protected void onResume()
	{
		super.onResume();
	}
	
	
	private void saveButtonPressed()
	{
		// Both entries are trimmed before comparing, so "secret " and "secret" match and "secret"
		// is what gets sent.
		String strNewPwd = mPassword.getText().toString().trim();
		String strNewPwd2 = mPasswordAgain.getText().toString().trim();
		
		if (!strNewPwd.equals(strNewPwd2))
		{
			// New and second password are not matching, display error
			ToastManager.displayToastLong (mThis, R.string.password_reset_error_not_matching, true);

		} else {
			
			final ContentProvider cp = AppGlobal._contentProvider;
			
			changeSpinnerState (true);
	
			// The same object is handed to the task through getResponse and read in
			// onServerTaskCompleted for its error code.
			final ModelNativeResponse<String> successResponse = new ModelNativeResponse<String> (String.class);
			cp.asyncSetPassword (key, token, strNewPwd, new DataAccessor.OnServerTaskCompleted<ModelNativeResponse<String>>()
			{
				@Override
				public ModelNativeResponse<String> getResponse()
				{
					return successResponse;
				}
	
				
				@Override
				public void onServerTaskCompleted()
				{
					changeSpinnerState (false);
					
					// Success and a no-access answer both end the screen, each with its own toast;
					// any other error is shown by displayErrorMessage and the screen stays open so
					// the user can try again.
					if (successResponse.errorCode == DataAccessor.ErrorCode.APP_NONE)
					{
						// Show success message
						ToastManager.displayToastLong (mThis, R.string.password_reset_success, true);
						
						ActivityHelper.finish(mThis);
	
					} else if (successResponse.errorCode == DataAccessor.ErrorCode.AUTHORISATION_NO_ACCESS) {
	
						// Show failed message
						ToastManager.displayToastLong (mThis, R.string.password_reset_failed, true);
						
						ActivityHelper.finish(mThis);
	
					} else {
						
						displayErrorMessage(successResponse, null);
					}
				}
			});
		}
	}
}
