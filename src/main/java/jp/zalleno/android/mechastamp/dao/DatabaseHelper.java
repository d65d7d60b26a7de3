/*
 * Keeps one process-wide SQLite connection to items.db in static fields, opened lazily by
 * initDataBase or getDB and shared by PackageDAO's queries. The first open of a new file runs
 * onCreate, which builds the package table and fills it from bundled assets. deleteDatabase
 * removes the file and clears both statics, so the next call starts over.
 */
package jp.zalleno.android.mechastamp.dao;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * DB Open Helper
 */
public class DatabaseHelper extends SQLiteOpenHelper {

	private static final String DB_NAME = "items.db";
	private static final int DB_VERSION = 1;
	
	/**
	 * Shared by every caller; null until first opened and null again after deleteDatabase.
	 */
	static SQLiteDatabase mDB;
	private  Context mContext;
	private static DatabaseHelper mHelper;
	
	//////////////////////////////////////////////////////////////////////
	//Publics
	//////////////////////////////////////////////////////////////////////
	
	public static void initDataBase(Context context){
		// Only the first call opens; later calls keep the existing helper and connection.
		if(mHelper == null)
		{
			mHelper = new DatabaseHelper(context);
			mDB = mHelper.getReadableDatabase();
		}
	}
	
	/**
	 * Builds whichever of the helper or the connection is missing, so it works without a prior
	 * initDataBase call.
	 */
	public static SQLiteDatabase getDB(Context context){
		
		if(mHelper == null)
		{
			mHelper = new DatabaseHelper(context);
		}
		
		if(mDB == null)
		{
			mDB = mHelper.getReadableDatabase();
		}	
		
		return mDB;
	}	
	
	//////////////////////////////////////////////////////////////////////
	//Lifecycle
	//////////////////////////////////////////////////////////////////////
	public DatabaseHelper(Context context) {
		super(context, DB_NAME, null, DB_VERSION);
		mContext = context; 
	}
	
	public static void deleteDatabase(Context context) 
	{
		context.deleteDatabase(DB_NAME);
		if (mHelper != null) {
			mHelper.close();
		}
		// The next initDataBase or getDB opens a new database.
		mHelper = null;
		mDB = null;
	}
	
	//////////////////////////////////////////////////////////////////////
	//MANAGE DATABASE STRUCITURES
	//////////////////////////////////////////////////////////////////////
	
	@Override
	public void onCreate(SQLiteDatabase db) {
		// Table first, then rows, because insertCsvData writes into the table this call creates.
		PackageDAO.createTable(db);
		PackageDAO.insertCsvData(mContext,db);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		
	}
		
	public static boolean isTableExists(Context context, String tableName){
		
		boolean isExist = false;
		SQLiteDatabase db = getDB(context);
		String sql = "SELECT COUNT(*) AS count FROM sqlite_master WHERE type='table' AND name= ?";
		Cursor c =  db.rawQuery(sql, new String[]{tableName});
		c.moveToFirst();	
		int table_count = 0;
		// Reads only the first row; the COUNT query returns exactly one, so table_count stays 0
		// when no table has that name.
		while(!c.isAfterLast()){
			table_count = c.getInt(c.getColumnIndex("count"));	
			break;
		}
		
		c.close();
		
		isExist = (0 < table_count) ? true : false;	
		
		return isExist;
	}
	
	
}
