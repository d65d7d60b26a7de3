/*
 * A list of six fixed help titles separated by one-pixel black lines. Each row's ListItem holder
 * is stored as the view tag. A row tap passes that holder to the OnClickItemListener set through
 * setOnClickItemListener, and its position field identifies the tapped title.
 */
package jp.zalleno.android.mechastamp.view;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

import jp.zalleno.android.mechastamp.R;

public class HelpTopListView extends ListView {

	public HelpTopListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		HelpTopViewAdapter adapter = new HelpTopViewAdapter(context);
		setAdapter(adapter);
		setScrollingCacheEnabled(false);

		// 仕切り線を追加
		setDivider(new ColorDrawable(context.getResources().getColor(R.color.black)));
		setDividerHeight(1);

		// ヘッダー・フッター部分への仕切りをONにする
		setHeaderDividersEnabled(true);
		setFooterDividersEnabled(true);
	}

	/**
	 * 各アイテムのクリックリスナーをセットする
	 * @param clickListener
	 */
	public void setOnClickItemListener(OnClickItemListener clickListener) {
		((HelpTopViewAdapter) getAdapter()).setOnClickItemListener(clickListener);
	}

	public static class HelpTopViewAdapter extends BaseAdapter {
		private LayoutInflater mInflater;
		private Context mContext;
		View.OnClickListener mOnClickListener;
		OnClickItemListener mOnClickItemListener;

		private ArrayList<String> mDatas;

		public HelpTopViewAdapter(Context context) {
			mContext = context;
			mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

			mDatas = new ArrayList<String>(6);
			mDatas.add("スタンプの送り方");
			mDatas.add("お気に入りの登録方法");
			mDatas.add("お気に入りからの使い方");
			mDatas.add("履歴の使い方");
			mDatas.add("レビュー/スタンプ要望");
			mDatas.add("購入情報のリストア");
			// One shared listener for all rows; a tap reads the holder from the tag and is ignored
			// while no item listener is set.
			mOnClickListener = new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					ListItem viewHolder = (ListItem) v.getTag();
					if (mOnClickItemListener != null) {
						mOnClickItemListener.onClick(viewHolder);
					}
				}
			};
		}

		/**
		 * クリック時のイベントをセットする
		 * @param listener
		 */
		public void setOnClickItemListener(OnClickItemListener listener) {
			// Replaces any earlier listener; null stops tap reporting.
			mOnClickItemListener = listener;
		}

		public int getCount() {
			return mDatas.size();
		}

		public Object getItem(int position) {
			return mDatas.get(position);
		}

		public long getItemId(int position) {
			// Uses the title's hash as the ID, so IDs depend only on the text.
			return mDatas.get(position).hashCode();
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			View v = convertView;
			ListItem data = null;
			if (v == null) {
				v = mInflater.inflate(R.layout.list_item_help_top, parent, false);
				// Attached only on inflation; a reused view already carries it.
				v.setOnClickListener(mOnClickListener);
			}

			data = (ListItem) v.getTag();
			if (data == null) {
				data = new ListItem();
				data.title = (TextView) v.findViewById(R.id.title);
				v.setTag(data);
			}

			// Updated on every bind because a reused view may have shown another row.
			data.position = position;
			String title = mDatas.get(position);
			data.title.setText(title);

			return v;
		}

		/**
		 * ヘルプ項目1行分のビューを保持する
		 */
		public static class ListItem {
			public TextView title;
			public int position;
		}
	}

	/**
	 * Receives the tapped row's holder; position indexes the six titles in list order.
	 */
	public interface OnClickItemListener {
		public void onClick(HelpTopViewAdapter.ListItem item);
	}
}
