/*
 * Builds and caches the list data for package rows and for each package's stamp grid. getRowDatas
 * turns every package from PackageDAO into a RowData that points at the first stamp image path
 * from PathManager. getGridDatas lists the asset files in a package directory as Stamp entries.
 * Both results are held through soft references, so a cached list is reused until the collector
 * clears it and is then rebuilt, and callers receive the cached instance itself.
 */
package jp.zalleno.android.mechastamp.manager;

import android.content.Context;

import java.io.IOException;
import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.HashMap;

import jp.zalleno.android.mechastamp.dao.PackageDAO;
import jp.zalleno.android.mechastamp.entity.Package;
import jp.zalleno.android.mechastamp.entity.RowData;
import jp.zalleno.android.mechastamp.entity.Stamp;
import jp.zalleno.android.mechastamp.share.Consts;

public class StampManager {

	/**
	 * One shared cache for all packages; this class only sets it, so changes to package data
	 * appear only after the reference is cleared.
	 */
	public static SoftReference<ArrayList<RowData>> _RowDatas;
	public static final HashMap<String, SoftReference<ArrayList<Stamp>>> _GridDatas = new HashMap<String, SoftReference<ArrayList<Stamp>>>();

	/**
	 * DBの内容からアダプタに登録するリストの値を取得する
	 * <br>
	 * <br>なるべくキャッシュ済みの参照を返す
	 * @param context
	 * @return ArrayList<RowData>
	 */
	public static ArrayList<RowData> getRowDatas(Context context) {
		ArrayList<RowData> rowDatas = null;

		if (_RowDatas != null) {
			rowDatas = _RowDatas.get();
		}

		if (rowDatas == null) {
			ArrayList<Package> items = PackageDAO.selectAll(context);
			rowDatas = new ArrayList<RowData>(items.size());

			for (int i = 0, size = items.size(); i < size; i++) {
				Package p = items.get(i);

				String imagePath = PathManager.buildPathFirstStamp(context, p);

				// Packages without a first-image path are left out of the rows.
				if (imagePath == null) {
					continue;
				}

				RowData rowData = new RowData();
				rowData.imagePath = imagePath;
				rowData.name = p.name;
				rowData.title = p.title;
				rowData.id = p.id;
				rowData.isParchasedItem = p.isPayment;
				// The stamp count is stored as text, so 24 becomes "24".
				rowData.count = String.valueOf(p.stampNum);

				rowDatas.add(rowData);
			}
			_RowDatas = new SoftReference<ArrayList<RowData>>(rowDatas);
		}

		return rowDatas;
	}

	/**
	 * スタンプの内容からアダプタに登録するリストの値を取得する
	 * <br>
	 * <br>なるべくキャッシュ済みの参照を返す
	 * @param context
	 * @param p パッケージ
	 * @return ArrayList<Stamp>
	 */
	public static ArrayList<Stamp> getGridDatas(Context context, Package p) {

		ArrayList<Stamp> stampDatas = null;

		String packageId = p.id;

		SoftReference<ArrayList<Stamp>> ref = _GridDatas.get(packageId);
		if (ref != null) {
			stampDatas = ref.get();
		}

		if (stampDatas == null) {
			String path = PathManager.buildPath(context, p);
			String[] lists =null;
			try {
				lists = context.getAssets().list(path);
			} catch (IOException e) {

			}

			// The separator is added once, so each stamp path is the directory plus the file name,
			// for example "stamp/Package01/" followed by the listed name.
			path += Consts.PATH_SEPARATOR;
			stampDatas = new ArrayList<Stamp>(lists.length);

			for (int i = 0, size = lists.length; i < size; i++) {

				Stamp stampData = new Stamp();
				stampData.path = path + lists[i];
				// Every grid stamp starts out marked as not purchased.
				stampData.isParchasedItem = false;
				stampDatas.add(stampData);
			}

			// Cached per package id, so packages that share an id also share one grid.
			_GridDatas.put(packageId, new SoftReference<ArrayList<Stamp>>(stampDatas));
		}

		return stampDatas;
	}
}
