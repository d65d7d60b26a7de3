/*
 * Turns image assets or files into round-cornered bitmaps, frames bitmaps with a colored border
 * and paints translucent rounded panels. decodeBitmap returns a live cached bitmap for the path if
 * there is one. Otherwise it decodes with the shared options, fits the requested size to the
 * image's aspect ratio, and hands the result to clip_radius before recycling the decoded source.
 * Output is created in the ARGB_4444 config and drawn through static Rect, RectF and Paint objects
 * that are reused on every call.
 */
package jp.zalleno.android.mechastamp.manager;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.SoftReference;
import java.lang.reflect.Field;
import java.util.HashMap;

public class BitmapDecodeManager {
	private static final Bitmap.Config CONFIG = Bitmap.Config.ARGB_4444;
	private static BitmapFactory.Options mOpts = new BitmapFactory.Options();
	static {
		mOpts.inSampleSize = 1;
		mOpts.inPreferredConfig = CONFIG;
		mOpts.inPurgeable = true;
		try {
			// inNativeAlloc is set by reflection, so where getField throws NoSuchFieldException
			// the option is skipped and decoding still works.
			Field field = BitmapFactory.Options.class.getField("inNativeAlloc");
			field.setBoolean(mOpts, true);
		} catch (IllegalAccessException e) {
		} catch (NoSuchFieldException e) {
		}
	}

	/**
	 * Keyed by the path given to decodeBitmap; soft references can be cleared by the garbage
	 * collector, so a lookup may find an empty reference.
	 */
	public static final HashMap<String, SoftReference<Bitmap>> mBitmapCache = new HashMap<String, SoftReference<Bitmap>>();

	public static Bitmap decodeBitmap(Context context, String path, int width, int height) {
		Bitmap bitmap = null;
		SoftReference<Bitmap> ref = mBitmapCache.get(path);
		if (ref != null) bitmap = ref.get();
		// A cached bitmap is reused only while its reference is still set and it has not been
		// recycled; otherwise the image is decoded again.
		if (bitmap != null && bitmap.isRecycled() == false) return bitmap;

		InputStream in = null;
		mOpts.inJustDecodeBounds = false;
		try {
			in = context.getAssets().open(path);
			bitmap = BitmapFactory.decodeStream(in, null, mOpts);
		} catch (IOException e) {
			// not in the assets, so try the file system
			try {
				in = new FileInputStream(path);
				bitmap = BitmapFactory.decodeStream(in, null, mOpts);
			} catch (FileNotFoundException e1) {
			} finally {
				if (in != null) {
					try {
						in.close();
					} catch (IOException e2) {
					}
				}
			}
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException e2) {
				}
			}
		}
		// Null when the path could be neither opened nor decoded, either as an asset or as a file.
		if (bitmap == null) return null;

		int bw = bitmap.getWidth();
		int bh = bitmap.getHeight();
		// i and j start as the pixel size and are halved together while both are even. Halving
		// keeps the ratio, so only the numbers shrink: 640x480 stops at i=20, j=15, and 800x200
		// stops at i=100, j=25.
		int i = bw;
		int j = bh;
		// reduce the size to its aspect ratio
		while ((j % 2) == 0 && (i % 2) == 0) {
			j /= 2;
			i /= 2;
		}
		// The longer side keeps its requested length and the other is scaled by the ratio. A
		// 640x480 image asked for at 200x200 gets width 200 and height 200*15/20 = 150.
		if (j != i) {
			if (j > i) {
				width = (int) (width * ((float) i / j));
			} else {
				height = (int) (height * ((float) j / i));
			}
		}
		final int radius;
		// Images at least twice as long one way get radius 5 and the rest get 15; 100 against 25
		// gives 5, and 20 against 15 gives 15.
		if (j >= i * 2 || i >= j * 2) {
			radius = 5;
		} else {
			radius = 15;
		}
		Bitmap rtn = clip_radius(bitmap, width, height, radius, radius);
		if (bitmap != null) bitmap.recycle();
		return rtn;
	}

	public static Bitmap blackBitmap(int w, int h, int r) {
		Bitmap rtn = Bitmap.createBitmap(w, h, CONFIG);
		Canvas canvas = new Canvas(rtn);
		Paint p = new Paint();
		p.setAntiAlias(true);
		p.setFilterBitmap(true);
		canvas.drawARGB(0, 0, 0, 0);
		p.setColor(0x66000000);
		RECTF_BLACK.left = 0f;
		RECTF_BLACK.top = 0f;
		RECTF_BLACK.right = w;
		RECTF_BLACK.bottom = h;
		canvas.drawRoundRect(RECTF_BLACK, r, r, p);
		p.setXfermode(PORTER_DUFF_XFERMODE);
		canvas.drawBitmap(rtn, w, h, p);
		return rtn;
	}

	private static final RectF RECTF_BLACK = new RectF();
	private static final Rect RECT = new Rect();
	private static final RectF RECTF = new RectF();

	private static final PorterDuffXfermode PORTER_DUFF_XFERMODE = new PorterDuffXfermode(PorterDuff.Mode.SRC_IN);
	private static final UndoPaint PAINT = new UndoPaint();

	/**
	 * Draws an opaque white rounded rectangle, then draws src scaled to out_w by out_h with
	 * SRC_IN, so src shows only inside that shape and the corners stay transparent. Synchronized
	 * because RECT, RECTF and PAINT are static and rewritten on each call.
	 */
	public static synchronized Bitmap clip_radius(Bitmap src, int out_w, int out_h, float radius_x, float radius_y) {
		RECT.left = 0;
		RECT.top = 0;
		RECT.right = src.getWidth();
		RECT.bottom = src.getHeight();
		RECTF.left = 0f;
		RECTF.top = 0f;
		RECTF.right = out_w;
		RECTF.bottom = out_h;
		Bitmap dst = Bitmap.createBitmap(out_w, out_h, CONFIG);
		Canvas c = new Canvas(dst);
		// reset clears the SRC_IN xfermode left on PAINT by the previous call; without it, the
		// rounded rectangle would itself be drawn with SRC_IN onto an empty canvas.
		PAINT.reset();
		PAINT.setAntiAlias(true);
		PAINT.setFilterBitmap(true);
		PAINT.setColor(0xFFFFFFFF);
		c.drawARGB(0, 0, 0, 0);
		c.drawRoundRect(RECTF, radius_x, radius_y, PAINT);
		PAINT.setXfermode(PORTER_DUFF_XFERMODE);
		c.drawBitmap(src, RECT, RECTF, PAINT);
		return dst;
	}

	/**
	 * The result is borderWidth larger each way and filled with color. src is scaled into the rect
	 * from borderWidth to size minus borderWidth/2: a 100x100 src with border 10 gives 110x110,
	 * with src drawn at 85x85 from (10,10).
	 */
	public static Bitmap draw_border(Bitmap src, int borderWidth, int color) {
		RectF targetRect = new RectF(borderWidth, borderWidth, src.getWidth() - (borderWidth / 2), src.getHeight() - (borderWidth / 2));
		Bitmap dest = Bitmap.createBitmap(src.getWidth() + borderWidth, src.getHeight() + borderWidth, src.getConfig());
		Canvas canvas = new Canvas(dest);
		canvas.drawColor(color);
		canvas.drawBitmap(src, null, targetRect, null);
		return dest;
	}

	/**
	 * save snapshots color, alpha, anti-alias, text size, typeface, style, stroke width, dither
	 * and alignment, and restore reapplies them; the xfermode is not among them.
	 */
	private final static class UndoPaint extends Paint {
		private int savedColor;
		private int savedAlpha;
		private boolean savedAntiAlias;
		private float savedTextSize;
		private Typeface savedTypeface;
		private Style savedStyle;
		private float savedStrokeWidth;
		private boolean savedDither;
		private Align savedAlign;

		public UndoPaint() {
			save();
		}

		protected final void save() {
			savedColor = getColor();
			savedAlpha = getAlpha();
			savedAntiAlias = isAntiAlias();
			savedTextSize = getTextSize();
			savedTypeface = getTypeface();
			savedStyle = getStyle();
			savedStrokeWidth = getStrokeWidth();
			savedDither = isDither();
			savedAlign = getTextAlign();
		}

		protected final void restore() {
			setColor(savedColor);
			setAlpha(savedAlpha);
			setAntiAlias(savedAntiAlias);
			setTextSize(savedTextSize);
			setTypeface(savedTypeface);
			setStyle(savedStyle);
			setStrokeWidth(savedStrokeWidth);
			setDither(savedDither);
			setTextAlign(savedAlign);
		}
	}
}
