/*
 * Wraps SharedPreferences in two ways. Most methods open a caller-named file in private mode on
 * every call, while getValue, removeKey(context, key), putKeyValue and checkKey share one fixed
 * file whose handle is cached in a static field. Writes go through apply(), so they update memory
 * at once and reach disk in the background. Missing keys yield a different default for each
 * reader.
 */
package com.dorvetec.mobile.android.truMePod.Utility;

import android.content.Context;
import android.content.SharedPreferences;

public class PreferenceUtility {

    /**
     * Set on first use by getSharedPreferences and then reused, whatever Context later callers
     * pass.
     */
    private static SharedPreferences sp;

    public static SharedPreferences getSharedPref(Context context, String name) {
        return context.getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    public static void setPrefValue(Context context, String key, String value, String name) {
        // A null key skips the write entirely.
        if (key != null) {
            SharedPreferences setpref = getSharedPref(context, name);
            SharedPreferences.Editor prefEdit = setpref.edit();
            prefEdit.putString(key, value);
            prefEdit.apply();
        }
    }

    private static SharedPreferences getSharedPreferences(Context context) {
        if (sp == null) {
            sp = context.getSharedPreferences("My_Shared_Preference", Context.MODE_PRIVATE);
        }
        return sp;
    }

    public static String getValue(Context context, String key) {
        // Absent keys return the string "false", not null.
        return getSharedPreferences(context).getString(key, "false");
    }

    public static void removeKey(Context context, String key) {
        getSharedPreferences(context).edit().remove(key).apply();
    }

    public static void putKeyValue(Context context, String key, String value) {
        getSharedPreferences(context).edit().putString(key, value).apply();
    }

    /**
     * Unlike setPrefValue, this does not filter out a null key.
     */
    public static void setBooleanValue(Context context, String key, boolean flag, String name) {
        SharedPreferences setpref = getSharedPref(context, name);
        SharedPreferences.Editor prefEdit = setpref.edit();
        prefEdit.putBoolean(key, flag);
        prefEdit.apply();
    }

    public static boolean containkey(Context context, String key, String name) {
        SharedPreferences pref;
        pref = getSharedPref(context, name);
        return pref.contains(key);

    }

    public static void removeKey(Context context, String key, String name) {
        SharedPreferences.Editor prefs = getSharedPref(context, name).edit();
        prefs.remove(key).apply();
    }

    /**
     * Removes every key in the named file, not just those written through this class.
     */
    public static void clearPreferences(Context context, String name) {
        SharedPreferences pref;
        pref = getSharedPref(context, name);
        SharedPreferences.Editor edit = pref.edit();
        edit.clear();
        edit.apply();
    }

    public static String getValues(Context context, String name, String key) {
        SharedPreferences pref;
        pref = getSharedPref(context, name);
        // Absent keys return an empty string here.
        return pref.getString(key, "");
    }

    public static boolean getBooleanValues(Context context, String name, String key) {
        SharedPreferences pref;
        pref = getSharedPref(context, name);
        // An unset flag reads as true, unlike the "false" string default of getValue.
        return pref.getBoolean(key, true);
    }

    public static boolean checkKey(Context context, String key) {
        SharedPreferences pref;
        pref = getSharedPreferences(context);
        return pref.contains(key);
    }

}
