package com.sap.twogoandroid.content;

import android.accounts.NetworkErrorException;
import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
import com.sap.android.util.logging.Logger;
import com.sap.android.util.os.ImageCache;
import com.sap.android.util.thread.ProgressListener;
import com.sap.android.util.ui.RetrievalTask;
import com.sap.twogoandroid.R;
import com.sap.twogoandroid.activities.AppGlobal;
import com.sap.twogoandroid.activities.TwoGoBaseActivity;
import com.sap.twogoandroid.misc.C;
import com.sap.twogoandroid.misc.DrawableContainer;
import com.sap.twogoandroid.misc.InfoToStop;
import com.sap.twogoandroid.misc.MapRouteDownloader;
import com.sap.twogoandroid.misc.MapTileDownloader;
import com.sap.twogoandroid.model.Model;
import com.sap.twogoandroid.model.ModelBlacklist;
import com.sap.twogoandroid.model.ModelCar;
import com.sap.twogoandroid.model.ModelCompany;
import com.sap.twogoandroid.model.ModelLocation;
import com.sap.twogoandroid.model.ModelPOI;
import com.sap.twogoandroid.model.ModelRide;
import com.sap.twogoandroid.model.ModelWayPoint;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.Executors;

public class ContentProvider
{
    /**
     * Both defaults are loaded when the class is initialised, so AppGlobal._context must already
     * be set by then.
     */
    public static final Drawable     DEFAULT_CAR_IMAGE      = AppGlobal._context.getResources().getDrawable(R.drawable.generic_car);
    public static final Drawable     DEFAULT_TEMP_CAR_IMAGE = AppGlobal._context.getResources().getDrawable(R.drawable.generic_temp_car);

    protected final Context          mContext;
    private long                     mLastUpdateTriggeredTimestamp = 0;

    // ----------------------------------------------------- Members ------------------------------------------------------------
    public synchronized Drawable getImage(TwoGoBaseActivity activity, String url, Integer reqWidth, Integer reqHeight)
    {
        try
        {
            // Only images already in ImageCache are returned. There is no download here, so the
            // caller gets null for anything not cached.
            if (ImageCache.hasImage(url))
            {
                return this.getDrawable(activity, url, reqWidth, reqHeight, null, null);
            }
        }
        catch (Exception ex)
        {
            Logger.e(this.getClass(), "Error while loading image for " + url, ex);
        }
        return null;
    }

    public synchronized Drawable getCarImage(final TwoGoBaseActivity activity, final ModelCar car, Integer reqWidth, Integer reqHeight)
    {
        // Cars without a cached image show the generic car, or the temporary-car image for
        // temporary cars. On a load error the default chosen so far is returned.
        Drawable result = DEFAULT_CAR_IMAGE;
        if (car != null)
        {
            try
            {
                if ((car.imageURL != null) && ImageCache.hasImage(car.imageURL))
                {
                    result = this.getDrawable(activity, car.imageURL, reqWidth, reqHeight, null, null);
                }
                else if (car.isTemporary)
                {
                    result = DEFAULT_TEMP_CAR_IMAGE;
                }
            }
            catch (Exception ex)
            {
                Logger.e(this.getClass(), "Error while loading car image for " + car, ex);
            }
        }
        return result;
    }

    public synchronized Drawable getCompanyLogo(TwoGoBaseActivity activity, ModelCompany company, Integer newColorResId, int reqWidth, int reqHeight, boolean returnDefaultImage)
    {
        String logoURL = null;
        if ((company != null) && (company.branding != null))
        {
            logoURL = company.branding.logoURL;
        }
        return this.getCompanyLogo(activity, logoURL, newColorResId, reqWidth, reqHeight, returnDefaultImage);
    }

    /**
     * Uses the second logo URL without tinting. When the branding has no second logo, this falls
     * back to the normal logo tinted with newColorResId.
     */
    public synchronized Drawable getCompanyLogoColored(TwoGoBaseActivity activity, ModelCompany company, Integer newColorResId, int reqWidth, int reqHeight, boolean returnDefaultImage)
    {
        String logoURL = null;
        if ((company != null) && (company.branding != null))
        {
            logoURL = company.branding.logo2URL;
            if (logoURL == null)
            {
                return this.getCompanyLogo(activity, company, newColorResId, reqWidth, reqHeight, returnDefaultImage);
            }
        }
        return this.getCompanyLogo(activity, logoURL, null, reqWidth, reqHeight, returnDefaultImage);
    }

    private synchronized Drawable getCompanyLogo(TwoGoBaseActivity activity, String companyURL, Integer newColorResId, int reqWidth, int reqHeight, boolean returnDefaultImage)
    {
        Integer newColor = null;
        if (newColorResId != null)
        {
            newColor = mContext.getResources().getColor(newColorResId);
        }
        try
        {
            if ((companyURL != null) && ImageCache.hasImage(companyURL))
            {
                return this.getDrawable(activity, companyURL, reqWidth, reqHeight, newColor, null);
            }
        }
        catch (Exception ex)
        {
            Logger.e(this.getClass(), "Error while loading company logo image for " + companyURL, ex);
        }

        // Reached when there is no URL, no cached image or a load error. returnDefaultImage picks
        // the generic company logo, otherwise the app's own logo is used.
        if (returnDefaultImage)
        {
            return this.getDrawable(activity, R.drawable.generic_company_logo, reqWidth, reqHeight, newColor, null);
        }
        else
        {
            return getDrawable(activity, R.drawable.twogo_logo, reqWidth, reqHeight, newColor, null);
        }
    }

    public synchronized List<ModelPOI> getPOIsForSimpleAdapter(boolean user, boolean global, int maxDistanceForGlobalPOI)
    {
        List<ModelPOI> pois = new ArrayList<ModelPOI>();
        if (user)
        {
            this.addPOIsForSimpleAdapter(pois, ModelPOI.POIType.USER, 0);
        }
        if (global)
        {
            this.addPOIsForSimpleAdapter(pois, ModelPOI.POIType.GLOBAL, maxDistanceForGlobalPOI);
        }
        return pois;
    }

    /**
     * Adds nothing when no home POI is set, because distance is measured from home. A maxDistance
     * below 1 means no distance limit, which is why USER POIs are passed 0.
     */
    private synchronized void addPOIsForSimpleAdapter(List<ModelPOI> pois, ModelPOI.POIType type, int maxDistance)
    {
        ModelPOI home = this.getPOIHome();
        if (home == null)
            maxDistance = 0;

        Model model = this.getModel();
        if (model != null)
        {
            if (home != null)
            {
                List<ModelPOI> allPois = model.pois;
                for (ModelPOI poi : allPois)
                {
                    if (poi.type == type)
                    {
                        if (maxDistance < 1 || ModelLocation.getDistanceInKm(home.location, poi.location) <= maxDistance)
                        {
                            pois.add(poi);
                        }
                    }
                }
            }
        }
    }

    public synchronized void removeBlacklistEntry(ModelBlacklist entry)
    {
        Model model = this.getModel();
        // Unlike the other mutators, this assumes a model exists.
        model.blacklist.remove(entry);
    }

    public synchronized void replaceBlacklist(List<ModelBlacklist> blacklist)
    {
        Model model = this.getModel();
        if (model != null)
        {
            model.blacklist.clear();
            for (ModelBlacklist entry : blacklist)
            {
                model.addModelObject(entry);
            }
        }
    }

    public synchronized void removePOI(ModelPOI poi)
    {
        Model model = this.getModel();
        // The HOME and WORK shortcut slots are cleared first so they don't keep pointing at a POI
        // that has been removed from the list.
        if ("HOME".equals(poi.shortName))
        {
            model.poiHome = null;
        }
        else if ("WORK".equals(poi.shortName))
        {
            model.poiWork = null;
        }
        List<ModelPOI> pois = model.pois;
        pois.remove(poi);
    }

    public synchronized void removeCar(final ModelCar car)
    {
        Model model = this.getModel();
        if (model != null)
        {
            List<ModelCar> cars = model.cars;
            cars.remove(car);

            // Once the last car is removed, the user can no longer be a driver, so the role falls
            // back to Passenger before the model is stored.
            if (cars.isEmpty() && model.preferences != null)
            {
                model.preferences.role = C.ROLE.Passenger;
            }

            this.storeModel();
        }
    }

    @SuppressLint("NewApi")
    public void asyncDownloadMapTile(final ModelLocation location, final int mapZoomLevel, final int withInPixel, final OnMapTileDownloadedCallback callback)
    {
        var r = new Runnable()
        {
            @Override
            public void run()
            {
                var container = MapTileDownloader.downloadMapTile(mContext, getDataAccessor(), location.latitude, location.longitude, mapZoomLevel, withInPixel, null);
                if (callback != null)
                {
                    callback.onMapTileDownloaded(container);
                }
            }
        };

        // AsyncTask.THREAD_POOL_EXECUTOR exists only from Honeycomb on, so older releases get a
        // plain thread. The callback runs on that background thread, and unlike the sync variant
        // the tile is not cached.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
        {
            AsyncTask.THREAD_POOL_EXECUTOR.execute(r);
        }
        else
        {
            new Thread(r).start();
        }
    }

    public interface OnMapTileDownloadedCallback
    {
        public void onMapTileDownloaded(DrawableContainer container);
    }

    @SuppressLint("NewApi")
    public DrawableContainer syncDownloadMapTile(ModelPOI poi, int mapZoomLevel, int withInPixel, int markerResId)
    {
        String tileKey = poi.getTileKey();
        var location = poi.location;
        var container = MapTileDownloader.downloadMapTile(mContext, getDataAccessor(), location.latitude, location.longitude, mapZoomLevel, withInPixel, markerResId);

        this.addImageToCache(tileKey, container);

        return container;
    }

    @SuppressLint("NewApi")
    public void asyncDownloadMapRoute(final List<ModelWayPoint> waypoints, final int withInPixel, final OnMapRouteDownloadedCallback callback)
    {
        var r = new Runnable()
        {
            @Override
            public void run()
            {
                var container = MapRouteDownloader.downloadMapRoute(mContext, getDataAccessor(), waypoints, withInPixel, null);
                if (callback != null)
                {
                    callback.onMapRouteDownloaded(container);
                }
            }
        };

        // Same executor choice as the tile download. The route is passed to the callback without
        // being added to the cache.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
        {
            AsyncTask.THREAD_POOL_EXECUTOR.execute(r);
        }
        else
        {
            new Thread(r).start();
        }
    }

    public interface OnMapRouteDownloadedCallback
    {
        public void onMapRouteDownloaded(DrawableContainer container);
    }

    @SuppressLint("NewApi")
    public DrawableContainer syncDownloadMapRoute(List<ModelWayPoint> waypoints, int withInPixel)
    {
        // The route key is derived from the waypoints and width, so the same route at the same
        // size maps to the same cache entry.
        var routeKey = MapRouteDownloader.getRouteKey(waypoints, withInPixel);
        var container = MapRouteDownloader.downloadMapRoute(mContext, getDataAccessor(), waypoints, withInPixel, null);
        this.addImageToCache(routeKey, container);
        return container;
    }

    public DrawableContainer syncDownloadImage(String url, int maxDimensions) throws Exception
    {
        // The URL is sized first when maxDimensions is positive, then given the modified-after
        // marker. The final URL is both the download address and the cache key.
        String downloadURL = ImageCache.getURLWithModifiedAfter(maxDimensions > 0 ? Model.getURLWithMaxDimensions(url, maxDimensions) : url);
        var acc = this.getDataAccessor();
        DrawableContainer image = null;

        // Without OAuth credentials nothing is downloaded and null is returned.
        if (acc.hasOAuthCredentials())
        {
            image = acc.downloadImage(downloadURL, null);
            this.addImageToCache(downloadURL, image);
        }
        return image;
    }

   
    /**
     * Starts a one-thread executor that fetches the POI's map tile (zoom 17, ModelPOI.TILE_WIDTH,
     * marker in R.color.primary), caches it under the POI's tile key and then notifies the stored
     * listeners. Calling shutdown right away lets that one task finish and then frees the thread.
     * The model update below does not wait for the download.
     */
    public synchronized ModelPOI addOrUpdatePOI(final ModelPOI newOrUpdatedPOI)
    {
        // download the POI tile into the cache in the background
        var executor = Executors.newFixedThreadPool(1);
        Runnable r = () ->
        {
            var container = MapTileDownloader.downloadMapTile(mContext, getDataAccessor(),
                                                              newOrUpdatedPOI.location.latitude, newOrUpdatedPOI.location.longitude, 
                                                              17, ModelPOI.TILE_WIDTH, R.color.primary);
            this.addImageToCache(newOrUpdatedPOI.getTileKey(), container);
            this.notifiyStoredListeners(null);
        };
        executor.execute(r);
        executor.shutdown();

        var model = this.getModel();
        List<ModelPOI> pois = model.pois;

        ModelPOI poi = null;
        for (Iterator<ModelPOI> i = pois.iterator(); i.hasNext();)
        {
            poi = i.next();
            // POIs are matched by id. A match is updated in place, so the object already held in
            // model.pois stays the one that callers see.
            if (poi.id != newOrUpdatedPOI.id)
            {
                continue;
            }

            // If the POI held the HOME or WORK slot and is renamed to something else, that slot is
            // cleared.
            if ("HOME".equals(poi.shortName))
            {
                model.poiHome = "HOME".equals(newOrUpdatedPOI.shortName) ? newOrUpdatedPOI : null;
            }
            else if ("WORK".equals(poi.shortName))
            {
                model.poiWork = "WORK".equals(newOrUpdatedPOI.shortName) ? newOrUpdatedPOI : null;
            }
            poi.location = newOrUpdatedPOI.location;
            poi.shortName = newOrUpdatedPOI.shortName;
            return poi;
        }

        // if we come here the POI is not found
        if ("HOME".equals(newOrUpdatedPOI.shortName))
        {
            model.poiHome = newOrUpdatedPOI;
        }
        else if ("WORK".equals(newOrUpdatedPOI.shortName))
        {
            model.poiWork = newOrUpdatedPOI;
        }

        pois.add(newOrUpdatedPOI);
        return newOrUpdatedPOI;
    }

    public synchronized ModelPOI getPOIHome()
    {
        var model = this.getModel();
        return (model != null) ? model.poiHome : null;
    }

    public synchronized ModelPOI getPOIWork()
    {
        var model = this.getModel();
        return (model != null) ? model.poiWork : null;
    }

    /**
     * Seconds are rounded up to whole minutes. For example 61 s becomes 2 min, 120 s becomes 2 min
     * and 0 s becomes 0, which the getter then reads as unset.
     */
    public synchronized void setTimeBetweenHomeAndWork(int timeInSeconds)
    {
        var model = this.getModel();
        if (model != null)
        {
            int timeInMin = timeInSeconds / 60;
            if ((timeInSeconds % 60) > 0)
                timeInMin += 1;

            model.timeBetweenHomeAndWork = timeInMin;
        }
    }

    public synchronized int getTimeBetweenHomeAndWork()
    {
        var model = this.getModel();
        // Falls back to 120 minutes when there is no model or the stored value is zero or
        // negative.
        return ((model != null) && (model.timeBetweenHomeAndWork > 0)) ? model.timeBetweenHomeAndWork : 120;
    }

    public synchronized Exception login(String username, char[] password)
    {
        // The current accessor is released before logging in, so the login goes through the
        // accessor that getDataAccessor supplies afterwards. A failed login is returned as an
        // exception rather than thrown.
        this.releaseAccessor();
        return this.getDataAccessor().login(username, password).exception;
    }

    public synchronized InfoToStop getDrivingInformation(ModelRide ride, int from, int to) throws NetworkErrorException
    {
        // from and to index into ride.stops. The departure time is the estimated time of the from
        // stop, in epoch milliseconds.
        ModelLocation fromLoc = ride.stops.get(from).location;
        ModelLocation toLoc   = ride.stops.get(to).location;
        return this.getDataAccessor().getDrivingInformation(fromLoc.latitude, fromLoc.longitude, toLoc.latitude, toLoc.longitude, new Date(ride.stops.get(from).estimatedTime));
    }

    public synchronized InfoToStop getDrivingInformation(double latitude, double longitude, ModelLocation to, Date date) throws NetworkErrorException
    {
        return this.getDataAccessor().getDrivingInformation(latitude, longitude, to.latitude, to.longitude, date);
    }

    // ----------------------------------------------------- Helper ------------------------------------------------------------
    private boolean onCheckStep(long lastUpdateTriggered, ProgressListener listener, RetrievalTask task, String text) throws NetworkErrorException
    {
        // Returns false to stop a running update when a newer update was triggered after this one
        // started (its timestamp is older than mLastUpdateTriggeredTimestamp) or when the task was
        // cancelled. Otherwise it reports the step text and keeps the current progress value.
        if ((mLastUpdateTriggeredTimestamp > lastUpdateTriggered) || ((task != null) && task.isCanceled()))
        {
            return false;
        }

        if (listener != null)
        {
            listener.setProgress(listener.getProgress(), text);
        }
        return true;
    }
}
