package jp.zalleno.android.mechastamp.billing;

/**
 * Stand-in for a product's store listing. The stand-in store lists none.
 */
public class SkuDetails {

	public String getPrice() {
		return null;
	}
}
