/*
 * Holds a feed name plus the name and URL of its provider, a provider logo URL, and a license name
 * and URL, all read from one JSON object by parse. A static template registers the same six
 * attributes under the name "Feed".
 */
package com.sap.twogoandroid.model;

import android.util.JsonReader;

import com.sap.twogoandroid.content.JSONHelper;

import java.io.IOException;

public class ModelFeed extends AbstractModelPersistentObject {

	private static final long serialVersionUID = 1L;

	public String feedname;
	public String providername;
	public String providerurl;
	public String providerlogourl;
	public String licensename;
	public String licenseurl;

	static {
		initTemplate(ModelFeed.class, "Feed", new Attribute[] { Attribute.feedname, Attribute.providername, Attribute.providerurl, Attribute.providerlogourl, Attribute.licensename,
				Attribute.licenseurl });
	}

	/**
	 * A null reader gives null. Otherwise one object is consumed and each known key sets its field
	 * through optString with a null fallback. Keys that are absent leave their field null, and
	 * unknown keys are skipped.
	 */
	public static ModelFeed parse(JsonReader reader, Model model) throws IOException {
		ModelFeed modelFeed = null;
		
		if (reader != null) {
			modelFeed = new ModelFeed();
            reader.beginObject();
            while (reader.hasNext()) {
            	final String name = reader.nextName();
            	switch(getAttribute(name)) {
            	case feedname:
            		modelFeed.feedname = JSONHelper.optString(reader, null);
            		break;
            	case providername:
            		modelFeed.providername = JSONHelper.optString(reader, null);
            		break;
            	case providerurl:
            		modelFeed.providerurl = JSONHelper.optString(reader, null);
                	break;
            	case providerlogourl:
            		modelFeed.providerlogourl = JSONHelper.optString(reader, null);
            		break;
            	case licensename:
            		modelFeed.licensename = JSONHelper.optString(reader, null);
            		break;
            	case licenseurl:
            		modelFeed.licenseurl = JSONHelper.optString(reader, null);
            		break;
            	default:
            		reader.skipValue();
            		break;
            	}
            }
            reader.endObject();
 		}

		return modelFeed;
	}
}
