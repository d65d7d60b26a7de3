package jp.zalleno.android.mechastamp.billing;

import android.content.Context;

/**
 * Stand-in for the billing key holder. No key is made here, and the stand-in billing checks none.
 */
public class Security {

	public static String base64PubKey(Context context) {
		return null;
	}
}
