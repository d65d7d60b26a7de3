/*
 * A FrameLayout that flashes a colored overlay when a touch is released and fades it out. On
 * ACTION_UP the overlay takes the configured color, and a runnable posted to a Handler lowers its
 * alpha by a fixed step and reposts itself until alpha reaches 0. onDraw paints the current
 * overlay. Attaching, detaching and any visibility change cancel the fade and zero the overlay.
 */
package jp.zalleno.android.mechastamp.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import jp.zalleno.android.mechastamp.R;

public class ReactiveFrameLayout extends FrameLayout {
	private int mColor;
	private int mColorAlphaSpeed;
	private boolean mIsReactive;
	private Handler mHandler;
	private Runnable mRunnable;

	/**
	 * Current overlay color components, set from mColor on release and cleared by clearCallback.
	 */
	int mAlpha = 0;
	int mRed = 0;
	int mGreen = 0;
	int mBlue = 0;

	public ReactiveFrameLayout(Context context, AttributeSet attrs) {
		super(context, attrs);

		final TypedArray obtainStyledAttributes = context
				.obtainStyledAttributes(attrs, R.styleable.ReactiveLinearLayout);

		// isReactive turns the effect on or off. When off, no handler or touch listener is set up,
		// so clearCallback does nothing.
		mIsReactive = obtainStyledAttributes.getBoolean(R.styleable.ReactiveLinearLayout_isReactive, true);

		if (!mIsReactive) {
			obtainStyledAttributes.recycle();
			return;
		}

		// color is the flash color and speed the alpha step per frame.
		mColor = obtainStyledAttributes.getInteger(R.styleable.ReactiveLinearLayout_color, 0xff0000ff);
		mColorAlphaSpeed = obtainStyledAttributes.getInteger(R.styleable.ReactiveLinearLayout_speed, 15);
		mAlpha = 0;
		mRed = 0;
		mGreen = 0;
		mBlue = 0;
		mHandler = new android.os.Handler();
		mRunnable = new Runnable() {
			@Override
			public void run() {

				// With alpha 255 and speed 15 the fade takes 17 runs; with speed 100 it goes 155,
				// 55, then clamps to 0.
				mAlpha -= mColorAlphaSpeed;
				if (mAlpha < 0) {
					mAlpha = 0;
				}

				invalidate();

				if (mAlpha == 0) {
					mHandler.removeCallbacks(mRunnable);
				} else {
					// Reposts itself on the main looper, so one step happens per pass of the
					// message queue until alpha is 0.
					mHandler.post(mRunnable);
				}
			}
		};
		obtainStyledAttributes.recycle();

		setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				int action = event.getAction();
				switch (action) {
				case MotionEvent.ACTION_UP:
					mAlpha = Color.alpha(mColor);
					mRed = Color.red(mColor);
					mGreen = Color.green(mColor);
					mBlue = Color.blue(mColor);

					if (mHandler == null) {
						mHandler = new android.os.Handler();
					}
					// Removing first makes a second tap restart the fade instead of running two
					// fades at once.
					mHandler.removeCallbacks(mRunnable);
					mHandler.post(mRunnable);
					break;
				}
				// Returning false lets the touch reach normal click handling as well.
				return false;
			}
		});
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		canvas.drawARGB(mAlpha, mRed, mGreen, mBlue);
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		clearCallback();
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		clearCallback();
	}

	@Override
	protected void onVisibilityChanged(View changedView, int visibility) {
		super.onVisibilityChanged(changedView, visibility);
		clearCallback();
	}

	@Override
	protected void onWindowVisibilityChanged(int visibility) {
		super.onWindowVisibilityChanged(visibility);
		clearCallback();
	}

	/**
	 * Does not invalidate, so the cleared overlay shows at the next redraw.
	 */
	private void clearCallback() {
		if (mHandler != null) {
			mHandler.removeCallbacks(mRunnable);
			mAlpha = 0;
			mRed = 0;
			mGreen = 0;
			mBlue = 0;
		}
	}
}
