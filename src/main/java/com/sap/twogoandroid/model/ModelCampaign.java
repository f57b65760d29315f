/*
 * Represents a campaign parsed from JSON, with a location, an image, event start and end times, an
 * event URL, tags and a set of content items. parse fills the fields from the known attributes and
 * skips the rest, and fills the contents set through JSONHelper. Equality and hashing use only the
 * id. Ordering puts the latest event start first, and for equal starts the latest event end first.
 */
package com.sap.twogoandroid.model;

import android.util.JsonReader;

import com.sap.android.util.logging.Logger;
import com.sap.twogoandroid.content.JSONHelper;

import java.io.IOException;
import java.util.HashSet;

public class ModelCampaign extends AbstractModelPersistentObject implements Comparable<ModelCampaign>
{
    private static final long serialVersionUID = 1L;

    public ModelLocation location;
    public String imageUrl;
    public long eventStart;
    public long eventEnd;
    public String eventUrl;
    public String tags;
    public long expirationDate;
    /**
     * Created here so that parse can fill it in place; as a HashSet, it drops content items that
     * are equal by id.
     */
    public HashSet<ModelCampaignContent> contents = new HashSet<>();

    public static ModelCampaign parse(JsonReader reader, Model model) throws IOException
    {
        ModelCampaign campaign;

        if (reader == null)
        {
            campaign = null;
        }
        else
        {
            campaign = new ModelCampaign();

            reader.beginObject();
            while (reader.hasNext())
            {
                String name = reader.nextName();
                Attribute attribute = getAttribute(name);
                switch (attribute)
                {
                    case id:
                        // Falls back to -1 when the id is missing.
                        campaign.id = JSONHelper.optLong(reader, -1L);
                        break;
                    case location:
                        // The nested location is parsed with the same model, and null is passed as
                        // the fallback.
                        campaign.location = JSONHelper.optJSONObject(reader, model, ModelLocation.class, null);
                        break;
                    case imageUrl:
                        campaign.imageUrl = JSONHelper.optString(reader, null);
                        break;
                    case eventStart:
                        // Times are converted by Model.parseTime, with false as its flag, and
                        // stored as long values.
                        campaign.eventStart = Model.parseTime(reader, false);
                        break;
                    case eventEnd:
                        campaign.eventEnd = Model.parseTime(reader, false);
                        break;
                    case eventUrl:
                        campaign.eventUrl = JSONHelper.optString(reader, null);
                        break;
                    case tags:
                        campaign.tags = JSONHelper.optString(reader, null);
                        break;
                    case contents:
                        // Adds parsed items to the existing set instead of replacing it.
                        JSONHelper.optJSONArrayFill(reader, model, ModelCampaignContent.class, campaign.contents);
                        break;
                    default:
                        reader.skipValue();
                        break;
                }
            }

            reader.endObject();
        }

        return campaign;
    }

    public void log()
    {
        Logger.d(getClass(), toString());
    }

    @Override
    public String toString()
    {
        return "Campaign: " + id;
    }

    @Override
    public boolean equals(Object obj)
    {
        boolean result = false;

        // instanceof also accepts subclasses, and only the ids are compared.
        if (obj instanceof ModelCampaign)
        {
            ModelCampaign otherNotification = (ModelCampaign) obj;
            result = id == otherNotification.id;
        }

        return result;
    }

    @Override
    public int hashCode()
    {
        return ((Long) id).hashCode();
    }

    @Override
    public int compareTo(ModelCampaign another)
    {
        // Negated so that later starts sort first; for example, a start of 200 against one of 100
        // compares as negative, so 200 comes first.
        int result = -compareTo(Long.valueOf(eventStart), Long.valueOf(another.eventStart));

        if (result == 0)
        {
            // Breaks a tie on start by putting the later end first; campaigns with equal times but
            // different ids still compare as 0.
            result = -compareTo(Long.valueOf(eventEnd), Long.valueOf(another.eventEnd));
        }

        return result;
    }
}
