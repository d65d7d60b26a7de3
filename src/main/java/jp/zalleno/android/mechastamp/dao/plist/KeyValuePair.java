/*
 * Pairs one plist key with its value, held in public fields.
 */
package jp.zalleno.android.mechastamp.dao.plist;

/**
 * KeyValuePairの情報を格納するクラス
 */
public class KeyValuePair {
	
	public String mKey;
	public Object mValue;
	
	public KeyValuePair(String key, Object value) {
		mKey = key;
		mValue = value;
	}
	
}
