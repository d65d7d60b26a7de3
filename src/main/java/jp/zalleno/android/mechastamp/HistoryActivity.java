/*
 * Shows the user's stamp history in a grid and, depending on how the screen was started, either
 * opens an options dialog for a tapped stamp or hands that stamp back to the calling app. onCreate
 * records the launching Intent action, subscribes to HistoryManager and builds the grid through
 * loadView, which rebuilds the adapter from HistoryManager on the UI thread. The same subscription
 * drives onChanged, so any history change reloads the grid, and onDestroy unsubscribes it. The
 * grid view's own lifecycle calls are forwarded from onResume, onPause and onDestroy.
 */
package jp.zalleno.android.mechastamp;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;

import java.io.File;
import java.util.ArrayList;

import jp.zalleno.android.mechastamp.entity.History;
import jp.zalleno.android.mechastamp.entity.Stamp;
import jp.zalleno.android.mechastamp.manager.ContentsResolverManager;
import jp.zalleno.android.mechastamp.manager.HistoryManager;
import jp.zalleno.android.mechastamp.manager.PreferenceChangeListener;
import jp.zalleno.android.mechastamp.manager.SDManager;
import jp.zalleno.android.mechastamp.manager.TaskManager;
import jp.zalleno.android.mechastamp.view.BitmapView;
import jp.zalleno.android.mechastamp.view.MyGridView;

public class HistoryActivity extends ParentActivity implements PreferenceChangeListener{
	
	/** 起動時の条件 */
	private String mIntentAction;
	/** スタンプに対する処理を行うダイアログ */
	private StampOptionDialog mStampOptionDialog;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.history_activity);
		
		// 呼び出し時のIntent
		this.mIntentAction = this.getIntent().getAction();
		
		HistoryManager manager = HistoryManager.getInstance(this.getApplicationContext());
		// Registering here pairs with the removal in onDestroy; without that removal onChanged
		// would keep reloading a finished activity.
		manager.addChangeListener(this);
		
		this.loadView();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		((MyGridView)this.findViewById(R.id.myGrid)).onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
		((MyGridView)this.findViewById(R.id.myGrid)).onPause();	
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		((MyGridView)this.findViewById(R.id.myGrid)).onDestroy();
		((MyGridView)this.findViewById(R.id.myGrid)).mapInitAndRecycle();
		HistoryManager.getInstance(this.getApplicationContext()).removeChangeListener(this);
	}

	@Override
	protected void loadView() {
		// プログレスを開始します。
		this.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// プログレス開始
				HistoryActivity.this.findViewById(R.id.myGrid).setVisibility(View.GONE);
				HistoryActivity.this.findViewById(R.id.progressbar_large).setVisibility(View.VISIBLE);
				 
				// Gridを初期化します。
				final MyGridView gridView = ((MyGridView)HistoryActivity.this.findViewById(R.id.myGrid));
				MyGridView.ImageAdapter adapter = (MyGridView.ImageAdapter)gridView.getAdapter();
				adapter.clear();
				// Clearing the adapter first means a reload after onChanged replaces the items
				// rather than appending duplicates.
				gridView.mapInitAndRecycle();
				
				HistoryManager historyManager = HistoryManager.getInstance(HistoryActivity.this.getApplicationContext());
				
				// EntityからStampに変換します。
				final ArrayList<History> histories = historyManager.getHistory();
				final int length = histories.size();
				// Each History becomes a Stamp carrying only its path and purchased flag, in the
				// order HistoryManager returns them.
				for(int i = 0; i < length; ++i){
					History history = histories.get(i);
					Stamp stamp = new Stamp();
					stamp.path = history.path;
					stamp.isParchasedItem = history.isParchasedItem;
					
					adapter.add(stamp);
				}
				
				// クリックイベントをセットします。
				gridView.addOnItemClickListener(new MyGridView.MyOnClickItemListener() {

					@Override
					public void onClick(View v) {
						BitmapView view = (BitmapView) v;
						// The BitmapView's user data holds the adapter position, which is turned
						// into text and parsed back to an int to fetch the Stamp; a non-numeric
						// value would throw NumberFormatException.
						final Stamp stamp = (Stamp) gridView.getAdapter()
								.getItem(Integer.parseInt(String.valueOf(view.getUserData())));
						
						// Opened from within the app shows the options dialog; opened with an
						// action sends the stamp back to the caller.
						if(HistoryActivity.this.mIntentAction == null){	
							// もし呼び出された時の条件がnullならスタンプに対して処理を行う画面を表示する。
							
							if(HistoryActivity.this.mStampOptionDialog == null){
								HistoryActivity.this.mStampOptionDialog = new StampOptionDialog(HistoryActivity.this);
							}
							HistoryActivity.this.mStampOptionDialog.show(stamp);
						}else{
							
							// 外部アプリにスタンプを送る
							TaskManager taskManager = TaskManager.getInstance(HistoryActivity.this);
							// The stamp travels through the TaskManager argument map under
							// "stamp", and the background task reads it back from there.
							taskManager.putArg("stamp", stamp);
							
							taskManager.addTask(new TaskManager.Task() {
								@Override
								public void run(TaskManager taskManager) {
									// 画像をSDカードに保存
									Stamp arg = (Stamp) taskManager.getArg("stamp");
									String originalPath = arg.path;
									
									String outPath = originalPath;
									
									// Purchased stamps are returned by their existing path; other
									// stamps are first copied out of temporary storage.
									if(arg.isParchasedItem){
										// 購入しているアイテムなら、コピーしないでそのまま渡す。
										taskManager.putReturnValue("inPath", arg.path);
										taskManager.putReturnValue("outPath", outPath);
										taskManager.setResultCode(1);
									}else{
										// 非購入アイテムなら、テンポラリ領域からSDカードに格納し、それを使う
										File inFile = new File(originalPath);
										try {
											// An unmounted card ends the task with code 3, whose
											// handler below shows the SD card alert.
											outPath = SDManager.copyToSD(
													HistoryActivity.this.getApplicationContext(),inFile.getPath(), inFile.getName());
										} catch (SDManager.UnMountException e) {
											taskManager.setResultCode(3);
											taskManager.finish();
											return;
										}
										
										// メディアDBに登録
										File outFile = outPath == null ? null : new File(outPath);
										Uri uri = ContentsResolverManager.regist(
												HistoryActivity.this.getApplicationContext(), outFile);
										taskManager.putReturnValue("uri", uri);
										
										if (outPath == null) {
											taskManager.setResultCode(2);
										} else {
											taskManager.putReturnValue("inPath", arg.path);
											taskManager.putReturnValue("outPath", outPath);
											taskManager.setResultCode(1);	
										}
									}
								}
							});
							// Code 1 records the original path as a new history entry, puts the
							// media Uri on the launching Intent, returns it with RESULT_OK through
							// the parent activity and finishes that parent.
							taskManager.setResult(1, new TaskManager.Task(){
								@Override
								public void run(TaskManager taskManager) {
									final Intent intent = HistoryActivity.this.getIntent();
									final Uri filePathUri = (Uri) taskManager.getReturnValue("uri");
									
									History history = new History();
									history.path = (String)taskManager.getReturnValue("inPath");
									
									HistoryManager historyManager = HistoryManager.getInstance(HistoryActivity.this.getApplicationContext());
									historyManager.registToHistory(history);
									
									intent.setData(filePathUri);
									HistoryActivity.this.getParent().setResult(Activity.RESULT_OK, intent);
									HistoryActivity.this.getParent().finish();
								}
							});
							taskManager.setResult(2, new TaskManager.Task() {
								@Override
								public void run(TaskManager taskManager) {
									HistoryActivity.this.getParent().finish();
								}
							});
							taskManager.setResult(3, new TaskManager.Task() {
								@Override
								public void run(TaskManager taskManager) {
									SDManager.showAlertIfSDCardUnMounted(HistoryActivity.this);
								}
							});
	
							// All result handlers are registered before commit and execute; the
							// progress dialog shows the text passed to execute.
							taskManager.commit();
							taskManager.setIsShowProgressDialog(true);
							taskManager.execute("送信中...");
						}
					}
				});
    			
				// The empty background step only delays the reveal: onPostExecute runs on the UI
				// thread after it and swaps the spinner back out for the filled grid.
				new AsyncTask<Void, Void, Void>(){

					@Override
					protected Void doInBackground(Void... value) {
						return null;
					}
					
					@Override
					protected void onPostExecute(Void result) {
						super.onPostExecute(result);
						
						HistoryActivity.this.findViewById(R.id.myGrid).setVisibility(View.VISIBLE);
						HistoryActivity.this.findViewById(R.id.progressbar_large).setVisibility(View.GONE);
					}
				}.execute(new Void[]{null});
			}
		});
	}

	@Override
	public void onChanged(Object object) {
		loadView();
	}

	@Override
	public void onClickNext(View view) {}
	
	@Override
	public void onClickBack(View view) {
		// When opened from within the app, going back starts TopActivity before this screen
		// finishes; when launched for an action it only finishes.
		if(this.mIntentAction == null){
			Intent intent = new Intent();
			intent.setClass(this, TopActivity.class);
			this.startActivity(intent);
		}
		this.finish();
	}
}
