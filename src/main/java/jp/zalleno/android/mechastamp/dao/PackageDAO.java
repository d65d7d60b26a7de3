/*
 * Creates and seeds the package table, and reads it back as Package objects. Seeding runs from
 * DatabaseHelper.onCreate: it reads the package list and sort order from plist assets, builds
 * lookup maps from four two-column CSV assets, then inserts one row per package dictionary,
 * joining the maps by id, title or the "right" value. The queries get the shared connection
 * through DatabaseHelper.getDB, so the first query on a fresh install also triggers seeding.
 */
package jp.zalleno.android.mechastamp.dao;

import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import au.com.bytecode.opencsv.CSVReader;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;

import jp.zalleno.android.mechastamp.dao.plist.Dictionary;
import jp.zalleno.android.mechastamp.entity.Package;
import jp.zalleno.android.mechastamp.manager.PlistManager;

/**
 * DAO of Package Table
 */
public class PackageDAO {
		
	public static void createTable(SQLiteDatabase db){
		// "if not exists" makes a repeated call a no-op rather than an error.
		String sql = "create table if not exists package (id INTEGER PRIMARY KEY , " +
				"title TEXT , company TEXT, name TEXT, image_name TEXT, is_payment INTEGER, " +
				"is_local INTEGER, purchase TEXT, number INTEGER, stamp_num INTEGER)";
		
	    db.execSQL(sql); 	    
	}

	public static void insertCsvData(Context context, SQLiteDatabase db){	
		
		Dictionary packageData = null; 
		
		InputStream is = null;
		try 
		{
			is = context.getAssets().open("plist/PackageList.plist");
			// Each child dictionary of the result is read as one package's fields in the insert
			// loop below.
			packageData = PlistManager.read(is);
			is.close();
		} 
		catch (Exception e) {
			if (is != null) {try {is.close();} catch (IOException e1) {}}
		}
		
		//ソートに使うパッケージIDリストを取得
		ArrayList<Object> sortedPackageIdList = null;
		try 
		{
			is = context.getAssets().open("plist/PackageSortList.plist");
			Dictionary sortDic = PlistManager.read(is);
			// Only the first child dictionary of the sort plist is used; its PackageList value
			// holds package ids in display order.
			Dictionary packageSortList = sortDic.getDictionaries().get(0);
			sortedPackageIdList = (ArrayList<Object>)packageSortList.getValue("PackageList");
			is.close();

		} 
		catch (Exception e) {
			if (is != null) {try {is.close();} catch (IOException e1) {}}
		}
		
		//Set CompanyInfo
		CSVReader reader;
		String[] nextLine;
		// Each map takes column 0 as key and column 1 as value, and a repeated key keeps the later
		// row. Read failures are swallowed, which leaves a map partly or wholly empty, so later
		// lookups return null.
		HashMap<String,String> companyInfo = new HashMap<String, String>();
		try 
		{
			reader = new CSVReader(new InputStreamReader(context.getAssets().open("csv/CompanyInfo.csv"),"UTF-8"));
			while ((nextLine = reader.readNext()) != null) {
				companyInfo.put(nextLine[0], nextLine[1]);
			}
			reader.close();
		}
		catch (Exception e) {} 
		
		//Set packageName
		HashMap<String,String> packageNames = new HashMap<String, String>();
		try 
		{
			reader = new CSVReader(new InputStreamReader(context.getAssets().open("csv/PackageNames.csv"),"UTF-8"));
			while ((nextLine = reader.readNext()) != null) {
				packageNames.put(nextLine[0], nextLine[1]);
			}
			reader.close();
		}
		catch (Exception e) {} 
		
		//Set iconStamp
		HashMap<String,String> iconStamps = new HashMap<String, String>();
		try 
		{
			reader = new CSVReader(new InputStreamReader(context.getAssets().open("csv/IconStamps.csv"),"UTF-8"));
			while ((nextLine = reader.readNext()) != null) {
				iconStamps.put(nextLine[0], nextLine[1]);
			}
			reader.close();
		}
		catch (Exception e) {} 
		
		//Set numbers
		HashMap<String,String> packageNums = new HashMap<String, String>();
		try 
		{
			reader = new CSVReader(new InputStreamReader(context.getAssets().open("csv/StampNum.csv"),"UTF-8"));
			while ((nextLine = reader.readNext()) != null) {
				packageNums.put(nextLine[0], nextLine[1]);
			}
			reader.close();
		}
		catch (Exception e) {} 		
		
		// Column indexes are looked up once and reused for every row, so each insert only binds
		// values.
		DatabaseUtils.InsertHelper ih = new DatabaseUtils.InsertHelper(db,"package");
		final int idIndex = ih.getColumnIndex("id"); 
		final int titleIndex = ih.getColumnIndex("title");
		final int companyIndex = ih.getColumnIndex("company");
		final int nameIndex = ih.getColumnIndex("name");
		final int imageNameIndex = ih.getColumnIndex("image_name");
		final int isPaymentIndex = ih.getColumnIndex("is_payment");
		final int isLocalIndex = ih.getColumnIndex("is_local");
		final int purchaseIndex = ih.getColumnIndex("purchase");
		final int numberIndex = ih.getColumnIndex("number");
		final int stampNumIndex = ih.getColumnIndex("stamp_num");
		
		int i = 0;
		for(i = 0; i < packageData.getDictionaries().size(); i++)
		{
			Dictionary packageDic = packageData.getDictionaries().get(i);
			
			String id = (String)packageDic.getValue("id");
			String title = (String)packageDic.getValue("title");
			// Company comes from the CSV keyed by the package's right value, not by its id.
			String company = companyInfo.get(packageDic.getValue("right"));
			// Name is keyed by id, while image name and stamp count are keyed by title; a key
			// absent from its CSV binds null.
			String name = packageNames.get(id);
			String imageName = iconStamps.get(title);
			String isPayment;
			// Only the exact string "true" maps to 1; any other value, including a missing key,
			// stores 0.
			if("true".equals((String)packageDic.getValue("payment")))
			{
				isPayment = "1";
			}
			else
			{
				isPayment = "0";
			}
			String isLocal;
			if("true".equals((String)packageDic.getValue("local")))
			{
				isLocal = "1";
			}
			else
			{
				isLocal = "0";
			}
			
			String purchase = (String)packageDic.getValue("purchase");
			// number is the id's position in the sort list, which selectAll orders by. For
			// example, the third id in that list gets 2, and an id not in the list gets -1, so it
			// sorts before all listed ones.
			String number = String.valueOf(sortedPackageIdList.indexOf(id)); 
			String stampNum = packageNums.get(title);
			
			// Each row starts with prepareForInsert, so no bindings carry over from the previous
			// package.
			ih.prepareForInsert();
			ih.bind(idIndex,id);
			ih.bind(titleIndex,title);
			ih.bind(companyIndex,company);
			ih.bind(nameIndex,name);
			ih.bind(imageNameIndex,imageName);
			ih.bind(isPaymentIndex,isPayment);
			ih.bind(isLocalIndex,isLocal);
			ih.bind(purchaseIndex,purchase);
			ih.bind(numberIndex,number);
			ih.bind(stampNumIndex,stampNum);
				
			ih.execute();
		}
		ih.close();

	}	
	
	public static Package selectById(Context context,String id)	{
		SQLiteDatabase db = DatabaseHelper.getDB(context);
		String sql = "select * " +
				" from package where id = ? ";
		
		Cursor c = db.rawQuery(sql,new String[] {id});
		// The loop body runs at most once. With no matching row the cursor is already past the
		// last row, and a Package with null strings, false flags and zero numbers is returned.
		c.moveToFirst();
		
		Package pac = new Package();			
		while(!c.isAfterLast()){
			
			pac.id = c.getString(c.getColumnIndex("id")); 
			pac.title = c.getString(c.getColumnIndex("title"));
			pac.company = c.getString(c.getColumnIndex("company"));
			pac.name = c.getString(c.getColumnIndex("name"));
			pac.imageName = c.getString(c.getColumnIndex("image_name"));
			pac.purchase = c.getString(c.getColumnIndex("purchase"));
			// Flags are stored as 1 or 0; any other stored value reads as false.
			pac.isPayment = 1 == c.getInt(c.getColumnIndex("is_payment")) ? true : false;
			pac.isLocal = 1 == c.getInt(c.getColumnIndex("is_local")) ? true : false;
			pac.number = c.getInt(c.getColumnIndex("number"));			
			pac.stampNum = c.getInt(c.getColumnIndex("stamp_num"));
			break;
		}
		
		c.close();
		
		return pac;
		
	}
	
	public static ArrayList<Package> selectAll(Context context)	{
		SQLiteDatabase db = DatabaseHelper.getDB(context);
		String sql = "select * from package order by number asc";
		
		Cursor c = db.rawQuery(sql,null);
		c.moveToFirst();
		
		// Capacity is the row count, so adding every row needs no growth.
		ArrayList<Package> packages = new ArrayList<Package>(c.getCount());	
		
		while(!c.isAfterLast())
		{
			Package pac = new Package();
			
			pac.id = c.getString(c.getColumnIndex("id")); 
			pac.title = c.getString(c.getColumnIndex("title"));
			pac.company = c.getString(c.getColumnIndex("company"));
			pac.name = c.getString(c.getColumnIndex("name"));
			pac.imageName = c.getString(c.getColumnIndex("image_name"));
			pac.purchase = c.getString(c.getColumnIndex("purchase"));
			pac.isPayment = 1 == c.getInt(c.getColumnIndex("is_payment")) ? true : false;
			pac.isLocal = 1 == c.getInt(c.getColumnIndex("is_local")) ? true : false;
			pac.number = c.getInt(c.getColumnIndex("number"));			
			pac.stampNum = c.getInt(c.getColumnIndex("stamp_num"));

			packages.add(pac);
			c.moveToNext();
		}
		
		c.close();
		
		return packages;
		
	}
	
}
