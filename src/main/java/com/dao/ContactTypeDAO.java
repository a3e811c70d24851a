/*
 * Static helpers over the contact_types table, where each row names a contact type and flags
 * whether it has contacts. Rows are found by their contact_type value rather than by _id, and
 * every method opens the database from the AnasSQLiteHelper passed in. getType reads all four
 * COLUMNS. getAllTypes walks the cursor from getAllTypesCursor but fills in only the type and the
 * name.
 */
package com.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.model.ContactTypeBean;

import java.util.LinkedList;
import java.util.List;

public class ContactTypeDAO {

	public static final String[] COLUMNS = { "_id",
		"contact_type_name",
		"contact_type",
		"has_contacts" };
	
	/**
	 * _id is left out of the values; only the name, the type and has_contacts are written.
	 */
	public static void addType(ContactTypeBean contactTypeBean, AnasSQLiteHelper anasSQLiteHelper) {
		SQLiteDatabase db = anasSQLiteHelper.getWritableDatabase();

		ContentValues values = new ContentValues();
        values.put("contact_type_name", contactTypeBean.getContactTypeName());
        values.put("contact_type", contactTypeBean.getContactType());
        values.put("has_contacts", contactTypeBean.getHasContacts());

        db.insert("contact_types", // table
        		null, // nullColumnHack 
        		values); // key/value -> keys = column names/ values = column values
	}
	
	/**
	 * Precondition: a row with this contact_type must exist, because the reads below assume the
	 * cursor sits on a row. If there are duplicates, the first row returned is used.
	 */
	public static ContactTypeBean getType(int contact_type, AnasSQLiteHelper anasSQLiteHelper) {
		SQLiteDatabase db = anasSQLiteHelper.getReadableDatabase();
		Cursor cursor = db.query("contact_types",

				COLUMNS,

				" contact_type = ?",

				new String[] { String.valueOf(contact_type) },

				null, null, null, null);

		if (cursor != null)
			cursor.moveToFirst();

		ContactTypeBean contactTypeBean = new ContactTypeBean();
		contactTypeBean.setId(cursor.getInt(cursor.getColumnIndex("_id")));
		contactTypeBean.setContactType(cursor.getInt(cursor.getColumnIndex("contact_type")));
		contactTypeBean.setContactTypeName(cursor.getString(cursor.getColumnIndex("contact_type_name")));
		contactTypeBean.setHasContacts(cursor.getInt(cursor.getColumnIndex("has_contacts")));

		return contactTypeBean;
	}
	
	/**
	 * Each bean gets only contact_type and contact_type_name, so _id and has_contacts stay at the
	 * bean's defaults. An empty table gives an empty list.
	 */
	public static List<ContactTypeBean> getAllTypes(AnasSQLiteHelper anasSQLiteHelper) {
		List<ContactTypeBean> contactTypeBeans = new LinkedList<ContactTypeBean>();
		// 1. build the query
		Cursor cursor = getAllTypesCursor(anasSQLiteHelper);

		// 2. go over each row, build Contact Type and add it to list
		ContactTypeBean contactTypeBean = null;
		if (cursor.moveToFirst()) {
			do {
				contactTypeBean = new ContactTypeBean();
				contactTypeBean.setContactType(cursor.getInt(cursor.getColumnIndex("contact_type")));
				contactTypeBean.setContactTypeName(cursor.getString(cursor.getColumnIndex("contact_type_name")));

				contactTypeBeans.add(contactTypeBean);
			} while (cursor.moveToNext());
		}

		return contactTypeBeans;
	}
	
	/**
	 * Opens a cursor over all rows and columns; whoever calls it is responsible for closing it.
	 */
	public static Cursor getAllTypesCursor(AnasSQLiteHelper anasSQLiteHelper) {

		// 1. build the query
		String query = "SELECT  * FROM contact_types";

		// 2. get reference to writable DB
		SQLiteDatabase db = anasSQLiteHelper.getWritableDatabase();
		Cursor cursor = db.rawQuery(query, null);

		return cursor;
	}
	
	/**
	 * Targets contact_type 3, the favorites group in the loader's case values. QueryAllContactType
	 * lists only rows with has_contacts = 1, so this flag decides whether that group shows.
	 * Returns the count of rows changed.
	 */
	public static int updateFavoriteGroupHasContacts(int hasContacts, AnasSQLiteHelper anasSQLiteHelper) {
		// 1. get reference to writable DB
		SQLiteDatabase db = anasSQLiteHelper.getWritableDatabase();

		// 2. create ContentValues to add key "column"/value
		ContentValues values = new ContentValues();
		values.put("has_contacts", hasContacts);

		// 3. updating the favorite type row
		int i = db.update("contact_types", // table
				values, // column/value
				"contact_type = ?", // selections
				new String[] { String.valueOf(3) }); // selection args

		return i;
	}
	
	/**
	 * The where clause uses the bean's own contact_type, the same value being written, so this can
	 * only rename a type and never move it to another type. For example, type 2 with a new name
	 * updates only the row whose contact_type is 2.
	 */
	public static int updateType(ContactTypeBean type, AnasSQLiteHelper anasSQLiteHelper) {

		// 1. get reference to writable DB
		SQLiteDatabase db = anasSQLiteHelper.getWritableDatabase();

		// 2. create ContentValues to add key "column"/value
		ContentValues values = new ContentValues();
		values.put("contact_type", type.getContactType());
		values.put("contact_type_name", type.getContactTypeName());

		// 3. updating row
		int i = db.update("contact_types", // table
				values, // column/value
				"contact_type = ?", // selections
				new String[] { String.valueOf(type.getContactType()) }); // selection args

		return i;

	}
	
	/**
	 * Deletes every row sharing the bean's contact_type; other bean fields, such as _id, play no
	 * part in the match.
	 */
	public static void deleteType(ContactTypeBean type, AnasSQLiteHelper anasSQLiteHelper) {
		SQLiteDatabase db = anasSQLiteHelper.getWritableDatabase();

        db.delete("contact_types",
        		"contact_type = ?",
                new String[] { String.valueOf(type.getContactType()) });
	}
}
