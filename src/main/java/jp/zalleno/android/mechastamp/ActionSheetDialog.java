/*
 * A bottom-sheet style dialog: a translucent, title-less window whose base layout holds a
 * container, and subclasses inflate their own content into that container through setContentView.
 * Two shared slide animations move content by the parent's height, over 400 ms each, and hold
 * their end position. The close animation's end listener performs the real Dialog dismissal, and
 * the back key dismisses the dialog.
 */
package jp.zalleno.android.mechastamp;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;

public class ActionSheetDialog extends Dialog {
	/**
	 * A translate animation carrying an end flag, which the close listener sets once the close
	 * slide finishes.
	 */
	private static class MyTranslateAnimation extends TranslateAnimation {
		boolean mIsEnded;
		public MyTranslateAnimation(int fromXType, float fromXValue,
				int toXType, float toXValue, int fromYType, float fromYValue,
				int toYType, float toYValue) {
			super(fromXType, fromXValue, toXType, toXValue, fromYType, fromYValue,
					toYType, toYValue);
		}

	}

	/**
	 * Positions are fractions of the parent: Y 1.0 is one parent height below, so this slide goes
	 * up into place and the close one goes back down.
	 */
	private static final MyTranslateAnimation ANIMATION_OPEN = new MyTranslateAnimation(Animation.RELATIVE_TO_PARENT,0.0f,Animation.RELATIVE_TO_PARENT,0.0f,
            Animation.RELATIVE_TO_PARENT,1.0f,Animation.RELATIVE_TO_PARENT,0.0f);
	static {
		ANIMATION_OPEN.setDuration(400);
		ANIMATION_OPEN.setFillAfter(true);
	}

	private static final MyTranslateAnimation ANIMATION_CLOSE = new MyTranslateAnimation(Animation.RELATIVE_TO_PARENT,0.0f,Animation.RELATIVE_TO_PARENT,0.0f,
            Animation.RELATIVE_TO_PARENT,0.0f,Animation.RELATIVE_TO_PARENT,1.0f);
	static {
		ANIMATION_CLOSE.setDuration(400);
		ANIMATION_CLOSE.setFillAfter(true);
	}

	private Animation.AnimationListener mAnimationOpenListener = new Animation.AnimationListener() {

		public void onAnimationStart(Animation animation) {
		}

		public void onAnimationRepeat(Animation animation) {
		}

		public void onAnimationEnd(Animation animation) {
		}

	};

	private Animation.AnimationListener mAnimationCloseListener = new Animation.AnimationListener() {

		public void onAnimationStart(Animation animation) {
		}

		public void onAnimationRepeat(Animation animation) {
		}

		public void onAnimationEnd(Animation animation) {
			ActionSheetDialog.ANIMATION_CLOSE.mIsEnded = true;
			// Calls Dialog.dismiss directly, bypassing any dismiss override in this class or its
			// subclasses.
			ActionSheetDialog.super.dismiss();
		}

	};

	public ActionSheetDialog(Context context) {
		super(context, android.R.style.Theme_Translucent_NoTitleBar);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// The base layout must go through super here, because this class's own setContentView only
		// inflates into the container that this layout provides.
		super.setContentView(R.layout.action_sheet_dialog);

		// ANIMATION_CLOSE is static and shared by every instance, so this replaces the listener
		// set by any dialog created earlier.
		ANIMATION_CLOSE.setAnimationListener(mAnimationCloseListener);

	}

	@Override
	public void setContentView(int layoutResID) {

		// Needs onCreate to have run first; before that, the container lookup has nothing to find.
		ViewGroup content = (ViewGroup) findViewById(R.id.main_view_container);
		LayoutInflater li = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		li.inflate(layoutResID, content);

	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			dismiss();
			// Returning true consumes the back key, so the default handling doesn't run as well.
			return true;
		}
		return super.onKeyUp(keyCode, event);
	}
}
