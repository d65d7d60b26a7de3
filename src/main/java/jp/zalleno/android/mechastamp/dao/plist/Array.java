package jp.zalleno.android.mechastamp.dao.plist;

/**
 * Plistファイル内のArray要素
 */
public class Array {
}
