package com.sap.twogoandroid.activities;

import android.annotation.SuppressLint;
import android.os.Handler;
import android.view.View;

import com.sap.twogoandroid.R;
import com.sap.twogoandroid.widget.TwoGoMap;

/**
 * Activity supporting a 2go map
 */
@SuppressLint("Registered")
public abstract class TwoGoMapActivity extends TwoGoBaseActivity {

    // == MAP ACTIVITY MEMBER VARIABLES ===============================================================================================================

    // MAP
    protected transient TwoGoMap mMap;

    // MAP SPINNER
    private boolean mMapSpinnerActive = false;
    /**
     * These runnables are static, so they are shared by every map activity. The last setter wins,
     * and they outlive any single activity.
     */
    private static Runnable MAP_SPINNER_STARTED_RUNNABLE;
    private static Runnable MAP_SPINNER_STOPPED_RUNNABLE;
    
    /**
     * A no-argument Handler binds to the looper of the thread that constructs the activity.
     */
    private Handler handler = new Handler();

    // == CONSTRUCTORS ==================================================================================================================================

    protected TwoGoMapActivity() {
        super();
    }

    protected TwoGoMapActivity(boolean loginRequired, boolean closeOnLogout) {
        super(loginRequired, closeOnLogout);
    }
    
    // == MAP SPINNER METHODS =========================================================================================================================

   /**
    * Sets the runnable that will be executed when a map spinner has been started.
    * @param runnable the runnable to set.
    */
    public static void setMapSpinnerStartedRunnable(Runnable runnable) {
        MAP_SPINNER_STARTED_RUNNABLE = runnable;
    }

   /**
    * Sets the runnable that will be executed when a map spinner has been stopped.
    * @param runnable the runnable to set.
    */
    public static void setMapSpinnerStoppedRunnable(Runnable runnable) {
        MAP_SPINNER_STOPPED_RUNNABLE = runnable;
    }

   /**
    * Changes the state of the map spinner (visible / invisible)
    * @param active flag if spinner should be active or inactive
    */
    public void changeMapSpinnerState(boolean active) {
        // Ignored until the map exists and reports that it is initialised.
        if (mMap != null && mMap.isInitialized()) {
            changeMapSpinnerState(active, true);
        }
    }

   /**
    * Changes the state of the map spinner (visible / invisible)
    * @param active flag if spinner should be active or inactive
    * @param changeUIElements flag whether or not UI elements should be switched to invisible or visible
    */
    public void changeMapSpinnerState(boolean active, boolean changeUIElements) {
        View mapProgressSpinner = findViewById(R.id.map_view_progress_spinner);
        if (mapProgressSpinner != null) {
            // The callbacks fire only on a real transition of the flag.
            boolean startSpinner = !mMapSpinnerActive && active;
            boolean stopSpinner = mMapSpinnerActive && !active;
            // With changeUIElements false, only the flag changes and the view keeps its
            // visibility.
            if (changeUIElements) {
                mapProgressSpinner.setVisibility(active ? View.VISIBLE : View.GONE);
            }
            mMapSpinnerActive = active;
            if (startSpinner && MAP_SPINNER_STARTED_RUNNABLE != null) {
                MAP_SPINNER_STARTED_RUNNABLE.run();
            }
            if (stopSpinner && MAP_SPINNER_STOPPED_RUNNABLE != null) {
                MAP_SPINNER_STOPPED_RUNNABLE.run();
            }
        }

    }
    
    @Override
    protected void onPause() {
    	// This clears the flag and, if the spinner was running, fires the stop callback. The
    	// spinner view itself is left as it is.
    	changeMapSpinnerState(false, false);
    	super.onPause();
    }
    
    /**
     * The runnable is posted to this activity's handler and is not removed on pause.
     */
    public void postDelayed(Runnable runnable, int delayMillis){
    	handler.postDelayed(runnable, delayMillis);
    }

    @Override
    protected void onDestroy() {
    	handler.removeCallbacksAndMessages(null);
    	if (mMap != null) {
    		mMap.removeMapDataDownloadListener();
    	}
    	super.onDestroy();
    }
}
