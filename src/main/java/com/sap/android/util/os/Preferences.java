/*
 * Gives typed get, put and remove access to one private SharedPreferences file, named after the
 * package with a "_preferences" suffix. Every put or remove opens its own editor and calls commit,
 * which writes synchronously on the calling thread. A read right after a put therefore sees the
 * new value.
 */
package com.sap.android.util.os;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Wraps the app's default shared preferences. Every write is committed at once.
 */
public class Preferences
{
    private final SharedPreferences mPreferences;

    public Preferences(Context context)
    {
        mPreferences = context.getSharedPreferences(context.getPackageName() + "_preferences", Context.MODE_PRIVATE);
    }

    public String getString(String key, String defValue)
    {
        // Each getter returns defValue when the key is absent; a key stored with another type
        // throws ClassCastException.
        return mPreferences.getString(key, defValue);
    }

    public boolean getBoolean(String key, boolean defValue)
    {
        return mPreferences.getBoolean(key, defValue);
    }

    public int getInt(String key, int defValue)
    {
        return mPreferences.getInt(key, defValue);
    }

    public long getLong(String key, long defValue)
    {
        return mPreferences.getLong(key, defValue);
    }

    public boolean contains(String key)
    {
        return mPreferences.contains(key);
    }

    public void putString(String key, String value)
    {
        // A null value acts like remove; commit's success flag is ignored here and in the other
        // writers.
        mPreferences.edit().putString(key, value).commit();
    }

    public void putBoolean(String key, boolean value)
    {
        mPreferences.edit().putBoolean(key, value).commit();
    }

    public void putInt(String key, int value)
    {
        mPreferences.edit().putInt(key, value).commit();
    }

    public void putLong(String key, long value)
    {
        mPreferences.edit().putLong(key, value).commit();
    }

    public void remove(String key)
    {
        mPreferences.edit().remove(key).commit();
    }
}
