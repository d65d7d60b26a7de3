/*
 * A grid of stamp thumbnails that loads its images lazily and off the UI thread. The adapter's
 * getView either shows a bitmap cached by position or shows a blank placeholder and queues a
 * QueueEntry in mTaskQueue. The background thread in mTask takes entries from that queue, decodes
 * each file at stamp size and hands the entry to myHandler. On the handler's thread the entry's
 * view gets its bitmap only if the view is still bound to the same position; the bitmap is then
 * cached and the entry goes back to mEntryPool. The decode thread blocks while a fling is in
 * progress or after onPause; onScrollStateChanged and onResume wake it, and onDestroy ends it.
 */
package jp.zalleno.android.mechastamp.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.GridView;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.NoSuchElementException;

import jp.zalleno.android.mechastamp.R;
import jp.zalleno.android.mechastamp.entity.Stamp;
import jp.zalleno.android.mechastamp.manager.BitmapDecodeManager;

public class MyGridView extends GridView {

	/**
	 * Both sizes are static, so every instance shares the values written by the most recent
	 * constructor; mCellSize sizes each cell and mStampSize is the decode target.
	 */
	private static int mCellSize;
	private static int mStampSize;
	/**
	 * Decoded bitmaps keyed by adapter position; written on the handler's thread, trimmed in
	 * getView and emptied by mapInitAndRecycle.
	 */
	private SparseArray<Bitmap> mPosBitmapMap;
	private Bitmap mBlank;
	private int mCacheMaxCount;
	/**
	 * Set by the decode thread just before it waits, and cleared by whoever notifies it, so notify
	 * is only attempted when the thread may be blocked.
	 */
	private volatile boolean mNowWaiting;
	private volatile boolean mStop;
	private volatile boolean mBusy;
	private volatile boolean mVisiblityInVisible;
	private int mVisibleItemCount;
	private int mNumColumns;
	/**
	 * onePageMax is the visible item count from the last onScroll; it stays 0 until then, which
	 * turns off trimming in getView.
	 */
	private int onePageMax, totalPage;
	private Thread mThread = null;
	/**
	 * The Handler binds to the looper of the thread that constructs the view, so handleMessage
	 * runs there, where touching views is allowed.
	 */
	private Handler myHandler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			QueueEntry entry = (QueueEntry) msg.obj;

			try {
				// Cells are reused, and the tag holds the position the cell was last bound to; if
				// it changed while decoding (entry for 3, tag now 27) the bitmap is recycled
				// instead of shown in the wrong cell.
				if (entry.position != Integer.parseInt(entry.view.getTag().toString())) {
					if (entry.bitmap != null && !entry.bitmap.isRecycled()) {
						entry.bitmap.recycle();
						entry.bitmap = null;
					}
					return;
				}

				entry.view.setBitmap(entry.bitmap);
				final int appendPos = entry.position;
				if (mPosBitmapMap == null) {
					mPosBitmapMap = new SparseArray<Bitmap>();
				}
				mPosBitmapMap.append(appendPos, entry.bitmap);
			} finally {
				// The finally returns the entry to the pool on the early return too, so pooled
				// entries are reused rather than lost.
				modPool(mEntryPool, Type.ADD, entry);
			}
		}
	};

	private enum Type {
		ADD, REMOVE;
	}

	/**
	 * Being static synchronized, this locks on the MyGridView class, serializing pool access
	 * between the UI and decode threads; REMOVE yields null when the list is empty.
	 */
	private static synchronized QueueEntry modPool(
			LinkedList<QueueEntry> entrys, Type type, QueueEntry entry) {
		QueueEntry rtn = null;
		switch (type) {
		case ADD:
			entrys.add(entry);
			rtn = entry;
			break;
		case REMOVE:
			try {

				if (entrys.size() > 0) {
					rtn = entrys.remove();
				}
			} catch (NoSuchElementException e) {
			}
			break;
		}
		return rtn;
	}

	/**
	 * Reusable QueueEntry objects: seeded in onScroll, taken in getView, handed back by the
	 * handler.
	 */
	LinkedList<QueueEntry> mEntryPool = new LinkedList<QueueEntry>();

	/**
	 * Same locking as modPool; entries are added at the tail and removed from the head, so decodes
	 * run in the order getView requested them.
	 */
	private static synchronized QueueEntry modQueue(
			LinkedList<QueueEntry> entrys, Type type, QueueEntry entry) {
		QueueEntry rtn = null;
		switch (type) {
		case ADD:
			entrys.add(entry);
			rtn = entry;
			break;
		case REMOVE:
			try {
				if (entrys.size() > 0) {
					rtn = entrys.remove();
				}
			} catch (NoSuchElementException e) {
			}
			break;
		}
		return rtn;
	}

	/**
	 * Pending decode requests, filled on the UI thread and drained by mTask.
	 */
	LinkedList<QueueEntry> mTaskQueue = new LinkedList<QueueEntry>();

	// decodes queued stamps off the UI thread; waits while flinging or paused
	private Runnable mTask = new Runnable() {
		@Override
		public void run() {

			// mStop is checked on every pass. onDestroy sets it and interrupts the thread so
			// a blocked wait() ends.
			while (!mStop) {
				// While flinging or paused, the thread blocks on this view's monitor until
				// onScrollStateChanged or onResume calls notify. The monitor is held only here,
				// and the flags are read again after mNowWaiting is set, so a wake-up that came
				// just before is not missed.
				if (mBusy || mVisiblityInVisible) {
					synchronized (MyGridView.this) {
						try {
							mNowWaiting = true;
							if (mBusy || mVisiblityInVisible) {
								MyGridView.this.wait();
							}
						} catch (InterruptedException e) {
						}
					}
				}
				// A null result means nothing is queued, and the loop goes round again.
				QueueEntry entry = modQueue(mTaskQueue, Type.REMOVE, null);
				if (entry != null) {
					// The result rides back inside the same entry, so the handler knows which
					// position and view it belongs to.
					Bitmap bitmap = BitmapDecodeManager.decodeBitmap(
							getContext(), entry.filePath, mStampSize,
							mStampSize);
					entry.bitmap = bitmap;
					Message msg = Message.obtain();
					msg.obj = entry;
					myHandler.sendMessage(msg);
				}
			}
		}
	};

	int mOneCellWidth, mOneCellHeight;
	boolean mOnItemClickEnable;
	private ArrayList<MyOnClickItemListener> mLstOnClickItemListener;

	public MyGridView(Context context, AttributeSet attrs) {
		super(context, attrs);

		// getDimension returns pixels as a float; the cast truncates any fraction.
		mStampSize = (int) context.getResources().getDimension(R.dimen.grid_view_one_cell_image_width);
		mCellSize = (int) context.getResources().getDimension(R.dimen.grid_view_one_cell_width);
		mPosBitmapMap = new SparseArray<Bitmap>();
		mBlank = BitmapDecodeManager
				.blackBitmap(mStampSize, mStampSize, 15);
		mOnItemClickEnable = true;
		setOnItemClickEnable(false);
		setFastScrollEnabled(true);

		// The column count comes from a dimension resource and is truncated to an int.
		mNumColumns = (int) getResources().getDimension(R.dimen.grid_view_columcount);
		setNumColumns(mNumColumns);

		ImageAdapter imageAdapter = new ImageAdapter(context,
				R.layout.grid_item);
		setAdapter(imageAdapter);

		setDrawingCacheEnabled(false);
		setWillNotCacheDrawing(true);

		mLstOnClickItemListener = new ArrayList<MyOnClickItemListener>();

		setOnScrollListener(new OnScrollListener() {

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				switch (scrollState) {
				// A fling pauses the decode thread at its next pass; any other state clears mBusy
				// and wakes the thread if it was waiting.
				case SCROLL_STATE_FLING:
					mBusy = true;
					break;
				default:
					if (mBusy) {
						mBusy = false;
						if (mThread != null && mNowWaiting) {
							synchronized (MyGridView.this) {
								try {
									MyGridView.this.notify();
									mNowWaiting = false;
								} catch (IllegalMonitorStateException e) {
								}
							}
						}
					}
					break;
				}
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {

				if (visibleItemCount > 0) {
					// One extra row is added. With 4 columns and 20 visible items this gives 24,
					// and the pool is seeded with 48 entries.
					mVisibleItemCount = mNumColumns + visibleItemCount;
					// When every item fits on screen there is one page; otherwise, for example,
					// 100 items with 20 visible gives totalPage 100 / 20 = 5.
					if (visibleItemCount == totalItemCount) {
						mCacheMaxCount = visibleItemCount;
						onePageMax = visibleItemCount;
						totalPage = 1;
					} else {
						mCacheMaxCount = visibleItemCount * 2;
						onePageMax = visibleItemCount;
						totalPage = totalItemCount / visibleItemCount;
					}

					// The pool is seeded only when empty, so this runs on the first onScroll with
					// items and again after mapInitAndRecycle clears it.
					if (mEntryPool.isEmpty()) {
						mEntryPool.clear();
						for (int i = 0; i < mVisibleItemCount * 2; i++) {
							mEntryPool.add(new QueueEntry());
						}
					}
				}
			}
		});

		// The decode thread starts with the view and runs until onDestroy.
		mThread = new Thread(mTask);
		mThread.start();

	}

	/**
	 * Clears both pause flags, then wakes the decode thread if it was waiting.
	 */
	public void onResume() {
		mBusy = false;
		mVisiblityInVisible = false;

		if (mThread != null && mNowWaiting) {
			synchronized (this) {
				try {
					notify();
					mNowWaiting = false;
				} catch (IllegalMonitorStateException e) {
				}
			}
		}
	}

	/**
	 * A decode already in progress still finishes; the thread blocks at the start of its next
	 * pass.
	 */
	public void onPause() {
		mVisiblityInVisible = true;
	}

	public void onDestroy() {
		// mStop is set before the interrupt, so the loop ends once the interrupted wait returns.
		mStop = true;
		if (mThread != null) {
			mThread.interrupt();
		}
	}

	/**
	 * Recycles every cached bitmap and empties the pool; the pool is seeded again by the next
	 * onScroll.
	 */
	public void mapInitAndRecycle() {
		final int size = mPosBitmapMap.size();
		for (int i = 0; i < size; i++) {
			Bitmap bm = mPosBitmapMap.valueAt(i);
			if (bm != null && !bm.isRecycled()) {
				bm.recycle();
			}
		}

		mPosBitmapMap.clear();
		mEntryPool.clear();
	}

	public void setOnItemClickEnable(boolean enable) {
		mOnItemClickEnable = enable;
	}

	public void setOneCellWidth(int width) {
		mOneCellWidth = width;
	}

	public void setOneCellHeight(int height) {
		mOneCellHeight = height;
	}

	public void addOnItemClickListener(MyOnClickItemListener onClickItemListener) {
		mLstOnClickItemListener.add(onClickItemListener);
	}

	/**
	 * Carries one request to the decode thread and the result back; instances are recycled through
	 * mEntryPool.
	 */
	public static class QueueEntry {
		public BitmapView view;
		public String filePath;
		public int position;
		public Bitmap bitmap;
	}

	public class ImageAdapter extends ArrayAdapter<Stamp> {
		public ArrayList<AsyncTask<Void, Void, Bitmap>> mDecodeQueue;
		public boolean mBusy;
		private LayoutInflater mInflater;
		private int mTextViewResourceId;
		private OnTouchListener mOnTouchListener;
		private android.view.View.OnClickListener mOnClickListener;

		public ImageAdapter(Context context, int textViewResourceId) {
			super(context, textViewResourceId);
			mInflater = LayoutInflater.from(context);
			mDecodeQueue = new ArrayList<AsyncTask<Void, Void, Bitmap>>();
			mBusy = false;
			mTextViewResourceId = textViewResourceId;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			Stamp photo = getItem(position);
			BitmapView bitmapView;
			// A new cell is built only when there is no view to reuse; one touch listener, made on
			// first need, is shared by all cells.
			if (convertView == null) {
				bitmapView = new BitmapView(getContext());
				bitmapView.setLayoutParams(new GridView.LayoutParams(
						mCellSize,
						mCellSize));
				bitmapView.setPadding(8, 8, 8, 8);
				bitmapView.setOnClickListener(mOnClickListener);
				if( mOnTouchListener == null){
					mOnTouchListener = new OnTouchListener() {

						@Override
						public boolean onTouch(View v, MotionEvent event) {
							// On ACTION_UP every registered MyOnClickItemListener gets the cell;
							// returning false leaves the click listener and default handling to
							// run as well.
							int action = event.getAction();
							BitmapView view = (BitmapView) v;
							switch (action) {
							case MotionEvent.ACTION_UP:
								int length = mLstOnClickItemListener.size();
								for (int i = 0; i < length; i++) {
									mLstOnClickItemListener.get(i).onClick(v);
								}
								break;
							}
							return false;
						}
					};
				}

				bitmapView.setOnTouchListener(mOnTouchListener);

			} else {
				bitmapView = (BitmapView) convertView;
			}

			// The tag must be set on every bind, reused views included, because the handler
			// compares it with the entry's position.
			bitmapView.setTag(Integer.valueOf(position));
			bitmapView.setUserData(position);

			// release cached bitmaps four pages before and after position
			int plus = position + (onePageMax * 4);
			int minus = position - (onePageMax * 4);
			if (onePageMax > 0) {

				// With onePageMax 20 and position 100, the bitmaps cached at 20 and 180 are
				// recycled and removed; only those two exact positions are trimmed per call.
				Bitmap removeBitmap = mPosBitmapMap.get(minus);

				mPosBitmapMap.remove(minus);
				if (removeBitmap != null && !removeBitmap.isRecycled()) {
					removeBitmap.recycle();
				}

				removeBitmap = mPosBitmapMap.get(plus);
				if (removeBitmap != null && !removeBitmap.isRecycled()) {
					removeBitmap.recycle();
				}

				mPosBitmapMap.remove(plus);
			}

			// A cache hit shows at once; otherwise the placeholder shows and a decode request is
			// queued.
			Bitmap cache = mPosBitmapMap.get(position);
			if (cache != null && !cache.isRecycled()) {
				bitmapView.setBitmap(cache);
			} else {
				bitmapView.setBitmap(mBlank);

				QueueEntry entry;
				// The pool is empty before the first onScroll seeds it, so a fresh entry is made.
				if(mEntryPool.isEmpty()){
					entry = new QueueEntry();
				}else{
					entry = modPool(mEntryPool, Type.REMOVE, null);
				}
				entry.position = position;
				entry.filePath = photo.path;
				entry.view = bitmapView;
				modQueue(mTaskQueue, Type.ADD, entry);

			}

			return bitmapView;
		}
	}

	public interface MyOnClickItemListener {
		void onClick(View view);
	}
}
