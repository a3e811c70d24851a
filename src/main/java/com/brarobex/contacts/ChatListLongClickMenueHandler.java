/*
 * Handles long-press multi-selection in the chat list. A long press toggles the row's adapter
 * position in a static SparseBooleanArray, starts a contextual action mode on the first selection
 * and finishes it when the selection becomes empty, refreshing the count title and menu items each
 * time. The callback acts on every selected row by reading the adapter cursor at that position and
 * building a ChatMenu for it, to mute, unmute or delete. All state is static, so every handler
 * shares one selection, adapter and ChatsList, and a handler must be constructed before
 * onListItemSelect runs because the constructor stores chatsList and mAdapter.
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

public class ChatListLongClickMenueHandler implements View.OnLongClickListener {

	/**
	 * Non-null only while the contextual mode is active; onDestroyActionMode and FinishActionMode
	 * set it back to null so the next selection starts a new mode.
	 */
	public static ActionMode mActionMode;
	/**
	 * Keys are adapter positions, and only true values are ever stored, so size() equals the
	 * number of selected rows.
	 */
	public static SparseBooleanArray mSelectedItemsIds;
	/**
	 * Recomputed on every selection change: true when at least one selected row has no
	 * ContactNotification record, and it decides whether the mute action mutes or unmutes the
	 * whole batch.
	 */
	public static boolean unmutedContact;
	/**
	 * True when any selected row has a non-zero contact_class; while set, the delete item is
	 * hidden.
	 */
	public static boolean groupIsSelected;
	static ChatsList chatsList;
	static CursorAdapter mAdapter;
	static ChatMenu chatMenu;

	/**
	 * Writes into the static fields, so the most recently constructed handler supplies the list
	 * and adapter used by every static method.
	 */
	ChatListLongClickMenueHandler(ChatsList chatsList,String roomId,int contactClass ,int contactType,int blockStatus,String buddyName,CursorAdapter mAdapter) {
		ChatListLongClickMenueHandler.chatsList=chatsList;
		ChatListLongClickMenueHandler.mAdapter=mAdapter;
		this.chatMenu = new ChatMenu(chatsList.getActivity(), roomId, contactClass,contactType,blockStatus, buddyName);
	}

	@Override
	public boolean onLongClick(View view) {
		// The selection set is created lazily on the first long press; after that removeSelection
		// replaces it with a new empty one, so it is not null again.
		if (ChatListLongClickMenueHandler.getmSelectedItemsIds() == null) {
			ChatListLongClickMenueHandler
					.setmSelectedItemsIds(new SparseBooleanArray());
		}
		// The row's tag is expected to be a ChatsList.ViewHolder carrying that row's adapter
		// position.
		ChatsList.ViewHolder vh = (ChatsList.ViewHolder) view.getTag();
		int position = vh.position;
		ChatListLongClickMenueHandler.onListItemSelect(position);
		// Returning true consumes the long press, so no ordinary click is dispatched for it.
		return true;
	}

	/**
	 * Sets the mute item's title from the notification record for chatMenu.contactId: no record
	 * gives the mute text, an existing record gives the unmute text.
	 */
	private void showContactNotificationTitle(Menu menu) {
		ContactNotification contactNotification = ContactNotificationDAO
				.getContactNotificationByContactId(
						chatMenu.contactId,
						AnasSQLiteHelper
								.getAnasSql(chatMenu.activity));

		MenuItem menuItem = (MenuItem) menu
				.findItem(R.id.muteNotification);

		if (contactNotification == null) {
			menuItem.setTitle(chatMenu.activity
					.getString(R.string.mute_notification));
		} else
			menuItem.setTitle(chatMenu.activity
					.getString(R.string.un_mute_notification));
	}

	/**
	 * SparseBooleanArray.get returns false for a missing key, so for position 3 not yet selected,
	 * get gives false, selected becomes true and the position is stored.
	 */
	public static void toggleSelection(int position) {
		boolean selected = !getmSelectedItemsIds().get(position);
		selectView(position, selected);
		return;
	}

	/**
	 * Swaps in a fresh empty set and redraws the rows so no highlight remains.
	 */
	public static void removeSelection() {
		setmSelectedItemsIds(new SparseBooleanArray());
		ChatListLongClickMenueHandler.mAdapter.notifyDataSetChanged();
	}

	/**
	 * Deleting rather than storing false keeps size() equal to the selected count, which
	 * getSelectedCount and the title depend on.
	 */
	public static void selectView(int position, boolean value) {
		if (value)
			getmSelectedItemsIds().put(position, value);
		else
			getmSelectedItemsIds().delete(position);
		ChatListLongClickMenueHandler.mAdapter.notifyDataSetChanged();
	}

	/**
	 * finish() also triggers onDestroyActionMode, which clears the selection and restarts the
	 * loader.
	 */
	public void FinishActionMode() {
		if (mActionMode != null) {
			mActionMode.finish();
			mActionMode = null;
		}
	}

	public static void onListItemSelect(int position) {
		ChatListLongClickMenueHandler.toggleSelection(position);// Toggle the
																// selection

		boolean hasCheckedItems = ChatListLongClickMenueHandler
				.getSelectedCount() > 0;// Check if any items are already
										// selected or not

		if (hasCheckedItems && mActionMode == null) {
			// there are some selected items, start the actionMode
			mActionMode = chatsList.getActivity().startActionMode(
					new ActionModeCallback());
		} else if (!hasCheckedItems && mActionMode != null) {
			// there no selected items, finish the actionMode
			mActionMode.finish();
			// The rescan is skipped because finish() has already run onDestroyActionMode, which
			// cleared the selection and mActionMode.
			return;
		}

		// The title is the bare count, for example "2" with two rows selected.
		if (mActionMode != null)
			// set action mode title on item selection
			mActionMode.setTitle(String.valueOf(ChatListLongClickMenueHandler
					.getSelectedCount()));

		if (ChatListLongClickMenueHandler.mActionMode != null)
			ChatListLongClickMenueHandler.mActionMode.invalidate();

		// Both flags are reset first so they reflect only the rows selected now.
		unmutedContact = false;
		groupIsSelected = false;
		// getItem on a CursorAdapter moves its cursor to the given position, so the column reads
		// below apply to that selected row.
		for (int i = getmSelectedItemsIds().size() - 1; i >= 0; i--) {
			Cursor cursor = (Cursor) mAdapter
					.getItem(getmSelectedItemsIds().keyAt(i));

			ContactNotification contactNotification = ContactNotificationDAO
					.getContactNotificationByContactId(cursor.getString(cursor
							.getColumnIndex("room_id")),
							AnasSQLiteHelper.getAnasSql(chatsList
									.getActivity()));

			// A row with no notification record counts as not muted.
			if (contactNotification == null)
				unmutedContact = true;

			if (cursor.getInt(cursor
					.getColumnIndex("contact_class")) != 0) {
				groupIsSelected = true;
			}

		}

		if (mActionMode != null) {

			// When any selected contact is unmuted, the notifications-off icon shows, since the
			// action will mute the batch.
			if (unmutedContact) {
				mActionMode
						.getMenu()
						.findItem(R.id.muteNotification)
						.setIcon(
								chatsList
										.getActivity()
										.getResources()
										.getDrawable(
												R.drawable.ic_stat_notifications_off));
			} else {
				mActionMode
						.getMenu()
						.findItem(R.id.muteNotification)
						.setIcon(
								chatsList.getActivity().getResources()
										.getDrawable(R.drawable.ic_stat_notifications));
			}

			// The delete item is hidden while any selected row is a group, and shown again
			// otherwise.
			if (groupIsSelected) {
				mActionMode.getMenu().findItem(R.id.deleteConversation)
						.setVisible(false);
			} else {
				mActionMode.getMenu().findItem(R.id.deleteConversation)
						.setVisible(true);
			}

		}
	}

	public static int getSelectedCount() {
		return getmSelectedItemsIds().size();
	}

	/**
	 * Returns null until the first long press creates the set.
	 */
	public static SparseBooleanArray getmSelectedItemsIds() {
		return ChatListLongClickMenueHandler.mSelectedItemsIds;
	}

	public static void setmSelectedItemsIds(SparseBooleanArray mSelectedItemsIds) {
		ChatListLongClickMenueHandler.mSelectedItemsIds = mSelectedItemsIds;
	}

	private static class ActionModeCallback implements ActionMode.Callback {

		int menuId;
		{
			// The instance initializer reads the menu resource when the callback is constructed,
			// before onCreateActionMode inflates it.
			menuId = ChatListLongClickMenueHandler.getMenuId();
		}

		@Override
		public boolean onCreateActionMode(ActionMode mode, Menu menu) {

			// inflate the contextual menu
			mode.getMenuInflater().inflate(menuId, menu);

			return true;

		}

		@Override
		public boolean onPrepareActionMode(ActionMode mode, Menu menu) {

			// Returning false reports no menu change here; items are updated directly in
			// onListItemSelect.
			return false;
		}

		@Override
		public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
			switch (item.getItemId()) {
			// Collects every selected room_id and makes one batch call. Example: two rows, one
			// muted and one not, gives unmutedContact true, so both are muted.
			case R.id.muteNotification:
				ArrayList<String> mutedContactsArrayList = new ArrayList<String>();

				for (int i = getmSelectedItemsIds().size() - 1; i >= 0; i--) {

					Cursor cursor = (Cursor) mAdapter
							.getItem(getmSelectedItemsIds().keyAt(i));
					String itemChannelId = cursor
							.getString(cursor
									.getColumnIndex("room_id"));
					int contactType = cursor.getInt(cursor
							.getColumnIndex("contact_type"));
					int blockStatus = cursor.getInt(cursor
							.getColumnIndex("block_status"));
					String buddyName = cursor.getString(cursor
							.getColumnIndex("display_name"));
					int contactClass = cursor.getInt(cursor
							.getColumnIndex("contact_class"));

					// Each iteration replaces the static chatMenu, so after the loop the last
					// row's instance makes the batch call and its delegate restarts the loader.
					chatMenu = new ChatMenu(chatsList.getActivity(),
							itemChannelId, contactClass, contactType,
							blockStatus, buddyName);

					chatMenu.setDelegate(new ChatMenu.ChatMenuDelegate() {

						@Override
						public void Block(boolean state) {
						}

						@Override
						public void ClearConversation() {
						}

						@Override
						public void DeleteConversation() {
						}

						@Override
						public void Search() {
						}

						@Override
						public void muteNotification() {
							chatsList.RestartLoader(-1);
						}

						@Override
						public void resetStarAll() {
						}

					});

					if (unmutedContact) {
						mutedContactsArrayList.add(itemChannelId);
					} else {
						mutedContactsArrayList.add(itemChannelId);
					}

				}


					if (unmutedContact)
						chatMenu.muteContactsNotification(mutedContactsArrayList);
					else
						chatMenu.unMuteContactsNotification(mutedContactsArrayList);

				// finish() runs onDestroyActionMode, which clears the selection and reloads the
				// list.
				mode.finish();

				return true;

			// Each selected conversation is deleted through its own ChatMenu, whose delegate
			// restarts the loader after that deletion.
			case R.id.deleteConversation:

				for (int i = getmSelectedItemsIds().size() - 1; i >= 0; i--) {
					Cursor cursor = (Cursor) mAdapter
							.getItem(getmSelectedItemsIds().keyAt(i));
					String itemChannelId = cursor
							.getString(cursor
									.getColumnIndex("room_id"));
					
					int contactType = cursor.getInt(cursor
							.getColumnIndex("contact_type"));
					int blockStatus = cursor.getInt(cursor
							.getColumnIndex("block_status"));
					String buddyName = cursor.getString(cursor
							.getColumnIndex("display_name"));
					int contactClass = cursor.getInt(cursor
							.getColumnIndex("contact_class"));


					chatMenu =chatMenu = new ChatMenu(chatsList.getActivity(),
							itemChannelId, contactClass,contactType,blockStatus,buddyName);

					chatMenu.setDelegate(new ChatMenu.ChatMenuDelegate() {

						@Override
						public void Block(boolean state) {

						}

						@Override
						public void ClearConversation() {
						}

						@Override
						public void DeleteConversation() {
							chatsList.RestartLoader(-1);
						}

						@Override
						public void Search() {
						}

						@Override
						public void muteNotification() {
							chatsList.RestartLoader(-1);
						}

						@Override
						public void resetStarAll() {
						}
					});

					chatMenu.DeleteConversation();


				}
				mode.finish();

				mAdapter.notifyDataSetChanged();

				return true;

			default:
				return false;
			}
		}

		/**
		 * Runs both after mode.finish() and when the user dismisses the mode.
		 */
		@Override
		public void onDestroyActionMode(ActionMode mode) {
			// remove selection
			ChatListLongClickMenueHandler.removeSelection();
			mActionMode = null;

			chatsList.RestartLoader(-1);

		}
	}

	public static int getMenuId() {
		// Menu resource inflated by every action mode this handler starts.
		return R.menu.chatslist_actionbar_menu;
	}

}
