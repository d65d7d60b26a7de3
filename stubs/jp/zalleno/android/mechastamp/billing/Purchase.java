package jp.zalleno.android.mechastamp.billing;

/**
 * Stand-in for one owned purchase.
 */
public class Purchase {

	private final String mSku;

	public Purchase(String sku) {
		mSku = sku;
	}

	public String getSku() {
		return mSku;
	}
}
