/*
 * Lists the support contacts of the current user's site as settings rows labelled with each
 * contact's text. Phone and email contacts also get an icon and a tap handler. The list is built
 * once in onCreate. A tap calls setPausedForExternalContent before starting the dialer or a mail
 * app, and onPostResume calls setBackFromExternalContent whenever the activity resumes.
 */
package com.sap.twogoandroid.activities;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.SparseArray;
import android.view.View;

import com.sap.android.util.logging.Logger;
import com.sap.twogoandroid.R;
import com.sap.twogoandroid.model.ModelSupportContact;
import com.sap.twogoandroid.model.ModelUser;
import com.sap.twogoandroid.widget.SettingsAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * The support contacts of the user's site. A tap dials a phone number or writes a mail; phone
 * numbers of other countries are left out when the device's country has one.
 */
public class SettingsHotlineActivity extends TwoGoBaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Logger.d(getClass(), "onCreate");

		setContentView(R.layout.settings_hotline);
		initActionBar();
		mButtonBar = createButtonBar();

		showContacts();
	}

	@Override
	protected void onPostResume() {
		super.onPostResume();
		// Runs on every resume, including the first one after onCreate.
		setBackFromExternalContent();
	}

	private void initActionBar() {
		mActionBar = createActionBar();
		mActionBar.setGroupLeftListener(true, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ActivityHelper.finish(mThis);
			}
		});
		mActionBar.setGroupLeft(getString(R.string.settings_support_help));
		mActionBar.setGroupCenter(null);
	}

	private void showContacts() {
		ModelUser user = AppGlobal._contentProvider.getUser();
		List<ModelSupportContact> contacts = new ArrayList<ModelSupportContact>();
		// Without a user or site the list stays empty. The contacts are copied so that
		// removeIrrelevantPhoneEntries filters this list and not the site's own.
		if (user != null && user.site != null) {
			contacts.addAll(user.site.supportContacts);
		}
		ModelSupportContact.removeIrrelevantPhoneEntries(this, contacts);

		List<SparseArray<Object>> data = new ArrayList<SparseArray<Object>>();
		for (final ModelSupportContact contact : contacts) {
			SparseArray<Object> row = new SparseArray<Object>();
			// Every row uses the regular settings type; the visible text is contact.contact, while
			// a tap uses contact.data.
			row.put(SettingsAdapter.DataFieldName.TYPE, SettingsAdapter.ItemType.ROW_SETTING_REGULAR);
			row.put(SettingsAdapter.DataFieldName.TEXT_1, contact.contact);
			// Contacts of any other type get neither an icon nor a handler and show as plain text.
			if (contact.type == ModelSupportContact.ContactType.PHONE || contact.type == ModelSupportContact.ContactType.EMAIL) {
				final boolean phone = contact.type == ModelSupportContact.ContactType.PHONE;
				row.put(SettingsAdapter.DataFieldName.ICON_LEFT, phone ? R.string.icon_phone : R.string.icon_mail);
				row.put(SettingsAdapter.DataFieldName.ONCLICK_CALLBACK, new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Called before startActivity so the flag is already set when this
						// activity pauses.
						setPausedForExternalContent();
						if (phone) {
							// ACTION_DIAL only opens the dialer with the number filled in and
							// places no call.
							startActivity(new Intent(Intent.ACTION_DIAL, Uri.fromParts("tel", contact.data, null)));
						} else {
							Intent intent = new Intent(Intent.ACTION_SEND);
							intent.putExtra(Intent.EXTRA_EMAIL, new String[] { contact.data });
							intent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.settings_email_support_subject));
							// The message/rfc822 type limits the handling apps to mail clients.
							intent.setType("message/rfc822");
							startActivity(intent);
						}
					}
				});
			}
			data.add(row);
		}
		// The adapter is built once here and is not refreshed on resume.
		setListAdapter(new SettingsAdapter(this, data));
	}
}
