/*
 * Describes a site read from a JSON object: parse walks the object's keys, maps each through
 * AbstractModelPersistentObject.getAttribute and stores the values it recognises, skipping any
 * other key. Nested location, company, initial sequence and support contacts are handed to
 * JSONHelper along with the target class. Equality and hash code rest on id alone, while compareTo
 * orders sites by name ignoring case, so sorting and set membership use different keys.
 */
package com.sap.twogoandroid.model;

import android.util.JsonReader;

import com.sap.twogoandroid.content.JSONHelper;
import com.sap.twogoandroid.misc.Misc;

import java.io.IOException;
import java.util.ArrayList;

public class ModelSite extends AbstractModelPersistentObject implements Comparable<ModelSite> {
    private static final long serialVersionUID = 1L;
    static {
        // Passes initTemplate the class, the name Site and its attribute list, once when the class
        // loads; the initialRide attribute here is what fills the initialSequence field.
        initTemplate(ModelSite.class, "Site", new Attribute[] {
                Attribute.id,
                Attribute.name,
                Attribute.initialRide,
                Attribute.isDefault,
                Attribute.location,
                Attribute.company,
                Attribute.supportContacts,
                Attribute.shy});
    }


    // ----------------------------------------------------------------
    // properties
    // ----------------------------------------------------------------

    public String name;
    public boolean isDefault;
    public boolean shy;
    public ModelLocation location;
    /**
     * Filled from the initialRide key, not from a key of the same name.
     */
    public ModelIntentSequence initialSequence;
    public ModelCompany company;
    /**
     * Starts empty so parse can fill it in place; it stays empty when the key is absent.
     */
    public ArrayList<ModelSupportContact> supportContacts = new ArrayList<ModelSupportContact>();



    // ----------------------------------------------------------------
    // JSON parsing
    // ----------------------------------------------------------------

    public static ModelSite parse(JsonReader reader, Model model)  throws IOException {
        // Stays null, and is returned as null, when reader is null; nothing is consumed then.
        ModelSite site = null;

        if (reader != null) {
            site = new ModelSite();

            reader.beginObject();
            while (reader.hasNext()) {
                String name = reader.nextName();
                Attribute attribute = AbstractModelPersistentObject.getAttribute(name);

                // Keys whose attribute has no case here fall to default and are skipped, so extra
                // fields in the JSON do not stop the loop.
                switch (attribute) {
                case id:
                    site.id = JSONHelper.optLong(reader, -1L);
                    break;
                case name:
                    site.name = JSONHelper.optString(reader, null);
                    break;
                case initialRide:
                    site.initialSequence = JSONHelper.optJSONObject(reader, model, ModelIntentSequence.class, null);
                    break;
                case isDefault:
                    site.isDefault = JSONHelper.optBoolean(reader, null);
                    break;
                case shy:
                    site.shy = JSONHelper.optBoolean(reader, false);
                    break;
                case location:
                    site.location = JSONHelper.optJSONObject(reader, model, ModelLocation.class, null);
                    break;
                case company:
                    site.company = JSONHelper.optJSONObject(reader, model, ModelCompany.class, null);
                    break;
                case supportContacts:
                    // Appends into the existing list instead of replacing it.
                    JSONHelper.optJSONArrayFill(reader, model, ModelSupportContact.class, site.supportContacts);
                    break;
                default:
                    reader.skipValue();
                    break;
                }
            }

            // Closes the object only after every key is consumed, leaving the reader just past it.
            reader.endObject();
        }

        return(site);
    }


    // ----------------------------------------------------------------
    // comparison, matching, sorting
    // ----------------------------------------------------------------

    @Override
    public String toString() {
        return("Site [" + id + "] (" + name + ")");
    }


    @Override
    /**
     * compares sites by identifier only
     */
    public boolean equals(Object o) {
        // Requires the exact same runtime class, so a subclass instance never equals a ModelSite
        // with the same id; name and the other fields are ignored.
        return(o != null && o.getClass() == getClass() && this.id == ((ModelSite)o).id);
    }


    @Override
    public int hashCode() {
        // Hashes the boxed id, so equal ids give equal hashes as equals requires.
        Long cc = Long.valueOf(id);
        return(cc.hashCode());
    }


    @Override
    public int compareTo(ModelSite another) {
        // Two sites with different ids whose names differ only in case compare as 0 here while not
        // being equal.
        return(Misc.compareToIgnoreCase(this.name, another.name));
    }

}
