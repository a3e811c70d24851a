/*
 * Activity that lists blocked contacts, with a button on each row to unblock it and an action bar
 * icon to pick more contacts to block. Loader -1 is a CursorLoader whose loadInBackground queries
 * the cachedcontacts table directly for blocked individual contacts of type 2, excluding the
 * user's own number, sorted by display name case-insensitively. Blocking a picked contact in
 * onActivityResult and unblocking from a row button both go through BlockContact and call
 * RestartLoader on success to refresh the list. noContactLayout is shown whenever the loaded
 * cursor is empty.
 */
package com.brarobex.contacts;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SearchView;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AlphabetIndexer;
import android.widget.Button;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.As7ab.R;
import com.dao.AnasSQLiteHelper;
import com.dao.CachedContactsDAO;
import com.util.PresistanceStore;
import com.util.ProfileImageUtil;
import com.util.serverconnections.BlockContact;

public class ChooseBlockedContacts extends AppCompatActivity implements LoaderManager.LoaderCallbacks<Cursor>, SearchView.OnQueryTextListener, SearchView.OnCloseListener {
	RelativeLayout noContactLayout;
	private ListView mListView;
	MyCursorAdapter mAdapter;
	/**
	 * Last filter text accepted by onQueryTextChange; an empty string means no filter.
	 */
	private String mSearchTerm = "";
	int DATABASE_VERSION;
	/**
	 * Bundle handed to the loader; after a query change it holds only the current mSearchTerm.
	 */
	Bundle searchArgs = new Bundle();
	/**
	 * Selection limits read from the intent extras; without extras they stay at 0 and 1000000.
	 */
	int minimumNumberOfSelectedContact=0;
	int maximumNumberOfSelectedContacts=1000000;
	/**
	 * Not null once onCreate has run, because a missing extra is replaced by emptyArry.
	 */
	String[] selectedContactsId = { "" };
	String[] emptyArry = { "" };

	private SearchView search;

	@Override
	protected void onResume(){
		super.onResume();
	}
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		final Bundle bundle = this.getIntent().getExtras();
		this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		if (bundle !=null){
			minimumNumberOfSelectedContact=bundle.getInt("minimumNumberOfSelectedContact",0);
			maximumNumberOfSelectedContacts=bundle.getInt("maximumNumberOfSelectedContacts",1000000);

		}

		setContentView(R.layout.activity_choose_contacts_using_check_box_with_no_search);
		// Status bar colouring uses window APIs available from API 21, hence the version check.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			Window window = getWindow();
			window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
			window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
			window.setStatusBarColor(getResources().getColor(R.color.BlueActionBar));
		}

		noContactLayout = (RelativeLayout) this.findViewById(R.id.layoutNoContact);
		 DATABASE_VERSION=AnasSQLiteHelper.getDatabaseVersion(this);

		selectedContactsId = bundle != null ? bundle.getStringArray("selectedContactsId") : null;

		if(selectedContactsId==null)
			selectedContactsId=emptyArry;

		mListView = (ListView) findViewById(R.id.contacts_list_chooser);
		mListView.setFastScrollEnabled(true);
		mAdapter = new MyCursorAdapter(this, null, this);

		mListView.setAdapter(mAdapter);

		// On first creation no loader -1 exists, so this calls initLoader.
		RestartLoader(-1);
		getSupportActionBar().setBackgroundDrawable(
				new ColorDrawable(ContextCompat.getColor(this,R.color.BlueCustom)));

		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setDisplayShowTitleEnabled(false);
		// tell the ActionBar we want to use a custom View
		getSupportActionBar().setDisplayShowCustomEnabled(true);
		// inflate your custom View
		View v = getLayoutInflater().inflate(
				R.layout.actionbar_select_contacts_title_no_search, null);
		((ImageView) v.findViewById(R.id.action_choose_contact))
				.setOnClickListener(new ChooseClickListener(this));
		getSupportActionBar().setCustomView(v);

		((ImageView) findViewById(R.id.action_accept_image))
				.setOnClickListener(new AcceptClickListener(this));

	 }

	/**
	 * Request code 1 is the contact picker started by ChooseClickListener. A non-empty
	 * PHONE_NUMBER extra is blocked with SendBlockrequest(true, ...), and the list reloads on
	 * success. resultCode is not checked; a null intent or a missing or empty number returns with
	 * nothing done.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

//select acontact from chooseContactlist
		if (data == null)
			return;


	if (requestCode == 1) {

		final String phoneNumber= data
				.getStringExtra("PHONE_NUMBER");

		if ((phoneNumber == null) || phoneNumber.isEmpty())
			return;

			BlockContact blockContact = new BlockContact(this);

			blockContact.setDelegate(new BlockContact.BlockContactDelegate() {
				@Override

				public void PostExecute(boolean success) {


					if (success) {

						RestartLoader(-1);


					}


				}
			});


			blockContact.SendBlockrequest(true, this, phoneNumber);

		}
	}


	@Override
	public void onDestroy() {

		super.onDestroy();

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case android.R.id.home:
				finish();
				return true;

			default:
				return false;
		}

	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		// Only id -1 has a loader; any other id gets null.
		Log.i("", "onCreateLoader for loader_id " + id);

		switch (id) {

			case -1:

				return RetrieveContactsInformation(args);

			default:
				return null;
		}
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor data) {

		switch (loader.getId()) {
			case -1:
				// swapCursor leaves closing the previous cursor to the loader that owns it.
				mAdapter.swapCursor(data);
				break;
		}

		// INVISIBLE hides the placeholder but keeps its layout space.
		if (mAdapter.getCursor() == null || mAdapter.getCursor().getCount() == 0)
			noContactLayout.setVisibility(RelativeLayout.VISIBLE);
		else
			noContactLayout.setVisibility(RelativeLayout.INVISIBLE);

	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		switch (loader.getId()) {

			case -1:
				// Drops the cursor reference so the adapter never reads a cursor the loader has
				// closed.
				mAdapter.swapCursor(null);
		}
	}

	private Loader<Cursor> RetrieveContactsInformation(Bundle args) {

		String selection = selectionBlockedQueryBuilder(selectedContactsId, mSearchTerm);
		String[] selectionArgs = null;

		// The URI and selection passed here are not used, because loadInBackground is overridden
		// to query SQLite directly. No notification URI is set on the result, so table changes
		// reach the list only through explicit RestartLoader calls.
		CursorLoader ldr = new CursorLoader(this, null, CachedContactsDAO.COLUMNS, selection, selectionArgs, null) {

			@Override
			public Cursor loadInBackground() {
				SQLiteDatabase db = null;
				Cursor output = null;

				try {
					db = AnasSQLiteHelper.getAnasSql(getContext()).getReadableDatabase();

					// Locking on the database object serializes this query with other code that
					// synchronizes on the same instance.
					synchronized (db) {
						String selection = selectionBlockedQueryBuilder(selectedContactsId, mSearchTerm);


						// COLLATE NOCASE sorts names such as "adam" and "Bob" alphabetically
						// regardless of letter case.
						output = db.query("cachedcontacts", CachedContactsDAO.COLUMNS, selection, null, null, null, "display_name" + " COLLATE NOCASE ASC");
					}

				} catch (Exception ex) {
					// On failure output stays null, and that null is delivered as the load result.
					ex.printStackTrace();
				}

				return output;

			}
		};

		return ldr;
	}

	/**
	 * Builds a clause of the form block_status = 1 AND contact_class = 0 AND contact_type = 2 AND
	 * phone_number != '<own number>', with the user's number read from PresistanceStore.
	 */
	protected String selectionBlockedQueryBuilder(String []  selectedContactsId, String mSearchTerm){


		PresistanceStore presistanceStore=new PresistanceStore(this);
		String phoneNumber=presistanceStore.getInternationalPhoneNumber();
		StringBuilder selection = new StringBuilder(

				"block_status").append(" =  ").append(1);

		selection.append(" AND ").append("contact_class").append(" = 0" ).append(" AND ").append("contact_type").append(" = ").append(2);


		selection.append(" AND ").append("phone_number").append(" != '").append(phoneNumber).append("'");

		return selection.toString();
	}
	/**
	 * initLoader is used when no loader exists or it was reset; otherwise restartLoader discards
	 * any pending load and runs a fresh query with searchArgs.
	 */
	void RestartLoader(int loaderId) {

		Loader<Cursor> currentLoader = getSupportLoaderManager().getLoader(
				loaderId);

		if (currentLoader == null || currentLoader.isReset())

			getSupportLoaderManager().initLoader(loaderId, searchArgs, this);
		else
			getSupportLoaderManager().restartLoader(loaderId, searchArgs, this);
	}

	@Override
	public boolean onQueryTextChange(String newText) {

		// null and empty input are both normalized to "".
		String newFilter = !TextUtils.isEmpty(newText) ? newText : "";

		// Empty to empty is not a change, so no reload happens; returning true marks the event
		// handled.
		if (mSearchTerm == "" && newFilter == "")
			return true;

		// An unchanged non-empty term also skips the reload.
		if (mSearchTerm != "" && mSearchTerm.equals(newFilter)) {
			return true;
		}
		mSearchTerm = newFilter;

		// Clearing first leaves only the current term in the bundle.
		searchArgs.clear();
		searchArgs.putString("mSearchTerm", mSearchTerm);
		RestartLoader(-1);

		// Returning false leaves the SearchView's default handling in place.
		return false;
	}

	@Override
	public boolean onQueryTextSubmit(String query) {
		return false;
	}

	@Override
	public boolean onClose() {
		return false;
	}

	public class MyCursorAdapter extends CursorAdapter {

		ChooseBlockedContacts activity;
		AlphabetIndexer mAlphabetIndexer;
		private LayoutInflater mInflater;

		public MyCursorAdapter(Context context, Cursor cursor, ChooseBlockedContacts activity) {
			// autoRequery is false; new cursors arrive only through swapCursor from the loader.
			super(context, cursor, false);

			this.activity = activity;
			this.mInflater = LayoutInflater.from(context);
		}

		@Override
		public void bindView(View view, final Context context, Cursor cursor) {

			// Views come from newView, which always sets a ViewHolder as the tag, so the cast
			// holds for recycled rows too.
			ViewHolder vh = (ViewHolder) view.getTag();
			vh.textViewName.setVisibility(ImageView.VISIBLE);

			String buddyName = cursor.getString(cursor
					.getColumnIndex("display_name"));
			vh.textViewName.setText(buddyName);
			vh.normalizedPhoneNumber = cursor.getString(cursor
					.getColumnIndex("normalized_phone_number"));

			// The click handler reads the number from the button's tag, so it acts on the row last
			// bound to that button.
			vh.buttonBlock.setTag(vh.normalizedPhoneNumber);
			vh.buttonBlock.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					final String normalizedPhoneNumber = (String) v.getTag();

					BlockContact blockContact = new BlockContact(context);

					blockContact.setDelegate(new BlockContact.BlockContactDelegate() {
						@Override

						public void PostExecute(boolean success) {


							if (success) {

								activity.RestartLoader(-1);
							}


						}
					});

					// The first argument is false here, against true in onActivityResult where a
					// newly picked contact is blocked; on success the list reloads and the row
					// drops out.
					blockContact
							.SendBlockrequest(false, context, normalizedPhoneNumber);

				}


			});

			ImageView icon = (ImageView) view
					.findViewById(R.id.contactProfileImageView);

			setIcon(context, cursor, icon);

			view.setOnClickListener(new ChooseContactClickHandler());
		}
		/**
		 * Reads the picture blob, contact_class and default_picture_id from the current row and
		 * draws a 56 by 56 icon with them.
		 */
		private void setIcon(final Context context, final Cursor cursor,
							 final ImageView icon) {
			byte[] image = cursor.getBlob(cursor
					.getColumnIndex("picture"));

			int contactClass = cursor.getInt(cursor
					.getColumnIndex("contact_class"));

			int firstNumberOfDefaultImage = cursor.getInt(cursor
					.getColumnIndex("default_picture_id"));

			ProfileImageUtil.setIcon(context, icon, image,
					56,
					56, contactClass,
					firstNumberOfDefaultImage);

		}

		@Override
		public View newView(Context context, Cursor cursor, ViewGroup parent) {
			// Inflates the row once and caches its child views in a ViewHolder, so bindView avoids
			// repeated findViewById calls.
			View v = this.mInflater.inflate(
					R.layout.contactrowlayout_button, parent,
					false);

			ViewHolder viewHolder = new ViewHolder();
			viewHolder.textViewName = (TextView) v
					.findViewById(R.id.textViewName);

			viewHolder.textViewStatus = (TextView) v
					.findViewById(R.id.textViewStatus);
			viewHolder.icon = (ImageView) v
					.findViewById(R.id.contactProfileImageView);
			viewHolder.buttonBlock = (Button) v
					.findViewById(R.id.buttonBlock);
			v.setTag(viewHolder);

			return v;
		}



		public class ViewHolder {

			TextView textViewName;
			TextView textViewStatus;
			ImageView icon;
			Button buttonBlock;
			String normalizedPhoneNumber;
		}

	}

	private class ChooseContactClickHandler implements View.OnClickListener {

		@Override
		public void onClick(View v) {


		}
	}

	/**
	 * Opens ChooseContactsActivity with BlockedQuery set and limits of 0 and 1000000, using
	 * request code 1, which onActivityResult matches to block the returned number.
	 */
	private class ChooseClickListener implements View.OnClickListener {
		final Activity context;

		public ChooseClickListener(Activity context) {
			this.context = context;
		}

		public void onClick(View v) {
			Intent subActivity = new Intent(context, ChooseContactsActivity.class);
			subActivity.putExtra("minimumNumberOfSelectedContact",0);
			subActivity.putExtra("BlockedQuery",true);
			subActivity.putExtra("maximumNumberOfSelectedContacts",1000000);
			context.startActivityForResult(subActivity,1);
		}
	}

	private class AcceptClickListener implements View.OnClickListener {
		final Context context;

		public AcceptClickListener(Context context) {
			this.context = context;
		}

		public void onClick(View v) {
			// Accepting only closes the screen, because blocking and unblocking already took
			// effect as each request finished.
			finish();
		}
	}


}
