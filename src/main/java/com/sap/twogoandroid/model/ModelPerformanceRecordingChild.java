/*
 * One node of a timing tree parsed from JSON: a label, a wall time in nanoseconds and nested
 * children of the same type. The persistence getters walk the subtree and add up nodes whose label
 * names a DataAccessor call. getTreeRecursive appends one indented line per node and sorts each
 * child list with compareTo on the way down.
 */
package com.sap.twogoandroid.model;

import android.support.annotation.NonNull;
import android.util.JsonReader;

import com.sap.twogoandroid.content.JSONHelper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;

public class ModelPerformanceRecordingChild extends AbstractModelPersistentObject implements Comparable<ModelPerformanceRecordingChild> {
	public String label;
	public Long wall;
	public ArrayList<ModelPerformanceRecordingChild> children;

	public static ModelPerformanceRecordingChild parse(final JsonReader jsonReader, final Model model) throws IOException {
		ModelPerformanceRecordingChild result;
		
		if (jsonReader == null) {
			result = null;
		} else {
			result = new ModelPerformanceRecordingChild();
			
			jsonReader.beginObject();
			while (jsonReader.hasNext()) {
				String name = jsonReader.nextName();
				Attribute attribute = getAttribute(name);
				
				switch (attribute) {
				case label:
					result.label = JSONHelper.optString(jsonReader, null);
					break;
				case wall:
					result.wall = JSONHelper.optLong(jsonReader, null);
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
		// Any label beginning with "DataAccessor." adds its wall time, and its children are still
		// added, so a DataAccessor call nested in another is counted in both.
		if ((isPersistenceTime()) && (wall != null)) {
			result += wall;
		}
		if (children != null) {
			for (ModelPerformanceRecordingChild child : children) {
				result += child.getPersistenceTime();
			}
		}
		return result;
	}
	
	public long getPersistenceCount() {
		long result = 0;
		// Counts only delete, find and persist calls; other DataAccessor labels add time but not
		// count.
		if (isPersistenceCount()) {
			result++;
		}
		if (children != null) {
			for (ModelPerformanceRecordingChild child : children) {
				result += child.getPersistenceCount();
			}
		}
		return result;
	}
	
	private boolean isPersistenceCount() {
		return (label != null) && (label.startsWith("DataAccessor.delete") 
									|| label.startsWith("DataAccessor.find")
									|| label.startsWith("DataAccessor.persist"));
	}
	
	private boolean isPersistenceTime() {
		return (label != null) && (label.startsWith("DataAccessor."));
	}

	@Override
	public int compareTo(@NonNull ModelPerformanceRecordingChild another) {
		// A missing wall counts as 0. On a tie label is read, so it must be non-null on each node
		// being sorted.
		int result = Long.valueOf(this.wall != null ? this.wall : 0L).compareTo(another.wall != null ? another.wall : 0L);
		if (result == 0) {
			// On equal wall times labels order alphabetically regardless of case; this branch is
			// not reversed.
			return this.label.compareToIgnoreCase(another.label);
		}
		return -result; // mind sort order of descending wall time
	}
	
	public void getTreeRecursive(int level, int maxLength, StringBuilder stringBuilder) {
		long time = (this.wall != null) ? Math.round(this.wall / 1e6) : 0; // milli sec.
		// Times that round to 0 ms, i.e. under 0.5 ms, print nothing, and the node's whole subtree
		// is skipped as well.
		if (time > 0) {
			String intent = "";
			for (int i = 0; i < level; i++) {
				// Two spaces per level of depth.
				intent += "  ";
			}
			stringBuilder.append(intent);
			stringBuilder.append(formatTime(time, maxLength));
			stringBuilder.append(" ");
			stringBuilder.append(label);
			stringBuilder.append("\n");
			
			int l = level + 1;
			if (children != null) {
				Collections.sort(children);
				for (ModelPerformanceRecordingChild child: children) {
					child.getTreeRecursive(l, maxLength, stringBuilder);
				}
			}
		}
	}

	private String formatTime(long time, int maxLength) {
		StringBuilder result = new StringBuilder();
		
		result.append(Long.toString(time));
		for (int i = result.length(); i < maxLength; i++) {
			// Left-pads with spaces up to maxLength: 12 with width 4 gives "  12". A number as
			// long as maxLength or longer is left as it is.
			result.insert(0, ' ');
		}
		
		return result.toString();
	}
}
