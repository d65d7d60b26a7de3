/*
 * Callback run after a stored value changes, receiving the changed object.
 */
package jp.zalleno.android.mechastamp.manager;

/**
 * SharedPrefernceの値変更時リスナー
 */
public interface PreferenceChangeListener {

	public void onChanged(Object obj);
}
