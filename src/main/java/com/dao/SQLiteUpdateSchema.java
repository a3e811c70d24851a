package com.dao;

import android.database.sqlite.SQLiteDatabase;

/**
 * Hook for schema changes between database versions.
 */
public class SQLiteUpdateSchema {
	
	/**
	 * Has no effect at any version.
	 */
	public static void AlterTables(SQLiteDatabase db,int newVersion)
	{
	}

}
