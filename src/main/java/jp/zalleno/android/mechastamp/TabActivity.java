package jp.zalleno.android.mechastamp;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.widget.ImageView;
import android.widget.TabHost;

import jp.zalleno.android.mechastamp.view.TitledImageView;

/**
 * Hosts the three tabs: stamp list, favourites and history. When another app starts it to pick
 * an image, its action goes on to every tab, so the tab screens return the picked stamp.
 */
public class TabActivity extends android.app.TabActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.tab_activity);

		// 呼び出し時のアクションを各タブへ渡す
		String action = getIntent().getAction();
		addTab("list", CategoryActivity.class, R.drawable.tab001, R.string.button_title_list, action);
		addTab("favorite", FavoriteActivity.class, R.drawable.tab002, R.string.favorite_title, action);
		addTab("history", HistoryActivity.class, R.drawable.tab003, R.string.history_title, action);
	}

	private void addTab(String tag, Class<?> activityClass, int iconId, int titleId, String action) {
		Intent intent = new Intent(action);
		intent.setClass(this, activityClass);

		ImageView icon = new ImageView(this);
		icon.setImageResource(iconId);
		TitledImageView indicator = new TitledImageView(this, icon, getString(titleId));

		TabHost tabHost = getTabHost();
		tabHost.addTab(tabHost.newTabSpec(tag).setIndicator(indicator).setContent(intent));
	}

	/**
	 * CategoryActivity starts GridActivity through this activity, so a stamp picked there comes
	 * back here with request code 9999.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode == Activity.RESULT_OK && requestCode == 9999 && data != null) {
			Uri uri = data.getData();

			// Activityを終えるときにURIを呼び出し元アプリへ返す
			Intent intent = new Intent();
			intent.setData(uri);
			setResult(Activity.RESULT_OK, intent);
			finish();
		}
	}
}
