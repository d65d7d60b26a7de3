package jp.maru.android.adynamic;

import android.app.Activity;
import android.view.View;
import android.widget.FrameLayout;

/**
 * Stand-in for the banner ad. There is no ad network here: it fetches nothing, and its view is
 * empty.
 */
public class AD {

	public static String ADPROVIDER_URL;

	private View mView;

	public AD(Activity activity) {
		// An empty layout takes no room, where a plain View would fill what its parent offers.
		mView = new FrameLayout(activity);
	}

	public View getADView() {
		return mView;
	}

	public void destroy() {
		mView = null;
	}
}
