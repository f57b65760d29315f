/*
 * Parses a response result that is a JSON array of plain values. The constructor's class selects
 * the element reader: String, Long, Boolean or Integer.
 */
package com.sap.twogoandroid.model;

import android.util.JsonReader;

import com.sap.twogoandroid.content.JSONHelper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;

public class ModelNativeArrayResponse<T> extends ModelResponse {
	private Class<T> mClazz;

	public List<T> result;

	public ModelNativeArrayResponse(Class<T> clazz) {
		mClazz = clazz;
	}

	@Override
	protected void parseResult(JsonReader reader, Model model) throws IOException {
		// The array is opened before the type check, so an unsupported class throws
		// RuntimeException with the reader already inside the array. Each element uses null as its
		// fallback, so the list may contain nulls.
		reader.beginArray();
		
		result = new ArrayList<T>();		
		
		if(String.class.equals(mClazz)){
			while (reader.hasNext()) {
			    result.add((T)JSONHelper.optString(reader, null));
			}
		}
		else if(Long.class.equals(mClazz)){
			while (reader.hasNext()) {
			    result.add((T)JSONHelper.optLong(reader, null));
			}
		}
		else if(Boolean.class.equals(mClazz)){
			while (reader.hasNext()) {
			    result.add((T)JSONHelper.optBoolean(reader, null));
			}
		}
		else if(Integer.class.equals(mClazz)){
			while (reader.hasNext()) {
			    result.add((T)JSONHelper.optInt(reader, null));
			}
		}
		else {
			throw new RuntimeException("Cannot process result of type " + mClazz.getName());
		}
		
		reader.endArray();
	}

	/**
	 * Registers no templates for plain values, unlike the object responses.
	 */
	@Override
	protected void fillTemplates() throws JSONException {
	}

}
