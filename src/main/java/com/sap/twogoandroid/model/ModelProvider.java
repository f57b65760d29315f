/*
 * Provider record with a name, a nested feed and an optional user id, parsed key by key from JSON.
 * The static block registers the four attributes with initTemplate under the name "Provider".
 */
package com.sap.twogoandroid.model;

import android.util.JsonReader;

import com.sap.twogoandroid.content.JSONHelper;

import java.io.IOException;

public class ModelProvider extends AbstractModelPersistentObject {
	private static final long serialVersionUID = 1L;
	
	static {
		initTemplate(ModelProvider.class, "Provider", Attribute.id, Attribute.name, Attribute.feed, Attribute.userid);
	}
	
	public long id;
    public String name;
    public ModelFeed feed;
    /**
     * Boxed so that an absent or null user id can stay null, unlike id, which is a primitive with
     * -1 as its fallback.
     */
    public Long userid;
	
	public static ModelProvider parse(final JsonReader jsonReader, final Model model) throws IOException {
		ModelProvider result;
		
		if (jsonReader == null) {
			result = null;
		} else {
			result = new ModelProvider();
			
			jsonReader.beginObject();
			while (jsonReader.hasNext()) {
				String name = jsonReader.nextName();
				Attribute attribute = getAttribute(name);
				
				switch (attribute) {
				case id:
					result.id  = JSONHelper.optLong(jsonReader, -1L);
					break;
				case name:
					result.name = JSONHelper.optString(jsonReader, null);
					break;
				case feed:
					// The nested feed object is parsed through ModelFeed, with null as the
					// fallback.
					result.feed = JSONHelper.optJSONObject(jsonReader, model, ModelFeed.class, null);
					break;
				case userid:
					result.userid = JSONHelper.optLong(jsonReader, null);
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
}
