/*
 * Holds a server-side timing tree: a total wall time and nested child measurements parsed from
 * JSON. The persistence getters add up over the children recursively, and getTree renders the tree
 * as indented text in milliseconds.
 */
package com.sap.twogoandroid.model;

import android.util.JsonReader;

import com.sap.twogoandroid.content.JSONHelper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;

public class ModelPerformanceRecording extends AbstractModelPersistentObject {
	public long serverTime;
	public ArrayList<ModelPerformanceRecordingChild> children;

	public static ModelPerformanceRecording parse(final JsonReader jsonReader, final Model model) throws IOException {
		ModelPerformanceRecording result;
		
		if (jsonReader == null) {
			result = null;
		} else {
			result = new ModelPerformanceRecording();
			
			jsonReader.beginObject();
			while (jsonReader.hasNext()) {
				String name = jsonReader.nextName();
				Attribute attribute = getAttribute(name);
				
				switch (attribute) {
				case wall:
					// The JSON key wall feeds serverTime, which getTree treats as nanoseconds.
					result.serverTime = JSONHelper.optLong(jsonReader, 0L);
					break;
				case children:
					result.children = JSONHelper.optJSONArray(jsonReader, model, ModelPerformanceRecordingChild.class, JSONHelper.getEmptyArrayList());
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
	
	public long getPersistenceTime() {
		long result = 0;
		if (children != null) {
			for (ModelPerformanceRecordingChild child : children) {
				result += child.getPersistenceTime();
			}
		}
		return result;
	}
	
	public long getPersistenceCount() {
		long result = 0;
		if (children != null) {
			for (ModelPerformanceRecordingChild child : children) {
				result += child.getPersistenceCount();
			}
		}
		return result;
	}

	public String getTree() {
		// format total time
		
		StringBuilder result = new StringBuilder();
		
		// Nanoseconds to rounded milliseconds: 2,345,600,000 becomes 2346. Its digit count, 4
		// here, is the width that every child time is right-aligned to.
		String time = Long.toString(Math.round(this.serverTime / 1e6)); // milli sec.
		result.append("\n");
		result.append(time);
		int timeMaxLength = time.length();
		result.append(" total\n");
		
		if (children != null) {
			// Sorts the list in place, so the children stay in descending wall order after this
			// call.
			Collections.sort(children);
			for (ModelPerformanceRecordingChild child : children) {
				child.getTreeRecursive(0, timeMaxLength, result);
			}
		}
		
		return result.toString();
	}

}
