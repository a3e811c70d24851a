/*
 * Lets the user tick contacts from a locally cached contacts table. The ticked normalized phone
 * numbers are either returned to the caller as an activity result or, when the activity was
 * started by a share intent, passed on to DrawerLayoutContainer together with the shared text,
 * images or video. onCreate reads the launch extras or the share payload and fills the selection
 * map from the cache. It then starts loader -1, whose CursorLoader queries the "cachedcontacts"
 * table directly using a WHERE clause built by selectionQueryBuilder. Search text changes update
 * mSearchTerm and restart that loader, the adapter records check box clicks in
 * SelectedContactsPhoneNumbers, and AcceptClickListener reads that map to finish the activity.
 */
package com.brarobex.contacts;

import android.app.Activity;
import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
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
import android.widget.CheckBox;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.As7ab.R;
import com.brarobex.chat.attachment.Video.UI.AndroidUtilities;
import com.dao.AnasSQLiteHelper;
import com.dao.CachedContactsDAO;
import com.util.MessageParser;
import com.util.PresistanceStore;
import com.util.ProfileImageUtil;
import com.util.serverconnections.BlockContact;
import com.views.cuboidcirclebutton;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public class ChooseContactsUsingCheckBoxActivity extends AppCompatActivity implements
        LoaderManager.LoaderCallbacks<Cursor>, SearchView.OnQueryTextListener, SearchView.OnCloseListener {
    private SearchView search;
    private ListView mListView;
    MyCursorAdapter mAdapter;
    int DATABASE_VERSION;

    /**
     * The value is spliced into the LIKE clause at every load; starting as "" gives the pattern
     * '%%', so the first query matches every non-null display name.
     */
    private String mSearchTerm = "";// to track the changes in the SerachBox (Old+New)
    /**
     * These normalized phone numbers are excluded from the list through the NOT IN condition.
     * onCreate replaces them from the "selectedContactsId" extra and falls back to emptyArry when
     * that extra is absent.
     */
    String[] selectedContactsId = {""};
    String[] emptyArry = {""};
    /**
     * The Bundle is handed to initLoader and restartLoader, but the query itself reads the
     * mSearchTerm field rather than these args.
     */
    Bundle loaderArgs = new Bundle();
    // selection state per normalized phone number ("1" selected, "0" not selected)
    HashMap<String, String> SelectedContactsPhoneNumbers = new HashMap<String, String>();
    /**
     * The bounds are inclusive and checked only in the non-share branch of AcceptClickListener;
     * when the extras are missing they default to 0 and 1000000.
     */
    int minimumNumberOfSelectedContact = 0;
    int maximumNumberOfSelectedContacts = 1000000;
    RelativeLayout noContactLayout;
    /**
     * It is set true for ACTION_SEND and ACTION_SEND_MULTIPLE and selects which branch the accept
     * button takes.
     */
    private boolean isFromShare = false;
    /**
     * The value is returned unchanged in the result bundle; onCreate turns a missing extra into ""
     * so the result never carries null here.
     */
    private String forwardedMsgExtra;
    /**
     * This SQL fragment begins with " AND " and is appended verbatim to the end of the selection
     * built by selectionQueryBuilder.
     */
    private String anasFriendQuery = "";

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        String action = intent.getAction();
        // The default is assigned before the extras are read so that extras.getString can fall
        // back to it when the caller passes no filter.
        anasFriendQuery = " AND contact_type = 2 AND contact_class = 0";

        // A null action is treated as an in-app launch that carries its settings in extras; any
        // non-null action is treated as a share intent.
        if (action == null) {
            Bundle extras = getIntent().getExtras();

            if (extras != null) {
                minimumNumberOfSelectedContact = extras.getInt("minimumNumberOfSelectedContact", 0);
                maximumNumberOfSelectedContacts = extras.getInt("maximumNumberOfSelectedContacts", 1000000);
                anasFriendQuery = extras.getString("anasFriendQuery", anasFriendQuery);
                forwardedMsgExtra = getIntent().getExtras().getString("forwardedMsgExtra");
                if (forwardedMsgExtra == null) {
                    forwardedMsgExtra = "";
                }
                getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
            }
        } else {
            // Share mode widens the filter to class 2 rows and to class 1 rows whose
            // failed_to_Create is 0, in addition to the default type 2 / class 0 rows.
            anasFriendQuery = " AND ((contact_type = 2 AND contact_class = 0) OR (contact_class = 2) OR (contact_class = 1 AND failed_to_Create = 0) )";
            String type = intent.getType();
            // When this flag is true, the image arrives as a String extra and is parsed into a
            // Uri; otherwise it is read as a Parcelable Uri.
            boolean isAlready = intent.getBooleanExtra(ChatsList.FLOAT_ACTION_BUTTON, false);

            if (action.equals(Intent.ACTION_SEND)) {
                isFromShare = true;
                setTitle(getString(R.string.title_activity_choose_contacts_using_check_box));

                // The MIME prefix decides which single payload field ACTION_SEND fills:
                // sharedText, selectedImagesUri or selectedVideo.
                if (type.startsWith("text/")) {
                    sharedText = intent.getStringExtra(Intent.EXTRA_TEXT);
                } else if (type.startsWith("image/")) {
                    selectedImagesUri = new ArrayList<Uri>();
                    Uri selectedImageUri = null;

                    if (isAlready) {
                        String imageUri = intent.getStringExtra(Intent.EXTRA_STREAM);
                        if (imageUri != null) {
                            selectedImageUri = Uri.parse(imageUri);
                        }
                    } else {
                        selectedImageUri = (Uri) intent.getExtras().getParcelable(Intent.EXTRA_STREAM);
                    }

                    // If no stream Uri is present, the list stays empty rather than null, so the
                    // copy loop on accept simply adds nothing.
                    if (selectedImageUri != null) {
                        selectedImagesUri.add(selectedImageUri);
                    }
                } else if (type.startsWith("video/")) {
                    selectedVideo = (Uri) intent.getExtras().getParcelable(Intent.EXTRA_STREAM);
                }
            } else if (action.equals(Intent.ACTION_SEND_MULTIPLE)) {
                isFromShare = true;

                // For ACTION_SEND_MULTIPLE only image types are read; any other type leaves every
                // payload field null.
                if (type.startsWith("image/")) {
                    selectedImagesUri = intent.getExtras().getParcelableArrayList(Intent.EXTRA_STREAM);
                }
            }
        }

        setContentView(R.layout.activity_choose_contacts_using_check_box);
        DATABASE_VERSION = AnasSQLiteHelper.getDatabaseVersion(this);

        // Colouring the status bar needs API 21 or higher; the draw-background flag must be set
        // and the translucent flag cleared for setStatusBarColor to take effect.
        if (Build.VERSION.SDK_INT >= 21) {
            Window window = this.getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.setStatusBarColor(this.getResources().getColor(R.color.BlueActionBar));
        }

        // This has to run before the loader starts so that bindView can find each row's selection
        // state in the map.
        LoadCashedContacs();

        // Set up the search view
        SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
        search = (SearchView) findViewById(R.id.searchContact);
        search.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));
        search.clearFocus();
        search.setIconifiedByDefault(false);// keep the search field expanded
        search.setOnQueryTextListener(this);
        search.setOnCloseListener(this);

        // The exclusion list must be read before RestartLoader below, because
        // selectionQueryBuilder reads selectedContactsId when the loader builds its query.
        selectedContactsId = getIntent().getExtras().getStringArray("selectedContactsId"); // will be the keys (i.e. the normalized phone numbers)
        if (selectedContactsId == null)
            selectedContactsId = emptyArry;
        mListView = (ListView) findViewById(R.id.contacts_list_chooser);
        mListView.setFastScrollEnabled(true);
        // The adapter starts with no cursor; rows appear only once onLoadFinished swaps in the
        // loaded cursor.
        mAdapter = new MyCursorAdapter(this, null, this);
        mListView.setAdapter(mAdapter);
        // Ensures a loader is initialized and active.
        RestartLoader(-1);

        getSupportActionBar().setBackgroundDrawable(new ColorDrawable(ContextCompat.getColor(this, R.color.BlueCustom)));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(false);// disabling the default behavior of Showing the Title

        // inflating and setting the customized title we created
        getSupportActionBar().setDisplayShowCustomEnabled(true);
        LayoutInflater inflator = getLayoutInflater();
        View v = inflator.inflate(R.layout.actionbar_select_contacts_title, null);
        getSupportActionBar().setCustomView(v);

        ImageView btn = (ImageView) findViewById(R.id.action_accept_image);
        // The accept image lives in the custom action bar view set just above, so it can only be
        // found after setCustomView.
        btn.setOnClickListener(new AcceptClickListener(this));
    }

    @Override
    public void onActivityResult(int reqCode, int resultCode, Intent data) {
        super.onActivityResult(reqCode, resultCode, data);
        if (data == null) {
            return;
        }
        // Request code 1 matches the startActivityForResult call in ChooseClickListener. The
        // returned PHONE_NUMBER is sent as a block request, and only on success is the map re-read
        // from the cache and the list re-queried.
        if (reqCode == 1) {
            String blockedPhoneNumber = data.getStringExtra("PHONE_NUMBER");
            if (blockedPhoneNumber != null && !blockedPhoneNumber.isEmpty()) {
                BlockContact blockUser = new BlockContact(this);
                blockUser.setDelegate(new BlockContact.BlockContactDelegate() {
                    @Override
                    public void PostExecute(boolean complete) {
                        if (complete) {
                            LoadCashedContacs();
                            RestartLoader(-1);
                        }
                    }
                });
                blockUser.SendBlockrequest(true, this, blockedPhoneNumber);
            }

        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    private void LoadCashedContacs() {
        // Replaces the whole selection map with the one the DAO builds from the cache database.
        SelectedContactsPhoneNumbers = CachedContactsDAO.getallUserNormalizedPhoneNumberHashMap(AnasSQLiteHelper.getAnasSql(this));
    }

    // The method that initializes the contents of the Activity's options menu.
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return super.onCreateOptionsMenu(menu);
    }

    // Method to handle menu button clicks.
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection.
        switch (item.getItemId()) {
            case android.R.id.home:
                AndroidUtilities.hideKeyboard(findViewById(android.R.id.content));
                finish();
                break;
            default:
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * will return the keys for the map 'SelectedContactsPhoneNumbers' that it's value IS (==) "1".
     *
     * @return the normalized phone numbers of the selected contacts
     */
    ArrayList<String> getSelectedContacts() {
        // Because this iterates a HashMap, the order of the returned numbers is unspecified. That
        // matters in share mode, where element 0 becomes contactPhoneNumber.
        ArrayList<String> selectedContacts = new ArrayList<String>();
        Set set = SelectedContactsPhoneNumbers.entrySet();
        Iterator iterator = set.iterator();
        while (iterator.hasNext()) {
            Map.Entry mentry = (Map.Entry) iterator.next();
            String contactNormalizedPhoneNumber_Key = (String) mentry.getKey();
            String SelectedFlag_Value = (String) mentry.getValue();
            // Entries marked "0" are skipped, so unticking a box leaves the key in the map but
            // drops it from the result.
            if (SelectedFlag_Value.equalsIgnoreCase("1")) {
                selectedContacts.add(contactNormalizedPhoneNumber_Key);
            }
        }
        return selectedContacts;
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        Log.i("UsingCheckBox", "onCreateLoader for loader_id " + id);
        Loader<Cursor> cursorLoader = null;
        // Only id -1 gets a loader; any other id returns null.
        if (id == -1) {
            cursorLoader = RetrieveContactsInformation(args);
        }
        return cursorLoader;
    }


    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        if (loader.getId() == -1) {
            // swap the new cursor in. (The framework will take care of closing the old cursor once we return.)

            mAdapter.swapCursor(data);//we pass the cursor to the cursoradapter in which whom will interface between us and the ListView (will iterate on it using its' own getview() method)
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        if (loader.getId() == -1) {
            // This is called when the last Cursor provided to onLoadFinished() above is about to be closed. We need to make sure we are no longer using it.
            mAdapter.swapCursor(null);
        }
    }

    /**
     * Creates the loader that queries the cached contacts table for the contacts to choose from
     */
    private Loader<Cursor> RetrieveContactsInformation(Bundle args) {
        Loader<Cursor> cursorLoader = null;
        String[] projection = CachedContactsDAO.COLUMNS;
        // This selection goes only to the base constructor, because the query actually used is
        // rebuilt inside loadInBackground.
        String selection = selectionQueryBuilder(selectedContactsId, mSearchTerm);// all contacts except the excluded ones
        String[] selectionArgs = null;
        // The Uri is null and the query is hand-written in loadInBackground, so each load reads
        // the current mSearchTerm and selectedContactsId and sorts names case-insensitively.
        cursorLoader = new CursorLoader(this, null, projection, selection, selectionArgs, null) {
            @Override
            public Cursor loadInBackground() {
                Cursor cursor = null;
                try {
                    SQLiteDatabase anasDatabase = AnasSQLiteHelper.getAnasSql(getContext()).getReadableDatabase();
                    // Synchronizing on the database instance serializes this query with any other
                    // code that locks the same object.
                    synchronized (anasDatabase) {
                        String selection = selectionQueryBuilder(selectedContactsId, mSearchTerm);
                        cursor = anasDatabase.query("cachedcontacts", CachedContactsDAO.COLUMNS,
                                selection, null, null, null, "display_name COLLATE NOCASE ASC");
                    }
                } catch (Exception exx) {
                    // If the query throws, the loader delivers a null cursor, and onLoadFinished
                    // swaps that null in, leaving the list empty.
                    exx.printStackTrace();
                }
                return cursor;
            }
        };
        return cursorLoader;
    }

    protected String selectionQueryBuilder(String[] exceptions, String searchTerm) {
        // The condition excludes blocked rows and the user's own international number taken from
        // PresistanceStore, and then appends anasFriendQuery. For example, the search term O'Neil
        // is doubled to O''Neil, which yields display_name LIKE'%O''Neil%'.
        PresistanceStore presistanceStore = new PresistanceStore(this);
        // escape quotes so the search text stays inside the LIKE literal
        String escapedSearchTerm = searchTerm == null ? null : searchTerm.replace("'", "''");
        String query = String.format("normalized_phone_number NOT IN %s ", ChooseContactsActivity.argsArrayToString(exceptions)) +
                " AND display_name LIKE'%" + escapedSearchTerm + "%'" +
                " AND block_status = 0"
                + " AND normalized_phone_number != " + "'" + presistanceStore.getInternationalPhoneNumber() + "' ";
        query += anasFriendQuery;
        return query;
    }

    /**
     * Check if the loader exist and if IS NOT null/reset , restart, if not init()
     *
     * @param which_loader
     */
    void RestartLoader(int which_loader) {
        // If a live loader exists, restartLoader discards its data and runs a fresh query with the
        // current state. Otherwise initLoader creates the loader.
        Bundle args = loaderArgs;

        // pass the search criteria to the loader
        Loader thisLoader = getSupportLoaderManager().getLoader(which_loader);
        if (thisLoader != null && !thisLoader.isReset()) {
            getSupportLoaderManager().restartLoader(which_loader, args, this);
        } else {
            getSupportLoaderManager().initLoader(which_loader, args, this);
        }
    }

    @Override
    public boolean onClose() {
        // Returning false lets SearchView perform its default close behaviour.
        return false;
    }

    @Override
    // not implemented here
    public boolean onQueryTextSubmit(String query) {
        // Returning false leaves submission to SearchView's default handling; filtering happens as
        // the user types, in onQueryTextChange.
        return false;
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        // called when the action bar search text has changed.  Update the search filter, and restart the loader to do a new query with this filter.
        String newFilter = !TextUtils.isEmpty(newText) ? newText : "";
        // Don't do anything if the filter hasn't actually changed.
        if (mSearchTerm == null && newFilter == null) {
            return true;
        }
        if (mSearchTerm != null && mSearchTerm.equals(newFilter)) {
            return true;
        }

        // The field is updated before the restart because loadInBackground reads mSearchTerm, not
        // the loader args.
        mSearchTerm = newFilter;
        loaderArgs.clear();
        loaderArgs.putString("mSearchTerm", mSearchTerm);
        RestartLoader(-1);
        return false;
    }


    /************************* ADAPTER *******************************************/
    public class MyCursorAdapter extends CursorAdapter {

        AlphabetIndexer mAlphabetIndexer;
        ChooseContactsUsingCheckBoxActivity activity;
        private LayoutInflater mInflater;


        public MyCursorAdapter(Context context, Cursor c, ChooseContactsUsingCheckBoxActivity activity) {
            // With autoRequery false, the adapter does not watch the cursor itself; new data
            // reaches it only through swapCursor from the loader callbacks.
            super(context, c, false);
            this.activity = activity;
            mInflater = LayoutInflater.from(context);

        }

        @Override
        public void bindView(View view, Context context, final Cursor cursor) {
            // The holder was attached as a tag in newView, so recycled rows reuse their looked-up
            // views.
            ViewHolder holder = (ViewHolder) view.getTag();

            // get the display name from the Columnindex that is given by the DB && SET the text
            holder.textViewName.setVisibility(View.VISIBLE);
            holder.textViewName.setText(cursor.getString(cursor.getColumnIndex("display_name")));
            holder.textViewStatus.setText(cursor.getString(cursor.getColumnIndex("status")));
            holder.normalizedPhoneNumber = cursor.getString(cursor.getColumnIndex("normalized_phone_number"));
            // The number is stored on the check box tag because rows are recycled; the click
            // listener reads the tag, so it always acts on the row currently bound.
            holder.chkSelect.setTag(holder.normalizedPhoneNumber);

            // A click writes "1" or "0" rather than removing the key; getSelectedContacts returns
            // only the "1" entries.
            holder.chkSelect.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    CheckBox cb = (CheckBox) v;
                    String contactNPN = (String) cb.getTag();
                    if (cb.isChecked()) {
                        SelectedContactsPhoneNumbers.put(contactNPN, "1");
                    } else {
                        SelectedContactsPhoneNumbers.put(contactNPN, "0");
                    }
                }
            });

            // The checked state is set explicitly on every bind, since a recycled row keeps its
            // previous state. A number missing from the map shows as unchecked.
            String isContactNPNExeist = SelectedContactsPhoneNumbers.get(holder.normalizedPhoneNumber);
            if (isContactNPNExeist != null) {
                if (isContactNPNExeist.equalsIgnoreCase("1")) {
                    holder.chkSelect.setChecked(true);
                } else {
                    holder.chkSelect.setChecked(false);
                }
            } else {
                holder.chkSelect.setChecked(false);
            }

            setIcon(context, cursor, (ImageView) view.findViewById(R.id.contactProfileImageView), (cuboidcirclebutton) view.findViewById(R.id.contactProfileButton), cursor.getString(cursor.getColumnIndex("display_name")));
            View.OnClickListener listener = new ChooseContactClickHandler();
            view.setOnClickListener(listener);// attaching listener to current view
        }


        private void setIcon(Context context, Cursor cursor, ImageView icon, cuboidcirclebutton profileButton, String displayName) {
            // The picture blob is used when it is longer than one byte, and a bitmap is always
            // attempted for contact_class 2. A null bitmap falls back to the letter button.
            byte[] image = cursor.getBlob(cursor.getColumnIndex("picture"));
            int contactClass = cursor.getInt(cursor.getColumnIndex("contact_class"));
            int defaultPictureId = cursor.getInt(cursor.getColumnIndex("default_picture_id"));
            if ((image != null && image.length > 1) || contactClass == 2) {
                Bitmap bitmap = ProfileImageUtil.getIconNoDefault(context, image, 56, 56, contactClass, defaultPictureId);
                if (bitmap != null) {
                    icon.setImageBitmap(bitmap);
                    profileButton.setVisibility(View.GONE);
                    icon.setVisibility(View.VISIBLE);
                } else {
                    setProfileButton(context, profileButton, defaultPictureId, displayName);
                    icon.setVisibility(View.INVISIBLE);
                }
            } else {
                setProfileButton(context, profileButton, defaultPictureId, displayName);
                icon.setVisibility(View.INVISIBLE);
            }
        }


        private void setProfileButton(Context context, cuboidcirclebutton profileButton, int defaultPictureId, String displayName) {
            // The colours are copied into an int array before recycle, because the TypedArray must
            // not be used after it is recycled.
            TypedArray captionsArray = context.getResources().obtainTypedArray(R.array.colorsprofilebutton);
            int[] captionsColor = new int[captionsArray.length()];
            for (int i = 0; i < captionsArray.length(); i++) {
                captionsColor[i] = captionsArray.getColor(i, 0);
            }
            captionsArray.recycle();

            profileButton.setVisibility(View.VISIBLE);
            // The caption is the first character of the display name, upper-cased.
            profileButton.setText((displayName.substring(0, 1)).toUpperCase());
            profileButton.setTextColor(getResources().getColor(R.color.White));
            profileButton.setTextSize(30);
            // The colour index is defaultPictureId modulo the palette size; for example, id 7 with
            // 5 colours picks index 2, so a contact keeps the same colour.
            profileButton.setCircle_color(captionsColor[defaultPictureId % captionsColor.length]);
            profileButton.setCircle_hover_color(captionsColor[defaultPictureId % captionsColor.length]);
            profileButton.setColorAnimation(captionsColor[defaultPictureId % captionsColor.length], captionsColor[defaultPictureId % captionsColor.length]);
        }

        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {
            // The row is inflated without attaching it to the parent; the ListView attaches it
            // itself.
            View view = mInflater.inflate(R.layout.contactrowlayout_checkbox, parent, false);
            ViewHolder holder = new ViewHolder();
            holder.textViewName = (TextView) view.findViewById(R.id.textViewName);
            holder.textViewStatus = (TextView) view.findViewById(R.id.textViewStatus);
            holder.icon = (ImageView) view.findViewById(R.id.contactProfileImageView);
            holder.profileButton = (cuboidcirclebutton) view.findViewById(R.id.contactProfileButton);
            holder.chkSelect = (CheckBox) view.findViewById(R.id.cbSelectedContact);
            view.setTag(holder);
            return view;
        }


        public class ViewHolder {
            TextView textViewName;
            TextView textViewStatus;
            CheckBox chkSelect;
            ImageView icon;
            String normalizedPhoneNumber;
            cuboidcirclebutton profileButton;
        }
    }

    /**
     * Row click handler; clicking a row does nothing, selection is done with the check box
     */
    private class ChooseContactClickHandler implements View.OnClickListener {
        @Override
        public void onClick(View v) {
        }
    }

    /**
     * Opens ChooseContactsActivity with request code 1, open bounds and the BlockedQuery flag;
     * onActivityResult handles the number it returns.
     */
    private class ChooseClickListener implements View.OnClickListener {
        final Activity context;

        public ChooseClickListener(Activity context) {
            this.context = context;
        }

        @Override
        public void onClick(View v) {
            Intent intent = new Intent(context, ChooseContactsActivity.class);
            intent.putExtra("minimumNumberOfSelectedContact", 0);
            intent.putExtra("maximumNumberOfSelectedContacts", 1000000);
            intent.putExtra("BlockedQuery", true);
            context.startActivityForResult(intent, 1);
        }
    }

    /**
     * The accept button leads to one of two outcomes: a result intent for the caller, or a new
     * chat screen for shared content.
     */
    private class AcceptClickListener implements View.OnClickListener {
        final Context context;

        public AcceptClickListener(Context context) {
            this.context = context;
        }

        @Override
        public void onClick(View v) {
            ArrayList<String> selectedContacts = getSelectedContacts();
            if (!isFromShare) {
                if (selectedContacts.size() > 0) {
                    // The bounds are inclusive: with a minimum of 2 and a maximum of 5, selecting
                    // 2 to 5 contacts is accepted.
                    if (minimumNumberOfSelectedContact <= selectedContacts.size() &&
                            maximumNumberOfSelectedContacts >= selectedContacts.size()) {
                        Bundle bundle = new Bundle();
                        bundle.putStringArrayList("SELECTED_CONTACTS", selectedContacts);
                        bundle.putString("forwardedMsgExtra", forwardedMsgExtra);
                        Intent intent = new Intent();
                        intent.putExtras(bundle);
                        setResult(Activity.RESULT_OK, intent);
                        AndroidUtilities.hideKeyboard(findViewById(android.R.id.content));
                        finish();
                    } else {
                        // For example, with a minimum of 3 and 1 contact ticked, the minimum
                        // message appears; with a maximum of 5 and 6 ticked, the maximum message
                        // appears.
                        if (minimumNumberOfSelectedContact >= selectedContacts.size()) {
                            Toast.makeText(context, getResources().getString(R.string.MINIMUM_CONTACTS_SHOULD_BE_SELECTED) + " " + String.valueOf(minimumNumberOfSelectedContact) + " " + getResources().getString(R.string.Contacts), Toast.LENGTH_LONG).show();
                        } else {
                            Toast.makeText(context, getResources().getString(R.string.MAXIMUM_CONTACTS_SHOULD_BE_SELECTED) + " " + String.valueOf(maximumNumberOfSelectedContacts) + " " + getResources().getString(R.string.Contacts), Toast.LENGTH_LONG).show();
                        }
                    }
                } else {
                    Toast.makeText(context, getResources().getString(R.string.no_contact_selected), Toast.LENGTH_LONG).show();
                }
            } else {
                // Share mode ignores the count bounds; any non-empty selection proceeds.
                if (selectedContacts.size() > 0) {
                    if (isFromShare) {
                        Intent getphone = new Intent(ChooseContactsUsingCheckBoxActivity.this, DrawerLayoutContainer.class);
                        // Which number comes first depends on HashMap iteration order, so with
                        // several contacts ticked this one is not predictable.
                        getphone.putExtra("contactPhoneNumber", selectedContacts.get(0));
                        getphone.putStringArrayListExtra("SELECTED_CONTACTS", selectedContacts);
                        getphone.putExtra("StartChatActivity", "Y");

                        // On API 24 and higher, each shared image is copied to a file path built
                        // by MessageParser, and a file Uri to that copy is forwarded. Below API
                        // 24, the original Uris are passed on unchanged.
                        if (Build.VERSION.SDK_INT >= 24) {
                            ArrayList<Uri> tempList = new ArrayList<Uri>();
                            for (int i = 0; selectedImagesUri != null && i < selectedImagesUri.size(); i++) {
                                String destImageUri = MessageParser.getSentPath(4) + MessageParser.getFilename(4);
                                ProfileImageUtil.getFileUriFromContentUriForImage(ChooseContactsUsingCheckBoxActivity.this, selectedImagesUri.get(i), destImageUri);
                                tempList.add(Uri.fromFile(new File(destImageUri)));
                            }
                            getphone.putParcelableArrayListExtra("imageCaptureUri_", tempList);
                        } else {
                            getphone.putParcelableArrayListExtra("imageCaptureUri_", selectedImagesUri);
                        }

                        getphone.putExtra("selectedVideo", selectedVideo);
                        getphone.putExtra("sharedText", sharedText);
                        getphone.putExtra("isFromShare", isFromShare);
                        // A fresh random id is generated on every accept, so each launch of the
                        // chat screen carries its own request id.
                        String RequestChatId = UUID.randomUUID().toString();
                        Log.i("Notification Process", "RequestChatId =" + RequestChatId);
                        getphone.putExtra("RequestChatId", RequestChatId);
                        startActivity(getphone);
                    }
                    // The activity finishes once the chat screen has been started, so going back
                    // does not return to this picker.
                    finish();
                } else {
                    Toast.makeText(context, getResources().getString(R.string.no_contact_selected), Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    /**
     * These payload fields are filled only from share intents in onCreate and stay null otherwise.
     */
    private ArrayList<Uri> selectedImagesUri;
    private Uri selectedVideo;
    private String sharedText;
}
