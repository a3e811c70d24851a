/*
 * Builds and shows an options dialog for one member of a group-info screen, then carries out the
 * action the user picks. The constructor chooses which of up to four items to list from isFriend,
 * IAmOwner, owner and userClass, wraps them in ContactDialogModel entries, and shows them through
 * ArrayAdapterItem in an AlertDialog kept in alertDialogStores. ArrayAdapterItem stores each
 * item's action code as its row's tag, and OnItemClickListenerListViewItem reads that tag back to
 * open a chat, the contact screen or the contacts app, or to confirm a removal or change admin
 * status. Server calls run in AsyncTasks that update GroupMembersDAO or BroadcastMembersDAO and
 * refresh the GroupInfoActivity on success.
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
import com.brarobex.chat.GroupInfoActivity;
import com.controller.NotificationsProcess;
import com.dao.BroadcastMembersDAO;
import com.dao.ChatRoomDAO;
import com.dao.GroupMembersDAO;
import com.model.CachedContactsBean;
import com.util.serverconnections.group.AddGroupOwner;
import com.util.serverconnections.group.DeleteBroadcastContactRequest;
import com.util.serverconnections.group.DeleteGroupContactRequest;
import com.util.serverconnections.group.RemoveGroupOwner;

public class ChatInfoContactDialog {
    private Activity mActivity;
    private CachedContactsBean bean;

    /**
     * When true, codes 0 and 1 mean message and view; when false they mean adding the number to a
     * new or an existing phone contact.
     */
    boolean isFriend;
    /**
     * If owner is true, slot 3 reads "remove … from admin" and code 3 calls RemoveFromAdmin; if
     * false, it reads "add … to admin" and calls AddToAdmin. IAmOwner lets the current user remove
     * members and change admins.
     */
    boolean owner, IAmOwner;
    /**
     * Action codes stored as row tags and switched on in onItemClick; each equals the array slot
     * its item is placed in.
     */
    private static final int MESSAGE = 0;
    private static final int VIEW = 1;
    private static final int REMOVE = 2;
    private static final int ADD_TO_ADMIN = 3;
    /**
     *  switch-case symbol
     */
    private static final int ADD_TO_CONTACT = 0;
    /**
     * These share the values 0 and 1 with MESSAGE and VIEW, so onItemClick tells them apart by
     * isFriend, not by the code.
     */
    private static final int ADD_TO_EXIST_CONTACT = 1;
    private String groupId;
    /**
     * The options dialog returned by show() at the end of the constructor; every item click
     * cancels it.
     */
    AlertDialog alertDialogStores;
    /**
     * Sets how many items appear and, in deleteGroupBroadcastContact, whether the group request
     * and table (1 or 3) or the broadcast ones are used; 0 shows only two items.
     */
    private int userClass;
    private GroupInfoActivity.MyCursorAdapter myCursorAdapter;

    /**
     * Builds the item list, inflates the layout and shows the dialog at once, so constructing this
     * object is all a caller does to display it.
     */
    public ChatInfoContactDialog(Activity activity,
                                 CachedContactsBean contactsBean, boolean owner,
                                 boolean IAmOwner, String groupId,
                                 GroupInfoActivity.MyCursorAdapter myCursorAdapter,
                                 int userClass, boolean isFriend) {
        mActivity = activity;
        bean = contactsBean;
        this.groupId = groupId;
        this.myCursorAdapter = myCursorAdapter;
        this.userClass = userClass;
        this.isFriend = isFriend;
        this.owner = owner;
        this.IAmOwner = IAmOwner;
        ContactDialogModel[] arrayOfContactDialogModel;
        // userClass 0 lists only message and view, whatever isFriend or IAmOwner say.
        if (userClass == 0) {
            arrayOfContactDialogModel = new ContactDialogModel[]{
                    new ContactDialogModel(MESSAGE, activity.getResources()
                            .getString(R.string.message)
                            + " "
                            + bean.getDisplayName()),
                    new ContactDialogModel(VIEW, activity.getResources()
                            .getString(R.string.view)
                            + " "
                            + bean.getDisplayName())};
        } else {
            // The array length must match exactly the slots filled below, because the adapter
            // reads every index; e.g. a friend, not owner, with userClass 2 gets 3 slots: message,
            // view, remove.
            int j;
            if (isFriend) {
                if (IAmOwner) {
                    // An owner gets a fourth slot only when userClass is 1 or 3, the classes
                    // that fill slot 3.
                    arrayOfContactDialogModel = new ContactDialogModel[(userClass == 1 || userClass == 3) ? 4 : 3];
                } else {
                    // A non-owner can still remove members when userClass is 2, so that case needs
                    // a third slot.
                    if (userClass == 2) {
                        j = 3;
                    } else {
                        j = 2;
                    }
                    arrayOfContactDialogModel = new ContactDialogModel[j];
                }
            } else {
                // Non-friends get 2 slots unless the user is an owner or userClass is 2, which
                // adds the remove slot; e.g. IAmOwner with userClass 3 gives 3, as slot 3 is
                // filled here only for userClass 1.
                if (!IAmOwner && userClass != 2) {
                    j = 2;
                } else {
                    // A fourth slot is made only for an owner with userClass 1, the case that
                    // fills slot 3.
                    j = (IAmOwner && userClass == 1) ? 4 : 3;
                }
                arrayOfContactDialogModel = new ContactDialogModel[j];
            }

            // Slots are filled in code order, so each item's index equals its action code.
            if (isFriend) {
                arrayOfContactDialogModel[0] = new ContactDialogModel(MESSAGE,
                        activity.getResources().getString(R.string.message)
                                + " " + bean.getDisplayName());
                arrayOfContactDialogModel[1] = new ContactDialogModel(VIEW,
                        activity.getResources().getString(R.string.view) + " "
                                + bean.getDisplayName());
                // Removal is offered to owners, or to anyone when userClass is 2.
                if (IAmOwner || userClass == 2) {
                    arrayOfContactDialogModel[2] = new ContactDialogModel(
                            REMOVE,
                            activity.getResources().getString(R.string.remove)
                                    + " " + bean.getDisplayName());
                    if (userClass == 1 || userClass == 3) {
                        if (IAmOwner) {
                            // onItemClick checks the same owner flag, so the label chosen here and
                            // the action run on click stay in step.
                            if (owner) {
                                arrayOfContactDialogModel[3] = new ContactDialogModel(
                                        ADD_TO_ADMIN, activity.getResources()
                                        .getString(R.string.remove)
                                        + " "
                                        + bean.getDisplayName()
                                        + " "
                                        + activity.getResources().getString(
                                        R.string.from_admin));
                            } else {
                                arrayOfContactDialogModel[3] = new ContactDialogModel(
                                        ADD_TO_ADMIN, activity.getResources()
                                        .getString(R.string.add)
                                        + " "
                                        + bean.getDisplayName()
                                        + " "
                                        + activity.getResources().getString(
                                        R.string.to_admin));
                            }
                        }
                    }
                }
            } else {
                // Non-friend labels are fixed English text rather than string resources.
                arrayOfContactDialogModel[0] = new ContactDialogModel(ADD_TO_CONTACT, "Add to contacts");
                arrayOfContactDialogModel[1] = new ContactDialogModel(ADD_TO_EXIST_CONTACT, "Add to existing contact");
                if (IAmOwner || userClass == 2) {
                    arrayOfContactDialogModel[2] = new ContactDialogModel(
                            REMOVE,
                            "Remove" + " " + bean.getDisplayName());
                    // Unlike the friend branch, only userClass 1 gets the admin slot here, which
                    // matches the array size chosen above.
                    if (userClass == 1) {
                        if (IAmOwner) {
                            if (owner) {
                                arrayOfContactDialogModel[3] = new ContactDialogModel(
                                        ADD_TO_ADMIN, activity.getResources()
                                        .getString(R.string.remove)
                                        + " "
                                        + bean.getDisplayName()
                                        + " "
                                        + activity.getResources().getString(
                                        R.string.from_admin));
                            } else {
                                arrayOfContactDialogModel[3] = new ContactDialogModel(
                                        ADD_TO_ADMIN, activity.getResources()
                                        .getString(R.string.add)
                                        + " "
                                        + bean.getDisplayName()
                                        + " "
                                        + activity.getResources().getString(
                                        R.string.to_admin));
                            }
                        }
                    }
                }
            }
        }
        LayoutInflater localLayoutInflater = mActivity.getLayoutInflater();
        // Inflated with no parent because AlertDialog.Builder.setView attaches it to the dialog.
        View localView = localLayoutInflater.inflate(R.layout.chat_info_contact_dialog, null);
        ListView localListView = (ListView) localView.findViewById(R.id.listViewChatInfo);
        ArrayAdapterItem localArrayAdapterItem = new ArrayAdapterItem(activity, R.layout.chat_info_list_row_item_dialog, arrayOfContactDialogModel);
        localListView.setAdapter(localArrayAdapterItem);
        localListView.setOnItemClickListener(new OnItemClickListenerListViewItem());
        AlertDialog.Builder localBuilder = new AlertDialog.Builder(mActivity).setView(localView);
        // show() builds and displays the dialog; the returned instance is kept so the click
        // listener can close it.
        this.alertDialogStores = localBuilder.show();
    }


    /**
     * Shows a message with an optional free-call button, which only shows a toast, and a negative
     * button labelled by the negativeButton string resource that calls the contact's normalized
     * number.
     */
    public void displayDialog(String message, boolean hideFreeCall, int negativeButton) {
        AlertDialog.Builder dialog = new AlertDialog.Builder(mActivity);
        dialog.setMessage(message);
        dialog.setCancelable(true);

        if (!hideFreeCall) {
            dialog.setPositiveButton(
                    mActivity.getResources().getString(R.string.freeCall),
                    new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            Toast.makeText(mActivity, "Free Call", Toast.LENGTH_SHORT).show();
                        }
                    });
        }
        dialog.setNegativeButton(mActivity.getResources().getString(negativeButton),
                            new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // ACTION_CALL places the call directly instead of opening the
                                    // dialer, which needs the CALL_PHONE permission.
                                    Intent intent = new Intent(Intent.ACTION_CALL);
                                    String PhoneNumber = bean.getNormalizedPhoneNumber();
                                    intent.setData(Uri.parse("tel:" + PhoneNumber));
                                    mActivity.startActivity(intent);
                                    dialog.cancel();
                                }
                            });
                    dialog.show();
    }


    public class OnItemClickListenerListViewItem implements AdapterView.OnItemClickListener {
        /**
         * Set true only by deleteGroupBroadcastContact's onPostExecute after the server confirms a
         * delete.
         */
        boolean deleteContactResult = false;

        public OnItemClickListenerListViewItem() {
        }


        /**
         * Picks the action from the tag set in ArrayAdapterItem.getView rather than from the
         * clicked position.
         */
        public void onItemClick(AdapterView<?> paramAdapterView, View paramView,int paramInt, long paramLong) {
            Context localContext = paramView.getContext();
            TextView localTextView1 = (TextView) paramView.findViewById(R.id.textViewItem);
            String str1 = localTextView1.getText().toString();
            TextView localTextView2 = (TextView) paramView.findViewById(R.id.textViewItem);
            // The tag holds the Integer itemId; toString and then Integer.valueOf turn it back
            // into the code, so a row with no tag would throw here.
            String str2 = localTextView2.getTag().toString();
            switch (Integer.valueOf(str2).intValue()) {
                // Code 0 is MESSAGE for friends and ADD_TO_CONTACT otherwise; the latter opens the
                // contacts app's new raw contact screen with the phone number prefilled.
                case 0:
                    Intent localIntent1;
                    if (isFriend) {
                        localIntent1 = new Intent(mActivity, ChatActivity.class);
                        localIntent1.putExtra("contactPhoneNumber", bean.getNormalizedPhoneNumber());
                        mActivity.startActivity(localIntent1);
                    } else {
                        localIntent1 = new Intent(Intent.ACTION_INSERT);
                        localIntent1.setType("vnd.android.cursor.dir/raw_contact");
                        localIntent1.putExtra("phone", bean.getNormalizedPhoneNumber());
                        mActivity.startActivity(localIntent1);
                    }
                    break;
                // Code 1 is VIEW for friends and ADD_TO_EXIST_CONTACT otherwise.
                case 1:
                    if (isFriend) {
                        Intent localIntent2 = new Intent(mActivity, ContactInfoActivity.class);
                        localIntent2.putExtra("contactPhoneNumber", bean.getNormalizedPhoneNumber());
                        mActivity.startActivity(localIntent2);
                    } else {
                        addToExistContact();
                    }
                    break;
                // This only asks for confirmation; the delete starts from that dialog's OK button.
                case 2:
                    String str3 = mActivity.getResources().getString(R.string.delete);
                    displayDialogDeleteFromGroup(str3 + " \"" + bean.getDisplayName() + "\" ", false, R.string.cancel);
                    break;
                // The owner flag fixed at construction decides which way the admin state is
                // toggled.
                case 3:
                    if (owner)
                        RemoveFromAdmin();
                    else
                        AddToAdmin();
                    break;
                default:
                    break;

            }
            // Runs after every branch, so the options dialog closes whichever action was chosen.
            alertDialogStores.cancel();
        }
        /**
         * Shows an indeterminate progress dialog, asks the server through RemoveGroupOwner off the
         * UI thread, then on the UI thread dismisses the progress and either writes 0 as the
         * member's owner value and refreshes GroupInfoActivity, or shows a failure toast.
         */
        public void RemoveFromAdmin() {

        final ProgressDialog waitServerProgressDialog = ProgressDialog.show(mActivity, mActivity.getResources().getString(R.string.please_wait), mActivity.getResources().getString(R.string.please_wait), true);
        // THREAD_POOL_EXECUTOR lets this task run alongside other AsyncTasks instead of queuing
        // behind them.
        new AsyncTask<Void, Boolean, Boolean>() {
            @Override
            protected Boolean doInBackground(Void... params) {
                RemoveGroupOwner removeGroupOwner = new RemoveGroupOwner(mActivity);
                boolean result = removeGroupOwner.removeGroupOwner(groupId, bean.getNormalizedPhoneNumber());
                return result;
            }
            @Override
            protected void onPostExecute(Boolean result) {
                // The isShowing check skips dismiss when the progress dialog is no longer visible.
                if (waitServerProgressDialog != null && waitServerProgressDialog.isShowing())
                    waitServerProgressDialog.dismiss();
                // The local table changes only after the server call returns true; a false result
                // leaves it as it was.
                if (result) {
                    GroupMembersDAO.updateGroupMemberOwner(groupId, bean.getNormalizedPhoneNumber(), 0, mActivity);

                    if (mActivity instanceof GroupInfoActivity) {
                        ((GroupInfoActivity) mActivity).NotifyChange();
                    }

                } else {
                    Toast.makeText(
                            mActivity,
                            mActivity.getResources().getString(R.string.failed_to_remove_admin),
                            Toast.LENGTH_LONG).show();
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }
        /**
         * Follows the same flow as RemoveFromAdmin but with AddGroupOwner, writing 1 as the owner
         * value; when hosted by GroupInfoActivity it also stores a chat-room entry whose text is
         * the display name followed by the promote_admin string.
         */
        public void AddToAdmin() {
        final ProgressDialog waitServerProgressDialog = ProgressDialog.show(mActivity, mActivity.getResources().getString(R.string.please_wait), mActivity.getResources().getString(R.string.please_wait), true);
        new AsyncTask<Void, Boolean, Boolean>() {
            @Override
            protected Boolean doInBackground(Void... params){
                AddGroupOwner addGroupOwner = new AddGroupOwner(mActivity);
                boolean result = addGroupOwner.addGroupOwner(groupId, bean.getNormalizedPhoneNumber());
                return result;
            }

            @Override
            protected void onPostExecute(Boolean result) {
                if (waitServerProgressDialog != null && waitServerProgressDialog.isShowing())
                    waitServerProgressDialog.dismiss();
                if (result) {
                    GroupMembersDAO.updateGroupMemberOwner(groupId, bean.getNormalizedPhoneNumber(), 1, mActivity);

                    if (mActivity instanceof GroupInfoActivity) {
                        ((GroupInfoActivity) mActivity).NotifyChange();
                        ChatRoomDAO.addChatRoom(
                                NotificationsProcess.getchatRoomBeanContactMessage(
                                        mActivity,
                                        groupId,
                                        bean.getDisplayName() + " " + mActivity.getResources().getString(R.string.promote_admin)),
                                mActivity, 2, false, null);
                    }
                } else {
                    Toast.makeText(
                            mActivity,
                            mActivity.getResources().getString(R.string.failed_to_add_admin),
                            Toast.LENGTH_LONG).show();
                }
            }

        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }



        /**
         * Confirms a member removal: OK starts deleteGroupBroadcastContact, and the negative
         * button, labelled by the negativeButton resource, just closes the dialog.
         */
        public void displayDialogDeleteFromGroup(String message, boolean hideOK,
                                                 int negativeButton) {
            AlertDialog.Builder dialog = new AlertDialog.Builder(mActivity);
            dialog.setMessage(message);
            dialog.setCancelable(true);
            if (!hideOK) {
                dialog.setPositiveButton(mActivity.getResources().getString(R.string.ok),
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                // This only starts a background task, so the NotifyChange that
                                // follows runs before the delete ends; that cast needs mActivity
                                // to be a GroupInfoActivity.
                                deleteGroupBroadcastContact();
                                ((GroupInfoActivity) mActivity).NotifyChange();
                            }
                        });
            }
            dialog.setNegativeButton(mActivity.getResources().getString(negativeButton),
                    new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.cancel();
                        }
                    });
            dialog.show();
        }

        /**
         * Sends the removal off the UI thread, using the group request for userClass 1 or 3 and
         * the broadcast request otherwise, then on success deletes the member from the matching
         * local table and refreshes the screen.
         */
        private boolean deleteGroupBroadcastContact() {
            final ProgressDialog waitServerProgressDialog = ProgressDialog.show(
                    mActivity,
                    mActivity.getResources().getString(R.string.please_wait),
                    mActivity.getResources().getString(R.string.please_wait), true);
            new AsyncTask<Void, Boolean, Boolean>() {
                @Override
                protected Boolean doInBackground(Void... params) {
                    // The request chosen here and the table chosen in onPostExecute test the same
                    // userClass values, so the server and local data stay aligned.
                    if (userClass == 1 || userClass == 3) {
                        DeleteGroupContactRequest deleteGroupContactRequest = new DeleteGroupContactRequest(
                                mActivity);
                        return deleteGroupContactRequest
                                .sendDeleteContactToServer(groupId,
                                        bean.getNormalizedPhoneNumber());
                    } else {
                        DeleteBroadcastContactRequest deleteBroadcastContactRequest = new DeleteBroadcastContactRequest(
                                mActivity);
                        return deleteBroadcastContactRequest.deleteContact(groupId,
                                bean.getNormalizedPhoneNumber());
                    }
                }

                @Override
                protected void onPostExecute(Boolean result) {
                    if (waitServerProgressDialog != null
                            && waitServerProgressDialog.isShowing())
                        waitServerProgressDialog.dismiss();
                    if (result) {
                        if (userClass == 1 || userClass == 3) {
                            GroupMembersDAO.deleteMember(groupId,
                                    bean.getNormalizedPhoneNumber(), mActivity);
                        } else {
                            BroadcastMembersDAO.deleteMember(groupId,
                                    bean.getNormalizedPhoneNumber(), mActivity);
                        }

                        if (mActivity instanceof GroupInfoActivity) {
                            ((GroupInfoActivity) mActivity).NotifyChange();

                        }
                        deleteContactResult = true;
                    } else {
                        Toast.makeText(
                                mActivity,
                                mActivity.getResources().getString(
                                        R.string.failed_to_delete_group),
                                Toast.LENGTH_LONG).show();
                    }
                }
            }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            return deleteContactResult;
        }

        /**
         * Opens the contacts app's insert-or-edit flow with the phone number prefilled, so the
         * number can be added to an existing contact.
         */
        private void addToExistContact() {
            Intent editIntent = new Intent(Intent.ACTION_INSERT_OR_EDIT, ContactsContract.Contacts.CONTENT_URI);
            editIntent.setType(ContactsContract.Contacts.CONTENT_ITEM_TYPE);
            Log.i("editIntent", "editIntent");
            editIntent.putExtra(ContactsContract.Intents.Insert.PHONE, bean.getNormalizedPhoneNumber());
            mActivity.startActivity(editIntent);
        }
    }

    /**
     * Renders each ContactDialogModel as a row whose TextView shows the label and carries the
     * action code as its tag.
     */
    private class ArrayAdapterItem extends ArrayAdapter<ChatInfoContactDialog.ContactDialogModel> {
        int layoutResourceId;
        Context mContext;
        ChatInfoContactDialog.ContactDialogModel[] data = null;

        public ArrayAdapterItem(Context context, int layoutResourceId,
                                ChatInfoContactDialog.ContactDialogModel[] data) {
            super(context, layoutResourceId, data);
            this.layoutResourceId = layoutResourceId;
            mContext = context;
            this.data = data;
        }

        @Override
        public View getView(int position, View converView, ViewGroup parent) {
            // Reuses a recycled row when one is given and inflates only when none exists; the
            // label and tag are set every time, so a reused row shows the right item.
            View row = converView;
            if (row == null) {
                // Casting mContext to Activity requires an Activity context, which the enclosing
                // constructor passes.
                LayoutInflater inflater = ((Activity) mContext)
                        .getLayoutInflater();
                row = inflater.inflate(layoutResourceId, parent, false);
            }
            ContactDialogModel contactDialogItem = data[position];
            TextView textViewItem = (TextView) row
                    .findViewById(R.id.textViewItem);
            textViewItem.setText(contactDialogItem.itemName);
            textViewItem.setTag(contactDialogItem.itemId);
            return row;
        }
    }

    /**
     * Holds data of listView item.
     */
    private class ContactDialogModel {
        /**
         * One of the action codes; getView stores it as the row tag that onItemClick switches on.
         */
        public int itemId;
        public String itemName;

        public ContactDialogModel(int itemId, String itemName) {
            this.itemId = itemId;
            this.itemName = itemName;
        }
    }
}
