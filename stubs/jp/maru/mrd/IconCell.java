package jp.maru.mrd;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

/**
 * Stand-in for an icon-ad cell. There is no ad network here, so the cell stays empty.
 */
public class IconCell extends View {

	private float mTitleTextSize;

	public IconCell(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/** The stand-in loader never receives content, so it keeps no cells to fill. */
	public void addToIconLoader(IconLoader<?> loader) {
	}

	public void setTitleTextSize(float size) {
		mTitleTextSize = size;
	}
}
