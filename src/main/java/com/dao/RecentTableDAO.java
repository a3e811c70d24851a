/*
 * Keeps a log of recent contact events in recent_table, each row holding a date, type, contact
 * phone, status and duration. Dates are stored as epoch milliseconds from Date.getTime and turned
 * back into Date on read, which lets queries order and prune rows by number. The two call helpers
 * build a RecentTableBean and pass it to addRecentRecord. Readers either map one row or loop over
 * a cursor from the cursor methods. Each method gets its database through
 * AnasSQLiteHelper.getAnasSql with the given Context.
 */
package com.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.model.RecentTableBean;

import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;

public class RecentTableDAO {

	/**
	 * Projection for getRecentRecordByContactPhoneNumber; it includes every column the mapping
	 * reads.
	 */
	public static final String[] COLUMNS = new String[] { "_id",
		"recent_date", "type",
		"contact_phone", "status"
		, "duration"};
	
	/**
	 * The bean's recent date must be non-null, because getTime is called on it. _id is left out so
	 * the database assigns it.
	 */
	public static void addRecentRecord(RecentTableBean RecentTableBean ,Context appContext) {
		AnasSQLiteHelper anasSQLiteHelper = AnasSQLiteHelper.getAnasSql(appContext);	
		SQLiteDatabase database = anasSQLiteHelper.getWritableDatabase();
		
		ContentValues values = new ContentValues();
		values.put("recent_date",
				RecentTableBean.getRecentDate().getTime());
		values.put("type", RecentTableBean.getType());
		values.put("contact_phone", RecentTableBean.getContactPhone());
		values.put("status", RecentTableBean.getStatus());
		values.put("duration", RecentTableBean.getDuration());

		database.insert("recent_table", null, values);
	}
	

	/**
	 * Returns the first row for this phone number, or null. No order is requested, so when several
	 * rows match, which one comes first is up to the database.
	 */
	public static RecentTableBean getRecentRecordByContactPhoneNumber(
			String contactPhoneNumber, Context appContext) {
		AnasSQLiteHelper anasSQLiteHelper = AnasSQLiteHelper.getAnasSql(appContext);	
		
		SQLiteDatabase database = anasSQLiteHelper.getReadableDatabase();
		
        Cursor cursor = database.query("recent_table", COLUMNS, 
				" " + "contact_phone" + " = ?", 
				new String[] { contactPhoneNumber }, null, null, null, null);
		
		RecentTableBean RecentTableBean = null;
		if (cursor != null && cursor.moveToFirst()) {
			
			RecentTableBean = new RecentTableBean();
					
			RecentTableBean.setId(cursor.getInt(cursor.getColumnIndex("_id")));
			// recent_date holds milliseconds, so getLong rebuilds the exact Date that was stored.
			RecentTableBean.setRecentDate(new Date(cursor.getLong(cursor.getColumnIndex("recent_date"))));				
			RecentTableBean.setType(cursor.getInt(cursor.getColumnIndex("type")));
			RecentTableBean.setContactPhone(cursor.getString(cursor.getColumnIndex("contact_phone")));
			RecentTableBean.setStatus(cursor.getInt(cursor.getColumnIndex("status")));
			RecentTableBean.setDuration(cursor.getLong(cursor.getColumnIndex("duration")));
		}
		if (cursor != null) {
			cursor.close();
		}
		return RecentTableBean;
	}
	
	/**
	 * Returns all rows oldest first, following the ORDER BY in getAllRecentTablesCursor. An empty
	 * table gives an empty list.
	 */
	public static List<RecentTableBean> getAllRecentRecordes(Context appContext) {
		List<RecentTableBean> RecentTableBeanList = new LinkedList<RecentTableBean>();

		Cursor cursor = getAllRecentTablesCursor(appContext);
				
		if (cursor.moveToFirst()) {
			RecentTableBean RecentTableBean = null;
			do {
				RecentTableBean = new RecentTableBean();
				
				RecentTableBean.setId(cursor.getInt(cursor.getColumnIndex("_id")));
				RecentTableBean.setRecentDate(new Date(cursor.getLong(cursor.getColumnIndex("recent_date"))));				
				RecentTableBean.setType(cursor.getInt(cursor.getColumnIndex("type")));
				RecentTableBean.setContactPhone(cursor.getString(cursor.getColumnIndex("contact_phone")));
				RecentTableBean.setStatus(cursor.getInt(cursor.getColumnIndex("status")));	
				RecentTableBean.setDuration(cursor.getLong(cursor.getColumnIndex("duration")));	
				
				RecentTableBeanList.add(RecentTableBean);
			} while (cursor.moveToNext());
		}
		
		cursor.close();
		return RecentTableBeanList;
	}
	
	/**
	 * Sorting the millisecond values in ascending order puts the oldest event first. The caller
	 * must close the cursor.
	 */
	public static Cursor getAllRecentTablesCursor(Context appContext) {
		
		String GET_ALL_RECENT_QUERY = "SELECT  * FROM " + "recent_table" + 
				" ORDER BY " + "recent_date";
		SQLiteDatabase database = AnasSQLiteHelper.getAnasSql(appContext).getWritableDatabase();
		
		Cursor cursor = database.rawQuery(GET_ALL_RECENT_QUERY, null);
		return cursor;
	}
	
	/**
	 * Finds the row by the bean's _id and rewrites every column from the bean. Returns the number
	 * of rows changed, which is 0 if the id is absent.
	 */
	public static int updateRecentRecord(
					RecentTableBean RecentTableBean ,Context appContext) {
		AnasSQLiteHelper anasSQLiteHelper = AnasSQLiteHelper.getAnasSql(appContext);	
		
		SQLiteDatabase database = anasSQLiteHelper.getWritableDatabase();
		
		ContentValues values = new ContentValues();
		values.put("_id", RecentTableBean.getId());
		values.put("recent_date", RecentTableBean.getRecentDate().getTime());	
		values.put("type", RecentTableBean.getType());
		values.put("contact_phone", RecentTableBean.getContactPhone());
		values.put("status", RecentTableBean.getStatus());
		values.put("duration", RecentTableBean.getDuration());
		
		
		int nummer = database.update("recent_table", values,
				"_id" + " = ?",
		new String[] { String.valueOf(RecentTableBean.getId()) });

		return nummer;
	}
	
	/**
	 * Deletes the single row with this _id.
	 */
	public static void deleteRecentRecord(
			int id ,Context appContext) {	
		AnasSQLiteHelper anasSQLiteHelper = AnasSQLiteHelper.getAnasSql(appContext);	
		
		SQLiteDatabase database = anasSQLiteHelper.getWritableDatabase();
		database.delete("recent_table", "_id" + " = ?",
		new String[] { String.valueOf(id) });

	}
	
	/**
	 * Deletes all rows for this phone whose status equals the given one; its rows with other
	 * statuses stay.
	 */
	public static void deleteRecentRecordByStatus(
			int Status, String contactPhone, Context appContext) {	
		AnasSQLiteHelper anasSQLiteHelper = AnasSQLiteHelper.getAnasSql(appContext);	
		
		SQLiteDatabase database = anasSQLiteHelper.getWritableDatabase();
		database.delete("recent_table", "status" + " = ? AND "+
				"contact_phone" + " = ?",
		new String[] { String.valueOf(Status), contactPhone });

	}
	
	/**
	 * Removes rows dated more than 30 days before the current time.
	 */
	public static void deleteRecentRecordOlderThanMonth(Context appContext) {	
		AnasSQLiteHelper anasSQLiteHelper = AnasSQLiteHelper.getAnasSql(appContext);	
		
		SQLiteDatabase database = anasSQLiteHelper.getWritableDatabase();
		
		// The long literal 1000L keeps the product in long arithmetic: 1000*60*60*24*30 is
		// 2,592,000,000, which is above the int maximum of 2,147,483,647. For example, with now at
		// 3,000,000,000 ms the cutoff is 408,000,000, and any row dated before that is deleted.
		database.delete("recent_table", "recent_date" + " < ?",
		new String[] { String.valueOf(new Date().getTime() - 1000L * 60 * 60 * 24 * 30) });

	}
	
		/**
		 * Logs a call at the current time with the given status and duration, typed TYPE_CALL.
		 */
		public static void AddCallToRecent(Context appContext, 
	    		String phoneNumber, int status ,long duration){
	    	RecentTableBean RecentTableBean = new RecentTableBean(); 
			RecentTableBean.setContactPhone(phoneNumber);
			RecentTableBean.setRecentDate(new Date());
			RecentTableBean.setDuration(duration);
			RecentTableBean.setType(RecentTableBean.TYPE_CALL);
			RecentTableBean.setStatus(status);
			addRecentRecord(RecentTableBean, appContext);
	    }
	    
	    /**
	     * Works like AddCallToRecent but takes the event date from the caller and sets no
	     * duration, so the bean's default duration is stored.
	     */
	    public static void AddMissedCallToRecent(Context appContext,
	            String phoneNumber, int status, Date recentdate){
	        RecentTableBean RecentTableBean = new RecentTableBean();
			RecentTableBean.setContactPhone(phoneNumber);
			RecentTableBean.setRecentDate(recentdate);
			RecentTableBean.setType(RecentTableBean.TYPE_CALL);
			RecentTableBean.setStatus(status);
			addRecentRecord(RecentTableBean, appContext);
	}
	    
	    
	/**
	 * Returns the rows whose contact_phone equals name, newest first, or an empty list. The cursor
	 * is closed before returning.
	 */
	public static ArrayList<RecentTableBean> getLogsWithFilter(Context appContext, 
	    		String name, int status) {
	        ArrayList<RecentTableBean> recentList = new  ArrayList<RecentTableBean>();
	        
	        Cursor cursor = getLogCursorWithFilter(appContext, name, status);
	        
	        if (cursor.moveToFirst()) {
	            RecentTableBean RecentTableBean = null;
	            do {
	                RecentTableBean = new RecentTableBean();
	                
	                RecentTableBean.setId(cursor.getInt(cursor.getColumnIndex("_id")));
	                RecentTableBean.setRecentDate(new Date(cursor.getLong(cursor.getColumnIndex("recent_date"))));                
	                RecentTableBean.setType(cursor.getInt(cursor.getColumnIndex("type")));
	                RecentTableBean.setContactPhone(cursor.getString(cursor.getColumnIndex("contact_phone")));
	                RecentTableBean.setStatus(cursor.getInt(cursor.getColumnIndex("status"))); 
	                RecentTableBean.setDuration(cursor.getLong(cursor.getColumnIndex("duration"))); 
	                
	                recentList.add(RecentTableBean);
	            } while (cursor.moveToNext());
	        }

	        cursor.close();
	        return recentList;
	    }
	    
	 /**
	  * name is bound as the contact_phone value, and DESC on the stored milliseconds puts the
	  * latest event first.
	  */
	 public static Cursor getLogCursorWithFilter(Context appContext, 
	    		String name, int status) {
	    	
	        String GET_ALL_RECENT_QUERY = "SELECT * FROM " + "recent_table"
	        		+ " WHERE "+ 
	                "contact_phone" + " = ?" + 
	                		" ORDER BY " + "recent_date" + 
	                " COLLATE NOCASE DESC";
	        SQLiteDatabase database = AnasSQLiteHelper.getAnasSql(appContext).getWritableDatabase();
	        
	        Cursor cursor = database.rawQuery(GET_ALL_RECENT_QUERY, new String[] { String.valueOf(name) });
	        return cursor;
	    }

}
