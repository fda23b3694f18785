/*
 * Reads and writes key-value settings in one private SharedPreferences file, CheckmePrefersBase,
 * which every method here opens by name, so they all share one store. Writes go through a type
 * dispatch and commit synchronously. String reads map a missing key to null. clearUpdateFlags
 * removes the markers that AppUtil.isOutdated checks, and the app status is a single string key.
 */
package com.alnovik.checkme.util;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

public class PrefsHelper
{
	

	public static SharedPreferences getPreferences(Activity activity)
	{
		// Stays null if the activity is null, because the resulting NullPointerException is logged
		// rather than thrown.
		SharedPreferences prefs = null;
		try
		{
			prefs = activity.getSharedPreferences("CheckmePrefersBase", Context.MODE_PRIVATE);
		}
		catch (NullPointerException exe)
		{
			LogUtil.logError("Error caused at  TelaSketchUtin loadPreferences method>======>" + exe);
		}
		return prefs;
	}
	
	
	/**
	 * 這個函數讓 preference 只要有值就取用其值,沒有值才回傳null
	 * @param context
	 * @param key
	 * @return
	 */
	public static String getPreference(Context context, String key)
	{
		String settingValue = null;
		try
		{
			SharedPreferences setting = context.getSharedPreferences("CheckmePrefersBase", Context.MODE_PRIVATE);
			// The sentinel default turns a missing key into null. A stored value equal to the
			// sentinel also reads back as null.
			String result = setting.getString(key, "@empty@");
			if (result.equals("@empty@") == false)
			{
				settingValue = result;
			}
		}
		catch (NullPointerException exe)
		{
			LogUtil.logError("Error caused at  TelaSketchUtin loadPreferences method>======>" + exe);
		}
		return settingValue;
    }
	
	
	public static void removePreference(Context context, String key)
	{
		SharedPreferences settings = context.getSharedPreferences("CheckmePrefersBase", Context.MODE_PRIVATE);

		// Skips opening an editor when the key is absent.
		if (settings.contains(key))
		{
			SharedPreferences.Editor edit = settings.edit();
			edit.remove(key);
			// commit writes synchronously before returning.
			edit.commit();
		}
	}
	
	public static void clearUpdateFlags(Context context)
	{
		// Once CHECKME_UPDATED is gone, AppUtil.isOutdated reports true for every key until the
		// flag is saved again.
		PrefsHelper.removePreference(context, "CHECKME_UPDATED");
		PrefsHelper.removePreference(context, "GIFT_UPDATED");
	}

	/**
	 * 把项目中设定资讯记录置SharePreference内,
	 * @param obj 直接入Object,函数判断型态,使用不同的Preference push
	 * @see ( Editor .put ) function 
	 */
	public static void savePreference(Context context, String key, Object obj)
	{
		if (context != null)
		{
			// Uses the application context, so every caller reaches the same store.
			SharedPreferences settings = context.getApplicationContext().getSharedPreferences("CheckmePrefersBase", Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = settings.edit();
			
			// A value of any other type, including null, writes nothing, though commit still runs.
			if (obj instanceof Boolean)
			{
				editor.putBoolean(key, ((Boolean) obj).booleanValue());
			}
			else if (obj instanceof Float)
			{
				editor.putFloat(key, ((Float) obj).floatValue());
			}
			else if (obj instanceof Integer)
			{
				editor.putInt(key, ((Integer) obj).intValue());
			}
			else if (obj instanceof Long)
			{
				editor.putLong(key, ((Long) obj).longValue());
			}
			else if (obj instanceof String)
			{
				editor.putString(key, ((String) obj));
			}
			editor.commit();
		}
		else
		{
			// if context null, show err msg
			LogUtil.logError("PreferenceHelper err -  savePreferences context null");
		}
	}

	public static String getAppStatus(Context context)
    {
	    return getPreference(context, "APP_STATUS");
    }
	
	public static void saveAppStatus(Context context, String status)
    {
		savePreference(context, "APP_STATUS", status);
    }
}
