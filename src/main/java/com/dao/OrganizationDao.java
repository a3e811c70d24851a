/*
 * Reads and writes organization_table rows, each pairing an organization id with a registration
 * code, using the AnasSQLiteHelper passed to each method. Rows are found by organization_ID rather
 * than by _id. Mapping into OrganizationBean copies only those two columns, and the list reader
 * takes its rows from getAllOrganizationsCursor.
 */
package com.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.model.OrganizationBean;

import java.util.LinkedList;
import java.util.List;

public class OrganizationDao {
	
	/**
	 * _id is in the projection but is never copied into the bean.
	 */
	public static final String[] COLUMNS = new String[] { "_id" ,
		"organization_ID" ,"registration_code"};
	
	/**
	 * Inserts a row holding the organization id and registration code; the database assigns _id.
	 */
	public static void addOrganization(
			OrganizationBean organization ,AnasSQLiteHelper anasSQLiteHelper) {
		SQLiteDatabase database = anasSQLiteHelper.getWritableDatabase();
		
		ContentValues values = new ContentValues();
		values.put("organization_ID", organization.getOrganizationId());
		values.put("registration_code", organization.getRegistrationCode());
		
		database.insert("organization_table", null, values);
	}
	

	
	public static OrganizationBean getOrganization(
			String organizationId ,AnasSQLiteHelper anasSQLiteHelper) {
		SQLiteDatabase database = anasSQLiteHelper.getReadableDatabase();
		
        Cursor cursor = database.query("organization_table", COLUMNS, 
				" " + "organization_ID" + " = ?", 
				new String[] { String.valueOf(organizationId) }, null, null, null, null);
		
		// null when no row has that id
		if (cursor == null || !cursor.moveToFirst())
			return null;
			
		// Only the first matching row is mapped; any further rows with the same organization id
		// are ignored.
		OrganizationBean organizationBean = new OrganizationBean();
		organizationBean.setOrganizationId(cursor.getString(cursor.getColumnIndex("organization_ID")));
		organizationBean.setRegistrationCode(cursor.getString(cursor.getColumnIndex("registration_code")));

		return organizationBean;
	}
	
	/**
	 * Returns every organization in the order the table yields them, or an empty list when the
	 * table is empty.
	 */
	public static List<OrganizationBean> getAllOrganizations(AnasSQLiteHelper anasSQLiteHelper) {
		List<OrganizationBean> OrganizationBeanList = new LinkedList<OrganizationBean>();

		Cursor cursor = getAllOrganizationsCursor(anasSQLiteHelper);
				
		if (cursor.moveToFirst()) {
			OrganizationBean organizationBean = null;
			do {
				organizationBean = new OrganizationBean();
				organizationBean.setOrganizationId(cursor.getString(cursor.getColumnIndex("organization_ID")));
				organizationBean.setRegistrationCode(cursor.getString(cursor.getColumnIndex("registration_code")));
				
				OrganizationBeanList.add(organizationBean);
			} while (cursor.moveToNext());
		}
		
		return OrganizationBeanList;
	}
	
	/**
	 * Returns a cursor over all rows and columns of the table, with no filter and no order.
	 */
	public static Cursor getAllOrganizationsCursor(AnasSQLiteHelper anasSQLiteHelper) {
		
		String GET_ORGANIZATION_QUERY = "SELECT  * FROM " + "organization_table";  

		SQLiteDatabase database = anasSQLiteHelper.getWritableDatabase();
		Cursor cursor = database.rawQuery(GET_ORGANIZATION_QUERY, null);
		
		return cursor;
	}
	

	/**
	 * Overwrites the registration code of every row whose organization_ID equals the bean's id,
	 * and returns how many rows changed.
	 */
	public static int updateOrganization(
			OrganizationBean organizationBean ,AnasSQLiteHelper anasSQLiteHelper) {
		
		SQLiteDatabase database = anasSQLiteHelper.getWritableDatabase();
		
		ContentValues values = new ContentValues();
		values.put("organization_ID", organizationBean.getOrganizationId());
		values.put("registration_code", organizationBean.getRegistrationCode());
		
		int nummer = database.update("organization_table", values,
				"organization_ID" + " = ?",
		new String[] { String.valueOf(organizationBean.getOrganizationId()) });

		return nummer;
	}
	
	/**
	 * Deletes every row with the bean's organization id; the bean's other fields are not used.
	 */
	public static void deleteOrganization(
			OrganizationBean organizationBean ,AnasSQLiteHelper anasSQLiteHelper) {
		
		SQLiteDatabase database = anasSQLiteHelper.getWritableDatabase();
		database.delete("organization_table", "organization_ID" + " = ?",
		new String[] { String.valueOf(organizationBean.getOrganizationId()) });

	}

}
