/*
 * Plain holder of a zip entry's name and size.
 */
package jp.zalleno.android.mechastamp.entity;

/**
 * MyZipEntry.java
 */
public class MyZipEntry {
	public String name;
	public long size;
}
