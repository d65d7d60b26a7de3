package jp.zalleno.android.mechastamp.entity;

import java.io.Serializable;

/**
 * 閲覧履歴のエンティティ
 */
public class History extends TimestampEntity implements Serializable{
	/** ファイルパス */
	public String path;
	/** 購入済みアイテムか否か(false=無料スタンプ) */
	public boolean isParchasedItem;
}
