/*
 * Holds a push-notification device registration: the entity id, the device identifier string, its
 * PushNotificationDeviceType, and the owning user parsed as a nested ModelUser. It has no equals
 * override, and toString shows the device id and type.
 */
package com.sap.twogoandroid.model;

import android.util.JsonReader;

import com.sap.twogoandroid.content.JSONHelper;
import com.sap.twogoandroid.misc.C;

import java.io.IOException;

public class ModelDevice extends AbstractModelPersistentObject {

    private static final long serialVersionUID = 1L;

    public String deviceId;
    public C.PushNotificationDeviceType deviceType;

    public ModelUser user;

    /**
     * Returns null for a null reader. Keys other than id, deviceId, deviceType and user are
     * skipped.
     */
    public static ModelDevice parse(JsonReader jr, Model model) throws IOException {
        ModelDevice result = null;
        if (jr != null) {
            result = new ModelDevice();

            jr.beginObject();
            while (jr.hasNext()) {
                String key = jr.nextName();
                Attribute attribute = getAttribute(key);

                switch (attribute) {
                    case id:
                        result.id = JSONHelper.optLong(jr, -1);
                        break;
                    case deviceId:
                        result.deviceId = JSONHelper.optString(jr, null);
                        break;
                    case deviceType:
                        result.deviceType = C.getEnumValue(C.PushNotificationDeviceType.class, jr);
                        break;
                    case user:
                        // Parses the owner with the same model passed down, using null as the
                        // fallback.
                        result.user = JSONHelper.optJSONObject(jr, model, ModelUser.class, null);
                        break;

                    default:
                        jr.skipValue();
                        break;
                }
            }
            jr.endObject();
        }

        return result;
    }

    @Override
    public String toString() {
        // Leaves out the entity id and the user and shows only the device identifier and its type.
        return "Device " + deviceId + "(" + deviceType + ")";
    }

}
