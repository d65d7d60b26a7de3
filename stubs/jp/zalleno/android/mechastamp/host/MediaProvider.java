package jp.zalleno.android.mechastamp.host;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import java.util.ArrayList;

/**
 * Stand-in for the media provider the app was written for, which took a file's path in the
 * _data column. It is the host's part: the start and the tests register it for the authority
 * "media". Rows are kept in memory; a row's _id is its position from 1, and a selection of the
 * form "column=?" picks the rows whose column equals the one argument.
 */
public class MediaProvider extends ContentProvider {

	private final ArrayList<ContentValues> mRows = new ArrayList<ContentValues>();

	@Override
	public boolean onCreate() {
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
			String sortOrder) {
		MatrixCursor cursor = new MatrixCursor(projection);
		for (int i = 0; i < mRows.size(); i++) {
			ContentValues row = mRows.get(i);
			if (selection != null) {
				String column = selection.substring(0, selection.indexOf('=')).trim();
				if (!selectionArgs[0].equals(row.getAsString(column))) continue;
			}
			Object[] values = new Object[projection.length];
			for (int j = 0; j < projection.length; j++) {
				values[j] = "_id".equals(projection[j]) ? Integer.valueOf(i + 1) : row.get(projection[j]);
			}
			cursor.addRow(values);
		}
		return cursor;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		mRows.add(new ContentValues(values));
		return ContentUris.withAppendedId(uri, mRows.size());
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		return 0;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		return 0;
	}
}
