/*
 * Shows RowData rows with thumbnails loaded off the main thread. getView fills in the text at
 * once, shows a blank bitmap and queues a QueueEntry for any position without a usable cached
 * bitmap. A worker thread started in the constructor takes entries, decodes the file and posts the
 * entry to myHandler on the main thread. The handler shows the bitmap only if the view's tag still
 * holds that position, caches it in mPosBitmapMap and returns the entry to mEntryPool. The worker
 * sleeps on mLock while a fling is in progress or the screen is paused, and is woken when
 * scrolling settles or onResume runs.
 */
package jp.zalleno.android.mechastamp.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.NoSuchElementException;

import jp.zalleno.android.mechastamp.R;
import jp.zalleno.android.mechastamp.entity.RowData;
import jp.zalleno.android.mechastamp.manager.BitmapDecodeManager;

public class CategoryListView extends ListView {
	private Handler myHandler = new Handler() {
		public void handleMessage(Message msg) {
			QueueEntry entry = (QueueEntry) msg.obj;
			try {
				// Row views are reused, so the tag set in getView may now name a later position; a
				// mismatch means the decoded bitmap is no longer wanted and it is recycled.
				if (entry.mTag == Integer.parseInt(entry.bitmapView.getTag().toString())) {

					entry.bitmapView.setBitmap(entry.bitmap);
					int appendPos = entry.position;
					// 画像保持領域
					if (mPosBitmapMap == null) {
						mPosBitmapMap = new SparseArray<Bitmap>();
					}
					mPosBitmapMap.append(appendPos, entry.bitmap);
				} else if (entry.bitmap != null && !entry.bitmap.isRecycled()) {
					entry.bitmap.recycle();
					entry.bitmap = null;
				}
			} finally {
				// The entry returns to the pool whether or not its bitmap was used.
				modPool(mEntryPool, 1, entry);
			}

		}
	};

	public static class QueueEntry {
		public BitmapView bitmapView;
		public TextView id;
		public TextView name;
		public int position;
		public int mTag;
		public String filePath;
		public Bitmap bitmap;
	}

	LinkedList<Integer> mReleaseQueue = new LinkedList<Integer>();
	LinkedList<QueueEntry> mEntryPool = new LinkedList<QueueEntry>();

	/**
	 * Monitor that the worker waits on and that the scroll listener and onResume notify.
	 */
	private Object mLock = new Object();

	private class SlowAdapter extends BaseAdapter {
		private LayoutInflater mInflater;
		private Context mContext;
		View.OnClickListener onClickListener;

		public SlowAdapter(Context context) {
			mContext = context;
			mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		public int getCount() {
			return mListData.size();
		}

		public Object getItem(int position) {
			return position;
		}

		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View v = convertView;
			ViewHolder holder = null;
			if (v == null) {
				v = mInflater.inflate(R.layout.list_item, parent, false);
			}

			holder = (ViewHolder) v.getTag();
			if (holder == null) {
				holder = new ViewHolder();
				holder.bitmapView = (BitmapView) v.findViewById(R.id.image);
				holder.name = (TextView) v.findViewById(R.id.name);
				holder.count = (TextView) v.findViewById(R.id.count);
				holder.id = (TextView) v.findViewById(R.id.package_id);
				v.setTag(holder);
			}
			v.setOnClickListener(onClickListener);

			RowData data = mListData.get(position);
			holder.name.setText(data.name);
			holder.count.setText(data.count + "個");
			holder.id.setText(data.id);
			// The tag is the position the handler checks before setting a decoded bitmap.
			holder.bitmapView.setTag(position);
			// 前後2ページ分離れた位置のキャッシュを解放する
			int prevCacheRemovePos = position - onePageMax * 2;
			int nextCacheRemovePos = position + onePageMax * 2;
			Bitmap bm = mPosBitmapMap.get(prevCacheRemovePos);
			if (bm != null && !bm.isRecycled()) {
				bm.recycle();
			}

			bm = mPosBitmapMap.get(nextCacheRemovePos);
			if (bm != null && !bm.isRecycled()) {
				bm.recycle();
			}

			bm = mPosBitmapMap.get(position);
			if (bm != null && !bm.isRecycled()) {
				holder.bitmapView.setBitmap(bm);
			} else {
				holder.bitmapView.setBitmap(mBlank);
				QueueEntry entry = null;
				// Entries come from the pool when possible; a new one is made only when the pool
				// is empty.
				if (mEntryPool.isEmpty()) {
					entry = new QueueEntry();
				} else {
					entry = modPool(mEntryPool, 0, null);
				}

				entry.bitmapView = holder.bitmapView;
				entry.filePath = data.imagePath;
				entry.mTag = position;
				entry.position = position;
				// Queued for the worker; modQueue is synchronized because the worker removes from
				// the same list.
				modQueue(mTaskQueue, 1, entry);

			}

			return v;
		}
	}

	public static class ViewHolder {
		public BitmapView bitmapView;
		public TextView id;
		public TextView name;
		public TextView count;
		public int position;
		public String filePath;
	}

	public List<RowData> mListData = null;
	private int mVisibleItemCount;
	private int mCacheMaxCount;
	private int totalPage;
	private int onePageMax;
	private volatile boolean mNowWaiting;
	private volatile boolean mVisiblityInVisible;
	private volatile boolean mBusy;
	private volatile boolean mStop;
	private Thread mThread = null;
	private SparseArray<Bitmap> mPosBitmapMap;
	private Bitmap mBlank;
	private static int mStampSize;

	public CategoryListView(Context context, AttributeSet attrs) {
		super(context, attrs);

		// set basic values
		mStampSize = (int) context.getResources().getDimension(R.dimen.list_view_image_width);
		mListData = new ArrayList<RowData>();
		mPosBitmapMap = new SparseArray<Bitmap>();
		mBlank = BitmapDecodeManager.blackBitmap(mStampSize, mStampSize, 15);

		// prepare
		setFastScrollEnabled(true);
		setDrawingCacheEnabled(false);
		SlowAdapter slowAdapter = new SlowAdapter(context);
		setAdapter(slowAdapter);
		setScrollingCacheEnabled(false);
		setDividerHeight(0);
		setFooterDividersEnabled(false);

		// スクロールリスナをセット
		setOnScrollListener(new OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				switch (scrollState) {
				// A fling pauses decoding; any other state clears the flag and wakes the worker if
				// it is waiting.
				case OnScrollListener.SCROLL_STATE_FLING:
					mBusy = true;
					break;
				default:
					if (mBusy) {
						mBusy = false;
						if (mNowWaiting == true) {
							// The worker holds mLock only around its wait(), so this waits at
							// most until the worker reaches wait().
							synchronized (mLock) {
								try {
									mLock.notify();
								} catch (IllegalMonitorStateException e) {
								}
								mNowWaiting = false;
							}
						}
					}
					break;
				}
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
					int totalItemCount) {
				if (visibleItemCount > 0) {
					// One extra row covers a partly shown row. With 10 of 50 rows visible:
					// onePageMax 11, cache count 44, totalPage 5. When every row is visible, the
					// list is one page.
					mVisibleItemCount = visibleItemCount + 1;
					if (visibleItemCount == totalItemCount) {
						mCacheMaxCount = visibleItemCount;
						onePageMax = visibleItemCount;
						totalPage = 1;
					} else {
						mCacheMaxCount = mVisibleItemCount * 4;
						onePageMax = mVisibleItemCount;
						totalPage = totalItemCount / visibleItemCount;
					}
					// The pool is refilled with two pages of entries only when it is empty, so it
					// does not grow on every scroll.
					if (mEntryPool.isEmpty()) {
						mEntryPool.clear();
						for (int i = 0; i < mVisibleItemCount * 2; i++) {
							mEntryPool.add(new QueueEntry());
						}
					}
				}
			}
		});

		// スレッド起動
		mThread = new Thread(mTask);
		mThread.start();

	}

	/**
	 * 表示再開
	 */
	public void onResume() {
		// Clears both pause conditions and wakes the worker if it is waiting.
		mVisiblityInVisible = false;
		mBusy = false;
		if (mNowWaiting == true) {
			// スレッドを再開する
			synchronized (mLock) {
				try {
					mLock.notify();
				} catch (IllegalMonitorStateException e) {
				}
				mNowWaiting = false;
			}
		}
	}

	/**
	 * 画面非表示
	 */
	public void onPause() {
		mVisiblityInVisible = true;
	}

	/**
	 * スレッド停止/メモリクリア
	 */
	public void onDestroy() {
		// The flag ends the worker loop and the interrupt wakes it from wait; every cached bitmap
		// is then recycled and the map dropped.
		mStop = true;
		if (mThread != null) {
			mThread.interrupt();
		}

		// 読み込んだ画像をメモリから解放する
		int size = mPosBitmapMap.size();
		Bitmap bm = null;
		for (int i = 0; i < size; i++) {
			bm = mPosBitmapMap.valueAt(i);
			if (bm != null && !bm.isRecycled()) {
				bm.recycle();
			}
		}
		mPosBitmapMap.clear();
		mPosBitmapMap = null;

		mEntryPool.clear();

	}

	public void setOnClickRowListener(OnClickListener clickListener) {
		((SlowAdapter) getAdapter()).onClickListener = clickListener;
	}

	private LinkedList<QueueEntry> mTaskQueue = new LinkedList<QueueEntry>();
	private Runnable mTask = new Runnable() {

		@Override
		public void run() {
			while (mStop == false) {
				// If busy or hidden, wait. mLock is held only here, and the flags are read again
				// after mNowWaiting is set, so a wake-up that came just before is not missed.
				if (mBusy || mVisiblityInVisible) {
					synchronized (mLock) {
						try {
							mNowWaiting = true;
							if (mBusy || mVisiblityInVisible) {
								mLock.wait();
							}
						} catch (InterruptedException e) {
						}
					}
				}
				// Returns null when the queue is empty, and the loop then simply goes round again.
				QueueEntry entry = modQueue(mTaskQueue, 0, null);

				if (entry != null) {
					// Decoding runs on the worker thread; only the handler touches the view.
					Bitmap bm = BitmapDecodeManager.decodeBitmap(getContext(), entry.filePath,
							mStampSize, mStampSize);
					entry.bitmap = bm;
					Message msg = Message.obtain();
					msg.obj = entry;
					myHandler.sendMessage(msg);
				}

			}
		}
	};

	/**
	 * Static synchronized, so the lock is the class and is shared by every instance. Operation 0
	 * removes and returns the head, or null when the queue is empty; 1 appends and returns the
	 * entry; any other value does nothing.
	 */
	private static synchronized QueueEntry modQueue(LinkedList<QueueEntry> queue, int operation,
			QueueEntry entry) {
		QueueEntry rtn = null;
		switch (operation) {
		case 0:
			try {
				if (queue.size() > 0)
					rtn = queue.remove();
			} catch (NoSuchElementException e) {
			}
			break;
		case 1:
			queue.add(entry);
			rtn = entry;
			break;
		default:
			break;
		}
		return rtn;
	}

	/**
	 * Same locking and operation codes as modQueue, applied to the entry pool.
	 */
	private static synchronized QueueEntry modPool(LinkedList<QueueEntry> pool, int operation,
			QueueEntry entry) {
		QueueEntry rtn = null;
		switch (operation) {
		case 0:
			try {
				if (pool.size() > 0)
					rtn = pool.remove();
			} catch (NoSuchElementException e) {
			}
			break;
		case 1:
			pool.add(entry);
			rtn = entry;
			break;
		default:
			break;
		}
		return rtn;
	}
}
