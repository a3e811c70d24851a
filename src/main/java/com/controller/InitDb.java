package com.controller;

import android.content.Context;
import android.util.Log;

import com.dao.AnasSQLiteHelper;
import com.dao.ContactTypeDAO;
import com.model.ContactTypeBean;

/**
 * Builds the app's database after an account is created or before a backup is restored into it:
 * opening the helper creates every table, then the contact list groups are written into
 * contact_types. The helper is closed at the end, so a restore that replaces the database file
 * afterwards is opened fresh on the next use.
 */
public class InitDb {
	private int dbVersion;

	public InitDb(int dbVersion) {
		this.dbVersion = dbVersion;
	}

	public void createClass(Context context) {
		Log.i("InitDb", "Create database, version " + dbVersion);
		// The helper reads the schema version from the context's resources.
		AnasSQLiteHelper anasSQLiteHelper = AnasSQLiteHelper.getAnasSql(context);
		// A connection opened before the file was deleted is dropped, so the tables go to a new file.
		anasSQLiteHelper.close();
		anasSQLiteHelper.getWritableDatabase();

		// The groups are written once; an existing database keeps its rows.
		if (ContactTypeDAO.getAllTypes(anasSQLiteHelper).isEmpty()) {
			// contact_type values match DbQuery: 3 favorites, 2 friends, 0 contacts to invite.
			// Favorites start hidden and are shown once a contact is starred.
			addType(anasSQLiteHelper, "Favorites", 3, 0);
			addType(anasSQLiteHelper, "Friends", 2, 1);
			addType(anasSQLiteHelper, "Invite", 0, 1);
		}
		anasSQLiteHelper.close();
	}

	private void addType(AnasSQLiteHelper anasSQLiteHelper, String name, int contactType, int hasContacts) {
		ContactTypeBean contactTypeBean = new ContactTypeBean();
		contactTypeBean.setContactTypeName(name);
		contactTypeBean.setContactType(contactType);
		contactTypeBean.setHasContacts(hasContacts);
		ContactTypeDAO.addType(contactTypeBean, anasSQLiteHelper);
	}
}
