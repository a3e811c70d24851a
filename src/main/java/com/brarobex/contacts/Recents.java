/*
 * Shows a filterable list of grouped recent records, loaded from a local SQLite database and bound
 * to list rows by a cursor adapter. onCreateView builds the adapter and starts the fragment's only
 * loader, id -1. onCreateLoader then runs a raw query in the background using the search term held
 * in loaderArgs, and onLoadFinished swaps the resulting cursor into the adapter and shows or hides
 * the empty-state texts. Tapping a row opens ViewCallLog, unless a selection action mode is
 * active. Long-pressing toggles the row in the adapter's SparseBooleanArray, which starts or ends
 * a contextual mode whose delete action removes the selected records and reloads the list.
 */
package com.brarobex.contacts;

import android.annotation.SuppressLint;
import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v7.widget.SearchView;
import android.text.TextUtils;
import android.text.style.TextAppearanceSpan;
import android.util.Log;
import android.util.SparseBooleanArray;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AlphabetIndexer;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.As7ab.R;
import com.brarobex.chat.ChatActivity;
import com.dao.AnasSQLiteHelper;
import com.dao.RecentTableDAO;
import com.velverex.SettingsActivity;
import com.util.ProfileImageUtil;
import com.views.SizeNotifierRelativeLayout;
import com.views.cuboidcirclebutton;

import java.text.SimpleDateFormat;
import java.util.Date;

@SuppressLint("NewApi")
public class Recents  extends ListFragment implements
LoaderManager.LoaderCallbacks<Cursor>{
	
	/**
	 * Filled from AnasSQLiteHelper in onCreate, and filled again at the start of every background
	 * load.
	 */
	int DATABASE_VERSION;

	private boolean mSearchQueryChanged;
	/**
	 * The current filter text, where empty means no filter. onQueryTextChange compares against it
	 * to skip reloads, and onLoadFinished uses it to choose which empty-state message to show.
	 */
	private String mSearchTerm = "";


	private TextView tvRecents;
	private TextView tvNoRecentMatch;
	
	private SizeNotifierRelativeLayout mainLayout;
	/**
	 * Created in populateContactList during onCreateView. onResume and the loader callbacks
	 * dereference it, so they depend on onCreateView having run first.
	 */
	MyCursorAdapter mAdapter;

	String[] selectedContactsId;
	
	/**
	 * Static, so every instance of this fragment shares it. Null means no selection mode, and row
	 * clicks test it to decide between opening the log and toggling the selection.
	 */
	public static ActionMode mActionMode;
    private ListView listView;
    

	RelativeLayout  noRecentLayout;
    
    /**
     * One Bundle reused for every initLoader and restartLoader call. Before any search it is
     * empty, so the loader reads the default "" and its LIKE pattern becomes "%%".
     */
    Bundle loaderArgs = new Bundle();
	
	/**
	 * When true, onCreateOptionsMenu hides the search item.
	 */
	private boolean mIsSearchResultView = false;
	

	@Override
    public void onCreate(Bundle savedInstanceState) {
        // We have a menu item to show in action bar.
        super.onCreate(savedInstanceState);
        // Required for onCreateOptionsMenu to be called for this fragment.
        setHasOptionsMenu(true);
        DATABASE_VERSION = AnasSQLiteHelper.getDatabaseVersion(getActivity());
		
	}
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		getListView().setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		
	
	}
		
	
    @Override
	public void onResume() {
		super.onResume();
		// Empties the list and reloads from the database each time the fragment resumes, so
		// changes made in other screens show up. The rows stay blank until onLoadFinished supplies
		// the new cursor.
		mAdapter.swapCursor(null);
		RestartLoader(-1);
		mAdapter.notifyDataSetChanged();
	}
	
	/**
	 * The adapter starts with a null cursor; its data arrives only through swapCursor in
	 * onLoadFinished.
	 */
	private void populateContactList(){
    		
    	mAdapter = new MyCursorAdapter(
                getActivity(),
                null,
                0
        );
        
    	

	}
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.custom_list_layout, container,false);

		// ListFragment requires the list to carry the id android.R.id.list.
		listView = (ListView) view. findViewById(android.R.id.list);
		mainLayout = (SizeNotifierRelativeLayout) view.findViewById(R.id.main_layout);
		this.tvRecents = (TextView)mainLayout.findViewById(R.id.tvNoRecent);
    	this.tvNoRecentMatch = (TextView)mainLayout.findViewById(R.id.tvNoRecentMatch);

		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN) {
			listView.setBackgroundColor(getResources().getColor(R.color.white));
		}

		
		  // The adapter must exist before setAdapter and before the loader starts, because the
		  // load callbacks swap cursors into mAdapter.
		  populateContactList();
		  listView.setAdapter(mAdapter);
		  RestartLoader(-1);
		return view;
	}
	
	@Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        
        inflater.inflate(R.menu.recent_menu, menu);
       
        MenuItem searchItem = menu.findItem(R.id.menu_search);
        if (mIsSearchResultView) {
            searchItem.setVisible(false);
        }
        SearchManager searchManager =(SearchManager) getActivity().getSystemService(Context.SEARCH_SERVICE);

        SearchView searchView = (SearchView) searchItem.getActionView();
        
        searchView.setSearchableInfo(searchManager.getSearchableInfo(getActivity().getComponentName()));
        searchView.setSearchableInfo(searchManager.getSearchableInfo(getActivity().getComponentName()));
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener(){

			@Override
			public boolean onQueryTextChange(String queryString) {
				// A null or empty query is normalized to "". The two checks then skip the reload
				// when the old and new terms are both empty, or when the term is unchanged.
				if(TextUtils.isEmpty(queryString)){
					queryString = "";
				}
				if(mSearchTerm == "" && queryString == ""){
					return true;
				}else if(mSearchTerm != "" && mSearchTerm.equals(queryString)){
					return true;
				}
				mSearchTerm = queryString;

				mSearchQueryChanged = true;
		        // Clearing the bundle first leaves only the latest term in it. RestartLoader hands
		        // it to onCreateLoader, so typing "jo" produces the pattern "%jo%".
		        loaderArgs.clear();
				loaderArgs.putString("mSearchTerm",mSearchTerm);
		        RestartLoader(-1);
		        return true;	
			}

			@Override
			public boolean onQueryTextSubmit(String query) {

				return true;
			}
	
	});
        // Restores the previous filter text when the menu is rebuilt; passing false sets the text
        // without submitting it.
        String filter =  mSearchTerm;
        if (!TextUtils.isEmpty(filter)) {

            searchView.setQuery(filter, false);
        }

    }
	    @Override
	    public boolean onOptionsItemSelected(MenuItem item) 
	    {
	          switch(item.getItemId())
	          {
	    	  case R.id.menu_new_chat :
	    		  LaunchChooseContactsActivity();
	    		  return true;   
		      default:
	              return super.onOptionsItemSelected(item);

	          }
	    }
	
	void LaunchSettingsActivity()
	{
		Intent intent = new Intent(getActivity(), SettingsActivity.class);
		  startActivity(intent);	
	}
	 /**
	  * Request code 1 matches the only case handled in onActivityResult. The extra carries a SQL
	  * condition fragment as plain text for the picker.
	  */
	 void LaunchChooseContactsActivity()
	    {
			
	    	Intent intent = new Intent(getActivity(), ChooseContactsActivity.class);
	    	
	    	intent.putExtra("anasFriendQuery", " AND "+ "contact_type = " + "2"+ " AND contact_class = 0"); 
	    		
	    	startActivityForResult(intent, 1);
	    }
				
	 @Override
	 public void onActivityResult( int requestCode, int resultCode, Intent data )
	 {
	     super.onActivityResult( requestCode, resultCode, data );
	 
	     if( data == null){ // No selected contacts were returned
	         return;
	     } 
		
	     switch (requestCode) {
  	
		case 1:
			
			{
				// A missing or empty PHONE_NUMBER ends handling with nothing opened; otherwise a
				// chat opens for that number.
				String contactPhoneNumber = data.getStringExtra("PHONE_NUMBER");
				if (contactPhoneNumber == null || contactPhoneNumber.isEmpty())
					break;
			
				Log.i("Chat List Acvitity Result", contactPhoneNumber);
				Intent intent = new Intent(getActivity(), ChatActivity.class);        	
		   		intent.putExtra("contactPhoneNumber", contactPhoneNumber);
		   		startActivity(intent);
			}
			
		break;
		   	
	  }
		
	 }

    /**
     * SparseBooleanArray.get returns false for absent keys, so an unselected row becomes selected.
     * The array must be non-null, which the long-click handler ensures before the first call.
     */
    public void toggleSelection(int position){
        selectView(position,!mAdapter.getmSelectedItemsIds().get(position));
    }
    /**
     * Replacing the array with an empty one and redrawing clears every highlight.
     * onDestroyActionMode relies on this.
     */
    public void removeSelection(){
        mAdapter.setmSelectedItemsIds(new SparseBooleanArray());

        mAdapter.notifyDataSetChanged();
    }
    /**
     * Deselection deletes the key instead of storing false, so size() counts only selected rows,
     * and getSelectedCount depends on that.
     */
    public void selectView(int position,boolean value){
        if(value) mAdapter.getmSelectedItemsIds().put(position, value);
        else mAdapter.getmSelectedItemsIds().delete(position);
        mAdapter.notifyDataSetChanged();
    }
    public void FinishActionMode(){
        if (mActionMode != null) {
            mActionMode.finish();
            mActionMode = null;
        }
    }
	
    /**
     * The first selection starts the action mode. When the count drops to zero, the mode is
     * finished and the method returns, since onDestroyActionMode then clears the selection and
     * nulls mActionMode. Otherwise the title shows the count; for example, selecting two rows
     * gives "2".
     */
    private void onListItemSelect(int position) {
        toggleSelection(position);
        boolean hasCheckedItems = getSelectedCount() > 0;

        if (hasCheckedItems && mActionMode == null)
            // there are some selected items, start the actionMode
            mActionMode = getActivity().startActionMode(new ActionModeCallback());
        else if (!hasCheckedItems && mActionMode != null) {
            // there no selected items, finish the actionMode
            mActionMode.finish();
            return;
        }

        if(mActionMode != null)
            mActionMode.setTitle(String.valueOf(getSelectedCount()));
        if (mActionMode != null) mActionMode.invalidate();
    }

    public int getSelectedCount() {

        return mAdapter.getmSelectedItemsIds().size();
    }	
			
		/**
		 * Binds the rows of the grouped query. Selection keys are cursor positions, so they refer
		 * to rows of whichever cursor is currently bound.
		 */
		public class MyCursorAdapter extends CursorAdapter
		{
			AlphabetIndexer mAlphabetIndexer;
			Context context;  // Context is necessary for LayoutInflater
			private LayoutInflater mInflater;
		    /**
		     * Stays null until the first long press creates it; bindView checks for that.
		     */
		    public SparseBooleanArray mSelectedItemsIds;
		
		    private TextAppearanceSpan highlightTextSpan;
			
			public SparseBooleanArray getmSelectedItemsIds() {
				return mSelectedItemsIds;
			}
			public void setmSelectedItemsIds(SparseBooleanArray mSelectedItemsIds) {
				this.mSelectedItemsIds = mSelectedItemsIds;
			}
			
			public MyCursorAdapter(Context context, Cursor c, int flags) {
				super(context, c, flags);
				// Instantiates a new Inflater for this Adapter
				mInflater = LayoutInflater.from(context);
				this.context = context;
				
		        highlightTextSpan = new TextAppearanceSpan(context, R.style.searchTextHiglight);
	
		    }
		    /**
		     * getItem moves the bound cursor to the position and returns it, and that row's status
		     * and phone are passed to RecentTableDAO. No reload happens here; the caller restarts
		     * the loader afterwards.
		     */
		    public void deleteItem(int position) {
		    	Cursor cursor = (Cursor)this.getItem(position);
				String sAddr = cursor.getString(cursor.getColumnIndex("contact_phone"));
		    	RecentTableDAO.deleteRecentRecordByStatus(cursor.getInt(cursor.getColumnIndex("status")),sAddr,context);

		    }
			@Override
			public void bindView(View view, Context context, Cursor cursor) {			
			
				
				// Views are recycled, so the holder's position is rewritten on every bind; the
				// click handlers read it to find the row.
				int position = cursor.getPosition();
				ViewHolder holder = (ViewHolder) view.getTag();
		        holder.position = position;
				holder.textViewDisplayName.setVisibility(View.VISIBLE);


				holder.textViewPhoneNumber.setText(cursor
                        .getString(cursor
                                .getColumnIndex("contact_phone")));
				

				// column 1 is count(*) of the grouped records
				int count = cursor
                        .getInt((1));
				

				holder.textViewDisplayName.setText(cursor
                        .getString(cursor
                                .getColumnIndex("display_name")));

				
			    Date date = new Date(cursor.getLong(cursor
                        .getColumnIndex("recent_date")));
			    SimpleDateFormat formatterShort = new SimpleDateFormat("MM/dd");
			    String formatedShortDate = formatterShort.format(date);
			    holder.textViewDate.setText(formatedShortDate);
			    
			    SimpleDateFormat formatterLong = new SimpleDateFormat("HH:mm");
			    String formatedLongDate = formatterLong.format(date);
			    holder.textViewTime.setText(formatedLongDate);

				// The click handler passes this to ViewCallLog as contactPhoneNumber.
				holder.normalizedPhoneNumber = (cursor.getString(cursor
                        .getColumnIndex("contact_phone")));
				
				 
				// count is the number of recent_table records merged into this row by the GROUP
				// BY. It is read from column 1 by index, so the SELECT list in
				// RetrieveContactsInformation must keep count(*) second.
				setCallStatus(cursor,holder,count);

		        ImageView thumbnailView = (ImageView) view.findViewById(R.id.contactProfileImageView);
		        cuboidcirclebutton circleButton = (cuboidcirclebutton) view.findViewById(R.id.contactProfileButton);
		       
		        // Captured by the click handler below so that ViewCallLog receives this row's
		        // status.
		        int status = cursor
                        .getInt(cursor
                                .getColumnIndex("status"));
		        
		        setIcon(context, cursor,thumbnailView,circleButton, cursor
                        .getString(cursor
                                .getColumnIndex("display_name")));
		    	
		        view.setOnClickListener(new ChooseContactClickHandler(context, status));
		    	view.setOnLongClickListener( new RecentsListLongClickMenueHandler(context));
		    	
		      // Set on every bind because rows are recycled, so a highlight cannot carry over to
		      // another row. Selected rows get a tint and others get color 0; before the first
		      // long press the background is left as it is.
		      if (mSelectedItemsIds != null)
		    	  view.setBackgroundColor(mSelectedItemsIds.get(position)?0x1A000000:0);
		        
			}
			
			/**
			 * Status 2 shows missed_call with a red count, 3 shows received_message with red, 1
			 * shows rject_call with blue, and 4 shows incoming_call with green. Any other value
			 * leaves the icon and count from the view's previous binding.
			 */
			void setCallStatus(Cursor currentCursor, ViewHolder holder, int count)
			{
			        
				switch (currentCursor
                        .getInt((currentCursor.getColumnIndex("status"))))
		          {
		          case 2:
		        	  holder. callStatusIcon.setImageResource(R.drawable.missed_call);
		        	  setCount(R.color.Red,holder,count);
		        	  break;
		          case 3:
		        	  holder. callStatusIcon.setImageResource(R.drawable.received_message);
		        	  setCount(R.color.Red,holder,count);
		        	  break;
		          case 1:
		        	  holder. callStatusIcon.setImageResource(R.drawable.rject_call);
		        	  setCount(R.color.Blue,holder,count);
		        	  break;
		          case 4:
		        	  holder. callStatusIcon.setImageResource(R.drawable.incoming_call);
		        	  setCount(R.color.Green,holder,count);
		        	  break;
		          default: break;
		          
		        }
			}	
			/**
			 * The count appears only when more than one record was grouped: a count of 3 shows
			 * "(3)". A count of 1 is made INVISIBLE, which keeps its layout space.
			 */
			void setCount(int color,ViewHolder holder, int count)
			{
			        
		        	  if(count > 1){
		        	  holder.textViewCount.setTextColor(getResources().getColor(color));
		        	  holder.textViewCount.setText("(" + String.valueOf(count)+")");

		        	  holder.textViewCount.setVisibility(View.VISIBLE);
		        	  }else
		        	  {
		        	  holder.textViewCount.setVisibility(View.INVISIBLE);
		        		  
		        	  }
		        
			}
			
			/**
			 * Draws a letter avatar from the name's first character, uppercased. An empty name
			 * returns early and leaves the button untouched. The color index is defaultProfileId
			 * modulo the palette size, so with 5 colors an id of 7 picks index 2.
			 */
			private void setProfileButton(Context context, cuboidcirclebutton circleButton, int defaultProfileId,String name)
			{
				 
				if (name.length() == 0) return;
				

				TypedArray ta = context.getResources().obtainTypedArray(R.array.colorsprofilebutton);
				int[] colors = new int[ta.length()];
				for (int i = 0; i < ta.length(); i++) {
				    colors[i] = ta.getColor(i, 0);
				}
				// Required after reading a TypedArray so its resources are released.
				ta.recycle();
				circleButton.setVisibility(View.VISIBLE);
				 
   		     	circleButton.setText(name.substring(0,1).toUpperCase());
   				circleButton.setTextColor(getResources(). getColor(R.color.White));
   				circleButton.setTextSize(30);
   				circleButton.setCircle_color(colors[defaultProfileId % colors.length]);
   				circleButton.setCircle_hover_color(colors[defaultProfileId % colors.length]);
   				circleButton.setColorAnimation(colors[defaultProfileId % colors.length], colors[defaultProfileId % colors.length]);	
   				 
				
			}
			
			/**
			 * A null or one-byte picture goes straight to the letter avatar. Otherwise
			 * ProfileImageUtil builds a 56x56 bitmap, and a null result also falls back to the
			 * avatar. The image and the button are shown alternately.
			 */
			private void setIcon(Context context, Cursor cursor,ImageView ivIcon, 
					cuboidcirclebutton circleButton, String name)
			{
			    byte[] icon = cursor
                        .getBlob((cursor.getColumnIndex("picture")));
			    int contact_class = cursor
                        .getInt((cursor
                                .getColumnIndex("contact_class")));
			    int defaultProfileId = cursor
                        .getInt((cursor
                                .getColumnIndex("default_picture_id")));
			    
				Bitmap realImage;
			    
				
				
				if (icon == null || icon.length <=1) 
				{
					
					setProfileButton(context, circleButton, defaultProfileId, name);
					ivIcon.setVisibility(View.INVISIBLE);
					return;
				}
				realImage = ProfileImageUtil.getIconNoDefault(context,icon, 56, 56, contact_class,defaultProfileId);	
				
				if (realImage != null)
				{
					ivIcon.setImageBitmap(realImage);
					circleButton.setVisibility(View.GONE);
					ivIcon.setVisibility(View.VISIBLE);
				}else
				{
					setProfileButton(context, circleButton, defaultProfileId, name);
					ivIcon.setVisibility(View.INVISIBLE);
					
				}
			
				 
				
				
			}
			@Override
			public View newView(Context context, Cursor cursor, ViewGroup parent) {
				
				cursor.getPosition();
		        View view;
		        // A holder is built once per inflated row and then reused by bindView through the
		        // view tag.
		        view = mInflater.inflate(R.layout.recentrowlayout, parent, false);

		        //Creates a new ViewHolder in which to store handles to each view resource. This
		        //allows bindView() to retrieve stored references instead of calling findViewById for
		        //each instance of the layout.
		        final ViewHolder holder = new ViewHolder();
		        holder.textViewDisplayName =
		                (TextView) view.findViewById(R.id.textViewName);
		        holder.textViewCount = (TextView) view.findViewById(R.id.textViewCount);
				holder.textViewPhoneNumber =
						(TextView)view.findViewById(R.id.textViewPhoneNumber);
				holder.textViewDate =
		                (TextView) view.findViewById(R.id.textViewDate);
				holder.textViewTime =
		                (TextView) view.findViewById(R.id.textViewTime);

				holder.icon = (ImageView) view.findViewById(R.id.contactProfileImageView);
				holder.callStatusIcon = (ImageView) view.findViewById(R.id.imageViewCallStatus);
		     
		        // Stores the resourceHolder instance in the view.
		        view.setTag(holder);

		
				return view;
			}
		    
		    /**
		     * position and normalizedPhoneNumber are rewritten on each bind; the rest are view
		     * references set once in newView.
		     */
		    public class ViewHolder {
		        TextView textViewDisplayName;
				TextView textViewPhoneNumber;
				ImageView icon;
				ImageView callStatusIcon;
		        TextView textViewDate;
		        TextView textViewTime;
		        TextView textViewCount;
		        int position;
		        cuboidcirclebutton profileButton;
		        String normalizedPhoneNumber;
		
		    }	
		    
		}

		/**
		 * The status is fixed when the row is bound, while the position is read from the tag at
		 * click time.
		 */
		private class ChooseContactClickHandler implements View.OnClickListener {

			Context context;
			int status;
			ChooseContactClickHandler(Context context, int status) {
	            this.context = context;
	            this.status = status;
	        }
			@Override
			public void onClick(View v) {
				
				int position = ((MyCursorAdapter.ViewHolder) v.getTag()).position;
				// Without an action mode a tap opens the log for this phone and status. During
				// selection it adds or removes the row instead.
				if (mActionMode == null)
				{
					MyCursorAdapter.ViewHolder holder = (MyCursorAdapter.ViewHolder) v.getTag();
					Log.i("Click", holder.textViewDisplayName.getText().toString());
					Intent intent =  new Intent(context, ViewCallLog.class);
					intent.putExtra("contactPhoneNumber", holder.normalizedPhoneNumber); 
					intent.putExtra("status", status); 
					startActivity(intent);
			
				}
				else  onListItemSelect(position);
				
			}

				      
		}
	
		/**
		 * Returning true consumes the long press, so the click handler does not fire as well. The
		 * selection array is created lazily on the first long press.
		 */
		private class RecentsListLongClickMenueHandler implements View.OnLongClickListener {
			
			RecentsListLongClickMenueHandler(Context context) {
	        }
			@Override
			public boolean onLongClick(View v) {
				if(mAdapter.getmSelectedItemsIds() == null)
					mAdapter.setmSelectedItemsIds(new SparseBooleanArray());
		    	onListItemSelect(((MyCursorAdapter.ViewHolder) v.getTag()).position);

		    	return true;
			}

		}
		private class ActionModeCallback implements ActionMode.Callback {

	        @Override
	        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
	            // inflate contextual menu
	            mode.getMenuInflater().inflate(R.menu.recents_actionbar_menu, menu);
	            return true;
	        }

	        @Override
	        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
	            // Returning false tells the framework the menu was not changed.
	            return false;
	        }
	        
	        @Override
	        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
	            switch (item.getItemId()) {
	                case R.id.menu_delete:
	                	
	                	// Every deleteItem call reads its row from the cursor bound now, so all
	                	// deletions must happen before RestartLoader swaps in a new cursor.
	                	for (int i = mAdapter.getmSelectedItemsIds().size() - 1; i >= 0; i--) {
	                	    mAdapter.deleteItem(mAdapter.getmSelectedItemsIds().keyAt(i));
	                	}
	                	
		        		mAdapter.notifyDataSetChanged();
		    		    RestartLoader(-1);

		    			// Finishing the mode calls onDestroyActionMode, which clears the selection
		    			// and nulls mActionMode.
		    			mode.finish(); // Action picked, so close the CAB
	                	return true;
	                default:
	                    return false;
	            }

	        }

	        @Override
	        public void onDestroyActionMode(ActionMode mode) {
	            // remove selection
	            removeSelection();
	            // Once this is null, row taps open the log again instead of toggling the
	            // selection.
	            mActionMode = null;

	        }
	    }
		/**
		 * Drops the adapter's reference to the cursor when the loader resets.
		 */
		@Override
		public void onLoaderReset(Loader<Cursor> loader) {

			switch (loader.getId()) {
	        
	        case -1:
	            mAdapter.swapCursor(null);
	            break;
			}
		}


		/**
		 * Only id -1 is handled, and RestartLoader always passes -1; any other id gets null.
		 */
		@Override
		public Loader<Cursor> onCreateLoader(int loader_id, Bundle bundle) {
			
			Log.i("ChooseContactsActivity", "onCreateLoader for loader_id " + loader_id);
			 	
			   switch (loader_id) {
		     case -1:
		    	 return RetrieveContactsInformation(bundle);
		     default:
		    	 return null;
		    	
			    }
			
		}


		
		/**
		 * Swaps in the new cursor, then picks the empty state. With no rows and no term, both
		 * texts show the no-recent strings. With no rows and a term, only "No Calls Found" shows,
		 * centered. When rows exist, both texts are hidden.
		 */
		@Override
		public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
			    switch (loader.getId()) {
		        
		        case -1:
		          mAdapter.swapCursor(data);
		          break;
			    }
			    
           		if(mAdapter.getCursor() == null || mAdapter.getCursor().getCount() == 0){
           			if(mSearchTerm == null || mSearchTerm.isEmpty()){
           				tvRecents.setText(getResources().getString(R.string.no_recent_calls));
           				tvRecents.setVisibility(View.VISIBLE);
           				tvNoRecentMatch.setText(getResources().getString(R.string.no_recent_calls_2));
           				tvNoRecentMatch.setVisibility(View.VISIBLE);
           			} else {
           				tvNoRecentMatch.setText("No Calls Found");

           	               RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) tvNoRecentMatch.getLayoutParams();
           	               // The centering rule stays on these layout params for later loads.
           	               layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
           	               tvNoRecentMatch.setLayoutParams(layoutParams);
           	               tvNoRecentMatch.setVisibility(View.VISIBLE);
           			}            		
                }else {
                	if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN) {
                		listView.setBackground(null);
                		listView.setBackgroundColor(getResources().getColor(R.color.white));
                	}
					
					tvRecents.setVisibility(View.INVISIBLE);
					tvNoRecentMatch.setVisibility(View.INVISIBLE);
				}

		    }

		
/**
 * The CursorLoader gets a null URI because loadInBackground is overridden to run raw SQL instead
 * of querying a provider. Any exception is printed and null is returned, which onLoadFinished
 * shows as the empty state.
 */
private Loader<Cursor> RetrieveContactsInformation(Bundle data)
{
	
	// Defaults to "" when the bundle has no term, which gives the pattern "%%".
	final String mySearchTerm = data.getString("mSearchTerm",""); 

	return new CursorLoader(getActivity(), null, RecentTableDAO.COLUMNS, null, null, null) {
		
		@SuppressLint("NewApi")
		@Override
		public Cursor loadInBackground() {

			DATABASE_VERSION = AnasSQLiteHelper.getDatabaseVersion(getActivity());
			SQLiteDatabase database = null;
				try {
					    AnasSQLiteHelper anasSql = AnasSQLiteHelper.getAnasSql(getActivity());
					    database = anasSql.getReadableDatabase();
					    Cursor curCount = null;
					    // Serializes this query only with other code that also locks this same
					    // database object.
					    synchronized (database) 
					    {
			
							// recent_date is divided by 1000 to turn milliseconds into seconds for
							// unixepoch. Rows are grouped by local day, display name and status,
							// and count(*) gives each group's size. Columns outside the GROUP BY
							// take their values from one row of each group, as SQLite allows. The
							// WHERE on display_name keeps only rows with a cached contact whose
							// name matches the pattern.
							String mQuery = "SELECT strftime('%Y-%m-%d',"
										+ "recent_date / 1000, 'unixepoch', 'localtime') AS RecentDate, count(*) ,"
										+ "recent_table.contact_phone, "
										+ "recent_table._id, "
										+ "recent_table.recent_date, "
										+ "recent_table.status, "
										+ "cachedcontacts.display_name, "
										+ "cachedcontacts.contact_class, "
										+ "cachedcontacts.default_picture_id, "
										+ "cachedcontacts.picture"
										+ " FROM recent_table"
										+ " LEFT JOIN cachedcontacts"
										+ " On recent_table.contact_phone"
										+ " = cachedcontacts.normalized_phone_number"
										+ " WHERE cachedcontacts.display_name"
										+ " LIKE ?"
										+ " GROUP BY RecentDate" + ", " 
										+ "cachedcontacts.display_name"
										+  ",recent_table.status"
										+ " ORDER BY recent_date  DESC";

						    					    	
							   // The term is bound as a parameter; for "an" the argument is
							   // "%an%".
							   curCount = database.rawQuery(mQuery, new String[] { "%" + mySearchTerm + "%" });

					    
					    }
					    
					    return curCount; 
					    
				}			
				 catch (Exception e1) {
							e1.printStackTrace();
					 }
				
				
				return null;
		}	
	    };
	
}


/**
 * Builds the text of a WHERE clause. For example, ["1","2"] with "jo" gives
 * "normalized_phone_number NOT IN (1,2) AND display_name LIKE'%jo%'".
 */
protected String selectionQueryBuilder(String[] contactsFilter, String mSearchTerm) {
    String selection = String.format(
            "normalized_phone_number NOT IN %s ", argsArrayToString(contactsFilter))
            +"AND " + "display_name" + " LIKE" + "'%" + mSearchTerm + "%'";

    return selection;
}


// A method that converts an array into a string in the form: (x,y,z,...)
String argsArrayToString(String[] strArr){

    // Elements are appended as they are, without quotes. An empty array gives "()".
    StringBuilder sb = new StringBuilder();
    sb.append("(");
    for (int i = 0; i < strArr.length; i++){
        sb.append(strArr[i]);
        if (i < strArr.length - 1)
            sb.append(",");
    }
    sb.append(")");

    return sb.toString();
}


/**
 * Creates the loader when none exists or the existing one is reset. Otherwise restartLoader
 * discards the old load and calls onCreateLoader with the current loaderArgs, so a changed term
 * takes effect.
 */
void RestartLoader(int loader) {
	Loader<Cursor> objLoader =  getLoaderManager().getLoader(loader); 
			if (objLoader == null || objLoader.isReset() ) 
			{ 
				
			getLoaderManager().initLoader(loader, loaderArgs,  this); 
			} 
			else 
			{ 
		        getLoaderManager().restartLoader(loader, loaderArgs, this); 

			} 
}
	
}
