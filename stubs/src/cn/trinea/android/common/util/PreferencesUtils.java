package cn.trinea.android.common.util;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * Stand-in for trinea-android-common's PreferencesUtils (served by no registry): putLong stores a
 * value in the app's default shared preferences.
 */
public class PreferencesUtils {
	public static void putLong(Context context, String key, long value) {
		PreferenceManager.getDefaultSharedPreferences(context).edit().putLong(key, value).apply();
	}
}
