/*
 * Holds an optional minimum, maximum and default integer read from one JSON object, where parse
 * fills each field from its matching key.
 */
package com.sap.twogoandroid.model;

import android.util.JsonReader;

import com.sap.twogoandroid.content.JSONHelper;

import java.io.IOException;

public class ModelMinMaxDefaultValue extends AbstractModelPersistentObject {
	private static final long serialVersionUID = 1L;
	
	public Integer min;
	public Integer max;
	public Integer defaultValue;

	/**
	 * Returns null for a null reader. Other keys are skipped, and a field whose key is absent, or
	 * whose read falls back to null, stays null.
	 */
	public static ModelMinMaxDefaultValue parse(JsonReader reader, Model model) throws IOException {
		if (reader == null) {
			return null;
		} else {
			ModelMinMaxDefaultValue result = new ModelMinMaxDefaultValue();

			reader.beginObject();
			
			while (reader.hasNext()) {
				String name = reader.nextName();
				AbstractModelPersistentObject.Attribute attribute = getAttribute(name);

				switch (attribute) {

				case min:
					result.min = JSONHelper.optInt(reader, null);
					break;
				case max:
					result.max = JSONHelper.optInt(reader, null);
					break;
				case defaultValue:
					result.defaultValue = JSONHelper.optInt(reader, null);
					break;
				default:
					reader.skipValue();
					break;
				}
			}

			reader.endObject();
			return result;
		}
	}
}
