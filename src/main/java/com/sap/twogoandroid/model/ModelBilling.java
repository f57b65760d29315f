/*
 * Holds a billed amount and its ISO currency code parsed from JSON, and formats the amount as
 * localized currency text. The static block registers the class with the template name
 * "IntentBilling" and its two attributes when the class loads. parse builds an instance field by
 * field, and toString(Locale) combines the stored code with the caller's locale.
 */
package com.sap.twogoandroid.model;

import android.util.JsonReader;

import com.sap.twogoandroid.content.JSONHelper;

import java.io.IOException;
import java.text.NumberFormat;
import java.util.Currency;
import java.util.Locale;

public class ModelBilling extends AbstractModelPersistentObject implements Comparable<ModelBilling>
{
    private static final long serialVersionUID = 1L;

    static
    {
        // Runs once when the class is loaded, so the template exists before any instance is used.
        initTemplate(ModelBilling.class, "IntentBilling", new Attribute[]{Attribute.currencyCode, Attribute.actualCost});
    }

    public String currencyCode;
    public double actualCost;

    public static ModelBilling parse(JsonReader reader, @SuppressWarnings("UnusedParameters") Model model) throws IOException
    {
        ModelBilling billing;

        // A null reader yields null instead of an empty billing.
        if (reader == null)
        {
            billing = null;
        }
        else
        {
            billing = new ModelBilling();

            reader.beginObject();

            while (reader.hasNext())
            {
                String name = reader.nextName();
                Attribute attribute = getAttribute(name);
                switch (attribute)
                {
                    case currencyCode:
                        billing.currencyCode = JSONHelper.optString(reader, null);
                        break;
                    case actualCost:
                        // A missing or null cost falls back to 0.0.
                        billing.actualCost = JSONHelper.optDouble(reader, 0.0);
                        break;
                    default:
                        reader.skipValue();
                        break;
                }
            }

            reader.endObject();
        }

        return billing;
    }

    public void log()
    {
    }

    public String toString(Locale locale)
    {
        // Currency.getInstance throws if currencyCode is null or not a valid ISO 4217 code.
        Currency currency = Currency.getInstance(currencyCode);
        NumberFormat format = NumberFormat.getCurrencyInstance(locale);
        // Overriding the currency makes the symbol follow currencyCode while grouping and decimals
        // follow the locale; for example, "EUR" with 12.5 and Locale.US gives "€12.50".
        format.setCurrency(currency);

        return format.format(actualCost);
    }

    @Override
    public String toString()
    {
        return "Billing [" + currencyCode + ":" + actualCost + "]";
    }

    @Override
    public int compareTo(ModelBilling another)
    {
        return 0;
    }
}
