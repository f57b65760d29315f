/*
 * Represents a stop along a trip with its location, estimated time and the users picked up and
 * dropped off there. It is built either by parse, which reads only the location key from JSON, or
 * by createModelStop, which copies a section stop and pulls the riders of the given trip from it.
 * Stops compare by estimated time, and toWayPoint turns a stop into a map way point typed by the
 * start and end flags.
 */
package com.sap.twogoandroid.model;

import android.util.JsonReader;

import com.sap.android.util.logging.Logger;
import com.sap.android.util.misc.DateUtil;
import com.sap.twogoandroid.content.JSONHelper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ModelStop extends AbstractModelPersistentObject implements Comparable<ModelStop> {
    private static final long serialVersionUID = 1L;

    /**
     * Both lists start empty so a parsed stop, which never sets them, still has non-null lists.
     */
    public ModelStop() {
        pickUps = new ArrayList<>();
        dropOffs = new ArrayList<>();
    }

    public ModelLocation location;
    public long          estimatedTime;
    public ArrayList<ModelUser> pickUps;
    public ArrayList<ModelUser> dropOffs;
    public boolean start;
    public boolean end;


    // ----------------------------------------------------------------
    // JSON parsing
    // ----------------------------------------------------------------

    public static ModelStop parse(JsonReader reader, Model model)  throws IOException {
        ModelStop sp = null;
        if (reader != null) {
            sp = new ModelStop();

            reader.beginObject();
            while (reader.hasNext()) {
                String name = reader.nextName();
                Attribute attribute = AbstractModelPersistentObject.getAttribute(name);

                switch (attribute) {
                case location:
                    sp.location = JSONHelper.optJSONObject(reader, model, ModelLocation.class, null);
                    break;
                // Every key but location is skipped, so a parsed stop keeps estimatedTime 0, empty
                // lists and both flags false.
                default:
                    reader.skipValue();
                    break;
                }
            }
            reader.endObject();
        }

        return(sp);
    }


    public static ModelStop createModelStop(ModelTrip trip, ModelSectionStop sectionStop) {
        ModelStop st = null;
        if (sectionStop != null) {
            st = new ModelStop();

            st.location = sectionStop.location;
            // The section stop's arrival time becomes this stop's estimatedTime, the value
            // compareTo uses.
            st.estimatedTime = sectionStop.arrivalTime;

            st.pickUps = sectionStop.getPickUps(trip);
            st.dropOffs = sectionStop.getDropOffs(trip);

            // A created stop is neither start nor end, so toWayPoint types it as a plain stop
            // unless a flag is set later.
            st.start = false;
            st.end = false;

            Collections.sort(st.pickUps);
            Collections.sort(st.dropOffs);
        }

        return(st);
    }

    /**
     * Returns the list's element equal to u, or u itself when none matches; matching uses
     * ModelUser.equals through indexOf.
     */
    private static ModelUser getParticipant(List<ModelUser> participants, ModelUser u) {
        int i = participants.indexOf(u);
        return((i != -1) ? participants.get(i) : u);
    }


    public void log() {
        Logger.d(this.getClass(), ">>> begin");
        Logger.d(this.getClass(), toString());
        // location must be non-null here, as it is dereferenced without a check.
        location.log();
        Logger.d(this.getClass(), "drop off: " + toString(dropOffs));
        Logger.d(this.getClass(), "pick up: " + toString(pickUps));
        Logger.d(this.getClass(), "<<< end");
    }


    @Override
    public String toString() {
        return("Stop [" + DateUtil.getInstance().textifyDate(estimatedTime) + "]");
    }


    /**
     * Formats each user as <first last> followed by a space, or gives - for a null or empty list;
     * e.g. one user with first name A and last name B gives "<A B> ".
     */
    private String toString(List<ModelUser> l) {
        String s = "-";
        if (l != null && !l.isEmpty()) {
            StringBuilder ss = new StringBuilder();
            for (ModelUser u : l) {
                ss.append("<").append(u.firstName).append(" ").append(u.lastName).append("> ");
            }
            s = ss.toString();
        }

        return(s);
    }


    @Override
    public int compareTo(ModelStop another) {
        // Delegates to the inherited two-argument compareTo with both times boxed.
        return(compareTo(Long.valueOf(this.estimatedTime), Long.valueOf(another.estimatedTime)));
    }


    public ModelWayPoint toWayPoint() {
        // location must be non-null; the type of the way point it returns is overwritten below.
        ModelWayPoint wp = location.toWayPoint();

        // start wins when both flags are set; with neither, the point is a plain stop.
        if (start) {
            wp.type = ModelWayPoint.Type.origin;
        }
        else if (end) {
            wp.type = ModelWayPoint.Type.destination;
        }
       else {
            wp.type = ModelWayPoint.Type.stop;
        }

        return(wp);
    }
}
