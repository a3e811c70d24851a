/*
 * Shows the recent chat rooms in a list fragment. A CursorLoader with id -1 runs a raw SQLite join
 * of chat room information with cached contacts off the main thread. RestartLoader starts or
 * restarts that loader with loaderArgs, which carries the search term typed in the action bar
 * SearchView, and onLoadFinished swaps the result into MyCursorAdapter and toggles the empty-state
 * texts. MyCursorAdapter turns each row into a name, a last-message preview, a date, an unread
 * count, a status icon and an avatar, and attaches click and long-click handlers. A tap toggles
 * selection, opens ChatActivity, shows an invitation dialog or re-sends a pending group or
 * broadcast creation, with three boolean flags blocking repeated taps until onResume or the
 * background task clears them.
 */
package com.brarobex.contacts;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.SearchManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.TypedArray;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.ListFragment;
import android.support.v4.app.LoaderManager;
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
import com.brarobex.chat.AttachmentLayout;
import com.brarobex.chat.ChatActivity;
import com.dao.AnasSQLiteHelper;
import com.dao.BroadcastMembersDAO;
import com.dao.CachedContactsDAO;
import com.dao.ChatRoomInformationDAO;
import com.dao.ContactNotificationDAO;
import com.dao.GroupMembersDAO;
import com.dao.RecentTableDAO;
import com.model.CachedContactsBean;
import com.model.ContactNotification;
import com.velverex.SettingsActivity;
import com.util.AppStatus;
import com.util.ApplicationStatics;
import com.util.MessageParser;
import com.util.MyApp;
import com.util.ProfileImageUtil;
import com.util.serverconnections.InviteFriendConfirm;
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
 * Implements the loader callbacks itself, so RestartLoader passes this as the callback and every
 * loader result comes back through onCreateLoader, onLoadFinished and onLoaderReset.
 */
public class ChatsList extends ListFragment implements  LoaderManager.LoaderCallbacks<Cursor>{

	/**
	 * Created empty in onCreateView before the loader starts; onLoadFinished and onLoaderReset
	 * swap cursors into it, so it must exist before RestartLoader is first called.
	 */
	MyCursorAdapter mAdapter;
	
	private  ListView listView ; 
	/**
	 * Request code for the contact chooser; onActivityResult matches it to open a chat with the
	 * returned PHONE_NUMBER extra.
	 */
	private static int CHOOSE_CONTACT = 1;
	/**
	 * Request code checked in onActivityResult; an OK result for it deletes the conversation file
	 * through DeleteConversationFile.
	 */
	public static int EMAIL_CONVERSATION=10;
	/**
	 * Intent extra key, set to true when the image share flow starts from the floating button.
	 */
	public static String FLOAT_ACTION_BUTTON="fab";
	/**
	 * Read from AnasSQLiteHelper in onCreate and again at the start of each background load.
	 */
	int DATABASE_VERSION;
	
	 private SizeNotifierRelativeLayout mainLayout;
	 private TextView tvRecents;
	 private TextView tvNoRecentMatch;
	 /**
	  * Current filter text; it starts empty so the first load matches every display name, and it
	  * is put back into the SearchView when the menu is rebuilt.
	  */
	 private String mSearchTerm="";
	 /**
	  * Shared argument bundle handed to every loader start; after a query change it holds only the
	  * mSearchTerm key.
	  */
	 Bundle loaderArgs = new Bundle();

	 String[] selectedContactsId;
	 /*
	  * This indicates whether the current ChatListActivity is being
	  * used for viewing search results or ChatListActivity subview.
	  */
	 private boolean mIsSearchResultView = false;

	 private boolean mSearchQueryChanged;

	 /**
	  * Image location created when the floating button is tapped; onActivityResult needs it
	  * non-null to forward the image to the recipient chooser.
	  */
	 Uri uriFabPhonto;
	
	
	// flags used as temporary locks while sending pending create requests or opening a chat
			boolean sentCreatePendingGroup = false;
			boolean sentCreatePendingBroadcast = false;
			boolean startedChatActivity = false;
	
	

	public ChatsList(){
		super();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Needed so onCreateOptionsMenu is called and the search and new-chat items are added.
		setHasOptionsMenu(true);
		
		
		// init locks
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
		
		
		// Reloads rows on each return to the fragment, so new messages, unread counts and statuses
		// appear without a manual refresh.
		RestartLoader(-1);
		
		mAdapter.notifyDataSetChanged();
		
		// unlock
		
		sentCreatePendingGroup = false;
		sentCreatePendingBroadcast = false;
		startedChatActivity = false;
	
		mAdapter.swapCursor(null);
	}
	
	
	/**
	 * Starts with a null cursor; rows appear only once onLoadFinished swaps in the query result.
	 */
	private void populateContactList() {
		// Create an empty adapter we will use to display the loaded data.
		mAdapter = new MyCursorAdapter( getActivity(), null, 0);
	}


	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
			

					View rootView = inflater.inflate(R.layout.custom_list_chat_layout, 
							container, false); 

		    	    // The ListFragment looks for its list under android.R.id.list, so the custom
		    	    // layout must use that id.
		    	    listView = (ListView)rootView.findViewById(android.R.id.list); 
			 if (android.os.Build.VERSION.SDK_INT >= 16) {
		    	    listView.setBackgroundColor(getResources().getColor(R.color.white));
			 }
		    	    
		    	
		    	    mainLayout = ((SizeNotifierRelativeLayout) rootView.findViewById(R.id.main_layout));
		    	    tvRecents = (TextView) rootView.findViewById(R.id.tvNoRecent);
		    	    tvNoRecentMatch = (TextView) rootView.findViewById(R.id.tvNoRecentMatch);
			
			
			// The adapter is built and attached before the loader starts, because onLoadFinished
			// calls swapCursor on it.
			populateContactList();
			listView.setAdapter(mAdapter);
		
			
			RestartLoader(-1);
		
			
		 FloatingActionButton fab = (FloatingActionButton) rootView.findViewById(R.id.fabChatList);
		    fab.setOnClickListener(new View.OnClickListener() {

		        @Override
		        public void onClick(View v) {

		        	// Kept in a field because the camera result arrives later in onActivityResult,
		        	// which gets only the request code, result code and intent.
		        	uriFabPhonto = AttachmentLayout.getCameraImageUri(getActivity());
					AttachmentLayout.LaunchCameraActivity(uriFabPhonto, ChatsList.this);
		        	
		        }
		    });
			
			return rootView;

				
		}
	
	@SuppressWarnings("deprecation")
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {

		inflater.inflate(R.menu.chats_list_menu, menu);
		
		final MenuItem searchItem = menu.findItem(R.id.menu_search);
		
		  // In search-result mode the search item is hidden, but its SearchView is still
		  // configured below.
		  if (mIsSearchResultView) {
			  searchItem.setVisible(false);
	        }
	
			
		// Get the SearchView and set the searchable configuration
			SearchManager searchManager =
			(SearchManager) getActivity().getSystemService(Context.SEARCH_SERVICE);

			// Binds the SearchView to the activity's searchable configuration from the
			// SearchManager.
			SearchView actionView = (SearchView) searchItem.getActionView();
		    actionView.setSearchableInfo(searchManager.getSearchableInfo(getActivity().getComponentName()));
		       
			actionView.setSearchableInfo(searchManager.getSearchableInfo(getActivity().getComponentName()));
	
			actionView.setOnQueryTextListener(new SearchView.OnQueryTextListener(){
			@Override
					public boolean onQueryTextChange(String s){
	            // Called when the action bar search text has changed.  Update
	            // the search filter, and restart the loader to do a new query
	            // with this filter.
	            s = TextUtils.isEmpty(s) ? "" : s;
	           
	            // Don't do anything if the filter hasn't actually changed.
	            // Prevents restarting the loader when restoring state.
	            if (mSearchTerm == "" && s == "") {
	            	return true;
	            }
	            if (mSearchTerm != "" && mSearchTerm.equals(s)) {
	                return true;
	            }
	            
	            // Stores the new term and replaces the loader arguments, so the next query filters
	            // display names with LIKE on the term wrapped in percent signs; typing al matches
	            // any name containing al.
	            mSearchTerm = s;
	            mSearchQueryChanged = true;
	            
	            loaderArgs.clear();
	            loaderArgs.putString("mSearchTerm", mSearchTerm);
	            RestartLoader(-1);
	            
				return true;
				}
			
			@Override
		    public boolean onQueryTextSubmit(String query) {

		     
		        // Submitting does nothing more because each keystroke already reloads the list;
		        // returning true marks the submit as handled by this listener.
		        return true;
		    }
			
		});
			// Puts a non-empty saved term back into the rebuilt SearchView without submitting it.
			if(mSearchTerm != ""){
				actionView.setQuery(mSearchTerm, false);
			}
	          
	 }
	
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	      
	      int itemId = item.getItemId();

		   // Only the new-chat item is handled here; every other item goes to the parent and its
		   // result is returned.
		   if (itemId == R.id.menu_new_chat) {
			   LaunchChooseContactsActivity();
		   }
		   else {
			   return super.onOptionsItemSelected(item);
		   }
	      
	      return true;
	   } 
	
	
	void LaunchChooseContactsActivity(){
		
		Intent intent = new Intent(getActivity(),ChooseContactsActivity.class);
		// The chooser receives an SQL condition fragment that limits its rows to contact_type 2
		// and contact_class 0.
		intent.putExtra("anasFriendQuery", " AND contact_type = 2 AND contact_class = 0");
		startActivityForResult(intent, CHOOSE_CONTACT);
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
	    super.onActivityResult(requestCode, resultCode, data);
	    
	    // Cancelled or failed results are ignored for every request code.
	    if (resultCode != Activity.RESULT_OK)
	        return;
	    
	    // An emailed conversation file is removed once that activity returns OK; this path returns
	    // before the data checks.
	    if (requestCode == EMAIL_CONVERSATION) { 
		    	
				 DeleteConversationFile();
				 return;
			}
	    else if(requestCode == 6 && uriFabPhonto != null){
	    	// When the result for request code 6 arrives and the floating button stored an image
	    	// URI, the image goes to the multi-select chooser as an ACTION_SEND with the URI as a
	    	// string extra and the floating-button flag set; the method then continues to the data
	    	// checks.
	    	Intent intent = new Intent(getActivity(),ChooseContactsUsingCheckBoxActivity.class);
			intent.setAction(Intent.ACTION_SEND);
			intent.setType("image/");
			intent.putExtra(Intent.EXTRA_STREAM, uriFabPhonto.toString());
			intent.putExtra(FLOAT_ACTION_BUTTON, true);
			getActivity().startActivity(intent);
	    }
	    if(data!=null){
	        
	        // A chosen contact opens ChatActivity at once; an empty or missing PHONE_NUMBER
	        // returns here without a reload.
	        if (requestCode == CHOOSE_CONTACT){
	        	String contactNumber = data.getStringExtra("PHONE_NUMBER");
	        	if(contactNumber == null || contactNumber.isEmpty()){
	        		return;
	        	}
	        	Log.i("Chat List Result", contactNumber);
	        	
	        	Intent i = new Intent(getActivity(),ChatActivity.class);
	    		i.putExtra("contactPhoneNumber", contactNumber );
	    		startActivity(i);
	        	
	        }
	        
	        // Every other OK result that carries data, including a chooser result that opened a
	        // chat, reloads the recent chats.
	        RestartLoader(-1);
	        
	    }
	    
	}
	
	public static void DeleteConversationFile(){
		
		// Static so other screens can call it; it uses the file name kept in ChatMenu and does
		// nothing when that name is empty.
		if(!ChatMenu.fileName.isEmpty()){
			
			File sentConversationFile = new File(MessageParser.getReceivePath(6)+ChatMenu.fileName);
			sentConversationFile.delete();
		}
		
	}
	
	
	void LaunchCreateGroupActivity(){
		
		Intent intent = new Intent(getActivity(), CreateGroup.class);
		// Request codes 2 and 3 have no branch of their own in onActivityResult; with data present
		// they only trigger the reload.
		startActivityForResult(intent, 2);
		
	}
	
	void LaunchCreateBroadcastActivity(){
		
		Intent intent = new Intent(getActivity(), CreateBroadcast.class);
		startActivityForResult(intent, 3);
		
	}
	
	
	void LaunchSettingsActivity(){
		
		Intent intent = new Intent(getActivity(), SettingsActivity.class);
		startActivity(intent); 
		
	}
	
	
	void displayInviteConfirmDialog(final Context context, final CachedContactsBean contactToChatWith){
		
		if(contactToChatWith == null){
			return;
		}
		
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
    	builder.setMessage(contactToChatWith.getDisplayName() +" sent you invitation request. By accepting his invitation, both of you will be able to send chat messages and make voice/video calls, add each other to groups. Would you like to accept his invitation ");
    	builder.setCancelable(true);
    	builder.setPositiveButton(getResources().getString(R.string.accept),
    			new DialogInterface.OnClickListener() {
    				public void onClick(DialogInterface dialog, int id) {
    					

    						// Accepting sends a confirmation through InviteFriendConfirm; only a
    						// true result updates the local rows, so a failed request leaves the
    						// invite row as it was.
    						InviteFriendConfirm task = new InviteFriendConfirm(context);
    						task.setDelegate(new InviteFriendConfirm.InviteFriendConfirmDelegate() {
    							
    							@Override
    							public void PostExecute(boolean result) {
    								
    								if(result){
    									// On success the contact_type becomes 2 and the room's
    									// last message becomes plain text, so after the reload
    									// bindView no longer parses it as invite JSON and the row
    									// stops being an invite.
    									CachedContactsDAO.updateContactType(contactToChatWith.getNormalizedPhoneNumber(), 2, -1, AnasSQLiteHelper.getAnasSql(context));
    									ChatRoomInformationDAO.updateMessageLastMessage(contactToChatWith.getNormalizedPhoneNumber(), "Invitation accepted", context);
    									RestartLoader(-1);
    								}
    							}
    						});
    						task.SendInviteFriendConfirm(contactToChatWith.getNormalizedPhoneNumber(), context);
    						
    				}
    			});
    	builder.setNegativeButton(getResources().getString(R.string.cancel),
    			new DialogInterface.OnClickListener() {
    				public void onClick(DialogInterface dialog, int id) {
    					dialog.cancel();
    				}
    		});
    	builder.show();
	}
	
	
	/**
	 * Stored as each row view's tag by newView; bindView refreshes its fields on every bind and
	 * the click handler reads contactId, isInvite and position from it, so a recycled row reflects
	 * the last bound cursor row.
	 */
	public static class ViewHolder{
//		In this class you can define all the views 
//		you need for each row of your ListView
		
		TextView textViewDisplayName;
		TextView textViewTextMessage;
		TextView textViewDate;
		TextView textViewUnreadMessages;
		ImageView muteNotification;
		
		ImageView icon;	
		cuboidcirclebutton profileButton;

		
		ScaleImageView messageStatusIcon;
		
		/**
		 * Room id of the bound row, used as the phone key for contact and notification lookups and
		 * as the ChatActivity extra.
		 */
		String contactId;
		/**
		 * Set in bindView when the last message is invite JSON; reset to false at the start of
		 * every bind.
		 */
		boolean isInvite;
		
		/**
		 * Cursor position at bind time, used to toggle selection while the long-click action mode
		 * is open.
		 */
		int position;
		
	}

		/**
		 * newView inflates and tags a row once, and bindView fills it for every cursor position
		 * the list shows.
		 */
		public class MyCursorAdapter extends CursorAdapter {
		
		
			Context context;
		
			private LayoutInflater mInflater;
			AlphabetIndexer mAlphabetIndexer;
			private TextAppearanceSpan highlightTextSpan;
	    	
				public MyCursorAdapter(Context context, Cursor c, int flags) {
					super(context, c, flags);
		         	
					
					mInflater=LayoutInflater.from(context);			
					this.context = context;
	    	      
					highlightTextSpan = new TextAppearanceSpan(context, R.style.searchTextHiglight);
	    	    
				}
		
				
				
				
		
			@Override
	    	    public void bindView(View view, Context context, Cursor cursor) {
			
				
				
		    	 // The position is saved in the holder and also indexes the long-click selection
		    	 // state used for the background color.
		    	 int position = cursor.getPosition();
		    	   
		    	    ViewHolder holder = (ViewHolder) view.getTag();
		    	      
		    	    // Reset first because views are recycled; a row that showed an invite must not
		    	    // keep the flag.
		    	    holder.isInvite = false;
		    	    holder.position = position;
		        	
		    	    // Sets the display name before the preview is parsed, so an invite payload
		    	    // below can overwrite it with the profile name.
		    	    setUnreadMessages(cursor, holder);
		    
		    	    String messageText="";
		    	    
		    	    int mediaType = cursor.getInt(cursor.getColumnIndex("media_type"));
		    	    boolean isLastMessageMedia=false;
		    	    // group messages keep the real message and its type inside a JSON payload
		    	    if(mediaType==10){
		    	    	 String groupMessageText= cursor.getString(cursor.getColumnIndex("last_message_text"));
		    	    	
		    	    	 try {
								// After parsing, mediaType holds the inner message type, so the
								// label check below sees the real kind; if parsing throws before
								// the type is read, mediaType stays 10 and the generic media label
								// is shown.
								JSONObject parser= new JSONObject(groupMessageText);
								JSONObject msgContent= parser.getJSONObject("currentMsg");
								messageText=msgContent.getString("msg");
								mediaType=msgContent.getInt("type");
								isLastMessageMedia=true;
		    	    			
		    	    		} catch (Exception e) {
									e.printStackTrace();
								}
		    			
		    	    }
		    	   
		    	    int contactClass= cursor.getInt(cursor.getColumnIndex("contact_class"));
		        	
		        	// we need to set the media type TextViews
		        	if(mediaType != 0 && mediaType != 12 && mediaType != 13 && mediaType < 1000){
		        		// Any type from 1 to 999 other than 12 and 13 gets a label and icon
		        		// instead of text; type 4, for instance, shows the picture label.
		        		getMediatypeString(mediaType, holder.textViewTextMessage);
		        		
		        	}else{
		        		
		        		//Senders name
		        		String senderName="";
		        		// Only rows whose contact_class is 1 prefix the sender: the first word of
		        		// the profile name plus a colon, so a sender First Last with text hi shows
		        		// First:hi.
		        		if(contactClass==1){
		        			senderName= cursor.getString(cursor.getColumnIndex("message_from_profile_name"));
			    	    	senderName= getFirstToken(senderName);
		        		}
		        		if(senderName==null){
		    	    		senderName="";
		    	    	}
		    	    	if(senderName.length()>0){
		    	    		senderName+= ":";
		    	    	}
		    	    	// The group JSON already supplied the message text, so only the prefix is
		    	    	// added.
		    	    	if(isLastMessageMedia){
		    	    		messageText= senderName+messageText;
		    	    	}else{
		    	    		
		    	    		// Plain last messages may still be JSON; one with type invite marks
		    	    		// the row as an invite and swaps in its text and profileName. Text
		    	    		// that is not JSON throws, is logged and is shown unchanged.
		    	    		String msgContent = cursor.getString(cursor.getColumnIndex("last_message_text"));
		    	    		try{
		    	    			JSONObject parser= new JSONObject(msgContent);
		    	    			String inviteText= parser.getString("text");
		        	    		
		        	    		if(parser.getString("type").equalsIgnoreCase("invite")){
		        	    			msgContent = inviteText;
		        	    			holder.isInvite = true;
		        	    			holder.textViewDisplayName.setText(parser.getString("profileName"));
		        	    		}
		    	    		}
		    	    		catch(Exception e){
		    	    			e.printStackTrace();
		    	    		}
		    	    		
		    	    		
		    	    		messageText= senderName+msgContent;
		    	    	}
		        		
		        		 try {
		      			
		      				// Missed calls (type 13) show fixed text; emoji codes in the preview
		      				// are replaced using the view's font metrics.
		      				CharSequence emojiText = Emoji.replaceEmoji(mediaType==13?"Missed Call":messageText, holder.textViewTextMessage.getPaint().getFontMetricsInt(), 12);
		      				
		      				holder.textViewTextMessage.setText(emojiText);
		      				
		      			} catch (Exception e) {
		      				e.printStackTrace();
		      				
		      			}
		        		
		        		// The compound drawable is cleared in the other case because a recycled
		        		// view may still carry a missed-call or media icon.
		        		if(mediaType == 13){
		        			 Drawable img = context.getResources().getDrawable( R.drawable.missed_call );
		        		    
		        		     holder.textViewTextMessage.setCompoundDrawablesWithIntrinsicBounds( img, null, null, null);
		        			
		        		}else{
		        			holder.textViewTextMessage.setCompoundDrawablesWithIntrinsicBounds( null, null, null, null);
		        		}
		        	}
		        	
		        	// Read again in raw form, so the stored text, not the parsed preview, decides
		        	// whether date and status appear.
		        	String message_type = cursor.getString(cursor.getColumnIndex("last_message_text"));
		    	    // The date and status icon are filled only when the room has a last message.
		    	    // For rooms without one, the date view is cleared.
		    	    if( message_type != null && message_type.length() > 0 ){
		    	    	setDate(cursor, holder);
		        	}else{
		        		holder.textViewDate.setText("");
		        	}
		        	
		        	
		        	holder.contactId = cursor.getString(cursor.getColumnIndex("room_id"));
		    		
		    	
		    	
		        	// One database lookup per bind: a notification record for the room means the
		        	// mute icon is shown.
		        	ContactNotification contactNotif = ContactNotificationDAO.getContactNotificationByContactId(holder.contactId, AnasSQLiteHelper.getAnasSql(getActivity()));
		        	
		        	holder.muteNotification.setVisibility(contactNotif == null ?View.INVISIBLE : View.VISIBLE);
		        	
		    	    if( message_type != null && message_type.length() > 0 ){
		    	    	setMessageStatus(cursor, holder);
		        	}else{
		        		holder.messageStatusIcon.setVisibility(View.GONE);
		        	}
		    	    
		    	    
		    	    // The letter button is looked up on every bind rather than kept in the holder.
		    	    cuboidcirclebutton button = (cuboidcirclebutton) view.findViewById(R.id.contactProfileButton);
					setIcon(context, cursor, holder.icon, button,  cursor.getString(cursor.getColumnIndex("display_name")));
					
					// New click and long-click handlers are made on every bind; the long-click one
					// receives this row's id, class, type, block status and name.
					view.setOnClickListener(new ChooseContactClickHandler(context));
		    	    view.setLongClickable(true);
		    	    
		    	    int contact_type  = cursor.getInt(cursor.getColumnIndex("contact_type"));
		            int block_status  = cursor.getInt(cursor.getColumnIndex("block_status"));
		            
		            String display_name  = cursor.getString(cursor.getColumnIndex("display_name"));
		            
		            view.setOnLongClickListener(new ChatListLongClickMenueHandler(ChatsList.this, holder.contactId, contactClass, contact_type, block_status, display_name , ChatsList.this.mAdapter));
		            
		            // While a selection exists, selected positions get a translucent black
		            // background and all others are made transparent, which also clears highlights
		            // left on recycled views.
		            if(ChatListLongClickMenueHandler.getmSelectedItemsIds() != null){
		            	view.setBackgroundColor(ChatListLongClickMenueHandler.getmSelectedItemsIds().get(position) ? 0x1A000000 : 0x00000000) ;
		            }
		            
		      }
			
			
			// indicate the media type for last message sent or received from the cursor
			private void getMediatypeString(int mediaType, TextView v){
				
				// Padding separates the icon from the label; unlisted types, such as 7 and 10,
				// show the generic media label with no icon.
				v.setCompoundDrawablePadding(10); 
				switch (mediaType) {
				case 1:
					v.setText(getResources().getString(R.string.MEDIA_AUDIO_STRING));
					v.setCompoundDrawablesWithIntrinsicBounds( getResources().getDrawable(R.drawable.recent_audio) , null, null, null);
					break;
				case 2:
					v.setText(getResources().getString(R.string.MEDIA_VIDEO_STRING));
					v.setCompoundDrawablesWithIntrinsicBounds( getResources().getDrawable(R.drawable.recent_vid) , null, null, null);
					break;
				case 3:
					v.setText(getResources().getString(R.string.MEDIA_LOCATION_STRING));
					v.setCompoundDrawablesWithIntrinsicBounds( getResources().getDrawable(R.drawable.recent_loc) , null, null, null);
					break;
				case 4:
					v.setText(getResources().getString(R.string.MEDIA_PICTURE_STRING));
					v.setCompoundDrawablesWithIntrinsicBounds( getResources().getDrawable(R.drawable.recent_img) , null, null, null);
					break;
				case 5:
					v.setText(getResources().getString(R.string.MEDIA_CONTACT_STRING));
					v.setCompoundDrawablesWithIntrinsicBounds( getResources().getDrawable(R.drawable.recent_cont) , null, null, null);
					break;
				case 6:
					v.setText(getResources().getString(R.string.MEDIA_FILE_STRING));
					v.setCompoundDrawablesWithIntrinsicBounds( getResources().getDrawable(R.drawable.recent_file) , null, null, null);
					break;
				case 8:
					v.setText(getResources().getString(R.string.MEDIA_YOUTUBE_STRING));
					v.setCompoundDrawablesWithIntrinsicBounds( getResources().getDrawable(R.drawable.youtube) , null, null, null);
					break;
				
				case 9:
					v.setText(getResources().getString(R.string.MEDIA_VOTE_STRING));
					v.setCompoundDrawablesWithIntrinsicBounds( getResources().getDrawable(R.drawable.recent_vote) , null, null, null);
					break;
					
				case 11:
					// Type 11 reuses the location icon with its own label.
					v.setText(getResources().getString(R.string.MEDIA_LIVE_LOCATION_STRING));
					v.setCompoundDrawablesWithIntrinsicBounds( getResources().getDrawable(R.drawable.recent_loc) , null, null, null);
					break;
					
				default:
					v.setText(getResources().getString(R.string.MEDIA_STRING));
					v.setCompoundDrawablesWithIntrinsicBounds( null , null, null, null);
					break;
				}
				
			}
			
			
			
			// set the display name and the number of unread messages
			private void setUnreadMessages(Cursor cursor, ViewHolder holder){
		    	    holder.textViewDisplayName.setVisibility(View.VISIBLE);
		    	    holder.textViewDisplayName.setText(cursor.getString(cursor.getColumnIndex("display_name")));
					
		        	//Unread messages TextView
		        	String numberOfUnreadMessages=cursor.getString(cursor.getColumnIndex("number_unread_messages"));
		        	    	
		        	// A null or "0" count hides the badge; INVISIBLE keeps its space so the row
		        	// layout does not shift.
		        	if (numberOfUnreadMessages!=null && !numberOfUnreadMessages.equalsIgnoreCase("0")){
		        		holder.textViewUnreadMessages.setVisibility(View.VISIBLE);
		        		holder.textViewUnreadMessages.setText(numberOfUnreadMessages);
		        	}
		        	else{
		        		numberOfUnreadMessages="";

		        		holder.textViewUnreadMessages.setText(numberOfUnreadMessages);
		        		holder.textViewUnreadMessages.setVisibility(View.INVISIBLE);
		        	}
			}
			
			// get date from cursor last_message_date 
			// when the date equals today, then we put hour and minutes in textViewDate TextView 
			private void setDate(Cursor cursor, ViewHolder holder){
		    	    		// last_message_date is read as milliseconds since the epoch.
		    	    		Date lastDate = new Date(cursor.getLong(cursor.getColumnIndex("last_message_date")));
		    	    		
		    	    		
		        			Date now = new Date();
			        		Format today = new SimpleDateFormat("yyyy/MM/dd");
			        		String todayString = today.format(lastDate);
		        			// Both dates are formatted as year/month/day in the default time zone;
		        			// equal strings mean the message is from today and only 24-hour hours
		        			// and minutes are shown, otherwise month/day without the year.
		        			if(!today.format(now).equalsIgnoreCase(todayString)){
		        				today = new SimpleDateFormat("MM/dd");
		        				String todayString2 = today.format(lastDate);
		        				holder.textViewDate.setText(todayString2);
		        			}
		        			else{
		        				today = new SimpleDateFormat("HH:mm");
		        				String todayString2 = today.format(lastDate);
		        				holder.textViewDate.setText(todayString2);
		        			}
			}
			 
			// set the status for the last messages send. Changes image depending on status
			private void setMessageStatus(Cursor cursor, ViewHolder holder){
		    	  
			
				// Uses the raw media_type column; types of 1000 and above never show a status
				// icon.
				int mediaType = cursor.getInt(cursor.getColumnIndex("media_type"));
				if(mediaType < 1000){	
		    	      int statusCode = cursor.getInt(cursor.getColumnIndex("message_status"));
		    	      
		    	      switch (statusCode) {
					// Status 0 shows the waiting icon at 15 density-scaled units; on a screen with
					// density 2.0 that is 30 by 30 pixels.
					case 0:
						holder.messageStatusIcon.setVisibility(View.VISIBLE);
						holder.messageStatusIcon.getLayoutParams().height = (int) ApplicationStatics
			 					.getDensity((Activity) context) * 15;
						holder.messageStatusIcon.getLayoutParams().width = (int) ApplicationStatics
			 					.getDensity((Activity) context) * 15;
						holder.messageStatusIcon.requestLayout();
						holder.messageStatusIcon.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_waiting));
						break;
					// Status 2, like 5, 7 and 8, hides the icon.
					case 2:
						holder.messageStatusIcon.setVisibility(View.GONE);
						break;

					case 1:
		    	      // sent to server
						holder.messageStatusIcon.setVisibility(View.VISIBLE);
		    	      holder.messageStatusIcon.getLayoutParams().height = (int) ApplicationStatics
		 					.getDensity((Activity) context) * 20;
		    	      holder.messageStatusIcon.getLayoutParams().width = (int) ApplicationStatics
		 					.getDensity((Activity) context) * 20;
		    	      holder.messageStatusIcon.setImageResource(R.drawable.ic_stat_done);
					break;
					case 5:
					case 7:
					case 8:
							holder.messageStatusIcon.setVisibility(View.GONE);

						break;
						
					case 6:
		    	      holder.messageStatusIcon.setVisibility(View.VISIBLE);
		    	      // delivered
		    	      holder.messageStatusIcon.getLayoutParams().height = (int) ApplicationStatics
		 					.getDensity((Activity) context) * 25;
		    	      holder.messageStatusIcon.getLayoutParams().width = (int) ApplicationStatics
		 					.getDensity((Activity) context) * 25;
		    	      holder.messageStatusIcon.setImageResource(R.drawable.ic_stat_done_all);
					break;
				case 3:
		    	      holder.messageStatusIcon.setVisibility(View.VISIBLE);
		    	      // Seen
		    	      holder.messageStatusIcon.getLayoutParams().height = (int) ApplicationStatics
		 					.getDensity((Activity) context) * 25;
		    	      holder.messageStatusIcon.getLayoutParams().width = (int) ApplicationStatics
		 					.getDensity((Activity) context) * 25;
		    	      holder.messageStatusIcon.requestLayout();
		    	      holder.messageStatusIcon.setImageResource(R.drawable.ic_stat_done_all_blue);
					break;
					// Codes 110 to 112 share the waiting icon and size of status 0.
					case 110:
					case 111:
					case 112:
		    	      holder.messageStatusIcon.setVisibility(View.VISIBLE);
		    	      holder.messageStatusIcon.getLayoutParams().height = (int) ApplicationStatics
		 					.getDensity((Activity) context) * 15;
		    	      holder.messageStatusIcon.getLayoutParams().width = (int) ApplicationStatics
		 					.getDensity((Activity) context) * 15;
		    	      holder.messageStatusIcon.requestLayout();
		    	      holder.messageStatusIcon.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_waiting));
					break;
								  
		    	  default:
		    		  holder.messageStatusIcon.setVisibility(View.GONE);
		    		  break;
		    	  }
				} else{
					holder.messageStatusIcon.setVisibility(View.GONE);
				}
			}
		  
			// set icon
		    private void setIcon(Context context ,  Cursor cursor, ImageView profileImageView , cuboidcirclebutton profileButton ,String displayName){
		    	  

		    	  // A blob of one byte or less counts as no picture.
		    	  byte[] picture = cursor.getBlob(cursor.getColumnIndex("picture"));
		    	  int contactClass= cursor.getInt(cursor.getColumnIndex("contact_class"));
		    	  int defaultPictureID = cursor.getInt(cursor.getColumnIndex("default_picture_id"));
		    	  
		    	  if(picture != null && picture.length > 1){
		    		  // If decoding gives no bitmap, the letter tile is used instead of a blank
		    		  // image.
		    		  Bitmap pic = ProfileImageUtil.getIconNoDefault(context, picture, 56, 56 ,contactClass, defaultPictureID);
		    	  
			    	  if(pic !=null){
			    	  		profileImageView.setImageBitmap(pic);
			    	  		profileButton.setVisibility(View.GONE);
			    	  		profileImageView.setVisibility(View.VISIBLE);
		    			}else{
		    				setProfileButton(context, profileButton, defaultPictureID, displayName);
		    				// INVISIBLE rather than GONE keeps the image's layout space.
		    				profileImageView.setVisibility(View.INVISIBLE);
		    			}
		    	  }else{
			    		// Without a picture, contact_class 1 gets the group icon, 2 the broadcast
			    		// avatar and any other class a letter tile.
			    		if(contactClass == 1){
			    				Bitmap pic =ProfileImageUtil.loadImageFromFromResource(context.getResources(), R.drawable.ic_stat_group);
			    			profileImageView.setImageBitmap(pic);
			    			profileButton.setVisibility(View.GONE);
			    			profileImageView.setVisibility(View.VISIBLE);
			    		}else if(contactClass == 2){
			    				Bitmap pic =ProfileImageUtil.loadImageFromFromResource(context.getResources(), R.drawable.broadcast_avatar);
			    			profileImageView.setImageBitmap(pic);
			    			profileButton.setVisibility(View.GONE);
			    			profileImageView.setVisibility(View.VISIBLE);
			    		}else{
			    			setProfileButton(context, profileButton, defaultPictureID, displayName);
			    			profileImageView.setVisibility(View.INVISIBLE);
			    		}
		    	  }
		    
		    }
		    
		    private void setProfileButton(Context context, cuboidcirclebutton profileButton, int defaultPicID, String contactName){
		    	
		    	// No tile is drawn for an empty name, since the first letter is needed.
		    	if(contactName.length() == 0)
		    		return;
		    	// Palette read from the colorsprofilebutton array; its size comes from the
		    	// resource.
		    	TypedArray ta = context.getResources().obtainTypedArray(R.array.colorsprofilebutton);
		  	   int[] defaultProfileImage = new int[ta.length()];
		  	   for (int i = 0; i < ta.length(); i++)
		  	   {
		  		 defaultProfileImage[i] = ta.getColor(i, 0);
		  	   }
		  	   ta.recycle();
		  	   

		       profileButton.setVisibility(View.VISIBLE);
		       
		       // First character upper-cased, so a name starting with m shows M.
		       profileButton.setText(contactName.substring(0, 1).toUpperCase());
		       profileButton.setTextColor(getResources().getColor(R.color.White));
		       profileButton.setTextSize(30);
		       
		       // The palette index is defaultPicID modulo the palette size, so with 8 colors an id
		       // of 11 picks index 3; circle, hover and animation all use that color.
		       profileButton.setCircle_color(defaultProfileImage[defaultPicID%defaultProfileImage.length] );
		       profileButton.setCircle_hover_color(defaultProfileImage[defaultPicID%defaultProfileImage.length] );
		       profileButton.setColorAnimation(defaultProfileImage[defaultPicID%defaultProfileImage.length], defaultProfileImage[defaultPicID%defaultProfileImage.length] );
		       
		       
		    }
		    
		     
			@Override
			public View newView(Context context, Cursor cursor, ViewGroup parent) {
				
				cursor.getPosition();
				
		    	// Inflated without attaching to the parent; the holder is built once here and
		    	// bindView reuses it through the tag.
		    	View view = mInflater.inflate(R.layout.chatrowlayout,parent, false);
		     
		    	ViewHolder holder =  new ViewHolder();
		    	
		        holder.textViewDisplayName = (TextView) view.findViewById(R.id.textViewName);
		        holder.textViewTextMessage = (TextView) view.findViewById(R.id.textViewMessage);
		        holder.textViewDate = (TextView) view.findViewById(R.id.textViewDate);
		        holder.textViewUnreadMessages = (TextView) view.findViewById(R.id.textViewUnreadMessage);
		        holder.icon = (ImageView) view.findViewById(R.id.contactProfileImageView);
		        holder.messageStatusIcon = (ScaleImageView) view.findViewById(R.id.imageViewMessageStatus);
		        holder.muteNotification = (ImageView) view.findViewById(R.id.ivMuteNotification);
		        view.setTag(holder);
		         	         
		        return view;
		       
		   
			}
					
		}


	/**
	 * Restarts loader_id when it exists and has not been reset, so a new search term replaces the
	 * old query; otherwise initLoader creates it. Both pass the shared loaderArgs.
	 */
	public void RestartLoader(int loader_id){
		
		Loader<Object> loader = getActivity().getSupportLoaderManager().getLoader(loader_id);
		
		if (loader != null && !loader.isReset()) {
			getActivity().getSupportLoaderManager().restartLoader(loader_id, loaderArgs, this);
		}else{
			getActivity().getSupportLoaderManager().initLoader(loader_id, loaderArgs, this);
		}
		
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		Log.i("ChatListActivity", "onCreateLoader for loader_id " + id);
		// Only id -1 is served; any other id returns null.
		if(id == -1){
			return RetrieveContactsInformation(args);
		}
		return null;
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
		if(loader.getId() == -1){
			mAdapter.swapCursor(data);
		}
		// The empty state checks the adapter's cursor, so a null cursor from a failed query counts
		// as empty.
		if(mAdapter.getCursor() == null || mAdapter.getCursor().getCount() == 0){
			// With no search term both no-recent texts show; with a term only the no-match text
			// shows, centered in the parent.
			if(mSearchTerm == null || mSearchTerm.isEmpty()){
				tvRecents.setVisibility(View.VISIBLE);
				tvRecents.setText(getResources().getString(R.string.no_recent_chats));
				tvNoRecentMatch.setVisibility(View.VISIBLE);
				tvNoRecentMatch.setText(getResources().getString(R.string.no_recent_chats_2));
				tvNoRecentMatch.setVisibility(View.VISIBLE);
			}else{
				tvNoRecentMatch.setText(getResources().getString(R.string.no_recent_chats_match));
				RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) tvNoRecentMatch.getLayoutParams();
				layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
				tvNoRecentMatch.setLayoutParams(layoutParams);
				tvNoRecentMatch.setVisibility(View.VISIBLE);
				tvRecents.setVisibility(View.INVISIBLE);
			}
		}else if(Build.VERSION.SDK_INT >= 16){
			listView.setBackgroundColor(getResources().getColor(R.color.white));
			tvRecents.setVisibility(View.INVISIBLE);
			tvNoRecentMatch.setVisibility(View.INVISIBLE);
		}else{
			tvRecents.setVisibility(View.INVISIBLE);
			tvNoRecentMatch.setVisibility(View.INVISIBLE);
		}
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		// Drops the cursor so the adapter no longer reads from it after the loader releases it.
		if(loader.getId() == -1){
			mAdapter.swapCursor(null);
		}
	}

	// loads the recent chat rooms joined with their cached contacts, filtered by display name
	private Loader<Cursor> RetrieveContactsInformation(Bundle args){
		// args is the shared loaderArgs; before any search it lacks the key, the term defaults to
		// empty and the pattern %% matches every non-null name.
		final String profileName = args.getString("mSearchTerm", "");
		// The CursorLoader gets no content URI; loadInBackground is overridden to run a raw query
		// on the app database instead.
		return new CursorLoader(getActivity(), null, RecentTableDAO.COLUMNS, null, null, null){
			@Override
			public Cursor loadInBackground() {
				// Runs on the loader's background thread.
				ChatsList.this.DATABASE_VERSION = AnasSQLiteHelper.getDatabaseVersion(ChatsList.this.getActivity());
				Cursor cursor = null;
				try{
					SQLiteDatabase readableDatabase = AnasSQLiteHelper.getAnasSql(ChatsList.this.getActivity()).getReadableDatabase();
					// Holds the database object's monitor while the query runs.
					synchronized (readableDatabase) {
						// The LEFT JOIN matches rooms to contacts by phone number, but the WHERE
						// tests cachedcontacts columns, so rooms with no cached contact have NULL
						// there and are left out, as are rooms whose contact_class is 3; the
						// newest last message comes first.
						cursor = readableDatabase.rawQuery("SELECT chatroom_information.last_message_text, chatroom_information._id, chatroom_information.room_id, chatroom_information.message_from, chatroom_information.message_from_profile_name, chatroom_information.last_message_date, chatroom_information.number_unread_messages, chatroom_information.media_type, chatroom_information.message_status, cachedcontacts.picture, cachedcontacts.failed_to_Create, cachedcontacts.contact_class, cachedcontacts.contact_type, cachedcontacts.display_name, cachedcontacts.block_status, cachedcontacts.default_picture_id FROM chatroom_information LEFT JOIN cachedcontacts On chatroom_information.room_id = cachedcontacts.normalized_phone_number WHERE cachedcontacts.contact_class <> 3 AND cachedcontacts.display_name LIKE ? ORDER BY last_message_date  DESC",
								new String[]{"%" + profileName + "%"});
					}
				}catch(Exception e){
					// Any error is logged and a null cursor returned, which onLoadFinished shows
					// as the empty state.
					e.printStackTrace();
				}
				return cursor;
			}
		};
	}

	/**
	 * Builds a WHERE fragment that excludes the given numbers and matches the term: ids 1 and 2
	 * with term al give normalized_phone_number NOT IN (1,2) AND display_name LIKE'%al%'.
	 */
	protected String selectionQueryBuilder(String[] selectedIds, String searchTerm){
		return String.format("normalized_phone_number NOT IN %s ", argsArrayToString(selectedIds)) + "AND display_name LIKE'%" + searchTerm + "%'";
	}

	String argsArrayToString(String[] args){
		// Joins values with commas inside parentheses, inserted as written; an empty array gives
		// ().
		StringBuilder builder = new StringBuilder();
		builder.append("(");
		for(int i = 0; i < args.length; i++){
			builder.append(args[i]);
			if(i < args.length - 1){
				builder.append(",");
			}
		}
		return builder.append(")").toString();
	}
	
		public static String getFirstToken(String input) {
		    // Returns the text before the first space: First Last gives First, a name without
		    // spaces comes back whole, and null stays null.
		    if (input != null) {
		        String arr[] = input.split(" ", 2);
		        return arr[0];
		    }
		    return input;
		}
		
		
		/**
		 * Decides what a row tap does, from the holder on the tapped view and the cached contact
		 * for its room id.
		 */
		private class ChooseContactClickHandler implements View.OnClickListener{
			Context context;
			
			ChooseContactClickHandler(Context context) {
				this.context =  context;
			}
			
			@Override
			public void onClick(View v) {
				
					  ViewHolder holder = (ViewHolder)v.getTag();
					  int position = ((ViewHolder)v.getTag()).position ;
					  
					  // While the long-click action mode is open, taps only toggle selection of
					  // the row's position.
					  if (ChatListLongClickMenueHandler.mActionMode != null) {
						   
						  ChatListLongClickMenueHandler.onListItemSelect(position);
						   
				        }else{
				        	
				        
				        	// The contact is read again from the database, so class and
				        	// failed-creation state are current; a null result means the tap does
				        	// nothing.
				        	CachedContactsBean contactToChatWith = CachedContactsDAO.getCachedContactByNormailizedPhone(holder.contactId, AnasSQLiteHelper.getAnasSql(getActivity()));
				        	
				        	if(!holder.isInvite){
				        		if(contactToChatWith != null){
						        	// Class 0 contacts that did not fail creation open the chat
						        	// directly, without the startedChatActivity lock that guards
						        	// the other branches.
						        	if(contactToChatWith.getContactClass() == 0 && !contactToChatWith.failedToCreate()){
										Log.i("Click", holder.textViewDisplayName.getText().toString());
							        	Intent i = new Intent(context,ChatActivity.class);
							    		i.putExtra("contactPhoneNumber",  holder.contactId );
							    		startActivityForResult(i, 0);
						        	}else{
						        		if(contactToChatWith.getContactClass() == 1 ){
						        			// A group whose creation failed is re-sent only when
						        			// online and no group request is already in flight;
						        			// offline shows a no-connection toast.
						        			if(contactToChatWith.failedToCreate()){
						        				
						        				if(((MyApp) context.getApplicationContext()).isOnline(context)){
						        					if(!sentCreatePendingGroup){
							        					sentCreatePendingGroup = true;
							        					SendCreateGroupInBackground(context , contactToChatWith );
							        				}
						        				}else{
						        					 Toast.makeText(context, getResources().getString(R.string.title_no_connection), Toast.LENGTH_LONG).show();
						        				}
						        			}else{
						        				if(!startedChatActivity){
						        					startedChatActivity = true;
													Log.i("Click", holder.textViewDisplayName.getText().toString());
										        	Intent i = new Intent(context,ChatActivity.class);
										    		i.putExtra("contactPhoneNumber",  holder.contactId );
										    		startActivityForResult(i, 0);
						        				}
						        				
							        		}
						        		}else{
						        			// Broadcasts (class 2) follow the same rule with their
						        			// own flag; other classes, and class 0 contacts that
						        			// failed creation, open the chat under the
						        			// startedChatActivity lock.
						        			if(contactToChatWith.getContactClass() == 2 ){
							        			if(contactToChatWith.failedToCreate()){
							        				
							        				if(((MyApp) context.getApplicationContext()).isOnline(context)){
							        					if(!sentCreatePendingBroadcast){
								        					sentCreatePendingBroadcast = true;
								        					SendCreateBroadcastInBackground(context , contactToChatWith );
								        				}
							        				}else{
							        					 Toast.makeText(context, getResources().getString(R.string.title_no_connection), Toast.LENGTH_LONG).show();
							        				}
							        			}else{
							        				if(!startedChatActivity){
							        					startedChatActivity = true;
														Log.i("Click", holder.textViewDisplayName.getText().toString());
											        	Intent i = new Intent(context,ChatActivity.class);
											    		i.putExtra("contactPhoneNumber",  holder.contactId );
											    		startActivityForResult(i, 0);
																					
							        				}
								        		}
						        			}else{
						        				if(!startedChatActivity){
						        					startedChatActivity = true;
													Log.i("Click", holder.textViewDisplayName.getText().toString());
										        	Intent i = new Intent(context,ChatActivity.class);
										    		i.putExtra("contactPhoneNumber",  holder.contactId );
										    		startActivityForResult(i, 0);
																					
						        				}
							        			
							        		}
						        		}
						        	}
				        		}
				        	}else{
				        		 // Invite rows ask for confirmation instead of opening the chat.
				        		 if(contactToChatWith != null){
				        			displayInviteConfirmDialog(context, contactToChatWith);
					        	}
				        	}
				        	
				        	
				        }
			}
			
		}
		
		private void SendCreateGroupInBackground(final Context context , final CachedContactsBean contact){
			
			try{
				
				// The member list is read on the calling thread before the task starts; only the
				// request itself runs in the background.
				final ArrayList<String> groupMembers = GroupMembersDAO.getAllMembersPhoneNumbers(context, contact.getNormalizedPhoneNumber());
				AsyncTask< Void , Void , String> sendPic = new AsyncTask<Void, Void, String>() {
					@Override
		            protected String doInBackground(Void... params) {
						
						// Sends display name, members, picture, room id and partner id; the
						// response string is not used afterwards.
						String response =  CreateGroup.SendCreateGroupRequest(context ,contact.getDisplayName(), groupMembers , contact.getPicture() , contact.getNormalizedPhoneNumber() , contact.getPartnerId());
			            return response;
			        }

			        @Override
			        protected void onPostExecute(String response) {
			        	// Refreshing the contact list and clearing the flag allows another retry
			        	// tap; if anything throws before execute, the flag stays set until
			        	// onResume clears it.
			        	AppStatus.RefreshCOntacListActivity(context);
			        	sentCreatePendingGroup = false;
			        }
					};
					// The thread pool executor lets this run alongside other AsyncTasks instead of
					// queuing behind them on the serial executor.
					sendPic.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[]{});
			}catch(Exception e){
				e.printStackTrace();
			}
		}
		
		
		
		
		private void SendCreateBroadcastInBackground(final Context context , final CachedContactsBean contact){
			
			try{
				
				// Same flow as the group case, without a partner id, and it clears
				// sentCreatePendingBroadcast when done.
				final ArrayList<String> broadcastMembers = BroadcastMembersDAO.getAllMembersPhoneNumbers(context, contact.getNormalizedPhoneNumber());
				AsyncTask< Void , Void , String> sendPic = new AsyncTask<Void, Void, String>() {
					@Override
		            protected String doInBackground(Void... params) {
						
						String response =  CreateBroadcast.SendCreateBroadcastRequest(context ,contact.getDisplayName(), broadcastMembers , contact.getPicture() , contact.getNormalizedPhoneNumber());
			            return response;
			        }

			        @Override
			        protected void onPostExecute(String response) {
			        	AppStatus.RefreshCOntacListActivity(context);
			        	sentCreatePendingBroadcast = false;
			        }
					};
					sendPic.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[]{});
			}catch(Exception e){
				e.printStackTrace();
			}
		}
}
