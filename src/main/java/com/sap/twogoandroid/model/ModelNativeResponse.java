/*
 * Parses a response result that is a single plain value, read as String, Long, Boolean or Integer
 * according to the class passed to the constructor.
 */
package com.sap.twogoandroid.model;

import android.util.JsonReader;

import com.sap.twogoandroid.content.JSONHelper;

import java.io.IOException;

import org.json.JSONException;

public class ModelNativeResponse<T> extends ModelResponse {
	private Class<T> mClazz;

	public T result;

	public ModelNativeResponse(Class<T> clazz) {
		mClazz = clazz;
	}

	@Override
	protected void parseResult(JsonReader reader, Model model) throws IOException {
		// Any other class throws RuntimeException before anything is read. Every read passes null
		// as its fallback, so result may end up null.
		if(String.class.equals(mClazz)){
			result = (T)JSONHelper.optString(reader, null);
		}
		else if(Long.class.equals(mClazz)){
			result = (T)JSONHelper.optLong(reader, null);
		}
		else if(Boolean.class.equals(mClazz)){
			result = (T)JSONHelper.optBoolean(reader, null);
		}
		else if(Integer.class.equals(mClazz)){
			result = (T)JSONHelper.optInt(reader, null);
		}
		else {
			throw new RuntimeException("Cannot process result of type " + mClazz.getName());
		}
	}

	@Override
	protected void fillTemplates() throws JSONException {
	}
}
