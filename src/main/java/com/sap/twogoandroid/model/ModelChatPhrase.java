/*
 * Holds one prompt inside a chat entry: its type, the type and name of the variable it asks for, a
 * label, min and max bounds kept as raw strings, and an optional list of choices. getMinDate and
 * getMaxDate turn the bounds into Calendars, but only for date variables. getChoiceLabel maps an
 * answered ModelChatEntry value back to the label of the matching choice.
 */
package com.sap.twogoandroid.model;

import android.util.JsonReader;

import com.sap.android.util.logging.Logger;
import com.sap.android.util.misc.CalendarUtil;
import com.sap.android.util.misc.DateUtil;
import com.sap.twogoandroid.content.JSONHelper;
import com.sap.twogoandroid.misc.C;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

public class ModelChatPhrase extends AbstractModelPersistentObject {

    private static final long serialVersionUID = 1L;

    public C.ChatPhraseType type;
    public C.ChatVariableType variableType;
    public String label;
    public String variable;
    /**
     * Stored as sent. min and max are read as dates only through getDate.
     */
    public String min;
    public String max;
    public ArrayList<ModelChatChoice> choices;

    public static ModelChatPhrase parse(JsonReader jr, Model model) throws IOException {
        ModelChatPhrase result = null;
        if (jr != null) {
            result = new ModelChatPhrase();

            jr.beginObject();
            while (jr.hasNext()) {
                String key = jr.nextName();
                Attribute attribute = getAttribute(key);

                switch (attribute) {
                    case type:
                        result.type = C.getEnumValue(C.ChatPhraseType.class, jr);
                        break;
                    case variableType:
                        result.variableType = C.getEnumValue(C.ChatVariableType.class, jr);
                        break;
                    case label:
                        result.label = JSONHelper.optString(jr, null);
                        break;
                    case variable:
                        result.variable = JSONHelper.optString(jr, null);
                        break;
                    case min:
                        result.min = JSONHelper.optString(jr, null);
                        break;
                    case max:
                        result.max = JSONHelper.optString(jr, null);
                        break;
                    case choices:
                        // Passes null as the fallback, unlike phrases in ModelChatEntry, so
                        // choices may be null; getChoiceLabel checks for that.
                        result.choices = JSONHelper.optJSONArray(jr, model, ModelChatChoice.class, null);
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

    public Calendar getMinDate() {
        return getDate(min);
    }

    public Calendar getMaxDate() {
        return getDate(max);
    }

    /**
     * Returns null unless variableType is date, value is present and DateUtil.isDate accepts it. A
     * parse failure is logged and also gives null, so callers only ever see a Calendar or null.
     */
    private Calendar getDate(String value) {
        if (variableType == C.ChatVariableType.date && value != null && DateUtil.isDate(value)) {
            try {
                Date date = DateUtil.parseDate(value, false);
                return CalendarUtil.getCalendar(date);
            } catch (Exception pEx) {
                Logger.e(getClass(), "Cannot parse min date in chat phrase: " + value, pEx);
            }
        }

        return null;
    }

    /**
     * Walks the choices in order and returns the label of the first one whose value equals the
     * entry's value. It returns null when there are no choices, the entry has no value, or nothing
     * matches. chatEntry is dereferenced once there is at least one choice.
     */
    public String getChoiceLabel(ModelChatEntry chatEntry) {
        if (choices != null) {
            for (ModelChatChoice choice : choices) {
                if (chatEntry.value != null && chatEntry.value.equals(choice.value)) {
                    return choice.label;
                }
            }
        }

        return null;
    }

}
