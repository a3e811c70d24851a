/*
 * Stores and reads rows of the group_members table. Each row links a group id to a contact phone
 * number, with a contact type and a status. Every method is static and gets its database from
 * AnasSQLiteHelper.getAnasSql with the given Context, so the class keeps no state of its own.
 * Reads copy cursor rows into GroupMember objects by column name. Updates and deletes pick rows by
 * group_id, alone or together with contact_phone_number, and treat that pair as a member's key.
 */
package com.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.model.GroupMember;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public class GroupMembersDAO {
	
	/**
	 * Projection for getGroupMembers. Rows are read back by name through getColumnIndex, so the
	 * order of these names does not matter, but every column the mapping reads must be listed
	 * here.
	 */
	private static final String[] COLUMNS = new String[] {
	    "_id",
      	"group_id",
      	"contact_phone_number",
      	"contact_type",
      	"status" };	
	
	/**
	 * Inserts one member row and returns the new row id from SQLiteDatabase.insert, which is -1
	 * when the insert fails. _id is left out so the database assigns it.
	 */
	public static long addGroupMember(GroupMember groupMember, Context appContext) {
		SQLiteDatabase database = AnasSQLiteHelper.getAnasSql(appContext)
				.getWritableDatabase();
		
		ContentValues values = new ContentValues();
		values.put("group_id", groupMember.getGroupId());
		values.put("contact_phone_number",
				groupMember.getMemberPhoneNumber());
		values.put("contact_type",
		groupMember.getMemberType());
		values.put("status",
		groupMember.getStatus());
		
		return database.insert("group_members", null,
		values);
	}
	
	/**
	 * Returns every member of groupId in the order the query yields them, or an empty list when
	 * none match. It gives the same fields as getAllMembers but builds its query from COLUMNS
	 * instead of SELECT *.
	 */
	public static List<GroupMember> getGroupMembers(String groupId, Context appContext) {
		List<GroupMember> GroupMembersList = new LinkedList<GroupMember>();
		
		SQLiteDatabase database = AnasSQLiteHelper.getAnasSql(appContext)
		.getReadableDatabase();
		
        Cursor cursor = database.query("group_members", COLUMNS, " "
				+ "group_id" + " = ?", new String[] { groupId },
				null, null, null, null);
		if (cursor != null) {
			if (cursor.moveToFirst()) {
				GroupMember groupMember = null;
				// The do/while can read a row before testing because moveToFirst has already
				// confirmed there is at least one. A new GroupMember is made for each row, so list
				// entries do not share state.
				do {
					groupMember = new GroupMember();
					
					groupMember.setId(cursor.getInt(cursor.getColumnIndex("_id")));
					groupMember.setGroupId(cursor.getString(cursor.getColumnIndex("group_id")));
					groupMember.setMemberPhoneNumber(cursor.getString(cursor.getColumnIndex("contact_phone_number")));
					groupMember.setMemberType(cursor.getInt(cursor.getColumnIndex("contact_type")));
					groupMember.setStatus(cursor.getInt(cursor.getColumnIndex("status")));						
					
					GroupMembersList.add(groupMember);
				} while (cursor.moveToNext());
			}
			cursor.close();
		}
		
		return GroupMembersList;
	}
	
	/**
	 * Looks up one member by group and phone. If several rows match, only the first one returned
	 * is used; null means no row matched.
	 */
	public static GroupMember getGroupMember(String groupId, String Phone, Context appContext){
		SQLiteDatabase database = AnasSQLiteHelper.getAnasSql(appContext)
				.getReadableDatabase();
		
		String GET_GROUP_QUERY = "SELECT  * FROM " + "group_members" +
    			" Where " + "group_id" + " = ?" +
    			" AND " + "contact_phone_number" + " = ?";
		
		Cursor cursor = database.rawQuery(GET_GROUP_QUERY,
				new String[] { String.valueOf(groupId), String.valueOf(Phone) });
		GroupMember groupMember = null;
		if (cursor != null) {
			if (cursor.moveToFirst()) {
				groupMember = new GroupMember();
				
				groupMember.setId(cursor.getInt(cursor.getColumnIndex("_id")));
				groupMember.setGroupId(cursor.getString(cursor.getColumnIndex("group_id")));
				groupMember.setMemberPhoneNumber(cursor.getString(cursor.getColumnIndex("contact_phone_number")));
				groupMember.setMemberType(cursor.getInt(cursor.getColumnIndex("contact_type")));	
				groupMember.setStatus(cursor.getInt(cursor.getColumnIndex("status")));	
			}
			cursor.close();
		}

		return groupMember;
	}
	
	/**
	 * Collects only the contact_phone_number of each member of groupId. The list is empty when the
	 * group has no rows, and it repeats a number that appears in more than one row.
	 */
	public static ArrayList<String> getAllMembersPhoneNumbers (Context appContext, String groupId){
		ArrayList<String> membersPhoneNumebrs = new ArrayList<String>();
		Cursor membersCursor;
		membersCursor = getAllGroupMembersCursor (appContext, groupId);
		
		if (membersCursor != null) {
			if (membersCursor.moveToFirst()) {
				do 
					membersPhoneNumebrs.add(membersCursor.getString(membersCursor.getColumnIndex("contact_phone_number")));						
				
				while (membersCursor.moveToNext());
			}
			membersCursor.close();
		}
		
		return membersPhoneNumebrs;
		
	}
	
	public static List<GroupMember> getAllMembers (Context appContext, String groupId) {
		
		List<GroupMember> GroupMembersList = new LinkedList<GroupMember>();
		Cursor membersCursor;
		membersCursor = getAllGroupMembersCursor (appContext, groupId);
			
		if (membersCursor != null) {
			if (membersCursor.moveToFirst()) {
				GroupMember groupMember = null;
				do {
					groupMember = new GroupMember();
					
					groupMember.setId(membersCursor.getInt(membersCursor.getColumnIndex("_id")));
					groupMember.setGroupId(membersCursor.getString(membersCursor.getColumnIndex("group_id")));
					groupMember.setMemberPhoneNumber(membersCursor.getString(membersCursor.getColumnIndex("contact_phone_number")));
					groupMember.setMemberType(membersCursor.getInt(membersCursor.getColumnIndex("contact_type")));	
					groupMember.setStatus(membersCursor.getInt(membersCursor.getColumnIndex("status")));
					
					GroupMembersList.add(groupMember);
				} while (membersCursor.moveToNext());
			}
			membersCursor.close();
		}
			
		return GroupMembersList;
	}
	
	/**
	 * Returns an open cursor over all columns of the group's rows. The caller owns it and must
	 * close it, as getAllMembersPhoneNumbers and getAllMembers do.
	 */
	public static Cursor getAllGroupMembersCursor(Context appContext, String groupId) {
		
		String GET_MESSAGE_QUERY = "SELECT  * FROM " + "group_members" +
				" Where " + "group_id" + " = ?" ;
		
		SQLiteDatabase database = AnasSQLiteHelper.getAnasSql(appContext).getWritableDatabase();
		
		Cursor cursor = database.rawQuery(GET_MESSAGE_QUERY, new String[] { String.valueOf(groupId) });
		return cursor;
	}
	
	/**
	 * Rewrites type and status of the row matched by the member's group id and phone. The same two
	 * key values are written back, so this cannot move a member to another group or number.
	 * Returns how many rows changed, 0 when none match.
	 */
	public static int updateGroupMember(GroupMember groupMember,Context appContext) {
		
		SQLiteDatabase database = AnasSQLiteHelper.getAnasSql(appContext)
				.getWritableDatabase();
		
		ContentValues values = new ContentValues();
		
		values.put("group_id", groupMember.getGroupId());
		values.put("contact_phone_number", groupMember.getMemberPhoneNumber());
		values.put("contact_type", groupMember.getMemberType());
		values.put("status", groupMember.getStatus());
		
		return database.update("group_members", values,
		"group_id" + " = ? AND " + "contact_phone_number" + " = ?", 
		new String[] { groupMember.getGroupId(), groupMember.getMemberPhoneNumber() });
	}
	
 	/**
 	 * Sets only status, plus the two key columns with the values they already hold, for the
 	 * matching member. Returns the number of rows updated.
 	 */
 	public static int updateGroupMemberStatus(String groupId, String memberPhoneNumber,
 			int memberStatus ,Context appContext) {
		
		SQLiteDatabase database = AnasSQLiteHelper.getAnasSql(appContext)
				.getWritableDatabase();
		
		ContentValues values = new ContentValues();
		values.put("group_id", groupId);
		values.put("contact_phone_number", memberPhoneNumber);
		values.put("status", memberStatus);
		
		return database.update("group_members", values,
		"group_id" + " = ? AND " + "contact_phone_number" + " = ?", 
		new String[] { groupId, memberPhoneNumber});
	}
 	
 	
 	/**
 	 * Follows the same pattern as updateGroupMemberStatus but sets contact_type instead of status,
 	 * leaving status as it was.
 	 */
 	public static int updateGroupMemberOwner(String groupId, String memberPhoneNumber,
 			int memberType ,Context appContext) {
		
		SQLiteDatabase database = AnasSQLiteHelper.getAnasSql(appContext)
				.getWritableDatabase();
		
		ContentValues values = new ContentValues();
		values.put("group_id", groupId);
		values.put("contact_phone_number", memberPhoneNumber);
		values.put("contact_type", memberType);
		
		return database.update("group_members", values,
		"group_id" + " = ? AND " + "contact_phone_number" + " = ?", 
		new String[] { groupId, memberPhoneNumber});
	}
	/**
	 * Removes every member row of the group in a single delete.
	 */
	public static void deleteGroupMembers(String groupId ,Context appContext){
		SQLiteDatabase database = AnasSQLiteHelper.getAnasSql(appContext)
				.getWritableDatabase();
		
		database.delete("group_members",
				"group_id" + " = ?",
				new String[] { groupId});
	}
	
	/**
	 * Removes only the rows that have both this group id and this phone number.
	 */
	public static void deleteMember(String groupId,
			String Phone,Context appContext) {
		SQLiteDatabase database = AnasSQLiteHelper.getAnasSql(appContext)
				.getWritableDatabase();
		
		database.delete("group_members",
				"group_id" + " = ? AND " +
        "contact_phone_number" + " = ?",
        new String[] { groupId, Phone });
	
	}
	
	
}
