/*
 * Reads and writes int and boolean values in the private "config" SharedPreferences file. Each
 * method loads the file into a shared static field on first use, and writes use commit, which
 * saves synchronously before returning.
 */
package com.beltanix.rocket.util2;

import android.content.Context;
import android.content.SharedPreferences;

public class PrefsHelper {

	private static SharedPreferences prefs;

	public static void saveInt(Context context, String key, int value) {
		if (prefs == null) {
			prefs = context.getSharedPreferences("config", Context.MODE_PRIVATE);
		}
		prefs.edit().putInt(key, value).commit();
	}

	public static void saveBoolean(Context context, String key, boolean value) {
		if (prefs == null) {
			prefs = context.getSharedPreferences("config", Context.MODE_PRIVATE);
		}
		prefs.edit().putBoolean(key, value).commit();
	}

	public static int getInt(Context context, String key, int defVal) {
		if (prefs == null) {
			prefs = context.getSharedPreferences("config", Context.MODE_PRIVATE);
		}
		// Returns defVal when the key has never been saved.
		return prefs.getInt(key, defVal);
	}

	public static boolean getBoolean(Context context, String key, boolean defVal) {
		if (prefs == null) {
			prefs = context.getSharedPreferences("config", Context.MODE_PRIVATE);
		}
		return prefs.getBoolean(key, defVal);
	}
}
