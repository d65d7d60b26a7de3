/*
 * Sorts TimestampEntity objects newest first by comparing the right-hand timestamp with the
 * left-hand one.
 */
package jp.zalleno.android.mechastamp.manager;

import java.util.Comparator;

import jp.zalleno.android.mechastamp.entity.TimestampEntity;

// タイムスタンプの新しい順に並べる
public class TimestampComparator implements Comparator<TimestampEntity> {
 
	@Override
	public int compare(TimestampEntity lhs, TimestampEntity rhs) {

		//引数を入れ替えることによって逆順になる
		return rhs.timestamp.compareTo(lhs.timestamp);
	}

}
