/*
 * Models a trip made of ordered sections, with its participants and the ids of its drivers. parse
 * fills the fields from JSON, registers each participant with the model and updates the matching
 * friend's recent or next ride, then adds the model's current user and sorts the participant list.
 * Origin, destination, the getter times and map way points are derived from the first and last
 * sections, while the time checks such as isActive use the departure and arrival fields parsed
 * directly. Drivers and passengers are split by whether a participant's id is in driverIDs.
 */
package com.sap.twogoandroid.model;

import android.content.Context;
import android.content.res.Resources;
import android.util.JsonReader;

import com.sap.android.util.misc.CalendarUtil;
import com.sap.twogoandroid.R;
import com.sap.twogoandroid.content.JSONHelper;
import com.sap.twogoandroid.misc.C;
import com.sap.twogoandroid.misc.MapRouteDownloader;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class ModelTrip extends AbstractModelPersistentObject {
    private static final long serialVersionUID = 1L;
    static {
        // Registers the class under the name Trip; parse has no case for singleDriverSection, so
        // that key is skipped when read.
        initTemplate(ModelTrip.class, "Trip", new Attribute[] {
                Attribute.departure,
                Attribute.arrival,
                Attribute.transfers,
                Attribute.participants,
                Attribute.driverIDs,
                Attribute.sections,
                Attribute.singleDriverSection});
    }


    // ----------------------------------------------------------------
    // properties
    // ----------------------------------------------------------------

    public long departure;
    /**
     * departure and arrival are the trip-level times from JSON; getDepartureTime and
     * getArrivalTime read the sections instead.
     */
    public long arrival;
    /**
     * Shown as the stop count in getSectionText.
     */
    public int  transfers;
    public ArrayList<ModelUser>   participants = new ArrayList<>();
    /**
     * Filled only by parse; isDriver, getDrivers and getPassengers test participant ids against
     * it.
     */
    private final Set<Long> driverIDs = new HashSet<>();
    /**
     * Final so parse fills it in place; the getters treat element 0 as the start and the last
     * element as the end.
     */
    public final List<ModelSection> sections = new ArrayList<>();

    /**
     * Wall-clock time stamped when parse starts reading.
     */
    public long loadedAt;


    // ----------------------------------------------------------------
    // getters
    // ----------------------------------------------------------------

    private int getStops() {
        return(transfers);
    }


    public String getSectionText(Context context) {
        Resources r = context.getResources();
        StringBuilder sb = new StringBuilder();

        long time = CalendarUtil.getTimeDifferenceInMin(getDepartureTime(), getArrivalTime());
        if (time > 0){
            // Up to and including 60 minutes shows minutes only; above that, e.g. 135 gives m = 15
            // and h = (135 - 15) / 60 = 2.
            if (time < 61) {  // just show min.
                String s = String.format(r.getString(R.string.intent_details_trip_time_min), time);
                sb.append(s);
            }
            else {
                long m = time % 60;
                long h = (time - m) / 60;  // full hours needed
                String s = String.format(r.getString(R.string.intent_details_trip_time_hours_min), h, m);
                sb.append(s);
            }
            // The [br/] marker separates the duration from the stop text and is appended only when
            // a duration is shown.
            sb.append("[br/]");
        }

        int stops = getStops();
        if (stops > 0) {
            String stopsText;
            // Plural text for 2 or more stops, singular for exactly 1, and the direct-connection
            // text for 0 or a negative count.
            if (stops > 1) {
                stopsText = String.format(r.getString(R.string.intent_details_trip_stops), stops);
            }
            else {
                stopsText = String.format(r.getString(R.string.intent_details_trip_stop), stops);
            }
            sb.append(stopsText);
        } else {
            sb.append(r.getString(R.string.intent_details_trip_direct_connection));
        }

        return sb.toString();
    }


    // ----------------------------------------------------------------
    // JSON parsing
    // ----------------------------------------------------------------

    public static ModelTrip parse(JsonReader reader, Model model)  throws IOException {
        ModelTrip te = null;
        if (reader != null) {
            te = new ModelTrip();
            te.loadedAt = System.currentTimeMillis();

            reader.beginObject();

            while (reader.hasNext()) {
                String name = reader.nextName();
                Attribute attribute = AbstractModelPersistentObject.getAttribute(name);

                switch (attribute) {
                case departure:
                    te.departure = Model.parseTime(reader, true);
                    break;
                case arrival:
                    te.arrival = Model.parseTime(reader, true);
                    break;
                case transfers:
                    te.transfers = JSONHelper.optInt(reader, 0);
                    break;
                case participants:
                    // Replaces the initial list with the parsed one, falling back to
                    // JSONHelper.getEmptyArrayList.
                    te.participants = JSONHelper.optJSONArray(reader, model, ModelUser.class, JSONHelper.getEmptyArrayList());
                    for (ModelUser u: te.participants) {
                        addModelObject(model, u);
                        // Uses te.departure as parsed so far, so the friend update sees 0 when the
                        // departure key comes after participants in the JSON.
                        updateFriendObject(model, u, te.departure);
                    }
                    break;
                case driverIDs:
                    JSONHelper.optJSONArrayFillLongs(reader, te.driverIDs);
                    break;
                case sections:
                    JSONHelper.optJSONArrayFill(reader, model, ModelSection.class, te.sections);
                    break;
                default:
                    reader.skipValue();
                }
            }

            // Added after all keys are read, and without checking whether the list already holds
            // this user.
            if (model != null && model.getUser() != null) {
                te.participants.add(model.getUser());
            }
            // Sorted by ModelUser's natural order once the current user has joined.
            Collections.sort(te.participants);

            reader.endObject();
        }

        return(te);
    }



    /**
     * updates the Friend Object matching the given User Object: a past departure becomes its
     * most recent ride if later, a future departure becomes its next ride if earlier.
     */
    private static void updateFriendObject(Model model, ModelUser u, long departure) {

        // Only friends whose source is TWOGO are compared; their string id is parsed with
        // Long.parseLong, so a non-numeric id there throws NumberFormatException.
        if ((u != null) && (model != null)) {
            long now = System.currentTimeMillis();

            Set<ModelFriend> f = model.friends;
            for (ModelFriend fr: f) {
                if (fr.source == ModelFriend.ContactSource.TWOGO) {
                    long fid = Long.parseLong(fr.id);
                    if (fid == u.id) {
                        // A departure at or before now can only raise recentRide, and one after
                        // now can only lower nextRide; e.g. recentRide 100 and a past departure
                        // 150 gives 150, while a past departure 80 leaves 100.
                        if (departure <= now && (fr.recentRide == null || fr.recentRide < departure)) {
                            fr.recentRide = departure;
                        }

                        if (departure > now && (fr.nextRide == null || fr.nextRide > departure)) {
                            fr.nextRide = departure;
                        }
                    }
                }
            }
        }
    }


    public boolean isDriver(ModelUser u) {
        // False for a null user, otherwise whether u.id is in driverIDs.
        return(u != null && driverIDs.contains(u.id) ? true : false);
    }


    /**
     * Both getDrivers and getPassengers keep the participants' order, and each participant lands
     * in exactly one of them.
     */
    public List<ModelUser> getDrivers() {
        List<ModelUser> drivers = new ArrayList<>();
        for (ModelUser u: participants) {
            if (driverIDs.contains(u.id)) {
                drivers.add(u);
            }
        }
        return(drivers);
    }


    public List<ModelUser> getPassengers() {
        List<ModelUser> passengers = new ArrayList<>();
        for (ModelUser u: participants) {
            if (!driverIDs.contains(u.id)) {
                passengers.add(u);
            }
        }
        return(passengers);
    }


    public ModelLocation getOrigin() {
        // Null when there are no sections, otherwise the first section's departure location.
        return(sections.size() > 0 ? sections.get(0).departureLocation : null);
    }


    public ModelLocation getDestination() {
        int s = sections.size();
        return(s > 0 ? sections.get(s - 1).arrivalLocation : null);
    }


    /**
     * Both transport-type getters fall back to car when there are no sections.
     */
    public C.TransportType getOriginTransportType() {
        return(sections.size() > 0 ? sections.get(0).routeType : C.TransportType.car);
    }


    public C.TransportType getDestinationTransportType() {
        int s = sections.size();
        return(s > 0 ? sections.get(s - 1).routeType : C.TransportType.car);
    }


    public long getDepartureTime() {
        // Both time getters return -1 for a trip without sections; getSectionText passes these
        // values to CalendarUtil.
        return(sections.size() > 0 ? sections.get(0).departureTime : -1L);
    }


    public long getArrivalTime() {
        int s = sections.size();
        return(s > 0 ? sections.get(s - 1).arrivalTime : -1L);
    }


    public List<ModelWayPoint> getWaypointsForMap() {

        List<ModelWayPoint> allWayPoints;

        // With no sections an empty list is returned.
        if (sections.isEmpty()) {
            allWayPoints = new ArrayList<>();
        }
        else {
            allWayPoints = new ArrayList<>();

            for (ModelSection section : sections) {
                List<ModelWayPoint> list1 = section.getWaypointsForMap();
                allWayPoints.addAll(list1);
            }

            // need to adjust pin images
            for (int i = 0; i < allWayPoints.size(); i++) {
                // The first and last points keep their type; each inner point that is not implicit
                // becomes explicit, e.g. of 4 points only indexes 1 and 2 can change.
                if (i != 0 && i != allWayPoints.size() - 1) {
                    ModelWayPoint wp = allWayPoints.get(i);
                    if (wp.type != ModelWayPoint.Type.implicit) {
                        wp.type = ModelWayPoint.Type.explicit;
                    }
                }
            }
        }

        return(allWayPoints);
    }


    public String getMapKey(int mapPartSize) {
        // Rebuilds the way points on each call, so the key follows the current sections.
        return(MapRouteDownloader.getRouteKey(getWaypointsForMap(), mapPartSize));
    }


    /**
     * returns the first 2go section of this trip
     */
    public ModelSection getFirstTwoGoSection() {

        // Scans sections in order and returns null if none is a 2go section.
        for (ModelSection section : sections) {
            if (section.isTwoGoSection()) {
                return(section);
            }
        }
        return(null);
    }


    /**
     * Is the ride active?
     * @return true: now > departure && now < arrival; false otherwise
     */
    public boolean isActive() {
        long now = System.currentTimeMillis();
        // The comparisons are strict, so at exactly departure or arrival the trip is not active.
        return(now > departure && now < arrival);
    }


    /**
     * Is the ride active or at most 10 min before departure or 10 min after arrival?
     * @return true: now > departure - 10 min && now < arrival + 10 min; false otherwise
     */
    public boolean isTimeOkToShareOwnLocation() {
        long now = System.currentTimeMillis();
        final long MINUTE = 60 * 1000L;
        // MINUTE is 60000 ms, so the window opens 600000 ms before departure and closes 600000 ms
        // after arrival.
        return(now > departure - 10 * MINUTE && now < arrival + 10 * MINUTE);
    }


    /**
     * Is the ride active or at most 10 min before departure or 10 min after arrival, so other locations can be shown?
     * @return true: now > departure - 10 min && now < arrival + 10 min; false otherwise
     */
    public boolean isTimeOkToShowOtherLocations() {
        long now = System.currentTimeMillis();
        final long MINUTE = 60 * 1000L;
        // Same window as isTimeOkToShareOwnLocation.
        return(now > departure - 10 * MINUTE && now < arrival + 10 * MINUTE);
    }


    public boolean isActiveWithinXMinutes(int minutes) {
        long now = System.currentTimeMillis();
        // minutes widens only the start of the window; e.g. 5 opens it 300000 ms before departure,
        // while it still closes at arrival.
        return(now > departure - minutes * 60 * 1000L && now < arrival);
    }


    public boolean isInPast() {
        // Compares against the trip-level arrival field, not the last section's arrival.
        return(arrival < System.currentTimeMillis());
    }


    /**
     * Returns a list of all participants of the trip except the given user.
     * @param except ModelUser to exclude or null.
     * @return list of participants.
     */
    public List<ModelUser> getOtherParticipants(ModelUser except) {
        // Works on a copy, so participants is left untouched; remove drops only the first entry
        // equal to except.
        List<ModelUser> users = new ArrayList<>(participants.size());
        users.addAll(participants);
        if (except != null) {
            users.remove(except);
        }
        return users;
    }

}
