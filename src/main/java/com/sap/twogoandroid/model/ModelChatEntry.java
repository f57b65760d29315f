/*
 * Holds one turn of a chat log: who wrote it, its sequence number, its phrases, and a var/value
 * pair that carries an answer. The phrases are parsed as nested ModelChatPhrase objects, with the
 * model passed down to them. compareTo orders entries by seqNo, which ModelChatResponse uses to
 * sort its log.
 */
package com.sap.twogoandroid.model;

import android.util.JsonReader;

import com.sap.twogoandroid.content.JSONHelper;
import com.sap.twogoandroid.misc.C;

import java.io.IOException;
import java.util.ArrayList;

public class ModelChatEntry extends AbstractModelPersistentObject implements Comparable<ModelChatEntry> {

    private static final long serialVersionUID = 1L;

    public C.ChatEntryOwner by;
    public long seqNo;
    public ArrayList<ModelChatPhrase> phrases;
    public String var;
    public String value;

    public static ModelChatEntry parse(JsonReader jr, Model model) throws IOException {
        ModelChatEntry result = null;
        if (jr != null) {
            result = new ModelChatEntry();

            jr.beginObject();
            while (jr.hasNext()) {
                String key = jr.nextName();
                Attribute attribute = getAttribute(key);

                switch (attribute) {
                    case by:
                        // Maps the JSON value onto ChatEntryOwner through C.getEnumValue.
                        result.by = C.getEnumValue(C.ChatEntryOwner.class, jr);
                        break;
                    case seqNo:
                        // Passes -1 as the fallback when seqNo has no usable value.
                        result.seqNo = JSONHelper.optLong(jr, -1);
                        break;
                    case phrases:
                        // Passes an empty list as the fallback, so later loops over phrases have a
                        // list to walk when the server sends none.
                        result.phrases = JSONHelper.optJSONArray(jr, model, ModelChatPhrase.class, JSONHelper.getEmptyArrayList());
                        break;
                    case var:
                        result.var = JSONHelper.optString(jr, null);
                        break;
                    case value:
                        result.value = JSONHelper.optString(jr, null);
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
    public int compareTo(ModelChatEntry other) {
        // Ascending by seqNo: 3 against 7 gives a negative result. Using Long.compareTo avoids the
        // overflow that subtracting two longs could cause.
        return Long.valueOf(seqNo).compareTo(other.seqNo);
    }

}
