package jp.zalleno.android.mechastamp.entity;

/**
 * Viewable.java
 */
public class Viewable {
	/** アイテムID*/
	public String itemId;
	/** 挿入日付 */
	public String insertDate;
}
