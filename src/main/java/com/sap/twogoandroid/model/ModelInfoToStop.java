package com.sap.twogoandroid.model;

import android.util.JsonReader;

import com.sap.twogoandroid.content.JSONHelper;

import java.io.IOException;

/**
 * ModelInfoToStop contains information about duration and length to next stop
 * 
 */
public class ModelInfoToStop extends AbstractModelPersistentObject {

    private static final long serialVersionUID = 1L;

    /**
     * distance to next stop in meters
     */  
    public int distanceInMeter;

    /**
     * duration to next stop in seconds
     */
    public int durationInSeconds;

    /**
     * Parse a ModelInfoToStop object
     * @param jr the json reader
     * @param model the model
     * @return the parsed object
     * @throws IOException if something went wrong
     */
    public static ModelInfoToStop parse(JsonReader jr, Model model) throws IOException {
        // A null reader yields null rather than an empty object, so callers have to handle both a
        // null result and one with zero fields.
        if (jr == null) {
            return null;
        }

        ModelInfoToStop obj = new ModelInfoToStop();

        Attribute attribute;
        jr.beginObject();
        while (jr.hasNext()) {
            String read = jr.nextName();
            attribute = getAttribute(read);
            switch (attribute) {
            case distanceInMeter: {
                // 0 is passed as the fallback value, so a missing distance cannot be told apart
                // from a real distance of 0.
                obj.distanceInMeter = JSONHelper.optInt(jr, 0);
                break;
            }
            case durationInSeconds: {
                obj.durationInSeconds = JSONHelper.optInt(jr, 0);
                break;
            }
            default:
                // Unknown names must have their value skipped, because JsonReader refuses
                // nextName() while a value is still pending.
                jr.skipValue();
            }
        }
        jr.endObject();
        return obj;
    }
}
