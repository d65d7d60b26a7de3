/*
 * Keeps a history of paths in a private SharedPreferences file: each path is a key and its value
 * is the time of the last registration in milliseconds, stored as a string. getHistory rebuilds
 * History objects from all entries and sorts them with TimestampComparator. Writes notify the
 * listeners, and clearAll passes null. After loading, a caller calls sync to record the file's
 * modification time; isChanged later reports whether the file was rewritten since then.
 */
package jp.zalleno.android.mechastamp.manager;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.Map;

import jp.zalleno.android.mechastamp.entity.History;

public class HistoryManager {
	private static final String PREF_KEY = "history";

	private static HistoryManager mInstance;
	/**
	 * Only the first context is kept; each call opens the preferences once if they are not open
	 * yet.
	 */
	public static HistoryManager getInstance(Context context) {
		if (mInstance == null) {
			mInstance = new HistoryManager(context);
		}
		mInstance.initPreferences();
		return mInstance;
	}

	private Context mContext;
	private SharedPreferences mPref;
	private HistoryManager(Context context) {
		mContext = context;
	}


	public void registToHistory(History his) {
		long millis = System.currentTimeMillis();
		SharedPreferences.Editor edit = mPref.edit();
		// Using the path as key means a repeated entry only moves its time forward instead of
		// adding a second row.
		edit.putString(his.path, String.valueOf(millis));
		edit.commit();
		if (mChangeListeners != null) {
			// The time is set on his only when someone is listening, right before notification.
			his.timestamp = millis;
			for (int i=0, size=mChangeListeners.size(); i<size; i++) {
				mChangeListeners.get(i).onChanged(his);
			}
		}
	}

	public void registList(ArrayList<History> hList) {
	    History his = null;
		long millis = System.currentTimeMillis();
		SharedPreferences.Editor edit = mPref.edit();
		for (int i=0, size=hList.size(); i<size; i++) {
			his = hList.get(i);
			// Every entry in one batch gets the same timestamp. The listeners are told once, with
			// the last item of the list, and not at all for an empty list.
			edit.putString(his.path, String.valueOf(millis));
		}
		edit.commit();
		if (mChangeListeners != null && his != null) {
			his.timestamp = millis;
			for (int i=0, size=mChangeListeners.size(); i<size; i++) {
				mChangeListeners.get(i).onChanged(his);
			}
		}
	}

	private void initPreferences() {
		if (mPref == null) {
			mPref = mContext.getSharedPreferences(PREF_KEY, Context.MODE_PRIVATE);
		}
	}

	private ArrayList<PreferenceChangeListener> mChangeListeners;
	public void addChangeListener(PreferenceChangeListener l) {
		if (mChangeListeners == null) {
			mChangeListeners = new ArrayList<PreferenceChangeListener>();
		}
		mChangeListeners.add(l);
	}
	public void removeChangeListener(PreferenceChangeListener l) {
		if (mChangeListeners != null) {
			mChangeListeners.remove(l);
		}
	}


	public int getHistoryCount() {
		Map<String, ?> mapHis = mPref.getAll();
		int hisCount = 0;
		if (mapHis != null && mapHis.isEmpty() == false) {
			hisCount = mapHis.size();
		}
		return hisCount;
	}

	public boolean isChanged() {
		long timestamp = getTimestamp(mContext);
		// Timestamp 0 means the file is absent, and that is always reported as changed, even after
		// sync.
		return timestamp == 0l || mLastModified != timestamp;
	}


	public ArrayList<History> getHistory() {
		Map<String, ?> mapHis = mPref.getAll();
		ArrayList<History> hList = new ArrayList<History>(mapHis.size());
		if (mapHis != null && mapHis.isEmpty() == false) {
			Iterator<?> it = mapHis.entrySet().iterator();
			Map.Entry entry = null;
			String key = null;
			String value = null;
			History his = null;
			while (it.hasNext()) {
				entry = (Map.Entry<?, ?>) it.next();
				key = (String) entry.getKey(); // path of history
				value = (String) entry.getValue(); // registered time
				his = new History();
				// Values are millisecond times written by this class through String.valueOf, so
				// Long.valueOf reads them back unchanged.
				his.timestamp = Long.valueOf(value);
				his.path = key;
				hList.add(his);
			}
	
			Collections.sort(hList, new TimestampComparator());
		}
        return hList;
	}

	public void clearAll() {
		SharedPreferences.Editor edit = mPref.edit();
		edit.clear();
		edit.commit();
		if (mChangeListeners != null) {
			for (int i=0, size=mChangeListeners.size(); i<size; i++) {
				mChangeListeners.get(i).onChanged(null);
			}
		}
	}
	
	private long mLastModified;
	public void sync() {
		mLastModified = getTimestamp(mContext);
	}
	private static long getTimestamp(Context context) {
		long timestamp = 0l; 
		// Looks up the preference XML under the app's data directory and returns its modification
		// time, or 0 when it does not exist yet.
		File file = new File("/data/data/" + context.getPackageName() + "/shared_prefs/" + PREF_KEY + ".xml");
		if (file.exists() && file.isDirectory() == false) {
			timestamp = file.lastModified();
		}
		return timestamp;
	}
}
