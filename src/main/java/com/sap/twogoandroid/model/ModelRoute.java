/*
 * Describes one route: parse reads id, waypoints and the time and distance figures from a JSON
 * object and skips other keys, and the static block gives initTemplate the "Route" key with those
 * same attributes. equals and hashCode go by id only.
 */
package com.sap.twogoandroid.model;

import android.util.JsonReader;

import com.sap.twogoandroid.content.JSONHelper;

import java.io.IOException;
import java.util.ArrayList;

public class ModelRoute extends AbstractModelPersistentObject {
	private static final long serialVersionUID = 1L;

	/**
	 * Always false, so parse marks every parsed waypoint as explicit.
	 */
	private static final boolean wayDataEnabled = false;
	
	static {
		initTemplate(ModelRoute.class, "Route", new Attribute[] {
				Attribute.id, Attribute.waypoints, 
				Attribute.deferSecs, Attribute.detourSecs,
				Attribute.secs, Attribute.meters});
	}

	/**
	 * Starts empty and is filled in place by optJSONArrayFill during parsing.
	 */
	public ArrayList<ModelWayPoint> waypoints = new ArrayList<ModelWayPoint>();
	public long deferSecs = 0;
	public long detourSecs = 0;
	public long secs = 0;
	public long meters = 0;

	/**
	 * parse JSON attributes for ModelRoute.
	 * @param reader
	 * @param model
	 * @return
	 * @throws IOException
	 */
	public static ModelRoute parse(JsonReader reader, Model model) throws IOException {
		if (reader == null)
			return null;
		ModelRoute model_new_object = new ModelRoute(); 
		
		// handle all variables from JSON
			reader.beginObject();
			while(reader.hasNext()) {
				String name = reader.nextName();
				Attribute attribute = getAttribute(name);
				switch (attribute) {
				case id:
					// -1 is passed as the fallback for id.
					model_new_object.id = JSONHelper.optLong(reader, Long.valueOf(-1l));
					break;
				case waypoints:
					JSONHelper.optJSONArrayFill(reader, model, ModelWayPoint.class, model_new_object.waypoints);
					// With way data off, whatever type came from JSON is overwritten for every
					// waypoint in the list.
					if (!wayDataEnabled) {
						for (ModelWayPoint wp : model_new_object.waypoints) {
							wp.type = ModelWayPoint.Type.explicit;
						}
					}
					break;
				case deferSecs:
					model_new_object.deferSecs = JSONHelper.optLong(reader, null);
					break;
				case detourSecs:
					model_new_object.detourSecs = JSONHelper.optLong(reader, null);
					break;
				case secs:
					model_new_object.secs = JSONHelper.optLong(reader, null);
					break;
				case meters:
					model_new_object.meters = JSONHelper.optLong(reader, null);
					break;
				default:
					reader.skipValue();
				}
			}
			reader.endObject();
		return model_new_object;
	}
	
	@Override
	public String toString() {
		return "Route [" + this.id + "]";
	}

	@Override
	public boolean equals(Object o) {
		// Two routes are equal only when they are the same class and share an id; hashCode uses
		// that same id.
		return o != null && o.getClass() == this.getClass() && this.id == ((ModelRoute)o).id;
	}
	
	@Override
	public int hashCode() {
		return Long.valueOf(this.id).hashCode();
	}

}
