/*
 * Static access to the "Setting" shared preferences, with the chosen language cached in memory.
 * initSetting must run before any other method here, since they all use mSetting. Only the first
 * call loads anything. Writes use commit, so they are stored before the method returns.
 */
package com.ixmera.taxi.pass;

import android.content.Context;
import android.content.SharedPreferences;

public class MyPreference {
	private static final String PRE_NAME = "Setting";
	public static final String PRE_LANGUAGE = "Language";// 语言
	public static final String PRE_SERVERS = "Servers";// 服务器列表, 逗号分隔
	
	public static final String LANG_EN = "en";
	public static final String LANG_HK = "zh_hk";
	
	private static SharedPreferences mSetting;
	/**
	 * Loaded once in initSetting and changed only by setLanguage.
	 */
	private static String mLanguage;
	public static void initSetting(Context context) {
		if (mSetting == null) {
			mSetting = context.getSharedPreferences(PRE_NAME, Context.MODE_PRIVATE);
			mLanguage = getString(PRE_LANGUAGE, null);
		}
	}
	
	public static String getString(String key, String defValue) {
		return mSetting.getString(key, defValue);
	}
	
	public static void putString(String key, String value) {
		SharedPreferences.Editor edit = mSetting.edit();
		edit.putString(key, value);
		edit.commit();
	}
	
	public static int getInt(String key, int defValue) {
		return mSetting.getInt(key, defValue);
	}
	
	public static void putInt(String key, int value) {
		SharedPreferences.Editor edit = mSetting.edit();
		edit.putInt(key, value);
		edit.commit();
	}
	
	/**
	 * @return 语言
	 */
	public static String getLanguage() {
		return mLanguage;
	}
	
	/**
	 * @param language 语言
	 * @return 是否需要切换
	 */
	public static boolean setLanguage(String language) {
		// language must not be null. The same value as the cached one returns false and skips the
		// write. If no language was ever stored, any value returns true.
		if (language.equals(mLanguage)) {
			return false;
		}
		putString(PRE_LANGUAGE, language);
		mLanguage = language;
		return true;
	}

	
}
