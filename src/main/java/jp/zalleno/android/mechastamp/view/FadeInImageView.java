/*
 * An image view that fades a new bitmap in from fully transparent to the last alpha set, stepping
 * the alpha up by 80 on each main-thread handler post.
 */
package jp.zalleno.android.mechastamp.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.util.AttributeSet;

public class FadeInImageView extends OriginalImageView {

	private int mDefaultAlpha;
	private int mNowAlpha;
	private int mSpeed;
	{
		mSpeed = 80;
		mDefaultAlpha = 255;
		mNowAlpha = mDefaultAlpha;
	}

	public FadeInImageView(Context context) {
		this(context, null);
	}

	public FadeInImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		super.setAlpha(mDefaultAlpha);
	}

	/**
	 * Also records the value as the target that later fade-ins stop at.
	 */
	public void setAlpha(int alpha) {
		super.setAlpha(alpha);
		mDefaultAlpha = alpha;
	}

	public void setImageBitmapWithFadeIn(Bitmap bm) {
		super.setImageBitmap(bm);
		// Starts at transparent; each post of mFadeInTask raises the alpha until the target is
		// reached.
		mNowAlpha = 0;
		super.setAlpha(mNowAlpha);
		mHandler.post(mFadeInTask);
	}

	private Handler mHandler = new Handler();
	private Runnable mFadeInTask = new Runnable() {

		@Override
		public void run() {
			// With target 255 the steps are 80, 160, 240 and 255. The run that would exceed 255
			// sets 255 and stops posting.
			mNowAlpha += mSpeed;
			if (mNowAlpha > mDefaultAlpha) {
				mNowAlpha = mDefaultAlpha;
				FadeInImageView.super.setAlpha(mNowAlpha);
			} else {
				FadeInImageView.super.setAlpha(mNowAlpha);
				mHandler.post(mFadeInTask);
			}
		}
	};
}
