/*
 * Holds one contact channel: its kind, the detail such as a number or address, whether it is
 * verified, and the usage types it serves. After every key is read, an SMS detail is passed
 * through Misc.getValidPhoneNumber using the application context in AppGlobal._context. Equality
 * and hashing use only class and id.
 */
package com.sap.twogoandroid.model;

import android.util.JsonReader;

import com.sap.twogoandroid.activities.AppGlobal;
import com.sap.twogoandroid.content.JSONHelper;
import com.sap.twogoandroid.misc.C;
import com.sap.twogoandroid.misc.Misc;

import java.io.IOException;
import java.util.Set;

public class ModelContact extends AbstractModelPersistentObject {

    static {
        // Registers the class under the name "Contact" with its five attributes.
        initTemplate(ModelContact.class, "Contact", Attribute.id, Attribute.type, Attribute.detail, Attribute.verified, Attribute.usageTypes);
    }

    private static final long serialVersionUID = 1L;

    public C.ContactType type;
    public String detail;
    public boolean verified;
    public Set<C.ContactUsageType> usageTypes;

    public static ModelContact parse(JsonReader jr, Model model) throws IOException {
        ModelContact result = null;

        if (jr != null) {
            result = new ModelContact();

            jr.beginObject();
            while (jr.hasNext()) {
                String key = jr.nextName();
                Attribute attribute = getAttribute(key);

                switch (attribute) {
                    case id:
                        result.id = JSONHelper.optLong(jr, -1);
                        break;
                    case type:
                        result.type = C.getEnumValue(C.ContactType.class, jr);
                        break;
                    case detail:
                        result.detail = JSONHelper.optString(jr, null);
                        break;
                    case verified:
                        result.verified = JSONHelper.optBoolean(jr, null);
                        break;
                    case usageTypes:
                        // Passes null as the fallback, so usageTypes stays null when the server
                        // sends none.
                        result.usageTypes = JSONHelper.optJSONArray(jr, C.ContactUsageType.class, null);
                        break;

                    default:
                        jr.skipValue();
                        break;
                }
            }

            // Runs after the loop because type and detail may arrive in any order. Only an SMS
            // detail is normalised; other types keep the string as sent.
            if (result.type == C.ContactType.SMS) {
                result.detail = Misc.getValidPhoneNumber(AppGlobal._context, result.detail);
            }

            jr.endObject();
        }

        return result;
    }

    @Override
    public String toString() {
        // Shows the id and the detail, for example "Contact [3] (detail)".
        return "Contact [" + id + "] (" + detail + ")";
    }

    @Override
    public boolean equals(Object object) {
        // Equal when the exact class and the id match, whatever the detail or the verified flag.
        return (object != null) && (object.getClass() == getClass()) && (id == ((ModelContact) object).id);
    }

    @Override
    public int hashCode() {
        // Hashes only the id, which keeps it consistent with equals.
        return Long.valueOf(id).hashCode();
    }

}
