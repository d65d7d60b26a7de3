package jp.zalleno.android.mechastamp.entity;

/**
 * 純粋なスタンプデータを扱うクラス
 */
public class Stamp {
	/** ファイルパス */
	public String path;
	/** 購入済みアイテムか否か(false=無料スタンプ) */
	public boolean isParchasedItem;
}
