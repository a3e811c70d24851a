/*
 * Lets the user pick one contact from a locally cached contacts table and hands the chosen
 * normalized phone number back, either as an activity result or, for content shared in from other
 * apps, by opening DrawerLayoutContainer with the shared items. onCreate reads the share intent
 * and the launch extras into fields. Then it starts loader -1, whose loadInBackground builds a SQL
 * selection from those fields plus the current search term and queries the database off the main
 * thread. The resulting cursor is swapped into MyCursorAdapter, and each row gets a
 * ChooseContactClickHandler that either finishes right away or asks for confirmation first. Typing
 * in the SearchView changes mSearchTerm and restarts the same loader, so the fields act as shared
 * state between the UI thread and the loader.
 */
package com.brarobex.contacts;

import android.app.SearchManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.TypedArray;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SearchView;
import android.text.TextUtils;
import android.text.style.TextAppearanceSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AlphabetIndexer;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.As7ab.R;
import com.dao.AnasSQLiteHelper;
import com.dao.CachedContactsDAO;
import com.util.PresistanceStore;
import com.util.ProfileImageUtil;
import com.views.cuboidcirclebutton;

import java.util.ArrayList;

public class ChooseContactsActivity extends AppCompatActivity implements
		LoaderManager.LoaderCallbacks<Cursor> {
	int DATABASE_VERSION;
	private String mSearchTerm = "";
	private ListView mListView;
	MyCursorAdapter mAdapter;
	private boolean mSearchQueryChanged;
	/**
	 * Ids to leave out of the list through the NOT IN clause; it keeps the one-empty-string array
	 * when the caller passes none, so argsArrayToString still gets an array and yields "('')".
	 */
	String[] selectedContactsId = { "" };
	String[] emptyArry = { "" };
	private String anasFriendQuery = "";
	/**
	 * Args bundle handed to the loader; the query builders read mSearchTerm from the field, not
	 * from this bundle.
	 */
	Bundle b = new Bundle();
	boolean blockedQuery = false, assignProfileQuery = false;
	private String forwardedMsgExtra;
	private Uri selectedVideo;
	private String sharedText;
	private ArrayList<Parcelable> selectedImages;
	/**
	 * True for ACTION_SEND and ACTION_SEND_MULTIPLE launches; it makes a row tap ask for
	 * confirmation and start the chat screen with the shared content.
	 */
	private boolean isFromShare = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.choose_contacts_layout);
		// Colouring the status bar needs API 21, so older devices keep the default status bar.
		if (Build.VERSION.SDK_INT >= 21) {
			Window window = getWindow();
			window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
			window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
			window.setStatusBarColor(getResources().getColor(R.color.BlueActionBar));
		}
		DATABASE_VERSION = AnasSQLiteHelper.getDatabaseVersion(this);

		getSupportActionBar().setBackgroundDrawable(
				new ColorDrawable(
						ContextCompat.getColor(this,R.color.BlueCustom)));
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		// content shared from other apps
		Intent intent = getIntent();
		String action = intent.getAction();
		if (action != null) {
			String type = intent.getType();
			// A single share keeps either text, one image wrapped in a one-item list, or one video
			// URI, chosen by MIME type prefix; other types leave all three null.
			if (action.equals(Intent.ACTION_SEND)) {
				isFromShare = true;
				setTitle(getString(R.string.title_activity_choose_contacts_using_check_box));
				if (type.startsWith("text/")) {
					sharedText = intent.getStringExtra(Intent.EXTRA_TEXT);
				} else if (type.startsWith("image/")) {
					selectedImages = new ArrayList<Parcelable>();
					selectedImages.add(intent.getExtras().getParcelable(
							Intent.EXTRA_STREAM));
				} else if (type.startsWith("video/")) {
					selectedVideo = intent.getExtras().getParcelable(
							Intent.EXTRA_STREAM);
				}
			} else if (action.equals(Intent.ACTION_SEND_MULTIPLE)) {
				isFromShare = true;
				// A multiple share is handled only for images, which arrive already as a
				// Parcelable list.
				if (type.startsWith("image/")) {
					selectedImages = intent.getExtras().getParcelableArrayList(
							Intent.EXTRA_STREAM);
				}
			}
		}

		// getExtras() is dereferenced with no check here and below, so the launching intent must
		// carry an extras bundle.
		selectedContactsId = getIntent().getExtras().getStringArray(
				"selectedContactsId");
		if (selectedContactsId == null) {
			selectedContactsId = emptyArry;
		}

		anasFriendQuery = getIntent().getExtras()
				.getString("anasFriendQuery");
		if (anasFriendQuery == null) {
			anasFriendQuery = "";
		}

		forwardedMsgExtra = getIntent().getExtras().getString(
				"forwardedMsgExtra");
		if (forwardedMsgExtra == null) {
			forwardedMsgExtra = "";
		}

		blockedQuery = getIntent().getExtras()
				.getBoolean("BlockedQuery",false);

		assignProfileQuery = getIntent().getExtras().getBoolean(
				"assignProfileQuery",false);

		mListView = (ListView) findViewById(R.id.contacts_list_chooser);
		mListView.setFastScrollEnabled(true);
		mAdapter = new MyCursorAdapter(this, null);
		mListView.setAdapter(mAdapter);
		// Loader -1 is the only loader this activity creates; the callbacks below ignore any other
		// id.
		RestartLoader(-1);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			// Up closes the screen without calling setResult, so the caller gets the default
			// cancelled result.
			finish();
			break;
		default:
			return super.onOptionsItemSelected(item);
		}
		return true;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.choose_contacts_menu, menu);
		// Get the SearchView and set the searchable configuration
		MenuItem searchItem = menu.findItem(R.id.choose_contact_menu_search);

		SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
		SearchView searchView = (SearchView) searchItem.getActionView();

		// Assumes current activity is the searchable activity
		searchView.setSearchableInfo(searchManager
				.getSearchableInfo(getComponentName()));
		searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
			@Override
			public boolean onQueryTextChange(String s) {

				// A null or empty query becomes "", so clearing the box counts as the empty
				// filter.
				String newFilter = !TextUtils.isEmpty(s) ? s : "";
				// Don't do anything if the filter is empty (and nothing was
				// previously in the search)
				if (mSearchTerm == "" && newFilter == "") {
					return true;
				}

				// Don't do anything if the new filter is the same as the
				// current filter
				if (mSearchTerm != "" && mSearchTerm.equals(newFilter)) {
					return true;
				}

				// Storing the term before restarting matters because loadInBackground rebuilds the
				// selection from mSearchTerm when it runs.
				mSearchTerm = newFilter;
				mSearchQueryChanged = true;
				b.clear();
				b.putString("mSearchTerm", mSearchTerm);
				RestartLoader(-1);

				return true;
			}

			@Override
			public boolean onQueryTextSubmit(String query) {

				return true;
			}

		});
		// When the menu is rebuilt, the current term is put back into the box without submitting;
		// the listener then sees an unchanged term and returns early.
		if (mSearchTerm != "") {
			searchView.setQuery(mSearchTerm, false);

		}

		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public Loader<Cursor> onCreateLoader(int loaderID, Bundle args) {
		Log.i("ChooseContactsActivity", "onCreateLoader for loader_id "
				+ loaderID);
		// Any id other than -1 yields no loader.
		switch (loaderID) {
		case -1:
			return RetrieveContactsInformation(args);
		default:
			// An invalid id was passed in
			return null;
		}

	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
		if (loader.getId() == -1) {
			// The asynchronous load is complete and the data
			// is now available for use. Only now can we associate
			// the queried Cursor with the CursorAdapter.
			mAdapter.swapCursor(data);
		}
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		// This is called when the last Cursor provided to onLoadFinished()
		// above is about to be closed. We need to make sure we are no
		// longer using it.
		if (loader.getId() == -1) {
			mAdapter.swapCursor(null);
		}
	}

	/**
	 * Picks one of three selections: blocked-contacts mode, assign-profile mode, or the default
	 * chooser, with blockedQuery checked first if both flags are set.
	 */
	private Loader<Cursor> RetrieveContactsInformation(Bundle args) {

		String selectionQuery = "";
		if (blockedQuery) {
			selectionQuery = selectionBlockedQueryBuilder(selectedContactsId,
					mSearchTerm);
		} else if (assignProfileQuery) {
			selectionQuery = selectionSecondProfileQueryBuilder(
					selectedContactsId, mSearchTerm);
		} else {
			selectionQuery = selectionQueryBuilder(selectedContactsId,
					mSearchTerm);
		}

		// The content URI is null because loadInBackground is overridden and queries SQLite
		// directly instead of a content provider.
		return new CursorLoader(this, null,
				CachedContactsDAO.COLUMNS, selectionQuery,
				null, null) {
			@Override
			public Cursor loadInBackground() {
				Cursor cur = null;
				SQLiteDatabase mSql = null;
				try {
					mSql = AnasSQLiteHelper.getAnasSql(getContext())
							.getReadableDatabase();
					// The selection is rebuilt here from the fields as they stand when the
					// background load runs, so a search term changed just before a restart is
					// picked up.
					String selectionQuery = "";
					if (blockedQuery) {
						selectionQuery = selectionBlockedQueryBuilder(
								selectedContactsId, mSearchTerm);
					} else if (assignProfileQuery) {
						selectionQuery = selectionSecondProfileQueryBuilder(
								selectedContactsId, mSearchTerm);
					} else {
						selectionQuery = selectionQueryBuilder(
								selectedContactsId, mSearchTerm);
					}
					// Serializes this query with any other code that also locks the same database
					// object.
					synchronized (mSql) {
						cur = mSql.query("cachedcontacts",
								CachedContactsDAO.COLUMNS, selectionQuery, null,
								null, null, "display_name COLLATE NOCASE ASC");
					}
				} catch (Exception e) {
					// On any failure the cursor stays null; swapCursor(null) then leaves the list
					// empty.
					e.printStackTrace();
				}
				return cur;
			}
		};
	}

	protected String selectionQueryBuilder(String[] serverPhonenumbers,
			String searchString) {
		String notBlockedBecause0IsDelete_1;

		// For example, ids {"a","b"} give "normalized_phone_number NOT IN ('a','b') ".
		String selectionQuery = String.format(
				"normalized_phone_number" + " NOT IN %s ",
				argsArrayToString(serverPhonenumbers));
		notBlockedBecause0IsDelete_1 = " AND " + "block_status"
				+ " = 0 ";
		// Single quotes in the search term are doubled, so "O'Neil" becomes LIKE'%O''Neil%'; an
		// empty term gives LIKE'%%', which matches any non-null name. The user's own number, from
		// getInternationalPhoneNumber(), is excluded too.
		selectionQuery += notBlockedBecause0IsDelete_1 + " AND "
				+
				"display_name LIKE'%" + searchString.replace("'", "''") + "%' " + " AND "
				+ "phone_number" + " != '"
				+ new PresistanceStore(this).getInternationalPhoneNumber()
				+ "'";
		// The extra clause from the intent is appended with no separator, so it must start with
		// its own " AND ".
		selectionQuery += anasFriendQuery;
		return selectionQuery;
	}

	protected String selectionBlockedQueryBuilder(String[] serverPhonenumbers,
			String searchString) {
		// Lists only rows with block_status 0, contact_class 0 and contact_type 2 whose names
		// match the search, again leaving out the user's own number.
		String selectionQuery = "block_status" + " = 0 " + " AND "
				+ "display_name LIKE'%" + searchString.replace("'", "''") + "%'"
				+ " AND contact_class = 0 AND contact_type = 2" + " AND "
				+ "phone_number" + " != '"
				+ new PresistanceStore(this).getInternationalPhoneNumber()
				+ "'";
		return selectionQuery;
	}

	// second profile / assign to profile query
	protected String selectionSecondProfileQueryBuilder(
			String[] serverPhonenumbers, String searchString) {
		// Same exclusion list and own-number filter as the default chooser, narrowed to
		// contact_class 0 and contact_type 2.
		String selectionQuery = String.format(
				"normalized_phone_number" + " NOT IN %s ",
				argsArrayToString(serverPhonenumbers));

		selectionQuery += " AND " + "contact_class = 0 AND contact_type = 2"
				+ " AND " + "phone_number" + " != '"
				+ new PresistanceStore(this).getInternationalPhoneNumber()
				+ "'";
		return selectionQuery;
	}

	/**
	 * Builds a quoted SQL value list. For {"x", "o'k", null}: "('x','o''k','null')", since null +
	 * "" is the text "null". A one-element array gives no comma, and an empty array gives "()".
	 */
	public static String argsArrayToString(String[] ar) {
		StringBuilder strb = new StringBuilder();
		strb.append("(");
		for (int i = 0; i < ar.length; i++) {
			strb.append("'");
			strb.append((ar[i] + "").replace("'", "''"));
			strb.append("'");
			if (i < ar.length - 1) {
				strb.append(",");
			}
		}
		strb.append(")");
		return strb.toString();
	}

	/**
	 * Binds cached-contact rows to contactrowlayout views. It shows the stored picture when one
	 * decodes, and otherwise a coloured circle with the name's first letter.
	 */
	public class MyCursorAdapter extends CursorAdapter {
		private TextAppearanceSpan highlightTextSpan;

		private LayoutInflater mInflater;
		AlphabetIndexer mAlphabetIndexer;

		public MyCursorAdapter(Context context, Cursor c) {
			// autoRequery false: the loader supplies fresh cursors, so the adapter does not
			// requery on its own.
			super(context, c, false);
			mInflater = LayoutInflater.from(context);
			highlightTextSpan = new TextAppearanceSpan(context,
					R.style.searchTextHiglight);

		}

		@Override
		public void bindView(View view, Context context, Cursor cursor) {

			ViewHolder taghold = (ViewHolder) view.getTag();

			taghold.textViewName.setVisibility(View.VISIBLE);
			taghold.textViewName.setText(cursor.getString(cursor
					.getColumnIndex("display_name")));
			// The number is stored on the holder because views are recycled; the click handler
			// reads it from the tag at tap time, so it always matches the row currently bound.
			taghold.normalizedPhoneNumber = cursor.getString(cursor
					.getColumnIndex("normalized_phone_number"));
			taghold.textViewStatus.setText(cursor.getString(cursor
					.getColumnIndex("status")));

			// A new handler is set on each bind, so each holds its own holder reference for the
			// confirmation dialog.
			view.setOnClickListener(new ChooseContactClickHandler());
			ImageView icon = (ImageView) view
					.findViewById(R.id.contactProfileImageView);
			cuboidcirclebutton profileButton = (cuboidcirclebutton) view
					.findViewById(R.id.contactProfileButton);

			setIcon(context, cursor, icon, profileButton,
					cursor.getString(cursor
							.getColumnIndex("display_name")));

		}

		private void setIcon(Context context, Cursor cursor, ImageView icon,
				cuboidcirclebutton profileButton, String name) {
			byte[] rawData = cursor.getBlob(cursor
					.getColumnIndex("picture"));
			int contactClass = cursor.getInt(cursor
					.getColumnIndex("contact_class"));
			int defaultPicId = cursor.getInt(cursor
					.getColumnIndex("default_picture_id"));
			Bitmap bitmap = null;
			// Blobs of zero or one byte are treated as no picture and skip decoding.
			if (rawData != null && rawData.length > 1) {
				bitmap = ProfileImageUtil.getIconNoDefault(context, rawData,
						56, 56, contactClass, defaultPicId);
			}

			if (bitmap != null) {

				icon.setImageBitmap(bitmap);
				profileButton.setVisibility(View.GONE);
				icon.setVisibility(View.VISIBLE);
			} else {

				setProfileButton(context, profileButton, defaultPicId, name);
				// INVISIBLE rather than GONE keeps the image's space in the row while the circle
				// button is shown.
				icon.setVisibility(View.INVISIBLE);
			}
		}

		private void setProfileButton(Context context,
				cuboidcirclebutton profileButton, int defaultPicId,// select
																	// custom
																	// generated
																	// background
																	// color
				String name) {
			// The colour array is read from resources and recycled on every bind.
			final TypedArray ta = context.getResources().obtainTypedArray(
					R.array.colorsprofilebutton);
			final int[] colours = new int[ta.length()];
			for (int i = 0; i < ta.length(); i++) {
				colours[i] = ta.getColor(i, 0);
			}
			ta.recycle();

			profileButton.setVisibility(View.VISIBLE);
			// Shows the upper-cased first character of the name, or nothing for an empty or null
			// name.
			profileButton.setText(TextUtils.isEmpty(name) ? "" : name.substring(0, 1).toUpperCase());
			profileButton.setTextColor(getResources().getColor(R.color.White));
			profileButton.setTextSize(30f);

			// The stored id picks a colour by wrapping, e.g. id 7 with 5 colours uses index 2, so
			// the same contact always gets the same colour; the same colour is used for normal,
			// hover and animation.
			profileButton.setCircle_color(colours[defaultPicId % colours.length]);
			profileButton
					.setCircle_hover_color(colours[defaultPicId
							% colours.length]);
			profileButton.setColorAnimation(colours[defaultPicId
					% colours.length], colours[defaultPicId % colours.length]);

		}

		@Override
		public View newView(Context context, Cursor cursor, ViewGroup parent) {
			// The row views are looked up once here and kept in the tag, so bindView avoids
			// repeated findViewById for the text fields.
			View v = mInflater.inflate(R.layout.contactrowlayout, parent, false);
			ViewHolder holdview = new ViewHolder();
			holdview.textViewName = (TextView) v.findViewById(R.id.textViewName);
			holdview.textViewStatus = (TextView) v
					.findViewById(R.id.textViewStatus);
			holdview.textViewPhoneType = (TextView) v
					.findViewById(R.id.textViewPhoneType);
			holdview.icon = (ImageView) v
					.findViewById(R.id.contactProfileImageView);
			holdview.profileButton = (cuboidcirclebutton) v
					.findViewById(R.id.contactProfileButton);
			v.setTag(holdview);

			return v;
		}

		public class ViewHolder {
			TextView textViewName, textViewStatus, textViewPhoneType;
			ImageView icon;
			String normalizedPhoneNumber;
			cuboidcirclebutton profileButton;
		}
	}

	void RestartLoader(int id) {
		Loader<Cursor> l = getSupportLoaderManager().getLoader(id);
		if (l == null || l.isReset()) {
			getSupportLoaderManager().initLoader(id, b, this);
		} else {
			getSupportLoaderManager().restartLoader(id, b, this);
		}
	}

	public class ChooseContactClickHandler implements View.OnClickListener {
		MyCursorAdapter.ViewHolder holder;

		@Override
		public void onClick(View v) {
			// The holder is kept in a field because the dialog's OK listener reads it later, after
			// this method returns.
			holder = (MyCursorAdapter.ViewHolder) v.getTag();
			Log.i("Click", holder.textViewName.getText().toString());
			Intent intent = new Intent();
			intent.putExtra("PHONE_NUMBER", holder.normalizedPhoneNumber);
			intent.putExtra("forwardedMsgExtra", forwardedMsgExtra);
			// The result is set before any dialog, so it stays RESULT_OK even if the user then
			// cancels and leaves some other way.
			ChooseContactsActivity.this.setResult(RESULT_OK, intent);
			// go to chat with message preset for this user

			if (forwardedMsgExtra.length() > 0 || isFromShare) {
				displayDialog(
						"Forward to \"" + holder.textViewName.getText() + "\"?",
						false, R.string.cancel);

			} else {
				ChooseContactsActivity.this.finish();
			}
		}

		/**
		 * Displays notification dialog.
		 * 
		 * @param message
		 *            Message to display in dialog.
		 * @param finishActivity
		 *            If true, the dialog has no "ok" button.
		 */
		public void displayDialog(String message, boolean finishActivity,
				int cancelStringResource) {

			// With finishActivity false, as onClick passes it, the dialog has both OK and the
			// given cancel button.
			final boolean finishAct = finishActivity;
			android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(
					ChooseContactsActivity.this);
			builder.setMessage(message);
			// Not cancelable, so only the buttons can close it.
			builder.setCancelable(false);
			if (!finishAct) {
				builder.setPositiveButton(getResources()
						.getString(R.string.ok),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int whichButton) {
								((android.app.AlertDialog) dialog).getButton(
										android.app.AlertDialog.BUTTON_POSITIVE)
										.setEnabled(false);

								// Only shared content opens the chat screen from here; a forwarded
								// message just finishes, leaving the caller to act on the result
								// extras.
								if (isFromShare) {
									Intent intent = new Intent(
											ChooseContactsActivity.this,
											DrawerLayoutContainer.class);
									intent.putExtra("contactPhoneNumber",
											holder.normalizedPhoneNumber);
									intent.putExtra("StartChatActivity", "Y");// to
																				// visit
																				// ChatActivity
									intent.putParcelableArrayListExtra(
											"imageCaptureUri_", selectedImages);
									intent.putExtra("selectedVideo",
											selectedVideo);
									intent.putExtra("sharedText", sharedText);
									intent.putExtra("isFromShare", isFromShare);

									// Each share request is tagged with a fresh random id.
									String requestChatId = java.util.UUID
											.randomUUID().toString();
									Log.i("Notification Process",
											"RequestChatId =" + requestChatId);
									intent.putExtra("RequestChatId",
											requestChatId);

									ChooseContactsActivity.this
											.startActivity(intent);
								}
								// Runs for both forwarding and sharing, so the chooser is gone
								// once OK is tapped.
								ChooseContactsActivity.this.finish();
							}
						});
			}
			builder.setNegativeButton(
					getResources().getString(cancelStringResource),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							// user doesn't want to continue -> do nothing
							dialog.cancel();
						}
					});

			builder.show();
		}
	}

}
