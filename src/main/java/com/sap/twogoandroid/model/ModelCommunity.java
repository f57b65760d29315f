/*
 * Extends ModelGroup with a list of member users and a list of intent ids. parse fills the
 * inherited group fields (permissions, name, renameable, features, type) as well as its own. The
 * static helpers build JSONObject request parameters for community/intent pairs and for follow
 * relations between users. Each helper wraps a JSONException in a RuntimeException, so callers do
 * not handle checked exceptions.
 */
package com.sap.twogoandroid.model;

import android.util.JsonReader;

import com.sap.twogoandroid.content.JSONHelper;
import com.sap.twogoandroid.misc.C;

import java.io.IOException;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ModelCommunity extends ModelGroup {

    static {
        // Registers the class under the name "Group", listing the inherited group attributes
        // together with members and intents.
        initTemplate(ModelCommunity.class, "Group", Attribute.id, Attribute.permissions, Attribute.name, Attribute.renameable, Attribute.features, Attribute.type, Attribute.members, Attribute.intents);
    }

    private static final long serialVersionUID = 1L;

    /**
     * Created at construction so a freshly parsed community has lists even when the JSON leaves
     * these keys out.
     */
    public ArrayList<ModelUser> members = new ArrayList<ModelUser>();
    public ArrayList<Long> intents = new ArrayList<Long>();

    public static ModelCommunity parse(JsonReader jr, Model model) throws IOException {
        ModelCommunity result = null;

        if (jr != null) {
            result = new ModelCommunity();

            jr.beginObject();
            while (jr.hasNext()) {
                String key       = jr.nextName();
                Attribute attribute = getAttribute(key);

                switch (attribute) {
                    case id:
                        result.id = JSONHelper.optLong(jr, -1);
                        break;
                    case permissions:
                        // Writes the strings into the existing result.permissions list instead of
                        // assigning a new one.
                        JSONHelper.optJSONArrayFillStrings(jr, result.permissions);
                        break;
                    case name:
                        result.name = JSONHelper.optString(jr, null);
                        break;
                    case renameable:
                        result.renameable = JSONHelper.optBoolean(jr, null);
                        break;
                    case features:
                        // Passes an empty set as the fallback when no features arrive.
                        result.features = JSONHelper.optJSONArray(jr, C.FeatureType.class, JSONHelper.getEmptyHashSet());
                        break;
                    case type:
                        result.type = C.getEnumValue(C.GroupType.class, jr);
                        break;
                    case members:
                        // Replaces the initial members list with the parsed users, each built
                        // through ModelUser parsing with the model passed along.
                        result.members = JSONHelper.optJSONArray(jr, model, ModelUser.class, JSONHelper.getEmptyArrayList());
                        break;
                    case intents:
                        // Appends the ids to the intents list created when the field was declared,
                        // rather than replacing it.
                        JSONHelper.optJSONArrayFillLongs(jr, result.intents);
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

    /**
     * Builds an object with the keys "communityId" and "intentId" from the two boxed ids.
     */
    public static JSONObject getParams(Long communityId, Long intentId) {
        try {
            JSONObject params = new JSONObject();
            JSONHelper.putValue(params, "communityId", communityId);
            JSONHelper.putValue(params, "intentId", intentId);
            return params;
        } catch (JSONException pEx) {
            throw new RuntimeException(pEx);
        }
    }

    /**
     * Builds {"followerId": f, "userIdsToFollow": [...]}: followerId 5 with ids {7, 9} gives
     * {"followerId":5,"userIdsToFollow":[7,9]}. An empty array gives an empty JSON array, and the
     * for-each loop needs a non-null array.
     */
    public static JSONObject getParms(long followerId, long[] userIdsToFollow) {
        try {
            JSONObject params = new JSONObject();
            JSONHelper.putValue(params, "followerId", followerId);
            JSONArray followingIds = new JSONArray();
            for (long id : userIdsToFollow) {
                followingIds.put(id);
            }
            params.put("userIdsToFollow", followingIds);
            return params;
        } catch (JSONException pEx) {
            throw new RuntimeException(pEx);
        }
    }

    /**
     * Builds the single-pair form, with the keys "followerId" and "followingId".
     */
    public static JSONObject getParms(long followerId, long followingId) {
        try {
            JSONObject params = new JSONObject();
            JSONHelper.putValue(params, "followerId", followerId);
            JSONHelper.putValue(params, "followingId", followingId);
            return params;
        } catch (JSONException pEx) {
            throw new RuntimeException(pEx);
        }
    }

    @Override
    public String toString() {
        // Shows only the id, for example "Community [42]".
        return "Community [" + id + "]";
    }

}
