/*
 * Parses a response result that is a JSON array of model objects of the constructor's class, and
 * registers that class as its template.
 */
package com.sap.twogoandroid.model;

import android.util.JsonReader;

import com.sap.twogoandroid.content.JSONHelper;

import java.io.IOException;
import java.util.ArrayList;

import org.json.JSONException;

public class ModelObjectArrayResponse<T extends AbstractModelPersistentObject> extends ModelResponse {
	private Class<T> mClazz;

	public ArrayList<T> result;

	public ModelObjectArrayResponse(Class<T> clazz) {
		mClazz = clazz;
	}

	@Override
	protected void parseResult(JsonReader reader, Model model) throws IOException {
		// An empty list is passed as the fallback instead of null.
		result = JSONHelper.optJSONArray(reader, model, mClazz, JSONHelper.<T>getEmptyArrayList());
	}

	@Override
	protected void fillTemplates() throws JSONException {
		addTemplate(mClazz, this);
	}

}
