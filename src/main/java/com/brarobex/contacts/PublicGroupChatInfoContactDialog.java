/*
 * Builds and shows a list dialog of actions for one member of a public group, choosing the entries
 * from the viewer's owner flag, a userClass value and whether the member is a friend. The
 * constructor fills an array of ContactDialogModel items, each pairing an action id with a label.
 * ArrayAdapterItem writes each label into a row and stores the id as that row's tag, and the click
 * listener reads the tag back to dispatch. Message and view open app screens for friends and
 * contacts-app screens otherwise. Remove and admin toggling call the server on a background
 * thread, then update the static member list of PublicGroupInfoActivity and ask it to refresh.
 */
package com.brarobex.contacts;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.provider.ContactsContract;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.As7ab.R;
import com.brarobex.chat.ChatActivity;
import com.brarobex.chat.ContactInfoActivity;
import com.brarobex.chat.PublicGroupInfoActivity;
import com.model.CachedContactsBean;
import com.model.GroupMember;
import com.util.serverconnections.group.AddGroupOwner;
import com.util.serverconnections.group.DeleteGroupContactRequest;
import com.util.serverconnections.group.RemoveGroupOwner;

/**
 * Holds the member bean and the flags given at construction; the constructor shows the dialog
 * itself, so creating an instance is all a caller does.
 */
public class PublicGroupChatInfoContactDialog {
	/**
	 * Action ids stored as row tags and matched in onItemClick; the four values must stay distinct
	 * from each other.
	 */
	private static final int MESSAGE = 0;
	private static final int VIEW = 1;
	private static final int REMOVE = 2;
	private static final int ADD_TO_ADMIN = 3;
	private static final int ADD_TO_CONTACT = 0;
	private static final int ADD_TO_EXIST_CONTACT = 1;

	/**
	 * IAmOwner decides whether remove and admin items appear; owner says whether the shown member
	 * is already an admin, which picks both the admin label and whether the admin action removes
	 * or adds.
	 */
	boolean IAmOwner;
	boolean owner;
	boolean isFriend;
	private Activity mActivity;
	private CachedContactsBean bean;
	/**
	 * Set at the end of the constructor and cancelled after every item click.
	 */
	AlertDialog alertDialogStores;
	private String groupId;
	private int userClass;

	public PublicGroupChatInfoContactDialog(Activity mActivity,
			CachedContactsBean bean, boolean owner, boolean IAmowner,
			String groupId, int userClass, boolean isFriend) {
		this.mActivity = mActivity;
		this.bean = bean;
		this.groupId = groupId;
		this.userClass = userClass;
		this.isFriend = isFriend;
		this.owner = owner;
		this.IAmOwner = IAmowner;
		// The item count follows the flags: userClass 0 gives two items; a friend seen by an owner
		// gets four when userClass is 1, otherwise three; a friend seen by a non-owner gets three
		// when userClass is 2, otherwise two; a non-friend gets items only when IAmowner or
		// userClass is 2, two when userClass is 1 and IAmowner, otherwise one.
		ContactDialogModel[] dialogModel;
		// With userClass 0 only message and view are offered, whatever the friend and owner flags
		// say.
		if (userClass == 0) {
			dialogModel = new ContactDialogModel[] {
					new ContactDialogModel(MESSAGE, mActivity.getResources()
							.getString(R.string.message)
							+ " "
							+ bean.getDisplayName()),
					new ContactDialogModel(VIEW, mActivity.getResources()
							.getString(R.string.view)
							+ " "
							+ bean.getDisplayName()) };
		} else {
			if (isFriend) {

				if (IAmowner) {
					// The admin toggle at index 3 exists only when userClass is 1, so any other
					// non-zero userClass gives an owner three items.
					dialogModel = new ContactDialogModel[userClass == 1 ? 4 : 3];
				} else {
					// With userClass 2 and no owner rights, index 2 holds the remove item.
					dialogModel = new ContactDialogModel[userClass == 2 ? 3 : 2];
				}

				dialogModel[0] = new ContactDialogModel(MESSAGE, mActivity
						.getResources().getString(R.string.message)
						+ " " + bean.getDisplayName());
				dialogModel[1] = new ContactDialogModel(VIEW, mActivity
						.getResources().getString(R.string.view)
						+ " " + bean.getDisplayName());

				if (IAmowner || userClass == 2) {
					dialogModel[2] = new ContactDialogModel(REMOVE, mActivity
							.getResources().getString(R.string.remove)
							+ " "
							+ bean.getDisplayName());
					// Example: a friend, IAmowner true, userClass 1, owner false gives a four-slot
					// array whose index 3 reads add, name, to admin, with id ADD_TO_ADMIN.
					if (userClass == 1 && IAmowner) {
						if (owner) {
							dialogModel[3] = new ContactDialogModel(
									ADD_TO_ADMIN,
									mActivity.getResources().getString(
											R.string.remove)
											+ " "
											+ bean.getDisplayName()
											+ " "
											+ mActivity.getResources()
													.getString(
															R.string.from_admin));
						} else {
							dialogModel[3] = new ContactDialogModel(
									ADD_TO_ADMIN,
									mActivity.getResources().getString(
											R.string.add)
											+ " "
											+ bean.getDisplayName()
											+ " "
											+ mActivity.getResources()
													.getString(
															R.string.to_admin));
						}
					}

				}
			} else {
				if (IAmowner || userClass == 2) {
					// Index 1 is used only when userClass is 1 and IAmowner; otherwise the remove
					// item is the only one.
					dialogModel = new ContactDialogModel[userClass == 1 && IAmowner ? 2 : 1];
					dialogModel[0] = new ContactDialogModel(REMOVE, "Remove"
							+ " " + bean.getDisplayName());
					if (userClass == 1 && IAmowner) {
						if (owner) {
							dialogModel[1] = new ContactDialogModel(
									ADD_TO_ADMIN,
									mActivity.getResources().getString(
											R.string.remove)
											+ " "
											+ bean.getDisplayName()
											+ " "
											+ mActivity.getResources()
													.getString(
															R.string.from_admin));
						} else {
							dialogModel[1] = new ContactDialogModel(
									ADD_TO_ADMIN,
									mActivity.getResources().getString(
											R.string.add)
											+ " "
											+ bean.getDisplayName()
											+ " "
											+ mActivity.getResources()
													.getString(
															R.string.to_admin));
						}
					}
				} else {
					// Returning here shows nothing and leaves alertDialogStores null; for example,
					// a non-friend with IAmowner false and userClass 1 gets no dialog.
					return;
				}

			}
		}
		// Inflated without a parent because the AlertDialog supplies the container once the view
		// is set.
		View dialog = mActivity.getLayoutInflater().inflate(
				R.layout.chat_info_contact_dialog, null);
		ListView username = (ListView) dialog
				.findViewById(R.id.listViewChatInfo);
		username.setAdapter(new ArrayAdapterItem(mActivity,
				R.layout.chat_info_list_row_item_dialog, dialogModel));
		username.setOnItemClickListener(new OnItemClickListenerListViewItem());
		// show() builds and displays in one call; the returned dialog is kept so the click
		// listener can close it.
		alertDialogStores = new AlertDialog.Builder(mActivity).setView(dialog)
				.show();
	}

	/**
	 * Builds a call prompt: when ok is false a positive button only shows a toast, and the
	 * negative button, labelled by the string resource callId, dials the member's normalized
	 * number.
	 */
	public void displayDialog(String msg, boolean ok,
			int callId) {
		AlertDialog.Builder alertDialog = new AlertDialog.Builder(mActivity);
		alertDialog.setMessage(msg);
		alertDialog.setCancelable(true);
		if (ok == false) {
			alertDialog.setPositiveButton(
					mActivity.getResources().getString(R.string.freeCall),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {

							Toast.makeText(mActivity, "Free Call",
									Toast.LENGTH_SHORT).show();
						}
					});
		}

		alertDialog.setNegativeButton(
				mActivity.getResources().getString(callId),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						// ACTION_CALL places the call without a confirmation screen and needs the
						// CALL_PHONE permission.
						Intent intent = new Intent(Intent.ACTION_CALL);
						intent.setData(Uri.parse("tel:" + bean.getNormalizedPhoneNumber()));
						mActivity.startActivity(intent);
						dialog.cancel();
					}
				});

		alertDialog.show();
	}

	/**
	 * Keeps its own reference to the item array so getView can index it by position.
	 */
	private class ArrayAdapterItem extends ArrayAdapter<ContactDialogModel> {

		int layoutResourceId;
		Context mContext;
		ContactDialogModel data[] = null;

		public ArrayAdapterItem(Context mContext, int layoutResourceId,
				ContactDialogModel[] data) {
			super(mContext, layoutResourceId, data);
			this.layoutResourceId = layoutResourceId;
			this.mContext = mContext;
			this.data = data;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			// Reuses a recycled row when the list offers one; attachToRoot is false because
			// ListView adds the row itself.
			if (convertView == null) {
				LayoutInflater inflater = ((Activity) mContext)
						.getLayoutInflater();
				convertView = inflater.inflate(layoutResourceId, parent, false);
			}

			ContactDialogModel dialogModel = data[position];
			TextView itemTextView = (TextView) convertView
					.findViewById(R.id.textViewItem);
			itemTextView.setText(dialogModel.itemName);
			// The tag holds the boxed itemId; onItemClick turns it back into an int with toString
			// and Integer.valueOf, so it must stay an integer-valued object.
			itemTextView.setTag(dialogModel.itemId);
			return convertView;
		}

	}

	/**
	 * Pairs an action id with the text shown for it.
	 */
	private class ContactDialogModel {
		public int itemId;
		public String itemName;

		public ContactDialogModel(int itemId, String itemName) {
			this.itemId = itemId;
			this.itemName = itemName;
		}
	}

	public class OnItemClickListenerListViewItem implements
			AdapterView.OnItemClickListener {
		/**
		 * Written only by the delete task's onPostExecute on success; deleteGroupBroadcastContact
		 * returns its value at call time.
		 */
		boolean deleteContactResult = false;

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {

			Context mContext = view.getContext();
			TextView textViewItem = (TextView) view
					.findViewById(R.id.textViewItem);
			String itemText = textViewItem.getText().toString();
			// Dispatching on the tag instead of the position is needed because an action's index
			// varies: remove sits at index 2 for friends but at index 0 for non-friends.
			int Id = Integer.valueOf(textViewItem.getTag().toString());
			switch (Id) {
			case MESSAGE:
				// For a non-friend the message item opens the contacts app's insert screen with
				// the phone number prefilled, not a chat.
				if (isFriend) {
					Intent mChattingIntent = new Intent(mActivity,
							ChatActivity.class);
					mChattingIntent.putExtra("contactPhoneNumber",
							bean.getNormalizedPhoneNumber());
					mActivity.startActivity(mChattingIntent);
				} else {
					// Creates a new Intent to insert a contact
					Intent intent = new Intent(ContactsContract.Intents.Insert.ACTION);
					// Sets the MIME type to match the Contacts Provider
					intent.setType(ContactsContract.RawContacts.CONTENT_TYPE);
					intent.putExtra(ContactsContract.Intents.Insert.PHONE,
							bean.getNormalizedPhoneNumber());
					mActivity.startActivity(intent);
				}
				break;
			case VIEW:
				if (isFriend) {
					Intent infoIntent = new Intent(mActivity,
							ContactInfoActivity.class);
					infoIntent.putExtra("contactPhoneNumber",
							bean.getNormalizedPhoneNumber());
					mActivity.startActivity(infoIntent);
				} else {
					// For a non-friend the view item opens the insert-or-edit picker instead of
					// the info screen.
					addToExistContact();
				}
				break;
			case REMOVE:
				// Passing false adds the OK button that starts deletion; R.string.cancel labels
				// the button that only closes the prompt.
				displayDialogDeleteFromGroup(mActivity.getResources()
						.getString(R.string.delete)
						+ " \""
						+ bean.getDisplayName() + "\" ", false, R.string.cancel);
				break;
			case ADD_TO_ADMIN:
				// Uses the same owner flag that chose the label, so the action always matches the
				// text shown.
				if (owner) {
					RemoveFromAdmin();
				} else {
					AddToAdmin();
				}
				break;

			}
			// Runs after every branch; the follow-up prompts and progress dialogs are separate
			// dialogs, so they stay open.
			alertDialogStores.cancel();
		}

		/**
		 * Shows a progress dialog, then runs RemoveGroupOwner on the thread pool executor so it
		 * need not wait behind other AsyncTasks on the default serial executor.
		 */
		public void RemoveFromAdmin() {
			final ProgressDialog waitServerProgressDialog = ProgressDialog
					.show(mActivity,
							mActivity.getResources().getString(
									R.string.please_wait),
							mActivity.getResources().getString(
									R.string.please_wait), true);
			AsyncTask<Void, Boolean, Boolean> RemoveFromAdmin = new AsyncTask<Void, Boolean, Boolean>() {
				@Override
				protected Boolean doInBackground(Void... arg0) {

					boolean result = new RemoveGroupOwner(mActivity)
							.removeGroupOwner(groupId,
									bean.getNormalizedPhoneNumber());

					return result;

				}

				@Override
				protected void onPostExecute(Boolean result) {
					// onPostExecute runs on the UI thread, so the progress dialog can be dismissed
					// here; it is dismissed only while still showing.
					if (waitServerProgressDialog != null
							&& waitServerProgressDialog.isShowing()) {
						waitServerProgressDialog.dismiss();
					}
					// On success every list entry whose phone number matches ignoring case gets
					// member type 0, and the list is refreshed only when the host is a
					// PublicGroupInfoActivity.
					if (result == true) {
						if (mActivity instanceof PublicGroupInfoActivity) {
							for (int i = 0; i < PublicGroupInfoActivity.gruopMemberArray
									.size(); i++) {
								GroupMember member = PublicGroupInfoActivity.gruopMemberArray
										.get(i);
								if (bean.getNormalizedPhoneNumber()
										.equalsIgnoreCase(
												member.getMemberPhoneNumber())) {
									member.setMemberType(0);
									PublicGroupInfoActivity.gruopMemberArray
											.set(i, member);
								}
							}
							((PublicGroupInfoActivity) mActivity)
									.NotifyChange();
						}
					} else {
						Toast.makeText(
								mActivity,
								mActivity
										.getResources()
										.getString(
												R.string.failed_to_remove_admin),
								Toast.LENGTH_LONG).show();
					}
				}
			};
			RemoveFromAdmin.executeOnExecutor(
					AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
		}

		/**
		 * Mirrors RemoveFromAdmin but calls AddGroupOwner and sets matching members to type 1.
		 */
		public void AddToAdmin() {
			final ProgressDialog waitServerProgressDialog = ProgressDialog
					.show(mActivity,
							mActivity.getResources().getString(
									R.string.please_wait),
							mActivity.getResources().getString(
									R.string.please_wait), true);
			AsyncTask<Void, Boolean, Boolean> addGroupAdmin = new AsyncTask<Void, Boolean, Boolean>() {

				@Override
				protected Boolean doInBackground(Void... arg0) {

					boolean result = new AddGroupOwner(mActivity)
							.addGroupOwner(groupId,
									bean.getNormalizedPhoneNumber());

					return result;

				}

				@Override
				protected void onPostExecute(Boolean result) {
					if (waitServerProgressDialog != null
							&& waitServerProgressDialog.isShowing()) {
						waitServerProgressDialog.dismiss();
					}
					// Unlike RemoveFromAdmin, the refresh below casts mActivity directly, so this
					// path expects a PublicGroupInfoActivity host.
					if (result == true) {
						for (int i = 0; i < PublicGroupInfoActivity.gruopMemberArray
								.size(); i++) {
							GroupMember member = PublicGroupInfoActivity.gruopMemberArray
									.get(i);
							if (bean.getNormalizedPhoneNumber()
									.equalsIgnoreCase(
											member.getMemberPhoneNumber())) {
								member.setMemberType(1);
								PublicGroupInfoActivity.gruopMemberArray.set(i,
										member);
							}
						}
						((PublicGroupInfoActivity) mActivity).NotifyChange();
					} else {
						Toast.makeText(
								mActivity,
								mActivity
										.getResources()
										.getString(
												R.string.failed_to_add_admin),
								Toast.LENGTH_LONG).show();
					}
				}
			};
			addGroupAdmin.executeOnExecutor(
					AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
		}

		/**
		 * Confirmation prompt for removal; callId labels the button that just cancels it.
		 */
		public void displayDialogDeleteFromGroup(String msg, boolean ok,
				int callId) {
			AlertDialog.Builder alertDialog = new AlertDialog.Builder(mActivity);
			alertDialog.setMessage(msg);
			alertDialog.setCancelable(true);
			if (ok == false) {
				alertDialog.setPositiveButton(
						mActivity.getResources().getString(R.string.ok),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								// Deletion starts on a background task, so the refresh on the next
								// statement runs before the server answers; the list changes again
								// in that task's onPostExecute.
								deleteGroupBroadcastContact();
								((PublicGroupInfoActivity) mActivity)
										.NotifyChange();
							}
						});
			}

			alertDialog.setNegativeButton(
					mActivity.getResources().getString(callId),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {

							dialog.cancel();
						}
					});

			alertDialog.show();
		}

		/**
		 * Starts the server request and returns deleteContactResult at once; the task sets that
		 * field only later, so the value returned comes from an earlier call, false on the first.
		 */
		private boolean deleteGroupBroadcastContact() {
			final ProgressDialog waitServerProgressDialog = ProgressDialog
					.show(mActivity,
							mActivity.getResources().getString(
									R.string.please_wait),
							mActivity.getResources().getString(
									R.string.please_wait), true);
			AsyncTask<Void, Boolean, Boolean> deleteContactAsync = new AsyncTask<Void, Boolean, Boolean>() {
				@Override
				protected Boolean doInBackground(Void... arg0) {
					return new DeleteGroupContactRequest(mActivity)
							.sendDeleteContactToServer(groupId,
									bean.getNormalizedPhoneNumber());
				}

				@Override
				protected void onPostExecute(Boolean result) {
					if (waitServerProgressDialog != null
							&& waitServerProgressDialog.isShowing()) {
						waitServerProgressDialog.dismiss();
					}
					// On success the activity is told to refresh, then entries matching the
					// member's phone number ignoring case are removed from the shared static list.
					if (result == true) {
						if (mActivity instanceof PublicGroupInfoActivity) {
							((PublicGroupInfoActivity) mActivity)
									.NotifyChange();
							for (int i = 0; i < PublicGroupInfoActivity.gruopMemberArray
									.size(); i++) {
								GroupMember currentBean = PublicGroupInfoActivity.gruopMemberArray
										.get(i);
								if (bean.getNormalizedPhoneNumber()
										.equalsIgnoreCase(
												currentBean.getMemberPhoneNumber())) {
									PublicGroupInfoActivity.gruopMemberArray
											.remove(i);
								}
							}
						}
						deleteContactResult = true;
					} else if (result == false) {

						Toast.makeText(
								mActivity,
								mActivity
										.getResources()
										.getString(
												R.string.failed_to_delete_group),
								Toast.LENGTH_LONG).show();
					}
				}
			};
			deleteContactAsync.executeOnExecutor(
					AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
			return deleteContactResult;
		}

		/**
		 * ACTION_INSERT_OR_EDIT lets the user pick an existing contact or start a new one, with
		 * the member's phone number prefilled.
		 */
		private void addToExistContact() {
			// Creates a new Intent to insert or edit a contact

			Intent editIntent = new Intent(Intent.ACTION_INSERT_OR_EDIT,
					ContactsContract.Contacts.CONTENT_URI);

			// setType clears the data URI given to the constructor, so the intent is resolved by
			// this MIME type alone.
			editIntent.setType(ContactsContract.Contacts.CONTENT_ITEM_TYPE);
			Log.i("editIntent", "editIntent");

			editIntent
					.putExtra(ContactsContract.Intents.Insert.PHONE, bean.getNormalizedPhoneNumber());

			mActivity.startActivity(editIntent);

		}

	}

}
