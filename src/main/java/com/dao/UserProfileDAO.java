package com.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.model.UserProfileBean;

import java.util.LinkedList;
import java.util.List;

/**
 * Data access for the "userprofile" table, keyed by the integer _id.
 */
public class UserProfileDAO{

	private static final String[] COLUMNS = {  
	    "_id",  
	    "profile_id",  
	    "name",
	    "profile_pic",
	    "status",
	    "show_last_seen"};  
	
	 /**
	  * _id is not set here, so the database assigns it.
	  */
	 public static void addUser(UserProfileBean user,AnasSQLiteHelper dbHandler) { 
		
	    // 1. get reference to writable DB 
		SQLiteDatabase db = dbHandler.getWritableDatabase();
	  
	    // 2. create ContentValues to add key "column"/value  
	    ContentValues values = new ContentValues();  
	    values.put("profile_id", user.getProfileID());
	    values.put("name", user.getProfileName());
	    values.put("profile_pic", user.getProfilePic());
	    values.put("status", user.getStatus());
	    
	    // SQLite has no boolean type; the flag is stored as 1 or 0.
	    if (user.isShowLastSeen())
		    values.put("show_last_seen", 1);
	    else
	    	values.put("show_last_seen", 0);
	  
	    // 3. insert  
	    db.insert("userprofile", // table  
	            null, //nullColumnHack  
	            values); // key/value -> keys = column names/ values = column values  
	    
	 }
	 
	/**
	 * Looks up one user by _id; an unknown id makes the reads below throw.
	 */
	public static UserProfileBean getUser(int id,AnasSQLiteHelper dbHandler){  
		    // 2. build query  
		    SQLiteDatabase db = dbHandler.getReadableDatabase();
			
		    Cursor cursor = db.query("userprofile", // a. table  
		    		COLUMNS, // b. column names  
		            " _id = ?", // c. selections   
		            new String[] { String.valueOf(id) }, // d. selections args  
		            null, // e. group by  
		            null, // f. having  
		            null, // g. order by  
		            null); // h. limit  
		  
		    // 3. if we got results get the first one  
		    if (cursor != null)  
		        cursor.moveToFirst();  
		  
		    // 4. build object  
		    UserProfileBean user = new UserProfileBean();  
		    user.setId(cursor.getInt(cursor.getColumnIndex("_id"))); 			
		    user.setProfileID(cursor.getString(cursor.getColumnIndex("profile_id")));
		    user.setProfileName((cursor.getString(cursor.getColumnIndex("name"))));
		    user.setProfilePic(cursor.getBlob(cursor.getColumnIndex("profile_pic")));
		    user.setStatus(cursor.getString(cursor.getColumnIndex("status")));
		    user.setShowLastSeen(cursor.getInt(cursor.getColumnIndex("show_last_seen")) > 0);
		    cursor.close();
	  
		    // 5. return user  
		    return user;  
		 }
	
	 /**
	  * Builds a bean for every row; the list is empty when the table is empty.
	  */
	 public static List<UserProfileBean> getAllUsersProfile(AnasSQLiteHelper dbHandler) {  
		    List<UserProfileBean> users = new LinkedList<UserProfileBean>();  
		  
		    // 1. build the query  
		    Cursor cursor = getAllUsersCursor(dbHandler);
			
		    UserProfileBean user = null;  
		  
		    // 3. go over each row, build user and add it to list  
		    if (cursor.moveToFirst()) {  
		        do {  
		            user = new UserProfileBean();  
		            
		            user.setId(cursor.getInt(cursor.getColumnIndex("_id"))); 
		            user.setProfileID(cursor.getString(cursor.getColumnIndex("profile_id")));
		            user.setProfileName((cursor.getString(cursor.getColumnIndex("name"))));
		            user.setProfilePic(cursor.getBlob(cursor.getColumnIndex("profile_pic")));
		            user.setStatus(cursor.getString(cursor.getColumnIndex("status")));
		            // Any positive value counts as true, matching the 1/0 written on insert and
		            // update.
		            int intBool =cursor.getInt(cursor.getColumnIndex("show_last_seen"));
		            user.setShowLastSeen(intBool > 0);

		            // Add users to users  
		            users.add(user);  
		        } while (cursor.moveToNext());  
		    }  
		  
		    cursor.close();
		    // return users  
		    return users;  
		}
	 
	/**
	 * The caller owns the returned cursor and must close it.
	 */
	public static Cursor getAllUsersCursor(AnasSQLiteHelper dbHandler) {  
	  
	    String query = "SELECT  * FROM userprofile";  
	  
	    SQLiteDatabase db = dbHandler.getWritableDatabase();
	    
	    Cursor cursor = db.rawQuery(query, null);  
	    
	    return cursor;  
	}
	
	/**
	 * Returns the number of rows changed; zero means no row had that _id.
	 */
	public static int updateUserBean(UserProfileBean userBean,AnasSQLiteHelper dbHandler) {  
		  
	    // 1. get reference to writable DB  
	    SQLiteDatabase db = dbHandler.getWritableDatabase();  
	  
	    // 2. create ContentValues to add key "column"/value  
	    ContentValues values = new ContentValues();  
	    values.put("profile_id", userBean.getProfileID());
	    values.put("name", userBean.getProfileName());
	    values.put("profile_pic", userBean.getProfilePic());
	    values.put("status", userBean.getStatus());
	    
	    if (userBean.isShowLastSeen())
		    values.put("show_last_seen", 1);
	    else
	    	values.put("show_last_seen", 0);
	  
	    // 3. updating row  
	    int i = db.update("userprofile", //table  
	            values, // column/value  
	            "_id = ?", // selections  
	            new String[] { String.valueOf(userBean.getId()) }); //selection args  
	  
	    return i;  
	  
	}
	
	/**
	 * Logs the bean after deleting, even when no row matched.
	 */
	public static void deleteUser(UserProfileBean userbean,AnasSQLiteHelper dbHandler) {  
	  
	    // 1. get reference to writable DB  
	    SQLiteDatabase db = dbHandler.getWritableDatabase();  
	  
	    // 2. delete  
	    db.delete("userprofile","_id = ?",  
	            new String[] { String.valueOf(userbean.getId()) });  
	  
	    Log.d("deleteUser", userbean.toString());  
	  
	}
}
