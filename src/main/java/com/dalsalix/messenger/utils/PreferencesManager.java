/*
 * Wraps the private SharedPreferences file "sp4ime" behind an eagerly created singleton holding
 * the application context. Each put opens the file, writes one key, and calls commit, which writes
 * synchronously and returns whether the write succeeded. Each get returns the stored value, or the
 * supplied default when the key is absent.
 */
package com.dalsalix.messenger.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.dalsalix.messenger.AppGlobals;

@Deprecated
public class PreferencesManager
{
	/**
	 * Built when the class loads, from AppGlobals.appContext; if that is still null then, every
	 * later call fails with a NullPointerException at getSharedPreferences.
	 */
	private static PreferencesManager instance_ = new PreferencesManager(AppGlobals.appContext);

	private Context context_ = null;

	private PreferencesManager(Context context)
	{
		this.context_ = context;
	}

	public static PreferencesManager getInstance()
	{
		return instance_;
	}

	public boolean putInt(String key, int value)
	{
		boolean result = false;
		SharedPreferences sp = context_.getSharedPreferences("sp4ime", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sp.edit();
		editor.putInt(key, value);
		// commit writes to disk before returning and yields false if the write fails.
		result = editor.commit();
		return result;
	}

	public int getInt(String key, int value)
	{
		SharedPreferences sp = context_.getSharedPreferences("sp4ime", Context.MODE_PRIVATE);
		// The value parameter doubles as the default returned for a missing key; a key stored
		// under another type makes SharedPreferences throw ClassCastException.
		value = sp.getInt(key, value);
		return value;
	}

	public boolean putLong(String key, long value)
	{
		boolean result = false;
		SharedPreferences sp = context_.getSharedPreferences("sp4ime", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sp.edit();
		editor.putLong(key, value);
		result = editor.commit();
		return result;
	}

	public long getLong(String key, long value)
	{
		SharedPreferences sp = context_.getSharedPreferences("sp4ime", Context.MODE_PRIVATE);
		value = sp.getLong(key, value);
		return value;
	}

	public boolean putString(String key, String value)
	{
		boolean result = false;
		SharedPreferences sp = context_.getSharedPreferences("sp4ime", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sp.edit();
		result = editor.putString(key, value).commit();
		return result;
	}

	public String getString(String key, String value)
	{
		SharedPreferences sp = context_.getSharedPreferences("sp4ime", Context.MODE_PRIVATE);
		value = sp.getString(key, value);
		return value;
	}

	public boolean putBoolean(String key, boolean value)
	{
		boolean result = false;
		SharedPreferences sp = context_.getSharedPreferences("sp4ime", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sp.edit();
		editor.putBoolean(key, value);
		result = editor.commit();
		return result;
	}

	public boolean getBoolean(String key, boolean value)
	{
		SharedPreferences sp = context_.getSharedPreferences("sp4ime", Context.MODE_PRIVATE);
		value = sp.getBoolean(key, value);
		return value;
	}
}
