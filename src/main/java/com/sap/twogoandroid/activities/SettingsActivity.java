/*
 * Shows the settings menu, whose rows each open another settings screen. The action bar's left
 * group closes the screen. onResume wires every row each time the activity comes back, so the
 * three rows that need a loaded model appear or disappear as the model's presence changes.
 */
package com.sap.twogoandroid.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.sap.android.util.logging.Logger;
import com.sap.twogoandroid.R;
import com.sap.twogoandroid.content.ContentProvider;

/** 
 * Activity with options.
 * 
 */
public class SettingsActivity extends TwoGoBaseActivity
{

	@Override
	protected void onCreate (Bundle savedInstanceState)
	{
		super.onCreate (savedInstanceState);
		Logger.d (getClass(), "onCreate");
		
		setContentView (R.layout.settings);
		initActionBar();
		
		mButtonBar = createButtonBar();
	}


	@Override
	protected void onPostResume()
	{
		super.onPostResume();
		setBackFromExternalContent();
	}
	
	
	private void hide (int aId)
	{
		findViewById (aId).setVisibility(View.GONE);
	}
	
	
	/**
	 * Makes the row visible again before attaching the click, which undoes an earlier hide once a
	 * model has been loaded. When the flag is true the click only starts the intent if the
	 * availability test passes; every call in this class passes false, so the intent starts
	 * directly.
	 */
	private void setListener (int aId, final Intent aIntent, final boolean aNotForDemoOrNoNetwork)
	{
		View v = findViewById (aId);
		v.setVisibility(View.VISIBLE);
		v.setOnClickListener(new View.OnClickListener()
		{
			public void onClick (View view)
			{
				// Availability check level 3
				if (!aNotForDemoOrNoNetwork || AppGlobal._contentProvider.testForAvailability(mThis, 3))
				{
					startActivity(aIntent);
				}
			}
		});
	}
	
	
	@SuppressWarnings ("unused")
	private void setText (int aId, int aStringId)
	{
		TextView tv = (TextView) findViewById (aId);
		if (tv != null)
		{
			tv.setText (aStringId);
		}
	}
	
	
	/**
	 * The left group acts as back navigation and carries the screen title; passing null to the
	 * center group hides it.
	 */
	private void initActionBar()
	{
		mActionBar = createActionBar();

		mActionBar.setGroupLeftListener(true, new View.OnClickListener()
		{
			public void onClick(View v)
			{
				ActivityHelper.finish (mThis);
			}
		});
		mActionBar.setGroupLeft (getString (R.string.ab_title_settings));
		mActionBar.setGroupCenter (null);	// Hide
	}

	
	@Override
	protected void onSaveInstanceState (Bundle outState)
	{
		super.onSaveInstanceState (outState);
		Logger.d (this.getClass(), "onSaveInstanceState");
	}
	
	
	@Override
	protected void onRestoreInstanceState (Bundle inState)
	{
		super.onRestoreInstanceState (inState);
		Logger.d (this.getClass(), "onRestoreInstanceState");
	}

	
	@Override
	protected void onResume()
	{
		super.onResume();

		// Checked here rather than in onCreate so that the rows follow the model's state each time
		// the screen returns to the foreground.
		ContentProvider cp = AppGlobal._contentProvider;
		if (cp.getModel() != null)
		{
			// These options are only offered when a model is loaded
			setListener (R.id.settings_commuting_options, ActivityHelper.createIntent(mThis, SettingsCommutingOptionsActivity.class), false);
			setListener (R.id.settings_locations,  ActivityHelper.createIntent(mThis, SettingsLocationsActivity.class), false);
			setListener (R.id.settings_notifications,  ActivityHelper.createIntent(mThis, SettingsNotificationsActivity.class), false);
		} else {
			hide (R.id.settings_commuting_options);
			hide (R.id.settings_locations);
			hide (R.id.settings_notifications);
		}

		setListener (R.id.settings_user, ActivityHelper.createIntent(mThis, SettingsProfileActivity.class), false);
		
		setListener (R.id.settings_cars, ActivityHelper.createIntent(mThis, SettingsCarsActivity.class), false);
		setListener (R.id.settings_blacklist, ActivityHelper.createIntent(mThis, SettingsBlacklistActivity.class), false);

		setListener (R.id.settings_privacy, ActivityHelper.createIntent(mThis, SettingsPrivacyActivity.class), false);
		setListener (R.id.settings_support_help, ActivityHelper.createIntent(mThis, SettingsSupportHelpActivity.class), false);
		
		// The store review row uses an intent from ActivityHelper.getAppStoreIntent instead of one
		// for an activity class in this app.
		setListener (R.id.settings_review_on_app_store, ActivityHelper.getAppStoreIntent(mThis), false);
	}	
}
