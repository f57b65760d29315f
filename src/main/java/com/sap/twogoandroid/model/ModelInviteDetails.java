/*
 * Reads a single JSON object into the five invite strings, mapping each property name to an
 * Attribute and filling the matching field.
 */
package com.sap.twogoandroid.model;

import android.util.JsonReader;

import com.sap.twogoandroid.content.JSONHelper;

import java.io.IOException;

/**
 * Represents a ModelInviteDetails
 *
 */
public class ModelInviteDetails extends AbstractModelPersistentObject {
    public String subject;
    public String body;
    public String url;
    public String signup;
    public String login;

    /**
     * Returns null only for a null reader; otherwise it consumes one whole object, so the reader
     * ends just past its closing brace.
     */
    public static ModelInviteDetails parse(JsonReader jr, Model model) throws IOException {
        if (jr == null)
            return null;

        ModelInviteDetails obj = new ModelInviteDetails();
        Attribute attribute;

        jr.beginObject();
        while (jr.hasNext()) {
            String read = jr.nextName();
            attribute = getAttribute(read);
            switch (attribute) {
            case subject:
                // Properties missing from the object leave their field at null.
                obj.subject = JSONHelper.optString(jr, null);
                break;
            case body:
                obj.body = JSONHelper.optString(jr, null);
                break;
            case url:
                obj.url = JSONHelper.optString(jr, null);
                break;
            case signup:
                obj.signup = JSONHelper.optString(jr, null);
                break;
            case login:
                obj.login = JSONHelper.optString(jr, null);
                break;
            default:
                // Unhandled properties must have their value skipped, or the next nextName call
                // would meet a value instead of a name.
                jr.skipValue();
            }
        }
        jr.endObject();
        return obj;
    }
}
