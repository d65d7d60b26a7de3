/*
 * Stacks a supplied image view above a single-line white title with a gray shadow. The constructor
 * casts the view to ImageView and its drawable to BitmapDrawable, so any other view or drawable
 * throws ClassCastException. It also stores the bitmap and its height and width. The color filter
 * methods pass straight through to the image.
 */
package jp.zalleno.android.mechastamp.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.BitmapDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import jp.zalleno.android.mechastamp.R;

public class TitledImageView extends LinearLayout {
    private View mView;
    private String mTitle;
    private Bitmap mBitmap;
    private int mBitMapHeight;
    private int mBitMapWidth;

    public static boolean flg = false;
    public TitledImageView(Context context, View view, String title) {
        super(context);
        setOrientation(LinearLayout.VERTICAL);

        mView = view;
        addView(mView);

        if (mBitmap != null && !mBitmap.isRecycled()) {
            mBitmap.recycle();
        }

        // Both casts must hold, or construction fails here.
        mBitmap = ((BitmapDrawable) ((ImageView)mView).getDrawable()).getBitmap();
        mBitMapHeight = mBitmap.getHeight();
        mBitMapWidth = mBitmap.getWidth();

        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
        // The image gets weight 0.5 and the title gets weight 1.0 below, both with FILL_PARENT
        // size.
        layoutParams.weight = 0.5f;
        mView.setLayoutParams(layoutParams);

        mTitle = title;
        TextView textView = new TextView(context);
        // getDimension already returns pixels, so setting the size in PX units keeps the text from
        // being scaled a second time.
        textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.tabbar_icon_title_textsize));
        textView.setText(mTitle);
        textView.setTextColor(Color.WHITE);
        // Long titles stay on one line instead of wrapping.
        textView.setSingleLine(true);
        textView.setShadowLayer(1.5f, 1.5f, 1.5f, Color.GRAY);
        textView.setGravity(Gravity.CENTER);
        addView(textView);

        layoutParams = new LinearLayout.LayoutParams(
                LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
        layoutParams.weight = 1.0f;
        textView.setLayoutParams(layoutParams);

        flg = !flg;
    }

    public void setColorFilter(int color, PorterDuff.Mode mode) {
        ((ImageView)mView).setColorFilter(color, mode);
    }

    public void clearColorFilter() {
        ((ImageView)mView).clearColorFilter();
    }

    /**
     * Returns the same view that was passed to the constructor.
     */
    public View getView() {
        return mView;
    }

    public String getTitle() {
        return mTitle;
    }


}
