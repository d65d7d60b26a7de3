/*
 * A view that draws its bitmap stretched to its own size with rounded corners of 10 pixels. Each
 * onDraw builds an ARGB bitmap, fills a rounded rectangle into it, draws the image over it with
 * SRC_IN so only the rounded area keeps pixels, and copies the result to the canvas.
 */
package jp.zalleno.android.mechastamp.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Bitmap.Config;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

public class MyImageView extends View {

	/**
	 * Static, so the first instance to be constructed configures the one Paint that all instances
	 * share.
	 */
	private static Paint mPaint;
	private Bitmap mBitmap;

	public MyImageView(final Context context, final AttributeSet attrs) {
		super(context, attrs);

		if (mPaint == null) {
			mPaint = new Paint();
			mPaint.setStyle(android.graphics.Paint.Style.STROKE);
			mPaint.setAntiAlias(true);
			mPaint.setColor(Color.GRAY);
		}
	}

	public Bitmap getImageBitmap() {
		return mBitmap;
	}

	/**
	 * This does not request a redraw; the new bitmap appears at the next onDraw.
	 */
	public void setImageBitmap(Bitmap bitmap) {
		mBitmap = bitmap;
	}

	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		if (mBitmap == null) {
			return;
		}

		// The whole source bitmap is used.
		Rect src = new Rect(0, 0, mBitmap.getWidth(), mBitmap.getHeight());
		Rect dst = new Rect(
				getPaddingLeft(),
				getPaddingTop(),
				getWidth() - getPaddingRight(),
				getHeight() - getPaddingBottom());

		// The padding is added back. For width 100, height 100 and padding 8, dst is (8, 8, 92,
		// 92), so w = 100 and h = 100.
		int w = dst.right + dst.left;
		int h = dst.bottom + dst.top;

		// The rounded image is built off screen, with alpha for its transparent corners.
		Bitmap output = Bitmap.createBitmap(w, h, Config.ARGB_8888);
		final Canvas outputCanvas = new Canvas(output);

		// 角の丸い長方形を描画する
		final RectF rectF = new RectF(0, 0, w, h);
		// The corner radius is in pixels, not density-scaled.
		int roundPx = 10;
		final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		outputCanvas.drawRoundRect(rectF, roundPx, roundPx, paint);

		final Paint paintTwo = new Paint();
		/*
		 * 要素同士がどのように交わるかをコントロールする「Xfermode」を角丸四角形のpaintに設定する Xfermodeは、ブレンドモードのこと
		 * ここでは「描画先の画像にだけ重なるときに描画する」モードを指定している
		 * また、この「要素同士の交わり方」は中身がアルファ成分を持っている場合にも、きちんと制御される
		 */
		paintTwo.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
		// The bitmap is stretched over the full w by h area, so its aspect ratio is not kept.
		outputCanvas.drawBitmap(mBitmap, src, new Rect(0, 0, w, h), paintTwo);
		canvas.drawBitmap(output, 0, 0, paint);

	}

}
