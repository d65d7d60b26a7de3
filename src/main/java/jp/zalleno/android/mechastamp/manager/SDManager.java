/*
 * Copies assets and zip contents to external storage and provides path helpers. Both copy methods
 * check that storage is mounted, create their target directory one segment at a time with
 * makeDirIfNotExists, and then stream bytes into files. showAlertIfSDCardUnMounted offers a dialog
 * that opens the storage settings when storage is not mounted.
 */
package jp.zalleno.android.mechastamp.manager;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Environment;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import jp.zalleno.android.mechastamp.share.Consts;

public class SDManager {


	/**
	 * Thrown by copyToSD when storage is not mounted, so callers can tell it apart from the null
	 * returned when a copy fails.
	 */
	public static class UnMountException extends Exception {
	}

	/**
	 * SDカードにコピーする。すでにコピーされていた場合は何もしない
	 * @param context コンテキスト
	 * @param inPath 入力ファイル パス
	 * @param outName 出力ファイル名
	 * @return コピー先のパス。失敗時はnull
	 */
	public static String copyToSD(Context context, String inPath, String outName) throws UnMountException {

		if (!isExternalStorageEnable()) {
			throw new UnMountException();
		}

		String dirPath = getOutDir(context);
		makeDirIfNotExists(dirPath);

		// The target sits under getOutDir, "/MechaStamp" below the storage root; an existing file
		// of the same name is returned without comparing contents.
		File copyFile = new File(dirPath + Consts.PATH_SEPARATOR + outName);
		if (copyFile.exists()) {
			// すでに作成ずみ
			return copyFile.toString();
		}

		InputStream input = null;
		FileOutputStream output = null;

		try {

			input = context.getAssets().open(inPath);
			output = new FileOutputStream(copyFile);

			int size = 0;
			// Copies in 4096-byte chunks; read returns -1 at the end of the asset, which ends the
			// loop, and each write uses only the count just read.
			byte[] buff = new byte[4096];

			while (true) {
				size = input.read(buff);
				if (size < 0) {
					break;
				}

				output.write(buff, 0, size);
			}

			output.flush();
			output.close();
			// Setting the streams to null after closing keeps the catch block from closing them
			// again.
			output = null;

			input.close();
			input = null;
		} catch (Exception e) {
			try {
				if (output != null) {
					output.close();
				}
				if (input != null) {
					input.close();
				}
			} catch (Exception e2) {
			}
			// A partial copy would pass for a finished one on the next call.
			copyFile.delete();
			return null;
		}

		return copyFile.toString();
	}
	public static void copyZipContentsToSD(Context context, ZipInputStream zipInputStream) {

		if (isExternalStorageEnable()) {
			makeDirIfNotExists(SDManager.getExternalFilesDir(context));

			BufferedOutputStream bufferedOutputStream = null;
			try {
				ZipEntry zipEntry = null;
				// For each entry the path is checked, the entry is written, and closeEntry runs in
				// the finally block before getNextEntry moves on.
				while ((zipEntry = zipInputStream.getNextEntry()) != null) {

					try {
						String baseDir = getExternalFilesDir(context);
						// The entry name is appended to the base path unchanged; getCanonicalPath
						// below resolves any ".." segments before the prefix test, and the added
						// separator stops a sibling such as "files2" from matching "files".
						File outFile = new File(baseDir + Consts.PATH_SEPARATOR + zipEntry.getName());
						// 展開先ディレクトリの外を指すエントリは書き出さない
						if (!outFile.getCanonicalPath().startsWith(new File(baseDir).getCanonicalPath() + File.separator)) {
							continue;
						}

						if (zipEntry.isDirectory()) {
							SDManager.makeDirIfNotExists(getExternalFilesDir(context) + Consts.PATH_SEPARATOR + zipEntry.getName());
						} else {
							bufferedOutputStream = new BufferedOutputStream(new FileOutputStream(getExternalFilesDir(context) + Consts.PATH_SEPARATOR + zipEntry.getName()));

							int c;
							// Copies one byte per read call; -1 marks the end of the current
							// entry, not of the whole archive.
							while((c = zipInputStream.read()) != -1){
								bufferedOutputStream.write(c);
							}
						}
					} catch (IOException e) {
					} finally {
						if (zipInputStream != null) {
							zipInputStream.closeEntry();
						}
						if (bufferedOutputStream != null) {
							bufferedOutputStream.close();
							bufferedOutputStream = null;
						}
					}
				}
			} catch (IOException e) {

			} finally {
				// The stream is closed here although the caller passed it in, so it cannot be used
				// after this call.
				if (zipInputStream != null) {
					try {
						zipInputStream.close();
					} catch (IOException e) {
					}
				}
			}
		}
	}

	/**
	 * ディレクトリを作成する
	 * @param path パス;/区切り
	 */
	public static void makeDirIfNotExists(String path) {

		if (path == null || path.length() == 0) {
			return;
		}

		// Splits the path on the separator and creates each segment under the growing prefix; for
		// example, "/mnt/sdcard/MechaStamp" creates "/mnt", then "/mnt/sdcard", then the full
		// path. Empty segments from leading or doubled separators are skipped, and the first
		// segment always resolves from the root.
		String[] targets = path.split(Consts.PATH_SEPARATOR);
		String mntSd = "";
		for (String target : targets) {
			if (target == null || "".equals(target)) {
				continue;
			}
			File outDir = new File(mntSd, target);
			if (!outDir.exists()) {
				outDir.mkdir();
			}
			mntSd += Consts.PATH_SEPARATOR + target;
		}
	}

	/**
	 * SDカードの読み込み可否状態を取得する
	 */
	public static boolean isExternalStorageEnable() {

		String state = Environment.getExternalStorageState();
		boolean rtn;
		if (Environment.MEDIA_MOUNTED.equals(state)) {
			rtn = true;
		} else {
			rtn = false;
		}
		return rtn;
	}
	public static String getOutDir(Context context) {

		if (!isExternalStorageEnable()) {
			return null;
		}

		// Returns null when storage is not mounted, so copyToSD checks the mount state before
		// calling this.
		String rtn = Environment.getExternalStorageDirectory() + "/MechaStamp";
		return rtn;
	}
	public static String getExternalFilesDir(Context context) {

		if (!isExternalStorageEnable()) {
			return null;
		}

		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO){
			// From API level 8 (FROYO) the platform's app-specific external directory is used;
			// earlier levels build the equivalent path by hand.
			return context.getExternalFilesDir(null).toString();
		} else {
			return Environment.getExternalStorageDirectory() + "/Android/data/" + context.getPackageName() + "/files";
		}
	}

	/**
	 * Returns the text after the last dot, so "a/b.png" gives "png"; a path with no dot is
	 * returned whole, and null stays null.
	 */
	public static String getSuffix(String path) {

		String rtn;
		if (path == null) {
			rtn = null;
		} else {

			int lastIndex = path.lastIndexOf(".");
			if (lastIndex != -1) {
				rtn = path.substring(lastIndex + 1);
			} else {
				rtn = path;
			}
		}
		return rtn;
	}

	/**
	 * SDカードがマウントされてないことの警告を表示する
	 */
	public static void showAlertIfSDCardUnMounted(final Activity activity) {

		if (!isExternalStorageEnable()) {
			DialogManager.showAlertDialog(activity
					, "SDカードがマウントされていません。"
					, "SDカードがマウントされていない場合、スタンプを他のアプリで使うことができません。設定画面に移動してSDカードのマウントを行って下さい。"
					, "はい"
					, new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {

							dialog.dismiss();

							// The positive button opens the system storage settings screen; the
							// cancel button only closes the dialog.
							Intent intent = new Intent(android.provider.Settings.ACTION_MEMORY_CARD_SETTINGS);
							activity.startActivity(intent);
						}
					},
					"キャンセル",
					new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					}
					);
		}
	}
}
