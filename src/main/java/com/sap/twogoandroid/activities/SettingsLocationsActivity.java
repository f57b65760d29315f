/*
 * The list is rebuilt by showLocations on every successful resume and whenever the model is
 * stored, so changes made in the review screen show up on return. The add icon, a tapped row and
 * an incoming address extra all end in review, which packs the chosen values into extras for
 * SettingsLocationsReviewActivity. onCreate and onNewIntent both pass their intent to
 * handleNewIntent, so an address that arrives while the screen already exists is handled as well.
 */
package com.sap.twogoandroid.activities;

import android.content.Intent;
import android.os.Bundle;
import android.util.SparseArray;
import android.view.View;

import com.sap.android.util.logging.Logger;
import com.sap.twogoandroid.R;
import com.sap.twogoandroid.content.ContentProvider;
import com.sap.twogoandroid.misc.C;
import com.sap.twogoandroid.model.ModelPOI;
import com.sap.twogoandroid.widget.POIListAdapter;
import com.sap.twogoandroid.widget.TwoGoActionBar;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The user's locations and the global ones near home. A tap shows a location in
 * SettingsLocationsReviewActivity, where the user's own ones can be changed. An "address" extra
 * (e.g. from a geo link) opens the review to add that address as a new location.
 */
public class SettingsLocationsActivity extends TwoGoBaseActivity {

	/**
	 * The action bar slot that setIcon in initActionBar fills with the add icon.
	 */
	public static final TwoGoActionBar.Icon ADD = TwoGoActionBar.Icon.Icon3;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Logger.d(getClass(), "onCreate");

		setContentView(R.layout.settings_locations);
		initActionBar();
		mButtonBar = createButtonBar();

		// The launching intent is checked here; intents that arrive later reach the same check
		// through onNewIntent.
		handleNewIntent(getIntent());
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		handleNewIntent(intent);
	}

	private void handleNewIntent(Intent intent) {
		String address = intent.getStringExtra(SettingsLocationsReviewActivity.ARG_ADDRESS);
		if (address != null) {
			// removed so that it is added only once
			intent.removeExtra(SettingsLocationsReviewActivity.ARG_ADDRESS);
			// No POI, so the review screen starts a new location prefilled with the address, with
			// an editable short name and not read only.
			review(null, address, true, false);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (isSuccessfullyResumed()) {
			// Rebuilding on resume picks up locations added or changed in the review screen.
			showLocations();
		}
	}

	@Override
	protected void onPostResume() {
		super.onPostResume();
		setBackFromExternalContent();
	}

	@Override
	protected void onModelStored() {
		// Rebuilt after a store so the rows match the stored model.
		showLocations();
	}

	private void initActionBar() {
		mActionBar = createActionBar();
		mActionBar.setGroupLeftListener(true, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ActivityHelper.finish(mThis);
			}
		});
		mActionBar.setGroupLeft(getString(R.string.ab_title_existing_locations));
		mActionBar.setGroupCenter(null);
		mActionBar.setIcon(ADD, R.string.icon_add, getString(R.string.icon_description_add_location), new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Neither a POI nor an address: an empty new location with an editable short name.
				review(null, null, true, false);
			}
		});
	}

	private void showLocations() {
		final ContentProvider cp = AppGlobal._contentProvider;
		List<ModelPOI> pois = cp.getPOIsForSimpleAdapter(true, true, C.SHOW_POIS_CLOSE_BY);
		// Rows are built from the sorted list, so the list order is the order of ModelPOI's
		// comparator.
		Collections.sort(pois, ModelPOI.getComparator(null));

		List<SparseArray<Object>> data = new ArrayList<SparseArray<Object>>();
		for (final ModelPOI poi : pois) {
			// userPOI decides both the row type and whether the review opens read only.
			final boolean userPOI = poi.type == ModelPOI.POIType.USER;
			// Each row is a SparseArray keyed by POIListAdapter.DataFieldName constants, which the
			// adapter reads back.
			SparseArray<Object> row = new SparseArray<Object>();
			row.put(POIListAdapter.DataFieldName.TYPE, userPOI ? POIListAdapter.ItemType.USER_POI : POIListAdapter.ItemType.GLOBAL_POI);
			row.put(POIListAdapter.DataFieldName.POI, poi);
			row.put(POIListAdapter.DataFieldName.ON_CLICK_LISTENER, new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Shown first; its edit icon unlocks the fields (HOME and WORK keep their names). Global locations are read only.
					review(poi, null, false, !userPOI);
				}
			});
			data.add(row);
		}
		setListAdapter(new POIListAdapter(this, data));
	}

	private void review(ModelPOI poi, String address, boolean editableShortName, boolean readonly) {
		// ARG_POI and ARG_ADDRESS are added only when non-null, so the review screen can tell a
		// missing value by the absent extra; both flags are always added.
		Intent intent = ActivityHelper.createIntent(mThis, SettingsLocationsReviewActivity.class);
		if (poi != null) {
			intent.putExtra(SettingsLocationsReviewActivity.ARG_POI, poi);
		}
		if (address != null) {
			intent.putExtra(SettingsLocationsReviewActivity.ARG_ADDRESS, address);
		}
		intent.putExtra(SettingsLocationsReviewActivity.ARG_EDITABLE_SHORTNAME, editableShortName);
		intent.putExtra(SettingsLocationsReviewActivity.ARG_READONLY, readonly);
		startActivity(intent);
	}
}
