/*
 * Shows one stamp package as a grid with its name, company, stamp count and a price area, and lets
 * the user save every stamp to SD storage or buy the package through in-app billing. onCreate
 * loads the package by the id from the intent and checks the stored purchase record and the API
 * level to decide whether to start a billing query. loadView then builds the screen, and updateUi
 * sets the price text, button image and clickability from mIsPayment, mIsParchased and
 * mIsThisProductInable. The billing listeners change those flags, store purchases through
 * ParchaseManager and call updateUi again. When the activity is started with an intent action,
 * tapping a stamp returns its content URI to the caller instead of opening the option dialog.
 */
package jp.zalleno.android.mechastamp;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import java.io.File;
import java.util.ArrayList;

import jp.zalleno.android.mechastamp.billing.IabHelper;
import jp.zalleno.android.mechastamp.billing.IabResult;
import jp.zalleno.android.mechastamp.billing.Inventory;
import jp.zalleno.android.mechastamp.billing.Purchase;
import jp.zalleno.android.mechastamp.billing.Security;
import jp.zalleno.android.mechastamp.billing.SkuDetails;
import jp.zalleno.android.mechastamp.dao.PackageDAO;
import jp.zalleno.android.mechastamp.entity.History;
import jp.zalleno.android.mechastamp.entity.Parchase;
import jp.zalleno.android.mechastamp.entity.Stamp;
import jp.zalleno.android.mechastamp.manager.ContentsResolverManager;
import jp.zalleno.android.mechastamp.manager.DialogManager;
import jp.zalleno.android.mechastamp.manager.HistoryManager;
import jp.zalleno.android.mechastamp.manager.ParchaseManager;
import jp.zalleno.android.mechastamp.manager.SDManager;
import jp.zalleno.android.mechastamp.manager.StampManager;
import jp.zalleno.android.mechastamp.manager.TaskManager;
import jp.zalleno.android.mechastamp.view.BitmapView;
import jp.zalleno.android.mechastamp.view.MyGridView;
import jp.maru.android.adynamic.AD;

/**
 * Overrides the loadView, onClickBack and onClickNext hooks of ParentActivity.
 */
public class GridActivity extends ParentActivity {
	
	/**
	 * Intent extra key for the package id, which onCreate passes to PackageDAO.selectById.
	 */
	public static final String ES_SELECTED_ITEMID = "selectedItemId";
	
	// ユーザがこのパッケージを購入済みかどうか。
	private boolean mIsParchased;
	/**
	 * Copied from the package's isPayment in onCreate. When true it turns on the billing flow, the
	 * 8-stamp preview limit and the tap guard in the grid.
	 */
	private boolean mIsPayment;
	
	/**
	 * Starts false and is set true only by the inventory listener. While it is false for an
	 * unbought paid package, updateUi makes the button unclickable and onClickSaveOrParchase
	 * ignores taps.
	 */
	private boolean mIsThisProductInable;
	
	// The helper object
	private IabHelper mHelper;

	// Listener that's called when we finish querying the items and subscriptions we own
	IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
	   // Runs after queryInventoryAsync, started either from billing setup or from the
	   // already-owned purchase result. A failure shows a toast and leaves the flags unchanged.
	   public void onQueryInventoryFinished(IabResult result, Inventory inventory) {

	      if (result.isFailure()) {
	    	  Toast.makeText(getApplicationContext(), 
	    			  "スタンプ情報の取得に失敗しました。しばらく経ってから再度この画面を開いて下さい。", 
	    			  Toast.LENGTH_SHORT).show();
	    	  setWaitScreen(false);
	      }
	      else {
	    	  
	    	  // An owned SKU is stored locally, so later launches find it with ParchaseManager.get
	    	  // and skip the billing query.
	    	  if(inventory.hasPurchase(mPackagee.purchase)){
	    		  Parchase p = new Parchase();
	    	   	  p.packageId = mPackagee.id;
	    	   	  ParchaseManager.getInstance(getApplicationContext()).regist(p);
	    	   	 
	    	   	  // ユーザがこの商品を購入可能かどうかを設定。
	       	      mIsThisProductInable = true;
	    	   	  
	    	   	  // ユーザが購入しているかどうかを設定。
	      	      mIsParchased = true;
	    	      
	    	      // 画面更新。
	    	      SkuDetails skuDetails = null;
		          // Null is passed because the purchased branch of updateUi never reads SKU
		          // details. That branch reloads the grid with every stamp, replacing the 8-item
		          // preview.
		          updateUi(skuDetails);
		         
	    	  }
	    	  else {
	    		  // 詳細情報を取得。
	    		  SkuDetails skuDetails = inventory.getSkuDetails(mPackagee.purchase);
	    		  
	    		  // ユーザがこの商品を購入可能かどうかを設定。
	       	      mIsThisProductInable = true;
	       	      
	    		  // 画面更新。
	       	      updateUi(skuDetails);
	       	      
	       	      // プログレス消去
	    	      setWaitScreen(false);
	    	  }
	      }
	   }
	};
	
	IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener
	   = new IabHelper.OnIabPurchaseFinishedListener() {
	   // Called after the launchPurchaseFlow started in parchase. On failure only the listed
	   // response codes show a toast, and the wait screen is restored for every failure code.
	   public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
	      if (result.isFailure()) {
	         switch(result.getResponse()){
	         case IabHelper.BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE:
	         case IabHelper.BILLING_RESPONSE_RESULT_ITEM_UNAVAILABLE:
		     case IabHelper.BILLING_RESPONSE_RESULT_DEVELOPER_ERROR:
	         case IabHelper.BILLING_RESPONSE_RESULT_ERROR:
	        	 Toast.makeText(getApplicationContext(), 
		    			  "購入処理に失敗しました。しばらく経ってからリトライして下さい。", 
		    			  Toast.LENGTH_SHORT).show();
	        	 break;
	         // For an already-owned item the inventory is queried again, so mGotInventoryListener
	         // can record the purchase and switch the screen to purchased.
	         case IabHelper.BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED:
	        	 Toast.makeText(getApplicationContext(), 
		    			  "このスタンプは既に購入済みです。", 
		    			  Toast.LENGTH_SHORT).show();
        		
	        	 // 購入情報を再取得し、署名付きの購入情報が確認できた場合に購入済みとして登録する。
	        	 ArrayList<String> ownedSkuList = new ArrayList<String>(1);
	        	 ownedSkuList.add(mPackagee.purchase);
	        	 mHelper.queryInventoryAsync(true, ownedSkuList, mGotInventoryListener);
	        	 break;
	         }
    	  setWaitScreen(false);
	    	  
	    	  
	      } 
	      else if (purchase.getSku().equals(mPackagee.purchase)) {
	         // 購入済みの場合はViewの設定を  - > 購入済みに。
		     // お支払い済みの場合は、Viewの制御
	    	  Parchase p = new Parchase();
	    	  // Only a purchase whose SKU matches this package is recorded. It is stored locally,
	    	  // mIsParchased is set, and the screen switches to the purchased state.
	    	  p.packageId = mPackagee.id;
	    	  ParchaseManager parchaseManager = ParchaseManager.getInstance(getApplicationContext());
	    	  parchaseManager.regist(p);
	    	  
	    	  // ユーザが購入しているかどうかを設定。
	      	  mIsParchased = true;
	    	  
	    	  // 画面更新。
	    	  SkuDetails skuDetails = null;
	          updateUi(skuDetails);
	          setWaitScreen(false);
	      }
	   }
	};
 	
	/**
	 * Loaded in onCreate from mItemId. Its purchase field is the SKU used in every billing call,
	 * and its id keys the local purchase record.
	 */
	private jp.zalleno.android.mechastamp.entity.Package mPackagee;

	/**
	 * Also used by save(), which reloads the package by this id inside its task.
	 */
	private String mItemId;
	/**
	 * Null when the activity starts without an action. A tap then opens StampOptionDialog;
	 * otherwise the tapped stamp is copied and returned to the caller.
	 */
	private String mIntentAction;
	private AD mAd;
	private StampOptionDialog mStampOptionDialog;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		Intent intent = getIntent();
		mIntentAction = intent.getAction();
		mItemId = intent.getStringExtra(ES_SELECTED_ITEMID);
		
		// Loaded before any flag or view setup, because mIsPayment and every later step read
		// mPackagee.
		mPackagee = PackageDAO.selectById(getApplicationContext(), mItemId);
		
		mIsPayment = mPackagee.isPayment;
		
		if(mIsPayment){
			// Billing is only set up above API level 7. Older devices get both flags set false, so
			// updateUi makes the purchase button unclickable.
			if(Build.VERSION.SDK_INT>7){

				// お支払い済みの場合は、Viewの制御
				ParchaseManager parchaseManager = ParchaseManager.getInstance(getApplicationContext());
				// If a local purchase record exists, no IabHelper is created and mHelper stays
				// null.
				Parchase result = parchaseManager.get(mPackagee.id);
			
				if(result == null){
			
					// 初期化
					mHelper = new IabHelper(this, Security.base64PubKey(getApplicationContext()));
					
					// Setup runs asynchronously. Only on success does it query the inventory for
					// this single SKU, with SKU details requested through the true argument.
					mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
					   public void onIabSetupFinished(IabResult result) {
					      if (result.isSuccess()) {
					    	 
					    	 ArrayList<String> additionalSkuList = new ArrayList<String>(1);
					    	 additionalSkuList.add(mPackagee.purchase);
					         mHelper.queryInventoryAsync(true, additionalSkuList, mGotInventoryListener);
					         
					      }
					   }
					});
				
					// Set right away, before the query returns, so that loadView builds the
					// limited preview.
					mIsParchased = false;
			
				}
				else {
				
					// お支払い済みの場合は、Viewの制御
					mIsParchased = true;
			
				}
			}
			else{
				// この端末では購入不可。
				mIsParchased = false;
				mIsThisProductInable = false;
			}
		}
		
		// Runs after the flags are set, so the first updateUi call and the 8-stamp limit both see
		// them.
		loadView();
	}
	
	/**
	 * True hides the content and ad areas and shows the large progress bar; false reverses all
	 * three.
	 */
	void setWaitScreen(boolean set) {
        findViewById(R.id.main_layout).setVisibility(set ? View.GONE : View.VISIBLE);
        findViewById(R.id.ad_area).setVisibility(set ? View.GONE : View.VISIBLE);
        findViewById(R.id.progressbar_large).setVisibility(set ? View.VISIBLE : View.GONE);
    }
	
	/**
	 * Picks one of four states. Paid and bought: shows 購入済み, the saved image and the full grid.
	 * Paid, unbought and buyable: shows the price (null text if skuDetails is null), the purchased
	 * image and a clickable button. Paid, unbought and not buyable: only disables the button.
	 * Free: shows 無料, the saved image and a clickable button.
	 */
	void updateUi(SkuDetails skuDetails) {

	    ViewFlipper viewSwitcher = (ViewFlipper)findViewById(R.id.price_viewSwitcher);
	    View currentView = viewSwitcher.getCurrentView();
	    TextView priceView = (TextView)findViewById(R.id.price);
	    
	    ImageView imageView = (ImageView)findViewById(R.id.save_or_parchase);
	    
	    if(mIsPayment){
	    	if(mIsParchased){
				// 購入済みテキストに変更。
				priceView.setText("購入済み");
				
				// currentViewにPriceViewがいなかったら両方Viewを入れ替える。
				if(priceView == currentView){
					
				} 
				else {
					// showNext is called only when the price view is not already the current child
					// of the flipper.
					viewSwitcher.showNext();
				}
				
				// ボタン画像を変更。
				imageView.setImageResource(R.drawable.saved);
				
				
				
				// マップの作成
				MyGridView myGrid = (MyGridView) findViewById(R.id.myGrid);
				// The adapter and the grid map are cleared before the refill, so the preview items
				// added by loadView are not doubled.
				MyGridView.ImageAdapter adapter = (MyGridView.ImageAdapter)myGrid.getAdapter();
				adapter.clear();
				myGrid.mapInitAndRecycle();
		    	
				// データの取得
				ArrayList<Stamp> myDatas = StampManager.getGridDatas(getApplicationContext(), mPackagee);
		    	int len = myDatas.size();
		    	for(int i=0; i<len; i++){
					adapter.add(myDatas.get(i));
				}					
		    	// After the refill, the adapter is notified and the grid redrawn so the new items
		    	// show.
		    	adapter.notifyDataSetChanged();
		    	myGrid.invalidate();
		    	myGrid.invalidateViews();
		        
			}
			else {
				if(mIsThisProductInable){
		    		  // 購入可能テキストに変更。
		        	  final View clickView = findViewById(R.id.save_or_parchase);
		        	  clickView.setClickable(true);
		        	  
		        	  String price = null;
		        	  if(skuDetails != null)
		        		  price = skuDetails.getPrice();
		        	  priceView.setText(price);
		        	  
		        	  // currentViewにPriceViewがいなかったら両方Viewを入れ替える。
					  if(priceView == currentView){
					
					  } 
				      else {
					    viewSwitcher.showNext();
				      }
				      
					  // ボタン画像を変更。
					  imageView.setImageResource(R.drawable.purchased);
		        	  
		    	  }
				else {
					
					final View clickView = findViewById(R.id.save_or_parchase);
		        	clickView.setClickable(false);
					
				}
				
			}
    	}
    	else{
    		
    		priceView.setText("無料");
			
			// currentViewにPriceViewがいなかったら両方Viewを入れ替える。
			if(priceView == currentView){
				
			} 
			else {
				viewSwitcher.showNext();
			}
			
			// ボタン画像をセーブに。
			imageView.setImageResource(R.drawable.saved);
			
			final View clickView = findViewById(R.id.save_or_parchase);
        	clickView.setClickable(true);
    	}
	    
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
		MyGridView myGrid = (MyGridView) findViewById(R.id.myGrid);
		myGrid.onResume();
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		MyGridView myGrid = (MyGridView) findViewById(R.id.myGrid);
		myGrid.onPause();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		
		MyGridView myGrid = (MyGridView) findViewById(R.id.myGrid);
		myGrid.onDestroy();
		
		myGrid.mapInitAndRecycle();
		
		if(mAd != null) mAd.destroy();
		
		if (mHelper != null) mHelper.dispose();
		mHelper = null;
	}

	@Override
	protected void loadView() {
		
		// runOnUiThread runs the Runnable at once when called on the UI thread, as it is from
		// onCreate. So the layout exists before onResume looks up the grid.
		runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				
				// 各Viewを読み取る。
				setContentView(R.layout.grid_activity);
				
				// アドの設定
				AD.ADPROVIDER_URL = "http://adynamic.maru.jp/mechastamp_android.txt";
				mAd = new AD(GridActivity.this);
		    	LinearLayout ad_area = (LinearLayout)findViewById(R.id.ad_area);
		    	ad_area.addView(mAd.getADView());
		    	
		    	// マップの作成
				final MyGridView myGrid = (MyGridView) findViewById(R.id.myGrid);
				MyGridView.ImageAdapter adapter = (MyGridView.ImageAdapter)myGrid.getAdapter();
				myGrid.mapInitAndRecycle();
				
		    	// ヘッダ情報の設定
		    	TextView name = (TextView) findViewById(R.id.name);
		    	name.setText(mPackagee.name);
		    	TextView company = (TextView) findViewById(R.id.company);
		    	company.setText(getString(R.string.company_headline)
		    			.concat(mPackagee.company));
		    	
				// 有料で未購入なら、8個に制限。
				final ArrayList<Stamp> myDatas = StampManager.getGridDatas(getApplicationContext(), mPackagee);
		    	// Unbought paid packages show only the first 8 stamps. For example, 20 stamps give
		    	// end 8, so items 0 to 7 are added and the loop breaks at i = 8. With 5 stamps the
		    	// loop stops at 5 because len bounds it.
		    	int end = 0;
		    	if(mIsPayment && !mIsParchased){
		    		end = 8;
		    	} else {
		    		end = myDatas.size();
		    	}
		    	int len = myDatas.size();
		    	for(int i=0; i<len; i++){
		    		// 上限に達したらbreak
		    		if(i >= end){
		    			break;
		    		}
					adapter.add(myDatas.get(i));
				}					
		    	
				// 価格表示とボタンの更新
		    	updateUi(null);
		    	
		    	// 数字表記の作成
		    	TextView count =  (TextView) findViewById(R.id.count);
		    	// The count shows the full number of stamps, even when the grid is limited to 8.
		    	count.setText(myDatas.size()+"個");
		    	
		    	// アイテムが押された時の処理
		    	myGrid.addOnItemClickListener(new MyGridView.MyOnClickItemListener(){
		    		public void onClick(View v){
		    			
		    			// Taps do nothing while the package is paid but not bought, matching the
		    			// preview limit.
		    			if(mIsPayment && !mIsParchased){
		    				return;
		    			}
		    			
		    			BitmapView bitmapView = (BitmapView)v;
		    			// The view's user data holds the adapter position, which is converted
		    			// through its string form back to an int to fetch the Stamp.
		    			int position = Integer.parseInt(String.valueOf(bitmapView.getUserData()));
		    			MyGridView.ImageAdapter adapter = (MyGridView.ImageAdapter)myGrid.getAdapter();
		    			final Stamp stamp = adapter.getItem(position);
		    			
		    			if(mIntentAction == null){
		    				if(mStampOptionDialog == null){
		    					mStampOptionDialog = new StampOptionDialog(GridActivity.this);
		    				}
		    				mStampOptionDialog.show(stamp);
		    			}
		    			else {
		    				
			    			TaskManager manager = TaskManager.getInstance(GridActivity.this);
			    			manager.putArg("stamp", stamp);
			    			
			    	    	manager.addTask(new TaskManager.Task() {
								
								@Override
								public void run(TaskManager manager) {
									
									// 選択したスタンプのパスを取得。
					    			Stamp selectedStamp = (Stamp) manager.getArg("stamp");
					    			String inSrcPath = selectedStamp.path;
					    			
					    			// 購入済みアイテムの場合は選択した画像をそのまま使う。
					    			// そうじゃない場合は、SD上へ移動して使う。
					    			String outSrcPath = null;
					    			boolean isParchasedItem = selectedStamp.isParchasedItem;
					    			// A stamp from a bought item is returned with its own path.
					    			// Any other stamp is copied to SD storage first and registered
					    			// with the content resolver to get a URI.
					    			if(isParchasedItem){
					    				// そのまま使う。
					    				manager.putReturnValue("inPath",selectedStamp.path);
					    				manager.putReturnValue("outPath", inSrcPath);
					    				
					    				manager.setResultCode(1);
					    				
					    			}
					    			else {
					    				// SDに移動する。
						    			File inSrcFile = new File(inSrcPath);
						    			
						    			try {
						    				outSrcPath = SDManager.copyToSD(getApplicationContext(), 
						    						inSrcFile.getPath(), 
						    						inSrcFile.getName());
						    			} catch (SDManager.UnMountException e) {
						    				// Code 3 means the storage is unmounted and maps to
						    				// the alert handler registered below.
						    				manager.setResultCode(3);
						    				manager.finish();
						    				return;
										}
						    			File outSrcFile = outSrcPath == null ? null : new File(outSrcPath);
						    			
						    			// PhotoContentsResolverへ登録する。
						    			Uri uri = ContentsResolverManager.regist(
						    					getApplicationContext(), outSrcFile);
						    			
						    			manager.putReturnValue("uri", uri);
						    			
						    			// When the copy path is null, the uri is still stored, but
						    			// code 2 is chosen, and that handler only closes the
						    			// activity.
						    			if(outSrcPath == null){
						    				manager.setResultCode(2);
						    			}
						    			else {
						    				manager.putReturnValue("inPath",selectedStamp.path);
						    				manager.putReturnValue("outPath", outSrcPath);
						    				
						    				manager.setResultCode(1);
						    			}
					    			}
								}
							});
			    			
			    	    	// Code 1 records the source path in history, puts the uri on the
			    	    	// launching intent and returns it with RESULT_OK.
			    	    	manager.setResult(1, new TaskManager.Task() {
								
								@Override
								public void run(TaskManager manager) {
									
									// マネージャからURIを取り出す。
									// そしてそのURIをIntentへDataとして付与する。
									Intent intent = getIntent();
									Uri uri = (Uri) manager.getReturnValue("uri");
									
									// 履歴として登録する。
									History history = new History();
					    			history.path = (String) manager.getReturnValue("inPath");
									
					    			HistoryManager historyManager 
					    			= HistoryManager.getInstance(getApplicationContext());
									historyManager.registToHistory(history);
									
									intent.setData(uri);
									setResult(RESULT_OK,intent);
									finish();
									
								}
							});
			    	    	
			    	    	manager.setResult(2, new TaskManager.Task() {
								
								@Override
								public void run(TaskManager manager) {
							    	finish();
								}

								
							});
			    	    	
			    	    	manager.setResult(3, new TaskManager.Task() {
								
								@Override
								public void run(TaskManager manager) {
									SDManager.showAlertIfSDCardUnMounted(GridActivity.this);
								}
							});
		
					    	// Handlers are registered before commit, and then the progress flag
					    	// and execute follow in the same order used by save().
					    	manager.commit();
		    	
					    	manager.setIsShowProgressDialog(true);
		    	
					    	manager.execute("送信中...");
		    				
		    			} // End of Else.
		    			
		    		} // End of OnClick();
		    	});
		    	
		    	// The background step does nothing. onPostExecute then runs on the UI thread and
		    	// shows the content and hides the progress bar, just as setWaitScreen(false) does.
		    	new AsyncTask<Void, Void, Void>() {
					
					@Override
					protected Void doInBackground(Void... params) {
						return null;
					}
					
					@Override
					protected void onPostExecute(Void result) {
						super.onPostExecute(result);
						findViewById(R.id.main_layout).setVisibility(View.VISIBLE);
				        findViewById(R.id.ad_area).setVisibility(View.VISIBLE);
				        findViewById(R.id.progressbar_large).setVisibility(View.GONE);
					}
					
				}.execute((Void) null);
				
			}
			
		});
		
		
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// When a helper exists, it consumes the purchase flow result for request 10001, and
		// anything it does not handle goes only to super. Forwarding a RESULT_OK reply to request
		// 9999 to this activity's caller happens only when mHelper is null.
		if (mHelper != null){
			if(!mHelper.handleActivityResult(requestCode, resultCode, data)){
				super.onActivityResult(requestCode, resultCode, data);
			}
		}
		else {
		    super.onActivityResult(requestCode, resultCode, data);
			if(data!=null && resultCode == RESULT_OK && requestCode == 9999){
				Uri uri = data.getData();
				Intent intent = new Intent();
				intent.setData(uri);
				setResult(RESULT_OK, intent);
				finish();
			}
		}
	}
	
	@Override
	public void onClickBack(View v) {
		finish();
	}
	
	@Override
	public void onClickNext(View v) {
	}
	
	/**
	 * After confirmation, a TaskManager task reloads the package by mItemId. It copies each stamp
	 * to SD storage and registers each copy with the content resolver. Code 1 shows a success
	 * toast; code 2 means the storage is unmounted and shows the alert.
	 */
	private void save() {
		
		/* 保存するか聞いてくるダイアログで、OKを押した時のhandler。 **/
		DialogInterface.OnClickListener positive = new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				
				dialog.dismiss();
				// TaskManager の生成
				TaskManager manager = TaskManager
						.getInstance(GridActivity.this);
				
				manager.addTask(new TaskManager.Task() {
					// OKを押したときの動作。
					public void run(TaskManager manager) {
						
						jp.zalleno.android.mechastamp.entity.Package packagee = 
							PackageDAO.selectById(
									getApplicationContext(), mItemId);
						
						ArrayList<Stamp> stampDatas = StampManager.getGridDatas(
				    			getApplicationContext(), packagee);
				    	
				    	int len = stampDatas.size();
				    	for(int i=0; i<len; i++){
				    		
				    		File inSrcFile = new File(stampDatas.get(i).path);
							File outSrcFile = null;
							
							String outSrcPath = null;
							try {
								outSrcPath = SDManager.copyToSD(getApplicationContext(), 
										inSrcFile.getPath(), 
										inSrcFile.getName());
							} catch (SDManager.UnMountException e) {
								// The loop stops at the first unmount and returns without reaching
								// code 1.
								manager.setResultCode(2);
								manager.finish();
								return;
							}
							
							outSrcFile = outSrcPath == null ? null : new File(outSrcPath);
								
							// contentsResolverへ登録。
							ContentsResolverManager.regist(getApplicationContext(),
									outSrcFile);
				    		
				    	}
				    	
						manager.setResultCode(1);
						
						return;
					}
				});
				manager.setResult(1, new TaskManager.Task() {
					
					@Override
					public void run(TaskManager manager) {
						Toast.makeText(
								getApplicationContext(), 
								"保存しました。", 
								Toast.LENGTH_SHORT)
							.show();
					}
				});
				manager.setResult(2, new TaskManager.Task() {
					@Override
					public void run(TaskManager manager) {
						SDManager.showAlertIfSDCardUnMounted(GridActivity.this);
					}
				});
				
				manager.commit();
				manager.setIsShowProgressDialog(true);
				
				manager.execute(GridActivity.this.getString(R.string.message_save));
				
			}
		}; // end of positive
		
		/** 保存するか聞いてくるダイアログ。 **/
		DialogManager.showAlertDialog(
				this, 
				"確認", 
				"スタンプを一括保存します。よろしいですか?", 
				"OK", 
				positive, "キャンセル", null);
		
	}
	
	/**
	 * Buying needs API level 8 or higher; below that only a notice is shown. mHelper exists here
	 * because this method is reached only when mIsThisProductInable is true, which only the
	 * inventory listener sets.
	 */
	private void parchase(){
		
		if(Build.VERSION.SDK_INT >= 8){
			
			/* お支払い（購入）するか聞いてくるダイアログで、OKを押した時のhandler。 **/
			DialogInterface.OnClickListener positive = new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {

					dialog.dismiss();
					
					// プログレスをまわす。
					setWaitScreen(true);
					
					// Request code 10001 comes back through onActivityResult to mHelper, which
					// then calls mPurchaseFinishedListener.
					mHelper.launchPurchaseFlow(GridActivity.this, mPackagee.purchase, 10001, mPurchaseFinishedListener);
					
				}
			}; // end of positive
			
			/** お支払い（購入）するか聞いてくるダイアログ。 **/
			DialogManager.showAlertDialog(
					this, 
					"確認", 
					"「" +
					mPackagee.name
					
					+ "」を購入します。よろしいですか?", 
					"OK", 
					positive, "キャンセル", null);
			
		}
		else {
			DialogManager.showAlertDialog(this, null, 
					"申し訳ございませんが、お使いの端末では購入を行うことができません。", 
					"キャンセル", null, null, null);
		}
		
	}
	
	/**
	 * Free packages and bought paid packages save all stamps. An unbought paid package starts a
	 * purchase only when mIsThisProductInable is true; otherwise the tap does nothing.
	 */
	public void onClickSaveOrParchase(View v){
		
		if(mIsPayment){
			if(!mIsParchased){
				
				// 購入できるかどうか。
				if(mIsThisProductInable){
					parchase();
				}
				
			} else {
				save();
			}	
		}
		else{
			save();
		}
		
	}
}
