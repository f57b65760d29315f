/*
 * Wraps the map fragment of an activity. It sets up the map engine, runs the settings buttons that
 * switch scheme, zoom and orientation, and draws markers, info boxes, route lines and the live
 * positions of participants. Markers are kept in three sets (permanent, temporary and dynamic).
 * Concurrent maps key each marker to its listeners, icon resources and info-box overlay, and
 * removeAllMarkers and removeMarker keep all of these in step. The gesture listener added in init
 * stores each tap's geo position in onTapEvent. onMapObjectsSelected then picks the closest
 * object, swaps marker icons, opens info boxes and calls one listener, or reverse-geocodes a
 * tapped place. Calls guarded by a null check on mMap do nothing until init's engine callback has
 * set it.
 */
package com.sap.twogoandroid.widget;

import android.Manifest;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.PointF;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.View;
import android.view.View.MeasureSpec;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.here.android.mpa.common.GeoBoundingBox;
import com.here.android.mpa.common.GeoCoordinate;
import com.here.android.mpa.common.GeoPolyline;
import com.here.android.mpa.common.Image;
import com.here.android.mpa.common.MapEngine;
import com.here.android.mpa.common.OnEngineInitListener;
import com.here.android.mpa.common.ViewObject;
import com.here.android.mpa.mapping.Map;
import com.here.android.mpa.mapping.Map.Animation;
import com.here.android.mpa.mapping.MapCartoMarker;
import com.here.android.mpa.mapping.MapFragment;
import com.here.android.mpa.mapping.MapGesture;
import com.here.android.mpa.mapping.MapMarker;
import com.here.android.mpa.mapping.MapObject;
import com.here.android.mpa.mapping.MapOverlay;
import com.here.android.mpa.mapping.MapOverlayType;
import com.here.android.mpa.mapping.MapPolyline;
import com.here.android.mpa.mapping.MapProxyObject;
import com.here.android.mpa.mapping.MapRoute;
import com.here.android.mpa.mapping.MapState;
import com.here.android.mpa.mapping.OnMapRenderListener;
import com.here.android.mpa.mapping.TrafficEvent;
import com.here.android.mpa.mapping.TrafficEventObject;
import com.here.android.mpa.mapping.TransitStopObject;
import com.here.android.mpa.routing.CoreRouter;
import com.here.android.mpa.routing.DynamicPenalty;
import com.here.android.mpa.routing.Route;
import com.here.android.mpa.routing.RouteOptions;
import com.here.android.mpa.routing.RoutePlan;
import com.here.android.mpa.routing.RouteResult;
import com.here.android.mpa.routing.RouteWaypoint;
import com.here.android.mpa.routing.RoutingError;
import com.here.android.mpa.search.ErrorCode;
import com.here.android.mpa.search.Location;
import com.here.android.mpa.search.ResultListener;
import com.here.android.mpa.search.ReverseGeocodeRequest2;
import com.sap.android.util.logging.Logger;
import com.sap.android.util.os.ToastManager;
import com.sap.twogoandroid.R;
import com.sap.twogoandroid.activities.ActivityHelper;
import com.sap.twogoandroid.activities.AppGlobal;
import com.sap.twogoandroid.activities.TwoGoMapActivity;
import com.sap.twogoandroid.activities.UserInfoActivity;
import com.sap.twogoandroid.content.ContentProvider;
import com.sap.twogoandroid.misc.C;
import com.sap.twogoandroid.misc.Misc;
import com.sap.twogoandroid.model.ModelLocation;
import com.sap.twogoandroid.model.ModelPOI;
import com.sap.twogoandroid.model.ModelSection;
import com.sap.twogoandroid.model.ModelUser;
import com.sap.twogoandroid.model.ModelWayPoint;
import com.sap.twogoandroid.view.IconView;
import com.sap.twogoandroid.view.ScalingImageView;
import com.sap.twogoandroid.view.TextView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class TwoGoMap {
    /**
     * Runtime permissions the map needs. The static block below fills it once and turns it into a
     * String array.
     */
    public static final String[] REQUEST_MAP_PERMISSIONS;
    /**
     * Draw order of map objects. Route lines use 0 and sit below POI markers at 100, which sit
     * below origin, explicit, waypoint and destination markers, the last at 500.
     */
    public static final int Z_INDEX_VALUE_ROUTE             = 0;
    public static final int Z_INDEX_VALUE_POI               = 100;
    public static final int Z_INDEX_VALUE_ORIGIN            = 200;
    public static final int Z_INDEX_VALUE_LOCATION_EXPLICIT = 300;
    public static final int Z_INDEX_VALUE_LOCATION_WAYPOINT = 400;
    public static final int Z_INDEX_VALUE_DESTINATION       = 500;
    /**
     * Scheme used when the constructor is given a null initial scheme.
     */
    private static final String INITIAL_MAP_SCHEME   = Map.Scheme.CARNAV_TRAFFIC_DAY;
    private static final boolean USE_POSITIONING     = false;

    public static final String MAP_SCHEME_MAP = Map.Scheme.CARNAV_TRAFFIC_DAY;
    public static final String MAP_SCHEME_SATELLITE = Map.Scheme.CARNAV_TRAFFIC_HYBRID_DAY;

    static {
        // The list is built first and then converted, so the final array field is assigned exactly
        // once, inside this block.
        List<String> tmp = new ArrayList<String>();
        tmp.add(Manifest.permission.ACCESS_FINE_LOCATION);
        tmp.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        tmp.add(Manifest.permission.ACCESS_NETWORK_STATE);
        tmp.add(Manifest.permission.ACCESS_WIFI_STATE);
        tmp.add(Manifest.permission.INTERNET);
        
        // toArray with an empty array allocates a new String array of the list's size, five
        // entries here.
        REQUEST_MAP_PERMISSIONS = tmp.toArray(new String[0]);
    }
    
    // for test purposes only
    public static Bitmap MAP_TEST_STATIC_BITMAP = null;
    /**
     * Optional static hooks run around drawing, map data downloads, route rendering and map
     * transformations. They are static, so a setter affects every instance, and every call site
     * checks for null before running one.
     */
    private static Runnable MAP_PREDRAW_RUNNABLE;
    private static Runnable MAP_POSTDRAW_RUNNABLE;
    private static Runnable MAP_PREDOWNLOAD_RUNNABLE;
    private static Runnable MAP_POSTDOWNLOAD_RUNNABLE;
    private static Runnable MAP_START_ROUTE_RENDERING_RUNNABLE;
    private static Runnable MAP_END_ROUTE_RENDERING_RUNNABLE;
    private static Runnable MAP_START_TRANSFORMATION_RUNNABLE;
    private static Runnable MAP_END_TRANSFORMATION_RUNNABLE;
    /**
     * Passing null to any of these setters turns the hook off again.
     */
    public static void setPreDrawRunnable(Runnable onPreDrawRunnable){
    	MAP_PREDRAW_RUNNABLE = onPreDrawRunnable;
    }
    public static void setPostDrawRunnable(Runnable onPostDrawRunnable){
    	MAP_POSTDRAW_RUNNABLE = onPostDrawRunnable;
    }
    public static void setPreDownloadRunnable(Runnable onPreDownloadRunnable){
    	MAP_PREDOWNLOAD_RUNNABLE = onPreDownloadRunnable;
    }
    public static void setPostDownloadRunnable(Runnable onPostDownloadRunnable){
    	MAP_POSTDOWNLOAD_RUNNABLE = onPostDownloadRunnable;
    }
    public static void setStartRouteRenderingRunnable(Runnable onStartRouteRenderingRunnable){
    	MAP_START_ROUTE_RENDERING_RUNNABLE = onStartRouteRenderingRunnable;
    }
    public static void setEndRouteRenderingRunnable(Runnable onEndRouteRenderingRunnable){
    	MAP_END_ROUTE_RENDERING_RUNNABLE = onEndRouteRenderingRunnable;
    }
    public static void setStartTransformationRunnable(Runnable onStartTransformationRunnable){
    	MAP_START_TRANSFORMATION_RUNNABLE = onStartTransformationRunnable;
    }
    public static void setEndTransformationRunnable(Runnable onEndTransformationRunnable){
    	MAP_END_TRANSFORMATION_RUNNABLE = onEndTransformationRunnable;
    }
    
    /**
     * Owning activity. It supplies views, resources and toasts, posts work to the UI thread and
     * starts the profile and directions activities.
     */
    private final TwoGoMapActivity mMapActivity;
    /**
     * Null only in test mode, where the constructor tolerates a missing fragment; init then shows
     * a test placeholder instead of a map.
     */
    private final MapFragment mMapFragment;
    /**
     * All views below are looked up once in the constructor. The constructor sets click listeners
     * on the settings buttons at once, so the layout must contain them.
     */
    private final View mMapMissingPermissionsText;
    private final View mMapTestText;
    private final ImageView mMapImageStatic;
    private final IconView mMapSettingButton;
    private final View mMapSettingButtons;
    private final IconView mMapViewButton;
    private final IconView mMapDayNightButton;
    private final IconView mMapZoomButton;
    private final IconView mMapDirectionButton;

    /**
     * Whether the settings action buttons are shown. The settings button flips it on each click.
     */
    private boolean mMapSettingsButtonOpened = false;
    /**
     * Scheme last applied or chosen. The view and day/night buttons read it to choose the next
     * scheme, and init applies it once the map exists.
     */
    private String mCurrentMapScheme = null;

    /**
     * Set only in init's engine callback after a successful initialization. Until then it is null
     * and many methods skip their map work.
     */
    private Map mMap;

    /**
     * Objects kept until the next full reset: waypoint and POI markers, route polylines and
     * calculated routes. zoomAndCenterMap uses only the markers among them.
     */
    private Set<MapObject> mPermanentMapObjects = new HashSet<MapObject>();
    /**
     * Markers added by resolveGeoCoordinate for a looked-up address. onMapObjectsSelected removes
     * each one that was not the tapped object.
     */
    private Set<MapObject> mTemporaryMapObjects = new HashSet<MapObject>();
    /**
     * Bitmap markers for participants' live positions. updateRealTimePositions rebuilds the whole
     * set on each call.
     */
    private Set<MapObject> mDynamicMapObjects = new HashSet<MapObject>();

    /**
     * Per-marker callbacks, keyed by the marker object. ConcurrentHashMap rejects null values,
     * which is why addMarkerInternal and addDynamikMarker only put listeners that are not null.
     */
    private java.util.Map<MapObject, OnMarkerSelectedListener> mOnMarkerSelectedListener = new ConcurrentHashMap<MapObject, OnMarkerSelectedListener>();
    private java.util.Map<MapObject, OnMarkerUnselectedListener> mOnMarkerUnselectedListener = new ConcurrentHashMap<MapObject, OnMarkerUnselectedListener>();
    private java.util.Map<MapObject, OnSelectedMarkerClickedListener> mOnSelectedMarkerClickedListener = new ConcurrentHashMap<MapObject, OnSelectedMarkerClickedListener>();
    /**
     * Icon resource shown when the marker is not selected. Only addMarkerInternal records icons,
     * so dynamic markers keep their bitmap when selected.
     */
    private java.util.Map<MapObject, Integer> mMarkerNotSelectedResources = new ConcurrentHashMap<MapObject, Integer>();
    /**
     * Icon resource shown when the marker is selected, read by updateMarkerImage.
     */
    private java.util.Map<MapObject, Integer> mMarkerSelectedResources = new ConcurrentHashMap<MapObject, Integer>();
    /**
     * Info-box overlay per marker. An entry means the marker's box was open. onMapObjectsSelected
     * uses this to tell a second tap from a first. Because the map is concurrent, its keySet can
     * be iterated while removeExistingInfoView removes keys and addMapOverlayForInfoView puts them
     * back.
     */
    private java.util.Map<MapMarker, MapOverlay> mMarkerOverlay = new ConcurrentHashMap<MapMarker, MapOverlay>();
    /**
     * Bounding box of the last drawn route. When it is set, zoomAndCenterMap fits it instead of
     * the markers. Only setRoute and setMapPolyline assign it, and removeAllMarkers leaves it as
     * it is.
     */
    private GeoBoundingBox mGeoBoundingBox;
    /**
     * Posted to the UI thread after every frame the map draws, when set.
     */
    private Runnable mPostDrawListener = null;
    /**
     * Target for reverse-geocoded places. When it is null, long presses and taps on map labels
     * look nothing up.
     */
    private OnAddressSelectedListener mOnAddressSelectedListener = null;
    /**
     * Geo position of the latest single tap. onMapObjectsSelected measures distances from it to
     * pick the closest tapped object.
     */
    private GeoCoordinate mLastTapCoordinates = null;
    /**
     * Becomes true only after the engine callback in init has succeeded and configured the map.
     */
    private boolean mIsInitialized = false;
    /**
     * Added by init to the engine, which outlives this map's activity; removed when it is destroyed.
     */
    private MapEngine.OnMapDownloadListener mMapDownloadListener;

    /**
     * Looks up the fragment and overlay views, fixes the starting scheme and wires the settings
     * buttons. The map itself is created later by init, so any button tap before then only closes
     * the action buttons.
     */
    public TwoGoMap(final TwoGoMapActivity mapActivity, String initialMapScheme, final OnMapSchemeChangedListener onMapSchemeChangedListener) {
        mMapActivity = mapActivity;
        mMapFragment = (MapFragment) mapActivity.getFragmentManager().findFragmentById(R.id.mapfragment);

        // Outside test mode a missing fragment means the layout lacks the map view, so
        // construction fails at once.
        if(mMapFragment == null && !AppGlobal._isTest){
            throw new RuntimeException("Cannot find R.id.mapfragement. Check whether layout map_view is contained in the XML of the activity: " + mapActivity.getClass().getSimpleName());
        }

        // A null scheme falls back to the car-navigation traffic day scheme.
        if(initialMapScheme == null){
            initialMapScheme = INITIAL_MAP_SCHEME;
        }
        mCurrentMapScheme = initialMapScheme;

        mMapMissingPermissionsText = mapActivity.findViewById(R.id.map_no_permission_text);
        mMapTestText = mapActivity.findViewById(R.id.map_test_text);
        mMapImageStatic = (ImageView) mapActivity.findViewById(R.id.map_test_static);
        mMapSettingButton = (IconView) mapActivity.findViewById(R.id.map_setting_button);
        mMapSettingButtons = mapActivity.findViewById(R.id.map_setting_action_buttons);
        mMapViewButton = (IconView) mapActivity.findViewById(R.id.map_setting_mapview_button);
        mMapDayNightButton = (IconView) mapActivity.findViewById(R.id.map_setting_daynight_button);
        mMapZoomButton = (IconView) mapActivity.findViewById(R.id.map_setting_zoom_button);
        mMapDirectionButton = (IconView) mapActivity.findViewById(R.id.map_setting_direction_button);

        // The settings button opens the action buttons when closed and closes them when open.
        mMapSettingButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(final View v) {
                toggleMapSettingsButtons(!mMapSettingsButtonOpened);
            }
        });
        // Switches between the traffic and hybrid schemes: traffic day to hybrid day, traffic
        // night to hybrid night, hybrid day to traffic day. Any other current scheme, hybrid night
        // included, becomes traffic night. For example, from normal day a tap gives traffic night.
        mMapViewButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(final View v) {
                if (mMap != null) {
                    String mapScheme;
                    if (mCurrentMapScheme.equals(Map.Scheme.CARNAV_TRAFFIC_DAY)) {
                        mapScheme = Map.Scheme.CARNAV_HYBRID_DAY;
                        ToastManager.displayToastShort(mMapActivity, R.string.alert_msg_map_satellite, true);
                    } else if (mCurrentMapScheme.equals(Map.Scheme.CARNAV_TRAFFIC_NIGHT)) {
                        mapScheme = Map.Scheme.CARNAV_HYBRID_NIGHT;
                        ToastManager.displayToastShort(mMapActivity, R.string.alert_msg_map_satellite, true);
                    } else if (mCurrentMapScheme.equals(Map.Scheme.CARNAV_HYBRID_DAY)) {
                        mapScheme = Map.Scheme.CARNAV_TRAFFIC_DAY;
                        ToastManager.displayToastShort(mMapActivity, R.string.alert_msg_map_map, true);
                    } else {
                        mapScheme = Map.Scheme.CARNAV_TRAFFIC_NIGHT;
                        ToastManager.displayToastShort(mMapActivity, R.string.alert_msg_map_map, true);
                    }
                    // setMapScheme also updates mCurrentMapScheme, so the next tap cycles on from
                    // the new scheme. The listener is called without a null check, so the
                    // constructor must get a listener that is not null.
                    setMapScheme(mapScheme);
                    onMapSchemeChangedListener.onMapSchemeChanged(mapScheme);
                }
                // Each action button closes the action buttons afterwards, even when the map does
                // not exist yet.
                toggleMapSettingsButtons(false);
            }
        });
        // Switches day and night within the normal and satellite schemes: normal day and normal
        // night swap, and satellite day becomes satellite night. Any other scheme becomes
        // satellite day. For example, traffic day set by the view button becomes satellite day
        // here.
        mMapDayNightButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(final View v) {
                if (mMap != null) {
                    String mapScheme;
                    if (mCurrentMapScheme.equals(Map.Scheme.NORMAL_DAY)) {
                        mapScheme = Map.Scheme.NORMAL_NIGHT;
                        ToastManager.displayToastShort(mMapActivity, R.string.alert_msg_map_night, true);
                    } else if (mCurrentMapScheme.equals(Map.Scheme.NORMAL_NIGHT)) {
                        mapScheme = Map.Scheme.NORMAL_DAY;
                        ToastManager.displayToastShort(mMapActivity, R.string.alert_msg_map_day, true);
                    } else if (mCurrentMapScheme.equals(Map.Scheme.SATELLITE_DAY)) {
                        mapScheme = Map.Scheme.SATELLITE_NIGHT;
                        ToastManager.displayToastShort(mMapActivity, R.string.alert_msg_map_night, true);
                    } else {
                        mapScheme = Map.Scheme.SATELLITE_DAY;
                        ToastManager.displayToastShort(mMapActivity, R.string.alert_msg_map_day, true);
                    }
                    setMapScheme(mapScheme);
                    onMapSchemeChangedListener.onMapSchemeChanged(mapScheme);
                }
                toggleMapSettingsButtons(false);
            }
        });
        // Fits the last route box or the current markers into view, with no animation.
        mMapZoomButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(final View v) {
                if (mMap != null) {
                    ToastManager.displayToastShort(mMapActivity, R.string.alert_msg_map_full_view, true);
                    zoomAndCenterMap();
                }
                toggleMapSettingsButtons(false);
            }
        });
        // Turns the map back to north-up at once, without animation.
        mMapDirectionButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(final View v) {
                if (mMap != null) {
                    ToastManager.displayToastShort(mMapActivity, R.string.alert_msg_map_north_oriented, true);
                    mMap.setOrientation(0, Animation.NONE);
                }
                toggleMapSettingsButtons(false);
            }
        });
    }

    /**
     * Same as the two-argument form, with no callback for finished downloads.
     */
    public void init(Runnable onInitCompleted) {
        init(onInitCompleted, null);
    }

    /**
     * Has three outcomes. With no fragment (tests only), a static bitmap or a test text is shown.
     * In test mode with a static bitmap set, that bitmap stands in for the map. Otherwise the
     * engine starts asynchronously and its callback configures the map.
     */
    public void init(Runnable onInitCompleted, final Runnable onDownloadFinished) {
        if (mMapFragment == null) {
            Logger.w(getClass(), "Map not initialized properly, but we continue without map.");
            // Prefers the test bitmap when one was set; otherwise the test text explains why no
            // map is shown.
            if (MAP_TEST_STATIC_BITMAP != null &&  AppGlobal._isTest) {
                mMapImageStatic.setImageBitmap(MAP_TEST_STATIC_BITMAP);
                mMapTestText.setVisibility(View.GONE);
                mMapImageStatic.setVisibility(View.VISIBLE);
            } else {
                mMapTestText.setVisibility(View.VISIBLE);
                mMapImageStatic.setVisibility(View.GONE);
            }
        } else {
            if (AppGlobal._isTest && MAP_TEST_STATIC_BITMAP != null) {
                mMapImageStatic.setImageBitmap(MAP_TEST_STATIC_BITMAP);
                mMapTestText.setVisibility(View.GONE);
                mMapImageStatic.setVisibility(View.VISIBLE);
            } else {
                // The callback arrives later. Markers added before it succeeds are not drawn,
                // because addMarkerInternal returns null while mMap is null.
                mMapFragment.init(new OnEngineInitListener() {
                    @Override
                    public void onEngineInitializationCompleted(final OnEngineInitListener.Error error) {
                        // On any error only a log entry is written. mMap stays null and
                        // mIsInitialized stays false, so the map remains inert.
                        if (error == OnEngineInitListener.Error.NONE) {
                            mMap = mMapFragment.getMap();
                            mMap.getPositionIndicator().setVisible(true);

                            // Applies the constructor's scheme. A scheme passed to setMapScheme
                            // before this point was dropped, because that method needs mMap.
                            mMap.setMapDisplayLanguage(AppGlobal.getLocale());
                            mMap.setProjectionMode(Map.Projection.GLOBE);
                            mMap.setMapScheme(mCurrentMapScheme);
                            mMap.setTrafficInfoVisible(true);

                            // repaint the info boxes
                            mMap.addTransformListener(new Map.OnTransformListener() {
                                @Override
                                public void onMapTransformStart() {
                                    // nothing

                                }

                                // An info box is anchored at a geo point derived from a pixel
                                // offset below its marker. After each pan, zoom or rotation that
                                // geo point no longer matches the offset, so every open box is
                                // rebuilt at the marker's new screen position.
                                @Override
                                public void onMapTransformEnd(final MapState mapState) {
                                    for (MapMarker marker : mMarkerOverlay.keySet()) {
                                        // remove old infobox
                                        removeExistingInfoView(marker);
                                        // add the infobox according to the current position of the marker
                                        addMapOverlayForInfoView(marker);
                                    }
                                }
                            });
                            // Forwards transformation start and end to the static test hooks.
                            mMap.addTransformListener(new Map.OnTransformListener() {
                                @Override
                                public void onMapTransformStart() {
                                    if(MAP_START_TRANSFORMATION_RUNNABLE != null){
                                        MAP_START_TRANSFORMATION_RUNNABLE.run();
                                    }
                                }

                                @Override
                                public void onMapTransformEnd(MapState mapState) {
                                    if(MAP_END_TRANSFORMATION_RUNNABLE != null){
                                        MAP_END_TRANSFORMATION_RUNNABLE.run();
                                    }
                                }
                            });
                            
                            // Forwards frame drawing to the static hooks and to the post-draw
                            // runnable set by setOnPostDrawRunnable.
                            mMapFragment.addOnMapRenderListener(new OnMapRenderListener() {
                                @Override
                                public void onRenderBufferCreated() {
                                    // nothing
                                }

                                @Override
                                public void onPreDraw() {
                                	if(MAP_PREDRAW_RUNNABLE != null){
                                		MAP_PREDRAW_RUNNABLE.run();
                                	}
                                }

                                @Override
                                public void onPostDraw(boolean paramBoolean, long paramLong) {
                                    // The instance runnable is posted with runOnUiThread, so it
                                    // may touch views. The static hook below runs directly on the
                                    // calling thread.
                                    if (mPostDrawListener != null) {
                                        mMapActivity.runOnUiThread(mPostDrawListener);
                                    }
                                    if(MAP_POSTDRAW_RUNNABLE != null){
                                    	MAP_POSTDRAW_RUNNABLE.run();
                                    }
                                }

                                @Override
                                public void onSizeChanged(int paramInt1, int paramInt2) {
                                }

                                @Override
                                public void onGraphicsDetached() {
                                }
                            });

                            // add MapGesture
                            final MapGesture mapGesture = mMapFragment.getMapGesture();
                            // Attaches mOnGestureListener, which drives marker selection, info
                            // boxes and address lookup by long press.
                            if (mapGesture != null) {
                                mapGesture.addOnGestureListener(mOnGestureListener, 0, true);
                            }
                            MapEngine mapEngine = MapEngine.getInstance();
                            if(mapEngine != null){
	                            // When a download ends, the static hook runs before
	                            // onDownloadFinished. Neither is posted to the UI thread.
	                            mapEngine.addMapDataDownloadListener(mMapDownloadListener = new MapEngine.OnMapDownloadListener() {
	                            	@Override
									public void onMapDataDownloadStart() {	                                    
	                            		if(MAP_PREDOWNLOAD_RUNNABLE != null){
	                                    	MAP_PREDOWNLOAD_RUNNABLE.run();
	                                    }
									}

									@Override
									public void onMapDataDownloadInProgress() {
										// nothing
									}

									@Override
									public void onMapDataDownloadEnd() {
										if(MAP_POSTDOWNLOAD_RUNNABLE != null){
	                                    	MAP_POSTDOWNLOAD_RUNNABLE.run();
	                                    }
										if(onDownloadFinished != null){
											onDownloadFinished.run();
										}
									}
	                            });
                            }
                            // The flag is set and the placeholders are hidden before
                            // onInitCompleted is posted, so the callback finds a ready map.
                            mIsInitialized = true;

                            mMapMissingPermissionsText.setVisibility(View.GONE);
                            mMapTestText.setVisibility(View.GONE);
                            mMapImageStatic.setVisibility(View.GONE);

                            if (onInitCompleted != null) {
                                // Runs on the UI thread, so callers can add markers or routes from
                                // it directly.
                                mMapActivity.runOnUiThread(onInitCompleted);
                            }
                        } else {
                            Logger.e(getClass(), "Error while initializing map. Error code: " + error);
                        }
                    }
                });
                Logger.i(getClass(), "Initialization of map called.");
            }
        }
    }

    /**
     * Shows the missing-permissions note. A later successful init hides it again.
     */
    public void displayMissingPermissionsText() {
        mMapMissingPermissionsText.setVisibility(View.VISIBLE);
    }

    /**
     * Ignored until init has created the map. After that it also records the scheme that the
     * settings buttons cycle from.
     */
    public void setMapScheme(final String scheme) {
        if (mMap != null) {
            mCurrentMapScheme = scheme;
            mMap.setMapScheme(scheme);
        }
    }

    /**
     * Opening gives the settings button a light background with primary text and shows the action
     * buttons. Closing restores the bright background with medium text and hides them. The flag is
     * updated in both cases, so the next settings click reverses the state.
     */
    private void toggleMapSettingsButtons(final boolean buttonsAreVisible) {
        int bgColor;
        int fontColor;

        if (buttonsAreVisible) {
            bgColor = mMapActivity.getResources().getColor(R.color.light);
            fontColor = mMapActivity.getResources().getColor(R.color.primary);

            // Map settings button
            mMapSettingButton.setBackgroundColor(bgColor);
            mMapSettingButton.setTextColor(fontColor);

            // map settings buttons
            mMapSettingButtons.setVisibility(View.VISIBLE);

            mMapSettingsButtonOpened = true;
        } else {
            // reset all
            bgColor = mMapActivity.getResources().getColor(R.color.bright);
            fontColor = mMapActivity.getResources().getColor(R.color.medium);

            // Map settings button
            mMapSettingButton.setBackgroundColor(bgColor);
            mMapSettingButton.setTextColor(fontColor);

            // map settings buttons
            mMapSettingButtons.setVisibility(View.GONE);

            mMapSettingsButtonOpened = false;
        }
    }

    public void renderOfflineMap(final int maxWidth, final int maxHeight) {
    }

    /**
     * True once the engine callback has set up the map; an engine error keeps it false.
     */
    public boolean isInitialized() {
        return mIsInitialized;
    }

    /**
     * A second call does nothing, because the field is cleared after removal.
     */
    public void removeMapDataDownloadListener() {
        // Set only after init found the engine.
        if (mMapDownloadListener != null) {
            MapEngine.getInstance().removeMapDataDownloadListener(mMapDownloadListener);
            mMapDownloadListener = null;
        }
    }

    /**
     * Reverse-geocodes a coordinate asynchronously. On success it first feeds an empty selection
     * to the gesture handler, which closes open boxes, deselects the markers and removes earlier
     * temporary markers. It then adds a temporary marker labelled with the address and opens its
     * info box. Tapping that marker afterwards passes the resolved location to
     * onAddressSelectedListener. Errors and null results are ignored.
     */
    private void resolveGeoCoordinate(final GeoCoordinate coordinate, final OnAddressSelectedListener onAddressSelectedListener) {
        ResultListener<Location> listener = new ResultListener<Location>() {
            public void onCompleted(Location location, ErrorCode errorCode) {
                if(errorCode == ErrorCode.NONE && location != null){
                    mOnGestureListener.onMapObjectsSelected(new ArrayList<ViewObject>());
                    final ModelLocation location2 = ModelLocation.getInstance(coordinate, location);
                    ModelWayPoint wp = location2.toWayPoint();
                    // The marker is temporary, so the next selection elsewhere removes it. It uses
                    // the same icon when selected and unselected, and only a selected listener.
                    MapMarker marker = addMarkerInternal(coordinate, wp.getAddressLabel("\n"), null, R.drawable.location_waypoint, R.drawable.location_waypoint, false,
                            TwoGoMap.Z_INDEX_VALUE_POI, new OnMarkerSelectedListener() {
                                @Override
                                public void onMarkerSelected() {
                                    onAddressSelectedListener.onAdressSelected(location2);
                                }
                            }, null, null);
                    // The marker is null when the map is not ready. Otherwise every marker with an
                    // open info box is set back to its unselected icon and loses its box. The new
                    // marker's box is then opened without selecting it, so its first tap already
                    // calls the address listener.
                    if (marker != null) {
                        // switch off all markers which show an infobox
                        for (MapMarker maker : mMarkerOverlay.keySet()) {
                            updateMarkerImage(maker, false);
                            // remove old infobox
                            removeExistingInfoView(maker);

                        }

                        // add the infobox according to the current position of the marker
                        addMapOverlayForInfoView(marker);
                    }

                }
            }
        };
        ReverseGeocodeRequest2 request = new ReverseGeocodeRequest2(coordinate);
        request.execute(listener);
    }
    
    /**
     * This runnable is executed for every redraw of the map.
     * Note that this should not do complicated operations, as it is called often!
     * @param paint
     */
    public void setOnPostDrawRunnable(final Runnable paint) {
        mPostDrawListener = paint;
    }

    public void setOnAddressSelectedListener(final OnAddressSelectedListener onAddressSelectedListener) {
        mOnAddressSelectedListener = onAddressSelectedListener;
    }

    /**
     * Replaces every map object with one permanent marker per waypoint, all sharing the same
     * icons, z-index and listeners. mGeoBoundingBox is not reset, so an earlier route box still
     * decides what zoomAndCenterMap fits.
     */
    public void setMarkers(final List<ModelWayPoint> waypoints, final int resourceId, final int selectedResourceId, final int zIndex,
            final OnMarkerSelectedListener onMarkerSelectedListener, final OnMarkerUnselectedListener onMarkerUnselectedListener,
            final OnSelectedMarkerClickedListener onSelectedMarkerClickedListener) {
        removeAllMarkers();

        for (ModelWayPoint wp : waypoints) {
            addMarkerInternal(new GeoCoordinate(wp.latitude, wp.longitude), wp.address, null, resourceId, selectedResourceId, true, zIndex, onMarkerSelectedListener,
                    onMarkerUnselectedListener, onSelectedMarkerClickedListener);
        }
    }

    /**
     * Clears all map objects and shows only this POI's marker.
     */
    public void setMarker(final ModelPOI poi, final int resourceId, final int resourceIdSelected, final int zIndex,
    		final OnMarkerSelectedListener onMarkerSelectedListener, final OnMarkerUnselectedListener onMarkerUnselectedListener,
                 final OnSelectedMarkerClickedListener onSelectedMarkerClickedListener) {
        removeAllMarkers();
        addMarker(poi, resourceId, resourceIdSelected, zIndex, onMarkerSelectedListener, onMarkerUnselectedListener, onSelectedMarkerClickedListener);
    }
    /**
     * POIs without a location get no marker. The short name becomes the bold title and the address
     * label the description, with newlines that createInfoView turns into line breaks.
     */
    public void addMarker(final ModelPOI poi, final int resourceId, final int resourceIdSelected, final int zIndex,
    		final OnMarkerSelectedListener onMarkerSelectedListener, final OnMarkerUnselectedListener onMarkerUnselectedListener,
                 final OnSelectedMarkerClickedListener onSelectedMarkerClickedListener) {
        final ModelLocation location = poi.location;
        if (location != null) {
            final GeoCoordinate mapLocation = new GeoCoordinate(location.latitude, location.longitude);
            final String title = poi.shortName;
            final String description = location.toWayPoint().getAddressLabel("\n");
            addMarkerInternal(mapLocation, description, title, resourceId, resourceIdSelected, true, zIndex, onMarkerSelectedListener, onMarkerUnselectedListener,
                    onSelectedMarkerClickedListener);
        }
    }
    /**
     * Clears all map objects and shows only this location's marker.
     */
    public void setMarker(final ModelLocation location, final int resourceId, final int resourceIdSelected, final int zIndex,
    		final OnMarkerSelectedListener onMarkerSelectedListener, final OnMarkerUnselectedListener onMarkerUnselectedListener,
                 final OnSelectedMarkerClickedListener onSelectedMarkerClickedListener) {
        removeAllMarkers();
        addMarker(location, resourceId, resourceIdSelected, zIndex, onMarkerSelectedListener, onMarkerUnselectedListener, onSelectedMarkerClickedListener);
    }
    /**
     * Uses the location's label as the description and no title. The info box therefore shows only
     * the label.
     */
    public void addMarker(final ModelLocation location, final int resourceId, final int resourceIdSelected, final int zIndex,
    		final OnMarkerSelectedListener onMarkerSelectedListener, final OnMarkerUnselectedListener onMarkerUnselectedListener,
                 final OnSelectedMarkerClickedListener onSelectedMarkerClickedListener) {
        final GeoCoordinate mapLocation = new GeoCoordinate(location.latitude, location.longitude);
        final String title = null;
        final String description = location.label;
        addMarkerInternal(mapLocation, description, title, resourceId, resourceIdSelected, true, zIndex, onMarkerSelectedListener, onMarkerUnselectedListener,
                onSelectedMarkerClickedListener);
    }

    // Removes all markers from map-view.
    private void removeAllMarkers() {
        // Takes every object in the three sets off the map, route lines included, then removes
        // every info box, then clears the sets and the listener and icon maps. The bookkeeping is
        // cleared even when mMap is null. mMarkerOverlay is emptied through
        // removeExistingInfoView.
        if (mMap != null) {
            for (MapObject mo : mPermanentMapObjects) {
                mMap.removeMapObject(mo);
            }
            for (MapObject mo : mTemporaryMapObjects) {
                mMap.removeMapObject(mo);
            }
            for (MapObject mo : mDynamicMapObjects) {
                mMap.removeMapObject(mo);
            }
        }
        for (MapMarker marker : mMarkerOverlay.keySet()) {
            removeExistingInfoView(marker);
        }
        mPermanentMapObjects.clear();
        mTemporaryMapObjects.clear();
        mDynamicMapObjects.clear();

        mOnMarkerSelectedListener.clear();
        mOnMarkerUnselectedListener.clear();
        mOnSelectedMarkerClickedListener.clear();
        mMarkerNotSelectedResources.clear();
        mMarkerSelectedResources.clear();
    }

    // Removes selected marker from map-view.
    private void removeMarker(final MapObject mapObject) {
        // Removes one object from the map and from every set and map that may hold it. For a
        // marker this includes its info box.
        if (mMap != null) {
            mMap.removeMapObject(mapObject);
        }
        mPermanentMapObjects.remove(mapObject);
        mTemporaryMapObjects.remove(mapObject);
        mDynamicMapObjects.remove(mapObject);
        if (mapObject instanceof MapMarker) {
            removeExistingInfoView((MapMarker) mapObject);
        }

        mOnMarkerSelectedListener.remove(mapObject);
        mOnMarkerUnselectedListener.remove(mapObject);
        mOnSelectedMarkerClickedListener.remove(mapObject);
        mMarkerNotSelectedResources.remove(mapObject);
        mMarkerSelectedResources.remove(mapObject);
    }

    // Adds a marker on map-view.
    private MapMarker addMarkerInternal(final GeoCoordinate mapLocation, final String description, final String title, final int resourceId,
            final int resourceIdIfSelected, final boolean isPermanent, final int position, final OnMarkerSelectedListener onMarkerSelectedListener,
            final OnMarkerUnselectedListener onMarkerUnselectedListener, final OnSelectedMarkerClickedListener onSelectedMarkerClickedListener) {
        // Returns null and records nothing while the map does not exist. The anchor is the bottom
        // centre of the icon: a 40×60 px image gets anchor (20, 60), so the pin's tip sits on the
        // coordinate.
        MapMarker result = null;

        if (mMap != null) {
            Image img = new Image();
            // If the resource cannot be loaded, the error is logged and the marker is still added
            // with an empty image.
            try {
                img.setImageResource(resourceId);
            } catch (IOException e) {
                Logger.e(getClass(), "Error while loading marker image.", e);
            }

            result = new MapMarker(mapLocation, img);
            result.setOverlayType(MapOverlayType.POI_OVERLAY);
            result.setZIndex(position);
            result.setAnchorPoint(new PointF(img.getWidth() / 2.0f, img.getHeight()));

            if (title != null) {
                result.setTitle(title);
            }
            if (description != null) {
                result.setDescription(description);
            }

            // Only non-permanent markers land in the temporary set, which is cleared on the next
            // map selection.
            if (isPermanent) {
                mPermanentMapObjects.add(result);
            } else {
                mTemporaryMapObjects.add(result);
            }
            mMap.addMapObject(result);
            // Null listeners are skipped because the concurrent maps reject null values. The two
            // icon ids are always stored, since they are plain ints.
            if (onMarkerSelectedListener != null) {
                mOnMarkerSelectedListener.put(result, onMarkerSelectedListener);
            }
            if (onMarkerUnselectedListener != null) {
                mOnMarkerUnselectedListener.put(result, onMarkerUnselectedListener);
            }
            if (onSelectedMarkerClickedListener != null) {
                mOnSelectedMarkerClickedListener.put(result, onSelectedMarkerClickedListener);
            }
            mMarkerNotSelectedResources.put(result, resourceId);
            mMarkerSelectedResources.put(result, resourceIdIfSelected);
        }

        return result;
    }

    // Adds a marker with a bitmap image on map-view.
    private MapMarker addDynamikMarker(final GeoCoordinate mapLocation, final String description, final String title, final Bitmap bitmap,
            final OnMarkerSelectedListener onMarkerSelectedListener, final OnMarkerUnselectedListener onMarkerUnselectedListener,
            final OnSelectedMarkerClickedListener onSelectedMarkerClickedListener) {
        // Like addMarkerInternal but with a bitmap icon, no z-index and no icon resources. The
        // marker always goes into mDynamicMapObjects, so updateRealTimePositions can replace all
        // of these markers at once.
        MapMarker result = null;

        if (mMap != null) {
            Image img = new Image();
            img.setBitmap(bitmap);

            result = new MapMarker(mapLocation, img);
            result.setOverlayType(MapOverlayType.POI_OVERLAY);
            result.setAnchorPoint(new PointF(img.getWidth() / 2.0f, img.getHeight()));

            if (title != null) {
                result.setTitle(title);
            }
            if (description != null) {
                result.setDescription(description);
            }

            mDynamicMapObjects.add(result);
            mMap.addMapObject(result);
            if (onMarkerSelectedListener != null) {
                mOnMarkerSelectedListener.put(result, onMarkerSelectedListener);
            }
            if (onMarkerUnselectedListener != null) {
                mOnMarkerUnselectedListener.put(result, onMarkerUnselectedListener);
            }
            if (onSelectedMarkerClickedListener != null) {
                mOnSelectedMarkerClickedListener.put(result, onSelectedMarkerClickedListener);
            }
        }

        return result;
    }

    /**
     * Selecting closes and reopens the marker's info box at its current position; unselecting only
     * closes it. The icon is reloaded only when an id is recorded, which is never the case for
     * dynamic markers.
     */
    private void updateMarkerImage(final MapMarker marker, final boolean selected) {
        try {
            Integer resId;
            if (selected == true) {
                resId = mMarkerSelectedResources.get(marker);
                removeExistingInfoView(marker);
                addMapOverlayForInfoView(marker);
            } else {
                resId = mMarkerNotSelectedResources.get(marker);
                removeExistingInfoView(marker);
            }
            if (resId != null) {
                Image img = new Image();
                img.setImageResource(resId);
                marker.setIcon(img);
            }
        } catch (IOException e) {
            Logger.e(getClass(), "Error while loading marker image.", e);
        }
    }

    /**
     * The map entry is always dropped. The overlay is taken off the map only when the map exists.
     */
    private void removeExistingInfoView(final MapMarker marker) {
        final MapOverlay overlay = mMarkerOverlay.remove(marker);
        if (overlay != null && mMap != null) {
            mMap.removeMapOverlay(overlay);
        }
    }

    /**
     * Builds the info view, projects the marker to screen pixels, moves that point down by
     * getPixelForDimension(30f) and converts it back to a geo anchor. For example, if that gives
     * 60 px, a marker at pixel (300, 400) gets its box anchored at the geo point under (300, 460).
     * Returns null and records nothing when there is no text to show.
     */
    private MapOverlay addMapOverlayForInfoView(final MapMarker marker) {
        MapOverlay result = null;

        // create the infobox
        View view1 = createInfoView(marker);

        if (view1 != null && mMap != null) {
            Map.PixelResult pixelObject = mMap.projectToPixel(marker.getCoordinate());
            PointF pixelObjectF = pixelObject.getResult();

            // define offset position related to the marker position
            pixelObjectF.offset(0, Misc.getPixelForDimension(mMapActivity, 30f));

            // translate the result into geo coordinate system for MapOverlay reference parameter
            GeoCoordinate geoOverlayMap = mMap.pixelToGeo(pixelObject.getResult());

            // create the MapOverlay
            result = new MapOverlay(view1, geoOverlayMap);

            // remember the infobox
            mMarkerOverlay.put(marker, result);

            // add the infobox on the map
            mMap.addMapOverlay(result);
        }

        return result;
    }

    /**
     * Puts the title, wrapped in [b] tags, above the description, whose newlines are replaced by
     * [br/]; both are markup for the app's own TextView class. Returns null when both are null or
     * empty, so such markers never get an info box.
     */
    private View createInfoView(final MapMarker marker) {
        TextView textView1 = null;
        TextView textView2 = null;
        LinearLayout linearLayout;

        final String title = marker.getTitle();
        if (title != null && !"".equals(title)) {
            textView1 = new TextView(mMapActivity);
            textView1.setGravity(Gravity.CENTER);
            textView1.setText("[b]" + title + "[/b]");
        }
        final String decription = marker.getDescription();
        if (decription != null && !"".equals(decription)) {
            textView2 = new TextView(mMapActivity);
            textView2.setGravity(Gravity.CENTER);
            textView2.setText(decription.replace("\n", "[br/]"));
        }
        if (textView1 == null && textView2 == null) {
            linearLayout = null;
        } else {
            linearLayout = new LinearLayout(mMapActivity);
            linearLayout.setOrientation(LinearLayout.VERTICAL);

            int padding_in_dp = 5; // 5 dp
            int padding_in_px = (int) Misc.getPixelForDimension(mMapActivity, padding_in_dp);
            
            linearLayout.setPadding(padding_in_px, padding_in_px, padding_in_px, padding_in_px);
            
            // Same bright colour as the closed settings button, so boxes stand out from the map.
            int mColor = mMapActivity.getResources().getColor(R.color.bright);
            linearLayout.setBackgroundColor(mColor);

            // add information to the infobox
            if (textView1 != null) {
                linearLayout.addView(textView1);
            }
            if (textView2 != null) {
                linearLayout.addView(textView2);
            }
        }
        return (View) linearLayout;
    }

    /**
     * Runs without animation and fits both permanent and dynamic markers when no route box is set.
     */
    public void zoomAndCenterMap() {
        zoomAndCenterMap(false, Map.Animation.NONE);
    }

    /**
     * First resets rotation and tilt. A stored route box wins. Otherwise it gathers the markers
     * (permanent ones only when onlyDynamicMapObjects is false, dynamic ones always), centres on a
     * single marker or fits several, and does nothing with none.
     */
    private synchronized void zoomAndCenterMap(final boolean onlyDynamicMapObjects, final Animation animation) {
        if (mMap != null) {
            // reset
            mMap.setOrientation(0, Animation.NONE);
            mMap.setTilt(0, Animation.NONE);

            if (mGeoBoundingBox != null) {
                // taking the previously set bbox from a route, if available
                mMap.zoomTo(mGeoBoundingBox, animation, Map.MOVE_PRESERVE_ORIENTATION);
            } else {
                // use the supplied points and fit the map view around
                final List<MapObject> mapObjects = new ArrayList<MapObject>();
                if (!onlyDynamicMapObjects) {
                    for (MapObject mo : mPermanentMapObjects) {
                        if (mo instanceof MapMarker) {
                            mapObjects.add(mo);
                        }
                    }
                }
                for (MapObject mo : mDynamicMapObjects) {
                    if (mo instanceof MapMarker) {
                        mapObjects.add(mo);
                    }
                }

                switch (mapObjects.size()) {
                    case 0:
                        // nothing
                        break;
                    case 1:
                        // only one marker to show
                        final MapMarker marker = (MapMarker) mapObjects.get(0);
                        mMap.setCenter(marker.getCoordinate(), animation);
                        // Zooms three quarters of the way from minimum to maximum zoom. With a
                        // minimum of 0 and a maximum of 20 that is 20 − 20/4 = 15. The 4D keeps
                        // the division in floating point.
                        mMap.setZoomLevel((mMap.getMaxZoomLevel() - (mMap.getMaxZoomLevel() - mMap.getMinZoomLevel()) / 4D));
                        break;
                    default:
                        // more than one object to show
                        mMap.zoomTo(getGeoBoundingBox(mapObjects), animation, Map.MOVE_PRESERVE_ORIENTATION);
                        break;
                }
            }
        }
    }
    
    /**
     * Draws the route as straight dashed lines, one per run of equal transport type, each coloured
     * by that run's type. The waypoint where the type changes ends the old line and starts the new
     * one, so the lines join. For example, car A, car B, walk C, walk D give a car line A-B-C and
     * a walking line C-D. Needs an initialized map, since the lines are added to mMap without a
     * check.
     */
    public void setMapPolyline(final List<ModelWayPoint> routeWaypoints){
    	if(MAP_START_ROUTE_RENDERING_RUNNABLE != null){
    		MAP_START_ROUTE_RENDERING_RUNNABLE.run();
    	}
    	
        removeAllMarkers();
        
        List<MapPolyline> polyLines = new ArrayList<MapPolyline>();
        GeoBoundingBox bBox = null;
        GeoPolyline geoPolyline = new GeoPolyline();
        C.TransportType previousTransportType = null;
        for(ModelWayPoint wp : routeWaypoints){
        	// A null type on a waypoint differs from any earlier type, so it also starts a new
        	// line.
        	if(previousTransportType != null && !previousTransportType.equals(wp.transportType)){
        		geoPolyline.add(new GeoCoordinate(wp.latitude, wp.longitude));
        		bBox = mergeBoundingBox(bBox, geoPolyline);
        		polyLines.add(createMapPolyLine(geoPolyline, ModelSection.getColorResId(previousTransportType)));
        		geoPolyline = new GeoPolyline();
        	}
        	previousTransportType = wp.transportType;
        	geoPolyline.add(new GeoCoordinate(wp.latitude, wp.longitude));
            // Each waypoint of a known type also gets its marker, drawn above the lines.
            addMarker(wp);
        }
        // When every type is null or the list is empty, the last line is drawn in the car colour.
        if(previousTransportType == null){
        	previousTransportType = C.TransportType.car;
        }
        // A lone final point cannot form a line and is dropped. This happens when the type changes
        // on the last waypoint; that point is still marked.
        if(geoPolyline.getNumberOfPoints() > 1){
        	bBox = mergeBoundingBox(bBox, geoPolyline);
        	polyLines.add(createMapPolyLine(geoPolyline, ModelSection.getColorResId(previousTransportType)));
        }

        for(MapPolyline pl : polyLines){
        	mPermanentMapObjects.add(pl);
            mMap.addMapObject(pl);
        }
        
        // Can become null when no line had two points; zoomAndCenterMap then falls back to the
        // markers.
        mGeoBoundingBox = bBox;
        zoomAndCenterMap();
        
        if(MAP_END_ROUTE_RENDERING_RUNNABLE != null){
    		MAP_END_ROUTE_RENDERING_RUNNABLE.run();
    	}
    }
    
    /**
     * Dashes of 60 on and 20 off. The route z-index keeps the line below every marker, and the
     * road overlay type sets its layer on the map.
     */
    private MapPolyline createMapPolyLine(GeoPolyline geoPolyline, int colorResId){
    	MapPolyline polyLine = new MapPolyline(geoPolyline);
        polyLine.setLineColor(mMapActivity.getResources().getColor(colorResId));
        polyLine.setLineWidth(10);
        polyLine.setOverlayType(MapOverlayType.ROAD_OVERLAY);
        // add dash line
        polyLine.setDashPrimaryLength(60);
        polyLine.setDashSecondaryLength(20);
        polyLine.setDashEnabled(true);
        polyLine.setZIndex(Z_INDEX_VALUE_ROUTE);
        
        return polyLine;
    }
    
    /**
     * Returns the union of the box so far and the line's box. A null box takes the line's box, and
     * a null line or line box leaves the box as it was.
     */
    private GeoBoundingBox mergeBoundingBox(GeoBoundingBox boundingBox, GeoPolyline polyLine){
    	if(polyLine != null){
    		GeoBoundingBox lineBox = polyLine.getBoundingBox();
    		if(lineBox != null){
    			if(boundingBox == null){
    				boundingBox = lineBox;
    			} else {
    				boundingBox = boundingBox.merge(lineBox);
    			}
    		}
    	}
    	return boundingBox;
    }

    /**
     * Pairs a route plan with its resolved transport type (null already replaced by car), which
     * picks the drawing colour later.
     */
    private class RoutePlanWrapper {
    	private RoutePlan routePlan;
    	private C.TransportType transportType;
    }
    
    /**
     * Splits the waypoints into one plan per run of equal transport type. On a change, the current
     * waypoint closes the old plan and opens the new one. Only the first plan gets startTime. For
     * example, car A, car B, walk C give a car plan A-B-C and a walking plan holding only C. An
     * empty list gives an empty result.
     */
    private List<RoutePlanWrapper> getRoutePlans(final List<ModelWayPoint> routeWaypoints, final Date startTime) {
    	List<RoutePlanWrapper> result = new ArrayList<RoutePlanWrapper>();
    	
    	RoutePlanWrapper routePlanWrapper = null;
    	C.TransportType previousTransportType = null;
        for (ModelWayPoint wp : routeWaypoints) { //Note: RoutePlan.addWaypoint() is used to create a 'multi-point' route, e.g. a car route with more than two points
        	if(routePlanWrapper == null){
        		routePlanWrapper = getRoutePlan(wp, startTime);
        	}
        	if(previousTransportType != null && !previousTransportType.equals(wp.transportType)){
        		// finish the last routePlan, add the current waypoint as first waypoint of the new transportType
        		routePlanWrapper.routePlan.addWaypoint(new RouteWaypoint(new GeoCoordinate(wp.latitude, wp.longitude)));
        		result.add(routePlanWrapper);
        		// Later plans get no start time, so only the first plan can carry a departure
        		// time.
        		routePlanWrapper = getRoutePlan(wp, null);
        	}
        	previousTransportType = wp.transportType;
        	
        	routePlanWrapper.routePlan.addWaypoint(new RouteWaypoint(new GeoCoordinate(wp.latitude, wp.longitude)));
        }
        
        if(routePlanWrapper != null){
        	result.add(routePlanWrapper);
        }
        
        return result;
    }
    
    /**
     * Every plan asks for the fastest route. Walking maps to pedestrian mode. Tram, subway, rail
     * and other map to public transport. Car and any remaining type map to car. A departure time
     * is set only for car plans that get a start time.
     */
    private RoutePlanWrapper getRoutePlan(ModelWayPoint wp, Date startTime){
        RoutePlan routePlan = new RoutePlan();
        C.TransportType type = wp.transportType;
        if (type == null) {
            // if no transport type is given for the waypoint, default to car
            type = C.TransportType.car;
        }

        RouteOptions routeOptions = new RouteOptions();
        if (startTime != null && type == C.TransportType.car) { // the departure time is only set for car routes
            routeOptions.setTime(startTime, RouteOptions.TimeType.DEPARTURE);
        }
        routeOptions.setRouteType(RouteOptions.Type.FASTEST);
        switch (type) {
            case walking:
                routeOptions.setTransportMode(RouteOptions.TransportMode.PEDESTRIAN);
                break;
            case tram:
            case subway:
            case rail:
            case other:
                routeOptions.setTransportMode(RouteOptions.TransportMode.PUBLIC_TRANSPORT);
                break;
            default:
                routeOptions.setTransportMode(RouteOptions.TransportMode.CAR);
                break;
        }
        routePlan.setRouteOptions(routeOptions);
        
        RoutePlanWrapper result = new RoutePlanWrapper();
        result.routePlan = routePlan;
        result.transportType = type;
        return result;
    }

    /**
     * Adds the waypoint markers and fits their straight-line box at once, then handles each plan.
     * Car and pedestrian plans are routed asynchronously and drawn as routes when results arrive.
     * Public transport plans are drawn at once as dashed straight lines. The end hook runs before
     * the asynchronous routes have arrived.
     */
    public void setRoute(final List<ModelWayPoint> routeWaypoints, final Date startTime) {
    	if(MAP_START_ROUTE_RENDERING_RUNNABLE != null){
    		MAP_START_ROUTE_RENDERING_RUNNABLE.run();
    	}
    	
        removeAllMarkers();

        // display marker
        GeoPolyline gpl = new GeoPolyline();
        for (ModelWayPoint wp : routeWaypoints) {
            // add to the geo-polyline
            gpl.add(new GeoCoordinate(wp.latitude, wp.longitude));
            addMarker(wp);
        }

        // The box comes from the raw waypoints, not from the calculated routes.
        mGeoBoundingBox = gpl.getBoundingBox();
        zoomAndCenterMap();

        List<RoutePlanWrapper> routePlanWrappers = getRoutePlans(routeWaypoints, startTime);

        for(int i = 0; i < routePlanWrappers.size(); i++){
        	final RoutePlanWrapper routePlanWrapper = routePlanWrappers.get(i);
        	final RoutePlan routePlan = routePlanWrapper.routePlan;
        	RouteOptions.TransportMode transportMode = routePlan.getRouteOptions().getTransportMode();
            // A plan with one waypoint has the same start and end.
            final RouteWaypoint start = routePlan.getWaypoint(0);
            final RouteWaypoint end = routePlan.getWaypoint(routePlan.getWaypointCount()-1);
            if (transportMode == RouteOptions.TransportMode.CAR || transportMode == RouteOptions.TransportMode.PEDESTRIAN) {
	            CoreRouter coreRouter = new CoreRouter();
	            DynamicPenalty dp = new DynamicPenalty();
	            dp.setTrafficPenaltyMode(Route.TrafficPenaltyMode.OPTIMAL);
	            coreRouter.setDynamicPenalty(dp);
	            coreRouter.calculateRoute(routePlanWrapper.routePlan,
	                    new CoreRouter.Listener() {

	                        @Override
	                        public void onCalculateRouteFinished(List<RouteResult> routeResult, RoutingError error) {

	                            // If the route was calculated successfully
	                            if (error == RoutingError.NONE && routeResult.get(0).getRoute() != null) {

	                                Route route = routeResult.get(0).getRoute();
	                                MapRoute mapRoute = new MapRoute(route);
	                                int colorResId = ModelSection.getColorResId(routePlanWrapper.transportType);
	                                mapRoute.setColor(mMapActivity.getResources().getColor(colorResId));
	                                mapRoute.setTrafficEnabled(true);
	                                mapRoute.setZIndex(Z_INDEX_VALUE_ROUTE);
	                                mapRoute.setOverlayType(MapOverlayType.ROAD_OVERLAY);
	                                // Stored as permanent, so removeAllMarkers also takes the
	                                // route off the map.
	                                mPermanentMapObjects.add(mapRoute);       
	                                mMap.addMapObject(mapRoute);

	                                GeoBoundingBox gbb = route.getBoundingBox();
	                                
	                                
	                                // The calculated geometry can start and end away from the
	                                // typed waypoints. Short straight lines join each typed end to
	                                // the route, so the drawing reaches the markers.
	                                List<GeoCoordinate> routeGeometry = route.getRouteGeometry();
	                                createMapPolyLine(start.getOriginalPosition(), routeGeometry.get(0), colorResId);
	                                createMapPolyLine(routeGeometry.get(routeGeometry.size()-1), end.getOriginalPosition(), colorResId);
	                            }
	                        }

	                        @Override
	                        public void onProgress(int percentage) {
	                        }
	                    });
            } else {
            	// Public transport plans are not routed. They get one dashed line through all of
            	// the plan's waypoints.
            	GeoPolyline geoPolyline = new GeoPolyline();
                for(int j = 0; j < routePlan.getWaypointCount(); j++){
                	geoPolyline.add(routePlan.getWaypoint(j).getOriginalPosition());
                }
                MapPolyline mapPolyLine = createMapPolyLine(geoPolyline, ModelSection.getColorResId(routePlanWrapper.transportType));
            	mPermanentMapObjects.add(mapPolyLine);
                mMap.addMapObject(mapPolyLine);
            }
        }
        if(MAP_END_ROUTE_RENDERING_RUNNABLE != null){
        	MAP_END_ROUTE_RENDERING_RUNNABLE.run();
    	}
    }
    
    /**
     * Builds a two-point dashed line and adds it to the map as a permanent object. It needs an
     * initialized map, because mMap is not checked.
     */
    private GeoPolyline createMapPolyLine(GeoCoordinate start, GeoCoordinate end, int colorResId){
    	GeoPolyline geoPolyline = new GeoPolyline();
        geoPolyline.add(start);
        geoPolyline.add(end);
        MapPolyline mapPolyLine = createMapPolyLine(geoPolyline, colorResId);
        mPermanentMapObjects.add(mapPolyLine);
        mMap.addMapObject(mapPolyLine);
        return geoPolyline;
    }


    /**
     * Updates the realtime positions of the given participants on the map
     *
     * @param modelUserCurrent
     *            user who is not shown on the map, may be null
     * @param participants
     *            users whose recent realtime positions are shown
     */
    public void updateRealTimePositions(final ModelUser modelUserCurrent, final List<ModelUser> participants) {
        // Replaces all position markers. For each other participant with a recent position, it
        // renders the photo above a pin into a bitmap and adds that bitmap as a dynamic marker.
        // Only when the dynamic set was empty on entry does it zoom, with a bow animation, to just
        // these markers.
        ContentProvider cp = AppGlobal._contentProvider;
        boolean isFirstCall = mDynamicMapObjects.isEmpty();

        for (MapObject mo : mDynamicMapObjects) {
            mMap.removeMapObject(mo);
            if (mo instanceof MapMarker) {
                removeExistingInfoView((MapMarker) mo);
            }
        }
        mDynamicMapObjects.clear();

        for (final ModelUser participant : participants) {
            // With a null current user, every participant is shown.
            if (modelUserCurrent != null && modelUserCurrent.id == participant.id) {
                // ignore current user
                continue;
            }

            ModelLocation location = participant.realtimePosition;
            if (location == null) {
                // no known position
                continue;
            }

            // skip too old realtime data
            if (!Misc.isRecordDateRecent(participant.realtimeRecordDate)) {
                continue;
            }

            // get user image
            int widthInPx = Math.round(Misc.getPixelForDimension(mMapActivity, 40f));
            Drawable userImage = cp.getUserImage(mMapActivity, participant, widthInPx, null, null);

            final LinearLayout userImageWithMarker = new LinearLayout(mMapActivity);
            userImageWithMarker.setOrientation(LinearLayout.VERTICAL);
            // The drawing cache turns the layout into the bitmap used as the marker icon.
            userImageWithMarker.setDrawingCacheEnabled(true);

            final ScalingImageView userImageView = new ScalingImageView(mMapActivity);
            userImageView.setImageDrawable(userImage);

            int mColor = mMapActivity.getResources().getColor(R.color.bright);
            userImageView.setBackgroundColor(mColor);

            LinearLayout.LayoutParams params1 = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            params1.gravity = Gravity.CENTER;
            params1.width = widthInPx;
            userImageView.setLayoutParams(params1);
            userImageWithMarker.addView(userImageView);

            final ImageView userMarkerView = new ImageView(mMapActivity);
            userMarkerView.setImageResource(R.drawable.user_image_marker);
            LinearLayout.LayoutParams params2 = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            params2.gravity = Gravity.CENTER;
            userMarkerView.setLayoutParams(params2);
            userImageWithMarker.addView(userMarkerView);

            // The layout is never attached to a window. It is measured without limits and laid out
            // by hand at its natural size, or the drawing cache would have no size to draw.
            userImageWithMarker.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
            userImageWithMarker.layout(0, 0, userImageWithMarker.getMeasuredWidth(), userImageWithMarker.getMeasuredHeight());

            userImageWithMarker.buildDrawingCache();
            Bitmap b = userImageWithMarker.getDrawingCache();

            // getDrawingCache returns null when the view cannot be drawn, for example at zero
            // size; that participant then gets no marker.
            if (b != null) {

                final GeoCoordinate mapLocation = new GeoCoordinate(location.latitude, location.longitude);
                final String title = null;
                final String description = participant.getFullName();
                final OnMarkerSelectedListener onMarkerSelectedListener = null;
                final OnMarkerUnselectedListener onMarkerUnselectedListener = null;
                // Only a tap on a marker whose info box is open opens the profile. The first tap
                // just opens the box with the participant's name.
                final OnSelectedMarkerClickedListener onSelectedMarkerClickedListener = new OnSelectedMarkerClickedListener() {
                    @Override
                    public void onSelectedMarkerClicked() {
                        // get all needed data
                        Intent intent = ActivityHelper.createIntent(mMapActivity, UserInfoActivity.class);
                        String left = mMapActivity.getString(R.string.ab_title_profile);
                        String center = null;
                        // Title texts for the profile screen's action bar; the centre title is
                        // left empty.
                        intent.putExtra("LEFT", left);
                        intent.putExtra("CENTER", center);

                        intent.putExtra("EXTRA_USER", participant);

                        mMapActivity.startActivity(intent);

                        ActivityHelper.trackEvent(mMapActivity, "User", "show_details", "from_map");
                    }
                };

                addDynamikMarker(mapLocation, description, title, b, onMarkerSelectedListener, onMarkerUnselectedListener,
                        onSelectedMarkerClickedListener);
            }
        }

        // Later calls keep the user's current view instead of zooming again.
        if (isFirstCall) {
            zoomAndCenterMap(true, Animation.BOW);
        }
    }

    /**
     * Picks the icon and z-index by waypoint type. Other types get no marker, and null is
     * returned. All marked types share the same selected icon.
     */
    private MapMarker addMarker(final ModelWayPoint wp) {
        MapMarker result = null;

        Integer mResId = null;
        int zIndex = 0;

        switch (wp.type) {
            case origin:
                mResId = R.drawable.location_origin;
                zIndex = TwoGoMap.Z_INDEX_VALUE_ORIGIN;
                break;
            case destination:
                mResId = R.drawable.location_destination;
                zIndex = TwoGoMap.Z_INDEX_VALUE_DESTINATION;
                break;
            case explicit:
                mResId = R.drawable.location_explicit;
                zIndex = TwoGoMap.Z_INDEX_VALUE_LOCATION_EXPLICIT;
                break;
            case stop:
                mResId = R.drawable.location_waypoint;
                zIndex = TwoGoMap.Z_INDEX_VALUE_LOCATION_WAYPOINT;
                break;
            default:
                break;
        }

        if (mResId != null) {
            final String title = null;
            final int resourceId = mResId;
            final int resourceIdSelected = R.drawable.location_selected;
            final boolean isPermanent = true;
            final int position = zIndex;
            final OnMarkerSelectedListener onMarkerSelectedListener = null;
            final OnMarkerUnselectedListener onMarkerUnselectedListener = null;
            OnSelectedMarkerClickedListener onMarkerClickedListener = null;

            // A label equal to the separator alone means the address is empty. Then the marker
            // gets no description, so no info box, and no click action.
            String desc = wp.getAddressLabel("\n");
            if (!"\n".equals(desc)) {
                onMarkerClickedListener = new OnSelectedMarkerClickedListener() {
                    @Override
                    public void onSelectedMarkerClicked() {
                        // A null intent, meaning no directions available, leaves the tap without
                        // effect.
                        Intent intent = Misc.getDirectionsIntent(mMapActivity, wp.getLocation());

                        if (intent != null) {
                            mMapActivity.setPausedForExternalContent();
                            mMapActivity.startActivity(intent);
                            ActivityHelper.trackEvent(mMapActivity, "Route", "open_geo_location", "from_map_" + wp.type);
                        }
                    }
                };
            } else {
                desc = null;
            }
            result = addMarkerInternal(new GeoCoordinate(wp.latitude, wp.longitude), desc, title, resourceId, resourceIdSelected, isPermanent, position,
                    onMarkerSelectedListener, onMarkerUnselectedListener, onMarkerClickedListener);
        }

        return result;
    }

    /**
     * Handles taps, long presses and marker selection on the map.
     */
    private MapGesture.OnGestureListener mOnGestureListener = new MapGesture.OnGestureListener() {
        @Override
        public void onPanStart() {
        }

        @Override
        public void onPanEnd() {
        }

        @Override
        public void onMultiFingerManipulationStart() {
        }

        @Override
        public void onMultiFingerManipulationEnd() {
        }

        @Override
        public boolean onMapObjectsSelected(final List<ViewObject> objects) {
            // Called with the objects under a tap. It hides all info boxes, narrows the list to
            // the object closest to the last tap, selects the tapped marker and deselects the
            // rest, then fires exactly one listener or an address lookup. Always returns false.
            if (objects != null) {
                // The overlays only leave the map. Their entries stay in mMarkerOverlay, so the
                // loops below can tell a marker whose box was open.
                for (MapOverlay overlayMarker : mMarkerOverlay.values()) {
                    mMap.removeMapOverlay(overlayMarker);
                }

                MapCartoMarker selectedMapCartuMarker = null;
                TransitStopObject selectedTransitObject = null;
                ViewObject closestObject = null;
                double distance = Double.MAX_VALUE;
                // Without a stored tap position no closest object is picked, and all objects stay
                // in the list.
                if (mLastTapCoordinates != null) {
                    for (ViewObject obj : objects) {

                        // A tapped traffic event shows its text as a long toast, whatever is
                        // picked afterwards.
                        if (obj.getBaseType() == ViewObject.Type.PROXY_OBJECT) {
                            // show the text of a tapped traffic event
                            MapProxyObject proxyObj = (MapProxyObject) obj;
                            if (proxyObj.getType() == MapProxyObject.Type.TRAFFIC_EVENT) {
                                TrafficEventObject trafficEventObj = (TrafficEventObject) proxyObj;
                                TrafficEvent trafficEvent = trafficEventObj.getTrafficEvent();
                                ToastManager.displayToastLong(mMapActivity, trafficEvent.getEventText(), true);
                            }
                        }

                        // Only markers, map labels and transit stops have a distance; other
                        // objects can never be the closest.
                        Double currentDistance = null;
                        if (obj instanceof MapMarker) {
                            final MapMarker obj2 = (MapMarker) obj;
                            currentDistance = obj2.getCoordinate().distanceTo(mLastTapCoordinates);
                        } else if (obj instanceof MapCartoMarker) {
                            // These two keep the last label or stop in the list, not necessarily
                            // the closest one. They are used only for an address lookup when no
                            // marker fired.
                            selectedMapCartuMarker = (MapCartoMarker) obj;
                            currentDistance = selectedMapCartuMarker.getLocation().getCoordinate().distanceTo(mLastTapCoordinates);
                        } else if (obj instanceof TransitStopObject) {
                            selectedTransitObject = (TransitStopObject) obj;
                            currentDistance = selectedTransitObject.getCoordinate().distanceTo(mLastTapCoordinates);
                        }
                        // For example, markers 50 m and 20 m from the tap leave only the 20 m one.
                        if (currentDistance != null && currentDistance < distance) {
                            closestObject = obj;
                            distance = currentDistance;
                        }
                    }
                }

                // Show only the closest object
                if (closestObject != null) {
                    // Leaves only the closest object, so the marker loops below find at most that
                    // one.
                    objects.clear();
                    objects.add(closestObject);
                }

                // Check if the selected objects are the current markers. Deselect every other marker
                OnMarkerSelectedListener onMarkerSelectedListener = null;
                OnSelectedMarkerClickedListener onSelectedMarkerClickedListener = null;
                // A tapped temporary marker takes its selected listener and clears the list, so
                // markers checked later count as not tapped. Every other temporary marker is
                // removed from the map and from the bookkeeping.
                for (MapObject mo : mTemporaryMapObjects) {
                    if (mo instanceof MapMarker) {
                        final MapMarker currMarker = (MapMarker) mo;
                        if (objects.contains(currMarker)) {
                            // check if there is a listener attached with the current object
                            objects.clear();
                            onMarkerSelectedListener = mOnMarkerSelectedListener.get(currMarker);
                        } else {
                            removeMarker(currMarker);
                        }
                    }
                }
                for (MapObject mo : mPermanentMapObjects) {
                    if (mo instanceof MapMarker) {
                        MapMarker currMarker = (MapMarker) mo;
                        if (objects.contains(currMarker)) {
                            // check if there is a listener attached with the current object
                            objects.clear();

                            // An info-box entry means the box was open before this tap, so this is
                            // a second tap and fires the clicked listener; a first tap fires the
                            // selected listener. updateMarkerImage then shows the selected icon
                            // and reopens the box.
                            if (mMarkerOverlay.get(currMarker) != null) {
                                onSelectedMarkerClickedListener = mOnSelectedMarkerClickedListener.get(currMarker);
                            } else {

                                onMarkerSelectedListener = mOnMarkerSelectedListener.get(currMarker);
                            }
                            updateMarkerImage(currMarker, true);
                        } else {
                            // Every permanent marker that was not tapped gets its normal icon and
                            // loses its box, and its unselected listener fires on each selection.
                            OnMarkerUnselectedListener onMarkerUnselectedListener = mOnMarkerUnselectedListener.get(currMarker);
                            updateMarkerImage(currMarker, false);
                            if (onMarkerUnselectedListener != null) {
                                onMarkerUnselectedListener.onMarkerUnselected();
                            }
                        }
                    }
                }
                for (MapObject mo : mDynamicMapObjects) {
                    if (mo instanceof MapMarker) {
                        MapMarker currMarker = (MapMarker) mo;
                        // Same rule as for permanent markers. Dynamic markers have no icon
                        // resources, so only their info box changes.
                        if (objects.contains(currMarker)) {
                            // check if there is a listener attached with the current object
                            objects.clear();

                            if (mMarkerOverlay.get(currMarker) != null) {
                                onSelectedMarkerClickedListener = mOnSelectedMarkerClickedListener.get(currMarker);
                            } else {

                                onMarkerSelectedListener = mOnMarkerSelectedListener.get(currMarker);
                            }
                            updateMarkerImage(currMarker, true);
                        } else {
                            OnMarkerUnselectedListener onMarkerUnselectedListener = mOnMarkerUnselectedListener.get(currMarker);
                            updateMarkerImage(currMarker, false);
                            if (onMarkerUnselectedListener != null) {
                                onMarkerUnselectedListener.onMarkerUnselected();
                            }
                        }
                    }
                }

                // Priority order: clicked listener, then selected listener, then an address
                // lookup. A transit stop is preferred over a map label for the lookup.
                if (onSelectedMarkerClickedListener != null) {
                    // clicking on the info-box triggers an event of the marker
                    onSelectedMarkerClickedListener.onSelectedMarkerClicked();
                } else {
                    if (onMarkerSelectedListener != null) {
                        onMarkerSelectedListener.onMarkerSelected();
                    } else {
                        // no marker was clicked. Try to resolve address
                        if (mOnAddressSelectedListener != null) {
                            if (selectedTransitObject != null) {
                                resolveGeoCoordinate(selectedTransitObject.getCoordinate(), mOnAddressSelectedListener);
                            } else if (selectedMapCartuMarker != null) {
                                resolveGeoCoordinate(selectedMapCartuMarker.getLocation().getCoordinate(), mOnAddressSelectedListener);
                            }
                        }
                    }
                }
            }
            return false;
        }

        @Override
        public boolean onTapEvent(final PointF p) {
            if (mMap != null) {
                // Stored for the closest-object pick in onMapObjectsSelected, which measures from
                // the last stored tap.
                mLastTapCoordinates = mMap.pixelToGeo(p);
            }

            return false;
        }

        @Override
        public boolean onDoubleTapEvent(final PointF p) {
            return false;
        }

        @Override
        public void onPinchLocked() {
        }

        @Override
        public boolean onPinchZoomEvent(final float scaleFactor, final PointF p) {
            return false;
        }

        @Override
        public void onRotateLocked() {
        }

        @Override
        public boolean onRotateEvent(final float rotateAngle) {
            return false;
        }

        @Override
        public boolean onTiltEvent(final float angle) {
            return false;
        }

        @Override
        public boolean onLongPressEvent(final PointF p) {
            // Looks up the address under a long press when a listener is set and the point maps to
            // a valid coordinate. Returns true only when a lookup was started.
            if (mOnAddressSelectedListener != null) {
                GeoCoordinate clickedCoordinate = mMap.pixelToGeo(p);
                if (clickedCoordinate != null && clickedCoordinate.isValid()) {
                    resolveGeoCoordinate(clickedCoordinate, mOnAddressSelectedListener);
                    return true;
                }
            }
            return false;
        }

        @Override
        public void onLongPressRelease() {
        }

        @Override
        public boolean onTwoFingerTapEvent(final PointF p) {
            return false;
        }
    };

    /**
     * Receives the scheme chosen with the view or day/night button, after it has been applied.
     */
    public interface OnMapSchemeChangedListener {
        public void onMapSchemeChanged(final String mapScheme);
    }

    /**
     * Puts all marker coordinates in a polyline to get their bounding box, then pads it by 48 px
     * on each side.
     */
    private GeoBoundingBox getGeoBoundingBox(List<MapObject> mapObjects) {
        GeoPolyline polyline = new GeoPolyline();
        for (MapObject mo : mapObjects) {
            if (mo instanceof MapMarker) {
                MapMarker m = (MapMarker) mo;
                polyline.add(m.getCoordinate());
            }
        }
        final GeoBoundingBox geoBoundingBox = polyline.getBoundingBox();
        return expandBoundingBox(geoBoundingBox);
    }

    /**
     * Works out degrees per pixel from the current screen corners and widens the box by 48 px
     * worth of degrees on every side. For example, a 480 px tall map spanning 0.96° of latitude
     * gives 0.002° per pixel, so 0.096° is added north and south; longitude is handled the same
     * way. It changes and returns the same box. The box stays unchanged when the map or box is
     * null or a corner cannot be projected.
     */
    private GeoBoundingBox expandBoundingBox(GeoBoundingBox geoBoundingBox) {
        // 1. get map dimensions in pixel
        if (mMap != null && geoBoundingBox != null) {
            int mapWidthInPixel = mMap.getWidth();
            int mapHeightInPixel = mMap.getHeight();
            GeoCoordinate mapTopLeft = mMap.pixelToGeo(new PointF(0f, 0f));
            GeoCoordinate mapBottomRight = mMap.pixelToGeo(new PointF(mapWidthInPixel, mapHeightInPixel));

            if (mapTopLeft != null && mapBottomRight != null) {
                // 2. get map size in GeoCoordinates
                final double mapHeightInLatDiff = mapTopLeft.getLatitude() - mapBottomRight.getLatitude();
                final double mapWidthInLonDiff = mapBottomRight.getLongitude() - mapTopLeft.getLongitude();

                // 3. get Pixels per GeoCoord

                final double padInPixel = 48; // padding around the bounding box in pixels
                final double heightInGeoAndPixels = mapHeightInLatDiff / mapHeightInPixel;
                final double padPixelPerLat = padInPixel * heightInGeoAndPixels;

                final double widthInGeoAndPixels = mapWidthInLonDiff / mapWidthInPixel;
                final double padPixelPerLon = padInPixel * widthInGeoAndPixels;

                // 5. calculate new values for bounding box
                GeoCoordinate boundingBoxTopLeft = geoBoundingBox.getTopLeft();
                GeoCoordinate boundingBoxBottomRight = geoBoundingBox.getBottomRight();

                boundingBoxTopLeft.setLatitude(boundingBoxTopLeft.getLatitude() + padPixelPerLat);
                boundingBoxTopLeft.setLongitude(boundingBoxTopLeft.getLongitude() - padPixelPerLon);

                boundingBoxBottomRight.setLatitude(boundingBoxBottomRight.getLatitude() - padPixelPerLat);
                boundingBoxBottomRight.setLongitude(boundingBoxBottomRight.getLongitude() + padPixelPerLon);

                // 6. reassign
                geoBoundingBox.setTopLeft(boundingBoxTopLeft);
                geoBoundingBox.setBottomRight(boundingBoxBottomRight);

            }
        }

        return geoBoundingBox;
    }

    /**
     * Receives the location found by reverse geocoding when the user taps the marker added for
     * that address.
     */
    public interface OnAddressSelectedListener {
        public void onAdressSelected(final ModelLocation loc);
    }

    /**
     * Fired on a first tap of a marker, or on any tap of a temporary address marker.
     */
    public interface OnMarkerSelectedListener {
        public void onMarkerSelected();
    }

    /**
     * Fired on each selection for every permanent or dynamic marker that was not the tapped one.
     */
    public interface OnMarkerUnselectedListener {
        public void onMarkerUnselected();
    }

    /**
     * Fired when a marker is tapped again while its info box is open.
     */
    public interface OnSelectedMarkerClickedListener {
        public void onSelectedMarkerClicked();
    }

}
