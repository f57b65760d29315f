/*
 * Reads one JSON object of user configuration into a user image, a car image and a settings
 * object, each parsed by JSONHelper into its own model class, and skips all other keys so the
 * reader stays aligned.
 */
package com.sap.twogoandroid.model;

import android.util.JsonReader;

import com.sap.twogoandroid.content.JSONHelper;

import java.io.IOException;

public class ModelUserConfiguration extends AbstractModelPersistentObject
{
    private static final long serialVersionUID = 1L;
    public ModelImage userImage;
    public ModelImage carImage;
    public ModelSettings settings;
    

    /**
     * Returns null for a null reader; otherwise it consumes exactly one object, and any field
     * whose key is absent stays null.
     */
    public static ModelUserConfiguration parse(JsonReader theJsonObject, Model model) throws IOException
    {
        if (theJsonObject == null)
            return null;
                
        ModelUserConfiguration result = new ModelUserConfiguration();
        
        theJsonObject.beginObject();
        while (theJsonObject.hasNext())
        {
            String the_field = theJsonObject.nextName();
            Attribute the_attribute = getAttribute(the_field);
            
            switch (the_attribute)
            {
                case userImage:
                    // userImage and carImage both parse as ModelImage; model is handed to the
                    // nested parser.
                    result.userImage = JSONHelper.optJSONObject(theJsonObject, model, ModelImage.class, null);
                    continue;
                case carImage:
                	result.carImage  = JSONHelper.optJSONObject(theJsonObject, model, ModelImage.class, null);
                	continue;
                case settings:
                    result.settings  = JSONHelper.optJSONObject(theJsonObject, model, ModelSettings.class, null);
                    continue;
                default:
                    // Consumes the value of an unknown key, so the next nextName call lands on a
                    // key.
                    theJsonObject.skipValue();
                    continue;
            }
        }
        
        // Closes the object opened by beginObject, leaving the reader just past it for the caller.
        theJsonObject.endObject();
        return result;
    }
}
