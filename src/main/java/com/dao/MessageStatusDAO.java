/*
 * Keeps one status record per pair of message id and sender in message_status_table, each with a
 * date and an integer status. Methods take an AnasSQLiteHelper directly rather than a Context.
 * insertMessageStatus works as an upsert: it first looks the pair up with
 * getMessageStatusByIdAndByFrom, then either inserts a new row or calls updateMessageStatus. The
 * list readers wrap the two cursor methods and copy each row into a MessageStatus.
 */
package com.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.model.MessageStatus;

import java.util.LinkedList;
import java.util.List;

public class MessageStatusDAO {
    /**
     * Projection for getMessageStatusByIdAndByFrom, holding exactly the four columns mapped there.
     */
    public static final String[] COLUMNS = new String[]{
            "message_id",
            "message_from",
            "message_date",
            "message_status"
    };

    /**
     * When no row exists for this id and sender, all four fields are inserted. Otherwise
     * updateMessageStatus overwrites only date and status, since the id and sender already match.
     */
    public static void insertMessageStatus(MessageStatus messageStatus, AnasSQLiteHelper anasSQLiteHelper ) {
        SQLiteDatabase db = anasSQLiteHelper.getWritableDatabase();
        if (getMessageStatusByIdAndByFrom(messageStatus, anasSQLiteHelper) == null) {
            ContentValues values = new ContentValues();
            values.put("message_date", messageStatus.getMessageDate());
            values.put("message_status", messageStatus.getMessageStatus());
            values.put("message_from", messageStatus.getMessageFrom());
            values.put("message_id", messageStatus.getMessageId());
            db.insert("message_status_table", null, values);
        } else {
            Log.i("updateMessageStatus", "updateMessageStatus");
            updateMessageStatus(messageStatus, anasSQLiteHelper);
        }

    }

    /**
     * Reads only messageId and messageFrom from the argument, as the lookup key. The result is a
     * new object filled from the first matching row, or null when there is none.
     */
    public static MessageStatus getMessageStatusByIdAndByFrom(MessageStatus messageStatus,
                                                              AnasSQLiteHelper anasSQLiteHelper) {
        MessageStatus msStatus = null;
        SQLiteDatabase database = anasSQLiteHelper.getReadableDatabase();

        Cursor cursor = database.query("message_status_table", COLUMNS,
                " message_id = ? AND message_from= ?",
                new String[]{String.valueOf(messageStatus.getMessageId()),
                        messageStatus.getMessageFrom()}, null, null, null, null);

        if (cursor != null) {
            if (cursor.moveToFirst()) {
                msStatus = new MessageStatus();
                msStatus.setMessageId(cursor.getString(cursor
                        .getColumnIndex("message_id")));
                msStatus.setMessageFrom(cursor.getString(cursor
                        .getColumnIndex("message_from")));
                msStatus.setMessageDate(cursor.getString(cursor
                        .getColumnIndex("message_date")));
                msStatus.setMessageStatus(cursor.getInt(cursor
                        .getColumnIndex("message_status")));

            }
            cursor.close();
        }
        return msStatus;
    }

    /**
     * Returns the records of all senders for one message id, one MessageStatus per row, or an
     * empty list when the id has no rows. The cursor is closed before returning.
     */
    public static List<MessageStatus> getMessageStatusByMesaageId(String messageId,
                                                                  AnasSQLiteHelper anasSQLiteHelper) {
        List<MessageStatus> MessageStatusList = new LinkedList<MessageStatus>();

        Cursor cursor = getAllMessageStatusesByMessageId(anasSQLiteHelper, messageId);
        if (cursor.moveToFirst()) {
            MessageStatus messageStatus;
            do {
                messageStatus = new MessageStatus();
                messageStatus.setMessageDate(cursor.getString(cursor
                        .getColumnIndex("message_date")));
                messageStatus.setMessageFrom(cursor.getString(cursor
                        .getColumnIndex("message_from")));
                messageStatus.setMessageId(cursor.getString(cursor
                        .getColumnIndex("message_id")));
                messageStatus.setMessageStatus(cursor.getInt(cursor
                        .getColumnIndex("message_status")));
                MessageStatusList.add(messageStatus);
            } while (cursor.moveToNext());
        }

        cursor.close();
        return MessageStatusList;
    }

    /**
     * Uses the same mapping as getMessageStatusByMesaageId but over the whole table, with no
     * filter and no requested order.
     */
    public static List<MessageStatus> getAllMessages(AnasSQLiteHelper anasSQLiteHelper) {
        List<MessageStatus> MessageStatusList = new LinkedList<MessageStatus>();

        Cursor cursor = getAllMessageStatuses(anasSQLiteHelper);
        if (cursor.moveToFirst()) {
            MessageStatus messageStatus;
            do {
                messageStatus = new MessageStatus();
                messageStatus.setMessageDate(cursor.getString(cursor
                        .getColumnIndex("message_date")));
                messageStatus.setMessageFrom(cursor.getString(cursor
                        .getColumnIndex("message_from")));
                messageStatus.setMessageId(cursor.getString(cursor
                        .getColumnIndex("message_id")));
                messageStatus.setMessageStatus(cursor.getInt(cursor
                        .getColumnIndex("message_status")));
                MessageStatusList.add(messageStatus);
            } while (cursor.moveToNext());
        }

        cursor.close();
        return MessageStatusList;
    }

    /**
     * Returns an open cursor over every row; the caller must close it, as getAllMessages does.
     */
    public static Cursor getAllMessageStatuses(AnasSQLiteHelper anasSQLiteHelper) {

        String GET_ALL_MESSAGE_STATUS_QUERY = "SELECT  * FROM " +
                "message_status_table";
        SQLiteDatabase database = anasSQLiteHelper.getWritableDatabase();
        Cursor cursor = database.rawQuery(GET_ALL_MESSAGE_STATUS_QUERY, null);

        return cursor;
    }

    /**
     * Returns a cursor over the rows whose message_id equals messageId; the caller must close it.
     */
    public static Cursor getAllMessageStatusesByMessageId(AnasSQLiteHelper anasSQLiteHelper, String messageId) {

        String GET_ALL_MESSAGE_STATUS_BY_MESSAGE_ID_QUERY = "SELECT  * FROM " +
                "message_status_table" + " where " + "message_id" + " = ?";
        SQLiteDatabase database = anasSQLiteHelper.getWritableDatabase();
        Cursor cursor = database.rawQuery(GET_ALL_MESSAGE_STATUS_BY_MESSAGE_ID_QUERY,
                new String[]{String.valueOf(messageId)});

        return cursor;
    }

    /**
     * Matches on message_id and message_from and writes only date and status, so a record's key
     * never changes here. The returned count is logged and is 0 when no record matches.
     */
    public static int updateMessageStatus(
            MessageStatus messageStatus, AnasSQLiteHelper anasSQLiteHelper) {

        SQLiteDatabase db = anasSQLiteHelper.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("message_date", messageStatus.getMessageDate());
        values.put("message_status", messageStatus.getMessageStatus());
        int nummer = db.update("message_status_table", values, "message_id = ? AND message_from= ?",
                new String[]{messageStatus.getMessageId(), messageStatus.getMessageFrom()});
        Log.i("updateMessageStatus", "updateMessageStatus" + nummer);
        return nummer;

    }

    /**
     * Removes the records of every sender for this message id.
     */
    public static void deleteMessageStatusByMessageID(
            String messageId, AnasSQLiteHelper anasSQLiteHelper) {

        SQLiteDatabase database = anasSQLiteHelper.getWritableDatabase();
        database.delete("message_status_table", "message_id" + " = ?",
                new String[]{String.valueOf(messageId)});
    }
}
