/*
 * Static helpers that store and read per-contact notification settings in
 * contact_notification_table, keyed by contact_id. Each method opens the database from the
 * AnasSQLiteHelper it is given, so no state is kept between calls. The read methods map a row's
 * four columns onto a ContactNotification. The list reader takes its cursor from
 * getAllContactNotificationCursor and closes it, while the cursor method leaves closing to its
 * caller.
 */
package com.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.model.ContactNotification;

import java.util.LinkedList;
import java.util.List;

public class ContactNotificationDAO {

	/**
	 * Projection for the single-contact lookup; these names must match the keys used by the insert
	 * and by the cursor readers.
	 */
	public static final String[] COLUMNS = { "contact_id",
		"start_date",
		"mute_date",
		"show_notifications" };
	
	/**
	 * Writes one new row from all four bean fields without first looking for an existing row, so
	 * it never acts as an update.
	 */
	public static void insertContactNotification(ContactNotification contactNotification, AnasSQLiteHelper anasSQLiteHelper) {
		SQLiteDatabase db = anasSQLiteHelper.getWritableDatabase();

		ContentValues values = new ContentValues();
        values.put("contact_id", contactNotification.getContactId());
        values.put("start_date", contactNotification.getStartDate());
        values.put("mute_date", contactNotification.getMuteTime());
        values.put("show_notifications", contactNotification.getShowNotification());

        db.insert("contact_notification_table", // table
        		null, // nullColumnHack 
        		values); // key/value -> keys = column names/ values = column values
	}
	
	/**
	 * Matches contact_id exactly, and if several rows share the id only the first one returned is
	 * used. String.valueOf turns a null id into the text "null".
	 */
	public static ContactNotification getContactNotificationByContactId(String contantId, AnasSQLiteHelper anasSQLiteHelper) {
		SQLiteDatabase db = anasSQLiteHelper.getReadableDatabase();		
		ContactNotification contactNotification = null;
		// Returns null when the contact has no row.
		Cursor cursor = db.query(
				"contact_notification_table",

				COLUMNS,

				" contact_id = ?",

				new String[] { String.valueOf(contantId) },

				null, null, null, null);
		if (cursor != null && cursor.moveToFirst()) {
			contactNotification = new ContactNotification();
			contactNotification.setContactId(cursor.getString(cursor.getColumnIndex("contact_id")));
			contactNotification.setStartDate(cursor.getString(cursor.getColumnIndex("start_date")));
			contactNotification.setMuteTime(cursor.getString(cursor.getColumnIndex("mute_date")));
			contactNotification.setShowNotification(cursor.getInt(cursor.getColumnIndex("show_notifications")));
		}
		
		// Closed in both the found and the not-found case, before returning.
		if (cursor != null) {
			cursor.close();
		}
		return contactNotification;
	}
	
	/**
	 * Removes every row for the contact, duplicates included; an unknown id deletes nothing.
	 */
	public static void deleteContactNotification(String contantId, AnasSQLiteHelper anasSQLiteHelper) {
		SQLiteDatabase db = anasSQLiteHelper.getWritableDatabase();

        db.delete("contact_notification_table",
        		"contact_id = ?",
                new String[] { String.valueOf(contantId) });
	}
	
	/**
	 * Builds a new bean per row in cursor order. An empty table gives an empty list, not null,
	 * because moveToFirst fails and the loop is skipped.
	 */
	public static List<ContactNotification> getAllContactNotifications(AnasSQLiteHelper anasSQLiteHelper) {
		List<ContactNotification> contactNotifications = new LinkedList<ContactNotification>();
		// 1. build the query
		Cursor cursor = getAllContactNotificationCursor(anasSQLiteHelper);

		// 2. go over each row, build contact notification and add it to list
		ContactNotification contactNotification = null;
		if (cursor.moveToFirst()) {
			do {
				contactNotification = new ContactNotification();
				contactNotification.setContactId(cursor.getString(cursor.getColumnIndex("contact_id")));
				contactNotification.setStartDate(cursor.getString(cursor.getColumnIndex("start_date")));
				contactNotification.setMuteTime(cursor.getString(cursor.getColumnIndex("mute_date")));
				contactNotification.setShowNotification(cursor.getInt(cursor.getColumnIndex("show_notifications")));
				contactNotifications.add(contactNotification);
			} while (cursor.moveToNext());
		}

		cursor.close();
		return contactNotifications;
	}

	/**
	 * Returns an open cursor over every column of every row, which the caller must close.
	 */
	public static Cursor getAllContactNotificationCursor(AnasSQLiteHelper anasSQLiteHelper) {
		// 1. build the query
		String query = "SELECT  * FROM contact_notification_table";

		// 2. get reference to writable DB
		SQLiteDatabase db = anasSQLiteHelper.getWritableDatabase();
		Cursor cursor = db.rawQuery(query, null);

		return cursor;
	}
	
	/**
	 * Changes only start_date; mute_date and show_notifications keep their stored values. Returns
	 * the number of rows matched, e.g. 0 when no row has that contact_id.
	 */
	public static int updateContactNotification(ContactNotification contactNotification, AnasSQLiteHelper anasSQLiteHelper) {
		// 1. get reference to writable DB
		SQLiteDatabase db = anasSQLiteHelper.getWritableDatabase();

		// 2. create ContentValues to add key "column"/value
		ContentValues values = new ContentValues();
		values.put("start_date", contactNotification.getStartDate());

		// 3. updating row
		int i = db.update("contact_notification_table", // table
				values, // column/value
				"contact_id = ?", // selections
				new String[] { String.valueOf(contactNotification.getContactId()) }); // selection args

		return i;

	}
}
