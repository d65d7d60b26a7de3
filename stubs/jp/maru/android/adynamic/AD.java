package jp.maru.android.adynamic;

import android.app.Activity;
import android.view.View;

/**
 * Stand-in for the banner ad. There is no ad network here: it fetches nothing, and its view is
 * empty.
 */
public class AD {

	public static String ADPROVIDER_URL;

	private View mView;

	public AD(Activity activity) {
		mView = new View(activity);
	}

	public View getADView() {
		return mView;
	}

	public void destroy() {
		mView = null;
	}
}
