/*
 * Reads string settings from the app's default shared preferences; the two methods differ only in
 * the value returned for an unset key.
 */
package com.weather.weatherradar.forcast.Utils;

import android.content.Context;
import android.preference.PreferenceManager;

public class Utils {
    /** The stored preference, or "" when it is unset. */
    public static String getFromUserDefaults(Context context, String key) {
        return PreferenceManager.getDefaultSharedPreferences(context).getString(key, "");
    }

    /** The stored unit, "Metric" or "Imperial" as the weather service names it; "Metric" when unset. */
    public static String getUnitFromUserDefaults(Context context, String key) {
        // A stored value is returned as it is, even when it is neither of the two names.
        return PreferenceManager.getDefaultSharedPreferences(context).getString(key, "Metric");
    }
}
