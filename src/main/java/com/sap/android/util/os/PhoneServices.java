package com.sap.android.util.os;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Set;

public class PhoneServices
{
    /**
     * The upper-case ISO codes of the SIM's country, the network's country and the locale's
     * country, each once, in that order.
     */
    public static List<String> getCountryISOs(Context context)
    {
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        List<String> result = new ArrayList<String>();
        for(String iso : new String[] { tm.getSimCountryIso(), tm.getNetworkCountryIso(), Locale.getDefault().getCountry() })
        {
            if(!TextUtils.isEmpty(iso) && !result.contains(iso.toUpperCase(Locale.US)))
            {
                result.add(iso.toUpperCase(Locale.US));
            }
        }
        return result;
    }

    public static boolean isSMSAvailable(Context context)
    {
        return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_TELEPHONY);
    }

    /**
     * An intent that opens the messaging app for the number, with the text if one is given; null
     * without a number or without SMS.
     */
    public static Intent getSMSIntent(Context context, String number, String text)
    {
        if(TextUtils.isEmpty(number) || !isSMSAvailable(context))
        {
            return null;
        }
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("smsto", number, null));
        if(text != null)
        {
            intent.putExtra("sms_body", text);
        }
        return intent;
    }

    /**
     * Opens the messaging app with all numbers as recipients and the message as text.
     */
    public static void sendSMS(Context context, Set<String> numbers, String message)
    {
        Intent intent = getSMSIntent(context, TextUtils.join(";", numbers), message);
        if(intent != null)
        {
            context.startActivity(intent);
        }
    }
}
