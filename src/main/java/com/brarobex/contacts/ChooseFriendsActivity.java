/*
 * Lets the user pick one contact from the local "cachedcontacts" SQLite table, either handing that
 * contact's normalized phone number back to the caller or, for a share or forwarded message,
 * confirming and opening a chat. onCreate copies intent extras into fields: the shared text,
 * images or video, the numbers to exclude, the forwarded message and two mode flags. It then
 * starts loader -1. The loader's loadInBackground builds a WHERE clause from those fields and the
 * current search term, and queries the table sorted by display name. Each search text change
 * restarts the loader, and onLoadFinished swaps the new cursor into MyCursorAdapter, whose rows
 * carry a click handler.
 */
package com.brarobex.contacts;

import android.app.AlertDialog;
import android.app.SearchManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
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
import android.widget.TextView;

import com.As7ab.R;
import com.dao.AnasSQLiteHelper;
import com.dao.CachedContactsDAO;
import com.velverex.profile.ProfilePresistanceStore;
import com.util.MessageParser;
import com.util.PresistanceStore;
import com.util.ProfileImageUtil;
import com.views.cuboidcirclebutton;

import java.io.File;
import java.util.ArrayList;
import java.util.UUID;

public class ChooseFriendsActivity extends AppCompatActivity implements LoaderManager.LoaderCallbacks<Cursor>{

	private ListView mListView;
	MyCursorAdapter mAdapter;
    /**
     * Current filter text; "" means no filter, since LIKE '%%' matches every non-null display
     * name.
     */
    private String mSearchTerm = "";
	/**
	 * Normalized numbers left out of the results, from the "selectedContactsId" extra; falls back
	 * to emptyArry, so the NOT IN list becomes ('') rather than being built from null.
	 */
	String [] selectedContactsId = { "" };
	String [] emptyArry = {""};
	private boolean mSearchQueryChanged;
	/**
	 * Extra clause appended only by the default selection; it is built in onCreate before the
	 * first load.
	 */
	private String anasFriendQuery = "";
	/**
	 * Holds the latest search term; cleared and refilled on every search change and passed on each
	 * loader init or restart.
	 */
	Bundle loaderArgs = new Bundle();
	int DATABASE_VERSION;
	/**
	 * Set from the "BlockedQuery" extra; takes priority over assignProfileQuery when choosing the
	 * selection builder.
	 */
	boolean blockedQuery = false;
	boolean assignProfileQuery = false;
	private String forwardedMsgExtra;
	/**
	 * True for ACTION_SEND and ACTION_SEND_MULTIPLE; makes a row click ask for confirmation and
	 * then launch a chat carrying the shared content.
	 */
	private boolean isFromShare = false;
	private String sharedText;
	private ArrayList<Uri> selectedImagesUri;
	private Uri selectedVideo;

	@Override
    public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.choose_contacts_layout);
		// On Lollipop and later the status bar is drawn by the window so it can take the action
		// bar's blue.
		if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
			Window window = this.getWindow();
			window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
			window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
			window.setStatusBarColor(getResources().getColor(R.color.BlueActionBar));
		}
		DATABASE_VERSION = AnasSQLiteHelper.getDatabaseVersion(this);
		this.getSupportActionBar().setBackgroundDrawable(new ColorDrawable(ContextCompat.getColor(this, R.color.BlueCustom)));
		this.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		String action = getIntent().getAction();
		if (action != null) {
		final Intent intent = getIntent();
		String type = intent.getType();
		// With this extra set, EXTRA_STREAM holds a path string instead of a parcelable Uri, so it
		// is parsed here rather than read as a Parcelable.
		final boolean altShare = getIntent().getBooleanExtra(ChatsList.FLOAT_ACTION_BUTTON, false);
		if(action.equals(Intent.ACTION_SEND)) {
			isFromShare = true;
			setTitle(getString(R.string.title_activity_choose_contacts_using_check_box));
		 // The MIME type prefix decides which shared field is filled; other types leave all three
		 // unset.
		 if (type.startsWith("text/")) {
			 sharedText = intent.getStringExtra(Intent.EXTRA_TEXT);
		 } else if(type.startsWith("image/")) {
			 selectedImagesUri = new ArrayList<>();
			 Uri uri;
			 if(altShare) {
			     String imageFilePath = intent.getStringExtra(Intent.EXTRA_STREAM);
				 if(imageFilePath != null) {
					 uri = Uri.parse(imageFilePath);
				 } else {
				 	uri = null;
				 }
			 } else {
				 uri = getIntent().getExtras().getParcelable(Intent.EXTRA_STREAM);
			 }
			 // Only non-null URIs are added, so the list can be empty but is never null in this
			 // branch.
			 if(uri != null) {
			 	selectedImagesUri.add(uri);
			 }
		 } else if(type.startsWith("video/")) {
			 selectedVideo = getIntent().getExtras().getParcelable(Intent.EXTRA_STREAM);
		 }
		} else if(action.equals(Intent.ACTION_SEND_MULTIPLE)) {
			isFromShare = true;
			if (type.startsWith("image/")) {
				// Multiple shares keep only images; the whole URI list is taken as sent.
				selectedImagesUri = getIntent().getExtras().getParcelableArrayList(Intent.EXTRA_STREAM);

			}
		}
		}




		// Read after the share handling because it also comes from the extras, which may be absent
		// for a plain launch.
		if(getIntent().getExtras() != null) {
		selectedContactsId = getIntent().getExtras().getStringArray("selectedContactsId");
		}

		if(selectedContactsId == null) {
			selectedContactsId = emptyArry;
		}

		// Must run before RestartLoader, because the default selection appends this clause.
		anasFriendQuery = AnasFriendQueryBuilder();

		if(getIntent().getExtras() != null) {
		forwardedMsgExtra = getIntent().getExtras().getString("forwardedMsgExtra");
		}

		// Normalized to "" so the click handler's length check cannot hit null.
		if(forwardedMsgExtra == null)
			forwardedMsgExtra = "";

		if(getIntent().getExtras() != null) {
		blockedQuery = getIntent().getExtras().getBoolean("BlockedQuery",false);
		}
		if(getIntent().getExtras() != null) {
		assignProfileQuery = getIntent().getExtras().getBoolean("assignProfileQuery",false);
		}

		mListView  = (ListView) findViewById(R.id.contacts_list_chooser);
		mListView.setFastScrollEnabled(true);
		
		// The adapter starts with no cursor; rows appear once onLoadFinished swaps one in.
		mAdapter = new MyCursorAdapter( this, null );
		mListView.setAdapter(mAdapter);
		
		// The first call finds no loader with id -1, so it goes through initLoader.
		RestartLoader(-1);
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			// The Up arrow just closes the chooser, with no result set.
			case android.R.id.home:
				finish();
				break;
			default:
				break;
		}
		return super.onOptionsItemSelected(item);
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.choose_contacts_menu, menu);
	      
		 // Get the search menu item.
        MenuItem searchItem = menu.findItem(R.id.choose_contact_menu_search);
        // Get the SearchView and set the searchable configuration
        SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
        // The action view is a support SearchView, so the cast must match the menu item's declared
        // view class.
        SearchView searchView = (SearchView) searchItem.getActionView();

        // Assumes current activity is the searchable activity
        searchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));
        
        SearchView.OnQueryTextListener textChangeListener = new SearchView.OnQueryTextListener()
        {
			@Override
			public boolean onQueryTextSubmit(String query) {
				// Submitting does nothing extra, because filtering already happens on each text
				// change.
				return true;
			}
        
			@Override
			public boolean onQueryTextChange(String newText) {
				
				// if nothing is entered
				if (TextUtils.isEmpty(newText)) {
						newText = "";

				}

			
				// we don't need to do anything if the search term stays the same
				if(mSearchTerm == "" && newText == ""){
					return true;
				}

				if(mSearchTerm != "" && mSearchTerm.equals(newText)) {
					return true;
				}
				mSearchTerm = newText;
				mSearchQueryChanged = true;
				
				  // Cleared first so the bundle holds only the newest term.
				  loaderArgs.clear();
				  loaderArgs.putString("mSearchTerm", mSearchTerm);
				
				RestartLoader(-1);
				
				return true;
			}
        };

        searchView.setOnQueryTextListener(textChangeListener);
        
        // When the menu is rebuilt, the kept term is put back into the box; false means the query
        // is not submitted.
        if(mSearchTerm != "") {
        searchView.setQuery(mSearchTerm, false);
        }
        
        return super.onCreateOptionsMenu(menu);

	}
	


    @Override
    public Loader<Cursor> onCreateLoader(int loader_id, Bundle bundle) {
		Log.i("ChooseContactsActivity", "onCreateLoader for loader_id "+loader_id);
		 // Only id -1 is served; any other id yields no loader.
		 switch (loader_id) {
         case -1:
             return RetrieveContactsInformation(bundle);
         default:
             // An invalid id was passed in
             return null;
     }
        
    }

	@Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
		if (loader.getId() == -1) {
			// The loader keeps ownership of cursors: swapCursor hands back the old one without
			// closing it.
			mAdapter.swapCursor(cursor);
        }
	}

	@Override
    public void onLoaderReset(Loader<Cursor> loader) {
		if(loader.getId() == -1) {
			// Drops the adapter's reference before the loader frees the cursor.
			mAdapter.swapCursor(null);
		}
    }


	
	
	
	
	/**
	 * The CursorLoader gets a null URI, so its loadInBackground is overridden to query the
	 * database directly. The selection is rebuilt inside it, so the latest mSearchTerm and mode
	 * flags are used when the query actually runs.
	 */
	private Loader<Cursor> RetrieveContactsInformation(Bundle getSearchTerm) {
		 String selection = "";
		 if(blockedQuery) {
			selection = selectionBlockedQueryBuilder(selectedContactsId, mSearchTerm);
		 } else if (assignProfileQuery) {
			 selection = selectionSecondProfileQueryBuilder(selectedContactsId, mSearchTerm);
		 }
		 else {
		 selection = selectionQueryBuilder(selectedContactsId, mSearchTerm);
		 }
		
		 final String finalselection = selection;
		 CursorLoader cload = new CursorLoader( this, null, CachedContactsDAO.COLUMNS,
		 		finalselection, null, null) {
			 @Override
			 public Cursor loadInBackground() {
				 Cursor cursor2 = null;
				 try {
					 SQLiteOpenHelper mOpenHelper = AnasSQLiteHelper.getAnasSql(getContext());
					 SQLiteDatabase mDatabase = mOpenHelper.getReadableDatabase();
					 // Queries lock on the shared database object, so loads on this handle run one
					 // at a time.
					 synchronized (mDatabase) {
						 String selection1;
						 if(blockedQuery) {
							 selection1 = selectionBlockedQueryBuilder(selectedContactsId, mSearchTerm);
						 } else if (assignProfileQuery) {
							 selection1 = selectionSecondProfileQueryBuilder(selectedContactsId, mSearchTerm);
						 }
						 else {
							 selection1 = selectionQueryBuilder(selectedContactsId, mSearchTerm);
						 }
						 // Sorted by display name without case, e.g. "adam" before "Bob".
						 cursor2 = mDatabase.query("cachedcontacts", CachedContactsDAO.COLUMNS, selection1, null, null, null, "display_name COLLATE NOCASE ASC");
					 }
				 } catch (Exception e) {
					 e.printStackTrace();
				 }
				 return cursor2;
			 }
		 };
		 return cload;
		 
	}
	
	
	/**
	 * Default mode. For contactID {"123"} and term "O'Br" it yields: normalized_phone_number NOT
	 * IN ('123'), block_status = 0, display_name LIKE '%O''Br%', phone_number not the user's own
	 * international number, plus anasFriendQuery. Single quotes are doubled so the term stays
	 * inside the SQL literal.
	 */
	protected String selectionQueryBuilder(String[] contactID, String searchTerem) {
		String selection = String.format("normalized_phone_number NOT IN %s ", argsArrayToString(contactID)) + " AND block_status = 0 "  + " AND display_name LIKE'%" + searchTerem.replace("'", "''") + "%' "
				+ " AND phone_number != '" + new PresistanceStore(this).getInternationalPhoneNumber() + "'" + anasFriendQuery;
		return selection;
		
	}

	/**
	 * Blocked mode: contactID is not used. Matches unblocked class-0, type-2 contacts whose name
	 * contains the term, excluding the user's own number.
	 */
	protected String selectionBlockedQueryBuilder(String[] contactID, String searchTerem) {
		String selection = "block_status = 0 "  + " AND display_name LIKE'%" + searchTerem.replace("'", "''") + "%'" + " AND contact_class = 0 AND contact_type = 2 AND phone_number != '"
				+ new PresistanceStore(this).getInternationalPhoneNumber() + "'" ;
		return selection;

	}

	/**
	 * Assign-profile mode: the search term is not used. Excludes the given numbers, the user's own
	 * number and contacts whose profile_id equals the one stored under key 1. The IN list comes
	 * from ChooseContactsActivity's helper.
	 */
	protected String selectionSecondProfileQueryBuilder(String[] contactID, String searchTerem) {
		String selection = String.format("normalized_phone_number NOT IN %s ", ChooseContactsActivity.argsArrayToString(contactID))
				+ " AND contact_class = 0 AND contact_type = 2 AND profile_id != " + new ProfilePresistanceStore(this).getProfileId(1)
				+ " AND phone_number != '" + new PresistanceStore(this).getInternationalPhoneNumber() + "'";
		return selection;

	}

	/**
	 * Builds a parenthesized, quoted SQL list with embedded quotes doubled: {"a","b'c"} gives
	 * ('a','b''c'), and an empty array gives (). A null element becomes 'null', because
	 * StringBuilder appends null as that text.
	 */
	public static String argsArrayToString(String[] contactID) {
		StringBuilder stringBuilder = new StringBuilder();
		stringBuilder.append("(");
		for(int i = 0; i < contactID.length; i++) {
			stringBuilder.append("'");
			stringBuilder.append(contactID[i] == null ? null : contactID[i].replace("'", "''"));
			stringBuilder.append("'");
			if(i < contactID.length - 1) {
				stringBuilder.append(",");
			}
		}
		stringBuilder.append(")");
		return  stringBuilder.toString();
	}


	/**
	 * A missing or reset loader is created with initLoader; a live one is restarted, which drops
	 * its old result and reruns the query with the current fields.
	 */
	void RestartLoader(int loader_id)
	{
		Loader<Object> loader = getSupportLoaderManager().getLoader(loader_id);

		if (loader == null || loader.isReset()) {
			getSupportLoaderManager().initLoader(loader_id, loaderArgs, this);
		}
		else {
			getSupportLoaderManager().restartLoader(loader_id, loaderArgs, this);
		}
	}

	/**
	 * Built without auto-requery; data arrives only through swapCursor. newView inflates a row and
	 * attaches a ViewHolder as its tag, and bindView fills it from the cursor's current row.
	 */
	public class MyCursorAdapter extends CursorAdapter {

		private LayoutInflater mInflater;
		private TextAppearanceSpan highlightTextSpan;
		AlphabetIndexer mAlphabetIndexer;

		public MyCursorAdapter( Context context, Cursor c ) {
		    super( context, c, false );
		    mInflater = LayoutInflater.from(context);

			// Creates a span to highlight the search string
			highlightTextSpan = new TextAppearanceSpan(context, R.style.searchTextHiglight);
		}
		@Override
		public void bindView( View view, Context context, Cursor cursor ) {
		    // The tag was set in newView, so recycled rows reuse their looked-up child views.
		    final ViewHolder holder = (ViewHolder) view.getTag();
		    
		    holder.textViewName.setVisibility(View.VISIBLE);
		    holder.textViewName.setText(cursor.getString(cursor
		    		      .getColumnIndex("display_name")));
		    
		    // Kept on the holder so the click handler can return the number without the cursor.
		    holder.normalizedPhoneNumber = cursor.getString(cursor.getColumnIndex("normalized_phone_number"));

		    
		    // The listener reads the row's tag when clicked, so it always sees the data of the
		    // last bind.
		    view.setOnClickListener(new ChooseContactClickHandler());
		    
		    ImageView profileImgView = (ImageView) view.findViewById(R.id.contactProfileImageView);
		    cuboidcirclebutton profileButton = (cuboidcirclebutton) view.findViewById(R.id.contactProfileButton);
		    setIcon(context, cursor, profileImgView, profileButton, cursor.getString(cursor.getColumnIndex("display_name")));

		}

		
		/**
		 * Uses the "picture" blob only when it is longer than one byte and decodes to a 56x56
		 * bitmap. Otherwise the lettered circle button is shown. The ImageView is made INVISIBLE,
		 * not GONE, so it keeps its space in the layout.
		 */
		private void setIcon(Context context, Cursor cursor, ImageView profileImgView, cuboidcirclebutton profileButton, String name)
		{
			byte[] profileImageArray = cursor.getBlob(cursor.getColumnIndex("picture"));
			int contactClass = cursor.getInt(cursor.getColumnIndex("contact_class"));
			int default_picture_id = cursor.getInt(cursor.getColumnIndex("default_picture_id"));
			if(profileImageArray != null && profileImageArray.length > 1) {
				Bitmap bmp = ProfileImageUtil.getIconNoDefault(context, profileImageArray, 56, 56, contactClass, default_picture_id);
				if(bmp !=null) {
				
				profileImgView.setImageBitmap(bmp);
				profileButton.setVisibility(View.GONE);
				profileImgView.setVisibility(View.VISIBLE);
				} else {
					setProfileButton(context, profileButton, default_picture_id, name);
					profileImgView.setVisibility(View.INVISIBLE);
				}

			}
			else
			{
				setProfileButton(context, profileButton, default_picture_id, name);
				profileImgView.setVisibility(View.INVISIBLE);
			}
		
		}

		/**
		 * Reads the color array on each call and picks one color by defaultPictureId modulo its
		 * length; for example, id 7 with 5 colors uses index 2. The text is the name's first
		 * character in upper case, or empty for an empty name.
		 */
		private void setProfileButton(Context context, cuboidcirclebutton profileButton, int defaultPictureId, String name) {
			Resources res = context.getResources();
			TypedArray ar = res.obtainTypedArray(R.array.colorsprofilebutton);
			int len = ar.length();
			int[] resIds = new int[len];
			for (int i = 0; i < len; i++)
				resIds[i] = ar.getColor(i, 0);
			ar.recycle();
			profileButton.setVisibility(View.VISIBLE);
			profileButton.setText(TextUtils.isEmpty(name) ? "" : name.substring(0, 1).toUpperCase());
			profileButton.setTextColor(getResources().getColor(R.color.White));
			profileButton.setTextSize(30f);
			profileButton.setCircle_color(resIds[defaultPictureId % resIds.length]);
			profileButton.setCircle_hover_color(resIds[defaultPictureId % resIds.length]);
			profileButton.setColorAnimation(resIds[defaultPictureId % resIds.length], resIds[defaultPictureId % resIds.length]);
		}

		@Override
		public View newView( Context context, Cursor cursor, ViewGroup parent ) {

		    // Inflated without attaching, as CursorAdapter adds the view to the list itself.
		    final View view = mInflater.inflate( R.layout.contactrowlayout, parent, false );

		    ViewHolder holder = new ViewHolder();
		    holder.textViewName = (TextView) view.findViewById( R.id.textViewName );
		    holder.textViewPhoneType = (TextView) view.findViewById( R.id.textViewPhoneType );
		    holder.icon = (ImageView) view.findViewById( R.id.contactProfileImageView );
		    holder.profileButton = (cuboidcirclebutton) view.findViewById( R.id.contactProfileButton );

		    view.setTag( holder );

		    return view;
		}
		
		
		public class ViewHolder {
			TextView textViewName;
			TextView textViewPhoneType;
			TextView textViewStatus;
		    ImageView icon;
		    cuboidcirclebutton profileButton;
		    String normalizedPhoneNumber;

		}
	}
	
	/**
	 * The OK result with PHONE_NUMBER and forwardedMsgExtra is set before any dialog. A plain pick
	 * finishes at once. A forward or share first asks for confirmation, and a finish there still
	 * returns the result already set.
	 */
	public class ChooseContactClickHandler implements View.OnClickListener{  
		  @Override  
		  public void onClick(View v) {  
			  
			  final MyCursorAdapter.ViewHolder holder = (MyCursorAdapter.ViewHolder) v.getTag();
		          Log.i("Click",  holder.textViewName.getText().toString());
		          
		          Intent mIntent = new Intent();
		          mIntent.putExtra("PHONE_NUMBER", holder.normalizedPhoneNumber);
		          mIntent.putExtra("forwardedMsgExtra", forwardedMsgExtra);
		          setResult(RESULT_OK, mIntent);
		          if(forwardedMsgExtra.length() > 0 || isFromShare) {
		          displayDialog("Forward to \"" + holder.textViewName.getText().toString() + "\"?" , false, R.string.cancel, holder.normalizedPhoneNumber);
		          } else {
		          finish();
		          }
		    }

		/**
		 * The dialog cannot be dismissed with Back, so the user must choose. When alertOnly is
		 * false, OK opens a chat for shares and then always finishes. Cancel only closes the
		 * dialog, leaving the chooser open.
		 */
		public void displayDialog(String messageText, boolean alertOnly, int cancelText, final String normalizedPhoneNumber) {
			
			AlertDialog.Builder builder = new AlertDialog.Builder(ChooseFriendsActivity.this);
			// Add the buttons
			builder.setMessage(messageText);
			builder.setCancelable(false);							
			if(!alertOnly)
			{
				builder.setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int id) {

						if(isFromShare) {
							Intent mIntent =  new Intent(ChooseFriendsActivity.this, DrawerLayoutContainer.class);
							mIntent.putExtra("contactPhoneNumber", normalizedPhoneNumber);
							mIntent.putExtra("StartChatActivity", "Y");
							// On API 24 and later, each shared image is copied through
							// getFileUriFromContentUriForImage to a path built from
							// MessageParser.getSentPath(4) and getFilename(4). File URIs of the
							// copies are passed on instead of the shared URIs.
							if(Build.VERSION.SDK_INT >= 24) {
								ArrayList<Uri> fileUriList = new ArrayList<Uri>();
								for(int selectedUriIndex = 0; selectedImagesUri != null && selectedUriIndex < selectedImagesUri.size(); selectedUriIndex++) {
									String imageFilePath = MessageParser.getSentPath(4) + MessageParser.getFilename(4);
									ProfileImageUtil.getFileUriFromContentUriForImage(ChooseFriendsActivity.this, selectedImagesUri.get(selectedUriIndex), imageFilePath);
									fileUriList.add(Uri.fromFile(new File(imageFilePath)));
								}
								mIntent.putParcelableArrayListExtra("imageCaptureUri_", fileUriList);
							} else {
								mIntent.putParcelableArrayListExtra("imageCaptureUri_", selectedImagesUri);
							}
							mIntent.putExtra("selectedVideo", selectedVideo);
							mIntent.putExtra("sharedText", sharedText);
							mIntent.putExtra("isFromShare", isFromShare);
							// Each launched chat request carries a fresh random id, which is also
							// logged.
							String requestChatId = UUID.randomUUID().toString();
							Log.i("Notification Process", "RequestChatId =" + requestChatId);
							mIntent.putExtra("RequestChatId", requestChatId);

							startActivity(mIntent);
						}
						finish();
					}
				});
			}
			builder.setNegativeButton(getResources().getString(cancelText), new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.cancel();
				}
			});
			builder.show();					
		}
	}


	private String AnasFriendQueryBuilder()
	{

         // The default filter keeps type-2 contacts of class 0 or 2, and class-1 contacts only
         // when failed_to_Create is 0; the leading AND lets it be appended straight onto the
         // selection.
         return " AND contact_type = 2 AND (contact_class = 0 OR (contact_class = 1 AND failed_to_Create = 0)  OR contact_class = 2)";

	}





}
