/*
 * Holds a whole chat conversation: its id and a log of entries. parse sorts the log by sequence
 * number once the object is read, so callers see the turns in order whatever order the server sent
 * them in. containsOnlyUserPhrase checks whether any turn came from TwoGo.
 */
package com.sap.twogoandroid.model;

import android.util.JsonReader;

import com.sap.twogoandroid.content.JSONHelper;
import com.sap.twogoandroid.misc.C;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;

public class ModelChatResponse extends AbstractModelPersistentObject {

    private static final long serialVersionUID = 1L;

    /**
     * Starts out empty, so containsOnlyUserPhrase can iterate even when the JSON has no log key.
     */
    public ArrayList<ModelChatEntry> log = JSONHelper.getEmptyArrayList();
    public long id;

    public static ModelChatResponse parse(JsonReader jr, Model model) throws IOException {
        ModelChatResponse result = null;
        if (jr != null) {
            result = new ModelChatResponse();

            jr.beginObject();
            while (jr.hasNext()) {
                String key = jr.nextName();
                Attribute attribute = getAttribute(key);

                switch (attribute) {
                    case id:
                        result.id = JSONHelper.optLong(jr, -1);
                        break;
                    case log:
                        result.log = JSONHelper.optJSONArray(jr, model, ModelChatEntry.class, JSONHelper.getEmptyArrayList());
                        break;

                    default:
                        jr.skipValue();
                        break;
                }
            }
            jr.endObject();

            // Sorts ascending by seqNo through ModelChatEntry.compareTo, after endObject, once the
            // whole log has been read.
            Collections.sort(result.log);
        }

        return result;
    }

    /**
     * True when no entry is owned by TwoGo. An empty log gives true, and an entry with a null
     * owner does not count as TwoGo.
     */
    public boolean containsOnlyUserPhrase() {
        for (ModelChatEntry entry : log) {
            if (entry.by == C.ChatEntryOwner.TwoGo) {
                return false;
            }
        }
        return true;
    }

}
