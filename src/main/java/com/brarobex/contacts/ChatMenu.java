/*
 * Turns option-menu selections on a chat screen into actions on one conversation, identified by
 * contactId. ProcessMenuItemClicked routes on contactClass to one of three handlers, which share
 * the dialog, database and request helpers below. Most actions open a dialog first and do their
 * work in its button callback, while server-backed actions (blocking, leaving a group, deleting a
 * broadcast) run through request objects whose PostExecute callbacks fire later. Results go back
 * to the screen through ChatMenuDelegate, set with setDelegate. Mute choices become database rows
 * plus an AlarmManager broadcast scheduled for the end of the mute period.
 */
package com.brarobex.contacts;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.v4.app.FragmentActivity;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.RadioButton;
import android.widget.Toast;

import com.As7ab.R;
import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.brarobex.MuteNotificationReceiver;
import com.brarobex.chat.ChatActivity;
import com.brarobex.chat.ChatFragment;
import com.brarobex.chat.ContactInfoActivity;
import com.brarobex.chat.GroupInfoActivity;
import com.brarobex.chat.PublicGroupInfoActivity;
import com.dao.AnasSQLiteHelper;
import com.dao.CachedContactsDAO;
import com.dao.ChatRoomDAO;
import com.dao.ChatRoomInformationDAO;
import com.dao.ContactNotificationDAO;
import com.dao.GroupMembersDAO;
import com.model.CachedContactsBean;
import com.model.ChatRoomInformationBean;
import com.model.ContactNotification;
import com.model.GroupMember;
import com.util.MessageParser;
import com.util.MyApp;
import com.util.PresistanceStore;
import com.util.ProfileImageUtil;
import com.util.serverconnections.BlockContact;
import com.util.serverconnections.group.DeleteBroadcastRequest;
import com.util.serverconnections.group.DeleteGroupContactRequest;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * One instance serves one conversation; the constructor only stores its arguments, so every
 * database value is read fresh when a menu item is handled.
 */
public class ChatMenu
{
    /**
     * Context for every dialog, database lookup, intent and alarm created here.
     */
    public Activity activity;
    /**
     * contactClass picks the menu handler: 0 is a contact, 1 or 3 a group, 2 a broadcast, and any
     * other value makes menu clicks do nothing. contactType matters only in DeleteConversation,
     * where 3 also removes the cached contact row.
     */
    public int contactClass, contactType;
    /**
     * Stored by the constructor; the block menu entry instead decides from the cached contact's
     * isBlocked flag read at click time.
     */
    int blockStatus;
    /**
     * Single key for the conversation: sent as the phone number to the contact screen and block
     * requests, as the group id to info screens and delete requests, and as the room id for
     * chat-room tables and mute rows.
     */
    public String contactId;
    /**
     * Shown in confirmation messages and the email subject, and passed to the group and broadcast
     * delete requests.
     */
    String displayName;
    /**
     * Static, so all instances share it; each constructor writes the same relative name, which
     * getChatTextAsFile appends to the receive folder path.
     */
    public static String fileName;
    
    /**
     * Several callbacks skip it when null, but ClearConversation and the block and unblock
     * callbacks call it directly, so those paths need it set.
     */
    private ChatMenuDelegate delegate;

    public ChatMenu(Activity activity, String contactId, int contactClass, int contactType, int blockStatus,
            String displayName)
    {
        this.activity = activity;
        this.contactClass = contactClass;
        this.contactType = contactType;
        this.contactId = contactId;
        this.blockStatus = blockStatus;
        this.displayName = displayName;
        fileName = "/email_conversation_anas_chat_123789034.txt";
    }

    public void setDelegate(ChatMenuDelegate delegate)
    {
        this.delegate = delegate;
    }

    /**
     * Entry point from the screen's menu callback. Class 3 takes the same handler as class 1, so
     * both kinds of group share every group action.
     */
    public void ProcessMenuItemClicked(MenuItem item)
    {
        switch (contactClass)
        {
            /** Contact */
            case 0:
                processContactMenu(item);
                break;
            /** Group */
            case 1:
            case 3:
                processGroupMenu(item);
                break;
            /** Broadcast */
            case 2:
                processBroadcastMenu(item);
                break;
            }

    }

    /**
     * Handles the one-to-one chat menu; ids not listed do nothing. The block entry toggles: a
     * cached row whose isBlocked is false leads to the confirm-and-block path, true leads to an
     * immediate unblock, and no cached row leads to nothing.
     */
    public void processContactMenu(MenuItem item)
    {
        switch (item.getItemId())
        {
            case R.id.emailConversation:
                EmailConversation();
                break;
            case R.id.clearConversation:
                ClearConversation();
                break;
            case R.id.deleteConversation:
                DeleteConversation();
                break;
            case R.id.viewContact:
                ViewContactInfo();
                break;
            case R.id.contactBlock:
                CachedContactsBean cachedContact = CachedContactsDAO.getCachedContactByNormailizedPhone(contactId,
                        AnasSQLiteHelper.getAnasSql(activity));
                if (cachedContact == null) return;
                if (!cachedContact.isBlocked())
                {
                    BlockContact(item);
                }
                else
                {
                    UnBlockContact(item);
                }
                break;
            case R.id.search:
                SearchConversation();
                break;
            case R.id.muteNotification:
                muteNotification();
                break;
            // Stars are reset in the database first, then the delegate is told so the visible list
            // can refresh; the group menu performs only the database reset.
            case R.id.uninstall_all:
                ChatRoomDAO.ResetAllStarMessage(activity);
                resetStarAll();
                break;
            }
    }

    /**
     * Same ids as the contact menu, but delete leaves or removes the group and view opens a group
     * info screen; there is no block entry.
     */
    void processGroupMenu(MenuItem item)
    {
        switch (item.getItemId())
        {
            case R.id.emailConversation:
                EmailConversation();
                break;
            case R.id.clearConversation:
                ClearConversation();
                break;
            case R.id.deleteConversation:
                DeleteGroup();
                break;
            case R.id.viewContact:
                ViewGroupInfo();
                break;
            case R.id.search:
                SearchConversation();
                break;
            case R.id.muteNotification:
                muteNotification();
                break;
            case R.id.uninstall_all:
                ChatRoomDAO.ResetAllStarMessage(activity);
                break;
            }
    }

    /**
     * Broadcast lists have no block or star-reset entry; delete goes straight to the server, and
     * the delegate hears about it only after the server reports success.
     */
    void processBroadcastMenu(MenuItem item)
    {
        switch (item.getItemId())
        {
            case R.id.emailConversation:
                EmailConversation();
                break;
            case R.id.clearConversation:
                ClearConversation();
                break;
            case R.id.deleteConversation:
                DeleteBroadcastFromServer();
                break;
            case R.id.viewContact:
                ViewBroadcastInfo();
                break;
            case R.id.search:
                SearchConversation();
                break;
            case R.id.muteNotification:
                muteNotification();
                break;
            }
    }

    /**
     * Forwards to the delegate only; the database reset happens in the caller before this runs.
     */
    public void resetStarAll()
    {
        if (delegate != null) delegate.resetStarAll();
    }

    /**
     * Works as a toggle keyed on whether a mute row exists for contactId. With a row, the row is
     * deleted at once (unmute); with none, the mute dialog is shown and a row is written only when
     * OK is pressed.
     */
    public void muteNotification()
    {
        ContactNotification contactNotification = ContactNotificationDAO.getContactNotificationByContactId(contactId,
                AnasSQLiteHelper.getAnasSql(activity));
        if (contactNotification == null)
        {
            new MaterialDialog.Builder(activity)
                    .title("Mute Notification for ...")
                    .customView(R.layout.dialog_mute_notification, false)
                    .positiveText("OK")
                    .negativeText("Cancel")
                    .onPositive(new MaterialDialog.SingleButtonCallback()
                    {
                        @Override
                        public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which)
                        {
                            dialog.dismiss();
                            View materialDialogCustomView = dialog.getCustomView();
                            CheckBox cbShowNotification = (CheckBox) materialDialogCustomView
                                    .findViewById(R.id.mute_notification_cb_show_notifications);
                            RadioButton rbEightHours = (RadioButton) materialDialogCustomView
                                    .findViewById(R.id.mute_notification_rb_eight_hours);
                            RadioButton rboneWeek = (RadioButton) materialDialogCustomView
                                    .findViewById(R.id.mute_notification_rb_one_week);
                            RadioButton rbOneYear = (RadioButton) materialDialogCustomView
                                    .findViewById(R.id.mute_notification_rb_one_year);

                            ContactNotification contactNotificaitn = new ContactNotification();
                            contactNotificaitn.setContactId(contactId);
                            // The show-notification checkbox is stored as 1 or 0 rather than a
                            // boolean.
                            contactNotificaitn.setShowNotification(cbShowNotification.isChecked() ? 1 : 0);
                            // The start time is stored as text in the device's default locale,
                            // with the month written as a locale abbreviation between year and
                            // day.
                            SimpleDateFormat format = new SimpleDateFormat("yyyy-MMM-dd HH:mm:ss");
                            String date = format.format(Calendar.getInstance().getTime());
                            contactNotificaitn.setStartDate(date);
                            // The checked radio button decides the period, and the stored mute
                            // time is that button's visible label, so it follows the layout's text
                            // and language. If none is checked, the row is saved with no mute time
                            // and no alarm is set.
                            if (rbEightHours.isChecked())
                            {
                                contactNotificaitn.setMuteTime(rbEightHours.getText().toString());
                                // 8 * 60 * 60 * 1000 = 28,800,000 ms, so the alarm is set eight
                                // hours from now.
                                startAlarm(contactId, System.currentTimeMillis() + (8 * 60 * 60 * 1000));
                            }
                            else if (rboneWeek.isChecked())
                            {
                                contactNotificaitn.setMuteTime(rboneWeek.getText().toString());
                                // 24 * 7 * 60 * 60 * 1000 = 604,800,000 ms, one week; the product
                                // is computed in int but stays below Integer.MAX_VALUE
                                // (2,147,483,647) before it is added to the long time.
                                startAlarm(contactId, System.currentTimeMillis() + (24 * 7 * 60 * 60 * 1000));
                            }
                            else if (rbOneYear.isChecked())
                            {
                                // A year is added through Calendar rather than as a fixed
                                // millisecond count, so leap years count correctly; with the
                                // default lenient calendar, 29 February rolls to 1 March of the
                                // next year.
                                Calendar dateOfAlarm = Calendar.getInstance();
                                dateOfAlarm.setTimeInMillis(System.currentTimeMillis());
                                dateOfAlarm.set(dateOfAlarm.YEAR, dateOfAlarm.get(dateOfAlarm.YEAR) + 1);
                                contactNotificaitn.setMuteTime(rbOneYear.getText().toString());
                                startAlarm(contactId, dateOfAlarm.getTimeInMillis());
                            }

                            // A plain insert is enough because this branch only runs when no row
                            // for contactId was found.
                            ContactNotificationDAO.insertContactNotification(contactNotificaitn,
                                    AnasSQLiteHelper.getAnasSql(activity));
                            // The delegate is told only after the row is written, so a refresh
                            // sees the new state.
                            if (delegate != null) delegate.muteNotification();
                        }
                    }).build().show();
        }
        else
        {
            // Unmute path: the row is removed without asking the user.
            ContactNotificationDAO.deleteContactNotification(contactId, AnasSQLiteHelper.getAnasSql(activity));
            if (delegate != null) delegate.muteNotification();
        }
    }

    /**
     * Bulk form of the mute dialog for a list of ids; one OK press applies the same choice to
     * every id. Unlike muteNotification it never unmutes, and each id's old row is deleted before
     * the new one is inserted, so a contact that is already muted gets the new settings. An empty
     * list writes nothing but still notifies the delegate.
     */
    public void muteContactsNotification(final ArrayList<String> contactIds)
    {
        new MaterialDialog.Builder(activity)
                .title("Mute Notification for ...")
                .customView(R.layout.dialog_mute_notification, false)
                .positiveText("OK")
                .negativeText("Cancel")
                .onPositive(new MaterialDialog.SingleButtonCallback()
                {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which)
                    {
                        dialog.dismiss();
                        View materialDialogCustomView = dialog.getCustomView();
                        CheckBox cbShowNotification = (CheckBox) materialDialogCustomView
                                .findViewById(R.id.mute_notification_cb_show_notifications);
                        RadioButton rbEightHours = (RadioButton) materialDialogCustomView
                                .findViewById(R.id.mute_notification_rb_eight_hours);
                        RadioButton rboneWeek = (RadioButton) materialDialogCustomView
                                .findViewById(R.id.mute_notification_rb_one_week);
                        RadioButton rbOneYear = (RadioButton) materialDialogCustomView
                                .findViewById(R.id.mute_notification_rb_one_year);
                        // The widgets are read once above and reused for every id, while the alarm
                        // time is recomputed per id from the current clock, so ids later in the
                        // list end a few milliseconds later.
                        for (int i = 0; i < contactIds.size(); i++)
                        {
                            ContactNotification contactNotificaitn = new ContactNotification();
                            contactNotificaitn.setContactId(contactIds.get(i));
                            contactNotificaitn.setShowNotification(cbShowNotification.isChecked() ? 1 : 0);
                            SimpleDateFormat format = new SimpleDateFormat("yyyy-MMM-dd HH:mm:ss");
                            String date = format.format(Calendar.getInstance().getTime());
                            contactNotificaitn.setStartDate(date);
                            if (rbEightHours.isChecked())
                            {
                                contactNotificaitn.setMuteTime(rbEightHours.getText().toString());
                                startAlarm(contactIds.get(i), System.currentTimeMillis() + (8 * 60 * 60 * 1000));
                            }
                            else if (rboneWeek.isChecked())
                            {
                                contactNotificaitn.setMuteTime(rboneWeek.getText().toString());
                                startAlarm(contactIds.get(i), System.currentTimeMillis() + (24 * 7 * 60 * 60 * 1000));
                            }
                            else if (rbOneYear.isChecked())
                            {
                                Calendar dateOfAlarm = Calendar.getInstance();
                                dateOfAlarm.setTimeInMillis(System.currentTimeMillis());
                                dateOfAlarm.set(dateOfAlarm.YEAR, dateOfAlarm.get(dateOfAlarm.YEAR) + 1);
                                contactNotificaitn.setMuteTime(rbOneYear.getText().toString());
                                startAlarm(contactIds.get(i), dateOfAlarm.getTimeInMillis());
                            }
                            // Deleting before inserting leaves one row per id from this call
                            // instead of adding a second one.
                            ContactNotificationDAO.deleteContactNotification(contactIds.get(i),
                                    AnasSQLiteHelper.getAnasSql(activity));
                            ContactNotificationDAO.insertContactNotification(contactNotificaitn,
                                    AnasSQLiteHelper.getAnasSql(activity));
                        }
                        // One delegate call covers the whole batch, after all rows are written.
                        if (delegate != null) delegate.muteNotification();
                    }
                }).build().show();
    }

    /**
     * Deletes the mute row for each id without a dialog and notifies the delegate once, even for
     * an empty list.
     */
    public void unMuteContactsNotification(ArrayList<String> contactIds)
    {
        for (int i = 0; i < contactIds.size(); i++)
        {
            ContactNotificationDAO.deleteContactNotification(contactIds.get(i), AnasSQLiteHelper.getAnasSql(activity));
        }
        if (delegate != null) delegate.muteNotification();
    }

    /**
     * Schedules a wake-up broadcast to MuteNotificationReceiver at the given wall-clock time,
     * carrying the id under the extra "contactId". RTC_WAKEUP counts in System.currentTimeMillis
     * time, the same clock every caller uses to compute timeOfAlarm.
     */
    public void startAlarm(String contactId, long timeOfAlarm)
    {
        Intent intent = new Intent(activity, MuteNotificationReceiver.class);
        intent.putExtra("contactId", contactId);
        // Each contact gets its own request code, so alarms for different contacts are kept apart,
        // and FLAG_UPDATE_CURRENT keeps the extras current when a contact's alarm is set again.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(activity, contactId.hashCode(), intent,
                PendingIntent.FLAG_UPDATE_CURRENT);
        AlarmManager alarmManager = (AlarmManager) activity.getSystemService(Context.ALARM_SERVICE);
        alarmManager.set(AlarmManager.RTC_WAKEUP, timeOfAlarm, pendingIntent);
    }

    /**
     * Chooses between local-only and server deletion from this user's membership row, looked up by
     * group id and the user's own international number. No row, or a status of 2, shows a
     * confirmation that only removes local data; any other status sends a request to the server,
     * and the delegate's DeleteConversation runs only after success.
     */
    void DeleteGroup()
    {
        PresistanceStore presistanceStore = new PresistanceStore(activity);

        GroupMember groupMember = GroupMembersDAO.getGroupMember(contactId,
                presistanceStore.getInternationalPhoneNumber(), activity);
        if (groupMember == null || groupMember.getStatus() == 2)
        {
            displayDialogDeleteGroup(activity.getResources().getString(R.string.delete) + " \"" + displayName + "\" "
                    + activity.getResources().getString(R.string.group));
        }
        else
        {
            DeleteGroupContactRequest deleteGroupContactRequest = new DeleteGroupContactRequest(activity);
            deleteGroupContactRequest.setDelegate(new DeleteGroupContactRequest.DeleteGroupContactDelegate()
            {
                @Override
                public void PostExecute(boolean isSuccessful)
                {
                    if (isSuccessful && delegate != null)
                    {
                        delegate.DeleteConversation();
                    }
                }
            });

            // Sends the user's own number and the group's display name along with the id.
            deleteGroupContactRequest.DeleteContact(activity, contactId,
                    presistanceStore.getInternationalPhoneNumber(), displayName);
        }

    }

    /**
     * Not cancelable by back press or outside tap, so the user must pick Delete or Cancel. Delete
     * removes the group through GroupInfoActivity's static helper and then tells the delegate.
     */
    public void displayDialogDeleteGroup(String message)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setMessage(message);
        builder.setCancelable(false);
        builder.setPositiveButton(activity.getResources().getString(R.string.delete),
                new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int id)
                    {
                        GroupInfoActivity.deleteGroupFromDatabase(contactId, activity);
                        if (delegate != null) delegate.DeleteConversation();
                    }
                });
        builder.setNegativeButton(activity.getResources().getString(R.string.cancel), new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int id)
            {
                dialog.cancel();
            }
        });
        builder.show();
    }

    /**
     * No confirmation dialog is shown; the request is sent at once, and a failed request leaves
     * the delegate untouched.
     */
    void DeleteBroadcastFromServer()
    {

        DeleteBroadcastRequest deleteBroadcast = new DeleteBroadcastRequest(activity);
        deleteBroadcast.setDelegate(new DeleteBroadcastRequest.DeleteBroadcastDelegate()
        {
            @Override
            public void PostExecute(boolean isSuccessful)
            {
                if (isSuccessful && delegate != null) delegate.DeleteConversation();
            }
        });
        deleteBroadcast.DeleteBroadcast(activity, displayName, contactId);
    }

    /**
     * The id is sent as the phone number extra that ContactInfoActivity reads under
     * "contactPhoneNumber".
     */
    void ViewContactInfo()
    {
        Intent viewContactInfoActivity = new Intent(activity, ContactInfoActivity.class);
        viewContactInfoActivity.putExtra("contactPhoneNumber", contactId);
        activity.startActivity(viewContactInfoActivity);
    }

    void ViewGroupInfo()
    {
        CachedContactsBean cachedContact = CachedContactsDAO.getCachedContactByNormailizedPhone(contactId,
                AnasSQLiteHelper.getAnasSql(activity));

        // A missing cached row is treated like a group that failed to create.
        if (cachedContact == null || cachedContact.failedToCreate())
        {
            Toast.makeText(activity, activity.getResources().getString(R.string.failed), Toast.LENGTH_LONG).show();
            return;
        }

        // groupType is read from the cached row's local information text; "1", matched
        // case-insensitively, opens the public group screen, and any other value or a missing
        // field opens the normal one.
        String groupType = MessageParser.getField(cachedContact.getLocalInformation(), "groupType");

        Intent viewGroupInfoActivity;

        if (groupType != null && groupType.equalsIgnoreCase("1"))
            viewGroupInfoActivity = new Intent(activity, PublicGroupInfoActivity.class);
        else
            viewGroupInfoActivity = new Intent(activity, GroupInfoActivity.class);

        viewGroupInfoActivity.putExtra("groupId", contactId);
        // Always sends class 1, even when this menu was built with class 3.
        viewGroupInfoActivity.putExtra("contactClass", 1);
        activity.startActivity(viewGroupInfoActivity);
    }

    /**
     * Reuses the group info screen, told apart by contactClass 2 and the BROADCAST flag.
     */
    void ViewBroadcastInfo()
    {
        Intent viewGroupInfoActivity = new Intent(activity, GroupInfoActivity.class);
        viewGroupInfoActivity.putExtra("groupId", contactId);
        viewGroupInfoActivity.putExtra("contactClass", 2);
        viewGroupInfoActivity.putExtra("BROADCAST", true);
        activity.startActivity(viewGroupInfoActivity);
    }

    /**
     * Empties the message history but keeps the conversation in the list: after confirmation the
     * room summary is reset, the local information is rebuilt with LastNotificationId set to 0,
     * and the messages are deleted.
     */
    void ClearConversation()
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setMessage(activity.getResources().getString(R.string.clear_conversation_confirmation) + " "
                + displayName + "?");
        builder.setNegativeButton(activity.getResources().getString(R.string.action_cancel),
                new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int id)
                    {
                        dialog.cancel();
                    }
                });

        builder.setPositiveButton(activity.getResources().getString(R.string.clear),
                new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int id)
                    {
                        // The summary row is overwritten with an empty last message, media type 0,
                        // no unread messages, message status 4 and the current time, so the list
                        // shows the room as freshly cleared.
                        ChatRoomInformationBean chatRoom = new ChatRoomInformationBean();
                        chatRoom.setLastMessageText("");
                        chatRoom.setMediaType(0);
                        chatRoom.setNumberOfUnreadMessages(0);
                        chatRoom.setMessageStatus(4);
                        chatRoom.setLastMessageDate(new Date());
                        chatRoom.setRoomID(contactId);
                        ChatRoomInformationDAO.updateChatRoom(chatRoom, activity);

                        // Clearing first means the re-read below starts from an empty string, so
                        // LastNotificationId is added to empty text and the earlier stored fields
                        // are gone.
                        CachedContactsDAO.updateLocalInformation(contactId, "", activity);

                        CachedContactsBean cachedContactsBean = CachedContactsDAO.getCachedContactByNormailizedPhone(
                                contactId, AnasSQLiteHelper.getAnasSql(activity));
                        // A cached row for contactId must exist here, because getLocalInformation
                        // is called on it directly.
                        String local_message_information = cachedContactsBean.getLocalInformation();
                        local_message_information = MessageParser.addFieldToMessageInfo(local_message_information,
                                "LastNotificationId", "0");
                        CachedContactsDAO.updateLocalInformation(cachedContactsBean.getNormalizedPhoneNumber(),
                                local_message_information, activity);
                        // Messages are deleted last, after the summary and local information have
                        // been reset.
                        ChatRoomDAO.deleteChatRoom(contactId, activity);

                        delegate.ClearConversation();
                        dialog.cancel();
                    }
                });
        builder.show();
    }

    /**
     * Removes the conversation entirely after confirmation: first its summary row, then its
     * messages, and for contactType 3 also the cached contact row. The delegate is notified only
     * after the local deletes.
     */
    public void DeleteConversation()
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setMessage(activity.getResources().getString(R.string.delete_conversation_confirmation) + " "
                + displayName + "?");
        builder.setNegativeButton(activity.getResources().getString(R.string.action_cancel),
                new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int id)
                    {
                        dialog.cancel();
                    }
                });

        builder.setPositiveButton(activity.getResources().getString(R.string.delete),
                new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int id)
                    {
                        ChatRoomInformationDAO.deleteChatRoom(contactId, activity);
                        ChatRoomDAO.deleteChatRoom(contactId, activity);
                        if (contactType == 3)
                            CachedContactsDAO.deleteCachedContact(contactId, AnasSQLiteHelper.getAnasSql(activity));

                        if (delegate != null) delegate.DeleteConversation();

                        dialog.cancel();
                    }
                });

        builder.show();
    }

    /**
     * Acts only when the app's tracked current activity is a ChatActivity; from any other screen
     * nothing happens. It takes that activity's first fragment as a ChatFragment and asks it to
     * show its search bar.
     */
    public void SearchConversation()
    {
        // The application object must be MyApp for this cast to succeed.
        final FragmentActivity currentActivity = ((MyApp) activity.getApplicationContext()).getCurrentActivity();

        if (currentActivity instanceof ChatActivity)
        {
            if (currentActivity.getSupportFragmentManager().getFragments() != null
                    && currentActivity.getSupportFragmentManager().getFragments().get(0) != null)
                ((ChatFragment) (currentActivity.getSupportFragmentManager().getFragments().get(0)))
                        .ShowSearchActionBar();
        }

    }

    /**
     * Asks for confirmation, then sends a block request; on success the same menu item is retitled
     * to Unblock, so the next click takes the unblock path, and the delegate gets Block(true). On
     * failure nothing changes.
     */
    void BlockContact(final MenuItem item)
    {
        AlertDialog.Builder CustomDialog = new AlertDialog.Builder(activity);
        CustomDialog.setMessage(activity.getResources().getString(R.string.block_body_alert_dialg) + " " + displayName
                + "?");

        CustomDialog.setNegativeButton(activity.getResources().getString(R.string.action_cancel),
                new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int id)
                    {
                        dialog.cancel();
                    }
                });

        CustomDialog.setPositiveButton(activity.getResources().getString(R.string.OK),
                new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int id)
                    {
                        dialog.cancel();

                        BlockContact blockContact = new BlockContact(activity);
                        blockContact.setDelegate(new BlockContact.BlockContactDelegate()
                        {
                            @Override
                            public void PostExecute(boolean isSuccessful)
                            {
                                if (isSuccessful)
                                {
                                    item.setTitle(activity.getResources().getString(R.string.Unblock));
                                    delegate.Block(true);
                                }
                            }
                        });
                        blockContact.SendBlockrequest(true, activity, contactId);
                    }
                });

        CustomDialog.show();
    }

    /**
     * Unblocks without confirmation; success retitles the item to Block and sends Block(false),
     * mirroring BlockContact.
     */
    void UnBlockContact(final MenuItem item)
    {
        BlockContact blockContact = new BlockContact(activity);
        blockContact.setDelegate(new BlockContact.BlockContactDelegate()
        {
            @Override
            public void PostExecute(boolean isSuccessful)
            {
                if (isSuccessful)
                {
                    item.setTitle(activity.getResources().getString(R.string.block));
                    delegate.Block(false);
                }
            }
        });
        blockContact.SendBlockrequest(false, activity, contactId);
    }

    /**
     * Lets the user choose whether media files go along: the negative button exports text only,
     * and the positive one also adds photos and videos that are on the device.
     */
    void EmailConversation()
    {
        AlertDialog.Builder CustomDialog = new AlertDialog.Builder(activity);
        CustomDialog.setMessage(activity.getResources().getString(R.string.email_attachment_media));

        CustomDialog.setNegativeButton(
                activity.getResources().getString(R.string.email_withou_attachment_media_button),
                new android.content.DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        SendEmail(false);
                        dialog.cancel();
                    }
                });

        CustomDialog.setPositiveButton(activity.getResources().getString(R.string.email_attach_media_button),
                new android.content.DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        SendEmail(true);
                        dialog.cancel();
                    }
                });

        CustomDialog.show();

    }

    /**
     * Runs the export within this call before dismissing the progress dialog, then hands the file
     * list to a chooser.
     */
    void SendEmail(boolean attachMedia)
    {
        ProgressDialog prgDialog = ProgressDialog.show(activity,
                activity.getResources().getString(R.string.please_wait),
                activity.getResources().getString(R.string.retrieving_conversation), true);
        ArrayList<Uri> emailAsFile = getChatTextAsFile(attachMedia);

        // getChatTextAsFile returns null on IOException. The user is then told and no email is
        // sent.
        if (prgDialog != null && prgDialog.isShowing()) prgDialog.dismiss();
        if (emailAsFile == null)
        {
            Toast.makeText(activity, activity.getResources().getString(R.string.failed), Toast.LENGTH_LONG).show();
            return;
        }

        // ACTION_SEND_MULTIPLE is needed because EXTRA_STREAM carries a list of URIs, media first
        // and the text file last.
        Intent i = new Intent(Intent.ACTION_SEND_MULTIPLE, Uri.fromParts("mailto", "recipient@mail.example", null));

        i.setType("plain/text");
        i.putExtra(Intent.EXTRA_SUBJECT, "Anas Chat with " + displayName);
        i.putExtra(android.content.Intent.EXTRA_TEXT,
                activity.getResources().getString(R.string.attached_email_txt) + "file to this email.");

        // set file
        i.putParcelableArrayListExtra(Intent.EXTRA_STREAM, emailAsFile);
        // The result comes back to the activity's onActivityResult with request code
        // ChatsList.EMAIL_CONVERSATION.
        activity.startActivityForResult(
                Intent.createChooser(i, activity.getResources().getString(R.string.send_conversation_via)),
                ChatsList.EMAIL_CONVERSATION);
    }

    /**
     * Writes every text message of this conversation to one file, one line per message, and
     * collects media URIs along the way. The returned list holds media URIs in cursor order
     * followed by the text file's URI; it is empty if the file could not be created, and null if
     * any IOException occurs.
     */
    ArrayList<Uri> getChatTextAsFile(boolean attachMedia)
    {

        try
        {
            ArrayList<Uri> uris = new ArrayList<Uri>();

            // Receive path 6 plus the shared fileName, so every export reuses the same file path.
            String fldPath = MessageParser.getReceivePath(6) + fileName;
            // The previous export is removed before createNewFile; even if it survived, the
            // FileOutputStream below opens without append and truncates it.
            ChatsList.DeleteConversationFile();

            File file = new File(fldPath);
            file.createNewFile();
            if (!file.exists())
            {
                return uris;
            }
            Uri uri = Uri.fromFile(file);

            OutputStream output = new FileOutputStream(file);

            Cursor allChatRoomsCursor = null;
            try
            {
            allChatRoomsCursor = ChatRoomDAO.getAllChatRoomsCursor(contactId,
                    AnasSQLiteHelper.getAnasSql(activity));

            // An empty cursor skips the loop, giving an empty file whose URI is the only entry in
            // the list.
            if (allChatRoomsCursor.moveToFirst() == true)
                do
                {
                    int mediaType = allChatRoomsCursor.getInt(allChatRoomsCursor
                            .getColumnIndex("media_type"));

                    // 0: text, 4: photo, 2: video
                    if (mediaType == 0)
                    {
                        // message_date is read as epoch milliseconds and formatted as
                        // day-month-year digits with no time, so all messages from one day share
                        // the same prefix.
                        long dateMessageMilli = allChatRoomsCursor.getLong(allChatRoomsCursor
                                .getColumnIndex("message_date"));
                        Date dateMessage = new Date(dateMessageMilli);

                        SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yyyy", Locale.getDefault());
                        String stringDateFormat = sdf.format(dateMessage);

                        String senderName = getSenderName(allChatRoomsCursor);

                        // Each line is date, sender and text joined by " : " and ended with CRLF;
                        // message text that holds line breaks spans several lines of the file.
                        String ChatText = stringDateFormat
                                + " : "
                                + senderName
                                + " : "
                                + allChatRoomsCursor.getString(allChatRoomsCursor
                                        .getColumnIndex("message_text")) + "\r\n";

                        // getBytes uses the platform default charset, which on Android is UTF-8.
                        output.write(ChatText.getBytes());
                    }
                    else if ((mediaType == 4
                            || mediaType == 2) && attachMedia == true)
                    {
                        String localMessageInformation = allChatRoomsCursor.getString(allChatRoomsCursor
                                .getColumnIndex("local_message_information"));
                        String messageFrom = allChatRoomsCursor.getString(allChatRoomsCursor
                                .getColumnIndex("message_from"));

                        PresistanceStore presistanceStore = new PresistanceStore(activity);

                        // A received item counts only when its information marks it as downloaded,
                        // while an item from this user's own number counts regardless.
                        if (MessageParser.isMediaDownloadedFromMessageInfo(localMessageInformation)
                                || messageFrom.equals(presistanceStore.getInternationalPhoneNumber()))
                        {
                            String filePath = MessageParser.getFileNameFromMessageInfo(localMessageInformation);

                            Uri imageUri = null;
                            // Type 4 is resolved as an image URI, and type 2, the only other type
                            // reaching here, as a video URI.
                            if (mediaType == 4)
                                imageUri = ProfileImageUtil.getImageUriFromFilePath(activity, filePath);
                            else
                                imageUri = ProfileImageUtil.getVideoUriFromFilePath(activity, filePath);

                            uris.add(imageUri);
                        }
                    }

                } while (allChatRoomsCursor.moveToNext());

            }
            finally
            {
                // The cursor and stream are closed on every path. If a write throws, the method
                // returns null.
                if (allChatRoomsCursor != null) allChatRoomsCursor.close();

                output.close();
            }

            // The text file's URI is added after the loop, so it always ends the returned list.
            uris.add(uri);

            return uris;

        }
        catch (IOException e)
        {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Reads message_from from the cursor's current row without moving the cursor, so it must be
     * called while the caller's loop is on the row being written.
     */
    String getSenderName(Cursor cursor)
    {
        String senderName = "";
        PresistanceStore presistanceStore = new PresistanceStore(activity);

        // Messages from this user's own number are labelled "Me". Other senders are looked up in
        // the cached contacts, and a missing row falls back to the sender's number.
        if (cursor.getString(cursor.getColumnIndex("message_from")).equals(
                presistanceStore.getInternationalPhoneNumber()))
        {
            senderName = "Me";
        }
        else
        {
            CachedContactsBean cachedContact = CachedContactsDAO.getCachedContactByNormailizedPhone(
                    cursor.getString(cursor.getColumnIndex("message_from")),
                    AnasSQLiteHelper.getAnasSql(activity));
            senderName = cachedContact != null ? cachedContact.getDisplayName()
                    : cursor.getString(cursor.getColumnIndex("message_from"));
        }

        return senderName;
    }

    /**
     * Callbacks the screen implements to refresh itself after menu actions that have changed the
     * database or the server state.
     */
    public interface ChatMenuDelegate
    {
        public void Search();

        public void ClearConversation();

        /**
         * Sent after a confirmed local chat delete, after a confirmed local group removal, and
         * after a successful group or broadcast delete on the server.
         */
        public void DeleteConversation();

        /**
         * @param isBlocked
         *            whether the contact is now blocked
         */
        public void Block(boolean isBlocked);

        /**
         * Called after both mute and unmute, single or bulk, so it signals that the mute state
         * changed rather than that a mute was set.
         */
        public void muteNotification();

        public void resetStarAll();
    }
}
