/*
 * Plain holder of an item's id, name, company, description and price.
 */
package jp.zalleno.android.mechastamp.entity;

/**
 * ItemInfo.java
 */
public class ItemInfo {
	public String name;
	public String itemId;
	public String company;
	public String description;
	public String price;
}
