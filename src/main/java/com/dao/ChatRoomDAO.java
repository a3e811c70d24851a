/*
 * Stores and reads chat messages in the SQLite table "chatroom", one row per message, and maps
 * each row to and from a ChatRoomBean. The two-argument addChatMessage does the actual insert. The
 * addChatRoom variants wrap it and, for messages that are not incoming group messages, keep the
 * per-room summary kept by ChatRoomInformationDAO in step. Reads return a single bean, a list
 * built by getChatRoomListFromCursor, or a raw Cursor that the caller must close. Most updates and
 * deletes select rows by message_id, room_id or a status code; several also refresh the room
 * summary, and updateMessageStatus makes an open chat screen reload.
 */
package com.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.support.v4.app.FragmentActivity;
import android.util.Log;

import com.brarobex.chat.ChatActivity;
import com.brarobex.chat.ChatFragment;
import com.model.CachedContactsBean;
import com.model.ChatRoomBean;
import com.model.ChatRoomInformationBean;
import com.util.ApplicationStatics;
import com.util.MessageParser;
import com.util.MyApp;
import com.util.PresistanceStore;
import com.util.Utilities;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.UUID;

public class ChatRoomDAO
{
    /**
     * Projection used by the db.query lookups. SetChatRoomInformation reads every one of these
     * names back by getColumnIndex, so a name dropped here would give it index -1 for that column.
     */
    public static final String[] COLUMNS = { "_id", "room_id", "message_id", "media_type", "message_text", "local_message_information", "message_date", "message_utc_date", "dest_type", "message_layout_direction", "message_status",
            "message_from", "message_from_profile_name", "message_star", "message_unread_Shown" };

    /**
     * Milliseconds in 24 hours. Dividing an epoch-millisecond time by it gives a whole day number
     * counted from the epoch in UTC, so two times on the same UTC day share it: 86,399,999 /
     * 86,400,000 = 0, while 90,000,000 / 86,400,000 = 1.
     */
    private static final long ONE_DAY = 86400000L;

    /**
     * Inserts one message through the Context-based addChatMessage. Only when that returns a
     * positive row id and the message is not an incoming group message does it build a room
     * summary from the bean and groupMessageInfo, add or update it with messagesCount, total the
     * unread messages of all rooms and set the app badge. Returns the row id, or -1 when
     * SQLiteDatabase.insert fails.
     */
    public static long addChatRoom( ChatRoomBean chatRoomBean , Context context , int messagesCount , boolean isIncomingGroupMessage , String groupMessageInfo )
    {
        Log.i("addChatRoom","text " + chatRoomBean.getMessageText());
        CachedContactsDAO.getContactInfo(context, chatRoomBean.getRoomID());

        // Runs before the insert, so the new message is not yet among the room rows that
        // getDateOfLastMessage reads.
        Date  lastMsgDate = getDateOfLastMessage(chatRoomBean.getRoomID(),chatRoomBean.getMessageUTCDate(), context);
        isLastMessageDateEqToCurrentDate(chatRoomBean.getMessageUTCDate(), lastMsgDate, context);

        long i = addChatMessage(chatRoomBean , context);

        // SQLiteDatabase.insert returns -1 on failure, so a failed insert leaves the summary and
        // badge untouched.
        if(i >0 && !isIncomingGroupMessage)
        {
            ChatRoomInformationBean chatroomInfoBean = ChatRoomInformationDAO.getchatRoomInformationBean(chatRoomBean, groupMessageInfo);
            ChatRoomInformationDAO.addUpdateChatRoom(chatroomInfoBean, messagesCount, context);
            int totaldUnreadMessages = ChatRoomInformationDAO.getAllUndreadMessages(context) ;
            Utilities.setBadge(context, totaldUnreadMessages);
        }

        return i;
    }
    
    /**
     * Writes the message through the caller's database handle rather than opening one. Unlike the
     * other overload, the room summary is updated first and does not depend on whether the insert
     * succeeds. updateMessagesUtcDate still opens its own writable database from the context.
     */
    public static long addChatRoom(SQLiteDatabase db,  ChatRoomBean chatRoomBean , Context context , int messagesCount , boolean isIncomingGroupMessage , String groupMessageInfo )
    {
    	Log.i("addChatRoom","text " + chatRoomBean.getMessageText());
        if(!isIncomingGroupMessage)
        {
            ChatRoomInformationBean chatroomInfoBean = ChatRoomInformationDAO.getchatRoomInformationBean(chatRoomBean, groupMessageInfo);
            ChatRoomInformationDAO.addUpdateChatRoom(db, chatroomInfoBean, messagesCount, context);
        }

        CachedContactsBean cachedContactsBean =  CachedContactsDAO.getContactInfo(context, chatRoomBean.getRoomID());
        if(cachedContactsBean != null)
        {
            String localInfo = cachedContactsBean.getLocalInformation();
            if(localInfo!=null)
            {
                MessageParser.getField(localInfo, "groupType");
            }
        }

        getDateOfLastMessage(chatRoomBean.getRoomID(),chatRoomBean.getMessageUTCDate(), context);

        // Must run before the insert: it moves existing rows that share the new message's exact
        // UTC time back by one millisecond, and after the insert the new row would match as well.
        updateMessagesUtcDate(chatRoomBean, context);
        return addChatMessage(db, chatRoomBean);
    }
    
    /**
     * Compares whole UTC day numbers (time / ONE_DAY), not clock times. For example, startDate
     * 100,000,000 (day 1) against endDate 50,000,000 (day 0) gives 1; swapping them gives 2; two
     * times inside day 1 give 0.
     */
    public static int isLastMessageDateEqToCurrentDate( Date startDate,
                                                  Date endDate , Context context )
    { // returns 1 if there is no previous date or startDate falls on a later day, 2 if it falls on an earlier day, 0 otherwise
        // The null endDate check comes first, so two null dates give 1, not 0.
        if(endDate == null)
            return 1;
        if(startDate == null)
          return 0;
        if(startDate !=null &&  startDate.getTime() / ONE_DAY  > endDate.getTime() / ONE_DAY)
        {
            return 1;
        }
        else if(startDate !=null && startDate.getTime() / ONE_DAY  < endDate.getTime() / ONE_DAY)
        {
            return 2;
        }
        else
            return 0;
    }

   
    /**
     * Builds an unsaved marker bean for a room: media type 1001, status 2, an empty sender, a
     * random UUID as message_id, and currentDate formatted as text. The room id fills both the
     * room and the recipient.
     */
    static ChatRoomBean getchatRoomBeanDateMessage(String roomid, Date currentDate, Date messageUTCDate , Context context)
    {
        ChatRoomBean chatRoomBean = new ChatRoomBean();
        chatRoomBean.setMediaType(1001);
        chatRoomBean.setMessageDate(currentDate);
        chatRoomBean.setMessageUTCDate(messageUTCDate);
        chatRoomBean.setMessageFrom("");
        chatRoomBean.setMessageID(UUID.randomUUID().toString());
        chatRoomBean.setMessageStatus(2);
        // Formats in the device's default locale and time zone. A new SimpleDateFormat per call
        // avoids sharing one instance between threads, because the class is not thread-safe.
        SimpleDateFormat df = new SimpleDateFormat("dd MMMM yyyy",Locale.getDefault());
        chatRoomBean.setMessageText(df.format(currentDate));
        chatRoomBean.setMessageTo(roomid);
        chatRoomBean.setRoomID(roomid);
        return chatRoomBean;
    }

    /**
     * Returns the UTC time of the room's latest row. If that falls on a later UTC day than
     * messageUTCDate, it returns the room's earliest row instead. Example: rows on days 3 and 5
     * and a message on day 4 give the day-3 time; a message on day 5 gives the day-5 time; a null
     * messageUTCDate always gives the latest. Returns null when the room has no rows.
     */
    static Date getDateOfLastMessage( String roomID , Date messageUTCDate  , Context context)
    {
        
        // Rows come back in ascending message_utc_date order, so the last row is the newest and
        // the first is the oldest.
        Cursor cursor = getAllChatRoomsCursorOrderByUTCDate( roomID, AnasSQLiteHelper.getAnasSql(context));
        if(cursor != null && cursor.moveToLast())
        {
            Date lastMsgDate = new Date(cursor.getLong(cursor.getColumnIndex("message_utc_date")));

            if(messageUTCDate!=null &&  (lastMsgDate.getTime() / ONE_DAY)  > (messageUTCDate.getTime() / ONE_DAY))
            {
                cursor.moveToFirst();
                lastMsgDate = new Date(cursor.getLong(cursor.getColumnIndex("message_utc_date")));
            }
            // Closed before returning on this path; the empty-room path closes below.
            cursor.close();
            return lastMsgDate;
        }
        // When moveToLast fails, the cursor is closed here before returning.
        if(cursor != null)
            cursor.close();
        return null;

    }

    /**
     * Opens the writable database from the shared helper and delegates to the two-argument
     * overload.
     */
    public static long addChatMessage(ChatRoomBean chatRoomBean , Context context)
    {
    	Log.i("addChat Message","text " + chatRoomBean.getMessageText());
        SQLiteDatabase db = AnasSQLiteHelper.getAnasSql(context).getWritableDatabase();
        return addChatMessage(db, chatRoomBean);
    }
    
    
    
    /**
     * Copies the bean into ContentValues and inserts it into chatroom. Returns the new row id or
     * -1 on failure. The bean's message date must not be null, since getTime is called on it
     * directly.
     */
    public static long addChatMessage(SQLiteDatabase db, ChatRoomBean chatRoomBean)
    {
        ContentValues values = new ContentValues();
        values.put("room_id", chatRoomBean.getRoomID());
        values.put("message_id", chatRoomBean.getMessageID());
        values.put("media_type", chatRoomBean.getMediaType());
        values.put("message_text", chatRoomBean.getMessageText());
        values.put("local_message_information", chatRoomBean.getLocalMessageInformation());
        values.put("message_date", chatRoomBean.getMessageDate().getTime());

        // With no UTC time given, one is derived from the current clock minus the default zone's
        // offset at this instant. In a zone at UTC+3 the offset is 10,800,000 ms, so the stored
        // time is three hours before now. The value is written back into the bean, so the caller
        // sees the same time as the stored row.
        if(chatRoomBean.getMessageUTCDate() == null)
        {
            Date date = new Date();
            chatRoomBean.setMessageUTCDate(new Date(date.getTime() - TimeZone.getDefault().getOffset(new Date().getTime())));
        }

        values.put("message_utc_date", chatRoomBean.getMessageUTCDate().getTime());
        values.put("message_from", chatRoomBean.getMessageFrom());
        values.put("message_from_profile_name" , chatRoomBean.getFromProfileName());
        values.put("message_status", chatRoomBean.getMessageStatus());
        values.put("message_layout_direction", chatRoomBean.getMessageLayoutDirection());
        // New rows always start with message_star 0 and message_unread_Shown 1, whatever the bean
        // holds. updateStarMessage and updateMessageUnreadShown change them later.
        values.put("message_star", 0);
        values.put("message_unread_Shown", 1);
        values.put("dest_type", chatRoomBean.getDestType());
        // Inserting Row
        return db.insert("chatroom", null, values);
    }

    /**
     * Returns the first row matching both room and message id, or null when none matches. The
     * query has no ORDER BY, so if ids repeat, which row is "first" is up to SQLite.
     */
    public static ChatRoomBean getChatByMessageId(String roomId , String messageid , Context context)
    {
        ChatRoomBean chatRoomBean = null;
        SQLiteDatabase db = AnasSQLiteHelper.getAnasSql(context).getReadableDatabase();
        String selectQuery = " room_id = ? AND message_id = ?" ;
        Cursor cursor = db.query("chatroom",  COLUMNS, selectQuery, new String[]{roomId,messageid},
                null, null, null, null);

        if(cursor!=null)
        {
            if (cursor.moveToFirst()){
                chatRoomBean = SetChatRoomInformation(cursor);
            }
            cursor.close();
        }
        return chatRoomBean;
    }

    /**
     * Matches on message_id alone, across every room, and returns the first hit or null.
     */
    public static ChatRoomBean getChatByMessageId(String msgId,  Context context)
    {
        ChatRoomBean chatRoomBean = null;
        SQLiteDatabase db = AnasSQLiteHelper.getAnasSql(context).getReadableDatabase();
        String selectQuery = " message_id = ?" ;
        Cursor cursor = db.query("chatroom",  COLUMNS, selectQuery, new String[]{msgId},
                null, null, null, null);

        if(cursor!=null)
        {
            if (cursor.moveToFirst()){
                chatRoomBean = SetChatRoomInformation(cursor);
            }
            cursor.close();
        }
        return chatRoomBean;
    }

    /**
     * Finds a media_type 11 row whose local_message_information contains the key anywhere. The key
     * sits between % wildcards in a LIKE, so any % or _ inside the key also act as wildcards.
     */
    public static ChatRoomBean getLiveLocationByKey(String liveLocationKey,  Context context)
    {
        ChatRoomBean chatRoomBean = null;
        SQLiteDatabase db = AnasSQLiteHelper.getAnasSql(context).getReadableDatabase();
        String selectQuery = " media_type = ? " + " and local_message_information like ? " ;
        Cursor cursor = db.query("chatroom",  COLUMNS, selectQuery,
                new String[]{String.valueOf(11), "%" + liveLocationKey + "%"}, null, null, null, null);

        if(cursor!=null)
        {
            if (cursor.moveToFirst()){
                chatRoomBean = SetChatRoomInformation(cursor);
            }
            cursor.close();
        }
        return chatRoomBean;
    }

    /**
     * The newest row by _id (highest value), not by message time. deleteChatMessage uses it to
     * rebuild the room summary.
     */
    public static ChatRoomBean getLastChatRoomMessage(String roomId ,Context context)
    {
        ChatRoomBean chatRoomBean = null;
        SQLiteDatabase db = AnasSQLiteHelper.getAnasSql(context).getReadableDatabase();
        String selectQuery = " room_id = ?" ;
        Cursor cursor = db.query("chatroom",  COLUMNS, selectQuery, new String[]{roomId},
                null, null, "_id DESC", "1");
        if(cursor!=null)
        {
            if (cursor.moveToFirst()){
                chatRoomBean = SetChatRoomInformation(cursor);
            }
            cursor.close();
        }
        return chatRoomBean;
    }

    /**
     * The newest row by message_utc_date. When several rows share the top time, the query does not
     * fix which one is returned.
     */
    public static ChatRoomBean getLastChatRoomMessageByUTCDate(String roomId ,Context context)
    {
        ChatRoomBean chatRoomBean = null;
        SQLiteDatabase db = AnasSQLiteHelper.getAnasSql(context).getReadableDatabase();
        String selectQuery = " room_id = ?" ;
        Cursor cursor = db.query("chatroom",  COLUMNS, selectQuery, new String[]{roomId},
                null, null, "message_utc_date DESC", "1");
        if(cursor!=null)
        {
            if (cursor.moveToFirst()){
                chatRoomBean = SetChatRoomInformation(cursor);
            }
            cursor.close();
        }
        return chatRoomBean;
    }

    /**
     * Maps the row the cursor is currently on. The caller must have positioned the cursor, and
     * this neither moves nor closes it. The cursor must carry every column read here, as COLUMNS
     * and the SELECT * queries do.
     */
    static ChatRoomBean SetChatRoomInformation(Cursor cursor)
    {
    	ChatRoomBean chatRoomBean = new ChatRoomBean();
        chatRoomBean.setRoomID(cursor.getString(cursor.getColumnIndex("room_id")));
 
        chatRoomBean.setMessageID(cursor.getString(cursor.getColumnIndex("message_id")));
        chatRoomBean.setMediaType(cursor.getInt(cursor.getColumnIndex("media_type")));
        chatRoomBean.setMessageText(cursor.getString(cursor.getColumnIndex("message_text")));
        chatRoomBean.setLocalMessageInformation(cursor.getString(cursor.getColumnIndex("local_message_information")));
        chatRoomBean.setMessageDate(new Date(cursor.getLong(cursor.getColumnIndex("message_date"))));
        chatRoomBean.setMessageUTCDate(new Date(cursor.getLong(cursor.getColumnIndex("message_utc_date"))));
        chatRoomBean.setMessageStatus(cursor.getInt(cursor.getColumnIndex("message_status")));
        chatRoomBean.setMessageFrom(cursor.getString(cursor.getColumnIndex("message_from")));
        chatRoomBean.setMessageLayoutDirection(cursor.getInt(cursor.getColumnIndex("message_layout_direction")));
        chatRoomBean.setMessageStar(cursor.getInt(cursor.getColumnIndex("message_star")));
        chatRoomBean.setMessageUnreadShown(cursor.getInt(cursor.getColumnIndex("message_unread_Shown")));
        chatRoomBean.setFromProfileName(cursor.getString(cursor.getColumnIndex("message_from_profile_name")));
        // No recipient column is read; the recipient is taken from room_id, the same value
        // getchatRoomBeanDateMessage gives both fields.
        chatRoomBean.setMessageTo(cursor.getString(cursor.getColumnIndex("room_id")));
        chatRoomBean.setDestType(cursor.getInt(cursor.getColumnIndex("dest_type")));
        chatRoomBean.setId(cursor.getLong(cursor.getColumnIndex("_id")));
    	return chatRoomBean;
    }

    /**
     * Every message of the room, in no fixed order since the query has no ORDER BY. The cursor is
     * closed here.
     */
    public static List<ChatRoomBean> getAllChatRoomMessages( String roomId , Context context)
    {
        Cursor cursor = getAllChatRoomsCursor(roomId,AnasSQLiteHelper.getAnasSql(context));
    	List<ChatRoomBean> ChatRoomList = getChatRoomListFromCursor(cursor);
        cursor.close();
    	return ChatRoomList;
    }

    /**
     * Rows with message_status 7 from all rooms, at most 100 and in no fixed order.
     */
    public static List<ChatRoomBean> getAllReadChatRoomMessages( Context context)
    {
        Cursor cursor = getAllReadChatRoomsCursor(AnasSQLiteHelper.getAnasSql(context));
        List<ChatRoomBean> ChatRoomList = getChatRoomListFromCursor(cursor);
        cursor.close();
        return ChatRoomList;
    }

    /**
     * The room's media_type 11 rows sent from the stored phone number, newest first and capped at
     * 100.
     */
    public static List<ChatRoomBean> getLiveLocationMessages( Context context , String roomId)
    {
        Cursor cursor = getLiveLocationChatRoomsCursor(AnasSQLiteHelper.getAnasSql(context),context, roomId );
        List<ChatRoomBean> ChatRoomList = getChatRoomListFromCursor(cursor);
        cursor.close();
        return ChatRoomList;
    }

    /**
     * Walks from the first row to the last, appending one bean per row. An empty cursor gives an
     * empty list. The cursor must not be null; it is left open after its last row for the caller
     * to close.
     */
    public static List<ChatRoomBean> getChatRoomListFromCursor(Cursor cursor)
    {
    	List<ChatRoomBean> ChatRoomList = new LinkedList<ChatRoomBean>();
        if (cursor.moveToFirst()) {
            do
            {
            	ChatRoomBean chatRoomBean = SetChatRoomInformation(cursor);
                ChatRoomList.add(chatRoomBean);
            } while (cursor.moveToNext());
        }
    	return ChatRoomList;
    }


    /**
     * Returns an open cursor that the caller must close.
     */
    public static Cursor getAllChatRoomsCursor( String roomId , AnasSQLiteHelper anasSQLiteHelper)
    {
        String selectQuery = "SELECT  * FROM chatroom where room_id = ?";
        SQLiteDatabase db = anasSQLiteHelper.getReadableDatabase();
        // String.valueOf turns a null roomId into the text "null", so the query then looks for
        // that text instead of failing.
        return db.rawQuery(selectQuery, new String[]{String.valueOf(roomId)});
    }

    /**
     * Ascending UTC order; getDateOfLastMessage relies on the first row being oldest and the last
     * newest.
     */
    public static Cursor getAllChatRoomsCursorOrderByUTCDate( String roomId , AnasSQLiteHelper anasSQLiteHelper)
    {
        String selectQuery = "SELECT  * FROM chatroom where room_id = ? ORDER BY message_utc_date";
        SQLiteDatabase db = anasSQLiteHelper.getReadableDatabase();
        return db.rawQuery(selectQuery, new String[]{String.valueOf(roomId)});
    }

    /**
     * Steps through a room's messages whose text contains searchString, in _id order. Returns the
     * next match after messageId when direction is true, or the previous match before it when
     * false, and -1 when there is none. Example with matches 3, 8 and 15: messageId 8 gives 15
     * forward and 3 backward; messageId 10 gives 15 forward and 8 backward; messageId 2 gives 3
     * forward and -1 backward.
     */
    public static int getChatMessagesContainhSearchString( String roomId , String searchString , AnasSQLiteHelper anasSQLiteHelper,int messageId , boolean direction)
    {
        String selectQuery = "SELECT  * FROM chatroom where room_id = ? AND message_text like ? ORDER BY _id";
        SQLiteDatabase db = anasSQLiteHelper.getReadableDatabase();
        Cursor cursor =  db.rawQuery(selectQuery, new String[]{String.valueOf(roomId), "%" + searchString + "%"});
        // -1 is the "no match" result; it is also what an empty match set returns.
        int id = -1;
        boolean isReturn = true;
        if(cursor!=null)
        {
            if(cursor.moveToFirst())
            {
                id = cursor.getInt(cursor.getColumnIndex("_id"));
                // Advances to the first match whose _id is at least messageId. If every match is
                // smaller, the cursor runs off the end, isReturn turns false and -1 comes back for
                // either direction; messageId 20 in the example gives -1.
                while(id < messageId && isReturn)
                {
                    isReturn = cursor.moveToNext();
                    if(isReturn)
                    {
                        id = cursor.getInt(cursor.getColumnIndex("_id"));
                    }
                }
                if(id >= messageId)
                {
                    // Going forward, a match sitting exactly on messageId is the current hit
                    // itself, so it steps once more; a larger _id is already the next match.
                    if(direction)
                    {
                        if(id == messageId)
                        {
                            isReturn = cursor.moveToNext();
                            if(isReturn)
                            {
                                id = cursor.getInt(cursor.getColumnIndex("_id"));
                            }
                        }
                    }
                    else
                    {
                        if(id >= messageId)
                        {
                            // The cursor is on the first match at or after messageId, so one step
                            // back is the last match before it. If there is none, moveToPrevious
                            // fails and -1 results.
                            isReturn = cursor.moveToPrevious();
                            if(isReturn)
                            {
                                id = cursor.getInt(cursor.getColumnIndex("_id"));
                            }
                        }
                    }
                }

            }
            // Closed on every path where the cursor is not null, before the result is chosen.
            cursor.close();
            if(isReturn)
            {
                return id;
            }
            else
            {
                id = -1;
            }
        }
    	return id;
    }


    /**
     * The literal status and the LIMIT are fixed in the SQL, so the query needs no arguments.
     */
    public static Cursor getAllReadChatRoomsCursor(AnasSQLiteHelper anasSQLiteHelper)
    {
        String selectQuery = "SELECT  * FROM chatroom where message_status = '7' LIMIT 100";
        SQLiteDatabase db = anasSQLiteHelper.getReadableDatabase();
        return db.rawQuery(selectQuery, null);
    }

    /**
     * The sender filter uses the international phone number kept by PresistanceStore; if that is
     * null, String.valueOf makes it the text "null".
     */
    public static Cursor getLiveLocationChatRoomsCursor(AnasSQLiteHelper anasSQLiteHelper, Context context, String roomId)
    {
        String selectQuery = "SELECT  * FROM chatroom where "
                + "room_id = ? AND "
                + "media_type = '11' AND "
                + "message_from = ?"
                +" ORDER BY message_utc_date DESC"
                +" LIMIT 100";
        SQLiteDatabase db = anasSQLiteHelper.getReadableDatabase();
        return db.rawQuery(selectQuery, new String[]{String.valueOf(roomId),
                String.valueOf(new PresistanceStore(context).getInternationalPhoneNumber())});
    }

    /**
     * Status-0 rows from all rooms, as an open cursor that the caller closes.
     */
    public static Cursor getAllPendingMessages(Context context)
    {
        String selectQuery = "SELECT  * FROM chatroom WHERE message_status = 0";
        SQLiteDatabase db = AnasSQLiteHelper.getAnasSql(context).getReadableDatabase();
        return db.rawQuery(selectQuery, null);
    }
    
    /**
     * Status-111 rows from all rooms, as an open cursor that the caller closes.
     */
    public static Cursor getAllPendingMultimediaMessages(Context context)
    {
        String selectQuery = "SELECT  * FROM chatroom WHERE message_status = 111";
        SQLiteDatabase db = AnasSQLiteHelper.getAnasSql(context).getReadableDatabase();
        return db.rawQuery(selectQuery, null);
    }

    /**
     * Updates the room summary first, then writes the profile name, the status and, if present,
     * the UTC time to every row with this message_id. Returns the number of rows changed.
     * Afterwards, when the current activity is a ChatActivity, its first fragment is cast to
     * ChatFragment and asked to restart its loader, so the open chat re-reads its rows.
     */
    public static int updateMessageStatus(ChatRoomBean chatRoomBean , Context context)
    {

    	Log.i("ChatRoomDAO", "updateMessageStatus = " + chatRoomBean);
        ChatRoomInformationDAO.updateMessageStatus(ChatRoomInformationDAO.getchatRoomInformationBean(chatRoomBean,null),context);
        SQLiteDatabase db = AnasSQLiteHelper.getAnasSql(context).getWritableDatabase();
        if(db.isOpen()){
        	Log.i("*****************", "DATABASE OPEN");
        }
        ContentValues cv = new ContentValues();
        cv.put("message_from_profile_name", chatRoomBean.getFromProfileName());
        cv.put("message_status", chatRoomBean.getMessageStatus());
        // A null UTC date leaves the stored time as it is instead of clearing it.
        if(chatRoomBean.getMessageUTCDate() != null)
            cv.put("message_utc_date", chatRoomBean.getMessageUTCDate().getTime());
       int i =  db.update("chatroom", cv, "message_id = ?", new String[] {String.valueOf(chatRoomBean.getMessageID())});
    	if(i > 0)
    	{
    		Log.i("*******************", "UPDATED *******************");
    	}
    	else{
    		Log.i("*******************", "NOT UPDATED *******************");
    	}

        // If no activity is current, the instanceof test on null is false and no refresh happens.
        FragmentActivity activity = ((MyApp)(context.getApplicationContext())).getCurrentActivity();
        if(activity instanceof ChatActivity
                && activity.getSupportFragmentManager().getFragments() != null
                && activity.getSupportFragmentManager().getFragments().get(0) != null)
        {
            ((ChatFragment) activity.getSupportFragmentManager().getFragments().get(0)).RestartLoader(-1);
        }
    	return i;
    }

    /**
     * Moves every row whose message_utc_date matches the bean's time, as rendered by
     * ApplicationStatics.getDateString, one millisecond earlier. Returns the number moved. For
     * example, a bean at 5,000 moves matching rows to 4,999.
     */
    public static int updateMessagesUtcDate(ChatRoomBean chatRoomBean , Context context)
    {

        Log.i("ChatRoomDAO", "updateMessageUtcDate = " + chatRoomBean);

        SQLiteDatabase db = AnasSQLiteHelper.getAnasSql(context).getWritableDatabase();
        if(db.isOpen()){
        	Log.i("*****************", "DATABASE OPEN");
        }
        ContentValues cv = new ContentValues();
        // With no UTC date there is nothing to match, so nothing is written and 0 is returned.
        if(chatRoomBean.getMessageUTCDate() == null)
            return 0;
        // The compared Date is the difference of two clock reads taken one after the other, which
        // is time zero whenever both return the same millisecond. A bean at that time writes
        // nothing.
        if(chatRoomBean.getMessageUTCDate().equals(new Date(new Date().getTime() - new Date().getTime())))
        {
            return 0;
        }
        cv.put("message_utc_date", chatRoomBean.getMessageUTCDate().getTime() - 1);
        int i =  db.update("chatroom", cv, "message_utc_date = ?", new String[] {ApplicationStatics.getDateString(chatRoomBean.getMessageUTCDate())});

        return i;
    }
    
    /**
     * Sets status 108 to 109 on every row in every room, and returns the count. The status is
     * literal in the clause, so the argument array is empty.
     */
    public static int updateDownloadMessageStatusToFailed(Context context)
    {
        Log.i("ChatRoomDAO", "updateLoadingMessageStatusToFailed ");
        SQLiteDatabase db = AnasSQLiteHelper.getAnasSql(context).getWritableDatabase();
        ContentValues cv = new ContentValues();
        cv.put("message_status", 109);
        int i =  db.update("chatroom", cv, "message_status =  108", new String[] {});
        return i;
    }
    
    /**
     * Sets status 106 to 110 on every row in every room, and returns the count.
     */
    public static int updateUploadMessageStatusToFailed(Context context)
    {
        Log.i("ChatRoomDAO", "updateLoadingMessageStatusToFailed ");
        SQLiteDatabase db = AnasSQLiteHelper.getAnasSql(context).getWritableDatabase();
        if(db.isOpen()){
        	Log.i("*****************", "DATABASE OPEN");
        }
        ContentValues cv = new ContentValues();
        cv.put("message_status", 110);
        int i =  db.update("chatroom", cv, "message_status =  106", new String[] {});
        return i;
    }
    

    /**
     * Updates the room summary first, then writes status and text to the rows with this
     * message_id. Unlike updateMessageStatus, it does not refresh an open chat screen.
     */
    public static int updateMessageStatusAndText(ChatRoomBean chatRoomBean , Context context)
    {

    	Log.i("ChatRoomDAO", "updateMessageStatus = " + chatRoomBean);
        ChatRoomInformationDAO.updateMessageStatus(ChatRoomInformationDAO.getchatRoomInformationBean(chatRoomBean,null),context);
        SQLiteDatabase db = AnasSQLiteHelper.getAnasSql(context).getWritableDatabase();
        ContentValues cv = new ContentValues();
        cv.put("message_status", chatRoomBean.getMessageStatus());
        cv.put("message_text", chatRoomBean.getMessageText());
        int i =  db.update("chatroom", cv, "message_id = ?", new String[] {String.valueOf(chatRoomBean.getMessageID())});
    	return i;
    }

    /**
     * Writes only the text, but still pushes the bean through the room summary's status update
     * first.
     */
    public static int updateMessageText(ChatRoomBean chatRoomBean , Context context)
    {

        Log.i("ChatRoomDAO", "updateMessageStatus = " + chatRoomBean);
        ChatRoomInformationDAO.updateMessageStatus(ChatRoomInformationDAO.getchatRoomInformationBean(chatRoomBean,null),context);
        SQLiteDatabase db = AnasSQLiteHelper.getAnasSql(context).getWritableDatabase();
        ContentValues cv = new ContentValues();
        cv.put("message_text", chatRoomBean.getMessageText());
        int i =  db.update("chatroom", cv, "message_id = ?", new String[] {String.valueOf(chatRoomBean.getMessageID())});
        return i;
    }
    
    /**
     * Writes status, media type and text by message_id, without touching the room summary.
     */
    public static int updateMessageStatusAndTextAndMediaType(ChatRoomBean chatRoomBean , Context context)
    {

    	Log.i("ChatRoomDAO", "updateMessageStatus = " + chatRoomBean);
        SQLiteDatabase db = AnasSQLiteHelper.getAnasSql(context).getWritableDatabase();
        ContentValues cv = new ContentValues();
        cv.put("message_status", chatRoomBean.getMessageStatus());
        cv.put("media_type", chatRoomBean.getMediaType());
        cv.put("message_text", chatRoomBean.getMessageText());
        int i =  db.update("chatroom", cv, "message_id = ?", new String[] {String.valueOf(chatRoomBean.getMessageID())});
    	return i;
    }
    
    /**
     * Writes media type and text by message_id; the status is left unchanged.
     */
    public static int updateTextAndMediaType(ChatRoomBean chatRoomBean , Context context)
    {

    	Log.i("ChatRoomDAO", "updateMessageStatus = " + chatRoomBean);
        SQLiteDatabase db = AnasSQLiteHelper.getAnasSql(context).getWritableDatabase();
        ContentValues cv = new ContentValues();
        cv.put("media_type", chatRoomBean.getMediaType());
        cv.put("message_text", chatRoomBean.getMessageText());
        int i =  db.update("chatroom", cv, "message_id = ?", new String[] {String.valueOf(chatRoomBean.getMessageID())});
    	return i;
    }
    
    /**
     * Writes status and local_message_information by message_id and returns the row count.
     */
    public static int updateMessageStatusAndLocalMessageInformation(ChatRoomBean chatRoomBean , Context context)
    {

    	Log.i("ChatRoomDAO", "updateMessageStatus = " + chatRoomBean);
        SQLiteDatabase db = AnasSQLiteHelper.getAnasSql(context).getWritableDatabase();
        ContentValues cv = new ContentValues();
        cv.put("message_status", chatRoomBean.getMessageStatus());
        cv.put("local_message_information", chatRoomBean.getLocalMessageInformation());
        int i =  db.update("chatroom", cv, "message_id = ?", new String[] {String.valueOf(chatRoomBean.getMessageID())});

    	return i;
    }
    
    /**
     * Replaces local_message_information for the rows with this message_id; a null messageId is
     * matched as the text "null".
     */
    public static int updateLocalMessageInformation(String messageId , String localMessageInformation , Context context)
    {

    	Log.i("ChatRoomDAO", "updateMessageStatus = " + localMessageInformation);
        SQLiteDatabase db = AnasSQLiteHelper.getAnasSql(context).getWritableDatabase();
        ContentValues cv = new ContentValues();
        cv.put("local_message_information", localMessageInformation);
        int i =  db.update("chatroom", cv, "message_id = ?", new String[] {String.valueOf(messageId)});
    	return i;
    }


    /**
     * Replaces only the text by message_id, with no room summary update.
     */
    public static int updateChatText(String messageId , String messageText , Context context)
    {

    	Log.i("ChatRoomDAO", "updateMessageText = " + messageText);
        SQLiteDatabase db = AnasSQLiteHelper.getAnasSql(context).getWritableDatabase();
        ContentValues cv = new ContentValues();
        cv.put("message_text", messageText);
        int i =  db.update("chatroom", cv, "message_id = ?", new String[] {String.valueOf(messageId)});
    	return i;
    }
    
    /**
     * Copies the bean's star flag to the rows with its message_id.
     */
    public static int updateStarMessage(ChatRoomBean chatRoomBean , Context context)
    {

    	Log.i("ChatRoomDAO", "updateMessageStatus = " + chatRoomBean);
        SQLiteDatabase db = AnasSQLiteHelper.getAnasSql(context).getWritableDatabase();

        ContentValues cv = new ContentValues();
        cv.put("message_star", chatRoomBean.getMessageStar());
        int i =  db.update("chatroom", cv, "message_id = ?", new String[] {String.valueOf(chatRoomBean.getMessageID())});
    	
    	return i;
    }
    
    /**
     * A null where clause clears the star on every row of every room; returns how many rows were
     * updated.
     */
    public static int ResetAllStarMessage (Context context) {
       
        SQLiteDatabase db = AnasSQLiteHelper.getAnasSql(context).getWritableDatabase();
        ContentValues cv = new ContentValues();
        cv.put("message_star", 0);
        return db.update("chatroom", cv, null, null);
    }
    
    /**
     * Copies the bean's message_unread_Shown flag to the rows with its message_id.
     */
    public static int updateMessageUnreadShown(ChatRoomBean chatRoomBean , Context context)
    {

    	Log.i("ChatRoomDAO", "updateMessageStatus = " + chatRoomBean);
        SQLiteDatabase db = AnasSQLiteHelper.getAnasSql(context).getWritableDatabase();
        ContentValues cv = new ContentValues();
        cv.put("message_unread_Shown", chatRoomBean.getMessageUnreadShown());
        int i =  db.update("chatroom", cv, "message_id = ?", new String[] {String.valueOf(chatRoomBean.getMessageID())});
    	return i;
    }

    /**
     * Removes every message of the room and returns true when at least one row was deleted. The
     * room summary is not changed here.
     */
    public static boolean deleteChatRoom(String roomId , Context context)
    {
        SQLiteDatabase db = AnasSQLiteHelper.getAnasSql(context).getWritableDatabase();
        if (db.delete("chatroom", "room_id = ?", new String[]
                {
               
                        String.valueOf(roomId)
                }) > 0) {
            return true;
           
        }
        return false;
    }
    
    /**
     * Empties the whole table, every room included; true when any row was removed.
     */
    public static boolean deleteChatRooms(Context context)
    {
        SQLiteDatabase db = AnasSQLiteHelper.getAnasSql(context).getWritableDatabase();
        if (db.delete("chatroom", null, null) > 0)
        {
            return true;
            
        }
        return false;
    }
    
    /**
     * Deletes one message, then rebuilds the room summary from the room's highest-_id remaining
     * row, or a default summary when the room is now empty. Returns true only when a row was
     * deleted and addUpdateChatRoom returned 0. An id that matches nothing deletes nothing and
     * gives false.
     */
    public static boolean deleteChatMessage(String msgID , Context context){

        // Must be read before the delete, because the room id for rebuilding the summary comes
        // from this row.
        ChatRoomBean chatBean = getChatByMessageId(msgID, context);
        SQLiteDatabase db = AnasSQLiteHelper.getAnasSql(context).getWritableDatabase();
        if (db.delete("chatroom", "message_id = ?", new String[]{String.valueOf(msgID)}) > 0) {
            ChatRoomBean lastChatMessage = getLastChatRoomMessage(chatBean.getRoomID(),context);
            ChatRoomInformationBean newChatRoomBean;
            if(lastChatMessage != null) {
                newChatRoomBean = ChatRoomInformationDAO.getchatRoomInformationBean(lastChatMessage , null);
            }
            else {
                newChatRoomBean = ChatRoomInformationDAO.getDefaultChatRoomInformationBean(chatBean);
            }
            // A count of 0 is passed when writing the rebuilt summary.
            int i = ChatRoomInformationDAO.addUpdateChatRoom(newChatRoomBean,0,context);
            if(i == 0)
            {
                return true;
            }

            
        }
        return false;
    }

	/**
	 * True only when the room has at least one stored row. The cursor is closed here.
	 */
	public static boolean findChatRoomIfExist(ChatRoomBean chatRoomBean,Context context) {
		
		String selectQuery = "SELECT  * FROM chatroom WHERE room_id = ?";
        SQLiteDatabase db = AnasSQLiteHelper.getAnasSql(context).getWritableDatabase();
        Cursor cursor = db.rawQuery(selectQuery, new String[]{String.valueOf(chatRoomBean.getRoomID())});
        boolean exists = cursor.moveToFirst();
        cursor.close();
		return exists;
	}

    /**
     * The room's media_type 4 and 10 rows in no fixed order, as an open cursor that the caller
     * closes.
     */
    public static Cursor getAllChatRoomImages(String roomId , Context context){
        SQLiteDatabase db = AnasSQLiteHelper.getAnasSql(context).getWritableDatabase();
        String selectQuery = "SELECT * FROM chatroom WHERE room_id = ? AND (media_type = 4"
               +" OR media_type = 10 )";
        return  db.rawQuery(selectQuery, new String[]{String.valueOf(roomId)});

    }

}
