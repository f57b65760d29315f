/*
 * Response holding a raw JSONObject result; it passes null to the ModelResponse constructor and
 * registers itself through addAllTemplates.
 */
package com.sap.twogoandroid.model;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Response carrying a raw JSON result
 *
 */
public class ModelJSONResponse extends ModelResponse {

    public JSONObject result;

    public ModelJSONResponse() {
        super(null);
    }

    @Override
    protected void fillTemplates() throws JSONException {
        addAllTemplates(this);
    }
}
