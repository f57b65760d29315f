/*
 * Holds one selectable answer offered in a chat, parsed from a JSON object into value, label and
 * isDefault. Its ordering only lifts default choices above the others.
 */
package com.sap.twogoandroid.model;

import android.util.JsonReader;

import com.sap.twogoandroid.content.JSONHelper;

import java.io.IOException;

public class ModelChatChoice extends AbstractModelPersistentObject implements Comparable<ModelChatChoice> {

    private static final long serialVersionUID = 1L;

    public String value;
    public String label;
    public boolean isDefault = false;

    /**
     * Returns null for a null reader. Keys other than value, label and isDefault are skipped.
     */
    public static ModelChatChoice parse(JsonReader jr, Model model) throws IOException {
        ModelChatChoice result = null;
        if (jr != null) {
            result = new ModelChatChoice();

            jr.beginObject();
            while (jr.hasNext()) {
                String key = jr.nextName();
                Attribute attribute = getAttribute(key);

                switch (attribute) {
                    case value:
                        result.value = JSONHelper.optString(jr, null);
                        break;
                    case label:
                        result.label = JSONHelper.optString(jr, null);
                        break;
                    case isDefault:
                        result.isDefault = JSONHelper.optBoolean(jr, false);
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
    public int compareTo(ModelChatChoice other) {
        // Only isDefault counts, so two defaults or two non-defaults compare as 0. Because
        // Collections.sort is stable, the server order is kept within each group.
        if (isDefault && !other.isDefault) {
            return -1;
        }
        if (!isDefault && other.isDefault) {
            return 1;
        }
        return 0;
    }

}
