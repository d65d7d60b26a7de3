/*
 * An ImageView that only passes its context and XML attributes on to ImageView and adds no
 * behaviour of its own.
 */
package jp.zalleno.android.mechastamp.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * FadeInImageViewの基底クラス。ImageViewのsetAlpha(int)とsetImageBitmapをそのまま使う。
 */
public class OriginalImageView extends ImageView {

	public OriginalImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
