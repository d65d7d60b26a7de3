/*
 * Builds a title bar with a back button, a next button and a title text, all set up from layout
 * XML attributes. The constructor inflates the bar, reads the styled attributes, and either shows
 * each button with its text and a colored background or hides it. When an onClick attribute names
 * a method, the method is looked up on the context's class during construction. Each click then
 * posts a call of that method, with the button as argument, to the handler, and disables the
 * button for 1000 ms. The attribute array is recycled once the title has been read.
 */
package jp.zalleno.android.mechastamp.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import jp.zalleno.android.mechastamp.R;

public class TitleBarLayout extends LinearLayout{
    /**
     * Built on the first back click and reused by later clicks; mRunnableNext below works the same
     * way for the next button.
     */
    private Runnable mRunnableBack;
    private Runnable mRunnableNext;
    /**
     * Holds only the latest re-enable runnable, and a click on either button replaces it.
     */
    private Runnable mResetFlag;

    /**
     * A no-argument Handler binds to the looper of the thread running the constructor, so posted
     * calls run on that thread.
     */
    private Handler mHandler;

    public TitleBarLayout(final Context context, AttributeSet attrs) {
        super(context, attrs);

        final Context con = context;

        mHandler = new Handler();

        LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // The bar is inflated without a parent, so it gets no layout params from the inflater and
        // they are set explicitly below.
        LinearLayout layout = (LinearLayout) inflater.inflate(R.layout.top, null, false);
        addView(layout);

        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);

        layout.setLayoutParams(layoutParams);

        // Every attribute read must come before the recycle at the end of the constructor.
        TypedArray typedArray = context.obtainStyledAttributes(attrs,R.styleable.TitleBarLayout);

        // back button
        String bText = typedArray.getString(R.styleable.TitleBarLayout_bText);
        String bColor = typedArray.getString(R.styleable.TitleBarLayout_bColor);
        // A missing visibility attribute counts as visible.
        boolean bVisible = typedArray.getBoolean(R.styleable.TitleBarLayout_bVisible, true);
        String bOnClick = typedArray.getString(R.styleable.TitleBarLayout_bOnClick);

        final Button back = (Button) layout.findViewById(R.id.back);

        if (bVisible) {
            back.setText(bText);
            // Black is the fallback: only "blue" and "red" pick other shapes, so a missing color
            // or "green" both leave this value.
            int backgroundResourceId = R.xml.shape_button_black;

            if ("blue".equals(bColor)) {
                backgroundResourceId = R.xml.shape_button_blue;
            } else if ("red".equals(bColor)) {
                backgroundResourceId = R.xml.shape_button_red;
            }
            back.setBackgroundResource(backgroundResourceId);
        } else {
            back.setBackgroundResource(R.xml.shape_button_transparent);
            back.setClickable(false);
            back.setLongClickable(false);
            // INVISIBLE keeps the button's space in the layout, unlike GONE.
            back.setVisibility(Button.INVISIBLE);
        }


        // The handler is wired whether or not the button is visible.
        if (bOnClick != null) {
            Method method= null;
            try {
                // getMethod matches only a public method, declared or inherited, that takes
                // exactly one View parameter.
                method = context.getClass().getMethod(bOnClick,new Class[]{View.class});
            } catch (NoSuchMethodException e) {
                // A handler the context lacks is a layout error, reported when the layout is built.
                throw new IllegalArgumentException(bOnClick, e);
            }

            final Method backMethod = method;

            back.setOnClickListener(new OnClickListener() {

                public void onClick(View v) {
                    if (mRunnableBack == null) {
                        mRunnableBack = new Runnable() {
                            public void run() {
                                try {
                                    backMethod.invoke(con, back);
                                } catch (IllegalArgumentException e) {
                                } catch (IllegalAccessException e) {
                                } catch (InvocationTargetException e) {
                                }
                            }
                        };
                    }
                    // Posting rather than invoking directly runs the handler after the current
                    // click dispatch has returned.
                    mHandler.post(mRunnableBack);
                    // Turning clickable off blocks repeated taps until the delayed runnable turns
                    // it back on.
                    v.setClickable(false);

                    final View clickedView = v;

                    mResetFlag = new Runnable() {
                        public void run() {
                            clickedView.setClickable(true);
                        }
                    };
                    // For example, a tap at time t leaves the button unclickable until about t +
                    // 1000 ms.
                    mHandler.postDelayed(mResetFlag, 1000);

                }
            });
        }

        // next button
        String nText = typedArray.getString(R.styleable.TitleBarLayout_nText);
        String nColor = typedArray.getString(R.styleable.TitleBarLayout_nColor);
        boolean nVisible = typedArray.getBoolean(R.styleable.TitleBarLayout_nVisible, true);
        String nOnClick = typedArray.getString(R.styleable.TitleBarLayout_nOnClick);

        final Button next = (Button) layout.findViewById(R.id.next);

        if (nVisible) {
            next.setText(nText);
            int backgroundResourceId = R.xml.shape_button_black;

            if ("blue".equals(nColor)) {
                backgroundResourceId = R.xml.shape_button_blue;
            } else if ("red".equals(nColor)) {
                backgroundResourceId = R.xml.shape_button_red;
            }
            next.setBackgroundResource(backgroundResourceId);
        } else {
            next.setBackgroundResource(R.xml.shape_button_transparent);
            next.setClickable(false);
            next.setLongClickable(false);
            next.setVisibility(Button.INVISIBLE);
        }

        // Same lookup and click handling as for the back button, with the next button's
        // attributes.
        if (nOnClick != null) {
            Method method= null;
            try {
                method = context.getClass().getMethod(nOnClick,new Class[]{View.class});
            } catch (NoSuchMethodException e) {
                throw new IllegalArgumentException(nOnClick, e);
            }

            final Method nextMethod = method;
            next.setOnClickListener(new OnClickListener() {

                public void onClick(View v) {
                    if (mRunnableNext == null) {
                        mRunnableNext = new Runnable() {
                            public void run() {
                                try {
                                    nextMethod.invoke(con, next);
                                } catch (IllegalArgumentException e) {
                                } catch (IllegalAccessException e) {
                                } catch (InvocationTargetException e) {
                                }
                            }
                        };
                    }
                    mHandler.post(mRunnableNext);
                    // The next button is also locked for 1000 ms after each click.
                    v.setClickable(false);

                    final View clickedView = v;

                    mResetFlag = new Runnable() {
                        public void run() {
                            clickedView.setClickable(true);
                        }
                    };
                    mHandler.postDelayed(mResetFlag, 1000);

                }
            });
        }

        // title
        String tText = typedArray.getString(R.styleable.TitleBarLayout_tText);
        boolean tVisible = typedArray.getBoolean(R.styleable.TitleBarLayout_tVisible, true);

        TextView title = (TextView) layout.findViewById(R.id.title);
        // The title is bold whether or not it is shown.
        title.setTypeface(Typeface.DEFAULT, Typeface.BOLD);

        if (tVisible) {
            title.setText(tText);
        } else {
            title.setClickable(false);
            title.setLongClickable(false);
            // A hidden title keeps its space in the bar.
            title.setVisibility(TextView.INVISIBLE);
        }
        // Returns the attribute array; reading it after this point is not allowed.
        typedArray.recycle();


    }

}
