package com.dao;

import android.content.Context;
import android.os.Bundle;

import com.util.PresistanceStore;

/**
 * Builds the SQL selection for a contact list loader. The case values match contact_type: 0 is a
 * non-subscriber, 2 a friend and 3 the favorites group.
 */
public class DbQuery {
	Bundle args;
	int groupId;
	private Context context;
	public static final int GROUP_LOADER_ID = -1;

	public DbQuery(int id, Bundle arg, Context context) {
		this.args = arg;
		this.groupId = id;
		this.context = context;
	}

	public String getSelection() {
		switch (groupId) {
		case 0:
			// The user's own number is cut into the SQL text without escaping. The ORDER BY is
			// appended to the selection, so the caller must pass null as the sort order.
			return new QueryAnasNotSubscriber().getSelection(args) + getSearchFilter()
					+" AND phone_number != '"+new PresistanceStore(context).getInternationalPhoneNumber()+"' ORDER BY display_name COLLATE NOCASE ASC";
		case 2:
			return new QueryAnasFriend().getSelection(args) + getSearchFilter()
					+" AND phone_number != '"+new PresistanceStore(context).getInternationalPhoneNumber()+"' ORDER BY display_name COLLATE NOCASE ASC";
		case 3:
			return new QueryAnasFavorite().getSelection(args) + getSearchFilter()
					+" AND phone_number != '"+new PresistanceStore(context).getInternationalPhoneNumber()+"' ORDER BY display_name COLLATE NOCASE ASC";
		case GROUP_LOADER_ID:
			return new QueryAllContactType().getSelection(args);
		default:
			return null;
		}
	}

	String getSearchFilter() {

		String selection = "";

		if (args == null)
			return selection;

		String value = args.getString("mSearchTerm");
		// An empty term adds no filter, since LIKE '%%' would match only non-null names and drop
		// contacts whose display name is null.
		if (value != null && value.length() != 0) {

			// escape quotes so the search term stays inside the literal
			selection = " AND display_name LIKE'%" + value.replace("'", "''") + "%'";

			return selection;
		}

		return selection;

	}

	public String[] getColumns() {
		// Only the group loader defines its own projection; the contact loaders return null, which
		// means all columns.
		if (groupId != GROUP_LOADER_ID) {
			return null;
		}
		return new QueryAllContactType().getColumns();
	}

	public class QueryAnasFriend {

		public String getSelection(Bundle bundle) {

			// select all anas friends
			String selection = "contact_type = "
					+ String.valueOf(2) + " AND "
					+ "contact_class = "
					+ String.valueOf(0);
			return selection;
		}

	}

	public class QueryAnasNotSubscriber {

		public String getSelection(Bundle bundle) {

			// select all anas non subscribers
			String selection = "contact_type = "
					+ String.valueOf(0) + " AND "
					+ "contact_class = "
					+ String.valueOf(0);
			return selection;
		}

	}

	public class QueryAnasFavorite {

		public String getSelection(Bundle bundle) {

			// select all favorites
			String selection = "favorite"
					+ " = 1 " + " AND " + "contact_class"
					+ " = " + String.valueOf(0);
			return selection;
		}

	}

	public class QueryAllContactType {

		public String[] getColumns() {
			return new String[] { "_id",
					"contact_type_name",
					"contact_type",
					"has_contacts" };
		}

		public String getSelection(Bundle bundle) {

			// select all contact types that have contacts
			String selection = "has_contacts"
					+ " = 1 ";

			return selection;
		}

	}

}
