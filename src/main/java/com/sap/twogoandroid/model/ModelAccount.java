/*
 * Reads an account record from a streaming JSON object into public fields. parse walks the
 * object's keys once, maps each name to an Attribute constant through getAttribute, and fills the
 * matching field. Keys it does not handle are skipped, so the reader stays positioned for the
 * caller.
 */
package com.sap.twogoandroid.model;

import android.util.JsonReader;

import com.sap.twogoandroid.content.JSONHelper;

import java.io.IOException;

public class ModelAccount extends AbstractModelPersistentObject {
    
    private static final long serialVersionUID = 1L;

    public String locale;
    /**
     * The timestamps hold milliseconds from Model.parseTime, which yields -1 when the value is
     * missing or cannot be parsed. A key absent from the JSON leaves the field at 0 instead.
     */
    public long expires;
    public long created;
    public long lastActivityDate;
    public String lockReason;
    public boolean locked;
    public boolean active;
    public String role;
    public String inviteCode;
    public long waiverAcceptanceDate;
    public long termsOfUseAcceptanceDate;
    public long termsOfUseId;

    
    
    /**
     * Returns null only when json is null. Otherwise the reader must sit at the start of an
     * object, and it is left just after that object's end.
     */
    public static ModelAccount parse(JsonReader json, Model model) throws IOException {
        ModelAccount result = null;
        if(json != null) {
            result = new ModelAccount();
            json.beginObject();
            while (json.hasNext()) {
                String key = json.nextName();
                Attribute attr = getAttribute(key);
                switch (attr) {
                case created:
                    result.created = Model.parseTime(json, false);
                    break;
                case lastActivityDate:
                    result.lastActivityDate = Model.parseTime(json, false);
                    break;
                case locked:
                    result.locked = JSONHelper.optBoolean(json, false);
                    break;
                case active:
                    // Passes true as the fallback to JSONHelper, unlike locked, which falls back
                    // to false. If the key never appears, active keeps the Java default false.
                    result.active = JSONHelper.optBoolean(json, true);
                    break;
                case expires:
                    result.expires = Model.parseTime(json, false);
                    break;
                case lockReason:
                    result.lockReason = JSONHelper.optString(json, null);
                    break;
                case locale:
                    result.locale = JSONHelper.optString(json, null);
                    break;
                case termsOfUseAcceptanceDate:
                    result.termsOfUseAcceptanceDate = Model.parseTime(json, false);
                    break;
                case termsOfUseId:
                    // -1 is the fallback id given to JSONHelper.
                    result.termsOfUseId = JSONHelper.optLong(json, -1L);
                    break;
                case waiverAcceptanceDate:
                    result.waiverAcceptanceDate = Model.parseTime(json, false);
                    break;
                case inviteCode:
                    result.inviteCode = JSONHelper.optString(json, null);
                    break;
                    case role:
                        result.role = JSONHelper.optString(json, null);
                        break;
                default:
                    // The whole value, including any nested object or array, must be consumed
                    // before the next nextName call, or the reader would meet an unexpected token.
                    json.skipValue();
                    break;
                }
            }
            json.endObject();
        }
        return result;
    }

    @Override
    public String toString() {
        return "ModelAccount";
    }

}
