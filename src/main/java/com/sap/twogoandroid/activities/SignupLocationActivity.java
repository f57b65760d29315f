/*
 * Runs a signup step where the user picks a home address on a map and hands it back to the calling
 * activity as a serialized location. handleNewIntent reads the user's profile and any previously
 * chosen home from the intent. It then wires the buttons, address field, map and action bar. If no
 * home was passed but the profile lists addresses, it geocodes the first one in the background.
 * All paths share mResolvedAddress, which the geocoding callback, the location picker and the map
 * selection write, and which the finish button, text watcher and map marker read.
 */
package com.sap.twogoandroid.activities;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.sap.android.util.io.Serializer;
import com.sap.android.util.logging.Logger;
import com.sap.twogoandroid.R;
import com.sap.twogoandroid.content.ContentProvider;
import com.sap.twogoandroid.content.DataAccessor;
import com.sap.twogoandroid.model.ModelAddressLocations;
import com.sap.twogoandroid.model.ModelFriend;
import com.sap.twogoandroid.model.ModelLocation;
import com.sap.twogoandroid.model.ModelObjectResponse;
import com.sap.twogoandroid.model.ModelPOI;
import com.sap.twogoandroid.widget.TwoGoActionBar;
import com.sap.twogoandroid.widget.TwoGoDialog;
import com.sap.twogoandroid.widget.TwoGoMap;

import java.util.ArrayList;
import java.util.List;

public class SignupLocationActivity extends TwoGoMapActivity
{
	public static final String ACTION_CANCEL = "ACTION_CANCEL";
	public static final String ACTION_FINISH = "ACTION_FINISH";
	
	/**
	 * EXTRA_ACTION carries ACTION_CANCEL from the back path or ACTION_FINISH from the finish path,
	 * and EXTRA_HOME_LOCATION carries the serialized ModelLocation. EXTRA_MY_DATA and
	 * EXTRA_SELECTED_HOME are inputs read as serialized byte arrays.
	 */
	public static final String EXTRA_ACTION = "EXTRA_ACTION";
	public static final String EXTRA_SELECTED_HOME = "EXTRA_SELECTED_HOME";
	public static final String EXTRA_HOME_LOCATION = "EXTRA_HOME_LOCATION";
	public static final String EXTRA_MY_DATA = "EXTRA_MY_DATA";
	
	public static final TwoGoActionBar.Icon BACK = TwoGoActionBar.Icon.Icon0;
	public static final TwoGoActionBar.Icon NEXT = TwoGoActionBar.Icon.Icon3;
	
	private static final int DIALOG_WHY = 0;
	
	/**
	 * Kept in sync by the map's scheme listener, stored in the save state and applied again in
	 * onResume.
	 */
	private String mMapScheme = "carnav.traffic.day";
	
	private Button mBackButton;
	private Button mFinishButton;
	
	private TextView mAddressWhy;
	
	private EditText mAddress;
	
	/**
	 * Location currently chosen; null until the intent, geocoding, the picker or a map selection
	 * supplies one. Finishing requires it to be non-null.
	 */
	private ModelLocation mResolvedAddress = null; 
	
	private ModelLocation mResolvedHomeAddress = null;// resolved home address received from the preference profile
	private LocationPickerWrapper mLocationPickerWrapper;
	
	private ModelFriend myData = null;
	private ContentProvider mCP = null;
	
	public SignupLocationActivity()
	{
		super(false, true);
	}	
	
	@Override
	protected List<Object> getSaveState()
	{
		List<Object> saveState = super.getSaveState();
		
		// The scheme is appended after whatever entries the parent state already holds.
		saveState.add(mMapScheme);
		
		return saveState;
	}
	
	@Override
	protected void setSaveState(List<Object> saveState)
	{
		mMapScheme =  (String)saveState.get(0);
	}
	
	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.signup_location);

		// Must be set before handleNewIntent, because the geocoding request goes through it.
		mCP = AppGlobal._contentProvider;
		Intent intent = getIntent();
		handleNewIntent(intent);
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// A new intent runs the full setup again, creating new listeners and a new map.
		handleNewIntent(intent);
	}

	private void handleNewIntent(Intent intent) {
		// get intent params
		byte[] serializedData = intent.getByteArrayExtra(SignupLocationActivity.EXTRA_MY_DATA);
		// An absent extra leaves the earlier value in place, so a later intent without it keeps
		// the previous profile or home.
		if (serializedData != null)
			myData = (ModelFriend)Serializer.deserialize(serializedData);
		
		serializedData = intent.getByteArrayExtra(SignupLocationActivity.EXTRA_SELECTED_HOME);
		if (serializedData != null)
			mResolvedAddress = (ModelLocation)Serializer.deserialize(serializedData);
		
	
		View.OnClickListener listenerBack = new View.OnClickListener()
		{
			public void onClick(View v)
			{
				// A result is set only when an address is resolved; otherwise the activity
				// finishes without this code setting a result.
				if (mResolvedAddress != null)
				{
					Intent result = new Intent();
					result.putExtra(EXTRA_HOME_LOCATION, Serializer.serialize(mResolvedAddress));
					result.putExtra(EXTRA_ACTION, ACTION_CANCEL);
					SignupLocationActivity.this.setResult(RESULT_OK, result);
				}

				ActivityHelper.finish(mThis);
			}
		};
		mBackButton = (Button)findViewById(R.id.btn_signup_location_back);
		mBackButton.setOnClickListener(listenerBack);
		
		View.OnClickListener listenerFinish = new View.OnClickListener() 
		{
			public void onClick(View v)
			{
				// If no address is resolved, inputValid shakes the field and the activity stays
				// open.
				if (inputValid())
				{
					Intent result = new Intent();
					result.putExtra(EXTRA_HOME_LOCATION, Serializer.serialize(mResolvedAddress));
					result.putExtra(EXTRA_ACTION, ACTION_FINISH);
					SignupLocationActivity.this.setResult(RESULT_OK, result);
					ActivityHelper.finish(mThis);					
				}
			}
		};
		
		mFinishButton = (Button)findViewById(R.id.btn_signup_location_finish);
		mFinishButton.setOnClickListener(listenerFinish);
		
	
		mLocationPickerWrapper = new LocationPickerWrapper();
		mAddressWhy = (TextView)findViewById(R.id.tv_signup_location_why);
		// Wrapped in an HTML underline tag so the text looks like a link.
		mAddressWhy.setText(Html.fromHtml("<u>" + getString(R.string.pref_profile_home_address_why) + "</u>"));
		mAddressWhy.setOnClickListener(new View.OnClickListener() 
		{
			public void onClick(View v) 
			{
				showTwoGoDialog(DIALOG_WHY);
			}
		});

		//Set OnClick listener to open the location picker dialog.
        mAddress = (EditText)findViewById(R.id.et_signup_location_address);
        mAddress.setOnClickListener(mLocationPickerWrapper);
		mAddress.addTextChangedListener(new TextWatcher() 
		{
			// Once an address is resolved, any other text is replaced by its label, so the field
			// cannot be freely edited. The setText call fires this watcher again, but the text
			// then matches the label, so it stops.
			public void afterTextChanged(Editable s) {
				// Hack to detect implicitly changes issued by user selections on the map
				if (mResolvedAddress != null	&& !mAddress.getText().toString().equals(mResolvedAddress.label))
					mAddress.setText(mResolvedAddress.label);
			}

			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}
		});

		//Init map.
		
		mMap = new TwoGoMap(SignupLocationActivity.this, mMapScheme, new TwoGoMap.OnMapSchemeChangedListener() {
			public void onMapSchemeChanged(String mapScheme) {
				mMapScheme = mapScheme;
			}

		});
		
		String[] permissions = TwoGoMap.REQUEST_MAP_PERMISSIONS;
        // The map is initialized only after permissions are granted; its init callback places the
        // marker once the map is ready.
        requestPermissions(mThis, R.string.permission_explanation_external_storage_fine_location_map, new TwoGoBaseActivity.PermissionsRequestResponseHandler(permissions)
        {
            @Override
            public void onPermissionsGranted()
            {
                mMap.init(
		        	new Runnable() 
		        	{
			        	public void run() 
			        	{
			        		SignupLocationActivity.this.updateLocationOnMap();
			        	}
		        	}
            );
	
		        mMap.setOnPostDrawRunnable(
		        	new Runnable() {
					
						// While the profile geocoding is still pending (no resolved address,
						// profile has addresses), the spinner stays on and the geocoding callback
						// turns it off; in every other case it stops here.
						@Override
						public void run() {
							// Hack 1 address -> do user's geocoding of address and finish spinning if not successful.
							if (mResolvedAddress == null && myData != null && !myData.addresses.isEmpty())
							{
							}
							else
								changeSpinnerState(false);
						}
					}
		        );
		        
		        mMap.setOnAddressSelectedListener(
		        	new TwoGoMap.OnAddressSelectedListener() {
			
						public void onAdressSelected(ModelLocation location) {
							// A map tap pre-fills the picker search with that address and opens
							// the picker through the field's click listener, posted to the UI
							// thread because it shows a dialog.
							mLocationPickerWrapper.searchLocation = location.address;
							runOnUiThread(
								new Runnable() {
									public void run() {
										// Open location picker dialog with location address as search location.
										mAddress.performClick();
									}
								}
							);
						}
					}
		        );
            }

            @Override
            public void onPermissionsDenied(List<String> permissions)
            {
                super.onPermissionsDenied(permissions);
                mMap.displayMissingPermissionsText();
            }
        });
        

		// Resolve home address and pass it into a pre-searched location picker dialog.
		if (myData != null && !myData.addresses.isEmpty() && mResolvedAddress == null)
		{
			// Only the first profile address is geocoded; the field shows it raw until a match
			// returns.
			final String userAddress = myData.addresses.get(0);
			mAddress.setText(userAddress);
			changeSpinnerState(true);
			// Shared with the callback through getResponse so the request can fill it before
			// onServerTaskCompleted reads it.
			final ModelObjectResponse<ModelAddressLocations> locationsResult = new ModelObjectResponse<ModelAddressLocations>(ModelAddressLocations.class);
			mCP.asyncGetAddress(
				null, 
				userAddress, 
				new DataAccessor.OnServerTaskCompleted<ModelObjectResponse<ModelAddressLocations>>() {

					@Override
					public ModelObjectResponse<ModelAddressLocations> getResponse() {
						return locationsResult;
					}

					@Override
					public void onServerTaskCompleted() {
						
						changeSpinnerState(false);
						
						// On an error code the only effect is that the spinner stops; the raw
						// address stays in the field.
						if (locationsResult.errorCode == DataAccessor.ErrorCode.APP_NONE) {
							try {
								List<ModelPOI> candidateHomeAddresses = mCP.getDataFromAddressResolution(ModelPOI.POIType.ADDRESS, locationsResult);
								if (!candidateHomeAddresses.isEmpty()) {
									// Use the first match as the home address
									mResolvedAddress = candidateHomeAddresses.get(0).location;
									mFinishButton.setEnabled(true);
									// Remembered separately so the picker can still offer it as a
									// marker after the user picks something else.
									mResolvedHomeAddress = mResolvedAddress;
									mAddress.setText(mResolvedAddress.label);
									updateLocationOnMap();
								} else {
									// With no match, the picker opens with the raw profile address
									// as its search text.
									mLocationPickerWrapper.searchLocation = userAddress;
									mAddress.performClick();
								}
							} catch (Exception e) {
								Logger.e(getClass(), "Search for addresses failed.", e);
							}
						}
					}
				}
			);		
		} else if (mResolvedAddress != null) {
			mAddress.setText(mResolvedAddress.label);
			mFinishButton.setEnabled(true);
		}
		
        //Init action bar.
        View.OnClickListener backListener = listenerBack;
        View.OnClickListener internalListener = listenerFinish;
        
        // The action bar's back and next icons reuse the same listeners as the two buttons.
        initActionBar(backListener, internalListener);
	}
	
	private void initActionBar(View.OnClickListener backClick, View.OnClickListener nextClick)
	{
		mActionBar = new TwoGoActionBar(SignupLocationActivity.this, R.drawable.twogo_logo);
		mActionBar.setGroupLeftListener(false, null);
		mActionBar.setGroupLeft(null);
		mActionBar.setIcon(BACK, R.string.icon_back, getString(R.string.btn_back), backClick);
		mActionBar.setIcon(NEXT, R.string.icon_next, getString(R.string.btn_next), nextClick);
	}
	
	private void updateLocationOnMap() 
    {
    	//Update the marker and focus on it only after the map has been initialized and we have a context.
    	if (mMap.isInitialized() && mResolvedAddress != null)
    	{
    		
    		// The same drawable is passed for both marker images.
    		mMap.setMarker(mResolvedAddress, R.drawable.location_explicit, R.drawable.location_explicit, 100, null, null, null);
			mMap.zoomAndCenterMap();
    	}
    }
	
	/**
	 * Returns false and shakes the address field when nothing is resolved; the value is read only
	 * by the finish listener.
	 */
	private boolean inputValid()
	{
		boolean ok = true;
		
		if (mResolvedAddress == null)
		{
			ActivityHelper.shakeView(mThis, mAddress);
			ok = false;
		}
		
		return ok;
	}
	
	@Override
	protected void onPause() 
	{
		super.onPause();
	}
	
	@Override
	protected void onResume()
	{
		super.onResume();
		
		// mMap is created in handleNewIntent, so it exists here; the marker is refreshed only if
		// the map is already initialized.
		updateLocationOnMap();
		
        mMap.setMapScheme(mMapScheme);
	}
	
	@Override
	protected Dialog onCreateDialog(int id, Bundle bundle)
	{
		TwoGoDialog dialog = createDialog();
		
		switch (id)
		{
			// DIALOG_WHY shows the explanation of why a home address is needed, with a single OK
			// button.
			case DIALOG_WHY:
			{
				dialog.setTitle(R.string.pref_profile_home_address_why);
				dialog.setText(getString(R.string.home_address_why_text), false, false);
				
				dialog.init(id, true, false, R.string.btn_ok);
				break;
			}
		}
		
		return dialog;
	}

	/**
	 * A single instance serves both as the address field's click listener and as the picker's
	 * result callback, so a pick lands back here.
	 */
	private class LocationPickerWrapper implements ContentProvider.OnLocation, View.OnClickListener
	{
		/**
		 * One-shot search text, set by a map selection or a failed geocoding just before the
		 * click, and cleared once the dialog is shown.
		 */
		private String searchLocation = null;

		public void onCancel() {}

		public void onLocationPicked(ModelPOI poi) {
			if (mMap.isInitialized())
			{
				// The post-draw runnable later turns the spinner off, since mResolvedAddress is
				// then no longer null.
				changeSpinnerState(true);
			}			
			mResolvedAddress = poi.location;
			mFinishButton.setEnabled(true);
			mAddress.setText(mResolvedAddress.label);
			updateLocationOnMap();
		}

		public void onClick(View v) {
			// Markers are collected for the current selection and for the geocoded home.
			List<ModelPOI> tempMarkers = new ArrayList<ModelPOI>();
			ModelPOI temporaryPOI = null;

			if (mResolvedAddress != null)
				temporaryPOI = mResolvedAddress.getTempPOI();
			if (temporaryPOI != null)
				tempMarkers.add(temporaryPOI);

			// Reference comparison: if the user picked another place after geocoding, both the
			// pick and the original home appear; if they are the same object, only one marker is
			// added.
			if (mResolvedAddress != mResolvedHomeAddress && mResolvedHomeAddress != null) {
				temporaryPOI = mResolvedHomeAddress.getTempPOI();
				if (temporaryPOI != null)
					tempMarkers.add(temporaryPOI);
			}
			
		    TwoGoDialog dialog = mCP.getLocationPickerDialog(
		    		mThis,
		    		true,
		    		true,
		    		null, 
		    		tempMarkers, 
		    		getString(R.string.pref_profile_home_address),
		    		searchLocation,
		    		this
		    );

			dialog.show();

			// Cleared so a later plain tap opens the picker without a pre-filled search.
			this.searchLocation = null;
		}
		
	}

}
