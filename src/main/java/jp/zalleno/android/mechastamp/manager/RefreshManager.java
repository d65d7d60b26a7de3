/*
 * Flags class names in a private "refresh" SharedPreferences file. regist stores the current time
 * under a name, isRefresh reports whether that name has an entry, and remove deletes it, so a flag
 * stays set until it is removed. mPref is opened on the first call with whatever context is given
 * and is then reused.
 */
package jp.zalleno.android.mechastamp.manager;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Map;

/**
 * 特定画面直前にリロードする必要があるかを判断するマネージャ
 */
public class RefreshManager {

	static SharedPreferences mPref;
	static SharedPreferences.Editor mEditor;

	private static final String PREF_KEY = "refresh";

	public static void regist(Context context, String className) {

		if (mPref == null) {
			mPref = context.getSharedPreferences(PREF_KEY, Context.MODE_PRIVATE);
		}
		mEditor = mPref.edit();
		mEditor.putString(className, String.valueOf(System.currentTimeMillis()));
		mEditor.commit();
	}

	public static boolean isRefresh(Context context, String className) {

		if (mPref == null) {
			mPref = context.getSharedPreferences(PREF_KEY, Context.MODE_PRIVATE);
		}

		Map<String, ?> map = mPref.getAll();
		// Only the presence of the key matters; the stored time is never read.
		if (map.containsKey(className)) {
			return true;
		}
		return false;
	}

	public static void remove(Context context, String className) {

		if (mPref == null) {
			mPref = context.getSharedPreferences(PREF_KEY, Context.MODE_PRIVATE);
		}
		mEditor = mPref.edit();
		mEditor.remove(className);
		mEditor.commit();
	}
}
