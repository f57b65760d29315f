/*
 * Base for server responses: parseResponse walks the top-level JSON object, fills id,
 * isDeprecated, error and performanceRecording itself, and hands the result value to parseResult,
 * which subclasses override. Before a request is sent, addTemplates calls the subclass's
 * fillTemplates and writes every collected template as a list of attribute names under
 * "templates"; mergeTemplates and addTemplate union attribute sets per key. errorCode follows
 * error through setError and parsing. The model reference, templates and performanceRecording are
 * transient, so getSize, which measures the Java-serialized form, leaves them out.
 */
package com.sap.twogoandroid.model;

import android.util.JsonReader;

import com.sap.android.util.logging.Logger;
import com.sap.twogoandroid.activities.AppGlobal;
import com.sap.twogoandroid.content.DataAccessor;
import com.sap.twogoandroid.content.JSONHelper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class ModelResponse extends AbstractModelPersistentObject {
	public Long id;
	
	public Boolean isDeprecated;
	
	public transient ModelPerformanceRecording performanceRecording;
	
	/**
	 * Maps a template key to its attribute array; filled through fillTemplates and addTemplate and
	 * read by addTemplates.
	 */
	private transient Map<String, Attribute[]> templates = new HashMap<String, Attribute[]>();
	
	protected ModelError error = null;
	/**
	 * Kept in step with error: copied from error.errorCode when an error is set or parsed, and
	 * reset to APP_NONE when setError gets null.
	 */
	public DataAccessor.ErrorCode errorCode = DataAccessor.ErrorCode.APP_NONE;
	
	private transient Model mModel;
	
	/**
	 * constructor
	 * @param model
	 */
	protected ModelResponse(Model model) {
		// A null model falls back to the content provider's shared model.
		this.mModel = model == null ? AppGlobal._contentProvider.getModel() : model;
	}

	/**
	 * constructor
	 */
	protected ModelResponse() {
		this(AppGlobal._contentProvider.getModel());
	}

	public void setAuthenticatedUser(ModelUser user) {
		// Only the first user sticks: a user already on the model is never replaced.
		if (this.mModel != null && user != null && this.mModel.getUser() == null) {
			this.mModel.setUser(user);
		}
	}

	/**
	 * parse response object
	 * @param reader
	 * @throws IOException
	 */
	public void parseResponse(JsonReader reader) throws IOException {
		reader.beginObject();
		while(reader.hasNext()) {
			String name = reader.nextName();
			// Each key maps to an Attribute; names that match no case below are skipped, so
			// unknown fields don't break parsing.
			Attribute attribute = getAttribute(name);
			switch (attribute) {
			case id:
				this.id = JSONHelper.optLong(reader, null);
				break;
			case isDeprecated:
				this.isDeprecated = JSONHelper.optBoolean(reader, null);
				break;
			case error:
				this.error = JSONHelper.optJSONObject(reader, this.mModel, ModelError.class, null);
				// errorCode is only overwritten when an error object is present; a missing error
				// leaves the previous code in place.
				if (this.error != null) {
					this.errorCode = this.error.errorCode;
				}
				break;
			case performanceRecording:
				this.performanceRecording = JSONHelper.optJSONObject(reader, this.mModel, ModelPerformanceRecording.class, null);
				break;
			case result:
				// The result payload is subclass specific; the base parseResult just skips it.
				parseResult(reader, this.mModel);
				break;
			default:
				reader.skipValue();
			}
		}
		reader.endObject();
}
	
	protected void parseResult(JsonReader reader, Model model) throws IOException {
		reader.skipValue();
	}
	
	public boolean isErrorOccurred(String errorDetailString) {
		return (this.error != null) ? this.error.isErrorOccurred(errorDetailString) : false;
	}
	
	/**
	 * Takes over the other response's model unless that one is null.
	 */
	protected void transferModel(ModelResponse response) {
		if (response.mModel != null)
			this.mModel = response.mModel;
	}
	
	public void setError(ModelError error) {
		this.error = error;
		if (this.error != null)
			this.errorCode = this.error.errorCode;
		else
			this.errorCode = DataAccessor.ErrorCode.APP_NONE;
	}

	public ModelError getError() {
		return this.error;
	}

	public String getErrorText() {
		return this.error != null ? this.error.text : null;
	}
	
	public final boolean hasTemplate(String key) {
		return this.templates.get(key) != null;
	}
	
	/**
	 * add template attributes to current template
	 * @param key
	 * @param attributes
	 */
	public final void addTemplate(String key, Attribute[] attributes) {
		// get current template
		Attribute[] attrs = this.templates.get(key);
		// if valid then merge template
		if (attrs != null) {
			// move current template into a set to prevent duplicates
			Set<Attribute> attributeSet = new HashSet<Attribute>();
			// Merging through a HashSet drops duplicates but not order-safe: existing {id, error}
			// plus new {id, result} gives those three attributes in any order; a key with no prior
			// entry stores the given array as is.
			for (Attribute a : attrs) {
				attributeSet.add(a);
			}
			// add attributes of new template
			for (Attribute a : attributes) {
				attributeSet.add(a);
			}
			// create array of attributes from set
			attributes = attributeSet.toArray(new Attribute[0]);
		}

		// add new attributes to template
		this.templates.put(key, attributes);
	}
	
	public void addTemplates(JSONObject requestJSON) throws JSONException {
		// fillTemplates runs first so the map holds the subclass's templates before they are
		// written out.
		fillTemplates();
		// add all known templates to JSON request
		JSONObject templatesJSON = new JSONObject();
		for (String key : this.templates.keySet()) {
			Attribute[] attrs = this.templates.get(key);
			String[] attrNames = new String[attrs.length];
			for (int i = 0; i < attrs.length; i++)
				attrNames[i] = attrs[i].getName();
			// Each key becomes a JSON array of the attributes' getName values.
			templatesJSON.put(key, JSONHelper.getJSONArray(attrNames));
		}
		requestJSON.put("templates", templatesJSON);
	}
	
	protected abstract void fillTemplates() throws JSONException;
	
	public int getSize() {
		return getObjectSize(this);
	}
	
	/**
	 * Writes the object with ObjectOutputStream into memory and returns the byte count; a null
	 * object or any serialization failure, which is logged, yields 0.
	 */
	public static int getObjectSize(Object o) {
        ByteArrayOutputStream baos = null;
        ObjectOutputStream oas = null;

        int size = 0;

        try {
            if (o != null) {
                baos = new ByteArrayOutputStream();
                oas = new ObjectOutputStream(baos);        
                oas.writeObject(o);
                oas.flush();
                baos.flush();

                byte[] bytes = baos.toByteArray();
                size = bytes.length;
            }
        } catch (Exception e) {
            Logger.e(ModelResponse.class, "Error while serializing object to get payload size.", e);
        }
        
        return size;
    }
	
	
	
	public void mergeTemplates(ModelResponse response) throws JSONException {
		// Fills the other response's templates first, then unions each of its keys into this map;
		// this response's own fillTemplates is not called here.
		response.fillTemplates();
		Map<String, Attribute[]> responseTemplates = response.templates;
		for (String key : responseTemplates.keySet()) {
			Attribute[] attrs = responseTemplates.get(key);
			addTemplate(key, attrs);
		}
	}
}
