/*
 * One row of the package table as filled by PackageDAO; the flags hold the 0/1 columns, and number
 * holds the sort position.
 */
package jp.zalleno.android.mechastamp.entity;

/**
 * パッケージデータを定義するクラス
 */
public class Package {
	public String id;
	public String title;
	public String company;
	public String name;
	public String imageName;
	public boolean isPayment;
	public boolean isLocal;
	public String purchase;
	public int number;
	public int stampNum;
}
