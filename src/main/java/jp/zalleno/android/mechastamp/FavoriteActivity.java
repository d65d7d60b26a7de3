/*
 * A favorites grid screen. It registers itself with FavoriteManager as a change listener, removed
 * again in onDestroy, so each reported change rebuilds the grid through loadView. Each rebuild
 * clears the adapter, recycles the grid's bitmaps and adds one Stamp per Favorite, copying its
 * path and purchase flag. On a plain launch, a tap opens the shared FavoriteOptionDialog. When the
 * screen was started with an intent action, a tap instead runs a TaskManager job that prepares the
 * image and returns its URI to the parent activity.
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

import jp.zalleno.android.mechastamp.entity.Favorite;
import jp.zalleno.android.mechastamp.entity.Stamp;
import jp.zalleno.android.mechastamp.manager.ContentsResolverManager;
import jp.zalleno.android.mechastamp.manager.FavoriteManager;
import jp.zalleno.android.mechastamp.manager.PreferenceChangeListener;
import jp.zalleno.android.mechastamp.manager.SDManager;
import jp.zalleno.android.mechastamp.manager.TaskManager;
import jp.zalleno.android.mechastamp.view.BitmapView;
import jp.zalleno.android.mechastamp.view.MyGridView;

/**
 * お気に入りスタンプ一覧画面
 *
 *
 */
public class FavoriteActivity extends ParentActivity implements PreferenceChangeListener {

	/**
	 * Created on the first tap and reused for later ones.
	 */
	private FavoriteOptionDialog mFavoriteOptionDialog;
	private String mIntentAction;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.favorite_activity);

		// インテントからフィルター情報を取得
		Intent intent = getIntent();
		mIntentAction = intent.getAction();

		FavoriteManager favoriteManager = FavoriteManager.getInstance(getApplicationContext());
		favoriteManager.addChangeListener(this);

		loadView();

	}

	@Override
	protected void onResume() {
		super.onResume();

		MyGridView myGridView = (MyGridView)findViewById(R.id.myGrid);
		myGridView.onResume();

	}

	@Override
	protected void onPause() {
		super.onPause();

		MyGridView myGridView = (MyGridView)findViewById(R.id.myGrid);
		myGridView.onPause();

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		MyGridView myGridView = (MyGridView)findViewById(R.id.myGrid);
		myGridView.onDestroy();
		myGridView.mapInitAndRecycle();
		FavoriteManager.getInstance(getApplicationContext()).removeChangeListener(this);

	}

	@Override
	protected void loadView() {
		// The whole rebuild is posted to the UI thread, so onChanged can trigger it from any
		// thread.
		runOnUiThread(new Runnable() {
			public void run() {
				findViewById(R.id.myGrid).setVisibility(View.GONE);
				findViewById(R.id.progressbar_large).setVisibility(View.VISIBLE);

		final MyGridView gridView = (MyGridView)findViewById(R.id.myGrid);
		final MyGridView.ImageAdapter imageAdapter = (MyGridView.ImageAdapter)gridView.getAdapter();
		// Clearing and recycling before refilling keeps stamps from the previous list and their
		// bitmaps from lingering.
		imageAdapter.clear();
		gridView.mapInitAndRecycle();

		// Get ArrayList
		final FavoriteManager favoriteManager = FavoriteManager.getInstance(getApplicationContext());
		final ArrayList<Favorite> favorites = favoriteManager.getFavorite();

		int size = favorites.size();
		Stamp stamp;
		for (int i = 0; i < size; i++) {
			Favorite favorite = favorites.get(i);
			stamp = new Stamp();
			stamp.path = favorite.path;
			stamp.isParchasedItem = favorite.isParchasedItem;
			imageAdapter.add(stamp);
		}

		gridView.addOnItemClickListener(new MyGridView.MyOnClickItemListener() {

			public void onClick(View selectedView) {
				final BitmapView selectedBitmapView = (BitmapView) selectedView;
				// The BitmapView's user data holds the adapter position. It is turned into a
				// string and parsed, so user data 3 selects item 3.
				final Stamp selectedStamp = (Stamp) gridView.getAdapter().getItem(Integer.parseInt(String.valueOf(selectedBitmapView.getUserData())));

				if(mIntentAction == null) {
					// ダイアログ表示
					if(mFavoriteOptionDialog == null) {
					    mFavoriteOptionDialog = new FavoriteOptionDialog(FavoriteActivity.this);
					}
				    mFavoriteOptionDialog.show(selectedStamp);
				}
				else {
					// The job below sets result code 1 on success, 2 when the copy gave no path,
					// and 3 when storage is not mounted. Each code gets its handler through
					// setResult before commit and execute.
					TaskManager taskManager = TaskManager.getInstance(FavoriteActivity.this);
					taskManager.putArg("stamp", selectedStamp);
					taskManager.addTask(new TaskManager.Task() {

						@Override
						public void run(TaskManager taskManager) {
							Stamp stamp = (Stamp)taskManager.getArg("stamp");
							String inPath = stamp.path;
							boolean isParchasedItem = stamp.isParchasedItem;
							// Purchased items are used in place: there is no copy, outPath equals
							// inPath, and no uri value is put.
							if(isParchasedItem) {
								// 課金済アイテムの場合
								String outSDPath = inPath;

								taskManager.putReturnValue("inPath", stamp.path);
								taskManager.putReturnValue("outPath", outSDPath);
								taskManager.setResultCode(1);
							}
							else {
								// 未課金アイテムの場合

								// 選択されたスタンプをSDカードにコピー
								File file = new File(inPath);
								String outSDPath;

								try {
									// The copy throws when storage is unmounted, which leads to
									// result 3, and may return null, which leads to result 2.
									outSDPath = SDManager.copyToSD(getApplicationContext(), file.getPath(), file.getName());
								} catch (SDManager.UnMountException e) {
									taskManager.setResultCode(3);
									taskManager.finish();
									return;
								}

								File outSDFile = outSDPath == null ? null : new File(outSDPath);

								// ContentsResolverにコピーしたスタンプを登録
								Uri uri = ContentsResolverManager.regist(getApplicationContext(), outSDFile);
								taskManager.putReturnValue("uri", uri);

								if (outSDPath == null) {
									taskManager.setResultCode(2);
									return;
								}

								taskManager.putReturnValue("inPath", stamp.path);
								taskManager.putReturnValue("outPath", outSDPath);
								taskManager.setResultCode(1);

							}
						}

					});
					taskManager.setResult(1, new TaskManager.Task() {

						@Override
						public void run(TaskManager taskManager) {
							Intent intent = getIntent();
							Uri uri = (Uri)taskManager.getReturnValue("uri");

							// お気に入りに登録
							Favorite favorite = new Favorite();
							// Re-registers the chosen stamp as a favorite by its source path, not
							// the SD copy.
							favorite.path = (String)taskManager.getReturnValue("inPath");
							FavoriteManager favoriteManager = FavoriteManager.getInstance(getApplicationContext());
							favoriteManager.registToFavorite(favorite);

							// 画面を終了して、選択された画像のUriを返す
							intent.setData(uri);

							// The result is set on the parent activity, and the parent is finished
							// so the caller receives the URI.
							getParent().setResult(Activity.RESULT_OK, intent);
							getParent().finish();
						}

					});
					taskManager.setResult(2, new TaskManager.Task() {

						@Override
						public void run(TaskManager taskManager) {
							// With no output path, the parent closes without setting any result.
							getParent().finish();
						}

					});
					taskManager.setResult(3, new TaskManager.Task() {

						@Override
						public void run(TaskManager taskManager) {
							SDManager.showAlertIfSDCardUnMounted(FavoriteActivity.this);
						}

					});
					taskManager.commit();
					taskManager.setIsShowProgressDialog(true);
					taskManager.execute("送信中...");
				}

			}

		});


		// Does no background work. It only defers showing the grid to onPostExecute, after the
		// loop and the listener setup above have finished.
		AsyncTask<Void, Void, Void> asyncTask = new AsyncTask<Void, Void, Void>() {


			@Override
			protected Void doInBackground(Void... arg0) {

				return null;
			}

			@Override
			protected void onPostExecute(Void result) {
				super.onPostExecute(result);

				findViewById(R.id.myGrid).setVisibility(View.VISIBLE);
				findViewById(R.id.progressbar_large).setVisibility(View.GONE);

			}


		};
		asyncTask.execute(new Void[]{ null });

			}
		});

	}

	public void onChanged(Object object) {
		// FavoriteManager calls this on each favorites change it reports, and the whole grid is
		// rebuilt.
		loadView();
	}

	/**
	 * インテントアクション付きで起動された場合はTopActivityへ戻らない
	 *
	 * @see jp.zalleno.android.mechastamp.ParentActivity#onClickBack(android.view.View)
	 */
	@Override
	public void onClickBack(View v) {
		if (mIntentAction == null) {
			Intent intent = new Intent();
			intent.setClass(this, TopActivity.class);
			startActivity(intent);
		}

		finish();
	}

	@Override
	public void onClickNext(View v) {
	}

}
