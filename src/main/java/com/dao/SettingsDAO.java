package com.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.model.SettingsBean;

/**
 * Key/value storage in "settings_table"; keys are looked up by exact match.
 */
public class SettingsDAO {

	public static final String[] COLUMNS = {
        "_id",
		"setting_key",
		"setting_value"
	};

	/**
	 * Inserts a new row each time; calling it twice with one key leaves two rows.
	 */
	public static void addKeyValue(SettingsBean settingsBean,AnasSQLiteHelper dbHandler)
	{
		
		SQLiteDatabase db = dbHandler.getWritableDatabase();
		
		ContentValues values = new ContentValues();  
		values.put("setting_key", settingsBean.getkey());
		values.put("setting_value", settingsBean.getvalue());
		
		// 3. insert  
	    db.insert("settings_table", // table  
	            null, //nullColumnHack  
	            values); // key/value -> keys = column names/ values = column values

	}
	
	/**
	 * Returns the value of the first matching row.
	 */
	public static String getValue(String key,AnasSQLiteHelper dbHandler)
	{
		String value = null;
		SQLiteDatabase db = dbHandler.getReadableDatabase();
	    Cursor cursor = db.query("settings_table", // a. table  			
	    		COLUMNS, // b. column names  
	            " setting_key = ?", // c. selections   
	            new String[] { String.valueOf(key) }, // d. selections args  
	            null, // e. group by  
	            null, // f. having  
	            null, // g. order by  
	            null); // h. limit  

	    // The query call returns a cursor rather than null, so this check always passes.
	    boolean found = false;
	    if (cursor != null)  
	        found = cursor.moveToFirst();  
	    
	    // With no row for the key the value stays null.
	    if (found)  
	    	value = cursor.getString(cursor.getColumnIndex("setting_value"));
	    if (cursor != null)
	    	cursor.close();

		return value;  		
		
	}
	
}
