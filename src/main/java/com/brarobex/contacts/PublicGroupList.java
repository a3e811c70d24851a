/*
 * Shows a searchable list of chat rooms whose cached contact has class 3, newest message first,
 * inside a support ListFragment. One loader, with id -1, runs a raw SQLite join on a background
 * thread. It filters by the search term kept in the shared Bundle b, and the resulting cursor is
 * swapped into MyCursorAdapter, which binds each row's name, unread count, last message preview,
 * date, status and avatar. The search view, onResume and onActivityResult all reload through
 * RestartLoader. Row taps go through ChooseContactClickHandler, which either opens ChatActivity
 * or, for groups and broadcasts marked as failed to create, resends the create request in an
 * AsyncTask; boolean fields block a second request or chat launch until they are cleared.
 */
package com.brarobex.contacts;

import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.ListFragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v7.widget.SearchView;
import android.text.TextUtils;
import android.text.style.TextAppearanceSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AlphabetIndexer;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.As7ab.R;
import com.brarobex.CreateBroadcast;
import com.brarobex.CreateGroup;
import com.brarobex.chat.ChatActivity;
import com.brarobex.publicgroup.CreatePublicGroup;
import com.brarobex.publicgroup.SearchPublicGroup;
import com.dao.AnasSQLiteHelper;
import com.dao.BroadcastMembersDAO;
import com.dao.CachedContactsDAO;
import com.dao.ContactNotificationDAO;
import com.dao.GroupMembersDAO;
import com.dao.RecentTableDAO;
import com.model.CachedContactsBean;
import com.model.ContactNotification;
import com.velverex.SettingsActivity;
import com.util.AppStatus;
import com.util.MessageParser;
import com.util.MyApp;
import com.util.ProfileImageUtil;
import com.views.Emoji;
import com.views.ScaleImageView;
import com.views.SizeNotifierRelativeLayout;
import com.views.cuboidcirclebutton;

import java.io.File;
import java.text.Format;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.json.JSONObject;

/**
 * Acts as its own loader callback, so the loader started here reports back to onCreateLoader,
 * onLoadFinished and onLoaderReset below.
 */
public class PublicGroupList extends ListFragment implements
		LoaderManager.LoaderCallbacks<Cursor>{
	
	private ListView listView;
	MyCursorAdapter mAdapter;
	private SizeNotifierRelativeLayout mainLayout;
	private TextView tvRecents;
	String[] selectedContactsId;
	private TextView tvNoRecentMatch;
	/**
	 * Read from AnasSQLiteHelper in onCreate and read again at the start of every background load,
	 * so it holds the latest value either of them saw.
	 */
	int DATABASE_VERSION;
	/**
	 * Current search text; empty means no filter. Copied into b whenever it changes, and put back
	 * into the SearchView when the menu is rebuilt.
	 */
	private String mSearchTerm = "";
	private boolean mSearchQueryChanged;
	/**
	 * Request code for CreatePublicGroup; onActivityResult handles it as case 1.
	 */
	private static int CHOOSE_CONTACT = 1;
	/**
	 * Request code whose result only deletes the conversation file, checked before the null-data
	 * test.
	 */
	public static int EMAIL_CONVERSATION = 10;
	/**
	 * Shared loader arguments; RestartLoader always passes this Bundle, so the term stored under
	 * "mSearchTerm" is what the next load filters on.
	 */
	Bundle b = new Bundle();
	/**
	 * When true, onCreateOptionsMenu hides the search item.
	 */
	private boolean mIsSearchResultView = false;
	/**
	 * Set while a group create request is in flight so repeated taps send only one; cleared in
	 * onPostExecute and in the lifecycle callbacks.
	 */
	boolean sentCreatePendingGroup = false;
	boolean sentCreatePendingBroadcast = false;
	/**
	 * Blocks a second ChatActivity launch from quick repeated taps; cleared in onResume when the
	 * user comes back.
	 */
	boolean startedChatActivity = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Without this, onCreateOptionsMenu is not called for this fragment.
		setHasOptionsMenu(true);

		sentCreatePendingGroup = false;
		sentCreatePendingBroadcast = false;
		startedChatActivity = false;

		DATABASE_VERSION = AnasSQLiteHelper.getDatabaseVersion(getActivity());
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		getListView().setChoiceMode(ListView.CHOICE_MODE_SINGLE);

		startedChatActivity = false;
	}

	@Override
	public void onResume() {
		super.onResume();

		// Reloads so the rows reflect database changes made while the fragment was not in front.
		RestartLoader(-1);

		mAdapter.notifyDataSetChanged();

		// Clearing these flags enables taps again after returning from ChatActivity or a create
		// flow.
		sentCreatePendingGroup = false;
		sentCreatePendingBroadcast = false;
		startedChatActivity = false;
		mAdapter.swapCursor(null);

	}

	// populate the Contact List
	private void populateContactList() {

		// Starts with no cursor; onLoadFinished supplies one. Flags 0 turn off the adapter's own
		// requery and content observer, leaving refreshes to the loader.
		mAdapter = new MyCursorAdapter(getActivity(), null, 0);

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		View rootView = inflater.inflate(
				R.layout.custom_list_chat_layout, container, false);
		
		
		
		// Colouring the status bar needs API 21, and the window must draw system bar backgrounds
		// and not be translucent for the colour to show.
		if (Build.VERSION.SDK_INT >= 21) {
			Window window = getActivity().getWindow();
			window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
			window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
			window.setStatusBarColor(getResources().getColor(R.color.BlueActionBar));
		}
		
		listView = (ListView) rootView.findViewById(android.R.id.list);
		if (Build.VERSION.SDK_INT >= 16)
			listView.setBackgroundColor(getResources().getColor(R.color.white));
		
		mainLayout = ((SizeNotifierRelativeLayout) rootView.findViewById(R.id.main_layout));
		tvRecents = (TextView) rootView.findViewById(R.id.tvNoRecent);
		tvNoRecentMatch = (TextView) rootView
				.findViewById(R.id.tvNoRecentMatch);

		// The adapter must exist before setAdapter and before the loader can hand it a cursor in
		// onLoadFinished.
		populateContactList();
		listView.setAdapter(mAdapter);
		
		// The first load runs with an empty Bundle, so the term defaults to "" and every row that
		// passes the class filter is listed.
		RestartLoader(-1);
		
		FloatingActionButton mBtnFab = (FloatingActionButton) rootView.findViewById(R.id.fabChatList);
		 
		// The floating button uses the join icon and opens SearchPublicGroup.
		Drawable myNewIcon =  ContextCompat.getDrawable(getContext(), com.As7ab.R.drawable.join);
		mBtnFab.setImageDrawable(myNewIcon);
		mBtnFab.setVisibility(View.VISIBLE);
		mBtnFab.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				LaunchSearchPublicGroup();
			}
		});
		
		return rootView;
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.chats_list_menu, menu);
		MenuItem searchItem = menu.findItem(R.id.menu_search);
		
		// Hidden when this list is itself showing search results.
		if (mIsSearchResultView) {
			searchItem.setVisible(false);
		}
		
		SearchManager searchManager = (SearchManager) getActivity().getSystemService(Context.SEARCH_SERVICE);
		
		SearchView searchView = (SearchView) searchItem.getActionView();
		
		searchView.setSearchableInfo(searchManager.getSearchableInfo(getActivity().getComponentName()));
		searchView.setSearchableInfo(searchManager.getSearchableInfo(getActivity().getComponentName()));
		SearchView.OnQueryTextListener queryTextListener = new SearchView.OnQueryTextListener() {
			// Runs on each keystroke. A null or empty query becomes "", and an unchanged term
			// returns without reloading, so the loader restarts only for a new term. For example,
			// typing "ab" after "a" stores "ab" in b and restarts loader -1, which then matches
			// %ab%.
			public boolean onQueryTextChange(String newText) {
				if (TextUtils.isEmpty(newText)) {
					newText = "";
				}
				if (mSearchTerm == "" && newText == "")
					return true;
				if (mSearchTerm != ""
						&& mSearchTerm.equals(newText))
					return true;
				// this is our first search or a new keyword was typed
				mSearchTerm = newText;
				mSearchQueryChanged = true;
				// Cleared first so b holds only the current term.
				b.clear();
				b.putString("mSearchTerm", mSearchTerm);
				RestartLoader(-1);

				return true;
			}
			
			@Override
			public boolean onQueryTextSubmit(String query) {
				// Submitting is consumed without further action, since filtering already follows
				// the text as it changes.
				return true;
			}
		};
		
		searchView.setOnQueryTextListener(queryTextListener);
		// Puts the active filter text into a newly inflated SearchView without submitting it.
		if (mSearchTerm != "")
			searchView.setQuery(mSearchTerm, false);
		
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		switch (item.getItemId()) {
			
		case R.id.menu_new_chat:
			// The result comes back to onActivityResult with request code 1.
			startActivityForResult(new Intent(getActivity(), CreatePublicGroup.class), CHOOSE_CONTACT);
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}

	void LaunchSearchPublicGroup() {

		Intent intent = new Intent(getActivity(), SearchPublicGroup.class);
		startActivity(intent);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Handled before the null check because this case needs no result data.
		if (requestCode == EMAIL_CONVERSATION) {
			// delete the conversation file from the Anas Directory
			DeleteConversationFile();
			return;
		}

		// Cancelled or dataless results stop here, with no reload.
		if (data == null) {
			return;
		}

		switch (requestCode) {

		case 1:
			// A missing or empty PHONE_NUMBER extra ends handling with no chat opened and no
			// reload.
			String phoneNumber = data.getStringExtra("PHONE_NUMBER");
			if (phoneNumber == null || phoneNumber.isEmpty()) {
				return;
			}
			Log.i("Chat List Act. Result", phoneNumber);

			Intent intent = new Intent(getActivity(), ChatActivity.class);
			intent.putExtra("contactPhoneNumber", phoneNumber);

			startActivity(intent);

		// Case 1 falls through to here after starting the chat, so the reload below still runs.
		default:
			break;
		}

		// notify changed
		RestartLoader(-1);
	}

	/**
	 * Deletes the file named by ChatMenu.fileName inside the directory given by
	 * MessageParser.getReceivePath(6); an empty name does nothing. Static, so it can be called
	 * without an instance.
	 */
	public static void DeleteConversationFile() {

		if (!ChatMenu.fileName.isEmpty()) {
			new File(MessageParser.getReceivePath(6) + ChatMenu.fileName).delete();
		}
	}

	void LaunchCreateGroupActivity() {

		Intent intent = new Intent(getActivity(), CreateGroup.class);
		// Request code 2 has no case in onActivityResult, so a result carrying data only reaches
		// the final reload.
		startActivityForResult(intent, 2);

	}

	void LaunchCreateBroadcastActivity() {

		Intent intent = new Intent(getActivity(), CreateBroadcast.class);
		// Like code 2, request code 3 with data only triggers the reload in onActivityResult.
		startActivityForResult(intent, 3);

	}

	void LaunchSettingsActivity() {

		Intent intent = new Intent(getActivity(), SettingsActivity.class);
		startActivity(intent);
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle bundle) {
		Log.i("ChatListActivity", "onCreateLoader for loader_id "
				+ id);

		switch (id) {

		// -1 is the only loader id used here; any other id gets null.
		case -1: {

			return RetrieveContactsInformation(bundle);
		}
		default:
			return null;
		}

	}

	// after the query is done, swapthe cursor in the adapter
	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
		switch (loader.getId()) {
		case -1: {
			// swapCursor does not close the old cursor; the loader keeps ownership of the cursors
			// it delivers and closes them itself.
			mAdapter.swapCursor(cursor);
			break;
		}
		}

		// Show the appropriate message if the adapter is empty
		if (mAdapter.getCursor() == null || mAdapter.getCursor().getCount() == 0) {
			// This reduces to: the term is non-null and non-empty. An empty result with no term
			// shows both no-channels texts; with a term, it shows only the no-match text, centred.
			boolean isSearchResult = (mSearchTerm != null && (mSearchTerm == null || !mSearchTerm
					.isEmpty()));
			if (!isSearchResult) {
				tvRecents.setVisibility(View.VISIBLE);
				tvRecents.setText(getResources().getString(
						R.string.no_recent_channels));
				tvNoRecentMatch.setVisibility(View.VISIBLE);
				tvNoRecentMatch.setText(getResources().getString(
						R.string.no_recent_channels_2));
				tvNoRecentMatch.setVisibility(View.VISIBLE);
			} else {
				tvNoRecentMatch.setText(getResources().getString(
						R.string.no_recent_channels_match));
				RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) tvNoRecentMatch
						.getLayoutParams();
				// -1 equals RelativeLayout.TRUE, which turns the centring rule on.
				params.addRule(RelativeLayout.CENTER_IN_PARENT, -1);
				tvNoRecentMatch.setLayoutParams(params);
				tvNoRecentMatch.setVisibility(View.VISIBLE);
				tvRecents.setVisibility(View.INVISIBLE);
			}
		} else {

			if (Build.VERSION.SDK_INT >= 16)
				listView.setBackgroundColor(getResources().getColor(R.color.white));
			tvRecents.setVisibility(View.INVISIBLE);
			// A non-empty list hides both empty-state texts.
			tvNoRecentMatch.setVisibility(View.INVISIBLE);
		}
	}

	// set the cursor to null, to be freed
	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		switch (loader.getId()) {
		case -1: {
			// Drops the adapter's reference before the loader closes the cursor, so bindView does
			// not read a closed cursor.
			mAdapter.swapCursor(null);
			break;
		}
		}
	}

	// cursorLoader
	private Loader<Cursor> RetrieveContactsInformation(Bundle args) {
		// A missing term reads as "", which makes the LIKE pattern %% and matches any non-null
		// display_name.
		String term = args.getString("mSearchTerm", "");
		// The URI is null because loadInBackground is overridden and queries SQLite directly
		// instead of a content provider.
		return new CursorLoader(getActivity(), null, RecentTableDAO.COLUMNS,
		null, null, null) {
			@Override
			public Cursor loadInBackground() {

				// in any case get the latest information about the database
				// version
				DATABASE_VERSION = AnasSQLiteHelper
						.getDatabaseVersion(getActivity());

				Cursor c = null;
				try {
					// Locking on the database object orders this query with any other code that
					// synchronises on the same instance.
					SQLiteDatabase sqLiteDatabase = AnasSQLiteHelper.getAnasSql(getActivity()).getReadableDatabase();
					synchronized (sqLiteDatabase) {
						// Joins each room to its cached contact where room_id equals
						// normalized_phone_number. It keeps only contact_class 3 rows whose
						// display_name contains the term, newest last_message_date first. The
						// adapter reads these columns by name, so renaming one here breaks
						// bindView.
						String querly = "SELECT chatroom_information.last_message_text, "
								+ "chatroom_information._id, "

								+ "chatroom_information.room_id, "
								+ "chatroom_information.last_message_date, "
								+ "chatroom_information.number_unread_messages, "
								+ "chatroom_information.media_type, "
								+ "chatroom_information.message_status, "
								+ "cachedcontacts.picture, "
								+ "cachedcontacts.failed_to_Create, "
								+ "cachedcontacts.contact_class, "
								+ "cachedcontacts.contact_type, "
								+ "cachedcontacts.display_name, "
								+ "cachedcontacts.block_status, "
								+ "cachedcontacts.default_picture_id "
								+ "FROM chatroom_information "
								+ "LEFT JOIN cachedcontacts On chatroom_information.room_id = cachedcontacts.normalized_phone_number "
								+ "WHERE cachedcontacts.contact_class = 3 "
								+ "AND cachedcontacts.display_name LIKE ? "
								+ "ORDER BY last_message_date  DESC";

						// The term is bound as an argument rather than concatenated into the SQL;
						// for example, term "ab" binds "%ab%".
						c = sqLiteDatabase.rawQuery(querly, new String[] { "%" + term + "%" });
					}

				} catch (Exception e) {
					// On any error the cursor stays null, and onLoadFinished then shows the
					// empty-state texts.
					e.printStackTrace();
				}

				return c;

			}
		};
	}

	/**
	 * Builds a selection that excludes the given numbers and matches names containing term. For
	 * example, args {"1","2"} and term "x" give normalized_phone_number NOT IN (1,2) AND
	 * display_name LIKE'%x%'.
	 */
	protected String selectionQueryBuilder(String[] args, String term) {

		return "normalized_phone_number NOT IN "
				+ argsArrayToString(args)
				+ " AND display_name LIKE'%" + term + "%'";

	}

	// transforming the array of ids to string
	String argsArrayToString(String[] args) {
		// Joins the values with commas inside parentheses: {"a","b"} gives "(a,b)", and an empty
		// array gives "()".
		StringBuilder sb = new StringBuilder();
		sb.append("(");
		for (int i = 0; i < args.length; i++) {
			sb.append(args[i]);

			// Adds a comma after each element except the last.
			if (i < args.length - 1) {
				sb.append(",");
			}
		}
		sb.append(")");
		return sb.toString();
	}

	public void RestartLoader(int i) {

		// A live loader is restarted so it picks up the new args in b; if there is none, or it was
		// reset, initLoader creates one with b.
		Loader<Cursor> cursor = getLoaderManager().getLoader(i);
		if (cursor != null && !cursor.isReset()) {
			getLoaderManager().restartLoader(i, b, this);
		} else {
			getLoaderManager().initLoader(i, b, this);
		}
	}

	private void SendCreateGroupInBackground(final Context context,
			final CachedContactsBean contact) {

		try {
			// Member numbers are read on the calling thread before the task starts; an exception
			// here is caught below, and no request is sent.
			final ArrayList<String> groupMembers = GroupMembersDAO
					.getAllMembersPhoneNumbers(context, contact
							.getNormalizedPhoneNumber());
			// Runs on the thread pool executor, so the send can run alongside other AsyncTasks
			// instead of waiting in the serial queue.
			new AsyncTask<Void, Void, String>() {
				protected String doInBackground(Void... params) {

					return CreateGroup.SendCreateGroupRequest(context,
							contact.getDisplayName(), groupMembers, contact.getPicture(),
							contact.getNormalizedPhoneNumber(), contact.getPartnerId());
				}

				// Runs on the UI thread after the request returns, refreshing the contact list and
				// allowing another create attempt.
				protected void onPostExecute(String result) {

					AppStatus.RefreshCOntacListActivity(context);

					sentCreatePendingGroup = false;

				}
			}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void SendCreateBroadcastInBackground(final Context context,
			final CachedContactsBean contact) {

		try {

			// Same flow as SendCreateGroupInBackground, but with broadcast members and no partner
			// id.
			final ArrayList<String> broadcastMembers = BroadcastMembersDAO
					.getAllMembersPhoneNumbers(context, contact
							.getNormalizedPhoneNumber());
			new AsyncTask<Void, Void, String>() {
				protected String doInBackground(Void... params) {

					return CreateBroadcast.SendCreateBroadcastRequest(context,
							contact.getDisplayName(), broadcastMembers,contact.getPicture(),
							contact.getNormalizedPhoneNumber());
				}

				protected void onPostExecute(String result) {

					AppStatus.RefreshCOntacListActivity(context);
					sentCreatePendingBroadcast = false;

				}
			}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	

	// CURSOR ADAPTER
	public class MyCursorAdapter extends CursorAdapter {

		private LayoutInflater mInflater;
		Context context;
		AlphabetIndexer mAlphabetIndexer;
		private TextAppearanceSpan highlightTextSpan;

		public MyCursorAdapter(Context context, Cursor c, int flags) {
			super(context, c, flags);
			mInflater = LayoutInflater.from(context);

			this.context = context;

			highlightTextSpan = new TextAppearanceSpan(
					context, R.style.searchTextHiglight);
		}

		@Override
		public void bindView(View view, Context context, Cursor cursor) {

			// Stored on the holder so the click handlers can map a row view back to its position.
			int position = cursor.getPosition();

			// newView attached the holder, and recycled views keep it.
			ChatsList.ViewHolder holder = (ChatsList.ViewHolder) view.getTag();
			holder.position = position;

			setUnreadMessages(cursor, holder);

			int mediaType = cursor.getInt(cursor.getColumnIndex("media_type"));
			String message = "";
			boolean isSpecial = false;

			// special messages keep their text and real type inside a JSON payload
			if (mediaType == 10) {

				isSpecial = true;

				String p = cursor.getString(cursor
						.getColumnIndex("last_message_text"));
				try {
					JSONObject jsonObject = new JSONObject(p);
					jsonObject = jsonObject.getJSONObject("currentMsg");
					message = jsonObject.getString("msg");
					mediaType = jsonObject.getInt("type");
				} catch (Exception e) {
					e.printStackTrace();
					// If parsing fails, mediaType stays 10, which the check below sends to
					// getMediatypeString, so the row shows the generic media label.
					isSpecial = false;
				}
			}

			// Types 0, 12, 13 and any value of 1000 or more show the message text; any other type
			// shows a label and icon. For example, a type 10 payload with inner type 4 shows the
			// picture label, while inner type 0 shows its msg text.
			if (mediaType != 0 && mediaType != 12 && mediaType != 13
					&& !(mediaType >= 1000)) {
				getMediatypeString(mediaType, holder.textViewTextMessage);
			} else {
				// Ordinary rows take the raw last_message_text; special rows keep the msg taken
				// from the JSON.
				if (!isSpecial)
					message = cursor.getString(cursor
							.getColumnIndex("last_message_text"));

				try {

					if (message == null)
						message = "";
					CharSequence span = Emoji
							.replaceEmoji(
									message,
									holder.textViewTextMessage.getPaint()
											.getFontMetricsInt(), 12);
					holder.textViewTextMessage.setText(span);
				} catch (Exception e) {
					e.printStackTrace();
				}

				// Clears any media icon a recycled view kept from an earlier row.
				holder.textViewTextMessage.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
			}

			setDate(cursor, holder);

			holder.contactId = cursor.getString(cursor.getColumnIndex("room_id"));

			// Looked up on the UI thread for every bind; a notification record for this room shows
			// the mute icon, and no record hides it.
			ContactNotification cn = ContactNotificationDAO.getContactNotificationByContactId(holder.contactId, AnasSQLiteHelper.getAnasSql(getActivity()));
			
			holder.muteNotification.setVisibility(cn == null ? View.INVISIBLE : View.VISIBLE);

			// Reads the raw media_type column, so a type 10 row shows a status icon even when its
			// inner type is 1000 or more.
			setMessageStatus(cursor, holder);

			cuboidcirclebutton buttonProfile = (cuboidcirclebutton) view.findViewById(R.id.contactProfileButton);

			setIcon(context, cursor, holder.icon, buttonProfile,
					cursor.getString(cursor.getColumnIndex("display_name")));

			// A new listener is made for each bind; it reads position and contactId from the
			// holder at tap time, so a recycled view acts on its current row.
			view.setOnClickListener(new ChooseContactClickHandler(context));

			view.setLongClickable(true);

			int contactClass = cursor.getInt(cursor
					.getColumnIndex("contact_class"));
			int contactType = cursor.getInt(cursor
					.getColumnIndex("contact_type"));
			int block_status = cursor.getInt(cursor
					.getColumnIndex("block_status"));
			String dispalyName = cursor.getString(cursor
					.getColumnIndex("display_name"));

			// The long-click handler receives this row's class, type, block status and name for
			// its menu.
			view.setOnLongClickListener(new PublicGroupListClickMenueHandler(
					PublicGroupList.this, holder.contactId, contactClass, contactType,
					block_status, dispalyName, mAdapter));
			// Sets the colour of the background according to whether the row is
			// selected
			if (PublicGroupListClickMenueHandler.getmSelectedItemsIds() != null) {
				// 0x1A000000 is black at low alpha and shades selected rows; 0 removes the shading
				// from recycled views.
				view.setBackgroundColor(PublicGroupListClickMenueHandler.getmSelectedItemsIds().get(position) ? 0x1A000000
						: 0);
			}
		}// end of bindView

		/**
		 * Maps types 1 to 6, 8 and 9 to a label with a left icon; any other type reaching it shows
		 * the generic label with no icon.
		 */
		private void getMediatypeString(int mediaType, TextView textViewMessage) {

			textViewMessage.setCompoundDrawablePadding(10);
			switch (mediaType) {

			case 1:
				textViewMessage
						.setText(getResources().getString(R.string.MEDIA_AUDIO_STRING));
				textViewMessage
						.setCompoundDrawablesWithIntrinsicBounds(getResources()
								.getDrawable(R.drawable.recent_audio), null,
								null, null);
				break;
			case 2:
				textViewMessage
						.setText(getResources().getString(R.string.MEDIA_VIDEO_STRING));
				textViewMessage
						.setCompoundDrawablesWithIntrinsicBounds(getResources()
								.getDrawable(R.drawable.recent_vid), null,
								null, null);
				break;
			case 3:
				textViewMessage
						.setText(getResources().getString(R.string.MEDIA_LOCATION_STRING));
				textViewMessage
						.setCompoundDrawablesWithIntrinsicBounds(getResources()
								.getDrawable(R.drawable.recent_loc), null,
								null, null);
				break;
			case 4:
				textViewMessage
						.setText(getResources().getString(R.string.MEDIA_PICTURE_STRING));
				textViewMessage
						.setCompoundDrawablesWithIntrinsicBounds(getResources()
								.getDrawable(R.drawable.recent_img), null,
								null, null);
				break;

			case 5:
				textViewMessage
						.setText(getResources().getString(R.string.MEDIA_CONTACT_STRING));
				textViewMessage
						.setCompoundDrawablesWithIntrinsicBounds(getResources()
								.getDrawable(R.drawable.recent_cont), null,
								null, null);
				break;

			case 6:
				textViewMessage
						.setText(getResources().getString(R.string.MEDIA_FILE_STRING));
				textViewMessage
						.setCompoundDrawablesWithIntrinsicBounds(getResources()
								.getDrawable(R.drawable.recent_file), null,
								null, null);
				break;

			case 8: {
				textViewMessage.setText(getResources().getString(R.string.MEDIA_YOUTUBE_STRING));
				textViewMessage
						.setCompoundDrawablesWithIntrinsicBounds(getResources()
								.getDrawable(R.drawable.youtube), null,
								null,null);
				break;
			}

			case 9:
				textViewMessage
						.setText(getResources().getString(R.string.MEDIA_VOTE_STRING));
				textViewMessage
						.setCompoundDrawablesWithIntrinsicBounds(getResources()
								.getDrawable(R.drawable.recent_vote), null,
								null, null);
				break;
			default:
				textViewMessage
						.setText(getResources().getString(R.string.MEDIA_STRING));
				textViewMessage.setCompoundDrawablesWithIntrinsicBounds(null,
						null, null, null);

			}
		}

		private void setUnreadMessages(Cursor cursor, ChatsList.ViewHolder holder) {

			// The name is set on every bind because views are reused.
			holder.textViewDisplayName.setVisibility(View.VISIBLE);
			holder.textViewDisplayName.setText(cursor.getString(cursor
					.getColumnIndex("display_name")));

			String unreadMessages = cursor.getString(cursor
					.getColumnIndex("number_unread_messages"));
			// A null count or "0" hides the badge, and its text is cleared too, so a recycled view
			// shows no stale number.
			if (unreadMessages != null
					&& !unreadMessages.equalsIgnoreCase("0")) {

				holder.textViewUnreadMessages.setVisibility(View.VISIBLE);
				holder.textViewUnreadMessages.setText(unreadMessages);

			} else {
				holder.textViewUnreadMessages.setText("");
				holder.textViewUnreadMessages.setVisibility(View.INVISIBLE);
			}

		}// end of set Unread messages

		private void setDate(Cursor cursor, ChatsList.ViewHolder holder) {

			// last_message_date is read as milliseconds since the epoch.
			Date date = new Date(cursor.getLong(cursor
					.getColumnIndex("last_message_date")));
			Date now = new Date();

			// Year, month and day are compared, so only a message from today shows a time.
			// For example, 03/14 today gives "HH:mm", while 03/13 gives "03/13".
			Format formatter = new SimpleDateFormat("yyyy/MM/dd");
			String messageDate = formatter.format(date);
			String nowDate = formatter.format(now);
			if (!nowDate.equalsIgnoreCase(messageDate)) {
				formatter = new SimpleDateFormat("MM/dd");

				messageDate = formatter.format(date);
				holder.textViewDate.setText(messageDate);

			} else {

				formatter = new SimpleDateFormat("HH:mm");
				messageDate = formatter.format(date);
				holder.textViewDate.setText(messageDate);
			}

		}

		private void setMessageStatus(Cursor cursor, ChatsList.ViewHolder holder) {

			int mediaType = cursor.getInt(cursor.getColumnIndex("media_type"));
			// Rows with media_type 1000 or above never show a status icon.
			if (mediaType < 1000) {
				// Status 0 shows ic_waiting, 1 ic_stat_done, 3 ic_stat_done_all and 6
				// ic_stat_done_all_blue; 2, 5, 7, 8 and any unknown value hide the icon.
				switch (cursor.getInt(cursor.getColumnIndex("message_status"))) {
				case 0:

					holder.messageStatusIcon.setVisibility(View.VISIBLE);
					holder.messageStatusIcon.setImageResource(R.drawable.ic_waiting);
					break;
				case 1:

					holder.messageStatusIcon.setVisibility(View.VISIBLE);
					holder.messageStatusIcon.setImageResource(R.drawable.ic_stat_done);
					break;

				case 2:

					holder.messageStatusIcon.setVisibility(View.GONE);
					break;

				case 3:

					holder.messageStatusIcon.setVisibility(View.VISIBLE);
					holder.messageStatusIcon.setImageResource(R.drawable.ic_stat_done_all);

					break;

				case 6:

					holder.messageStatusIcon.setVisibility(View.VISIBLE);
					holder.messageStatusIcon.setImageResource(R.drawable.ic_stat_done_all_blue);
					break;

				// 5, 7 and 8 fall through to default, and both hide the icon.
				case 5:
				case 7:
				case 8:
					holder.messageStatusIcon.setVisibility(View.GONE);

				default:
					holder.messageStatusIcon.setVisibility(View.GONE);

				}
			} else {

				holder.messageStatusIcon.setVisibility(View.GONE);

			}

		}

		private void setIcon(Context context, Cursor cursor, ImageView icon,
				cuboidcirclebutton profile, String displayName) {

			byte[] picture = cursor.getBlob(cursor
					.getColumnIndex("picture"));
			int contactClass = cursor.getInt(cursor
					.getColumnIndex("contact_class"));
			int defaultPictureId = cursor.getInt(cursor
					.getColumnIndex("default_picture_id"));
			// A blob of one byte or less counts as no picture.
			if (picture != null && picture.length > 1) {
				Bitmap bitmap = ProfileImageUtil.getIconNoDefault(context,
						picture, 56, 56, contactClass, defaultPictureId);

				// If decoding gives no bitmap, the letter button is shown instead, and the image
				// view turns INVISIBLE, keeping its layout space.
				if (bitmap != null) {
					icon.setImageBitmap(bitmap);
					profile.setVisibility(View.GONE);
					icon.setVisibility(View.VISIBLE);
				}
				else {
					
					setProfileButton(context, profile, defaultPictureId, displayName);
					icon.setVisibility(View.INVISIBLE);
				}
			} 
			else {
				
				// Without a picture, class 1 gets the group icon and class 2 the broadcast avatar;
				// other classes, such as the class 3 rows this query returns, fall through to the
				// letter button.
				if(contactClass == 1) {
					icon.setImageBitmap(ProfileImageUtil.loadImageFromFromResource(context.getResources(), R.drawable.ic_stat_group));
					profile.setVisibility(View.GONE);
					icon.setVisibility(View.VISIBLE);
					
					return;
				}
				
				else if(contactClass == 2) {

					icon.setImageBitmap(ProfileImageUtil.loadImageFromFromResource(context.getResources(), R.drawable.broadcast_avatar));
					profile.setVisibility(View.GONE);
					icon.setVisibility(View.VISIBLE);
					
					return;
				}
				
				setProfileButton(context, profile, defaultPictureId, displayName);
				icon.setVisibility(View.INVISIBLE);
			}
		}
		
		private void setProfileButton(Context context, cuboidcirclebutton profile, int defaultPictureId, String displayName) {
			
			// An empty name returns before anything is set, so the button keeps whatever state it
			// already had.
			if(displayName.length() == 0)
				return;
			
			// Colours are copied from the typed array into an int array, and recycle then releases
			// the TypedArray.
			TypedArray ta = context.getResources().obtainTypedArray(R.array.colorsprofilebutton);
			int[] backgroundColors = new int[ta.length()];
			for (int i = 0; i < ta.length(); i++) {
					backgroundColors[i] = ta.getColor(i, 0);
			}
			
			ta.recycle();
			
			profile.setVisibility(View.VISIBLE);
			// The button text is the first character of the name in upper case.
			profile.setText(displayName.substring(0, 1).toUpperCase());
			profile.setTextColor(getResources().getColor(R.color.White));
			profile.setTextSize(30);
			// defaultPictureId modulo the palette size picks a fixed colour per contact; for
			// example, id 7 with 5 colours uses index 2. The same colour is used for normal, hover
			// and animation.
			profile.setCircle_color(backgroundColors[defaultPictureId % backgroundColors.length]);
			profile.setCircle_hover_color(backgroundColors[defaultPictureId % backgroundColors.length]);
			profile.setColorAnimation(backgroundColors[defaultPictureId % backgroundColors.length], backgroundColors[defaultPictureId % backgroundColors.length]);

		}
		@Override
		public View newView(Context context, Cursor cursor, ViewGroup parent) {
			final int position = cursor.getPosition();

			// Inflates the row once and stores its child views in a ChatsList.ViewHolder tag, so
			// bindView can reuse them without looking them up again.
			final View view = mInflater.inflate(R.layout.chatrowlayout, parent, false);
			ChatsList.ViewHolder holder = new ChatsList.ViewHolder();
			holder.textViewDisplayName = (TextView) view.findViewById(R.id.textViewName);
			holder.textViewTextMessage = (TextView) view.findViewById(R.id.textViewMessage);
			holder.textViewDate = (TextView) view.findViewById(R.id.textViewDate);
			holder.textViewUnreadMessages = (TextView) view.findViewById(R.id.textViewUnreadMessage);
			holder.icon = (ImageView) view.findViewById(R.id.contactProfileImageView);
			holder.muteNotification = (ImageView) view.findViewById(R.id.ivMuteNotification);
			holder.messageStatusIcon = (ScaleImageView) view.findViewById(R.id.imageViewMessageStatus);
			view.setTag(holder);

			return view;
		}
	}
		


	
	/**
	 * Opens a chat for the tapped row, resends a failed create, or toggles selection while the
	 * long-click action mode is active.
	 */
	private class ChooseContactClickHandler implements
			View.OnClickListener {
		Context context;

		ChooseContactClickHandler(Context context) {
			this.context = context;

		}

		@Override
		public void onClick(View v) {
			int position = ((ChatsList.ViewHolder) v.getTag()).position;

			// While an action mode is open, a tap only toggles the row's selection.
			if (PublicGroupListClickMenueHandler.mActionMode != null) {
				PublicGroupListClickMenueHandler.onListItemSelect(position);
			} 
			else {
				ChatsList.ViewHolder holder = (ChatsList.ViewHolder) v.getTag();

				// The contact is looked up again by room_id on the UI thread, so its current class
				// and failure flag decide the action.
				CachedContactsBean contact = CachedContactsDAO
						.getCachedContactByNormailizedPhone(
								holder.contactId,
								AnasSQLiteHelper
										.getAnasSql(getActivity()));
				if (contact != null) {
					// A class 0 contact that was created opens the chat without the
					// startedChatActivity guard.
					if (contact.getContactClass() == 0
							&& !contact.failedToCreate()) {
						Log.i("Click", holder.textViewDisplayName
								.getText().toString());

						Intent intent = new Intent(context, ChatActivity.class);
						intent.putExtra("contactPhoneNumber",
								holder.contactId);

						startActivityForResult(intent, 0);
					} else if (contact.getContactClass() == 1) {
						// A group that failed to create is resent instead of opened; only one send
						// runs at a time, and an offline tap gets a toast.
						if (contact.failedToCreate()) {

							if (((MyApp) context
									.getApplicationContext())
									.isOnline(context)) {
								if (!sentCreatePendingGroup) {

									sentCreatePendingGroup = true;
									SendCreateGroupInBackground(context,
											contact);
								}
							} else {

								Toast.makeText(
										context,
										getResources()
												.getString(
														R.string.title_no_connection),
										Toast.LENGTH_LONG)
										.show();
							}
						} else if (!startedChatActivity) {
							// Set before the launch, so a second tap before onResume does nothing.
							startedChatActivity = true;

							Log.i("Click",
									holder.textViewDisplayName.getText()
											.toString());

							Intent intent = new Intent(context, ChatActivity.class);
							intent.putExtra("contactPhoneNumber",
									holder.contactId);

							startActivityForResult(intent, 0);

						}
					} else if (contact.getContactClass() == 2
							&& contact.failedToCreate()) {
						// A broadcast that failed to create takes the same path as a group,
						// resending once while online.
						if (((MyApp) context.getApplicationContext())
								.isOnline(context)) {
							if (!sentCreatePendingBroadcast) {

								sentCreatePendingBroadcast = true;
								SendCreateBroadcastInBackground(context,
										contact);
							}
						} else {

							Toast.makeText(context,
									getResources().getString(R.string.title_no_connection),Toast.LENGTH_LONG)
									.show();
						}
					} else if (!startedChatActivity) {
						// Every remaining case, including the class 3 rows in this list and failed
						// class 0 contacts, opens the chat once.
						startedChatActivity = true;

						Log.i("Click", holder.textViewDisplayName.getText().toString());

						Intent intent = new Intent(context, ChatActivity.class);
						intent.putExtra("contactPhoneNumber",holder.contactId);
						startActivityForResult(intent, 0);
					}
				}
			}
		}
	}
}
