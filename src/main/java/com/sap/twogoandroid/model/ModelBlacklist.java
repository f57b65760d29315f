/*
 * Describes a blacklist entry made of an id and a first and last name, parsed from JSON. Equality
 * and hashing use only the id, ordering uses the display name, and isBlackListed matches a user by
 * both names, ignoring case. parse reads the known attributes and skips all others.
 */
package com.sap.twogoandroid.model;

import android.util.JsonReader;

import com.sap.twogoandroid.content.JSONHelper;

import java.io.IOException;

public class ModelBlacklist extends AbstractModelPersistentObject implements Comparable<ModelBlacklist>
{
    private static final long serialVersionUID = 1L;

    public String firstName;
    public String lastName;

    public static ModelBlacklist parse(JsonReader reader, @SuppressWarnings("UnusedParameters") Model model) throws IOException
    {
        ModelBlacklist blacklist;

        if (reader == null)
        {
            blacklist = null;
        }
        else
        {
            blacklist = new ModelBlacklist();

            reader.beginObject();
            while (reader.hasNext())
            {
                String name = reader.nextName();
                Attribute attribute = getAttribute(name);
                switch (attribute)
                {
                    case id:
                        // Falls back to -1 when the id is missing.
                        blacklist.id = JSONHelper.optLong(reader, -1L);
                        break;
                    case firstName:
                        blacklist.firstName = JSONHelper.optString(reader, null);
                        break;
                    case lastName:
                        blacklist.lastName = JSONHelper.optString(reader, null);
                        break;
                    default:
                        reader.skipValue();
                        break;
                }
            }

            reader.endObject();
        }

        return blacklist;
    }

    /**
     * Joins the non-null names with one space; for example, "Ann" and null give "Ann", null and
     * "Lee" give "Lee", and both null give an empty string.
     */
    public String getDisplayName()
    {
        StringBuilder result = new StringBuilder();

        if (firstName != null)
        {
            result.append(firstName);
        }

        if (lastName != null)
        {
            if (result.length() > 0)
            {
                result.append(" ");
            }

            result.append(lastName);
        }

        return result.toString();
    }

    public boolean isBlackListed(ModelUser user)
    {
        // Both names of this entry must be non-null here, or a NullPointerException is thrown;
        // null user names simply fail to match.
        return firstName.equalsIgnoreCase(user.firstName) && lastName.equalsIgnoreCase(user.lastName);
    }

    @Override
    public boolean equals(Object obj)
    {
        // Requires the exact same class, so a subclass instance never equals this one, even when
        // it has the same id.
        return obj != null && obj.getClass() == getClass() && id == ((ModelBlacklist) obj).id;
    }

    @Override
    public int hashCode()
    {
        // Hashes the id alone, which keeps it consistent with equals.
        return ((Long) id).hashCode();
    }

    @Override
    public int compareTo(ModelBlacklist another)
    {
        // Ordering uses the display name, so two entries with different ids but the same names
        // compare as 0.
        return compareTo(getDisplayName(), another.getDisplayName());
    }
}
