/*
 * Holds a company record with its id, name, address and an optional nested branding object. The
 * logo URLs and the primary and secondary colours are read through branding, and each getter
 * returns null when branding is absent. Equality and hashing use only class and id, while sorting
 * uses the name.
 */
package com.sap.twogoandroid.model;

import android.util.JsonReader;

import com.sap.twogoandroid.content.JSONHelper;

import java.io.IOException;

public class ModelCompany extends AbstractModelPersistentObject implements Comparable<ModelCompany> {

    static {
        // Registers the class under the name "Company". parse has no case for logoURL or logo2URL,
        // so those keys are skipped there and the logo URLs are read only through branding.
        initTemplate(ModelCompany.class, "Company", Attribute.id, Attribute.name, Attribute.branding, Attribute.logoURL, Attribute.logo2URL, Attribute.address);
    }

    private static final long serialVersionUID = 1L;

    public String name;
    public String address;
    public ModelBranding branding;

    /**
     * Returns null for a null reader; otherwise it consumes one object.
     */
    public static ModelCompany parse(JsonReader jr, Model model) throws IOException {
        ModelCompany result = null;

        if (jr != null) {
            result = new ModelCompany();

            jr.beginObject();
            while (jr.hasNext()) {
                String key = jr.nextName();
                Attribute attribute = getAttribute(key);

                switch (attribute) {
                    case id:
                        result.id = JSONHelper.optLong(jr, -1);
                        break;
                    case name:
                        result.name = JSONHelper.optString(jr, null);
                        break;
                    case branding:
                        // Parses branding as a nested ModelBranding with the model passed down,
                        // using null as the fallback.
                        result.branding = JSONHelper.optJSONObject(jr, model, ModelBranding.class, null);
                        break;
                    case address:
                        result.address = JSONHelper.optString(jr, null);
                        break;

                    default:
                        jr.skipValue();
                        break;
                }
            }
            jr.endObject();
        }

        return result;
    }

    public String getLogoURL() {
        return (branding != null) ? branding.logoURL : null;
    }

    public String getLogo2URL() {
        return (branding != null) ? branding.logo2URL : null;
    }

    /**
     * The return type is Integer so the absence of branding can come back as null; the colours
     * come from the branding getters.
     */
    public Integer getPrimaryColor() {
        return (branding != null) ? branding.getPrimaryColor() : null;
    }

    public Integer getSecondaryColor() {
        return (branding != null) ? branding.getSecondaryColor() : null;
    }

    @Override
    public String toString() {
        return "Company [" + id + "] (" + name + ")";
    }

    @Override
    public boolean equals(Object object) {
        // Equal when the exact class and the id match, whatever the name or address.
        return (object != null) && (object.getClass() == getClass()) && (id == ((ModelCompany) object).id);
    }

    @Override
    public int hashCode() {
        // Hashes only the id, which keeps it consistent with equals.
        return Long.valueOf(id).hashCode();
    }

    @Override
    public int compareTo(ModelCompany another) {
        // Orders by name through the inherited string compareTo helper.
        return compareTo(name, another.name);
    }

}
