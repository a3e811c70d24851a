package com.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.model.ReplayMessageBean;

import java.util.Date;
import java.util.LinkedList;
import java.util.List;

/**
 * Data access for the "replaymessage" table; every method is static and takes the helper that owns
 * the database.
 */
public class ReplyMessageDAO {

	/**
	 * Projection used by getReplayMessage; the names must match the table's columns or
	 * getColumnIndex returns -1.
	 */
	private static final String[] COLUMNS = {  
		    "replay_message_id",  
		    "message_id",  
		    "media_type",
		    "message_text",
		    "message_date",
		    "message_status"};
	
	public static void addReplayMessage(ReplayMessageBean replayMessage,AnasSQLiteHelper dbHandler){
		SQLiteDatabase db = dbHandler.getWritableDatabase();
		
		ContentValues values = new ContentValues();  
		values.put("replay_message_id", replayMessage.getReplayMessageID());  
		values.put("message_id", replayMessage.getMessageID()); 
		values.put("media_type", replayMessage.getMediaType()); 
		values.put("message_text", replayMessage.getMessageText()); 
		// Dates are stored as epoch milliseconds, so getMessageDate must not be null here.
		values.put("message_date", replayMessage.getMessageDate().getTime()); 
		values.put("message_status", replayMessage.getMessageStatus());
		
		// 3. insert  
	    db.insert("replaymessage", // table  
	            null, //nullColumnHack  
	            values); // key/value -> keys = column names/ values = column values
	}
	
	/**
	 * Looks up one row by replay_message_id; cid is bound as its decimal string form.
	 */
	public static ReplayMessageBean getReplayMessage(int cid,AnasSQLiteHelper dbHandler){
	    // 2. build query  
		SQLiteDatabase db = dbHandler.getReadableDatabase();
	    Cursor cursor = db.query("replaymessage", // a. table  
	    		COLUMNS, // b. column names  
	            " replay_message_id = ?", // c. selections   
	            new String[] { String.valueOf(cid) }, // d. selections args  
	            null, // e. group by  
	            null, // f. having  
	            null, // g. order by  
	            null); // h. limit  

	    // 3. if we got results get the first one  
	    if (cursor == null || !cursor.moveToFirst()) {
	        if (cursor != null)
	            cursor.close();
	        return null;
	    }

	    // 4. build object  
	    ReplayMessageBean replayMessage = new ReplayMessageBean();  
	    // With no matching row null is returned above, so these reads always see a row.
	    replayMessage.setReplayMessageID(cursor.getString(cursor.getColumnIndex("replay_message_id")));
		replayMessage.setMessageID(cursor.getString(cursor.getColumnIndex("message_id")));
		replayMessage.setMediaType(cursor.getInt(cursor.getColumnIndex("media_type")));
		replayMessage.setMessageText(cursor.getString(cursor.getColumnIndex("message_text")));
		replayMessage.setMessageDate(new Date(cursor.getLong(cursor.getColumnIndex("message_date"))));
		replayMessage.setMessageStatus(cursor.getInt(cursor.getColumnIndex("message_status")));
	    cursor.close();
	    // 5. return replay message  
	    return replayMessage; 
	}
	
	/**
	 * Returns every reply whose message_id equals messID, in the order the query yields them; the
	 * list is empty when none match.
	 */
	public static List<ReplayMessageBean> getAllReplayByMessageID(AnasSQLiteHelper dbHandler,String messID) {  
	    List<ReplayMessageBean> RMs = new LinkedList<ReplayMessageBean>();  
	  
	    // 1. build the query  
	    Cursor cursor = getAllReplayForMessageCursor(dbHandler, messID);
		
	    // A new bean is created per row, so list entries never share state.
	    ReplayMessageBean replayMessage = null;  
	  
	    // 3. go over each row, build replay message and add it to list  
	    if (cursor.moveToFirst()) {  
	        do {  
	        	replayMessage = new ReplayMessageBean();
	        	replayMessage.setReplayMessageID(cursor.getString(cursor.getColumnIndex("replay_message_id")));
	    		replayMessage.setMessageID(cursor.getString(cursor.getColumnIndex("message_id")));
	    		replayMessage.setMediaType(cursor.getInt(cursor.getColumnIndex("media_type")));
	    		replayMessage.setMessageText(cursor.getString(cursor.getColumnIndex("message_text")));
	    		replayMessage.setMessageDate(new Date(cursor.getLong(cursor.getColumnIndex("message_date"))));
	    		replayMessage.setMessageStatus(cursor.getInt(cursor.getColumnIndex("message_status")));
	  
	            // Add replay message to list  
	            RMs.add(replayMessage);  
	        } while (cursor.moveToNext());  
	    }  
	  
	    cursor.close();
	    // return replay messages  
	    return RMs;  
	}
	
	/**
	 * The caller owns the returned cursor and must close it; messID is bound as a parameter, not
	 * spliced into the SQL.
	 */
	public static Cursor getAllReplayForMessageCursor(AnasSQLiteHelper dbHandler,String messID) {  
	  
	    String query = "SELECT  * FROM replaymessage WHERE message_id = ?";  
	  
	    SQLiteDatabase db = dbHandler.getWritableDatabase();
	    
	    Cursor cursor = db.rawQuery(query, new String[] { String.valueOf(messID) });  
	  
	    return cursor;  
	}
	
	/**
	 * Returns the number of rows changed, zero when no row has that replay_message_id.
	 */
	public static int updateReplayMessage(ReplayMessageBean replayMessage,AnasSQLiteHelper dbHandler) {  
	  
	    // 1. get reference to writable DB  
	    SQLiteDatabase db = dbHandler.getWritableDatabase();  
	  
	    // 2. create ContentValues to add key "column"/value  
	    ContentValues values = new ContentValues();  
	    // The key column is written from getReplayMessageID, the same value the match below uses,
	    // so the row's key does not change on update.
	    values.put("replay_message_id", replayMessage.getReplayMessageID());  
		values.put("message_id", replayMessage.getMessageID()); 
		values.put("media_type", replayMessage.getMediaType()); 
		values.put("message_text", replayMessage.getMessageText()); 
		values.put("message_date", replayMessage.getMessageDate().getTime()); 
		values.put("message_status", replayMessage.getMessageStatus());
	  
	    // 3. updating row  
	    int i = db.update("replaymessage", //table  
	            values, // column/value  
	            "replay_message_id = ?", // selections  
	            new String[] { String.valueOf(replayMessage.getReplayMessageID()) }); //selection args  
	  
	    return i;  
	  
	}
	
	/**
	 * Removes rows by replay_message_id; no row matching is not an error.
	 */
	public static void deleteReplayMessage(ReplayMessageBean replayMessage,AnasSQLiteHelper dbHandler) {  
		  
	    // 1. get reference to writable DB  
	    SQLiteDatabase db = dbHandler.getWritableDatabase();  
	  
	    // 2. delete  
	    db.delete("replaymessage",  
	    		"replay_message_id = ?",  
	            new String[] { String.valueOf(replayMessage.getReplayMessageID()) });  
	  
	}
}
