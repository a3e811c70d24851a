/*
 * Adapts a chat-message cursor to list rows. Each row's view type comes from its media type and
 * whether it was sent from the device's own number. newView inflates a view for that type through
 * FactoryChatMessagelayout, and bindView fills the row and applies the selection and search tints.
 * Binding a row whose layout type is 1 and status is 8 also records it in MyApp.readMessageMap,
 * cancels its notification, lowers the room's unread count and starts or joins a background
 * read-receipt sender. That sender is guarded by the static
 * ChatMessageLayout.ReadNotificationThreadIsRunning flag. For groups, the constructor first fills
 * the static groupsInChat map with a name and a cycling color for each member.
 */
package com.brarobex.chat;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.res.TypedArray;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Build;
import android.support.v4.widget.CursorAdapter;
import android.util.Log;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.As7ab.R;
import com.brarobex.chat.layout.ChatMessageLayout;
import com.brarobex.chat.layout.FactoryChatMessagelayout;
import com.dao.ChatRoomDAO;
import com.dao.ChatRoomInformationDAO;
import com.model.CachedContactsBean;
import com.model.ChatRoomBean;
import com.model.ChatRoomInformationBean;
import com.velverex.PrivacySetting;
import com.util.MyApp;
import com.util.PresistanceStore;
import com.util.serverconnections.SendReadNotification;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class ChatArrayAdapter extends CursorAdapter implements ChatParentArrayAdapter {
    LayoutInflater inflater;
    /**
     * Selected rows keyed by list position; when non-null, bindView tints each position marked
     * true and leaves the rest transparent.
     */
    public SparseBooleanArray mSelectedItemsIds;
    /**
     * Static, so it is shared by every adapter instance and read by ChatHelper; each constructor
     * call replaces it with its own fragment.
     */
    public static ChatFragment chatActivity;
    private boolean starOn;
    private int layoutDirection;
    private boolean isMessageDownloaded;
    private boolean isMediaSelected;
    private boolean mediaDelete;
    private boolean isGroup = false;
    private boolean isPublicGroup = false;
    private boolean isGeneralChatLayout = false;
    private PresistanceStore presistanceStore;
    private Context context;
    /**
     * Holds the cursor position of the most recently bound row, not a database id; every bindView
     * overwrites it.
     */
    private int lastId = 0;
    /**
     * Static map from normalized member phone number to display name and color;
     * getGroupContactNamesAndColors rebuilds it for each group adapter.
     */
    public static HashMap<String, GroupNameModel> groupsInChat;

    int getLastId() {
        return lastId;
    }

    public boolean getIsMediaSelected() {
        return isMediaSelected;
    }

    public void setIsMediaSelected(boolean isMediaSelected) {
        this.isMediaSelected = isMediaSelected;
    }

    public boolean getIsMessageDownloaded() {
        return isMessageDownloaded;
    }

    public void setIsMessageDownloaded(boolean isMessageDownloaded) {
        this.isMessageDownloaded = isMessageDownloaded;
    }

    public boolean isStarOn() {
        return starOn;
    }

    public void setStarOn(boolean starOn) {
        this.starOn = starOn;
    }

    public boolean isMediaDelete() {
        return mediaDelete;
    }

    public void setMediaDelete(boolean mediaDelete) {
        this.mediaDelete = mediaDelete;
    }

    public int getLayoutDirection() {
        return layoutDirection;
    }

    public void setLayoutDirection(int layoutDirection) {
        this.layoutDirection = layoutDirection;
    }

    public SparseBooleanArray getmSelectedItemsIds() {
        return mSelectedItemsIds;
    }

    public void setmSelectedItemsIds(SparseBooleanArray mSelectedItemsIds) {
        this.mSelectedItemsIds = mSelectedItemsIds;
    }

    /**
     * Passes false as autoRequery, so rows only change when a new cursor is swapped in. For groups
     * the member map is built here, before any row can be bound.
     */
    public ChatArrayAdapter(Context context, Cursor c, ChatFragment chatActivity, String conversationID, boolean isGroup,
                            boolean isPublicGroup, boolean isGeneralChatLayout) {
        super(context, c, false);
        this.context = context;
        ChatArrayAdapter.chatActivity = chatActivity;
        this.isPublicGroup = isPublicGroup;
        this.isGeneralChatLayout = isGeneralChatLayout;
        this.isGroup = isGroup;
        if (isGroup) {
            getGroupContactNamesAndColors(context, conversationID);
        }
        presistanceStore = new PresistanceStore(context);
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

    }

    /**
     * Copies one row into a new ChatRoomBean. getItem moves the adapter's shared cursor to
     * position, so a caller that still needs the cursor on its former row must read it first. Both
     * date columns hold epoch milliseconds, which are wrapped in Date objects.
     */
    public ChatRoomBean getItemBean(int position) {
        Cursor query = (Cursor) getItem(position);
        ChatRoomBean mChatRoomBean = new ChatRoomBean();
        mChatRoomBean.setRoomID(query.getString(query.getColumnIndex("room_id")));
        mChatRoomBean.setMessageID(query.getString(query.getColumnIndex("message_id")));
        mChatRoomBean.setMessageText(query.getString(query.getColumnIndex("message_text")));
        mChatRoomBean.setLocalMessageInformation(query.getString(query.getColumnIndex("local_message_information")));
        mChatRoomBean.setMessageDate(new Date(
                query.getLong(query.getColumnIndex("message_date"))));
        mChatRoomBean.setMessageUTCDate(new Date(query.getLong(query.getColumnIndex("message_utc_date"))));
        mChatRoomBean.setMessageStatus(query.getInt(query.getColumnIndex("message_status")));
        mChatRoomBean.setMediaType(query.getInt(query.getColumnIndex("media_type")));
        mChatRoomBean.setMessageFrom(query.getString(query.getColumnIndex("message_from")));
        mChatRoomBean.setMessageStar(query.getInt(query.getColumnIndex("message_star")));
        mChatRoomBean.setMessageUnreadShown(query.getInt(query.getColumnIndex("message_unread_Shown")));
        mChatRoomBean.setFromProfileName(query.getString(query.getColumnIndex("message_from_profile_name")));
        mChatRoomBean.setMessageLayoutDirection(query.getInt(query.getColumnIndex("message_layout_direction")));

        return mChatRoomBean;
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        // The cursor is already on the row being bound, so its position doubles as the list
        // position.
        int position = cursor.getPosition();
        int _id = cursor.getInt(cursor.getColumnIndex("_id"));

        lastId = position;
        int mediaType = cursor.getInt(cursor.getColumnIndex("media_type"));
        int messageLayoutDirection = cursor.getInt(cursor.getColumnIndex("message_layout_direction"));
        String messageFrom = cursor.getString(cursor.getColumnIndex("message_from"));
        // Builds the row's layout helper for this view from the same media type, sender and layout
        // direction columns that decide the view type.
        ChatMessageLayout chatMessageLayout = FactoryChatMessagelayout.getChatMessageLayout(
                view, context, position, mediaType, presistanceStore.getInternationalPhoneNumber(), messageFrom,
                isGroup, ChatArrayAdapter.chatActivity, this, isPublicGroup, messageLayoutDirection, isGeneralChatLayout);
        chatMessageLayout.setChatBean(position);
        // Received message in status 8 that has not been queued for a read receipt yet
        if (chatMessageLayout.getLayoutType() == 1
                && messageFrom != null && messageFrom.length() > 0 && chatMessageLayout.getChatBean().getMessageStatus()
                == 8 && MyApp.readMessageMap.get(chatMessageLayout.getChatBean().getMessageID()) == null) {
            // Stores the previous row's status when that row's unread-shown flag is 1, else 0; at
            // position 0 there is no previous row, so 0 is kept. If row 4 has the flag and status
            // 3, binding row 5 stores 3.
            int messageUnreadShown = 0;
            if (position > 0 && getItemBean(position - 1).getMessageUnreadShown() == 1) {
                messageUnreadShown = getItemBean(position - 1).getMessageStatus();
            }
            MyApp.readMessageMap.put(chatMessageLayout.getChatBean().getMessageID(), messageUnreadShown);
            // The notification cancel, the unread decrement and the receipt send happen only with
            // read receipts enabled; otherwise the map entry is the only effect.
            if (PrivacySetting.isReadReceipts(context)) {
                NotificationManager notificationManager;
                // On API 26 and later the channel is registered before the manager is used;
                // registering an existing channel id updates that channel instead of adding a
                // second one.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    int importance = NotificationManager.IMPORTANCE_DEFAULT;
                    NotificationChannel mChannel = null;
                    mChannel = new NotificationChannel(context.getString(R.string.notification_channel_id), context.getString(R.string.notification_channel_name), importance);
                    mChannel.setDescription("This is a notification channel for BraroBex App.");
                    notificationManager = context.getSystemService(NotificationManager.class);
                    notificationManager.createNotificationChannel(mChannel);
                } else {
                    notificationManager = (NotificationManager)
                            context.getSystemService(Context.NOTIFICATION_SERVICE);
                }
                // Notification ids are the hash code of the message id parsed as a UUID. A message
                // id that is not a valid UUID string throws, and the exception is ignored.
                try {
                    notificationManager.cancel(UUID.fromString(chatMessageLayout.getChatBean().
                            getMessageID()).hashCode());
                } catch (Exception e) {

                }
                ChatRoomInformationBean room = ChatRoomInformationDAO.getChatByRoomId(
                        chatMessageLayout.getChatBean().getRoomID(), context);
                // The count is only lowered while positive, so it never drops below zero.
                if (room.getNumberOfUnreadMessages() > 0)
                    ChatRoomInformationDAO.updateUnreadMessages(chatMessageLayout.getChatBean().
                            getRoomID(), room.getNumberOfUnreadMessages() - 1, context);

                SendReadNotifications(chatMessageLayout);
            }
        }
        if (chatMessageLayout != null) {
            chatMessageLayout.Displaylayout(position, _id);
        }
        // Views are recycled, so the background is reset first; otherwise a view reused from a
        // selected or matched row would keep its tint.
        view.setBackgroundColor(0);
        //Check for selected items
        if (mSelectedItemsIds != null) {
            // 0x1A000000 is black at alpha 0x1A, a light translucent tint; unselected positions
            // stay transparent.
            view.setBackgroundColor(mSelectedItemsIds.get(position)
                    ? 0x1A000000 : 0);
        }

        // During an active search, the row whose _id equals the search id is tinted as well, even
        // if the selection step just cleared it.
        if (ChatArrayAdapter.chatActivity != null && ChatArrayAdapter.chatActivity.getSearchAction() && ChatArrayAdapter.chatActivity.getSearchPosition() >= 0) {
            if (ChatArrayAdapter.chatActivity.getSearchId() == _id) {
                view.setBackgroundColor(0x1A000000);
            }

        }
    }

    /**
     * Synchronized on the adapter so two bindings cannot both see the flag as false and start two
     * senders. While one sender runs, later messages only get their status written through
     * UpdateMessageStatus.
     */
    synchronized void SendReadNotifications(final ChatMessageLayout chatMessageLayout) {
        if (ChatMessageLayout.ReadNotificationThreadIsRunning) {
            UpdateMessageStatus(chatMessageLayout);
        } else {
            ChatMessageLayout.ReadNotificationThreadIsRunning = true;

            // Marks the triggering message 7, waits a second, then sends batches from
            // ChatRoomDAO.getAllReadChatRoomMessages. It stops when a batch is null or empty, or
            // when a send fails; rows in each accepted batch are set to 5.
            AsyncTask<Void, Void, String> sendReadNotificationThread = new AsyncTask<Void, Void, String>() {
                List<ChatRoomBean> chatRoomBeans;

                @Override
                protected String doInBackground(Void... params) {
                    synchronized (this) {
                        chatMessageLayout.getChatBean().setMessageStatus(7);
                        ChatRoomDAO.updateMessageStatus(chatMessageLayout.getChatBean(),
                                context);
                        try {
                            // The one-second pause gives other bindings in the same pass time to
                            // write their status before the first batch is read.
                            Thread.sleep(1000);
                        } catch (Exception e) {

                        }
                        do {
                            chatRoomBeans = ChatRoomDAO
                                    .getAllReadChatRoomMessages(context);
                            if (chatRoomBeans == null || chatRoomBeans.size() <= 0)
                                break;
                            String returnString = new SendReadNotification(context)
                                    .sendMessages(chatRoomBeans);
                            // An empty reply, or one that processReturn rejects, ends the task
                            // without touching the batch, so those rows keep their status.
                            if (!returnString.equalsIgnoreCase("") && SendReadNotification.processReturn(returnString)) {
                                if (chatRoomBeans != null) {
                                    for (ChatRoomBean bean : chatRoomBeans) {
                                        bean.setMessageStatus(5);
                                        ChatRoomDAO.updateMessageStatus(bean,
                                                context);
                                    }
                                }
                            } else {
                                return "";
                            }

                        } while (true);
                        return "";
                    }
                }

                @Override
                protected void onPostExecute(String result) {
                    // Runs on the main thread once the loop ends, so the next qualifying binding
                    // can start a new sender.
                    ChatMessageLayout.ReadNotificationThreadIsRunning = false;
                }

            };
            sendReadNotificationThread.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    /**
     * Writes status 7 for one message off the main thread; SendReadNotifications uses this instead
     * of a second sender while one is already running.
     */
    void UpdateMessageStatus(final ChatMessageLayout chatMessageLayout) {
        AsyncTask<Void, Void, String> sendReadNotificationThread = new AsyncTask<Void, Void, String>() {

            @Override
            protected synchronized String doInBackground(Void... params) {
                chatMessageLayout.getChatBean().setMessageStatus(7);
                ChatRoomDAO.updateMessageStatus(chatMessageLayout.getChatBean(),
                        context);

                return "0";
            }

            @Override
            protected void onPostExecute(String result) {

            }

        };
        sendReadNotificationThread.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        int position = cursor.getPosition();
        Log.i("newView", "newView" + position);
        // View types are media type times two, plus one for rows not sent from the device's own
        // number, so type / 2 gives back the media type: type 7 yields 3.
        int type = getItemViewType(position);
        String messageFrom = cursor.getString(cursor.getColumnIndex("message_from"));
        int messageLayoutDirection = cursor.getInt(cursor.getColumnIndex("message_layout_direction"));
        presistanceStore = new PresistanceStore(context);
        return FactoryChatMessagelayout.InitView(
                type / 2,
                inflater,
                parent,
                presistanceStore.getInternationalPhoneNumber(),
                messageFrom,
                position, isPublicGroup, messageLayoutDirection);
    }


    /**
     * Even types are rows sent from the device's own number whose layout direction is not 1; every
     * other row gets the next odd value. Media type 2 gives 4 for such an own row and 5 otherwise.
     * The number comparison ignores case.
     */
    private int getItemViewType(Cursor cursor) {
        int mediaType = cursor.getInt(cursor.getColumnIndex("media_type"));
        int messageLayoutDirection = cursor.getInt(cursor.getColumnIndex("message_layout_direction"));
        String messageFrom = cursor.getString(cursor.getColumnIndex("message_from"));
        presistanceStore = new PresistanceStore(context);
        if (presistanceStore.getInternationalPhoneNumber().equalsIgnoreCase(messageFrom) && messageLayoutDirection != 1) {
            return mediaType * 2;
        } else {
            return (mediaType * 2 + 1);
        }
    }

    @Override
    public int getItemViewType(int position) {
        // getItem moves the shared cursor to position before the type columns are read from it.
        return getItemViewType((Cursor) getItem(position));
    }



    @Override
    public int getViewTypeCount() {
        // Every value from getItemViewType must be below this count, so media types 0 to 1001 fit:
        // 1001 * 2 + 1 = 2003.
        return 2004;
    }

    /**
     * Member colors come from R.array.colors in map iteration order and cycle when there are more
     * members than colors: with 5 colors, the sixth member gets colors[0]. The resource must hold
     * at least one color when the group has members, since the index is taken modulo its length.
     */
    void getGroupContactNamesAndColors(Context context, String conversation_id) {
        int position = 0;
        TypedArray colorArray = context.getResources().obtainTypedArray(R.array.colors);
        int[] colors = new int[colorArray.length()];

        for (int i = 0; i < colorArray.length(); i++) {
            colors[i] = colorArray.getColor(i, 0);
        }

        // Recycled once the colors are copied into the int array; the TypedArray must not be read
        // after this.
        colorArray.recycle();
        // A new map replaces the static one, so the last group adapter built decides the names and
        // colors every reader sees.
        groupsInChat = new HashMap<>();
        Map<String, CachedContactsBean> groupContacts = GroupChatHelper.getContactsinGroup(context, 1, conversation_id);
        for (Map.Entry<String, CachedContactsBean> groupcontact : groupContacts.entrySet()) {
            GroupNameModel g = new GroupNameModel();
            g.setPhoneNumber(groupcontact.getValue().getNormalizedPhoneNumber());

            // A missing display name becomes an empty string, so readers of the map never get
            // null.
            if (groupcontact.getValue().getDisplayName() != null) {

                g.setDisplayName(groupcontact.getValue().getDisplayName());
            } else {

                g.setDisplayName("");
            }

            g.setColor(colors[position % colors.length]);
            // Keyed by normalized phone number; two members with the same number leave only the
            // later entry, while the color index still advances.
            groupsInChat.put(groupcontact.getValue().getNormalizedPhoneNumber(), g);
            position++;

        }

    }


}
