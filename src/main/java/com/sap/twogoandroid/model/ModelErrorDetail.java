/*
 * Parses one error-detail JSON object into the object and field it concerns, a set of constraint
 * names, an optional exception id and an optional terms agreement. After the keys are read, parse
 * builds prefix as "object.field:" only when both parts are present. hasError matches strings of
 * the form prefix plus constraint against that prefix, so a detail lacking either part never
 * matches. toString lists the constraints back in the same prefixed form.
 */
package com.sap.twogoandroid.model;

import android.util.JsonReader;

import com.sap.twogoandroid.content.JSONHelper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class ModelErrorDetail extends AbstractModelPersistentObject {

	public String exceptionId;

	public String object;
	public String field;
	public String prefix;
	/**
	 * Holds the values of constraint keys and also the names of any keys parse does not recognise.
	 * Because it is a set, repeated names collapse to one entry.
	 */
	public Set<String> constraints = new HashSet<String>();
	
	public ModelAgreement touLatestVersion;

	public static ModelErrorDetail parse(JsonReader reader, Model model) throws IOException {
		ModelErrorDetail modelErrorDetail = null;
		
		if (reader != null) {
			modelErrorDetail = new ModelErrorDetail();
            reader.beginObject();
            while (reader.hasNext()) {
            	final String name = reader.nextName();
            	switch(getAttribute(name)) {
            	case object:
            		modelErrorDetail.object = JSONHelper.optString(reader, "");
            		break;
            	case field:
            		modelErrorDetail.field = JSONHelper.optString(reader, "");
            		break;
            	case constraint:
            		String constraint = JSONHelper.optString(reader, "");
            		modelErrorDetail.constraints.add(constraint);
            		break;
            	case latestVersion:
            		modelErrorDetail.touLatestVersion = JSONHelper.optJSONObject(reader, model, ModelAgreement.class, null);
            		break;
            	case exceptionId:
            		modelErrorDetail.exceptionId = JSONHelper.optString(reader, null);
                	break;
            	default:
            		// unmatched names are collected as constraints
            		modelErrorDetail.constraints.add(name);
            		// Only the key's name is kept. Its value is skipped so the reader moves on to
            		// the next key.
            		reader.skipValue();
            		break;
            	}
            }
			// Example: object "Ride" and field "date" give the prefix "Ride.date:". If either is
			// missing, prefix stays null.
			if (modelErrorDetail.object != null && modelErrorDetail.field != null) {
				modelErrorDetail.prefix = modelErrorDetail.object + "." + modelErrorDetail.field + ":";
			}
            reader.endObject();
 		}

		return modelErrorDetail;
	}

	/**
	 * Strips the prefix from s and looks the remainder up in constraints. With prefix "Ride.date:"
	 * and constraints {"past"}, "Ride.date:past" gives true and "Ride.time:past" gives false. s
	 * must be non-null whenever prefix is set.
	 */
	public boolean hasError(String s) {
		boolean result = false;
		
		if (prefix != null) {
			if (s.startsWith(prefix)) {
				String error = s.substring(prefix.length());
				result = constraints.contains(error);
			}
		}
		
		return result;
	}

	public String toString() {
		StringBuilder sb = new StringBuilder();
		if (exceptionId != null) {
			sb.append("ExceptionId: ");
			sb.append(this.exceptionId);
			sb.append("\n");
		}
		if (touLatestVersion != null) {
			sb.append("NewTermsOfUse:\n");
			sb.append(this.touLatestVersion.toString());
			sb.append("\n");
		}
		if (prefix != null) {
			sb.append("ErrorConstraints:\n");
			// order list alphabetically
			List<String> cList = new ArrayList<String>();
			cList.addAll(constraints);
			// The case-insensitive sort gives a fixed display order, since HashSet iteration order
			// is unspecified.
			Collections.sort(cList, String.CASE_INSENSITIVE_ORDER);
			for (String s : cList) {
				sb.append(prefix + s);
				sb.append("\n");
			}
		}
        return sb.toString();
	}

}
