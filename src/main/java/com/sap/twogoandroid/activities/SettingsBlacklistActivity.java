/*
 * Lists the users the current user has blocked and lets them block or unblock people through the
 * server. showEntries builds list rows from the model's blacklist, sorted. It rebuilds the adapter
 * only when the set of entry ids has changed, using a hash kept in mDataChangeHash. The add icon
 * opens a dialog asking for a first and last name, which is sent to asyncBlockUser; each row
 * carries a listener that calls asyncUnblockUser. Successful server replies update the model
 * through the content provider and then call showEntries, and onModelUpdate calls it as well.
 */
package com.sap.twogoandroid.activities;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.SparseArray;
import android.view.View;
import android.widget.ListAdapter;

import com.sap.android.util.logging.Logger;
import com.sap.twogoandroid.R;
import com.sap.twogoandroid.content.ContentProvider;
import com.sap.twogoandroid.content.DataAccessor;
import com.sap.twogoandroid.model.Model;
import com.sap.twogoandroid.model.ModelBlacklist;
import com.sap.twogoandroid.model.ModelNativeResponse;
import com.sap.twogoandroid.model.ModelObjectArrayResponse;
import com.sap.twogoandroid.model.ModelObjectResponse;
import com.sap.twogoandroid.widget.SettingsAdapter;
import com.sap.twogoandroid.widget.TwoGoActionBar;
import com.sap.twogoandroid.widget.TwoGoDialog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** 
 * Activity that shows the blocked users.
 * 
 */
public class SettingsBlacklistActivity extends TwoGoBaseActivity
{
	// Dialogs
	private static final int DIALOG_ADD_ENTRY				= 1;

	/**
	 * Hash of the comma-joined ids of the entries last put into the adapter; starts at zero and is
	 * compared on each showEntries call to skip rebuilding an unchanged list.
	 */
	private int 						mDataChangeHash;

	/** Icon: Add for this activity. */
	public final static TwoGoActionBar.Icon ADD = TwoGoActionBar.Icon.Icon3;


	@Override
	protected void onCreate (Bundle savedInstanceState)
	{
		super.onCreate (savedInstanceState);
		Logger.d (this.getClass(), "onCreate");
		
		setContentView (R.layout.settings_blacklist);
		initActionBar();
		
		mButtonBar = createButtonBar();

		showEntries();

		getListView().setItemsCanFocus(true);	//! We do have buttons in the ListView and we need them to be clickable
	}

	
	@Override
	protected void onPostResume()
	{
		super.onPostResume();
		setBackFromExternalContent();
	}
	
	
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
		mActionBar.setGroupLeft (getString (R.string.settings_blacklist));

		mActionBar.setGroupCenter (null);

		// The add dialog opens only when the availability test with REQUIRES_NETWORK passes, since
		// blocking needs a server call.
		mActionBar.setIcon (ADD, R.string.icon_add, getString(R.string.icon_description_add_location), new View.OnClickListener()
		{
			public void onClick (View v)
			{
				// Availability check level 2
				if (AppGlobal._contentProvider.testForAvailability(mThis, ContentProvider.REQUIRES_NETWORK))
				{
					showTwoGoDialog (DIALOG_ADD_ENTRY);
				}
			}
		});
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


	private void showEntries()
	{
		final ContentProvider cp = AppGlobal._contentProvider;
		Model model = cp.getModel();
		// Without a loaded model nothing is shown and the current adapter, if any, stays as it is.
		if (model != null)
		{
			ArrayList<ModelBlacklist> entries = new ArrayList<ModelBlacklist>();
			entries.addAll (model.blacklist);
			// Sorting first makes the hash independent of the order the model holds entries in, so
			// a mere reordering does not rebuild the list.
			Collections.sort(entries);
			
			int newHash = getDataHash (entries);
			if (newHash != mDataChangeHash)
			{
				ArrayList<SparseArray<Object>> data = new ArrayList<SparseArray<Object>>();
				for (final ModelBlacklist blackListEntry : entries)
				{
					data.add (getEntry (blackListEntry));
				}
	
				ListAdapter adapter = new SettingsAdapter (this, data);
				setListAdapter (adapter);
				
				mDataChangeHash = newHash;
			}
		}
	}
	
	
	/**
	 * Entries with ids 5 and 9 give the string "5,9,", whose String.hashCode is the result; the
	 * commas keep ids 1 and 23 apart from 12 and 3.
	 */
	private int getDataHash (List<ModelBlacklist> entries)
	{
		StringBuilder strb = new StringBuilder();
		for (final ModelBlacklist blackListEntry : entries)
		{
			strb.append (blackListEntry.id);
			strb.append(",");
		}
		return strb.toString().hashCode();
	}

	
	private SparseArray<Object> getEntry (final ModelBlacklist blacklistEntry)
	{
		// Row description, keyed by the value ids SettingsAdapter reads
		SparseArray<Object> entry = new SparseArray<Object>();
		entry.put (2, 1);
		entry.put (6, null);
		entry.put (7, blacklistEntry.getDisplayName());
		entry.put (8, R.string.icon_trash_white);
		// The row's delete control unblocks this user on the server; only after a successful reply
		// is the entry removed from the local blacklist and the list redrawn, while a failure
		// shows an alert and leaves the row in place.
		entry.put (3, new View.OnClickListener()
		{
			public void onClick (View view)
			{
				changeSpinnerState (true);

				final ContentProvider cp = AppGlobal._contentProvider;

				final ModelNativeResponse<String> successResponse = new ModelNativeResponse<String> (String.class);
				cp.asyncUnblockUser (blacklistEntry.id, new DataAccessor.OnServerTaskCompleted<ModelNativeResponse<String>>()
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
						if (successResponse.errorCode != DataAccessor.ErrorCode.APP_NONE)
						{
							AlertActivity.showAlert (mThis, getString(R.string.alert_title), null, successResponse);
						} else {
							cp.removeBlacklistEntry (blacklistEntry);
							// Removing the entry changes the id hash, so showEntries rebuilds the
							// adapter.
							showEntries();
							ActivityHelper.trackEvent (mThis, "User", "unblock", "");
						}
					}
				});
			}
		});

		return entry;
	}
	

	@Override
	protected Dialog onCreateDialog (int id)
	{
		final ContentProvider cp		= AppGlobal._contentProvider;
		// Read once when the dialog is built and reused by both the block call and the refetch of
		// blocked users.
		final String 		  logonName	= AppGlobal._security.getTwoGoUsername();

		final TwoGoDialog dialog = createDialog();
		
		switch (id)
		{
			case DIALOG_ADD_ENTRY:
			{
				dialog.setTitle (R.string.dialog_title_block_person);
				dialog.init (id, true, false, R.string.btn_ok);
				dialog.initEditText (1, null, getString(R.string.dialog_hint_block_person_firstname), null);
				dialog.initEditText2 (1, null, getString(R.string.dialog_hint_block_person_lastname), null);
				dialog.setInputValidator(R.string.btn_ok, new TwoGoDialog.NotEmptyTextValidator ());
				dialog.initListeners(new DialogInterface.OnCancelListener()
			    {
			        public void onCancel(DialogInterface dlg)
			        {
			        }
			    }, new DialogInterface.OnClickListener ()
			    {
			    	public void onClick (DialogInterface dlg, int msgId)
			    	{
						if (msgId == R.string.btn_ok)
						{
							// Names are trimmed before being sent, so surrounding spaces never
							// reach the server.
							final String firstName = dialog.getEditTextView().getText().toString().trim();
							final String lastName = dialog.getEditTextView2().getText().toString().trim();
							
							changeSpinnerState (true);
							
							final ModelObjectResponse<ModelBlacklist> blackListResponse = new ModelObjectResponse<ModelBlacklist>(ModelBlacklist.class);
							cp.asyncBlockUser (logonName, firstName, lastName, new DataAccessor.OnServerTaskCompleted<ModelObjectResponse<ModelBlacklist>>()
							{
								@Override
								public ModelObjectResponse<ModelBlacklist> getResponse()
								{
									return blackListResponse;
								}

								
								@Override
								public void onServerTaskCompleted()
								{
									changeSpinnerState (false);
									if (blackListResponse.errorCode != DataAccessor.ErrorCode.APP_NONE)
									{
										Map<String,Object[]>values = new HashMap<String,Object[]>();
										// The entered names are passed to displayErrorMessage
										// under the key "entry".
										values.put ("entry", new Object[]{ firstName, lastName });
										boolean errorHandled = displayErrorMessage (blackListResponse, values);

										// When displayErrorMessage reports the error as handled,
										// the blocked users are fetched again and the local
										// blacklist is replaced with the server's list; a failed
										// refetch leaves it unchanged.
										if (errorHandled)
										{
											// Reset to be up-to-date with the DB
											final ModelObjectArrayResponse<ModelBlacklist> blackListArrayResponse = new ModelObjectArrayResponse<ModelBlacklist>(ModelBlacklist.class);
											cp.asyncGetBlockedUsers (logonName, new DataAccessor.OnServerTaskCompleted<ModelObjectArrayResponse<ModelBlacklist>>()
											{
												@Override
												public ModelObjectArrayResponse<ModelBlacklist> getResponse()
												{
													return blackListArrayResponse;
												}

												@Override
												public void onServerTaskCompleted()
												{
													if (blackListArrayResponse.errorCode == DataAccessor.ErrorCode.APP_NONE)
													{
														cp.replaceBlacklist (blackListArrayResponse.result);
													}
												}
											});
										}
									} else {
										// Add the model object to the model
										ModelBlacklist newEntry = blackListResponse.result;
										Model model = cp.getModel();
										// The new entry from the response is added to the model
										// and the model stored before the list is redrawn.
										model.addModelObject (newEntry);
										cp.storeModel();

										showEntries();
										
										ActivityHelper.trackEvent (mThis, "User", "block", "");
									}
								}
							});
						}
			    	}
			    });
				break;
			}

			default:
				break;
		}

		return dialog;
	}


	/**
	 * Any model update notice from the content provider redraws the list; the hash check turns
	 * this into a no-op when the ids are unchanged.
	 */
	@Override
	protected void onModelUpdate (com.sap.twogoandroid.content.ContentProvider.ModelUpdate action)
	{
		showEntries();
	}
}
