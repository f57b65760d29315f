/*
 * Reads a server error object from a streaming JSON reader into an error code, a message text, and
 * detail entries, then answers questions about them. parse consumes one JSON object. For the
 * detail key, the next token decides whether a list of details or a single detail is filled.
 * isErrorOccurred asks each entry of the list, while getBackendExceptionId and getNewTermsOfUse
 * read only the single detail.
 */
package com.sap.twogoandroid.model;

import android.util.JsonReader;
import android.util.JsonToken;

import com.sap.twogoandroid.content.DataAccessor;
import com.sap.twogoandroid.content.JSONHelper;
import com.sap.twogoandroid.misc.C;

import java.io.IOException;
import java.util.ArrayList;

public class ModelError extends AbstractModelPersistentObject {

	public DataAccessor.ErrorCode errorCode = DataAccessor.ErrorCode.APP_NONE;
	public String text;
	public ModelErrorDetail errorDetail;
	/**
	 * Starts from JSONHelper.getEmptyArrayList and is replaced only when the detail key holds a
	 * JSON array.
	 */
	public ArrayList<ModelErrorDetail> errorDetails = JSONHelper.getEmptyArrayList();

	/**
	 * A null reader yields null and consumes nothing. Otherwise the reader must sit at the start
	 * of an object, and it is left just after that object's closing brace.
	 */
	public static ModelError parse(JsonReader reader, Model model) throws IOException {
		ModelError modelError = null;
		
		if (reader != null) {
			modelError = new ModelError();
            reader.beginObject();
            while (reader.hasNext()) {
            	final String name = reader.nextName();
            	// getAttribute maps each key name to an attribute constant. Keys without a case
            	// here fall to default, and their values are skipped so the reader stays in step
            	// with the stream.
            	switch(getAttribute(name)) {
            	case messageId:
            		modelError.errorCode = C.getEnumValue(DataAccessor.ErrorCode.class, reader);
            		break;
            	case jsonDetail:
            		// peek inspects the token without consuming it, so the helper that follows
            		// still sees the opening bracket or brace.
            		if (reader.peek() == JsonToken.BEGIN_ARRAY) {
            			modelError.errorDetails = JSONHelper.optJSONArray(reader, model, ModelErrorDetail.class, JSONHelper.getEmptyArrayList());
            		} else if (reader.peek() == JsonToken.BEGIN_OBJECT) {
            			modelError.errorDetail = JSONHelper.optJSONObject(reader, model, ModelErrorDetail.class, null);
            		} else {
                		// neither array nor object, skip the value
            			reader.skipValue();
            		}            		
            		break;
            	case text:
            		modelError.text = JSONHelper.optString(reader, "");
            		break;
            	
            	default:
            		reader.skipValue();
            		break;
            	}
            }
            reader.endObject();
		}

		return modelError;
	}

	/**
	 * Stops at the first detail in errorDetails that matches. For example, "Ride.date:past"
	 * matches a detail with prefix "Ride.date:" and constraint "past". The single errorDetail is
	 * not consulted here.
	 */
	public boolean isErrorOccurred(String errorDetailString) {
		boolean result = false;
		for (ModelErrorDetail d : errorDetails) {
			if (d.hasError(errorDetailString)) {
				result = true;
				break;
			}
		}
		return result;
	}
	
	/**
	 * Like getNewTermsOfUse, this reads only the single errorDetail, so it returns null when the
	 * JSON carried an array or no detail at all.
	 */
	public String getBackendExceptionId() {
		if (errorDetail != null) {
			return errorDetail.exceptionId;
		} else {
			return null;
		}
	}
	
	public ModelAgreement getNewTermsOfUse() {
		if (errorDetail != null) {
			return errorDetail.touLatestVersion;
		} else {
			return null;
		}
	}

	public String toString() {
		StringBuilder sb = new StringBuilder();
        sb.append("ErrorCode: ");
        sb.append(this.errorCode);
        sb.append("\n");
        
		if (text != null) {
	        sb.append("ErrorText: ");
	        sb.append(this.text);
	        sb.append("\n");
		}
		if (errorDetail != null) {
			sb.append("ErrorDetail:\n");
	        sb.append(this.errorDetail);
		}
		if (errorDetails != null) {
			sb.append("ErrorDetails:\n");
			for (ModelErrorDetail d : errorDetails) {
	        	sb.append(d);
			}
		}
		
        return sb.toString();
	}

}
