/*
 * Stores favorite paths in a private SharedPreferences file, one key per path, with the
 * registration time in milliseconds as a string value, and reads them back as a sorted list of
 * Favorite objects. Writes notify the registered listeners, and clearAll passes them null. sync
 * records the modification time of the preference file and isChanged compares the current time
 * against it, so a caller syncs after loading and later asks isChanged whether the file was
 * rewritten.
 */
package jp.zalleno.android.mechastamp.manager;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.Map;

import jp.zalleno.android.mechastamp.entity.Favorite;

public class FavoriteManager {
	private static final String PREF_KEY = "favorite";

	private static FavoriteManager mInstance;
	/**
	 * The first context passed creates the singleton and is kept; later calls only make sure the
	 * preferences are open.
	 */
	public static FavoriteManager getInstance(Context context) {
		if (mInstance == null) {
			mInstance = new FavoriteManager(context);
		}
		mInstance.initPreferences();
		return mInstance;
	}

	private Context mContext;
	private SharedPreferences mPref;
	private FavoriteManager(Context context) {
		mContext = context;
	}


	public void registToFavorite(Favorite fav) {
		long millis = System.currentTimeMillis();
		SharedPreferences.Editor edit = mPref.edit();
		// Registering a path that is already stored overwrites its time, so duplicates do not
		// raise the count.
		edit.putString(fav.path, String.valueOf(millis));
		edit.commit();
		if (mChangeListeners != null) {
			// fav gets the stored time only when listeners exist, just before they receive it.
			fav.timestamp = millis;
			for (int i=0, size=mChangeListeners.size(); i<size; i++) {
				mChangeListeners.get(i).onChanged(fav);
			}
		}
	}

	public void registList(ArrayList<Favorite> fList) {
		long millis = System.currentTimeMillis();
		SharedPreferences.Editor edit = mPref.edit();

	    Favorite fav = null;
		for (int i=0, size=fList.size(); i<size; i++) {
			fav = fList.get(i);
			// Every entry in one batch gets the same timestamp. The listeners are told once, with
			// the last item of the list, and not at all for an empty list.
			edit.putString(fav.path, String.valueOf(millis));
		}
		edit.commit();

		if (mChangeListeners != null && fav != null) {
			fav.timestamp = millis;
			for (int i=0, size=mChangeListeners.size(); i<size; i++) {
				mChangeListeners.get(i).onChanged(fav);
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

	public int getFavoriteCount() {
		Map<String, ?> mapFav = mPref.getAll();
		int favCount = 0;
		if (mapFav != null && mapFav.isEmpty() == false) {
			favCount = mapFav.size();
		}
		return favCount;
	}

	public boolean isChanged() {
		long timestamp = getTimestamp(mContext);
		// A missing file gives timestamp 0, which counts as changed even right after sync.
		return timestamp == 0l || mLastModified != timestamp;
	}

	public ArrayList<Favorite> getFavorite() {
		Map<String, ?> mapFav = mPref.getAll();
		ArrayList<Favorite> fList = new ArrayList<Favorite>(mapFav.size());
		if (mapFav != null && mapFav.isEmpty() == false) {
			Iterator<?> it = mapFav.entrySet().iterator();
			Map.Entry entry = null;
			String key = null;
			String value = null;
			Favorite fav = null;
			while (it.hasNext()) {
				entry = (Map.Entry<?, ?>) it.next();
				key = (String) entry.getKey(); // path of favorite
				value = (String) entry.getValue(); // registered time
				fav = new Favorite();
				// Every value this class writes is String.valueOf a millisecond time, so parsing
				// as long matches what registToFavorite and registList stored.
				fav.timestamp = Long.valueOf(value);
				fav.path = key;
				fList.add(fav);
			}
	
			Collections.sort(fList, new TimestampComparator());
		}
        return fList;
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
		// Reads the modification time of the preference XML in the app's data directory; it is 0
		// when the file does not exist, as before the first commit.
		File file = new File("/data/data/" + context.getPackageName() + "/shared_prefs/" + PREF_KEY + ".xml");
		if (file.exists() && file.isDirectory() == false) {
			timestamp = file.lastModified();
		}
		return timestamp;
	}
}
