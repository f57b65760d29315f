package com.sap.twogoandroid.model;

import android.content.Context;
import android.content.Intent;
import android.util.JsonReader;

import com.sap.android.util.logging.Logger;
import com.sap.android.util.misc.DateUtil;
import com.sap.android.util.os.SystemUtil;
import com.sap.twogoandroid.activities.AppGlobal;
import com.sap.twogoandroid.content.JSONHelper;
import com.sap.twogoandroid.misc.C;
import com.sap.twogoandroid.misc.TwoGoPreferences;
import com.sap.twogoandroid.receiver.AlarmReceiver;

import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * This class comprises all the data to be persisted.
 */
public class Model implements Serializable {
    /**
     * Fixed serialization version for the persisted model; changing it makes previously stored
     * models unreadable.
     */
    private static final long serialVersionUID = 1;

    /**
     * ID generated once when the class is loaded.
     */
    public static final long MODEL_ID = System.currentTimeMillis();
    /**
     * Mock mode for design and testing. Defaults to <code>false</code>
     */
    public boolean mockMode;

    public ModelUserPreferences preferences;

    public int timeBetweenHomeAndWork;

    /**
     * (local) storage for recurrence sequences
     */
    public ArrayList<ModelIntentSequence> recurrenceSequences = new ArrayList<ModelIntentSequence>();

    /**
     * (local) storage for intent sequences
     */
    public ArrayList<ModelIntentSequence> sequences = new ArrayList<ModelIntentSequence>();

    /**
     * All the ride-intents
     */
    public ArrayList<ModelRideIntent> intents = new ArrayList<ModelRideIntent>();

    /**
     * All the intents which have new matchfinder proposals
     */
    public ArrayList<ModelRideIntent> intentsWithNewMatchfinderProposals = new ArrayList<ModelRideIntent>();

    /**
     * All the rides attached to the intents
     */
    public ArrayList<ModelRide> rides = new ArrayList<ModelRide>();

    /**
     * (local) storage for all cars the user "has access" to (including teammate's cars)
     */
    public ArrayList<ModelCar> cars = new ArrayList<ModelCar>();

    /**
     * (local) storage for all locations local to your current places/addresses
     */
    public ArrayList<ModelLocation> locations = new ArrayList<ModelLocation>();

    /**
     * (local) storage for all users online from your team
     */
    public ArrayList<ModelUser> users = new ArrayList<ModelUser>();

    /**
     * (local) storage for all POI's local to your current places/addresses
     */
    public ArrayList<ModelPOI> pois = new ArrayList<ModelPOI>();

    /**
     * (local) storage for all Sites so that the user can choose
     */
    public ArrayList<ModelSite> sites = new ArrayList<ModelSite>();

    /**
     * (local) storage for blacklisted users
     */
    public ArrayList<ModelBlacklist> blacklist = new ArrayList<ModelBlacklist>();

    /**
     * (local) storage for campaigns & inbox
     */
    public ArrayList<ModelCampaignContent> inbox = new ArrayList<ModelCampaignContent>();

    /**
     * MyFriends - list
     */
    public HashSet<ModelFriend> friends = new HashSet<ModelFriend>();

    /**
     * The favorite Address - for intents
     */
    public ModelPOI poiHome = null;

    /**
     * The favorite Address - for intents
     */
    public ModelPOI poiWork = null;

    /**
     * UserConfiguration - site defaults
     */
    public ModelUserConfiguration userConfiguration = null;

    /**
     * UserProperties
     */
    public HashMap<String, String> userProperties = new HashMap<String, String>();

    /**
     * "Follower" & "Following"
     */
    public ArrayList<ModelCommunity> communities = null;

    /**
     * Users suggested for following
     */
    public ArrayList<ModelUser> suggestedFollowings = null;

    /**
     * The current user agreement
     */
    public ModelAgreement agreement = null;

    /**
     * Updated postedIntents
     */
    public ArrayList<ModelRideIntent> postedIntents = null;

    /**
     * IDs of the campaigns a notification was already counted for
     */
    private HashSet<Long> campaignIdsNotified = new HashSet<Long>();
    /**
     * time stamp in milliseconds. Default is empty (-1).
     */
    public long updated = -1;

    /**
     * the user whose data is represented by this model
     */
    private ModelUser user;

    /**
     * Only the IDs of campaigns already counted for a notification are carried over from the
     * previous model, so a rebuilt model does not report them again. A null previous model, or one
     * without that set, leaves it empty. Every other field starts at its default.
     */
    public Model(Model previousModel) {
        if(previousModel != null) {
            if(previousModel.campaignIdsNotified != null) {
                campaignIdsNotified.addAll(previousModel.campaignIdsNotified);
            }
        }
    }

    /**
     * Keeps only notified IDs whose campaign is still in the inbox, so the set never grows beyond
     * the inbox. An empty inbox clears it.
     */
    public void cleanupNotifiedCampaigns() {
        // remove those IDs which are no longer available
        Set<Long> availableCampaignIds = new HashSet<Long>();
        for(ModelCampaignContent item : inbox) {
            availableCampaignIds.add(item.id);
        }
        // garbage collect them
        campaignIdsNotified.retainAll(availableCampaignIds);
    }

    /**
     * Counts unread inbox items not counted before and records their IDs, so each unread campaign
     * is reported once. A second call with an unchanged inbox returns 0.
     */
    public int getNumberOfNewCampaignsForNotification() {
        int result = 0;
        if(inbox != null) {
            // Deserialization does not run the field initializers of this class, so the set can
            // come back null and is recreated here.
            if(campaignIdsNotified == null) {
                campaignIdsNotified = new HashSet<Long>();
            }
            for(ModelCampaignContent item : inbox) {
                if(!item.read) {
                    if(!campaignIdsNotified.contains(item.id)) {
                        result ++;
                        campaignIdsNotified.add(item.id);
                    }
                }
            }
        }
        return result;
    }

    /**
     * Once an item is read it is never counted, so its ID is dropped from the notified set.
     */
    public void campaignIsRead(ModelCampaignContent item) {
        item.read = true;
        campaignIdsNotified.remove(item.id);
    }

    /**
     * Formats the given unix timestamp
     *
     * @param dateTime time
     * @return formatted string
     */
    public static String formatDateTime(long dateTime) {
        // Inserts a colon before the last two characters of the formatted text, e.g. text ending
        // in "+0200" ends in "+02:00". The formatted text needs at least two characters.
        String formatted = C.getDateFormatBackendOutput().format(dateTime);
        return formatted.substring(0, formatted.length() - 2) + ":" + formatted.substring(formatted.length() - 2);
    }

    /**
     * Reads the next value as a string, null if absent, and parses it like parseTime(String,
     * boolean).
     */
    public static long parseTime(JsonReader json, boolean stripTime) throws IOException {
        String date = JSONHelper.optString(json, null);
        return parseTime(date, stripTime);
    }

    /**
     * Parses a JSON date time stamp
     *
     * @param date JSON date
     * @return time in milliseconds, -1 if missing or invalid
     */
    public static long parseTime(String date, boolean stripTime) {
        long result = -1;
        if (date != null) {
            // Any parse failure is logged and gives -1, so callers must treat -1 as "no date".
            try {
                Date d = DateUtil.parseDate(date, stripTime);
                result = d.getTime();
            } catch (Exception ex) {
                Logger.e(Model.class, "invalid date " + date, ex);
            }
        }
        return result;
    }

    /**
     * Gets an URL string with maximum pixel dimensions as request parameters
     *
     * @param imageURL          imageURL
     * @param maxPixelDimension maxPixelDimension
     * @return URL String with parameters
     */
    public static String getURLWithMaxDimensions(String imageURL, int maxPixelDimension) {
        // Uses '&' when the URL already has a query, else '?', e.g. "a.png" with 200 gives
        // "a.png?maxWidth=200&maxHeight=200", and "a.png?v=1" gives
        // "a.png?v=1&maxWidth=200&maxHeight=200".
        char delimiter = imageURL.indexOf('?') == -1 ? '?' : '&';
        return imageURL + delimiter + "maxWidth=" + maxPixelDimension + "&maxHeight=" + maxPixelDimension;
    }

    /**
     * @return the user
     */
    public ModelUser getUser() {
        return user;
    }

    /**
     * Exact name match, first hit wins. Returns null when communities are not loaded or nothing
     * matches. The name must not be null.
     */
    public ModelCommunity getCommunity(String name) {
        if (communities != null) {
            for (ModelCommunity c : communities) {
                if (name.equals(c.name)) {
                    return c;
                }
            }
        }
        return null;
    }

    /**
     * Communities whose name is not among the exceptions, in list order. Returns an empty list
     * when communities are not loaded.
     */
    public List<ModelCommunity> getCommunitiesExcept(String... exceptions) {

        List<ModelCommunity> result = new ArrayList<ModelCommunity>();

        Set<String> communityNames = new HashSet<String>();
        communityNames.addAll(Arrays.asList(exceptions));

        if (communities != null) {
            for (ModelCommunity c : communities) {
                if (!communityNames.contains(c.name)) {
                    result.add(c);
                }
            }
        }

        return result;
    }

    /**
     * Copies the members of the community named "Follower", so changing the result leaves the
     * community unchanged. Returns an empty list when the community is missing.
     */
    public List<ModelUser> getFollower() {
        List<ModelUser> result = new ArrayList<ModelUser>();
        ModelCommunity follower = getCommunity("Follower");
        if (follower != null) {
            result.addAll(follower.members);
        }
        return result;
    }

    /**
     * Same as getFollower for the community named "Following".
     */
    public List<ModelUser> getFollowing() {
        List<ModelUser> result = new ArrayList<ModelUser>();
        ModelCommunity following = getCommunity("Following");
        if (following != null) {
            result.addAll(following.members);
        }
        return result;
    }

    /**
     * @param user the user to set
     */
    public void setUser(ModelUser user) {
        this.user = user;
    }

    /**
     * CachedImages like car images or a user's profile picture
     */
    public Set<String> getImageURLsToKeep() {
        // Every image URL still referenced by users, cars, intent vehicles and participants, the
        // current user's logos, and POI tile keys. These are the cached images to keep.
        Set<String> result = new HashSet<String>();
        for (ModelUser u : users) {
            if (u.imageURL != null) {
                result.add(u.imageURL);
            }
            if (u.companyLogoURL != null) {
                result.add(u.companyLogoURL);
            }
        }
        for (ModelCar car : cars) {
            if (car.imageURL != null) {
                result.add(car.imageURL);
            }
        }
        for (ModelRideIntent intent : intents) {
            ModelTrip trip = intent.trip;
            if (trip != null) {

                // VEHICLE
                for (ModelSection section : trip.sections) {
                    ModelVehicle vehicle = section.vehicle;
                    if (vehicle != null) {
                        // A vehicle is converted to a car only to read its image URL. A null car
                        // adds nothing.
                        ModelCar car = vehicle.toCar();
                        if (car != null) {
                            if (car.imageURL != null) {
                                result.add(car.imageURL);
                            }
                        }
                    }
                }


                  // USER
                for (ModelUser participant : trip.participants) {
                    if (participant.imageURL != null) {
                        result.add(participant.imageURL);
                    }
                    if (participant.companyLogoURL != null) {
                        result.add(participant.companyLogoURL);
                    }
                }
            }
        }
        if (user != null) {

            // COMPANY AKA PROVIDER LOGO
            String logoURL = user.getCompanyLogoURL();
            if (logoURL != null) {
                result.add(logoURL);
            }

            // COMPANY AKA PROVIDER  LOGO 2
            logoURL = user.getCompanyLogo2URL();
            if (logoURL != null) {
                result.add(logoURL);
            }
        }
        for (ModelPOI poi : pois) {
            // POI (TILES)
            result.add(poi.getTileKey());
        }


        return result;
    }

    /**
     * Adds a list of objects to the current model data
     *
     * @param data data to add - long format
     */
    public synchronized <T> void addModelObjects(T... data) {
        // Each element goes through addModelObject in order while the model lock is held.
        for (T datum : data) {
            addModelObject(datum);
        }
    }

    /**
     * Adds a list of objects to the current model data
     *
     * @param data  data to add - collection format
     */
    public synchronized  <T> void addModelObjects(Collection<T> data) {
        for (T datum : data) {
            addModelObject(datum);
        }
    }

    /**
     * add or update an object in the model
     * @param object the object to add or update
     * @return the added or updated object
     */
    public synchronized <T> T addModelObject(T object) {


        // Routes the object by type to its list. It is added when no equal entry exists, otherwise
        // the stored entry is replaced. Other types are returned without being stored, and null
        // returns null.
        if (object != null) {
            List<T> list = null;
            if (object instanceof ModelRideIntent) {
                list = (List) intents;

                // if we are NOT-MATCHED CANCEL any alarms for intent notification
                ModelRideIntent ri = (ModelRideIntent) object;
                // An unmatched intent must not keep a reminder, so any alarm for its id is
                // canceled.
                if (!ri.isMatched()) {
                    cancelAlarm(ri.id);
                }
            } else if (object instanceof ModelRide) {
                list = (List) rides;

                // POSSIBLE STATE TRANSITION in intent (for example OFFERED -> MATCHED / CANCELLED)
                ModelRide ride = (ModelRide) object;
                // Every intent holding a ride with this id gets the new ride and a new alarm, so
                // the reminder follows the ride's current start.
                for (ModelRideIntent intent : intents) {
                    ModelRide intentRide = intent.ride;
                    if (intentRide !=null && intentRide.id == ride.id) {
                        intent.ride = ride;
                        scheduleAlarm(intent);
                    }
                }

            } else if (object instanceof ModelBlacklist) {
                list = (List) blacklist;
            } else if (object instanceof ModelCampaignContent) {
                ModelCampaignContent content = (ModelCampaignContent) object;
                list = (List) inbox;
            } else if (object instanceof ModelCar) {
                ModelCar newOrUpdatedCar = (ModelCar) object;
                // Temporary cars are returned without being stored and without changing default
                // flags.
                if (newOrUpdatedCar.isTemporary) {
                    return object;
                }

                // At most one default car: a new own default car clears the flag on all stored
                // cars before it is stored.
                if (newOrUpdatedCar.isOwnCar && newOrUpdatedCar.defaultCar) {
                    for (ModelCar car : cars) {
                        car.defaultCar = false;
                    }
                }
                list = (List) cars;
            } else if (object instanceof ModelLocation) {
                list = (List) locations;
            } else if (object instanceof ModelUser) {
                list = (List) users;

                // add any other user as friend
                if (user != null && !user.equals(object)) {
                    ModelFriend friend = ((ModelUser) object).toModelFriend();
                    friends.add(friend);
                }
            } else if (object instanceof ModelPOI) {
                list = (List) pois;

                ModelPOI poi = (ModelPOI) object;
                // A POI short-named HOME or WORK becomes the favorite address for intents. The
                // last one added wins.
                if ("HOME".equals(poi.shortName)) {
                    poiHome = poi;
                } else if ("WORK".equals(poi.shortName)) {
                    poiWork = poi;
                }

            } else if (object instanceof ModelCommunity) {
                // communities starts null and is created with the first community.
                if (communities == null) {
                    communities = new ArrayList<ModelCommunity>();
                }
                list = (List) communities;
            }
            if (list != null) {
                // The lookup uses the type's equals, so a matching object replaces or updates the
                // stored one instead of duplicating it.
                int pos = list.indexOf(object);
                if (pos == -1) {
                    list.add(object);
                } else {
                    if (object instanceof ModelUser) {
                        ModelUser userNew = (ModelUser) object;
                        // list is users for a ModelUser, so pos indexes users. The stored user
                        // stays in the list. It takes the new image URL only when it has no own
                        // image, and it takes the new realtime position.
                        ModelUser userOld = users.get(pos);
                        if (!userOld.hasOwnImage()) {
                            userOld.imageURL = userNew.imageURL;
                        }
                        userOld.updateRealtimePosition(userNew);

                        object = (T) userOld;
                    } else if (object instanceof ModelPOI) {

                        ModelPOI poiNew = (ModelPOI) object;

                        // A USER POI replaces its match. Any other POI type is appended even when
                        // an equal entry exists.
                        if (poiNew.type == ModelPOI.POIType.USER) {
                            list.set(pos, object);
                        } else {
                            list.add(object);
                        }

                    } else {
                        list.set(pos, object);
                    }
                }

            }
        }
        return object;
    }

    /**
     * Cancels an alarm with the given parameters
     *
     * @param rideIntentId intent id (longValue)
     */
    public synchronized void cancelAlarm(long rideIntentId) {

        // Only IDs of 0 or more are handled.
        if (rideIntentId > -1) {


            // init the intent
            Context context = AppGlobal._context;
            // Built like the intent in scheduleAlarm, with the same receiver and the same request
            // id, so both calls address the same alarm.
            Intent myIntent = new Intent(context, AlarmReceiver.class);
            myIntent.putExtra("RIDE_INTENT_ID", rideIntentId);


            // start by creating the intent id as hash code from long
            int alarmId = Long.valueOf(rideIntentId).hashCode();

            SystemUtil.cancelAlarm(context,alarmId,myIntent);

            // and update the persisted set
            Set<Long> ids = TwoGoPreferences.getScheduledIntentNotifications();
            ids.remove(rideIntentId);
            TwoGoPreferences.setScheduledIntentNotifications(ids);
        }
    }

    /**
     * Schedules an alarm with the given parameters
     *
     * @param ri {@linkplain ModelRideIntent}
     */
    public void scheduleAlarm(ModelRideIntent ri) {

        // Schedules a reminder the configured minutes before the ride starts. Nothing is scheduled
        // when reminders are off (-1), for virtual intents, when there is no ride, or when the
        // ride is in the past.
        int minutes = TwoGoPreferences.getReminderMinutes();

        // disabling?
        if (minutes == -1) {
            return;
        }

        // NO ALARM FOR VIRTUAL INTENTS
        if(ri.isVirtual()) {
            return;
        }

        // just set alarms if there is a ride which is NOT in the past
        ModelRide ride = ri.ride;
        if (ride != null) {
            if (!ride.isInPast()) {

                // init the intent
                Context context = AppGlobal._context;
                Intent myIntent = new Intent(context, AlarmReceiver.class);
                myIntent.putExtra("RIDE_INTENT_ID", ri.id);

                // calc trigger time
                long triggerTime = ride.start - (minutes * 1000 * 60);


                // start by creating the intent id as hash code from long
                int alarmId = Long.valueOf(ri.id).hashCode();

                // Trigger time is the ride start minus the minutes in ms, e.g. 15 minutes before a
                // start of 1,000,000,000 gives 999,100,000.
                SystemUtil.scheduleAlarm(context,alarmId,myIntent,triggerTime);

                // and persist the set
                Set<Long> ids = TwoGoPreferences.getScheduledIntentNotifications();
                ids.add(ri.id);
                TwoGoPreferences.setScheduledIntentNotifications(ids);

            }
        }
    }

    /**
     * First cancels every alarm recorded in preferences, then schedules alarms for the current
     * intents only, so alarms of intents no longer present are gone. An intent without a ride, or
     * with a past ride, ends up with no alarm.
     */
    public synchronized void rescheduleIntents() {

        cancelAlarms();

        // re-set / enable any alarms for currently available intents
        List<ModelRideIntent> intents = this.intents;
        if (intents != null) {
            for (ModelRideIntent ri : intents) {
                cancelAlarm(ri.id);
                scheduleAlarm(ri);
            }
        }

    }

    /**
     * cancel all alarms for all intents
     */
    public synchronized void cancelAlarms() {

        // cancel all previously scheduled notifications for ride intents
        Set<Long> ids = TwoGoPreferences.getScheduledIntentNotifications();
        // cancelAlarm skips IDs below 0 and leaves them in the set. Storing an empty set
        // afterwards clears every ID regardless.
        for (Long id : ids) {
            cancelAlarm(id);
        }
        TwoGoPreferences.setScheduledIntentNotifications(Collections.<Long>emptySet());
    }


}
