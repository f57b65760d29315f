/*
 * Holds sharedDistance, xpPoints and xpMechanics read from one JSON object; parse fills these
 * three fields by key and skips every other key.
 */
package com.sap.twogoandroid.model;

import android.util.JsonReader;

import com.sap.twogoandroid.content.JSONHelper;

import java.io.IOException;

public class ModelStatistics extends AbstractModelPersistentObject {
    private static final long serialVersionUID = 1L;
    public long      sharedDistance;
    public double    xpPoints;
    public String    xpMechanics;


    @Override
    public String toString() {
        return("Statistics");
    }


    public static ModelStatistics parse(JsonReader reader, Model model)  throws IOException {

        // Returned as null without reading anything when reader is null.
        ModelStatistics tw = null;
        if (reader != null) {
            tw = new ModelStatistics();

            reader.beginObject();
            while (reader.hasNext()) {
                String name = reader.nextName();
                Attribute attribute = getAttribute(name);

                switch (attribute) {
                case sharedDistance:
                    // The defaults passed to JSONHelper are 0 for both numeric fields and null for
                    // xpMechanics.
                    tw.sharedDistance = JSONHelper.optLong(reader, 0L);
                    break;

                case xpPoints:
                    tw.xpPoints = JSONHelper.optDouble(reader, 0.0);
                    break;
                case xpMechanics:
                    tw.xpMechanics = JSONHelper.optString(reader, null);
                    break;

                default:
                    // Unknown keys are skipped so the reader stays in step with the loop.
                    reader.skipValue();
                    break;
                }
            }
            reader.endObject();
        }

        return(tw);
    }
}
