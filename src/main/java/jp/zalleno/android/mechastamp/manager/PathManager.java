/*
 * Builds asset paths of the form "stamp", separator, "Package" plus the title with "PL_" removed.
 * It also memoizes each package's first-image path by package id in soft references, which the
 * collector may clear at any time.
 */
package jp.zalleno.android.mechastamp.manager;

import android.content.Context;

import java.lang.ref.SoftReference;
import java.util.HashMap;

import jp.zalleno.android.mechastamp.entity.Package;
import jp.zalleno.android.mechastamp.share.Consts;

public class PathManager {

	public static final HashMap<String, SoftReference<String>> mPathCache = new HashMap<String, SoftReference<String>>();

	/**
	 * assetsからファイル群を読み込む際のパッケージディレクトリのパスを作成する。
	 *
	 *
	 * @param context 　コンテキスト
	 * @param p パッケージ
	 * @return ファイルパス
	 */
	public static String buildPath(Context context, Package p) {

		String rtn = "stamp" + Consts.PATH_SEPARATOR + getPackageDirName(p);

		return rtn;
	}

	/**
	 * assetsからファイルを読み込む際のパスを作成する。(１ファイル目のパス)
	 *
	 *
	 * @param context 　コンテキスト
	 * @param p パッケージ
	 * @return ファイルパス
	 */
	public static String buildPathFirstStamp(Context context, Package p) {

		String rtn = null;

		// A missing entry or a cleared reference both leave rtn null, and either case rebuilds the
		// path and caches it again.
		SoftReference<String> ref = mPathCache.get(p.id);
		if (ref != null) {
			rtn = ref.get();
		}

		if (rtn == null) {

			String path = "stamp" + Consts.PATH_SEPARATOR + getPackageDirName(p);
			rtn = path + Consts.PATH_SEPARATOR + p.imageName;

			SoftReference<String> newRef = new SoftReference<String>(rtn);
			// The cache is keyed only by id, so a later imageName for the same id is not seen
			// while the cached string survives.
			mPathCache.put(p.id, newRef);
		}

		return rtn;
	}

	private static String getPackageDirName(Package p) {

		String title = p.title;
		// For example, title "PL_01" gives "Package01"; replace removes every occurrence of "PL_",
		// not only a leading one.
		String rtn = "Package" + title.replace("PL_", "");
		return rtn;
	}
}
