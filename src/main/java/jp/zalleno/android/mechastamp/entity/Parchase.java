package jp.zalleno.android.mechastamp.entity;

/**
 * パーチェスエンティティ
 */
public class Parchase extends TimestampEntity{
	/** パッケージID */
	public String packageId;
}
