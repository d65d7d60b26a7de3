/*
 * Holds a plist dictionary's key-value entries together with an ordered list of child
 * dictionaries; PackageDAO reads package records from the children and their fields by key.
 */
package jp.zalleno.android.mechastamp.dao.plist;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Plistファイル内のDictionary要素
 */
public class Dictionary {
	
	private HashMap<String, Object> mKeyValuePairs = new HashMap<String, Object>();
	private ArrayList<Dictionary> mDictionaries = new ArrayList<Dictionary>();
	
	public void putValue(String key, Object value) {
		mKeyValuePairs.put(key, value);
	}
	
	public Object getValue(String key) {
		return mKeyValuePairs.get(key);
	}
	
	public void addDictionary(Dictionary dictionary) {
		mDictionaries.add(dictionary);
	}
	
	/**
	 * Returns the internal list itself, not a copy.
	 */
	public ArrayList<Dictionary> getDictionaries(){
		return mDictionaries;
	}
	
}
