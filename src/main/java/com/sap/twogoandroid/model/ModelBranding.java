/*
 * Holds branding data parsed from JSON: two color strings and two logo URLs. The colors are kept
 * as raw strings and only turned into Android color ints when a getter is called. A color that is
 * missing or cannot be parsed comes back as null rather than as an exception.
 */
package com.sap.twogoandroid.model;

import android.graphics.Color;
import android.util.JsonReader;

import com.sap.android.util.logging.Logger;
import com.sap.twogoandroid.content.JSONHelper;

import java.io.IOException;

public class ModelBranding extends AbstractModelPersistentObject
{
    private static final long serialVersionUID = 1L;

    /**
     * Raw strings as received; any format check happens later, in the getters.
     */
    public String primaryColor;
    public String secondaryColor;
    public String logoURL;
    public String logo2URL;

    public static ModelBranding parse(JsonReader reader, @SuppressWarnings("UnusedParameters") Model model) throws IOException
    {
        ModelBranding branding;

        if (reader == null)
        {
            branding = null;
        }
        else
        {
            // Attributes absent from the JSON stay null in the new instance.
            branding = new ModelBranding();

            reader.beginObject();

            while (reader.hasNext())
            {
                String name = reader.nextName();
                Attribute attribute = getAttribute(name);
                switch (attribute)
                {
                    case primaryColor:
                        branding.primaryColor = JSONHelper.optString(reader, null);
                        break;
                    case secondaryColor:
                        branding.secondaryColor = JSONHelper.optString(reader, null);
                        break;
                    case logoURL:
                        branding.logoURL = JSONHelper.optString(reader, null);
                        break;
                    case logo2URL:
                        branding.logo2URL = JSONHelper.optString(reader, null);
                        break;
                    default:
                        reader.skipValue();
                        break;
                }
            }

            reader.endObject();
        }

        return branding;
    }

    /**
     * Returns a boxed Integer so that null can mean "no usable color"; Color.parseColor accepts
     * forms like "#RRGGBB", so "#FF0000" gives 0xFFFF0000.
     */
    public Integer getPrimaryColor()
    {
        if (primaryColor != null)
        {
            try
            {
                return Color.parseColor(primaryColor);
            }
            catch (Exception e)
            {
                Logger.e(getClass(), "Error while parsing primary color: " + primaryColor, e);
            }
        }

        return null;
    }

    /**
     * Works the same way as getPrimaryColor, but for secondaryColor.
     */
    public Integer getSecondaryColor()
    {
        if (secondaryColor != null)
        {
            try
            {
                return Color.parseColor(secondaryColor);
            }
            catch (Exception e)
            {
                Logger.e(getClass(), "Error while parsing secondary color: " + secondaryColor, e);
            }
        }

        return null;
    }

    @Override
    public String toString()
    {
        return "Branding";
    }
}
