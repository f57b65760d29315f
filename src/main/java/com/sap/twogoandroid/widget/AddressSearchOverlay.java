/*
 * Drives an address-suggestion list inside an activity's layout. Typed text is debounced, sent to
 * the content provider for address resolution, and the full addresses that come back are listed
 * below an anchor view. Two timestamps guard against stale work: mAddressUpdated lets only the
 * last call within the delay start a search, and mSearchTriggered lets only the newest search's
 * response update the list. Picking a row passes its label and coordinates to the listener and
 * then hides the dialog. If the layout has no dialog root, the list, listener and positioning are
 * never set up.
 */
package com.sap.twogoandroid.widget;

import android.app.Activity;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.sap.android.util.logging.Logger;
import com.sap.twogoandroid.R;
import com.sap.twogoandroid.activities.AppGlobal;
import com.sap.twogoandroid.content.ContentProvider;
import com.sap.twogoandroid.content.DataAccessor;
import com.sap.twogoandroid.model.ModelAddressLocations;
import com.sap.twogoandroid.model.ModelLocation;
import com.sap.twogoandroid.model.ModelObjectResponse;
import com.sap.twogoandroid.model.ModelPOI;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AddressSearchOverlay
{
	private static final String ADDRESS_LABEL = "label";
	private static final String ADDRESS_LATITUDE = "latitude";
	private static final String ADDRESS_LONGITUDE = "longitude";

	/**
	 * Holds the results of the last successful lookup; the server callback clears and refills it
	 * under the list's own lock, and the adapter rows are built from it.
	 */
	private List<ModelLocation> mLocations = new ArrayList<>();

	private Activity mActivity;

	private OnAddressSelectedListener mListener;
	/**
	 * Millisecond timestamps of the latest search start and the latest typed text; hideDialog
	 * resets both to zero, which matches no pending call.
	 */
	private long mSearchTriggered;
	private long mAddressUpdated;

	/**
	 * A no-argument Handler binds to the looper of the thread that constructs this object, so
	 * delayed searches run there.
	 */
	private Handler mHandler = new Handler();

	public interface OnAddressSelectedListener {
		void onAddressSelected(String label, double latitude, double longitude);
	}

	private final ContentProvider mCP;

	public AddressSearchOverlay(Activity activity, final View realtiveTo, OnAddressSelectedListener listener)
	{
		mActivity = activity;
		mCP = AppGlobal._contentProvider;

		mAddressDialog = (FrameLayout) mActivity.findViewById(R.id.addressdialog_root);
		if (mAddressDialog != null) {
			mListView = (ListView)mActivity.findViewById(R.id.addresslist);

			mListener = listener;

			ViewTreeObserver vto = mListView.getViewTreeObserver();
			// Runs on every layout pass and is never removed. The offset uses the anchor's
			// measured height. The list goes 10 px below the anchor.
			vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
				@Override
				public void onGlobalLayout() {
					int[] realtiveToPos = new int[2];
					realtiveTo.getLocationOnScreen(realtiveToPos);

					ViewGroup.LayoutParams params = realtiveTo.getLayoutParams();

					final int left = realtiveToPos[0];
					final int top = realtiveToPos[1] + realtiveTo.getHeight() + 10;

					params = mListView.getLayoutParams();

					if (params instanceof ViewGroup.MarginLayoutParams) {
						((ViewGroup.MarginLayoutParams)params).leftMargin = left;
						((ViewGroup.MarginLayoutParams)params).topMargin = top;
					}
				}
			});
		}
	}

	public void searchAddress(final String text)
	{
		final long trigger = System.currentTimeMillis();

		mAddressUpdated = trigger;

		// Debounce: each call overwrites mAddressUpdated, so a queued runnable fires only if
		// neither a newer call nor hideDialog happened during its 1000 ms wait. Typing "Ma" and
		// then "Main" 300 ms apart starts a single search, for "Main".
		mHandler.postDelayed(new Runnable() {
			@Override
			public void run() {

				if (trigger == mAddressUpdated) {
					searchAddresses(text);
				}
			}
		}, 1000);
	}

	public void hideDialog()
	{
		// Zeroing the stamps makes any queued runnable and any outstanding server response see a
		// mismatch and do nothing.
		mAddressUpdated = 0;
		mSearchTriggered = 0;
		if (mAddressDialog != null) {
			mAddressDialog.setVisibility(View.GONE);
		}
	}

	private FrameLayout mAddressDialog;
	private ListView mListView;

	public synchronized SimpleAdapter getAdapter(List<Map<String,?>> data)
	{
		SimpleAdapter adapter = new SimpleAdapter(
						mActivity,
						data,
						R.layout.row_address,
						new String[] { ADDRESS_LABEL, ADDRESS_LATITUDE, ADDRESS_LONGITUDE },
						new int[] { R.id.address_label, R.id.address_latitude, R.id.address_longitude});

		// Returning true tells SimpleAdapter that the binder handled the view, so its default
		// binding is skipped. Null values hide their view, and only the label view gets text.
		adapter.setViewBinder(new SimpleAdapter.ViewBinder() {
			@Override
			public boolean setViewValue(View view, Object data,
			                            String textRepresentation)
			{
				if (data == null)
				{
					view.setVisibility(View.GONE);
				}
				else
				{
					view.setVisibility(View.VISIBLE);
					switch (view.getId())
					{
						case R.id.address_label:
							((TextView) view).setText((String)data);
							break;
					}
				}

				return true;
			}
		});

		return adapter;
	}

	private synchronized List<Map<String,?>> getDataForSimpleAdapter()
	{
		List<Map<String, ?>> list = new ArrayList<>();

		for (ModelLocation location : mLocations) {
			Map<String, Object> item = new HashMap<>();

			// Splits at the first comma so the label shows on two lines: "Main St 1, 12345 Town"
			// becomes "Main St 1" and "12345 Town". An address without a comma is used as is.
			int index = location.address.indexOf(',');

			if (index != -1) {
				item.put(ADDRESS_LABEL, location.address.substring(0, index).trim() + "\n" + location.address.substring(index+1).trim());
			}
			else {
				item.put(ADDRESS_LABEL, location.address);
			}

			// Stored boxed; the click handler reads the coordinates back as Double.
			item.put(ADDRESS_LATITUDE, location.latitude);
			item.put(ADDRESS_LONGITUDE, location.longitude);

			list.add(item);
		}

		return list;
	}

	private synchronized void searchAddresses(final String text)
	{
		final long trigger = System.currentTimeMillis();
		mSearchTriggered = trigger;

		final ModelObjectResponse<ModelAddressLocations> locationsResult = new ModelObjectResponse<>(ModelAddressLocations.class);

		mCP.asyncGetAddress(null, text, new DataAccessor.OnServerTaskCompleted<ModelObjectResponse<ModelAddressLocations>>()
		{
			@Override
			public ModelObjectResponse<ModelAddressLocations> getResponse()
			{
				return locationsResult;
			}

			@Override
			public void onServerTaskCompleted()
			{
				// Only the newest search's response is applied, and only when it came back with no
				// error; older or failed responses are dropped without any change.
				if (mSearchTriggered == trigger && locationsResult.errorCode == DataAccessor.ErrorCode.APP_NONE)
				{
					try
					{
						synchronized (mLocations)
						{
							mLocations.clear();

							List<ModelPOI> poiList = mCP.getDataFromAddressResolution(ModelPOI.POIType.ADDRESS, locationsResult);
							for (ModelPOI poi : poiList) {
								// Partial matches are filtered out, so only full addresses reach
								// the list.
								if (poi.location.isFullAddress()) {
									mLocations.add(poi.location);
								}
							}

							if (mAddressDialog != null) {
								final List<Map<String, ?>> data = getDataForSimpleAdapter();

								// An empty result hides the dialog rather than showing an empty
								// list.
								if (data.size() == 0) {
									mAddressDialog.setVisibility(View.GONE);
								} else {
									mAddressDialog.setVisibility(View.VISIBLE);
								}

								SimpleAdapter adapter = getAdapter(data);
								mListView.setAdapter(adapter);
								mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
									@Override
									public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

										if (mListener != null) {
											// data is the list built from this response, so
											// position indexes the same rows the adapter shows;
											// the label passed on contains the newline added when
											// the rows were built.
											Map<String, ?> item = data.get(position);

											String label = (String) item.get(ADDRESS_LABEL);
											Double latitude = (Double) item.get(ADDRESS_LATITUDE);
											Double longitude = (Double) item.get(ADDRESS_LONGITUDE);

											mListener.onAddressSelected(label, latitude, longitude);
											hideDialog();
										}
									}
								});

								mAddressDialog.setVisibility(data.size() == 0 ? View.GONE : View.VISIBLE);
							}
						}
					}
					catch (Exception e)
					{
						// Any failure while resolving or rebinding is logged here and not rethrown
						// to the content provider's callback.
						Logger.e(getClass(), "Error while resolving address.", e);
					}
				}
			}
		});
	}
}
