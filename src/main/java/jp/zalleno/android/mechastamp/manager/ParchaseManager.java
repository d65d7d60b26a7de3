/*
 * Keeps a record of purchased packages in a private SharedPreferences file named "parchase", with
 * one entry per package id whose value is the purchase time in milliseconds, stored as a string.
 * getInstance creates one shared instance lazily and opens the file on first use. regist writes an
 * entry and then notifies the registered listeners with a Parchase carrying the same timestamp.
 * get, getList and count read the entries back, and getList sorts them with TimestampComparator.
 */
package jp.zalleno.android.mechastamp.manager;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import jp.zalleno.android.mechastamp.entity.Parchase;

public class ParchaseManager {

	/**
	 * The shared instance keeps the Context from the first getInstance call and uses it for every
	 * later file access.
	 */
	private static ParchaseManager mInstance;

	private static final String PREF_KEY = "parchase";
	private SharedPreferences mPref;
	private Context mContext;
	private ArrayList<PreferenceChangeListener> mChangeListeners;
	private long mLastModified;

	public static ParchaseManager getInstance(Context context) {

		if (mInstance == null) {
			mInstance = new ParchaseManager(context);
		}
		// Runs on every call, but the preferences file is opened only once because mPref stays set
		// afterwards.
		mInstance.initPreferences();

		return mInstance;
	}

	private void initPreferences() {

		if (mPref == null) {
			mPref = mContext.getSharedPreferences(PREF_KEY, Context.MODE_PRIVATE);
		}
	}

	private ParchaseManager(Context context) {

		mContext = context;
	}

	public void addChangeListener(PreferenceChangeListener listener) {

		if (mChangeListeners == null) {
			mChangeListeners = new ArrayList<PreferenceChangeListener>();
		}

		mChangeListeners.add(listener);
	}
	/**
	 * commit writes the time before any listener runs, and a second call with the same packageId
	 * overwrites the earlier time. p.timestamp is set only when listeners exist, and they are
	 * called in the order they were added.
	 */
	public void regist(Parchase p) {

		long timestamp = System.currentTimeMillis();

		SharedPreferences.Editor editor = mPref.edit();
		editor.putString(p.packageId, String.valueOf(timestamp));

		editor.commit();

		if (mChangeListeners != null) {
			p.timestamp = timestamp;
			int size = mChangeListeners.size();
			for (int i = 0; i < size; i++) {
				mChangeListeners.get(i).onChanged(p);
			}
		}
	}
	/**
	 * Each key is one distinct package id, so the map size is the number of purchases recorded.
	 */
	public int count() {

		Map<String, ?> map = mPref.getAll();
		if (map == null || map.isEmpty()) {
			return 0;
		} else {
			return map.size();
		}
	}
	/**
	 * Returns null when packageId has no entry; otherwise the stored string, such as
	 * "1400000000000", is parsed back into the long timestamp.
	 */
	public Parchase get(String packageId) {

		Parchase p = null;
		String timeStamp = mPref.getString(packageId, null);
		if (timeStamp != null) {
			p = new Parchase();
			p.packageId = packageId;
			p.timestamp = Long.valueOf(timeStamp);
		}
		return p;
	}
	public ArrayList<Parchase> getList() {

		Map<String, ?> mapParchase = mPref.getAll();

		List<Parchase> parchases = new ArrayList<Parchase>(mapParchase.size());

		if (mapParchase == null || mapParchase.isEmpty()) {
			return (ArrayList<Parchase>) parchases;
		}

		Iterator<? extends Map.Entry<String, ?>> it = mapParchase.entrySet().iterator();
		while (it.hasNext()) {
			Map.Entry<String, ?> map = it.next();

			String key = map.getKey();
			// The cast holds for entries written by regist, which stores only strings.
			String value = (String) map.getValue();

			Parchase p = new Parchase();
			p.timestamp = Long.valueOf(value);
			p.packageId = key;

			parchases.add(p);
		}

		// 時刻順でソート
		Collections.sort(parchases, new TimestampComparator());

		return (ArrayList<Parchase>) parchases;
	}

	/**
	 * Removes every purchase entry without notifying listeners.
	 */
	public void clearAll() {

		SharedPreferences.Editor editor = mPref.edit();
		editor.clear();
		editor.commit();
	}
}
