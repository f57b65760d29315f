/*
 * A response that carries no fields: its fillTemplates override fills no template.
 */
package com.sap.twogoandroid.model;

import org.json.JSONException;

public class ModelSkipResultResponse extends ModelResponse {

    // ----------------------------------------------------------------
    // templates
    // ----------------------------------------------------------------

    @Override
    protected void fillTemplates() throws JSONException{
        // no fields to be filled
    }

}
