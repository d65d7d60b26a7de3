/*
 * An image view that tints itself while pressed and reports a click when the finger lifts. The
 * constructor turns the touchColor attribute into a SRC_ATOP color filter and installs a private
 * touch listener through super. The overridden setOnClickListener and setOnTouchListener only
 * store their listeners, and the private listener calls them.
 */
package jp.zalleno.android.mechastamp.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import jp.zalleno.android.mechastamp.R;

public class TouchableImageView extends ImageView{

	private int mTouchColor;

	private OnClickListener mOnClickListener;
	private OnTouchListener mOnTouchListenerPrivate;
	private OnTouchListener mOnTouchListener;

	private PorterDuffColorFilter mColorFilter;

	public TouchableImageView(Context context, AttributeSet attrs) {
		super(context, attrs);

		TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.TouchableImageView);
		// When the attribute is absent, the default is a partly transparent black.
		mTouchColor = typedArray.getColor(R.styleable.TouchableImageView_touchColor, 0x55000000);

		// SRC_ATOP lays the color only over the image's non-transparent pixels.
		mColorFilter = new PorterDuffColorFilter(mTouchColor, PorterDuff.Mode.SRC_ATOP);

		mOnTouchListenerPrivate = new OnTouchListener() {
			public boolean onTouch(View v, MotionEvent e) {
				switch (e.getAction()) {
				case MotionEvent.ACTION_DOWN:
					touch();
					break;
				case MotionEvent.ACTION_CANCEL:
					release();
					break;
				case MotionEvent.ACTION_UP:
					release();
					// The click fires on every ACTION_UP, even when the finger has moved off the
					// view.
					if (mOnClickListener != null) {
						mOnClickListener.onClick(v);
					}
					break;
				}

				// The stored touch listener sees every event after the tint handling, and its
				// return value is ignored.
				if (mOnTouchListener != null) {
					mOnTouchListener.onTouch(v, e);
				}

				// Returning true keeps the gesture's later events, such as UP, coming to this
				// listener.
				return true;
			}
		};
		// super is used because this class's own setOnTouchListener only stores the listener.
		super.setOnTouchListener(mOnTouchListenerPrivate);

		typedArray.recycle();
	}

	/**
	 * The click listener is kept here instead of being given to the platform.
	 */
	public void setOnClickListener(OnClickListener l) {
		this.mOnClickListener = l;
	}

	public void setOnTouchListener(OnTouchListener l) {
		this.mOnTouchListener = l;
	}

	public void touch() {
		setColorFilter(mColorFilter);
	}

	public void release() {
		clearColorFilter();
	}
}
