/*
 * Every accessor opens the same private app_settings file through MainApp.appContext, so that
 * context must be set before any call here. Writes use apply, which updates memory at once and
 * writes to disk in the background. The PIN credentials live in four keys that are saved and
 * removed together, with an encryption version stamped on each save. initDefaults seeds the retry
 * count and the organic-install flag.
 */
package com.garmetor.liteforex.support;

import android.content.Context;
import android.content.SharedPreferences;

import com.garmetor.liteforex.MainApp;
import com.garmetor.liteforex.models.TaggedValue;

/**
 * The app's settings, in its SharedPreferences.
 */
public class PrefsStore
{
	private static SharedPreferences prefs()
	{
		return MainApp.appContext.getSharedPreferences("app_settings", Context.MODE_PRIVATE);
	}

	/**
	 * Fills only absent keys, so calling it at every start keeps saved values; for example, a
	 * retry count already lowered to 3 stays 3.
	 */
	public static void initDefaults()
	{
		if(!prefs().contains("PIN_RETRY_COUNT"))
			putInt("PIN_RETRY_COUNT", 10);
		if(!prefs().contains("DEFAULT_APPSFLYER_ORGANIC_INSTALL"))
			putBoolean("DEFAULT_APPSFLYER_ORGANIC_INSTALL", true);
	}

	public static String getString(String key, String defValue)
	{
		return prefs().getString(key, defValue);
	}

	public static void putString(String key, String value)
	{
		prefs().edit().putString(key, value).apply();
	}

	public static boolean getBoolean(String key, boolean defValue)
	{
		return prefs().getBoolean(key, defValue);
	}

	public static void putBoolean(String key, boolean value)
	{
		prefs().edit().putBoolean(key, value).apply();
	}

	public static int getInt(String key, int defValue)
	{
		return prefs().getInt(key, defValue);
	}

	public static void putInt(String key, int value)
	{
		prefs().edit().putInt(key, value).apply();
	}

	/**
	 * The saved PIN credentials: flag tells whether they are saved, name and value hold the
	 * encrypted login and password.
	 */
	public static TaggedValue getPinCredentials()
	{
		return new TaggedValue(getBoolean("PIN_SAVED", false), getString("PIN_LOGIN", ""), getString("PIN_PASSWORD", ""));
	}

	public static void savePinCredentials(TaggedValue credentials)
	{
		// A single editor writes all four keys, so they are applied together. New saves are always
		// stamped as version 2.
		prefs().edit()
				.putBoolean("PIN_SAVED", credentials.flag)
				.putString("PIN_LOGIN", credentials.name)
				.putString("PIN_PASSWORD", credentials.value)
				.putInt("PIN_ENCRYPTION_VERSION", 2)
				.apply();
	}

	public static boolean isPinSet()
	{
		return getPinCredentials().flag;
	}

	/**
	 * PINs saved before versions were stored read as version 1.
	 */
	public static int getEncryptionVersion()
	{
		return getInt("PIN_ENCRYPTION_VERSION", 1);
	}

	public static void resetPin()
	{
		clearPinData(true);
	}

	/**
	 * Drops the saved PIN credentials; with resetRetries, the wrong-PIN count starts over too.
	 */
	public static void clearPinData(boolean resetRetries)
	{
		SharedPreferences.Editor editor = prefs().edit()
				.remove("PIN_SAVED")
				.remove("PIN_LOGIN")
				.remove("PIN_PASSWORD")
				.remove("PIN_ENCRYPTION_VERSION");
		// Puts back the same 10 that initDefaults seeds, so a reset starts the count over.
		if(resetRetries)
			editor.putInt("PIN_RETRY_COUNT", 10);
		editor.apply();
	}
}
