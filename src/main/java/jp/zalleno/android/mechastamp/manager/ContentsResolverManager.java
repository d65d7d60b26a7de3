/*
 * Gives a MediaStore content URI for an image file. It reuses the row whose _data column equals
 * the file path, or inserts a new row when none matches. It returns null when the file is null,
 * missing or not a regular file.
 */
package jp.zalleno.android.mechastamp.manager;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.File;

public class ContentsResolverManager {
	public static Uri regist(Context context, File file) {
		Uri uri = null;
		if (file != null && file.exists() && file.isFile()) {
			String id = null;
			ContentResolver cr = context.getContentResolver();
			Cursor c = cr.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new String[] { "_id" }, "_data=?", new String[] { file.getPath() }, null);
			c.moveToFirst();
			if ( c.isAfterLast() == false ) {
				// only the first match will be used.
				id = c.getString(c.getColumnIndex("_id"));
			}
			c.close();
			if (id != null) {
				// The URI is the external images table URI with the row id appended.
				uri = Uri.parse(android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI + "/" + id);
			} else { // not registered in the MediaStore yet.
				ContentValues values = new ContentValues();
				// The MIME type is image/ followed by whatever SDManager.getSuffix returns for the
				// path.
				values.put("mime_type", "image/" + SDManager.getSuffix(file.getPath()));	// pass the suffix
				values.put("title", file.getName()); 
				values.put("_display_name", file.getName()); 
				values.put("_data", file.getPath()); 
				values.put("_size", file.length()); 
				values.put("description", file.getName()); 
				// MediaStore keeps date_modified in seconds, so the millisecond clock is divided
				// by 1000.
				values.put("date_modified", System.currentTimeMillis() / 1000l); 
				uri = context.getContentResolver().insert(android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values); 
			}
		}
		return uri;
	}
}
