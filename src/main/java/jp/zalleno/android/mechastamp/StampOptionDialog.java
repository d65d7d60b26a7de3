package jp.zalleno.android.mechastamp;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import jp.zalleno.android.mechastamp.entity.Favorite;
import jp.zalleno.android.mechastamp.manager.FavoriteManager;

/**
 * スタンプオプションダイアログ
 * The favourite sheet plus a button that adds the stamp to the favourites.
 */
public class StampOptionDialog extends FavoriteOptionDialog {

	public StampOptionDialog(Context context) {
		super(context);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		((Button)findViewById(R.id.button_add_to_favorite)).setOnClickListener(
				new View.OnClickListener() {

					public void onClick(View v) {
						dismiss();

						// お気に入りに登録
						Favorite favorite = new Favorite();
						favorite.path = mStamp.path;
						FavoriteManager.getInstance(getContext()).registToFavorite(favorite);
					}

				}
		);
	}

	/**
	 * FavoriteOptionDialog.onCreate sets the favourite sheet; this sheet takes its place.
	 */
	@Override
	public void setContentView(int layoutResID) {
		super.setContentView(R.layout.stamp_option_view);
	}
}
