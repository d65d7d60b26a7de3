/*
 * A TextView that always draws a thin black shadow, offset half a pixel right and down.
 */
package jp.zalleno.android.mechastamp.view;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.widget.TextView;

public class MyTextView extends TextView {

	public MyTextView(Context context, AttributeSet attrs) {
		super(context, attrs);

		setShadowLayer(0.5f, 0.5f, 0.5f, Color.BLACK);

	}

}
