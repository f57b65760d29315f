/*
 * Builds a user preferences object from one JSON object read with a streaming JsonReader. Each
 * field name is mapped to an Attribute through the base class, and the matching public field is
 * filled; names with no case here are skipped so the reader stays in step. equals and hashCode
 * rest on id alone, and isSetMatchingGroup inspects the group set that parse fills.
 */
package com.sap.twogoandroid.model;

import android.util.JsonReader;

import com.sap.android.util.logging.Logger;
import com.sap.twogoandroid.content.JSONHelper;
import com.sap.twogoandroid.misc.C;

import java.io.IOException;
import java.util.HashSet;
import java.util.Set;

/**
 * A model which represents user specific preferences.
 */
public class ModelUserPreferences extends AbstractModelPersistentObject
{
    private static final long serialVersionUID = 1L;
    public C.ROLE role;
    public Set<C.MatchingOption> matchingOptions;
    public C.GENDER acceptedGender;
    public C.SMOKER acceptedHabit;
    public boolean anyRoute;
    public int maxDetourMinutes;
    public int minSharedDurationPercentage;
    public boolean isSmoker;
    public boolean acceptsPayment;
    public boolean claimPayment;
    public HashSet<ModelGroup> matchingGroups;
    public boolean lightSequence;
    public boolean observeIntents;
    public boolean saveRecentLocations;

    /**
     * Returns null when the reader is null. Otherwise it consumes exactly one object, from
     * beginObject to endObject, so the reader must be positioned at an object start. Fields whose
     * names never appear keep Java defaults: false, 0 or null.
     */
    public static ModelUserPreferences parse(JsonReader jsonReader, Model model) throws IOException
    {
        ModelUserPreferences modelPreferences = null;
        if (jsonReader != null)
        {
            Attribute att;
            modelPreferences = new ModelUserPreferences();
            jsonReader.beginObject();
            while (jsonReader.hasNext())
            {
                final String attName = jsonReader.nextName();
                att = AbstractModelPersistentObject.getAttribute(attName);

                switch (att)
                {
                case id:
                    // The helper is given -1L as the fallback for the id value.
                    modelPreferences.id = JSONHelper.optLong(jsonReader, -1L);
                    break;
                case smoker:
                    modelPreferences.isSmoker = JSONHelper.optBoolean(jsonReader, null);
                    break;
                // The JSON key driver carries the role, read as a C.ROLE constant.
                case driver:
                    modelPreferences.role = C.getEnumValue(C.ROLE.class, jsonReader);
                    break;
                case acceptedHabit:
                    modelPreferences.acceptedHabit = C.getEnumValue(C.SMOKER.class, jsonReader);
                    break;
                case acceptedGender:
                    modelPreferences.acceptedGender = C.getEnumValue(C.GENDER.class, jsonReader);
                    break;
                case maxDetourMinutes:
                    modelPreferences.maxDetourMinutes = JSONHelper.optInt(jsonReader, null);
                    break;
                case minSharedDurationPercentage:
                    modelPreferences.minSharedDurationPercentage = JSONHelper.optInt(jsonReader, null);
                    break;
                case matchingOptions:
                    modelPreferences.matchingOptions = JSONHelper.optJSONArray(jsonReader, C.MatchingOption.class, null);
                    break;
                case anyRoute:
                    modelPreferences.anyRoute = JSONHelper.optBoolean(jsonReader, null);
                    break;
                case acceptsPayment:
                    // true is handed to the helper as the fallback here and for the next three
                    // flags, whereas saveRecentLocations passes false.
                    modelPreferences.acceptsPayment = JSONHelper.optBoolean(jsonReader, true);
                    break;
                case claimPayment:
                    modelPreferences.claimPayment = JSONHelper.optBoolean(jsonReader, true);
                    break;
                case lightSequence:
                    modelPreferences.lightSequence = JSONHelper.optBoolean(jsonReader, true);
                    break;
                case observeIntents:
                    modelPreferences.observeIntents = JSONHelper.optBoolean(jsonReader, true);
                    break;
                case saveRecentLocations:
                    modelPreferences.saveRecentLocations = JSONHelper.optBoolean(jsonReader, false);
                    break;
                case matchingGroups:
                    // The helper fills a fresh set and is given the model and the ModelGroup
                    // class. An empty result leaves matchingGroups null rather than empty, which
                    // isSetMatchingGroup checks for.
                    final HashSet<ModelGroup> list = new HashSet<ModelGroup>();
                    JSONHelper.optJSONArrayFill(jsonReader, model, ModelGroup.class, list);
                    if (!list.isEmpty())
                    {
                        modelPreferences.matchingGroups = list;
                    }
                    break;
                default:
                    jsonReader.skipValue();
                    break;
                }
            }
            jsonReader.endObject();
        }
        return modelPreferences;
    }

    /**
     * True only when at least one group is set and the group the set's iterator yields first has
     * the given name. A HashSet has no defined order, so with several groups the one compared
     * depends on hashing. A null policyName gives false.
     */
    public boolean isSetMatchingGroup(String policyName)
    {
        return (this.matchingGroups != null && !this.matchingGroups.isEmpty()) ? this.matchingGroups.iterator().next().name.equals(policyName) : false;
    }

    public void log()
    {
        Logger.d(this.getClass(), this.toString());
    }

    @Override
    public String toString()
    {
        return "User [" + this.id + "]";
    }

    /**
     * Two objects are equal when they are of exactly the same class and share an id; every other
     * field is ignored. hashCode below hashes the same id, so the pair stays consistent.
     */
    @Override
    public boolean equals(Object another)
    {
        return (another != null) && (another.getClass() == getClass()) && this.id == ((ModelUserPreferences) another).id;
    }

    @Override
    public int hashCode()
    {
        // Long hashing folds the high and low halves together: id 5 hashes to 5, and id -1 hashes
        // to 0.
        return Long.valueOf(this.id).hashCode();
    }

}
