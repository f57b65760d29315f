/*
 * Key/value pair read from a JSON object: parse fills id, key and value from matching keys and
 * skips the rest, and a null reader yields null.
 */
package com.sap.twogoandroid.model;

import android.util.JsonReader;

import com.sap.twogoandroid.content.JSONHelper;

import java.io.IOException;

public class ModelProperty extends AbstractModelPersistentObject {
	private static final long serialVersionUID = 1L;

	public String key;
	public String value;
	
	public static ModelProperty parse(final JsonReader jsonReader, final Model model) throws IOException {
		ModelProperty result;
		
		if (jsonReader == null) {
			result = null;
		} else {
			result = new ModelProperty();
			
			jsonReader.beginObject();
			while (jsonReader.hasNext()) {
				String name = jsonReader.nextName();
				Attribute attribute = getAttribute(name);
				
				switch (attribute) {
				case id:
					// Passes -1L to JSONHelper.optLong as the fallback id.
					result.id  = JSONHelper.optLong(jsonReader, -1L);
					break;
				case key:
					result.key = JSONHelper.optString(jsonReader, null);
					break;
				case value:
					result.value = JSONHelper.optString(jsonReader, null);
					break;
				default:
					jsonReader.skipValue();
					break;
				}
			}
			jsonReader.endObject();
		}
		
		return result;
	}
}
