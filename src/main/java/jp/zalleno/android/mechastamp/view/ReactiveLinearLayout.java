/*
 * A LinearLayout that shows a colored overlay when a touch is released, in one of two modes chosen
 * by isFadeout. In fade mode, a posted runnable lowers the alpha by speed each run and reposts
 * itself until it reaches 0. In one-shot mode, the full color shows at once and is cleared by a
 * runnable posted 500 ms later. The color attribute may be a decimal integer or a color string.
 * Attaching, detaching and any visibility change cancel pending work and zero the overlay.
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
import android.widget.LinearLayout;

import jp.zalleno.android.mechastamp.R;

public class ReactiveLinearLayout extends LinearLayout {
	private int mColor;
	private int mColorAlphaSpeed;
	private boolean mIsReactive;
	private boolean mIsFadeout;
	private Handler mHandler;
	private Runnable mRunnable;

	/**
	 * Current overlay color components, set from mColor on release and cleared by the runnables
	 * and clearCallback.
	 */
	int mAlpha = 0;
	int mRed = 0;
	int mGreen = 0;
	int mBlue = 0;

	public ReactiveLinearLayout(Context context, AttributeSet attrs) {
		super(context, attrs);

		final TypedArray obtainStyledAttributes = context.obtainStyledAttributes(
				attrs, R.styleable.ReactiveLinearLayout);

		mIsReactive = obtainStyledAttributes.getBoolean(R.styleable.ReactiveLinearLayout_isReactive, true);
		// isFadeout chooses fading (the default) over a one-shot clear.
		mIsFadeout = obtainStyledAttributes.getBoolean(R.styleable.ReactiveLinearLayout_isFadeout, true);

		if (!mIsReactive) {
			obtainStyledAttributes.recycle();
			return;
		}

		// The color is read as a string so both number and color-string forms can be accepted.
		String color = obtainStyledAttributes.getString(R.styleable.ReactiveLinearLayout_color);
		try {
			// color may be a decimal integer. Otherwise it is parsed as a color string such as
			// "#RRGGBB".
			mColor = Integer.parseInt(color);
		} catch (NumberFormatException e) {
			// Without the attribute, the same blue as ReactiveFrameLayout's default.
			mColor = color == null ? 0xff0000ff : Color.parseColor(color);
		}
		mColorAlphaSpeed = obtainStyledAttributes.getInteger(R.styleable.ReactiveLinearLayout_speed, 15);
		mAlpha = 0;
		mRed = 0;
		mGreen = 0;
		mBlue = 0;
		mHandler = new android.os.Handler();
		// Only fade mode builds its runnable here; in one-shot mode mRunnable stays null until the
		// first release.
		if (mIsFadeout) {
			mRunnable = new Runnable() {
				@Override
				public void run() {

					// As in ReactiveFrameLayout: alpha 255 at speed 15 reaches 0 after 17 runs.
					mAlpha -= mColorAlphaSpeed;
					if (mAlpha < 0) {
						mAlpha = 0;
					}

					invalidate();

					if (mAlpha == 0) {
						mHandler.removeCallbacks(mRunnable);
					} else {
						mHandler.post(mRunnable);
					}
				}
			};
		}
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

					// One-shot mode shows the color immediately and schedules the clear; removing
					// the pending clear first means a second tap within 500 ms restarts the delay.
					if (!mIsFadeout) {
						invalidate();
						if (mRunnable == null) {
							mRunnable = new Runnable() {
								@Override
								public void run() {
									mAlpha = 0;
									mRed = 0;
									mBlue = 0;
									mGreen = 0;
									invalidate();
								}
							};
						}
						mHandler.removeCallbacks(mRunnable);
						mHandler.postDelayed(mRunnable, 500);
					} else {
						if (mHandler == null) {
							mHandler = new android.os.Handler();
						}
						// Removing before posting keeps a repeated tap from starting a second,
						// overlapping fade.
						mHandler.removeCallbacks(mRunnable);
						mHandler.post(mRunnable);
					}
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
