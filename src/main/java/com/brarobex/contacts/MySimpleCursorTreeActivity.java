/*
 * Shows the cached contacts as an expandable list, reading straight from the app's SQLite database
 * through support-library loaders. Each row of the contact_types table becomes a group, and the
 * matching cachedcontacts rows become its children. Loader id -1 loads the groups, and each
 * group's contact_type value doubles as the id of the loader for its children; the adapter's group
 * map turns that id back into a list position when the cursor arrives. The adapter must exist
 * before any loader starts, because every load callback writes into it. A search term typed in the
 * action bar and a "Refresh" broadcast both restart the group loader, while child rows open
 * contact dialogs, invite prompts or, after a picker result, a chat screen.
 */
package com.brarobex.contacts;

import android.app.AlertDialog;
import android.app.SearchManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.TypedArray;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SearchView;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorTreeAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.As7ab.R;
import com.meldeto.ExpandableListFragment;
import com.brarobex.chat.ChatActivity;
import com.dao.AnasSQLiteHelper;
import com.dao.CachedContactsDAO;
import com.dao.DbQuery;
import com.model.CachedContactsBean;
import com.velverex.profile.ProfilePresistanceStore;
import com.util.AppStatus;
import com.util.PresistanceStore;
import com.util.ProfileImageUtil;
import com.util.serverconnections.InviteFriendRequest;
import com.views.cuboidcirclebutton;

import java.util.HashMap;

public class MySimpleCursorTreeActivity extends ExpandableListFragment implements LoaderManager.LoaderCallbacks<Cursor> {
	private final String LOG_TAG = "MySimpleCursorTreeActivity";
	MySimpleCursorTreeAdapter mAdapter;
	/**
	 * Read once in onCreate from AnasSQLiteHelper; nothing else in this class reads it.
	 */
	int DATABASE_VERSION;

	/**
	 * True only while a non-empty query has been handed to setSearchQuery; it hides the search
	 * menu item in onCreateOptionsMenu.
	 */
	private boolean mIsSearchResultView = false;
	private String mSearchTerm = "";
	private boolean mSearchQueryChanged;

	/**
	 * An empty or null query only leaves search-result mode and keeps the previous mSearchTerm, so
	 * a later menu rebuild can still restore that text into the SearchView.
	 */
	public void setSearchQuery(String query) {
		if (TextUtils.isEmpty(query)) {

			mIsSearchResultView = false;
		} else {
			mSearchTerm = query;
			mIsSearchResultView = true;
		}
	}

	/**
	 * One Bundle shared by every loader this fragment starts; it carries the "mSearchTerm" key,
	 * which DbQuery turns into the child selection, while the group loader builds its DbQuery with
	 * null args.
	 */
	Bundle loaderArgs = new Bundle();
	private BroadcastReceiver dataUpdateReceiver;

	@Override
	public void onResume() {
		super.onResume();

		// Rebuilt on every resume and registered for the "Refresh" action; a broadcast expands all
		// groups, redraws the bound rows and restarts the group loader, which in turn re-requests
		// the child cursors.
		dataUpdateReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				String action = intent.getAction();
				String status = intent.getStringExtra("SyncStatus");
				Log.i("ContactsListActivity", "Send Sync Completed");

				expandAllChild();
				NotifyChanges();
				RestartLoader(-1);

			}

		};
		getActivity().registerReceiver(dataUpdateReceiver, new IntentFilter("Refresh"));
		// Redraws the current rows so changes made while the fragment was paused show up without
		// waiting for a reload.
		NotifyChanges();

	}

	@Override
	public void onPause() {
		super.onPause();
		// Pairs with the registration in onResume, so no broadcast is delivered while the fragment
		// is paused.
		if (dataUpdateReceiver != null)
			getActivity().unregisterReceiver(dataUpdateReceiver);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);

		DATABASE_VERSION = AnasSQLiteHelper.getDatabaseVersion(getActivity());

	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		// The adapter has to be created and attached first, because onLoadFinished and
		// onLoaderReset call mAdapter directly and would throw on a null adapter.
		populateContactList();
		// Prepare the loader. Either re-connect with an existing one,
		// or start a new one.
		RestartLoader(-1);
		setHasOptionsMenu(true);
		super.onActivityCreated(savedInstanceState);

	}

	public void showContactDialog(CachedContactsBean contact) {
		ContactDialog dialog = new ContactDialog(this, getActivity(), contact);
		dialog.Show();

	}

	public void showContactDialogNoneFriend(CachedContactsBean contact) {
		ContactDialogNoneFriend dialog = new ContactDialogNoneFriend(this, getActivity(), contact);
		dialog.Show();

	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.contact_list_menu, menu);

		final MenuItem item = menu.findItem(R.id.menu_search);

		// In search-result mode the list already shows a query's results, so the search field is
		// not offered again.
		if (mIsSearchResultView) {
			item.setVisible(false);
		}

		// TODO make searchview work with android 2.x
		if (AppStatus.hasHoneycomb()) {
			// The SearchView is wired only from Honeycomb on; older versions get the plain menu
			// item.
			final SearchManager searchManager = (SearchManager) getActivity().getSystemService(Context.SEARCH_SERVICE);
			SearchView searchView = (SearchView) MenuItemCompat.getActionView(item);
			searchView.setSearchableInfo(searchManager.getSearchableInfo(getActivity().getComponentName()));
			searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {

				@Override
				public boolean onQueryTextSubmit(String query) {
					// Returning true consumes the submit; filtering already happens as the text
					// changes.
					return true;
				}

				@Override
				public boolean onQueryTextChange(String newText) {

					// Null is turned into the empty string so the two early-exit checks below work
					// on one value for "no filter".
					newText = !TextUtils.isEmpty(newText) ? newText : "";

					// Don't do anything if the filter is empty
					if (mSearchTerm == "" && newText == "") {
						return true;
					}

					// Don't do anything if the new filter is the same as the
					// current filter

					if (mSearchTerm != "" && mSearchTerm.equals(newText)) {

						return true;
					}

					// For example, typing "an" after "a" stores "an", puts it in loaderArgs and
					// restarts loader -1; the child loaders then read the same Bundle when
					// getChildrenCursor restarts them.
					mSearchTerm = newText;

					mSearchQueryChanged = true;
					// Clearing first leaves the search term as the only entry in the shared
					// Bundle.
					loaderArgs.clear();
					loaderArgs.putString("mSearchTerm", mSearchTerm);
					RestartLoader(-1);
					return true;
				}
			});

			if (AppStatus.hasICS()) {
				// Both callbacks return true, so the action view is allowed to expand and
				// collapse.
				MenuItemCompat.setOnActionExpandListener(item, new MenuItemCompat.OnActionExpandListener() {

					@Override
					public boolean onMenuItemActionCollapse(MenuItem menuItem) {
						return true;
					}

					@Override
					public boolean onMenuItemActionExpand(MenuItem menuItem) {
						return true;
					}
				});
			}

			// After a menu rebuild, such as on rotation, this re-expands the search field and puts
			// the current term back without submitting it, because the second argument is false.
			if (mSearchTerm != "") {
				if (AppStatus.hasICS()) {
					item.expandActionView();
				}

				searchView.setQuery(mSearchTerm, false);
			}

		}
	}

	/**
	 * Shows the action bar's home icon while the search view is expanded and hides it on collapse;
	 * returning false leaves the expand or collapse itself to the framework.
	 */
	private class SearchViewExpandListener implements MenuItemCompat.OnActionExpandListener {
		private Context context;

		public SearchViewExpandListener(Context context) {
			this.context = context;
		}

		/**
		 * The context must be an AppCompatActivity, or the cast below fails.
		 */
		@Override
		public boolean onMenuItemActionExpand(MenuItem item) {
			((AppCompatActivity) this.context).getSupportActionBar().setDisplayShowHomeEnabled(true);
			return false;
		}

		@Override
		public boolean onMenuItemActionCollapse(MenuItem item) {
			((AppCompatActivity) this.context).getSupportActionBar().setDisplayShowHomeEnabled(false);
			return false;
		}

	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();

		return super.onOptionsItemSelected(item);
	}

	void LaunchChooseContactsActivity() {

		final Intent intent = new Intent(getActivity(), ChooseContactsActivity.class);
		// An SQL fragment passed to the picker as "anasFriendQuery"; it limits the choices to
		// contact_type 2 and contact_class 0, and the leading AND shows it is appended to a
		// selection the picker already has.
		String query = " AND contact_type = 2 AND contact_class = 0";
		intent.putExtra("anasFriendQuery", query);

		startActivityForResult(intent, 1);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {

		super.onActivityResult(requestCode, resultCode, data);

		// A canceled picker can return no Intent; without this check the extras lookup below would
		// throw.
		if (data == null) {
			return;
		}

		// Request code 1 is the one LaunchChooseContactsActivity uses, so a picked phone number
		// opens a chat with that contact.
		if (requestCode == 1) { // Chat
			String contactPhoneNumber = data.getStringExtra("PHONE_NUMBER");
			if (contactPhoneNumber == null || contactPhoneNumber.isEmpty()) {
				return;
			}
			Log.i("Chat List Acvitity", contactPhoneNumber);
			Intent intent = new Intent(getActivity(), ChatActivity.class);
			intent.putExtra("contactPhoneNumber", contactPhoneNumber);
			startActivity(intent);

		}

	}

	void RestartLoader(int contactType) {

		// Loader ids are -1 for the group list and a contact_type value for each child list.
		Loader<Object> loader = getLoaderManager().getLoader(contactType);

		// initLoader is used when no live loader exists for the id; an existing one is restarted
		// so it reloads with the current loaderArgs, for example after the search term changes.
		if ((loader == null) || (loader.isReset())) {

			getLoaderManager().initLoader(contactType, loaderArgs, this);

		} else {

			getLoaderManager().restartLoader(contactType, loaderArgs, this);

		}

	}

	/**
	 * Clear the selection state of all list items
	 */
	private void onSelectionCleared() {
		getListView().clearChoices();
	}

	/**
	 * A CursorTreeAdapter whose group cursor comes from contact_types; its child cursors arrive
	 * later from loaders instead of being built in getChildrenCursor.
	 */
	private class MySimpleCursorTreeAdapter extends CursorTreeAdapter {
		public HashMap<String, View> childView = new HashMap<String, View>();
		private final String LOG_TAG = getClass().getSimpleName().toString();

		int order = 0;
		private LayoutInflater mInflater; // Stored for later use
		/**
		 * Maps a group's contact_type to its position in the group cursor; if two groups share a
		 * contact_type, the later position overwrites the earlier one.
		 */
		protected final HashMap<Integer, Integer> mGroupMap;
		private MySimpleCursorTreeActivity mActivity;
		private Context mContext;

		public MySimpleCursorTreeAdapter(Cursor cursor, MySimpleCursorTreeActivity activity, Context context) {
			super(cursor, context);

			mActivity = activity;
			mInflater = LayoutInflater.from(context); // Cache the
														// LayoutInflate to
														// avoid having to look
														// it up
														// each time
			// Instantiate the mGroupMap
			mGroupMap = new HashMap<Integer, Integer>();
			mContext = context;
		}

		@Override
		public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
			return super.getGroupView(groupPosition, isExpanded, convertView, parent);

		}

		@Override
		public View newGroupView(Context context, Cursor cursor, boolean isExpanded, ViewGroup parent) {

			return mInflater.inflate(R.layout.expandable_list_item, parent, false);
		}

		@Override
		public void bindGroupView(View view, Context context, final Cursor cursor, boolean isExpanded) {
			// get the text for group item

			TextView groupTextView = (TextView) view.findViewById(R.id.textGroup);
			// The arrow icon follows the expanded state each time the group is bound.
			if (isExpanded)
				((ImageView) view.findViewById(R.id.groupImageView))
						.setImageDrawable(getResources().getDrawable(R.drawable.ic_action_collapse));
			else
				((ImageView) view.findViewById(R.id.groupImageView))
						.setImageDrawable(getResources().getDrawable(R.drawable.ic_action_expand));

			Log.i("Bind Group ", cursor.getCount() + "");

			if (groupTextView != null) {

				groupTextView.setText(cursor.getString(cursor
						.getColumnIndex("contact_type_name")));
			}

		}

		// Call when the child Views are being created
		@Override
		public View newChildView(Context context, Cursor cursor, boolean isLastChild, ViewGroup parent) {
			CachedContactsBean contact = CachedContactsDAO.contactCursorToBean(cursor);
			return mInflater.inflate(R.layout.contactrowlayout, parent, false);
		}

		// Call when the child Views are being bound to cursor data
		@Override
		public void bindChildView(View view, Context context, Cursor cursor, boolean isExpanded) {

			// The bean is stored as the row's tag, so the click listener reads the contact that is
			// bound now, even after the view has been recycled for another row.
			final CachedContactsBean contact = CachedContactsDAO.contactCursorToBean(cursor);
			view.setTag(contact);
			view.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// Only contacts with contact type 2 open ContactDialog; tapping other rows
					// does nothing.
					CachedContactsBean contact = (CachedContactsBean) v.getTag();
					if (contact.getContactType() == 2)
						showContactDialog(contact);

				}

			});

			Log.i("Bind Child ", cursor.getCount() + "");
			// get the text for child item

			TextView childTextView = (TextView) view.findViewById(R.id.textViewName);
			childTextView.setText(cursor.getString(cursor
					.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME)));

			String status = contact.getStatus();
			final TextView tvButton = (TextView) view.findViewById(R.id.btnInvite);
			tvButton.setTag(contact);
			tvButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {

					CachedContactsBean contact = (CachedContactsBean) v.getTag();
					displayInviteDialog(context, contact);

				}
			});

			TextView textViewStatus = (TextView) view.findViewById(R.id.textViewStatus);

			TextView textPhoneType = (TextView) view.findViewById(R.id.textViewPhoneType);
			// contact_type decides the row layout: type 2 shows the phone-type label and keeps the
			// status text, while other types show the invite button and replace the status with
			// the normalized phone number.
			int contact_type = cursor.getInt(cursor.getColumnIndex("contact_type"));
			if (status != null && !status.isEmpty())
				textViewStatus.setText(status);

			else
				textViewStatus.setText(getResources().getString(R.string.default_status));

			if (contact_type == 2) {
				tvButton.setVisibility(View.GONE);
				textPhoneType.setVisibility(View.VISIBLE);

			} else {

				tvButton.setVisibility(View.VISIBLE);
				textPhoneType.setVisibility(View.GONE);

				// This overwrites the status or default text set just above, so rows that are not
				// type 2 always show a number.
				textViewStatus.setText(cursor.getString(cursor
						.getColumnIndex("normalized_phone_number")));

			}

		
	int profileId = cursor.getInt(cursor.getColumnIndex("profile_id"));
	// The profile id is looked up from storage on every child bind.
	long myProfileId = new ProfilePresistanceStore(mContext).getProfileId(1); 
ImageView ivCloseFriend =(ImageView)view.findViewById(R.id.ivCloseFriend);

    

	// The close-friend icon is visible only when the row's profile_id equals the stored profile
	// id; otherwise it stays INVISIBLE and keeps its layout space.
	ivCloseFriend.setVisibility ((profileId != myProfileId)? View.INVISIBLE: View.VISIBLE);

 

			int default_picture_id = cursor.getInt(cursor.getColumnIndex("default_picture_id"));

			ImageView contactImageView = (ImageView) view.findViewById(R.id.contactProfileImageView);
			cuboidcirclebutton contactProfileButton = (cuboidcirclebutton) view
					.findViewById(R.id.contactProfileButton);
			String profileName = cursor.getString(cursor.getColumnIndex("display_name"));

			// Chooses between the stored picture and a colored letter button for this row.
			setIcon(context, cursor, contactImageView, contactProfileButton, profileName);

			order++;

		}

		/**
		 * Asks for confirmation before sending; only the positive button sends a request, and
		 * Cancel just closes the dialog.
		 */
		void displayInviteDialog(Context context, final CachedContactsBean contactToChatWith) {

			AlertDialog.Builder builder = new AlertDialog.Builder(context);
			builder.setMessage("Friend invitation request will be sent to " + contactToChatWith.getDisplayName()
					+ ", are you sure?");
			builder.setCancelable(true);
			builder.setPositiveButton(getResources().getString(R.string.send),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {

							// The delegate's PostExecute is empty, so whether the request succeeds
							// changes nothing on screen.
							InviteFriendRequest InviteFriendReq = new InviteFriendRequest(context);

							InviteFriendReq
									.setDelegate(new InviteFriendRequest.inviteFriendRequestDelegate() {

										@Override
										public void PostExecute(boolean success) {

										}
									});

							// The value PresistanceStore returns from getProfileName is sent with
							// the invite as its second argument.
							PresistanceStore presistanceStore = new PresistanceStore(context);
							String updateTimeStamp = presistanceStore.getProfileName();

							InviteFriendReq.SendInviteFriendRequest(contactToChatWith.getNormalizedPhoneNumber(),
									updateTimeStamp, context);

						}
					});

			builder.setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.cancel();
				}

			});

			builder.show();

		}

		private void setIcon(Context context, Cursor cursor, ImageView thumbnailImageView,
				cuboidcirclebutton contactProfileButton, String profileName) {

			byte[] profileImage = cursor.getBlob(cursor.getColumnIndex("picture"));

			int contact_class = cursor.getInt(cursor.getColumnIndex("contact_class"));
			int default_picture_id = cursor.getInt(cursor.getColumnIndex("default_picture_id"));
			;

			// A missing blob, or one with one byte or fewer, counts as no picture, and the letter
			// button is shown instead.
			if (profileImage == null || profileImage.length <= 1) {
				setProfileButton(context, contactProfileButton, default_picture_id, profileName);

				thumbnailImageView.setVisibility(View.INVISIBLE);
				return;
			}
			// The blob is scaled to 56 by 56 using contact_class and default_picture_id; when this
			// returns null, the letter button is used as the fallback.
			Bitmap profileBitMap = ProfileImageUtil.getIconNoDefault(context, profileImage, 56, 56, contact_class,
					default_picture_id);
			if (profileBitMap != null) {
				thumbnailImageView.setImageBitmap(profileBitMap);
				contactProfileButton.setVisibility(View.GONE);
				thumbnailImageView.setVisibility(View.VISIBLE);
			} else {
				setProfileButton(context, contactProfileButton, default_picture_id, profileName);
				thumbnailImageView.setVisibility(View.INVISIBLE);

			}

		}

		private void setProfileButton(Context context, cuboidcirclebutton profile_button, int default_picture_id,
				String profileName) {

			// With an empty name the method returns early and leaves the button's visibility as it
			// was.
			if (profileName.length() == 0) {

				return;
			}

			// The circle color is taken from R.array.colorsprofilebutton, indexed by
			// default_picture_id modulo the array length; for example, with 6 colors an id of 14
			// gives index 2, so a given id always gets the same color.
			TypedArray ta = context.getResources().obtainTypedArray(R.array.colorsprofilebutton);
			int[] colors = new int[ta.length()];
			for (int i = 0; i < ta.length(); i++) {
				colors[i] = ta.getColor(i, 0);

			}

			ta.recycle();

			profile_button.setVisibility(View.VISIBLE);

			// Shows the name's first character in upper case, so "anna" becomes "A".
			profile_button.setText(TextUtils.isEmpty(profileName) ? "" : profileName.substring(0, 1).toUpperCase());

			profile_button.setTextColor(getResources().getColor(R.color.White));
			profile_button.setTextSize(30);
			// set the color of the button dynamically by selecting one out of
			// color array
			profile_button.setCircle_color(colors[default_picture_id % colors.length]);
			profile_button.setCircle_hover_color(colors[default_picture_id % colors.length]);
			profile_button.setColorAnimation(colors[default_picture_id % colors.length],
					colors[default_picture_id % colors.length]);

		}

		@Override
		protected Cursor getChildrenCursor(final Cursor groupCursor) {

			// Remember the group's position and start the loader for its
			// children; the cursor is delivered later in onLoadFinished()
			int groupPos = groupCursor.getPosition();
			// The group's contact_type is used as the child loader id, which links the loader back
			// to this group.
			int group_id = groupCursor.getInt(groupCursor.getColumnIndex("contact_type"));
			Log.i(LOG_TAG, "getChildrenCursor() for groupPos " + groupPos);
			Log.i(LOG_TAG, "getChildrenCursor() for groupId " + group_id);

			// Records the position before starting the loader so onLoadFinished can find the group
			// when the cursor arrives.
			mGroupMap.put(group_id, groupPos);

			mActivity.RestartLoader(group_id);

			// Returning null leaves the group without children until onLoadFinished hands over the
			// loaded cursor through setChildrenCursor.
			return null;

		} // getChildrenCursor

		/**
		 * Gets a HashMap that maps a groupId to a group position
		 * 
		 * @return The map between group IDs and positions
		 */
		public HashMap<Integer, Integer> getGroupMap() {
			return mGroupMap;
		}

	} // GroupAdapter

	private Loader<Cursor> RetrieveGroupsInformation() {
		// Now create and return a CursorLoader that will take care of
		// creating a Cursor for the data being displayed.
		Log.i("Group ", "Group");

		DbQuery pair = new DbQuery(-1, null, getActivity());

		// The URI is null because loadInBackground is overridden to query SQLite directly; the
		// constructor only holds the projection and selection that the getters return below.
		return new CursorLoader(getActivity(), null, pair.getColumns(), pair.getSelection(), null, null) {

			@Override
			public Cursor loadInBackground() {
				SQLiteDatabase db = null;
				Cursor cursor = null;
				try {
					db = AnasSQLiteHelper.getAnasSql(getActivity()).getReadableDatabase();
					// Queries on this database object are run one at a time through its lock.
					synchronized (db) {
						cursor = db.query("contact_types",
								getProjection(),
								getSelection(),
								getSelectionArgs(),
								null,
								null,
								getSortOrder(),
								null);

					}
				} catch (Exception e) {
					// On any failure the stack trace is printed and a null cursor is returned,
					// which onLoadFinished ignores.
					e.printStackTrace();

				}
				return cursor;

			}

		};
	}

	private Loader<Cursor> RetrieveContactsInformation(int contactType, Bundle args) {
		// Now create and return a CursorLoader that will take care of
		// creating a Cursor for the data being displayed.
		Log.i("Child Cursor ", contactType + "");

		DbQuery pair = new DbQuery(contactType, args, getActivity());

		// Rows come from cachedcontacts using CachedContactsDAO.COLUMNS, filtered by the selection
		// DbQuery builds from the contact type and the search term.
		return new CursorLoader(getActivity(), null, CachedContactsDAO.COLUMNS, pair.getSelection(), null, null) {

			@Override
			public Cursor loadInBackground() {
				SQLiteDatabase db = null;
				Cursor cursor = null;
				try {
					db = AnasSQLiteHelper.getAnasSql(getActivity()).getReadableDatabase();
					synchronized (db) {
						cursor = db.query("cachedcontacts",
								getProjection(),
								getSelection(),
								getSelectionArgs(),
								null,
								null,
								getSortOrder(),
								null);
						Log.i("Cursor Count Loader ", cursor.getCount() + "");
					}
				} catch (Exception e) {

				}
				return cursor;

			}

		};
	}

	@Override
	public Loader<Cursor> onCreateLoader(int loader_id, Bundle args) {
		Log.i("", "onCreateLoader");

		// Id -1 is reserved for the group list; every other id is treated as a contact type.
		if (loader_id == -1) {
			return RetrieveGroupsInformation();
		} else {
			return RetrieveContactsInformation(loader_id, args);
		}

	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
		int loader_id = loader.getId();
		Log.i("", "onLoadFinished() for loader_id " + loader_id);
		// A new group cursor replaces the old one; the groups are then expanded and the list
		// redrawn, which makes the adapter ask for each group's children again.
		if (loader_id == -1) {
			if (data != null && !data.isClosed()) {
				mAdapter.setGroupCursor(data);
				expandAllChild();
				NotifyChanges();
			}

		} else {
			// The Loader's ID is the group id (contact type), so the groupMap
			// lets us find which of the group positions this corresponds to.
			if (data != null && !data.isClosed()) {
				Log.i("", "data.getCount() " + data.getCount());
				HashMap<Integer, Integer> groupMap = mAdapter.getGroupMap();

				try {
					// If the map has no entry for this id, unboxing the null throws, and the catch
					// below drops the cursor.
					int groupPosition = groupMap.get(loader_id); // Assign the
																	// child's
																	// corresponding
																	// group

					Log.i("", "onLoadFinished() " + groupPosition);
					mAdapter.setChildrenCursor(groupPosition, data);
				} catch (NullPointerException e) {
					// The loaded cursor is not attached in this case; the next load for this id
					// can attach it.
					Log.i("", "Adapter expired " + e.getMessage());
				}
			}
		}
	}

	public void NotifyChanges() {

		mAdapter.notifyDataSetChanged();

	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		// This is called when the last Cursor provided to onLoadFinished()
		// above is about to be closed. We need to make sure we are no
		// longer using it.
		int loader_id = loader.getId();
		Log.i("", "onLoaderReset() for loader_id " + loader_id);
		// A child loader's cursor is removed from its mapped group, and an unknown id falls
		// through to the catch; for id -1 the whole group cursor is removed.
		if (loader_id != -1) {
			try {
				mAdapter.setChildrenCursor(mAdapter.getGroupMap().get(loader_id), null);
			} catch (NullPointerException e) {
				Log.w("", "Adapter expired, try again on the next query: " + e.getMessage());
			}
		} else {

			mAdapter.setGroupCursor(null);
		}
	}

	private void populateContactList() {

		// The adapter starts with no group cursor; the group loader supplies one later.
		mAdapter = new MySimpleCursorTreeAdapter(null, this, getActivity());

		setListAdapter(mAdapter);
	}

	private void expandAllChild() {
		// The group count comes from the current group cursor, so this only expands groups that
		// have already loaded.
		for (int i = 0; i < mAdapter.getGroupCount(); i++)
			getListView().expandGroup(i);
	}

	private void collapseAllChild() {
		for (int i = 0; i < mAdapter.getGroupCount(); i++)
			getListView().collapseGroup(i);
	}

}
