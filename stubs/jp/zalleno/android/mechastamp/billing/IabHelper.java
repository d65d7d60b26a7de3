package jp.zalleno.android.mechastamp.billing;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Stand-in for the in-app billing helper: there is no store here. Setup succeeds, an inventory
 * holds a purchase only for a SKU in OWNED_SKUS (empty unless a test fills it), and every
 * purchase flow fails. Results arrive on the main thread, as the helper's callbacks do.
 */
public class IabHelper {

	public static final int BILLING_RESPONSE_RESULT_OK = 0;
	public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;
	public static final int BILLING_RESPONSE_RESULT_ITEM_UNAVAILABLE = 4;
	public static final int BILLING_RESPONSE_RESULT_DEVELOPER_ERROR = 5;
	public static final int BILLING_RESPONSE_RESULT_ERROR = 6;
	public static final int BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED = 7;

	/** The SKUs the user owns: none, unless a test adds one. */
	public static final Set<String> OWNED_SKUS = new HashSet<String>();

	public interface OnIabSetupFinishedListener {
		void onIabSetupFinished(IabResult result);
	}

	public interface QueryInventoryFinishedListener {
		void onQueryInventoryFinished(IabResult result, Inventory inventory);
	}

	public interface OnIabPurchaseFinishedListener {
		void onIabPurchaseFinished(IabResult result, Purchase purchase);
	}

	private final Handler mHandler = new Handler(Looper.getMainLooper());
	private boolean mDisposed;

	public IabHelper(Context context, String base64PublicKey) {
	}

	public void startSetup(final OnIabSetupFinishedListener listener) {
		deliver(new Runnable() {
			public void run() {
				listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_OK));
			}
		});
	}

	public void queryInventoryAsync(QueryInventoryFinishedListener listener) {
		queryInventoryAsync(false, null, listener);
	}

	public void queryInventoryAsync(boolean querySkuDetails, List<String> moreSkus,
			final QueryInventoryFinishedListener listener) {
		final Inventory inventory = new Inventory();
		for (String sku : OWNED_SKUS) {
			inventory.addPurchase(new Purchase(sku));
		}
		deliver(new Runnable() {
			public void run() {
				listener.onQueryInventoryFinished(new IabResult(BILLING_RESPONSE_RESULT_OK), inventory);
			}
		});
	}

	public void launchPurchaseFlow(Activity activity, String sku, int requestCode,
			final OnIabPurchaseFinishedListener listener) {
		final int response = OWNED_SKUS.contains(sku)
				? BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED
				: BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE;
		deliver(new Runnable() {
			public void run() {
				listener.onIabPurchaseFinished(new IabResult(response), null);
			}
		});
	}

	/** No purchase flow starts an activity here, so no result belongs to billing. */
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		return false;
	}

	public void dispose() {
		mDisposed = true;
	}

	/** A disposed helper delivers nothing more. */
	private void deliver(final Runnable callback) {
		mHandler.post(new Runnable() {
			public void run() {
				if (!mDisposed) callback.run();
			}
		});
	}
}
