/*
 * Extracts a CSRF token from JSON in which a header object may sit at the top level or be nested
 * under the csrf attribute. parse sends both cases to parseHeader, which stores the header's value
 * as the token. The token is kept only if the header's name is "X-CSRF-Token", ignoring case, so a
 * header with any other name leaves csrfToken null.
 */
package com.sap.twogoandroid.model;

import android.util.JsonReader;

import com.sap.twogoandroid.content.JSONHelper;

import java.io.IOException;

public class ModelCSRFResult extends AbstractModelPersistentObject
{
    public String csrfToken;

    public static ModelCSRFResult parse(JsonReader reader, @SuppressWarnings("UnusedParameters") Model model) throws IOException
    {
        ModelCSRFResult result;

        if (reader == null)
        {
            result = null;
        }
        else
        {
            result = new ModelCSRFResult();
            reader.beginObject();

            while (reader.hasNext())
            {
                String name = reader.nextName();
                Attribute attribute = getAttribute(name);
                switch (attribute)
                {
                    case csrf:
                        // Inside the csrf object only the header attribute is read, and everything
                        // else is skipped.
                        parseCSRF(reader, result);
                        break;
                    case header:
                        parseHeader(reader, result);
                        break;
                    default:
                        reader.skipValue();
                        break;
                }
            }

            reader.endObject();
        }

        return result;
    }

    private static void parseCSRF(JsonReader reader, ModelCSRFResult result) throws IOException
    {
        reader.beginObject();

        while (reader.hasNext())
        {
            String name = reader.nextName();
            Attribute attribute = getAttribute(name);
            switch (attribute)
            {
                case header:
                    parseHeader(reader, result);
                    break;
                default:
                    reader.skipValue();
                    break;
            }
        }

        reader.endObject();
    }

    private static void parseHeader(JsonReader reader, ModelCSRFResult result) throws IOException
    {
        // The name and value may appear in either order, so the name check is recorded here and
        // applied after the loop.
        boolean nameValid = false;

        reader.beginObject();

        while (reader.hasNext())
        {
            String name = reader.nextName();
            Attribute attribute = getAttribute(name);
            switch (attribute)
            {
                case name:
                    // An empty default means a missing name never matches the expected header.
                    nameValid = "X-CSRF-Token".equalsIgnoreCase(JSONHelper.optString(reader, ""));
                    break;
                case value:
                    result.csrfToken = JSONHelper.optString(reader, null);
                    break;
                default:
                    reader.skipValue();
                    break;
            }
        }

        // For example, {"name":"Other","value":"abc"} results in null, and a later header with a
        // wrong name also clears a token stored by an earlier one.
        if (!nameValid)
        {
            result.csrfToken = null;
        }

        reader.endObject();
    }
}
