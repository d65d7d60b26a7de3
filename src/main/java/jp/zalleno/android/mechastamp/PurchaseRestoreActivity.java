/*
 * Restores earlier in-app purchases: on create it connects to Google Play billing through
 * IabHelper, shows a non-cancelable spinner, and once setup succeeds queries the owned-items
 * inventory. The inventory listener checks each paid package in the local database against that
 * inventory, records a Parchase row for each one owned, then hides the spinner, shows a toast with
 * the outcome and finishes. onActivityResult forwards results to the helper, and onDestroy
 * disposes of it.
 */
package jp.zalleno.android.mechastamp;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import java.util.ArrayList;

import jp.zalleno.android.mechastamp.billing.IabHelper;
import jp.zalleno.android.mechastamp.billing.IabResult;
import jp.zalleno.android.mechastamp.billing.Inventory;
import jp.zalleno.android.mechastamp.billing.Purchase;
import jp.zalleno.android.mechastamp.billing.Security;
import jp.zalleno.android.mechastamp.dao.PackageDAO;
import jp.zalleno.android.mechastamp.entity.Package;
import jp.zalleno.android.mechastamp.entity.Parchase;
import jp.zalleno.android.mechastamp.manager.ParchaseManager;

/**
 * すでに購入したものの復元を扱うActivityクラス。
 *
 */
public class PurchaseRestoreActivity extends ParentActivity {

	/** iabhelper */
	private IabHelper mHelper;

	/** 復元中表示用ダイアログ */
	private ProgressDialog mProgressDialog;

	/** 在庫取得完了リスナ */
	IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener(){
		@Override
		public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
			// On a failed query nothing is written and the activity stays open with the spinner
			// hidden.
			if (result.isFailure()) {
				Toast.makeText(getApplicationContext(), "購入情報の取得に失敗しました。しばらく経ってから再度リトライして下さい。", Toast.LENGTH_SHORT).show();
				setWaitScreen(false);
				return;
			}
			
			ArrayList<Package>packages = PackageDAO.selectAll(getApplicationContext());
			ArrayList<Purchase> purchases = new ArrayList<Purchase>();
			for (int i =0; i < packages.size(); i++) {
				Package p_package = packages.get(i);
				// Free packages are skipped; a paid package counts as restored when the inventory
				// holds a purchase for the SKU stored in its purchase field.
				if (p_package.isPayment==false) continue;
				if(inventory.hasPurchase(p_package.purchase)){
					//購入済みならDBに購入データを保存する
					Parchase parchase = new Parchase();
					parchase.packageId = p_package.id;
					ParchaseManager.getInstance(getApplicationContext()).regist(parchase);	
					purchases.add(inventory.getPurchase(p_package.purchase));
				}
			}
			setWaitScreen(false);
			// The toast only tells whether at least one package matched; the purchases list is
			// used just for that count.
			Toast.makeText(getApplicationContext(),	purchases.size()>0 ? "復元が完了しました。": "購入情報はありませんでした。", Toast.LENGTH_SHORT).show();
			finish();
			return;
		}
	};
	/**
	 * Activityが生成される際に一度のみ呼ばれるメソッド
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// 親Activityの同メソッド実行
		super.onCreate(savedInstanceState);

		// ---- 課金コード部分 開始 ---- //
		// セットアップ
		mHelper = new IabHelper(this, Security.base64PubKey(getApplicationContext()));
		
		// GOOGLE PLAY サービスに接続する際の処理
		mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
			
			@Override
			public void onIabSetupFinished(IabResult result) {
				if (result.isSuccess()) {
					// The inventory query starts only after a successful setup, and its result
					// goes to the listener field above.
					mHelper.queryInventoryAsync(mGotInventoryListener);
				}
			}
		});
		// ---- 課金コード部分 終了 ---- //
		setWaitScreen(true);
	}	
	
	// ProgressDialogの表示/非表示を切り替えます。
	private void setWaitScreen(boolean set) {
		// The dialog is built once and reused, and the isShowing checks make repeated show or hide
		// calls harmless.
		if (mProgressDialog == null) {
			mProgressDialog = new ProgressDialog(this);
			mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			mProgressDialog.setMessage("復元中...");
			mProgressDialog.setCancelable(false);
		}

		if (set) {
			if (!mProgressDialog.isShowing()) mProgressDialog.show();
		} else {
			if (mProgressDialog.isShowing()) mProgressDialog.dismiss();
		}
	}	
	
	/**
	 * Activityが消される際に一度のみ呼ばれるメソッド
	 */
	@Override
	protected void onDestroy() {
		// 親Activityの同メソッド実行
		super.onDestroy();
		if (mHelper != null) mHelper.dispose();
		// Nulling the helper makes a late onActivityResult return early instead of using a
		// disposed helper.
		mHelper = null;
	}
	
	@Override
	protected void loadView() {}

	/**
     * {@inheritDoc}
     * 他の画面から処理が戻ってきた時の処理。
     */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		Log.d(this.getClass().getSimpleName(), "onActivityResult(" + requestCode + "," + resultCode + "," + data);
		// Results the helper does not consume fall through to the default Activity handling.
		if (mHelper == null) return;
		// Pass on the activity result to the helper for handling
		if (!mHelper.handleActivityResult(requestCode, resultCode, data)) {
			// not handled, so handle it ourselves (here's where you'd
			// perform any handling of activity results not related to in-app
			// billing...
			super.onActivityResult(requestCode, resultCode, data);
		}
	}
	
	@Override
	public void onClickBack(View view) {
		this.finish();
	}
	
	@Override
	public void onClickNext(View view) {}
}
