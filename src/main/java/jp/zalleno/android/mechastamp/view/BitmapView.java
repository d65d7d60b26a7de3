package jp.zalleno.android.mechastamp.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;

/**
 * グリッドとリストの1セル分の画像を表示するView。
 * The user data is the adapter position of the cell, read back when the cell is tapped.
 */
public class BitmapView extends MyImageView {

	private Object mUserData;

	public BitmapView(Context context) {
		this(context, null);
	}

	public BitmapView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setBitmap(Bitmap bitmap) {
		setImageBitmap(bitmap);
		invalidate();
	}

	public void setUserData(Object userData) {
		mUserData = userData;
	}

	public Object getUserData() {
		return mUserData;
	}
}
