package jp.maru.mrd;

import android.content.Context;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Stand-in for the icon-ad loader. There is no ad network here: each load tells every handler
 * that loading failed, and the cells stay empty.
 */
public class IconLoader<T> {

	private final LinkedHashMap<T, IconHandler<T>> mHandlers = new LinkedHashMap<T, IconHandler<T>>();
	private int mRefreshInterval;

	public IconLoader(String mediaCode, Context context) {
	}

	public void putIconHandler(T identifier, IconHandler<T> handler) {
		mHandlers.put(identifier, handler);
	}

	public void setRefreshInterval(int seconds) {
		mRefreshInterval = seconds;
	}

	public void startLoading() {
		for (Map.Entry<T, IconHandler<T>> entry : mHandlers.entrySet()) {
			entry.getValue().iconLoaderDidFailToLoad(this, entry.getKey());
		}
	}

	public void stopLoading() {
	}
}
