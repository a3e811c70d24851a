/*
 * Runs multi-selection with a contextual action bar for the public group list, driven by long
 * clicks on list rows. Selection state, the active action mode, the adapter and the list fragment
 * are held in static fields, so every handler instance and the nested callback share them, and a
 * later construction replaces the earlier fragment and adapter. A long click toggles a row's
 * position in the selection. That starts or ends the action mode and updates the mute icon, which
 * depends on whether any selected room lacks a notification record. Picking mute in the bar mutes
 * or unmutes every selected room, then ends the mode, which clears the selection and reloads the
 * list.
 */
package com.brarobex.contacts;

import android.database.Cursor;
import android.util.SparseBooleanArray;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.CursorAdapter;

import com.As7ab.R;
import com.dao.AnasSQLiteHelper;
import com.dao.ContactNotificationDAO;
import com.model.ContactNotification;

import java.util.ArrayList;

public class PublicGroupListClickMenueHandler  implements View.OnLongClickListener {
	
	/**
	 * Non-null only while the contextual bar is showing; it is reset to null when the mode is
	 * destroyed.
	 */
	public static ActionMode mActionMode;
	/**
	 * True when at least one selected room has no notification record; this picks both the icon
	 * and whether the mute action mutes or unmutes.
	 */
	public static boolean unmutedContact;
	static PublicGroupList publicGroupList;
	/**
	 * Holds only true entries keyed by adapter position, because deselecting deletes the key, so
	 * size() is the selection count.
	 */
	public static SparseBooleanArray mSelectedItemsIds ;
	/**
	 * Replaced for each selected row when mute is picked, so afterwards it refers to the last row
	 * handled.
	 */
	static ChatMenu chatMenu;
	static CursorAdapter mAdapter ;
	
	PublicGroupListClickMenueHandler(PublicGroupList publicGroupList,String contactId,int contactClass,int contactType,int blockStatus,String displayName,CursorAdapter mAdapter){
		PublicGroupListClickMenueHandler.publicGroupList = publicGroupList;
		this.mAdapter = mAdapter;
		chatMenu = new ChatMenu(publicGroupList.getActivity(), contactId, contactClass, contactType, blockStatus,displayName);

	}

	@Override
	public boolean onLongClick(View v) {
		// The selection array is created lazily on the first long click, since the static getters
		// return it unguarded.
		if(getmSelectedItemsIds() == null){
			setmSelectedItemsIds(new SparseBooleanArray());
		}
		// The row's adapter position comes from the ViewHolder stored as the view's tag.
		ChatsList.ViewHolder holder = (ChatsList.ViewHolder) v.getTag();
		onListItemSelect(holder.position);
	return true;
	}
	
	private void showContactNotificationTitle(Menu menu) {
		ContactNotification notification = ContactNotificationDAO
				.getContactNotificationByContactId(chatMenu.contactId,
						AnasSQLiteHelper.getAnasSql(chatMenu.activity));
		MenuItem menuItem = menu.findItem(R.id.muteNotification);

		if (notification == null) {
			menuItem.setTitle(chatMenu.activity.getString(R.string.mute_notification));
		} else {
			menuItem.setTitle(chatMenu.activity.getString(R.string.un_mute_notification));
		}

	}
	 public  static void toggleSelection(int position){
         // A missing key reads as false, so an unselected position becomes selected and a selected
         // one is removed.
         selectView(position, !getmSelectedItemsIds().get(position));
     }
	 public static void removeSelection() {
	        setmSelectedItemsIds(new SparseBooleanArray());
	        // The adapter is notified so rows redraw their selected state.
	        PublicGroupListClickMenueHandler.mAdapter.notifyDataSetChanged();
	    }
	 
	public static    void selectView(int position, boolean value) {
	        if (value)
	        	getmSelectedItemsIds().put(position, value);
	        else
	        	getmSelectedItemsIds().delete(position);
	        
	        PublicGroupListClickMenueHandler.mAdapter.notifyDataSetChanged();
	    } 
	
	public void FinishActionMode(){
		if(PublicGroupListClickMenueHandler.mActionMode != null){
			PublicGroupListClickMenueHandler.mActionMode.finish();
			PublicGroupListClickMenueHandler.mActionMode = null;
		}
	}
    /**
     * Toggles one row, then keeps the action mode in step with the selection: started on the first
     * selection, finished when the last one is removed.
     */
    public static void onListItemSelect(int position) {
        toggleSelection(position);// Toggle the selection
        
        boolean hasCheckedItems = getSelectedCount() > 0;// Check if we have items selected
        
        if (hasCheckedItems && PublicGroupListClickMenueHandler.mActionMode == null)
            // there are some selected items, start the actionMode
        	PublicGroupListClickMenueHandler.mActionMode = PublicGroupListClickMenueHandler.publicGroupList.getActivity()
                    .startActionMode(new ActionModeCallback());
       
        else if (!hasCheckedItems && PublicGroupListClickMenueHandler.mActionMode != null) {
            // there no selected items, finish the actionMode
        	PublicGroupListClickMenueHandler.mActionMode.finish();
        	// Returning here leaves the reset to onDestroyActionMode, which runs on finish and
        	// nulls the mode.
        	return;
        }
        
        if(PublicGroupListClickMenueHandler.mActionMode != null)
        	//set action mode title on item selection
        	PublicGroupListClickMenueHandler.mActionMode.setTitle(String.valueOf(getSelectedCount())  );
        
        if(PublicGroupListClickMenueHandler.mActionMode != null)
        PublicGroupListClickMenueHandler.mActionMode.invalidate();
        
        unmutedContact = false;
        // Each selected row's room_id is looked up in the notification table. For example, if rows
        // 3 and 5 are selected and only row 3's room has a record, row 5 sets the flag to true,
        // the "off" icon is shown and the action mutes both rooms.
        for(int i = ( getmSelectedItemsIds().size() - 1); i >=0  ; i--){
			Cursor cursor =  (Cursor) mAdapter.getItem(getmSelectedItemsIds().keyAt(i) );
			ContactNotification contactNotification = ContactNotificationDAO
				.getContactNotificationByContactId(cursor.getString(cursor.getColumnIndex("room_id")),
						AnasSQLiteHelper.getAnasSql(publicGroupList.getActivity()));
			
	        if (contactNotification == null) {
	        	unmutedContact = true;
	        }
		}
        
        if(PublicGroupListClickMenueHandler.mActionMode != null){
        	if(unmutedContact)
				PublicGroupListClickMenueHandler.mActionMode.getMenu().findItem(R.id.muteNotification).setIcon(publicGroupList.getActivity().getResources().getDrawable(R.drawable.ic_stat_notifications_off));
			else				
				PublicGroupListClickMenueHandler.mActionMode.getMenu().findItem(R.id.muteNotification).setIcon(publicGroupList.getActivity().getResources().getDrawable(R.drawable.ic_stat_notifications));
        	// The delete item is hidden on every selection change, so it never appears in this
        	// bar.
        	PublicGroupListClickMenueHandler.mActionMode.getMenu().findItem(R.id.deleteConversation).setVisible(false);
        }
    }
    public static int getSelectedCount() {
        return getmSelectedItemsIds().size();
    }

	
	public static SparseBooleanArray getmSelectedItemsIds() {
		return mSelectedItemsIds;
	}

	public static void setmSelectedItemsIds(SparseBooleanArray mSelectedItemsIds) {
		PublicGroupListClickMenueHandler.mSelectedItemsIds = mSelectedItemsIds;
	}

    private static class ActionModeCallback implements  ActionMode.Callback {
    	/**
    	 * The menu resource is read once when the callback is created, before onCreateActionMode
    	 * inflates it.
    	 */
    	int menuId = getMenuId();
       

        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            // inflate contextual menu
            mode.getMenuInflater().inflate(menuId, menu);
            
            return true;
        }


        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
    		
            switch (item.getItemId()) {
        		case R.id.deleteConversation: {
        			// Consumed without doing anything.
        			return true;
        		}
        		case R.id.muteNotification: {
            		
					ArrayList<String> rooms_ids = new ArrayList<String>();
					String contact_id="";
					int contact_type;
					int block_status;
					String display_name;
					int contact_class;
					
        			// Keys are visited from the highest position down, and each row's columns are
        			// read from the adapter's cursor at that position.
        			for(int i = ( getmSelectedItemsIds().size() - 1); i >=0  ; i--){
		
							Cursor cursor =  (Cursor) mAdapter.getItem(getmSelectedItemsIds().keyAt(i) );
							
							contact_id = cursor.getString(cursor.getColumnIndex("room_id"));
							contact_type = cursor.getInt(cursor.getColumnIndex("contact_type"));
							block_status = cursor.getInt(cursor.getColumnIndex("block_status"));
							display_name = cursor.getString(cursor.getColumnIndex("display_name"));
							contact_class = cursor.getInt(cursor.getColumnIndex("contact_class"));
							chatMenu = new ChatMenu(publicGroupList.getActivity(), contact_id, contact_class, contact_type, block_status,display_name);
							
						chatMenu.setDelegate(new ChatMenu.ChatMenuDelegate() {

								@Override
								public void resetStarAll() {
									
								}

								
								@Override
								public void muteNotification() {
	
									// Restarting the loader after muting refreshes the list to
									// show the new notification state.
									publicGroupList.RestartLoader(-1);
								}

								@Override
								public void DeleteConversation() {

								}

								@Override
								public void Search() {

								}

								@Override
								public void ClearConversation() {
									
								}

								@Override
								public void Block(boolean isBlocked){

								}
							});
							
							if(unmutedContact){
								rooms_ids.add(contact_id);
							}
							else{
								// Both branches collect the room id, so every selected room ends
								// up in the list.
								rooms_ids.add(contact_id);
							}
						
						
					}
					
					if(unmutedContact){
						// The call goes through the ChatMenu built for the last row, but it acts
						// on the whole list of room ids.
						chatMenu.muteContactsNotification(rooms_ids);
					}
					else{
						chatMenu.unMuteContactsNotification(rooms_ids);
					}
					
        			 // action picked, close the CAB
                    mode.finish();
					
						return true;
        				
        			}

					default: {

							return false;
       			}

            }
        }


        @Override
        public void onDestroyActionMode(ActionMode mode) {
        	// A fresh empty selection replaces the old one, and the adapter is notified so no row
        	// stays highlighted.
        	removeSelection();
        	PublicGroupListClickMenueHandler.mActionMode = null;
        	publicGroupList.RestartLoader(-1);
        }


		@Override
		public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
			
			
			// Returns false because menu changes are made directly in onListItemSelect, not here.
			return false;
		}
    }

	public static int getMenuId() {
	
		return R.menu.chatslist_actionbar_menu;
	}
    
}
