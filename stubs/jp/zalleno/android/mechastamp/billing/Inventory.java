package jp.zalleno.android.mechastamp.billing;

import java.util.HashMap;

/**
 * Stand-in for the billing inventory: the purchases the user owns. With no store there are no
 * SKU details, so getSkuDetails gives none.
 */
public class Inventory {

	private final HashMap<String, Purchase> mPurchases = new HashMap<String, Purchase>();

	void addPurchase(Purchase purchase) {
		mPurchases.put(purchase.getSku(), purchase);
	}

	public boolean hasPurchase(String sku) {
		return mPurchases.containsKey(sku);
	}

	public Purchase getPurchase(String sku) {
		return mPurchases.get(sku);
	}

	public SkuDetails getSkuDetails(String sku) {
		return null;
	}
}
