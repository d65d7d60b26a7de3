/*
 * A button kept to one centered line of text, with a half-pixel black shadow; horizontal scrolling
 * lets a long label stay on one line instead of wrapping.
 */
package jp.zalleno.android.mechastamp.view;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.Button;

public class MyButton extends Button {

    public MyButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        setHorizontallyScrolling(true);
        setLines(1);
        setShadowLayer(0.5f, 0.5f, 0.5f, Color.BLACK);
        setMaxLines(1);
        setGravity(Gravity.CENTER);
    }
}
