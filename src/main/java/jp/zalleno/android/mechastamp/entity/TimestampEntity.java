package jp.zalleno.android.mechastamp.entity;

/**
 * タイムスタンプを格納するクラス
 */
public class TimestampEntity {
	
	/** タイムスタンプ */
	public Long timestamp;
	
}
