/*
 * Reads an authentication response carrying access and refresh tokens, the signed-in user and a
 * CSRF token. It also converts the relative expiry durations into absolute times. The user and
 * csrf entries arrive as strings that themselves hold JSON, so each is parsed again through a new
 * JsonReader into ModelUser and ModelCSRFResult.
 */
package com.sap.twogoandroid.model;

import android.util.JsonReader;

import com.sap.twogoandroid.content.JSONHelper;
import com.sap.twogoandroid.misc.C;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.StringReader;

/**
 * Parses the authentication result
 */
public class ModelAuthenticationResult extends AbstractModelPersistentObject {

    public String accessToken;
    /**
     * Boxed, so it stays null when no expires_in value is read, unlike refreshTokenExpiresIn,
     * which starts from a default.
     */
    public Long accessTokenExpiresIn;
    public String refreshToken;
    /**
     * Seconds. This configured default is kept when the response has no refresh_token_expires_in
     * value or that value is null.
     */
    public long refreshTokenExpiresIn = C.ENVIRONMENT.oauthRefreshTokenTTLSeconds;
    public ModelUser user;
    public ModelCSRFResult csrfResult;
    
    public static ModelAuthenticationResult parse(JsonReader json, Model model) throws IOException {
        ModelAuthenticationResult result = null;
        if(json != null) {
            result = new ModelAuthenticationResult();
            json.beginObject();
            while (json.hasNext()) {
                String key = json.nextName();
                Attribute attr = getAttribute(key);
                switch (attr) {
                case access_token:
                    result.accessToken = JSONHelper.optString(json, null);
                    break;
                case refresh_token:
                    result.refreshToken = JSONHelper.optString(json, null);
                    break;
                case expires_in:
                    result.accessTokenExpiresIn = JSONHelper.optLong(json, null);
                    break;
                case refresh_token_expires_in:
                    String refreshTokenExpiresInAsString = JSONHelper.optString(json, null);
                    if(refreshTokenExpiresInAsString != null) {
                        // The text must be a decimal number, or Long.parseLong throws
                        // NumberFormatException out of parse.
                        result.refreshTokenExpiresIn = Long.parseLong(refreshTokenExpiresInAsString);
                    }
                    break;
                case user:
                    String userAsString = JSONHelper.optString(json, null);
                    if(userAsString != null) {
                        result.user = JSONHelper.optJSONObject(new JsonReader(new BufferedReader(new StringReader(userAsString))), model, ModelUser.class, null);
                    }
                    break;
                case csrf:
                    String csrfAsString = JSONHelper.optString(json, null);
                    if(csrfAsString != null) {
                        result.csrfResult = JSONHelper.optJSONObject(new JsonReader(new BufferedReader(new StringReader(csrfAsString))), model, ModelCSRFResult.class, null);
                    }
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


    /**
     * @param now current time in milliseconds
     * @return the timestamp when the access token will expire in the current system time
     */
    public long getAccessTokenExpiration(long now) {
        // Converts seconds to milliseconds in long arithmetic: now = 1,000,000 with expires_in =
        // 3600 gives 1,000,000 + 3,600,000 = 4,600,000. accessTokenExpiresIn must have been set,
        // or unboxing throws NullPointerException.
        return now + (1000 * this.accessTokenExpiresIn);
    }
    
    /**
     * @param now current time in milliseconds
     * @return the timestamp when the refresh token will expire in the current system time
     */
    public long getRefreshTokenExpiration(long now) {
        return now + (1000 * this.refreshTokenExpiresIn);
    }
    
    public String getCSRFToken() {
        // Returns null when the response carried no csrf entry.
        return this.csrfResult != null ? this.csrfResult.csrfToken : null;
    }

}
