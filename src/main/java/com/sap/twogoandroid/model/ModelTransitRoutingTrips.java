/*
 * Reads a JSON object whose keys are numeric strings into tripsMap, mapping each parsed long to
 * the list of trips parsed from its array value. A key that is not a valid long makes
 * Long.parseLong throw NumberFormatException, and a repeated key replaces the earlier list.
 */
package com.sap.twogoandroid.model;

import android.util.JsonReader;

import com.sap.twogoandroid.content.JSONHelper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

public class ModelTransitRoutingTrips extends AbstractModelPersistentObject {
    private static final long serialVersionUID = 1L;
    public HashMap<Long, ArrayList<ModelTrip>> tripsMap = new HashMap<>();


    public static ModelTransitRoutingTrips parse(JsonReader reader, Model model)  throws IOException  {

        ModelTransitRoutingTrips v = null;
        if (reader != null) {
            v = new ModelTransitRoutingTrips();

            reader.beginObject();
            while (reader.hasNext()) {
                String s = reader.nextName();
                Long k = Long.parseLong(s);
                // Passes null as the fallback value, and put stores whatever comes back as-is.
                ArrayList<ModelTrip> ll = JSONHelper.optJSONArray(reader, model, ModelTrip.class, null);
                v.tripsMap.put(k, ll);
            }
            reader.endObject();
        }

        return(v);
    }
}
