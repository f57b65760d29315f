package com.sap.android.util.os;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.sap.android.util.logging.Logger;

import java.util.Objects;

/**
 * Collects location fixes for a limited time and hands the best one to a LocationResult.
 */
public class LocationUtil
{
    private static final long TWO_MINUTES = 2 * 60 * 1000;

    public static abstract class LocationResult
    {
        public abstract void gotLocation(Location location);
    }

    private final Context mContext;

    private final boolean mUseGps;

    private final long mTimeoutMillis;

    private Location mBestLocation;

    /**
     * The network provider is always asked; useGps adds the GPS provider.
     */
    public LocationUtil(Context context, boolean useGps, long timeoutMillis)
    {
        mContext = context;
        mUseGps = useGps;
        mTimeoutMillis = timeoutMillis;
    }

    /**
     * Starts from the last known fix and keeps every better fix that arrives within the timeout.
     * Then the updates stop and the result gets the best fix once, on the main thread. If there
     * is no fix at all, the result is not called.
     */
    public void start(final LocationResult result)
    {
        final LocationManager locationManager = (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);
        mBestLocation = getCurrentLocation(mContext);
        final LocationListener listener = new LocationListener()
        {
            @Override
            public void onLocationChanged(Location location)
            {
                if(isBetterLocation(location, mBestLocation))
                {
                    mBestLocation = location;
                }
            }

            @Override
            public void onStatusChanged(String provider, int status, Bundle extras)
            {
            }

            @Override
            public void onProviderEnabled(String provider)
            {
            }

            @Override
            public void onProviderDisabled(String provider)
            {
            }
        };
        String[] providers = mUseGps ? new String[] { LocationManager.NETWORK_PROVIDER, LocationManager.GPS_PROVIDER } : new String[] { LocationManager.NETWORK_PROVIDER };
        for(String provider : providers)
        {
            if(locationManager.isProviderEnabled(provider))
            {
                try
                {
                    locationManager.requestLocationUpdates(provider, 0, 0, listener, Looper.getMainLooper());
                }
                catch(SecurityException e)
                {
                    Logger.d(LocationUtil.class, "No permission to request location updates from " + provider + ".");
                }
            }
        }
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable()
        {
            @Override
            public void run()
            {
                locationManager.removeUpdates(listener);
                if(mBestLocation != null)
                {
                    result.gotLocation(mBestLocation);
                }
            }
        }, mTimeoutMillis);
    }

    /**
     * The best last known fix of all enabled providers, or null if there is none or the app may not
     * read the location.
     */
    public static Location getCurrentLocation(Context context)
    {
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        Location result = null;
        try
        {
            for(String provider : locationManager.getProviders(true))
            {
                Location location = locationManager.getLastKnownLocation(provider);
                if(location != null && isBetterLocation(location, result))
                {
                    result = location;
                }
            }
        }
        catch(SecurityException e)
        {
            Logger.d(LocationUtil.class, "No permission to read the location.");
        }
        return result;
    }

    /**
     * A fix more than two minutes newer wins and one more than two minutes older loses. Otherwise a
     * more accurate fix wins, and a newer one wins unless it is less accurate; from the same
     * provider it may be up to 200 m less accurate.
     */
    public static boolean isBetterLocation(Location location, Location currentBestLocation)
    {
        if(currentBestLocation == null)
        {
            return true;
        }
        long timeDelta = location.getTime() - currentBestLocation.getTime();
        if(timeDelta > TWO_MINUTES)
        {
            return true;
        }
        if(timeDelta < -TWO_MINUTES)
        {
            return false;
        }
        int accuracyDelta = (int) (location.getAccuracy() - currentBestLocation.getAccuracy());
        boolean isNewer = timeDelta > 0;
        boolean isSameProvider = Objects.equals(location.getProvider(), currentBestLocation.getProvider());
        return accuracyDelta < 0 || (isNewer && accuracyDelta == 0) || (isNewer && accuracyDelta <= 200 && isSameProvider);
    }
}
