/*
 * Plain holder of one row's display fields, with count and price kept as strings.
 */
package jp.zalleno.android.mechastamp.entity;

/**
 * スタンプリスト画面用のデータを定義するクラス
 */
public class RowData {
	
	public String id;
	public String title;
	public String count;
	public String price;
	public String company;
	public String imagePath;
	public boolean isParchasedItem;
	public String name;
	
}
