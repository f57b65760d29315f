/*
 * A user group with an id, a name, permission strings, a feature set, a group type and a
 * renameable flag, filled from one JSON object by parse. Equality and the hash code depend on the
 * id alone, while compareTo orders groups by name, ignoring case. A static template registers the
 * same six attributes under the name "Group" for reading and writing.
 */
package com.sap.twogoandroid.model;

import android.util.JsonReader;

import com.sap.android.util.logging.Logger;
import com.sap.twogoandroid.content.JSONHelper;
import com.sap.twogoandroid.misc.C;
import com.sap.twogoandroid.misc.Misc;

import java.io.IOException;
import java.util.HashSet;

public class ModelGroup extends AbstractModelPersistentObject implements Comparable<ModelGroup> {

	private static final long serialVersionUID = 1L;

	public HashSet<String> permissions = new HashSet<String>();
	public String name;
	public HashSet<C.FeatureType> features = new HashSet<C.FeatureType>();
	public C.GroupType type;
	public boolean renameable;

	static {
		// reusable template for JSON reading and writing
		initTemplate(ModelGroup.class, "Group", new Attribute[] {
				Attribute.id,
				Attribute.permissions,
				Attribute.name,
				Attribute.renameable,
				Attribute.features,
				Attribute.type });
	}

	public static ModelGroup parse(JsonReader reader, Model model) throws IOException {
		ModelGroup modelGroup = null;

		if (reader != null) {
			modelGroup = new ModelGroup();
			reader.beginObject();
			while (reader.hasNext()) {
				final String name = reader.nextName();

				switch (getAttribute(name)) {
				case id:
					// -1L is passed to optLong as the fallback for the id.
					modelGroup.id = JSONHelper.optLong(reader, -1L);
					break;
				case permissions:
					// Permission strings are added into the existing set rather than replacing it.
					JSONHelper.optJSONArrayFillStrings(reader, modelGroup.permissions);
					break;
				case name:
					modelGroup.name = JSONHelper.optString(reader, null);
					break;
				case renameable:
					modelGroup.renameable = JSONHelper.optBoolean(reader, null);			
					break;
				case features:
            		// Unlike permissions, features is replaced by a new set built from the array,
            		// with an empty set from JSONHelper as the fallback.
            		modelGroup.features = JSONHelper.optJSONArray(reader, C.FeatureType.class, JSONHelper.getEmptyHashSet());
            		break;
				case type:
					modelGroup.type = C.getEnumValue(C.GroupType.class, reader);
					break;
				default:
					reader.skipValue();
					break;
				}
			}
			reader.endObject();
		}

		return modelGroup;
	}

	public void log() {
		Logger.d(getClass(), toString());
	}

	@Override
	public String toString() {
		return "Group [" + id + "]";
	}

	@Override
    public boolean equals(Object another){
		// Groups of the same class and id are equal regardless of name, permissions or features.
		// hashCode hashes the same id, so a hash-based set keeps one group per id.
		return another != null && another.getClass() == getClass() && this.id == ((ModelGroup)another).id;
    }
	
    public int hashCode(){
        return Long.valueOf(this.id).hashCode();
    }	
	
	@Override
	public int compareTo(ModelGroup another) {
		return Misc.compareToIgnoreCase(this.name, another.name);
	}
}
