/*
 * A category picker screen: it loads the category rows from StampManager on a background thread,
 * then shows the list and hides the large progress bar. Tapping a row opens GridActivity for that
 * category through the parent activity, passing along the action this screen was launched with. A
 * RESULT_OK reply to request 9999 carries a URI, which is handed back to this screen's caller
 * before the screen finishes.
 */
package jp.zalleno.android.mechastamp;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import jp.zalleno.android.mechastamp.manager.StampManager;
import jp.zalleno.android.mechastamp.view.CategoryListView;

public class CategoryActivity extends ParentActivity {

	/**
	 * Action of the launching intent. It is null for a plain launch and is copied into the intent
	 * that opens GridActivity.
	 */
	private String mIntentAction;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// インテントからフィルター情報を取得
		Intent intent = getIntent();
		mIntentAction = intent.getAction();

		loadView();

	}

	@Override
	protected void loadView() {
		setContentView(R.layout.category_activity);

		final CategoryListView listView = (CategoryListView) findViewById(R.id.list);

		AsyncTask<Void, Void, Void> asyncTask = new AsyncTask<Void, Void, Void>() {

			@Override
			protected Void doInBackground(Void... arg0) {

				// The listener and the row data are both set in the background; the list only
				// becomes visible in onPostExecute, after both are in place.
				listView.setOnClickRowListener(new View.OnClickListener() {

					public void onClick(View v) {
						// Each row's tag is its ViewHolder, and the id TextView holds the category
						// id. A null view or an empty id starts nothing.
						CategoryListView.ViewHolder holder = (CategoryListView.ViewHolder) v.getTag();
						TextView idView = holder.id;
						if(idView != null) {
							String selectedItemId = idView.getText().toString();
 							if(selectedItemId != null && !"".equals(selectedItemId)) {
								Intent intent = new Intent(mIntentAction);
								intent.putExtra(GridActivity.ES_SELECTED_ITEMID, selectedItemId);
								intent.setClass(getApplicationContext(), GridActivity.class);
								// Request code 9999 is the one that onActivityResult below checks
								// for.
								getParent().startActivityForResult(intent, 9999);

 							}
						}
					}

				});

				setDataToListView();

				return null;
			}

			@Override
			protected void onPostExecute(Void result) {
				super.onPostExecute(result);

				// Runs on the UI thread after doInBackground returns and swaps the spinner for the
				// list.
				findViewById(R.id.frame_layout_top).setVisibility(View.VISIBLE);
				findViewById(R.id.progressbar_large).setVisibility(View.GONE);

			}


		};
		asyncTask.execute(new Void[]{ null });

	}

	@Override
	protected void onResume() {
		super.onResume();

		CategoryListView categoryListView = (CategoryListView)findViewById(R.id.list);
		categoryListView.onResume();

	}

	@Override
	protected void onPause() {
		super.onPause();

		CategoryListView categoryListView = (CategoryListView)findViewById(R.id.list);
		categoryListView.onPause();

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		CategoryListView categoryListView = (CategoryListView)findViewById(R.id.list);
		categoryListView.onDestroy();

	}

	private void setDataToListView() {
		final CategoryListView listView = (CategoryListView) findViewById(R.id.list);
		// Assigns the list's data field directly; this method is called from doInBackground.
		listView.mListData = StampManager.getRowDatas(getApplicationContext());
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode == Activity.RESULT_OK) {
			switch (requestCode) {
			// Only the grid request is handled, and a null data intent leaves this screen open.
			case 9999:
				if (data != null) {
					Uri _uri = data.getData();

					// Activityを終えるときにURIを呼び出し元アプリへ返す
					Intent intent = new Intent();
					intent.setData(_uri);
					setResult(Activity.RESULT_OK, intent);
					finish();
				}
				break;
			}
		}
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
