/*
 * Holds image limits read from JSON: maximum width, maximum height and a maximum size in bytes.
 * parse sets each limit from its key and skips any other key, and a limit whose key is absent
 * stays 0.
 */
package com.sap.twogoandroid.model;

import android.util.JsonReader;

import com.sap.twogoandroid.content.JSONHelper;

import java.io.IOException;

public class ModelImage extends AbstractModelPersistentObject {

	private static final long serialVersionUID = 1L;

	public int maxWidth;
	public int maxHeight;
	public int maxByte; // bytes
	
	/**
	 * A null reader gives null. Otherwise the reader must sit at an object start and is left just
	 * after its closing brace.
	 */
	public static ModelImage parse(JsonReader reader, Model model) throws IOException {
		ModelImage modelImage = null;
		
		if (reader != null) {
			modelImage = new ModelImage();
            reader.beginObject();
            while (reader.hasNext()) {
            	final String name = reader.nextName();
            	switch(getAttribute(name)) {
            	case maxWidth:
            		modelImage.maxWidth = JSONHelper.optInt(reader, null);
            		break;
            	case maxHeight:
            		modelImage.maxHeight = JSONHelper.optInt(reader, null);
            		break;
            	case maxByte:
            		modelImage.maxByte = JSONHelper.optInt(reader, null);
            		break;
            	default:
            		reader.skipValue();
            		break;
            	}
            }
            reader.endObject();
 		}

		return modelImage;
	}

}
