package jp.zalleno.android.mechastamp.entity;

import java.io.Serializable;

/**
 * お気に入りエンティティ
 */
public class Favorite extends TimestampEntity implements Serializable{
	/** ファイルパス */
	public String path;
	/** 購入済みアイテムか否か(false=無料スタンプ) */
	public boolean isParchasedItem;
	
}
