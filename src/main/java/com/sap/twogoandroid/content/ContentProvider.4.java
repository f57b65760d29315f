package com.sap.twogoandroid.content;

import android.accounts.NetworkErrorException;
import android.content.Context;
import android.content.Intent;
import android.view.Display;
import android.view.WindowManager;
import com.sap.android.util.logging.Logger;
import com.sap.android.util.os.ImageCache;
import com.sap.android.util.os.SystemUtil;
import com.sap.android.util.thread.ProgressListener;
import com.sap.android.util.ui.RetrievalTask;
import com.sap.twogoandroid.R;
import com.sap.twogoandroid.activities.AppGlobal;
import com.sap.twogoandroid.misc.C;
import com.sap.twogoandroid.misc.Misc;
import com.sap.twogoandroid.model.Model;
import com.sap.twogoandroid.model.ModelAgreement;
import com.sap.twogoandroid.model.ModelBatchResponse;
import com.sap.twogoandroid.model.ModelBlacklist;
import com.sap.twogoandroid.model.ModelCampaignContent;
import com.sap.twogoandroid.model.ModelCar;
import com.sap.twogoandroid.model.ModelCommunity;
import com.sap.twogoandroid.model.ModelLocation;
import com.sap.twogoandroid.model.ModelMatchFinderProposal;
import com.sap.twogoandroid.model.ModelMatchFinderProposals;
import com.sap.twogoandroid.model.ModelNativeResponse;
import com.sap.twogoandroid.model.ModelObjectArrayResponse;
import com.sap.twogoandroid.model.ModelObjectResponse;
import com.sap.twogoandroid.model.ModelPOI;
import com.sap.twogoandroid.model.ModelProperty;
import com.sap.twogoandroid.model.ModelRideIntent;
import com.sap.twogoandroid.model.ModelSite;
import com.sap.twogoandroid.model.ModelTransitRoutingTrips;
import com.sap.twogoandroid.model.ModelTrip;
import com.sap.twogoandroid.model.ModelUser;
import com.sap.twogoandroid.model.ModelUserConfiguration;
import com.sap.twogoandroid.model.ModelUserPreferences;
import com.sap.twogoandroid.model.ModelWayPoint;
import com.sap.twogoandroid.services.ImageDownloadService;
import com.sap.twogoandroid.services.MapRouteDownloadService;
import com.sap.twogoandroid.services.MapTileDownloadService;
import com.sap.twogoandroid.widget.TwoGoAppWidgetProvider;
import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import org.json.JSONException;

/**
 * Loads the user's data into a fresh Model and keeps the parts of the previous model that the
 * incremental load did not cover. It then stores the result and starts background downloads.
 */
public class ContentProvider {

    /** 
     * Time stamp of the most recently triggered load.
     * 
     * loadModel() remembers the value at its start and compares it at well-defined points.
     * A newer value means that a newer load has taken over, and the current one stops.
     */
    private long mLastUpdateTriggeredTimestamp = 0;

    protected final Context mContext;

    /**
     * Loads the model from the server and stores it.
     * 
     * Will be called from both the UI thread (and therefore must be free of Thread.sleep() calls and the like) and
     * background threads.
     * 
     * @param progressL the progress listener for displaying task progress
     * @param task the retrieval task, if started from a thread, or null
     * @param forceUpdate whether to reload even if the server reports no changes since the last update
     * @throws DataAccessorException when access to backend has failed
     * @throws NetworkErrorException when a network error occurs
     */
    public void loadModel(final ProgressListener progressL, final RetrievalTask task, final boolean forceUpdate)
        throws DataAccessorException, NetworkErrorException {

        // Taken before any request and later stored as newModel.updated. The next incremental
        // window therefore starts at the beginning of this load, not at its end.
        final long now = System.currentTimeMillis();

        // Remember the time stamp of the last triggered load.
        final long lastUpdateTriggered = mLastUpdateTriggeredTimestamp;

        // Progress runs from 0 to 99 over C.HTTP_TIMEOUT. The finally block stops it on every
        // exit, including early returns and exceptions.
        ProgressBarAnimator progressBarAnimator = new ProgressBarAnimator(0, 99, C.HTTP_TIMEOUT, progressL,
            mContext.getString(R.string.dayview_loading_data));

        SystemUtil.storeFileData(mContext, "ImageCache.bin", null);

        Model prevModel = getModel();
        // The friends and the user are carried over so they are present while the load runs. The
        // user is replaced once the user response is read.
        final Model newModel = new Model(prevModel);
        if (prevModel != null) {
            if (prevModel.friends != null) {
                newModel.friends.addAll(prevModel.friends);
            }
            newModel.setUser(prevModel.getUser());
        }

        try {
            if (progressL != null) {
                // The animator runs on its own thread, and only when there is a listener to report
                // to.
                ExecutorService threadPool = Executors.newSingleThreadExecutor();
                threadPool.execute(progressBarAnimator);
            }

            DataAccessor.CancellationCallback cancellationCallback = null;
            if (task != null) {
                cancellationCallback = new DataAccessor.CancellationCallback() {
                    @Override
                    public synchronized boolean isCancelled() {
                        return task.isCanceled();
                    }
                };
            }

            DataAccessor da = getDataAccessor();

            // Unless forced, ask the server for its latest update time first. If that time is
            // older than prevModel.updated, only the local update stamp moves and the batch load
            // is skipped. With no user name or an error response, the full load below runs.
            if (prevModel != null && !forceUpdate) {
                String userName = AppGlobal._security.getTwoGoUsername();
                if (userName != null) {
                    ModelNativeResponse<String> response = new ModelNativeResponse<String>(String.class);
                    da.makeRequest(1L, true, 0L, true, "User", "getLatestUpdateDate", null, JSONHelper.getJSONArray(userName), response, null, Misc.getCallstackIfInTest("User.getLatestUpdateDate(" + userName + ")"));
                    if (response.getError() == null) {
                        long latestUpdateServerTime = Model.parseTime(response.result, false);
                        if (latestUpdateServerTime < prevModel.updated) {
                            prevModel.updated = now;
                            storeModel();
                            return;
                        }
                    }
                }
            }

            Calendar firstDateinModel = getFirstDate();
            Calendar lastDateinModel = getLastDate();
            // The incremental window starts at the later of the model's first date and the
            // previous update time. For example, with the model starting Monday 00:00 and last
            // updated Wednesday 09:00, the window starts Wednesday 09:00. Intents departing before
            // that are taken from prevModel below.
            Calendar lastUpdateTime = firstDateinModel;
            if (prevModel != null) {
                if (firstDateinModel.getTimeInMillis() < prevModel.updated) {
                    // Clone before setTimeInMillis so that firstDateinModel keeps its value. It is
                    // still needed as the lower bound of the kept range and as an argument to
                    // getAllUserData.
                    lastUpdateTime = (Calendar) firstDateinModel.clone();
                    lastUpdateTime.setTimeInMillis(prevModel.updated);
                }
            }

            if (prevModel != null) {
                ModelUser user = prevModel.getUser();
                String companyLogoURL = null; 
                if (user != null) {
                    companyLogoURL = user.getCompanyLogoURL();
                }
                // The second logo is queued only together with the first. Both entries use the
                // user's id, so the URL and object id lists stay parallel by index.
                if (companyLogoURL != null) {
                    companyLogoURL = ImageCache.getURLWithModifiedAfter(companyLogoURL);
                    ArrayList<String> urls = new ArrayList<String>();
                    urls.add(companyLogoURL);
                    ArrayList<Long> objectIDs = new ArrayList<Long>();
                    objectIDs.add(user.id);
                    
                    String companyLogo2URL = user.getCompanyLogo2URL();
                    if (companyLogo2URL != null) {
                        companyLogo2URL = ImageCache.getURLWithModifiedAfter(companyLogo2URL);
                        urls.add(companyLogo2URL);
                        objectIDs.add(user.id);
                    }

                    int width = mContext.getResources().getDisplayMetrics().widthPixels;
                    int height = mContext.getResources().getDisplayMetrics().heightPixels;
                    // The larger screen side in pixels is sent to the download service; for
                    // example, 1080 x 1920 gives 1920.
                    int maxDimension = width > height? width : height;
                    
                    Intent intent = new Intent(mContext, ImageDownloadService.class);
                    intent.putExtra("URLS", urls);
                    intent.putExtra("OBJECTIDS", objectIDs);
                    intent.putExtra("MAX_DIMENSIONS", maxDimension);
                    ImageDownloadService.enqueueWork(mContext, intent);
                }
            }

            ModelObjectArrayResponse<ModelSite> siteResponse = new ModelObjectArrayResponse<ModelSite>(ModelSite.class);
            ModelObjectResponse<ModelUser> userResponse = new ModelObjectResponse<ModelUser>(ModelUser.class);
            ModelObjectArrayResponse<ModelCar> carResponse = new ModelObjectArrayResponse<ModelCar>(ModelCar.class);
            ModelObjectResponse<ModelUserPreferences> preferenceResponse =
                new com.sap.twogoandroid.model.ModelObjectResponse<ModelUserPreferences>(ModelUserPreferences.class);
            ModelObjectResponse<ModelProperty> tutorialsResponse =
                new com.sap.twogoandroid.model.ModelObjectResponse<ModelProperty>(ModelProperty.class);
            ModelObjectResponse<ModelProperty> shareLocationResponse =
                new com.sap.twogoandroid.model.ModelObjectResponse<ModelProperty>(ModelProperty.class);
            ModelObjectResponse<ModelProperty> initialRideResponse =
                new com.sap.twogoandroid.model.ModelObjectResponse<ModelProperty>(ModelProperty.class);
            ModelObjectArrayResponse<ModelPOI> userPOIResponse =
                new com.sap.twogoandroid.model.ModelObjectArrayResponse<ModelPOI>(ModelPOI.class);
            ModelObjectArrayResponse<ModelPOI> globalPOIResponse =
                new com.sap.twogoandroid.model.ModelObjectArrayResponse<ModelPOI>(ModelPOI.class);
            ModelObjectArrayResponse<ModelBlacklist> blacklistResponse =
                new ModelObjectArrayResponse<com.sap.twogoandroid.model.ModelBlacklist>(ModelBlacklist.class);
            ModelObjectArrayResponse<ModelCampaignContent> campaignContentResponse =
                new ModelObjectArrayResponse<ModelCampaignContent>(ModelCampaignContent.class);
            ModelObjectResponse<ModelUserConfiguration> userConfigurationResponse =
                new com.sap.twogoandroid.model.ModelObjectResponse<ModelUserConfiguration>(ModelUserConfiguration.class);
            ModelObjectResponse<ModelMatchFinderProposals> matchfinderProposalsResponse =
                new com.sap.twogoandroid.model.ModelObjectResponse<ModelMatchFinderProposals>(
                    ModelMatchFinderProposals.class);
            ModelObjectResponse<ModelTransitRoutingTrips> transitRoutingTripsResponse =
                new com.sap.twogoandroid.model.ModelObjectResponse<ModelTransitRoutingTrips>(
                    ModelTransitRoutingTrips.class);
            ModelObjectArrayResponse<ModelCommunity> communityResponse =
                    new ModelObjectArrayResponse<ModelCommunity>(ModelCommunity.class);
            ModelObjectArrayResponse<ModelRideIntent> postedIntentsResponse =
                    new ModelObjectArrayResponse<ModelRideIntent>(ModelRideIntent.class);
            ModelObjectArrayResponse<ModelUser> suggestedFollowingsResponse =
                    new ModelObjectArrayResponse<ModelUser>(ModelUser.class);
            ModelObjectResponse<ModelAgreement> agreementResponse =
                    new ModelObjectResponse<ModelAgreement>(ModelAgreement.class);
            ModelObjectArrayResponse<ModelRideIntent> recurrenceResponse =
                    new ModelObjectArrayResponse<ModelRideIntent>(ModelRideIntent.class);
            ModelObjectArrayResponse<ModelRideIntent> intentsResponse =
                    new ModelObjectArrayResponse<ModelRideIntent>(ModelRideIntent.class);

            ModelBatchResponse batchResponse =
                new ModelBatchResponse(newModel, siteResponse, userResponse, carResponse,
                    preferenceResponse, tutorialsResponse, shareLocationResponse, initialRideResponse,
                    userPOIResponse,
                    globalPOIResponse, blacklistResponse, campaignContentResponse, userConfigurationResponse,
                    matchfinderProposalsResponse,transitRoutingTripsResponse, communityResponse,
                    postedIntentsResponse, suggestedFollowingsResponse, agreementResponse, 
                    recurrenceResponse, intentsResponse);
            // One batch request fills all the response objects. Their results are read only after
            // the cancellation and newer-load checks below.
            da.getAllUserData(batchResponse, cancellationCallback, firstDateinModel, lastUpdateTime, lastDateinModel);

            // Return from cancel pressed.
            if (cancellationCallback != null && cancellationCallback.isCancelled()) {
                return;
            }

            // Stop if a newer load has started or the task was cancelled.
            if (!onCheckStep(lastUpdateTriggered, progressL, task,
            		mContext.getString(R.string.dayview_loading_data))) {

                return;
            }

            checkResponseForError(siteResponse);
            newModel.sites = siteResponse.result;

            checkResponseForError(userResponse);
            newModel.setUser(userResponse.result);
            da.setAuthenticatedUser(newModel.getUser());

            checkResponseForError(carResponse);
            for(ModelCar car : carResponse.result) {
                // Cars from this response are marked as the user's own.
                car.isOwnCar = true;
                newModel.addModelObject(car);
            }

            checkResponseForError(preferenceResponse);
            newModel.preferences = preferenceResponse.result;

            checkResponseForError(tutorialsResponse);
            ModelProperty modelProperty = tutorialsResponse.result;
            // A property is stored only when it has a value, so a missing value never writes a
            // null into userProperties.
            if (modelProperty != null && modelProperty.value != null)
                newModel.userProperties.put(modelProperty.key, modelProperty.value);

            checkResponseForError(shareLocationResponse);
            modelProperty = shareLocationResponse.result;
            if (modelProperty != null && modelProperty.value != null)
                newModel.userProperties.put(modelProperty.key, modelProperty.value);

            checkResponseForError(initialRideResponse);
            modelProperty = initialRideResponse.result;
            if (modelProperty != null && modelProperty.value != null)
                newModel.userProperties.put(modelProperty.key, modelProperty.value);

            // The key set makes a tile shared by several POIs, user or global, get queued only
            // once. Tiles already in ImageCache are not queued.
            Set<String> poiTileKeys = new HashSet<String>();
            List<ModelPOI> poisToDownloadTiles = new ArrayList<ModelPOI>();

            checkResponseForError(userPOIResponse);
            for (ModelPOI poi : userPOIResponse.result) {
                poi.type = ModelPOI.POIType.USER;
                newModel.addModelObject(poi);
                String poiTileKey = poi.getTileKey();
                if (!poiTileKeys.contains(poiTileKey) && !ImageCache.hasImage(poiTileKey)) {
                    poiTileKeys.add(poiTileKey);
                    poisToDownloadTiles.add(poi);
                }
            }

            checkResponseForError(globalPOIResponse);
            for (ModelPOI poi : globalPOIResponse.result) {
                poi.type = ModelPOI.POIType.GLOBAL;
                newModel.addModelObject(poi);
                String poiTileKey = poi.getTileKey();
                if (!poiTileKeys.contains(poiTileKey) && !ImageCache.hasImage(poiTileKey)) {
                    poiTileKeys.add(poiTileKey);
                    poisToDownloadTiles.add(poi);
                }
            }

            if ( prevModel != null ) {
                // Alarms belonging to the previous model are cancelled before the new model
                // replaces it.
                prevModel.cancelAlarms();
            }
            
            // keep intents not updated
            if ( prevModel != null) {
                // Intents departing in [firstDateinModel, lastUpdateTime) fall outside the
                // requested window, so they are carried over from the previous model. Their
                // updating flag and sequence are reset first.
                for (ModelRideIntent intent : prevModel.intents) {
                    if (intent.earliestDeparture < lastUpdateTime.getTimeInMillis()
                        && intent.earliestDeparture >= firstDateinModel.getTimeInMillis()) {
                        intent.isUpdating = false;
                        intent.sequence = null;
                        newModel.addModelObject(intent);
                        newModel.addModelObject(intent.ride);
                    }                
                }
            }

            checkResponseForError(blacklistResponse);
            newModel.addModelObjects(blacklistResponse.result);

            checkResponseForError(campaignContentResponse);
            newModel.addModelObjects(campaignContentResponse.result);
            newModel.cleanupNotifiedCampaigns();

            checkResponseForError(userConfigurationResponse);
            newModel.userConfiguration = userConfigurationResponse.result;

            checkResponseForError(communityResponse);
            newModel.communities = communityResponse.result;

            checkResponseForError(postedIntentsResponse);
            List<ModelRideIntent> intentsPostedByUserHisFollowers = postedIntentsResponse.result;
            for(ModelRideIntent intentPostedByUserOrByHisFollower : intentsPostedByUserHisFollowers) {
                intentPostedByUserOrByHisFollower.isPostedIntent = true;
            }
            newModel.postedIntents = postedIntentsResponse.result;

            checkResponseForError(suggestedFollowingsResponse);
            newModel.suggestedFollowings = suggestedFollowingsResponse.result;

            checkResponseForError(agreementResponse, DataAccessor.ErrorCode.REGISTRY_UNKNOWN_SERVICE_METHOD, 
                                  DataAccessor.ErrorCode.REGISTRY_UNKNOWN_SERVICE);
            newModel.agreement = agreementResponse.result;

            // This runs after the carried-over intents have been added to newModel.
            updateRefreshedIntents(newModel, batchResponse, false);

            Set<String> startEndLocationOfTripsKeys = new HashSet<String>();
            List<List<ModelWayPoint>> startEndLocationsOfTrips = new ArrayList<List<ModelWayPoint>>();

            WindowManager windowManager = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);
            Display display = windowManager.getDefaultDisplay();
            // The same width is used for the map keys here and for EXTRA_WIDTH below, so the keys
            // checked against ImageCache match the images the service downloads.
            int w = display.getWidth();

            for (ModelRideIntent intent : newModel.intents) {
                ModelTrip trip = intent.trip;
                if (trip == null) {
                    continue;
                }
                ModelLocation start = trip.getOrigin();
                ModelLocation end = trip.getDestination();
                if (start != null && end != null) {
                    String startEndLocationOfTripsKey = trip.getMapKey(w);
                    if (!startEndLocationOfTripsKeys.contains(startEndLocationOfTripsKey)
                        && !ImageCache.hasImage(startEndLocationOfTripsKey)) {
                        startEndLocationsOfTrips.add(trip.getWaypointsForMap());
                        startEndLocationOfTripsKeys.add(startEndLocationOfTripsKey);
                    }
                }
            }

            // Signal new match finder proposals
            Set<ModelRideIntent> intentsWithProposals = new HashSet<ModelRideIntent>();
            // Snapshot of the intents that already had proposals before this load. Only intents
            // that newly get proposals are signalled. The contains() calls below compare
            // previous-model intents with new-model intents through ModelRideIntent's equals and
            // hashCode.
            if (prevModel != null) {
                for (ModelRideIntent i : prevModel.intents) {
                    if (!i.matchFinderProposals.isEmpty()) {
                        intentsWithProposals.add(i);
                    }
                }
            }
            
            checkResponseForError(matchfinderProposalsResponse);
            ModelMatchFinderProposals mfProposals = matchfinderProposalsResponse.result;
            for (List<ModelMatchFinderProposal> mfPropsals : mfProposals.proposalMap.values()) {
                for (ModelMatchFinderProposal proposal : mfPropsals ) {
                    for (ModelRideIntent intent : newModel.intents) {
                        // A proposal is attached to every intent with its id. It is signalled as
                        // new only for intents that are neither in the past nor matched.
                        if (intent.id == proposal.id) {
                            if( !intent.isInPast() && !intent.isMatched()) {
                                if (!intentsWithProposals.contains(intent)
                                        && !newModel.intentsWithNewMatchfinderProposals.contains(intent)) {
                                    newModel.intentsWithNewMatchfinderProposals.add(intent);
                                }
                            }

                            if (!intent.matchFinderProposals.contains(proposal)) {
                                intent.matchFinderProposals.add(proposal);
                            }
                        }
                    }
                }
            }

            // Sorted by ModelRideIntent's natural order.
            Collections.sort(newModel.intentsWithNewMatchfinderProposals);

            // Get transit routing trips
            if (checkResponseForError(transitRoutingTripsResponse)) {
                ModelTransitRoutingTrips trips = transitRoutingTripsResponse.result;
                for (long id : trips.tripsMap.keySet() ) {
                    for (ModelRideIntent i : newModel.intents) {
                        if (i.id == id) {
                            List<ModelTrip> transitTrips = trips.tripsMap.get(id);
                            i.transitRoutingTrips.clear();
                            i.transitRoutingTrips.addAll(transitTrips);
                            break;
                        }
                    }
                }
            }

            // keep participants of intents not updated
            if ( prevModel != null ) {
                // Participants of matched intents in the carried-over range are added only if
                // newModel.users does not already contain them. This keeps those intents' users
                // present without adding duplicates.
                for (ModelRideIntent intent : prevModel.intents) {
                    if (intent.earliestDeparture < lastUpdateTime.getTimeInMillis()
                        && intent.earliestDeparture >= firstDateinModel.getTimeInMillis()
                        && intent.isMatched()) 
                    {
                        ModelTrip trip = intent.trip;
                        for (ModelUser participant : trip.participants) {
                            if (!newModel.users.contains(participant)) {
                                newModel.addModelObject(participant);
                            }
                        }
                    }
                }
            }

            // only if nobody else is loading right now
            if (mLastUpdateTriggeredTimestamp > lastUpdateTriggered) {
                return;
            }

            if (cancellationCallback != null && cancellationCallback.isCancelled()) {
                return;
            }

            newModel.updated = now;
            setModelLoaded(newModel);
            storeModel();

            // The model is already stored at this point. A stop here only skips the background
            // downloads and updates that follow.
            if (!onCheckStep(lastUpdateTriggered, progressL, task, mContext.getString(R.string.dayview_loading_done))) {
                return;
            }
            
            // Start service to download the static start/end of trip map images. 
            Intent intent = new Intent(mContext, MapRouteDownloadService.class);
            // The cast is needed because putExtra takes a Serializable and the list is declared as
            // List. The same applies to the POI list below.
            intent.putExtra("EXTRA_WAYPOINTS", (Serializable) startEndLocationsOfTrips);
            intent.putExtra("EXTRA_WIDTH", w);
            MapRouteDownloadService.enqueueWork(mContext, intent);
            
            // Start service to download images.
            downloadImagesInBackground(newModel);
            
            // Sort POIs before downloading their map tiles.
            Collections.sort(poisToDownloadTiles, ModelPOI.getComparator(null));

            // Start service to download map tiles for POIs
            intent = new Intent(mContext, MapTileDownloadService.class);
            intent.putExtra("ModelPOI", (Serializable) poisToDownloadTiles);
            MapTileDownloadService.enqueueWork(mContext, intent);

            // update app widgets in background
            TwoGoAppWidgetProvider.updateWidgetsInBackground(mContext, null, null);

            updateContacts(false);
            
            // When the home-to-work time has been computed, the model is stored again.
            updateTimeBetweenHomeAndWork(new Runnable() {
            
                @Override
                public void run() {
                    storeModel();
                }
            });
            
            // Download offline map data in the background.
            downloadOfflineMapDataInBackground();

        } catch (JSONException e) {
            Logger.e(getClass(), "incorrect format", e);
            // JSON and I/O failures both surface as APP_FORMAT, so callers only handle
            // DataAccessorException.
            throw new DataAccessorException(DataAccessor.ErrorCode.APP_FORMAT, e.getMessage());
        } catch (IOException e) {
            Logger.e(getClass(), "parsing error", e);
            throw new DataAccessorException(DataAccessor.ErrorCode.APP_FORMAT, e.getMessage());
        } catch (DataAccessorException e) {
            // Rethrow the exception.
            throw e;
        } finally {
            progressBarAnimator.finish();
        }

    }

}
