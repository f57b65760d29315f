/*
 * Reads a JSON object whose NORMAL_ADDRESS entry is a list of locations. Each element is parsed as
 * a ModelLocation with the shared model, and every other key is skipped.
 */
package com.sap.twogoandroid.model;

import android.util.JsonReader;

import com.sap.twogoandroid.content.JSONHelper;

import java.io.IOException;
import java.util.ArrayList;

public class ModelAddressLocations extends AbstractModelPersistentObject {

    public ArrayList<ModelLocation> addresses;

    public static ModelAddressLocations parse(JsonReader json, Model model) throws IOException {
        ModelAddressLocations result = null;
        if (json != null) {
            result = new ModelAddressLocations();
            json.beginObject();
            while (json.hasNext()) {
                String key = json.nextName();
                AbstractModelPersistentObject.Attribute attr = getAttribute(key);
                switch (attr) {
                case NORMAL_ADDRESS:
                    // The list from JSONHelper.getEmptyArrayList() is passed as the fallback. If
                    // the key never appears, addresses remains null.
                    result.addresses = JSONHelper.optJSONArray(json, model, ModelLocation.class, JSONHelper.getEmptyArrayList());
                    break;

                default:
                    json.skipValue();
                    break;
                }
            }
            json.endObject();
        }
        return result;
    }

}
