/*
 * Models one message of a campaign as parsed from JSON: its text, language, channel, type, dates,
 * read flag, logo, and for events an intent sequence read from the meta attribute. parse fills the
 * fields, and for an event that has a sequence it then replaces startDate with the first leg's
 * latest arrival. filterLanguages narrows a message collection to one language, and getMessage
 * builds the display text, turning event messages into HTML with a date, a time range and the
 * destination. getParams builds request parameters from channels and a since date, and the static
 * block registers the class's template when it loads.
 */
package com.sap.twogoandroid.model;

import android.content.Context;
import android.util.JsonReader;

import com.sap.android.util.logging.Logger;
import com.sap.twogoandroid.content.JSONHelper;
import com.sap.twogoandroid.misc.C;
import com.sap.twogoandroid.misc.Localization;
import com.sap.twogoandroid.misc.Misc;

import java.io.IOException;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class ModelCampaignContent extends AbstractModelPersistentObject implements Comparable<ModelCampaignContent>
{
    private static final long serialVersionUID = 1L;

    static
    {
        // Registers the template name "CampaignContent" with the listed attributes once, when the
        // class loads.
        initTemplate(ModelCampaignContent.class, "CampaignContent", new Attribute[]{Attribute.id, Attribute.campaignId, Attribute.initiatorAction, Attribute.initiatorObjectId, Attribute.subject, Attribute.message,
                     Attribute.plainTextMessage, Attribute.language, Attribute.channel, Attribute.startDate, Attribute.expirationDate, Attribute.read, Attribute.type, Attribute.meta, Attribute.eventLogo});
    }

    public long campaignId;
    public C.Action initiatorAction;
    public Long initiatorObjectId;
    public String subject;
    public String message;
    public String plainTextMessage;
    public Locale language;
    public boolean read;
    public C.CampaignChannel channel;
    public long startDate;
    public long expirationDate;
    public C.CampaignType type;
    /**
     * Parsed from the meta attribute; it is only used when type is Event.
     */
    public ModelIntentSequence createIntentSequence;
    public String eventLogo;
    public ModelLocation location;

    public static ModelCampaignContent parse(JsonReader reader, Model model) throws IOException
    {
        ModelCampaignContent campaignContent;

        if (reader == null)
        {
            campaignContent = null;
        }
        else
        {
            campaignContent = new ModelCampaignContent();

            reader.beginObject();
            while (reader.hasNext())
            {
                String name = reader.nextName();
                Attribute attribute = getAttribute(name);
                switch (attribute)
                {
                    case id:
                        campaignContent.id = JSONHelper.optLong(reader, -1L);
                        break;
                    case campaignId:
                        campaignContent.campaignId = JSONHelper.optLong(reader, -1L);
                        break;
                    case initiatorAction:
                        campaignContent.initiatorAction = C.getEnumValue(C.Action.class, reader);
                        break;
                    case initiatorObjectId:
                        // The fallback passed for a missing value is -1, so a parsed message never
                        // leaves this field null.
                        campaignContent.initiatorObjectId = JSONHelper.optLong(reader, -1L);
                        break;
                    case subject:
                        campaignContent.subject = JSONHelper.optString(reader, null);
                        break;
                    case message:
                        campaignContent.message = JSONHelper.optString(reader, null);
                        break;
                    case plainTextMessage:
                        campaignContent.plainTextMessage = JSONHelper.optString(reader, null);
                        break;
                    case language:
                        // Language stays null when it is absent, and filterLanguages skips
                        // null-language messages when it searches for a match.
                        String localeString = JSONHelper.optString(reader, null);
                        if (localeString != null)
                        {
                            campaignContent.language = Localization.toLocale(localeString);
                        }
                        break;
                    case channel:
                        campaignContent.channel = C.getEnumValue(C.CampaignChannel.class, reader);
                        break;
                    case startDate:
                        campaignContent.startDate = Model.parseTime(reader, false);
                        break;
                    case expirationDate:
                        campaignContent.expirationDate = Model.parseTime(reader, false);
                        break;
                    case read:
                        campaignContent.read = JSONHelper.optBoolean(reader, null);
                        break;
                    case type:
                        campaignContent.type = C.getEnumValue(C.CampaignType.class, reader);
                        break;
                    case meta:
                        // The nested sequence is parsed with the same model, and null is passed as
                        // the fallback.
                        campaignContent.createIntentSequence = JSONHelper.optJSONObject(reader, model, ModelIntentSequence.class,
                                                                                        null);
                        break;
                    case eventLogo:
                        campaignContent.eventLogo = JSONHelper.optString(reader, null);
                        break;
                    default:
                        reader.skipValue();
                        break;
                }
            }

            // Runs after the loop so that it overrides any parsed startDate no matter the key
            // order; the sequence must have at least one leg, or get(0) throws.
            if (campaignContent.type == C.CampaignType.Event && campaignContent.createIntentSequence != null)
            {
                campaignContent.startDate = campaignContent.createIntentSequence.sequence.get(0).latestArrival;
            }

            reader.endObject();
        }

        return campaignContent;
    }

    /**
     * Keeps only messages whose locale equals preferredLocale if any exist; otherwise keeps only
     * English ones if any exist; otherwise changes nothing. For example, with de_AT preferred and
     * messages in en_US, en_GB and fr, both English messages remain. The collection must support
     * Iterator.remove.
     */
    public static void filterLanguages(Collection<ModelCampaignContent> messages, Locale preferredLocale)
    {
        boolean requestedLocaleFound = false;
        boolean englishFound = false;

        for (ModelCampaignContent message : messages)
        {
            Locale messageLocale = message.language;

            if (messageLocale == null)
            {
                continue;
            }

            if (messageLocale.equals(preferredLocale))
            {
                requestedLocaleFound = true;
                // One exact match settles the choice, so the English check is no longer needed.
                break;
            }

            // Compares only the language code, so en_US and en_GB both count as English.
            if (messageLocale.getLanguage().equals(Locale.ENGLISH.getLanguage()))
            {
                englishFound = true;
            }
        }

        if (requestedLocaleFound)
        {
            Iterator<ModelCampaignContent> iterator = messages.iterator();

            while (iterator.hasNext())
            {
                ModelCampaignContent next = iterator.next();

                // Locale.equals compares language, country and variant, so a de message is removed
                // when de_DE is preferred.
                if (!preferredLocale.equals(next.language))
                {
                    iterator.remove();
                }
            }
        }
        else if (englishFound)
        {
            Iterator<ModelCampaignContent> iterator = messages.iterator();

            while (iterator.hasNext())
            {
                ModelCampaignContent next = iterator.next();

                // Messages with no language are removed along with the non-English ones.
                if (next.language == null || !Locale.ENGLISH.getLanguage().equals(next.language.getLanguage()))
                {
                    iterator.remove();
                }
            }
        }
    }

    public String getMessage(Context context)
    {
        String result;

        // Non-event messages, and events without a sequence, return the raw text without HTML
        // conversion.
        if (type != C.CampaignType.Event || createIntentSequence == null)
        {
            result = message;
        }
        else
        {
            ModelRideIntent leg1 = createIntentSequence.sequence.get(0);
            ModelRideIntent leg2 = null;

            // A second leg exists only for round trips, and its earliest departure is the end of
            // the time range.
            if (createIntentSequence.isRoundTrip())
            {
                leg2 = createIntentSequence.sequence.get(1);
            }

            StringBuilder builder = new StringBuilder();

            // The "[br/]" markers are part of the string passed to Misc.getHtml at the end.
            builder.append(message);
            builder.append("[br/]");
            builder.append("[br/]");

            // Stays true for one-way trips, so their date is shown once on its own line.
            boolean returnOnSameDay = true;
            Localization localization = Localization.getInstance(context);
            String leg1Date = localization.textifyDate(leg1.latestArrival);

            if (leg2 != null)
            {
                String leg2Date = localization.textifyDate(leg2.earliestDeparture);
                // Days are compared by their formatted date text rather than by calendar fields.
                returnOnSameDay = leg2Date.equals(leg1Date);
            }

            // For a same-day round trip the layout is the message, the date, then "start - end"
            // with each part on its own line after a blank line; on different days each time gets
            // its own short date instead.
            if (returnOnSameDay)
            {
                builder.append(leg1Date);
                builder.append("[br/]");
                builder.append("[br/]");
            }

            // The start time is the first leg's latest arrival, not its departure.
            String startTime = localization.getTimeWithSeparatedAmPm(leg1.latestArrival);

            if (!returnOnSameDay)
            {
                builder.append(localization.textifyShortDate(new Date(leg1.latestArrival)));
                builder.append(", ");
            }

            builder.append(startTime);

            if (leg2 != null)
            {
                builder.append(" - ");

                if (!returnOnSameDay)
                {
                    builder.append(localization.textifyShortDate(new Date(leg2.earliestDeparture)));
                    builder.append(", ");
                }

                builder.append(localization.getTimeWithSeparatedAmPm(leg2.earliestDeparture));
            }

            // Returns the instance obtained from getInstance; it must not be used after this line.
            Localization.returnInstance(localization);

            builder.append("[br/]");
            builder.append("[br/]");

            // Points of interest show their short name, and other destinations show their address.
            if (leg1.isDestinationPOI)
            {
                builder.append(leg1.destinationShortName);
            }
            else
            {
                builder.append(leg1.destination.address);
            }

            result = Misc.getHtml(builder.toString(), false);
        }

        return result;
    }

    public void log()
    {
        Logger.d(getClass(), toString());
    }

    @Override
    public String toString()
    {
        return "User Notification: " + message;
    }

    @Override
    public boolean equals(Object obj)
    {
        boolean result = false;

        if (obj instanceof ModelCampaignContent)
        {
            ModelCampaignContent otherNotification = (ModelCampaignContent) obj;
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
    public int compareTo(ModelCampaignContent another)
    {
        // Later start dates sort first; for equal start dates, the higher id comes first.
        int result = -compareTo(Long.valueOf(startDate), Long.valueOf(another.startDate));

        if (result == 0)
        {
            result = -compareTo(Long.valueOf(id), Long.valueOf(another.id));
        }

        return result;
    }

    /**
     * Puts channels under "channels" and since under "sinceDate"; a JSONException is rethrown as a
     * RuntimeException, so callers have no checked exception to handle.
     */
    public static JSONObject getParams(C.CampaignChannel[] channels, Calendar since)
    {
        try
        {
            JSONObject result = new JSONObject();
            JSONHelper.putValue(result, "channels", channels);
            JSONHelper.putValue(result, "sinceDate", since);

            return result;
        }
        catch (JSONException jsonEx)
        {
            throw new RuntimeException(jsonEx);
        }
    }
}
