/*
 * Constants shared across the app: a debug switch, the platform file separator, storage directory
 * names, an ad ID, a price label and a remote text address.
 */
package jp.zalleno.android.mechastamp.share;

public interface Consts {
	// デバッグフラグ
	public static final boolean DEBUG = false;

	// 区切り文字
	public static final String PATH_SEPARATOR = System.getProperty("file.separator");

	// ストレージカード（本体or外部）に作成されるディレクトリ名
	public static final String DIR_NAME_HEADER_PACKAGE = "Package";
	public static final String DIR_NAME_STAMP = "stamp";

	// スタンプ・着せ替え/アイコン広告ID
	public static final String ICON_AD_ID = "mechastamp_icon_A";

	// スタンプの価格
	public static final String STAMP_PRICE = "￥99";

	public static final String ADY_URL = "http://ads.example/mechastamp_android.txt";
}
