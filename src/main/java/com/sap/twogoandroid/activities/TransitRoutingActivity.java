/*
 * Shows a trip's transit itinerary as a list that can flip to a map of the route. onCreate sends
 * the user back to login when no global content provider exists; otherwise it inflates the layout
 * and runs handleNewIntent, which is also run for every later intent. handleNewIntent reads the
 * trip, builds the map, the list/map tabs and the flip view, and fills the list. getIntentSection
 * turns the trip's sections into rows, and inflateSectionsToSubElements expands each section row
 * into detail rows. The map scheme lives in mMapScheme: the map's listener updates it,
 * getSaveState saves it, and onResume reapplies it.
 */
package com.sap.twogoandroid.activities;

import android.content.Intent;
import android.os.Bundle;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.sap.android.util.logging.Logger;
import com.sap.android.util.misc.CalendarUtil;
import com.sap.android.util.ui.AnimationHelper;
import com.sap.twogoandroid.R;
import com.sap.twogoandroid.content.ContentProvider;
import com.sap.twogoandroid.misc.C;
import com.sap.twogoandroid.misc.Localization;
import com.sap.twogoandroid.misc.Misc;
import com.sap.twogoandroid.model.ModelCar;
import com.sap.twogoandroid.model.ModelLocation;
import com.sap.twogoandroid.model.ModelSection;
import com.sap.twogoandroid.model.ModelTrip;
import com.sap.twogoandroid.model.ModelUser;
import com.sap.twogoandroid.view.SwitchView;
import com.sap.twogoandroid.widget.FacetedTab;
import com.sap.twogoandroid.widget.IntentDetailsListAdapter;
import com.sap.twogoandroid.widget.TwoGoActionBar;
import com.sap.twogoandroid.widget.TwoGoListAdapter;
import com.sap.twogoandroid.widget.TwoGoMap;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;


@SuppressWarnings({ "unused"})
public class TransitRoutingActivity extends AbstractTripDetailsActivity {

    public static final String EXTRA_TRIP = "TRIP";
    public static final TwoGoActionBar.Icon ACCEPT = TwoGoActionBar.Icon.Icon5;
    
    private FacetedTab mFacetedTab;
    private int mSelectedTab;
    private SwitchView mMainSwitchView;
    private ModelTrip mTrip;
    private TextView mDate;
    // Default scheme handed to each new TwoGoMap. The map's scheme-change listener overwrites it,
    // so the user's last choice survives pause and resume.
    private String mMapScheme = "carnav.traffic.day";


    @Override
    protected List<Object> getSaveState() {
        // The scheme goes after whatever entries the superclass already put in the list.
        List<Object> result = super.getSaveState();
        result.add(mMapScheme);
        return result;
    }

    @Override
    protected void setSaveState(List<Object> saveState) {
        mMapScheme = (String) saveState.get(0);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Logger.d(getClass(), "onCreate");

        // Without the global content provider none of the rows or map data can be built. The
        // activity reopens login with CLEAR_TOP | SINGLE_TOP and finishes itself without inflating
        // its layout.
        if (AppGlobal._contentProvider == null) {
            Intent intent = ActivityHelper.createIntent(this, LoginActivity.class, Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            startActivity(intent);
            ActivityHelper.finish(this);
        } else {
            setContentView(R.layout.intent_details_view);

            mDate = (TextView) findViewById(R.id.tv_date);

            Intent intent = getIntent();
            handleNewIntent(intent);

            // The button bar is created only after handleNewIntent has set up the views and the
            // trip.
            mButtonBar = createButtonBar();
        }
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();
        
        // Pairs with setPausedForExternalContent, which is called just before the directions app
        // is opened from the map.
        setBackFromExternalContent();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        handleNewIntent(intent);
    }

    private void handleNewIntent(Intent intent) {
        
        // When the extra is absent, mTrip keeps the trip from an earlier intent.
        if (intent.hasExtra(EXTRA_TRIP))
            mTrip = (ModelTrip) intent.getSerializableExtra(EXTRA_TRIP);
        
        
        Localization loc = getLocalization();
        // The departure is formatted relative to the current calendar. The Localization instance
        // is borrowed and handed back on the next line.
        mDate.setText(loc.textifyDate(CalendarUtil.getCalendar(mTrip.departure), CalendarUtil.getCalendar()));
        Localization.returnInstance(loc);
        
        // Each intent restarts on the list tab and gets a fresh TwoGoMap built with the current
        // mMapScheme.
        mSelectedTab = 0;
        mMap = new TwoGoMap(this, mMapScheme, new TwoGoMap.OnMapSchemeChangedListener() {
            @Override
            public void onMapSchemeChanged(String mapScheme) {
                mMapScheme = mapScheme;
            }
        });

        // A flip happens only when mSelectedTab actually changes, so reselecting the current tab
        // never rotates the view twice. Selecting the map tab always re-requests map permissions
        // and checks network availability, even when it is already showing.
        FacetedTab.TabSelectionListener tabListener = new FacetedTab.TabSelectionListener() {
            @Override
            public void onSelected(int btnId) {
                // tab index 1 is the map tab
                if (btnId == 1) {
                    ensureMapIsInitialized();
                    AppGlobal._contentProvider.testForAvailability(mThis, ContentProvider.REQUIRES_NETWORK);
                    if (mSelectedTab == 0) {
                        mMainSwitchView.applyRotation();
                        mSelectedTab = 1;
                        ActivityHelper.trackEvent(mThis, "Intent", "show_details_map", "");
                    }
                } else {
                    if (mSelectedTab == 1) {
                        mMainSwitchView.applyRotation();
                        mSelectedTab = 0;
                        ActivityHelper.trackEvent(mThis, "Intent", "show_details_list", "");
                    }
                }
            }
        };
        // The order of the ids fixes the tab indices: btn_list is 0 and btn_map is 1, which is
        // what the listener tests.
        mFacetedTab = new FacetedTab(getWindow().getDecorView(), new int[] { R.id.btn_list, R.id.btn_map }, tabListener);
        
        mFacetedTab.selectTab(mSelectedTab);
        ActivityHelper.trackEvent(mThis, "Intent", "show_details_list", "");


        ViewGroup mainFlipContainer = (ViewGroup) findViewById(R.id.flip_container);
        mainFlipContainer.setPersistentDrawingCache(ViewGroup.PERSISTENT_ANIMATION_CACHE); // keeps the drawing cache for the flip animation

        mMainSwitchView = new SwitchView(mainFlipContainer, findViewById(android.R.id.list), findViewById(R.id.map_container),
                600, 310, 0, false, null);
        // This must run after mMainSwitchView is assigned. With mSelectedTab at 0 it takes the
        // list branch and does not rotate, because the list is already showing.
        tabListener.onSelected(mSelectedTab);
        
        initActionBar();
        
        showRequestInfo();
    }

    // Map setup runs only once the requested permissions are granted. Then the map initialises and
    // calls initMap, the spinner is hidden after each draw, and a picked address opens directions.
    // On denial, the handler's default behaviour applies.
    private void ensureMapIsInitialized() {
        final String[] requestedPermissions = TwoGoMap.REQUEST_MAP_PERMISSIONS;
        requestPermissions(mThis, R.string.permission_explanation_external_storage_fine_location_map, new PermissionsRequestResponseHandler(requestedPermissions) {
            @Override
            public void onPermissionsGranted() {
                mMap.init(new Runnable() {
                    @Override
                    public void run() {
                        initMap();
                    }
                });            
                mMap.setOnPostDrawRunnable(new Runnable() {
                    @Override
                    public void run() {
                        changeMapSpinnerState(false);
                    }
                });
                mMap.setOnAddressSelectedListener(new TwoGoMap.OnAddressSelectedListener() {
                    @Override
                    public void onAdressSelected(ModelLocation location) {
                        // A null intent means no directions app is started and no event is
                        // tracked.
                        Intent intent = Misc.getDirectionsIntent(mThis, location);
                        if (intent != null) {
                            setPausedForExternalContent();
                            startActivity(intent);
                            ActivityHelper.trackEvent(mThis, "Intent", "open_geo_location", "from_map");
                        }
                    }
                });
            }

            @Override
            public void onPermissionsDenied(List<String> notGrantedPermissions) {
                super.onPermissionsDenied(notGrantedPermissions);
            }
        });
    }

    @SuppressWarnings("unchecked")
    private void initMap() {
        // The route is set from the trip's waypoints and departure time, and only once the map
        // reports that it is initialized.
        if (mMap.isInitialized())
            mMap.setRoute(mTrip.getWaypointsForMap(), new Date(mTrip.getDepartureTime()));
    }

    private void initActionBar() {
        mActionBar = createActionBar();
        // The left group of the action bar acts as a back control and finishes the activity.
        mActionBar.setGroupLeftListener(true, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ActivityHelper.finish(mThis);
            }
        });
        mActionBar.setGroupLeft(getString(R.string.ab_title_transit_routing_itinerary));
        mActionBar.setGroupCenter(null);
        updateActionButtons();
    }
    
    private void updateActionButtons() {
    }
    
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only request code 0 is handled. On RESULT_OK the returned data is passed on to this
        // activity's caller and the activity closes; any other result or code is ignored.
        if (requestCode == 0) {
            if (resultCode == RESULT_OK) {
                setResult(RESULT_OK, data);
                ActivityHelper.finish(mThis);
            }
            
        }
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
      
      // The saved scheme is reapplied only after a successful resume, so a change made through the
      // map before a pause is restored.
      if (isSuccessfullyResumed())
          mMap.setMapScheme(mMapScheme);
  }
  
  @Override
  protected void onPause() {
      super.onPause();
  }

    private void showRequestInfo() {

        AnimationHelper.setCascadeAnimation(getListView(), 100);

        List<IntentDetailsListAdapter.Group> groups = new ArrayList<IntentDetailsListAdapter.Group>();
        // The list has one group, which holds every row of the itinerary.
        groups.add(getIntentSection());
        
        TwoGoListAdapter adapter = new IntentDetailsListAdapter(TransitRoutingActivity.this, groups);

        setListAdapter(adapter);
    }

    
    // Builds rows in this order: start marker, first section, then a connector and section for
    // each later leg, then an arrival. For legs A and B the rows are start(A), A, conn(A,B), B,
    // conn(B,rail), fake copy of B, end(rail), which is seven rows in all.
    private IntentDetailsListAdapter.Group getIntentSection() {
        ContentProvider cp = AppGlobal._contentProvider;
        IntentDetailsListAdapter.Group result = new IntentDetailsListAdapter.Group();
        if (mTrip != null) {

            List<ModelSection> sections = mTrip.sections;
            // Holds the most recently added section row so that later steps can hide its arrival
            // time.
            SparseArray<Object> sec = null;
            ModelSection previousSection = null;
            for (int i = 0; i < sections.size(); i++) {
                ModelSection section = sections.get(i);
                int sectionColor = getColor(section);
                if (previousSection == null) {
                    result.mData.add(createStartEnd(sectionColor));
                } else {
                    SparseArray<Object> connector = createConnector(getColor(previousSection), sectionColor);
                    long transferTime = getTransferTime(previousSection, section);
                    // A positive transfer time puts the formatted wait on the connector. Otherwise
                    // the previous row hides its arrival when the previous leg is not public
                    // transport.
                    if (transferTime > 0) {
                        connector.put(IntentDetailsListAdapter.DataFieldName.TEXT_STRING, String.format(getString(R.string.intent_details_transfer_time), transferTime));
                    } else if (sec != null) {
                        sec.put(IntentDetailsListAdapter.DataFieldName.SECTION_HIDE_ARRIVAL, !previousSection.isPublicTransport());
                    }
                    result.mData.add(connector);
                }
                sec = createSection(section, mTrip, sectionColor);
                result.mData.add(sec);
                
                previousSection = section;
            }
            
            // append arrival section
            if (previousSection != null) {
                int previousColor = getColor(previousSection);
                int color = getResources().getColor(R.color.transport_rail);
                result.mData.add(createConnector(previousColor, color));
                // The last leg is repeated with routeType fake and the rail colour to form the
                // arrival row. The real last row hides its own arrival, so the arrival is not
                // shown twice.
                ModelSection endSection = previousSection.copySection();
                endSection.routeType = C.TransportType.fake;
                sec.put(IntentDetailsListAdapter.DataFieldName.SECTION_HIDE_ARRIVAL, true);
                sec = createSection(endSection, mTrip, color);
                result.mData.add(sec);
                result.mData.add(createStartEnd(color));
            }
        }
        
        // With a null trip or no sections, an empty group is passed on for inflation.
        return inflateSectionsToSubElements(result);
    }

    // Rows whose COMMON_TYPE is not -1 pass through unchanged. Each -1 row becomes: divider,
    // departure, address, optional driver, car, billing and passenger rows, then arrival or a
    // blank header, then a closing divider.
    private IntentDetailsListAdapter.Group inflateSectionsToSubElements(IntentDetailsListAdapter.Group original) {
        
        IntentDetailsListAdapter.Group result = new IntentDetailsListAdapter.Group();
            
        for (SparseArray<Object> section : original.mData) {
            // Every row needs a COMMON_TYPE entry, because unboxing a missing value throws.
            if ((Integer)section.get(IntentDetailsListAdapter.DataFieldName.COMMON_TYPE) != -1) {
                
                result.mData.add(section);
                
            } else {
                ContentProvider cp = AppGlobal._contentProvider;
                ModelSection sectionObject = (ModelSection) section.get(IntentDetailsListAdapter.DataFieldName.SECTION_OBJECT);
                ModelTrip trip =  (ModelTrip) section.get(IntentDetailsListAdapter.DataFieldName.TRIP_OBJECT);
                
                result.mData.add(createSectionDivider(section));
                result.mData.add(createSectionDepartureTimeLocation(section));
                result.mData.add(createSectionAddress(section));
                
                // Records the row count after the three fixed rows, so a later check can tell
                // whether any user or car rows were added.
                int resultSize = result.mData.size();
                // Driver, car and passenger rows are added only for TwoGo sections. The current
                // user is compared with the section's driver.
                if (trip != null && sectionObject.isTwoGoSection()) {
    
                    ModelUser driver = sectionObject.getDriver(trip);
                    ModelUser user = cp.getUser();
                    boolean isDriver = driver != null && driver.equals(user);
                    
                    ModelCar car = null;
                    if (sectionObject.vehicle != null) {
                        car = sectionObject.vehicle.toCar();
                    }
                    if (isDriver) {
          
                        // The driver sees the car only on the first section, but sees pickup
                        // passengers on every TwoGo section.
                        if (sectionObject.isFirstSection()) {
                            
                            addCarSection(result, section, car);
                        }
                        int totalNumberOfTripUsers = trip.getPassengers().size();
                        
                        // The wording follows the trip's total passenger count: exactly 1 picks
                        // the single-passenger string, and any other count picks the general one.
                        int singlePickupText = totalNumberOfTripUsers == 1 ? 
                                R.string.intent_details_pick_up_single_passenger : R.string.intent_details_pick_up_passenger;
                        addUserSections(result, section, sectionObject.getDeparturePickUp(trip), totalNumberOfTripUsers, C.ROLE.Passenger,
                                singlePickupText, R.string.intent_details_pick_up_passengers);
                        
                    } else {
                        // A passenger sees the driver, the car, the fair-share billing and fellow
                        // passengers, all only on the first section.
                        if (sectionObject.isFirstSection()) {
                            addUserSection(result, section, driver, C.ROLE.Driver, null);
                            addCarSection(result, section, car);
                            addBillingSection(result,
                                              section,
                                              sectionObject.billing,
                                              getString(R.string.intent_details_fair_share_for_driver));
                            
                            addUserSections(result, section, sectionObject.getOtherPassengers(trip, user), trip.getPassengers().size(), C.ROLE.Passenger,
                                    R.string.intent_details_fellow_passenger, R.string.intent_details_fellow_passengers);
                        }
                    }
                }
                
                SparseArray<Object> arrival = createSectionArrivalTimeLocation(section);
                if (arrival != null) {
                    result.mData.add(arrival);
                } else if (result.mData.size() == resultSize && sectionObject.arrivalDropOff.isEmpty()) {
                    result.mData.add(createSectionHeader(result.mData.get(resultSize - 1), ""));
                }
                
                
                result.mData.add(createSectionDivider(section));
            }
        }
        
        return result;
    }


}
