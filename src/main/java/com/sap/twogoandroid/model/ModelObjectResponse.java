/*
 * Parses a response result that is a single model object of the constructor's class, and registers
 * that class as its template through addTemplate.
 */
package com.sap.twogoandroid.model;

import android.util.JsonReader;

import com.sap.twogoandroid.content.JSONHelper;

import java.io.IOException;

import org.json.JSONException;

public class ModelObjectResponse<T extends AbstractModelPersistentObject> extends ModelResponse {
	private Class<T> mClazz;

	public T result;

	public ModelObjectResponse(Class<T> clazz) {
		mClazz = clazz;
	}

	@Override
	protected void parseResult(JsonReader reader, Model model) throws IOException {
		// null is passed as the fallback, so result may be null after parsing.
		result = JSONHelper.optJSONObject(reader, model, mClazz, null);
	}

	@Override
	protected void fillTemplates() throws JSONException {
		addTemplate(mClazz, this);
	}

}
