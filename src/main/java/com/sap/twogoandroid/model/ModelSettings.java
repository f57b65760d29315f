/*
 * Reads a settings JSON object into three ModelMinMaxDefaultValue limits, freeSeats, detour and
 * sharedDuration, each parsed with JSONHelper.optJSONObject; keys it does not recognize are
 * skipped.
 */
package com.sap.twogoandroid.model;

import android.util.JsonReader;

import com.sap.twogoandroid.content.JSONHelper;

import java.io.IOException;

/**
 * Settings model class
 */
public class ModelSettings extends AbstractModelPersistentObject {

	private static final long serialVersionUID = 1L;

	public ModelMinMaxDefaultValue freeSeats;

	public ModelMinMaxDefaultValue detour;
	
	public ModelMinMaxDefaultValue sharedDuration;

	/**
	 * Returns null for a null reader; a limit missing from the object stays null, so callers must
	 * check each field before reading its values.
	 */
	public static ModelSettings parse(JsonReader reader, Model model) throws IOException {
		ModelSettings result = null;
		if (reader != null) {
			result = new ModelSettings();
			reader.beginObject();
			while (reader.hasNext()) {
				String name = reader.nextName();
				Attribute attribute = AbstractModelPersistentObject.getAttribute(name);
				switch (attribute) {
				case detour:
					result.detour = JSONHelper.optJSONObject(reader, model, ModelMinMaxDefaultValue.class, null);
					break;
				case freeSeats:
					result.freeSeats = JSONHelper.optJSONObject(reader, model, ModelMinMaxDefaultValue.class, null);
					break;
				case sharedDuration:
					result.sharedDuration = JSONHelper.optJSONObject(reader, model, ModelMinMaxDefaultValue.class, null);
					break;
				default:
					reader.skipValue();
				}
			}
			reader.endObject();
		}
		return result;
	}

}
