package com.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.model.ChatRoomBean;
import com.model.ChatRoomInformationBean;
import com.util.ApplicationStatics;
import com.util.Utilities;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.UUID;

/**
 * Data access for the chatroom_information table, which keeps one summary row per room: its last
 * message, the unread count and a free-form local_information string. All methods are static and
 * open the database through AnasSQLiteHelper unless a database is passed in.
 */
public class ChatRoomInformationDAO {

	/**
	 * Modes for addUpdateChatRoom. Any value other than INCREMENT or DO_NOT_CHANGE acts as a
	 * reset, and with no existing row DO_NOT_CHANGE also gives 0.
	 */
	public static final int RESET_NUMBER_UNREAD_MESSAGES = 0;
	public static final int INCREMENT_NUMBER_UNREAD_MESSAGES = 1;
	public static final int DO_NOT_CHANGE_NUMBER_UNREAD_MESSAGES = 2;

	/**
	 * Projection used by both room_id queries. getLocalInformation reads local_information through
	 * it, so that column must stay listed.
	 */
	public static final String[] COLUMNS = { "_id",
			"room_id",
			"message_id",
			"last_message_date",
			"number_unread_messages",
			"message_status",
			"last_message_text",
			"media_type",
			"creation_date",
			"message_from",
			"message_from_profile_name",
			"local_information" };

	/**
	 * used this method to add new conversations between specific user from
	 * another one
	 * 
	 * @param chatRoomInformationBean
	 *            object from chat room information model
	 * @return long that represent id from chat room information table
	 */
	public static long addChatRoomInformation(ChatRoomInformationBean chatRoomInformationBean,
			Context context) {
		Log.i("addChatRoom", "text " + chatRoomInformationBean.getRoomID());
		SQLiteDatabase database = AnasSQLiteHelper.getAnasSql(context)
				.getWritableDatabase();
		return addChatRoomInformation(database, chatRoomInformationBean);
	}

	/**
	 * Inserts with the caller's database so several writes can share one connection or
	 * transaction. Returns the new row id, or -1 if the insert fails.
	 */
	public static long addChatRoomInformation(SQLiteDatabase database,
			ChatRoomInformationBean chatRoomInformationBean) {

		ContentValues values = new ContentValues();
		values.put("room_id",
				chatRoomInformationBean.getRoomID());
		values.put("message_id",
				chatRoomInformationBean.getMessageID());
		values.put("media_type",
				chatRoomInformationBean.getMediaType());
		values.put("last_message_text",
				chatRoomInformationBean.getLastMessageText());
		// last_message_date is always stamped with the current time on insert; the bean's own last
		// message date is ignored here.
		values.put("last_message_date",
				(new Date()).getTime());
		values.put("message_status",
				chatRoomInformationBean.getMessageStatus());

		values.put("message_from_profile_name",
				chatRoomInformationBean.getFromProfileName());
		values.put("message_from",
				chatRoomInformationBean.getMessageFrom());
		// A count of zero or less is left out, so the column takes its table default rather than
		// the bean's value.
		if (chatRoomInformationBean.getNumberOfUnreadMessages() > 0) {
			values.put(
					"number_unread_messages",
					chatRoomInformationBean.getNumberOfUnreadMessages());
		}
		// creation_date is only written when one is set, so a null date leaves the column at its
		// default.
		if (chatRoomInformationBean.getCreationDate() != null) {
			values.put("creation_date",
					chatRoomInformationBean.getCreationDate().getTime());
		}

		return database.insert("chatroom_information",
				null, values);
	}

	/**
	 * used this method to get message information between logged in user from
	 * the other one
	 * 
	 * @param roomId
	 *            id of the chat room to look up
	 * @return object from type chat room information, or null if not found
	 */
	public static ChatRoomInformationBean getChatByRoomId(String roomId,
			Context context) {
		// Returns the first matching row only; room_id is treated as unique by the add-or-update
		// logic.
		SQLiteDatabase db = AnasSQLiteHelper.getAnasSql(context)
				.getReadableDatabase();
		Cursor cursor = db.query(
				"chatroom_information", COLUMNS,
				" room_id = ?",
				new String[] { roomId }, null, null, null,
				null);
		if (cursor != null && cursor.moveToFirst()) {
			ChatRoomInformationBean chatRoomInformationBean = new ChatRoomInformationBean();
			chatRoomInformationBean.setMessageID(cursor.getString(cursor
					.getColumnIndex("message_id")));
			chatRoomInformationBean.setNumberOfUnreadMessages(cursor.getInt(cursor
					.getColumnIndex("number_unread_messages")));
			chatRoomInformationBean.setRoomID(cursor.getString(cursor
					.getColumnIndex("room_id")));
			chatRoomInformationBean
					.setMessageFrom(cursor.getString(cursor
							.getColumnIndex("message_from")));
			chatRoomInformationBean
					.setFromProfileName(cursor.getString(cursor
							.getColumnIndex("message_from_profile_name")));
			chatRoomInformationBean.setMediaType(cursor.getInt(cursor
					.getColumnIndex("media_type")));
			chatRoomInformationBean.setLastMessageDate(new Date(cursor.getLong(cursor
					.getColumnIndex("last_message_date"))));
			chatRoomInformationBean.setLastMessageText(cursor.getString(cursor
					.getColumnIndex("last_message_text")));
			chatRoomInformationBean.setMessageStatus(cursor.getInt(cursor
					.getColumnIndex("message_status")));
			// A null creation_date reads as 0 from getLong, which gives the epoch rather than a
			// null Date.
			Date dt = new Date(cursor.getLong(
					cursor.getColumnIndex("creation_date"))
			);
			chatRoomInformationBean.setCreationDate(dt);
			// The cursor is closed only on the found path; an empty result returns null without
			// closing it.
			cursor.close();
			return chatRoomInformationBean;
		} else {
			return null;
		}
	}

	/**
	 * Returns null when no row exists for the room, and also when the row's local_information is
	 * null.
	 */
	public static String getLocalInformation(Context context, String roomId) {
		SQLiteDatabase db = AnasSQLiteHelper.getAnasSql(context)
				.getReadableDatabase();
		Cursor cursor = db.query(
				"chatroom_information", COLUMNS,
				" room_id = ?",
				new String[] { roomId }, null, null, null,
				null);
		if (cursor != null && cursor.moveToFirst()) {
			String local_information = cursor.getString(cursor
					.getColumnIndex("local_information"));
			cursor.close();
			return local_information;
		} else {
			return null;
		}
	}

	/**
	 * used this method to update the message status of a chat room
	 * information row
	 * 
	 * @param chatRoomInformationBean
	 *            object from type information need to update
	 * @return int number of rows affected
	 */
	public static int updateMessageStatus(
			ChatRoomInformationBean chatRoomInformationBean, Context context) {
		Log.i("ChatRoomDAO","updateMessageStatus = "+chatRoomInformationBean.getMessageStatus());
		SQLiteDatabase db = AnasSQLiteHelper.getAnasSql(context)
				.getWritableDatabase();
		ContentValues values = new ContentValues();
		values.put("message_status",
				chatRoomInformationBean.getMessageStatus());
		// Matches on both room and message id, so a status update for an older message, made after
		// a newer one replaced the row, changes nothing (returns 0).
		return db.update("chatroom_information", values,
				"room_id = ? AND message_id= ?",
				new String[] { chatRoomInformationBean.getRoomID(),
						chatRoomInformationBean.getMessageID() });
	}

	public static int updateLocalInformation(String roomId,
			String local_information, Context context) {
		Log.i("ChatRoomDAO","updateLocalInformation = "+local_information);
		SQLiteDatabase db = AnasSQLiteHelper.getAnasSql(context)
				.getWritableDatabase();
		ContentValues values = new ContentValues();
		values.put("local_information",
				local_information);
		return db.update("chatroom_information", values,
				"room_id = ? ",
				new String[] { roomId });
	}

	public static int updateMessageLastMessage(String roomId,
			String last_message_text, Context context) {
		Log.i("ChatRoomDAO","updateMessageLastMessage = "+last_message_text);
		SQLiteDatabase db = AnasSQLiteHelper.getAnasSql(context)
				.getWritableDatabase();
		ContentValues values = new ContentValues();
		values.put("last_message_text",
				last_message_text);
		return db.update("chatroom_information", values,
				"room_id = ? ",
				new String[] { roomId });
	}

	/**
	 * used this method to update chat room information, how chat room id as the
	 * key
	 * 
	 * @param chatRoomInformationBean
	 *            new model to be updated
	 * @return int number of rows affected
	 */
	public static int updateChatRoom(
			ChatRoomInformationBean chatRoomInformationBean, Context context) {
		SQLiteDatabase db = AnasSQLiteHelper.getAnasSql(context)
				.getWritableDatabase();
		return updateChatRoom(db, chatRoomInformationBean);
	}

	/**
	 * used this method to update chat room information, how chat room id as the
	 * key
	 * 
	 * @param chatRoomInformationBean
	 *            new model to be updated
	 * @return int number of rows affected
	 */
	public static int updateChatRoom(SQLiteDatabase db,
			ChatRoomInformationBean chatRoomInformationBean) {

		ContentValues values = new ContentValues();
		values.put("message_id",
				chatRoomInformationBean.getMessageID());
		values.put("media_type",
				chatRoomInformationBean.getMediaType());
		values.put("last_message_text",
				chatRoomInformationBean.getLastMessageText());

		values.put("message_from",
				chatRoomInformationBean.getMessageFrom());

		values.put("message_from_profile_name",
				chatRoomInformationBean.getFromProfileName());
		values.put("last_message_date",
				chatRoomInformationBean.getLastMessageDate().getTime());
		values.put("message_status",
				chatRoomInformationBean.getMessageStatus());
		// A negative count is stored as 0. prepareChatRoomInformationBean sets -1, but
		// addUpdateChatRoom overwrites it before this point.
		if (chatRoomInformationBean.getNumberOfUnreadMessages() >= 0) {
			values.put(
					"number_unread_messages",
					chatRoomInformationBean.getNumberOfUnreadMessages());
		} else {
			values.put(
					"number_unread_messages",
					0);
		}

		if (chatRoomInformationBean.getCreationDate() != null) {
			values.put("creation_date",
					chatRoomInformationBean.getCreationDate().getTime());
		}
		// Returns the affected row count; 0 means no row has this room id, and no row is inserted
		// in that case.
		return db.update("chatroom_information", values,
				"room_id = ?",
				new String[] { chatRoomInformationBean.getRoomID() });
	}

	/**
	 * update number of unread messages in chat room information
	 * 
	 * @param roomId
	 *            id of the chat room number of unread messages need to updated
	 * @param numberOfUnreadMessage
	 *            new value for number of unread messages
	 * @return int number of rows affected
	 */
	public static int updateUnreadMessages(String roomId,
			int numberOfUnreadMessage, Context context) {

		SQLiteDatabase db = AnasSQLiteHelper.getAnasSql(context)
				.getWritableDatabase();

		ContentValues values = new ContentValues();
		values.put("number_unread_messages",
				numberOfUnreadMessage);

		return db.update("chatroom_information", values,
				"room_id = ?",
				new String[] { roomId });
	}

	/**
	 * add chat room information if there is no conversation between
	 * loggedin user and the other user otherwise update chat room information
	 * 
	 * @param chatRoomInformationBean
	 *            the object need to add or update to chat room
	 * @param incrementNumberOfUnreadMessage
	 *            whether to reset, increment or keep the number of unread
	 *            messages
	 * @return always 0
	 */
	public static int addUpdateChatRoom(
			ChatRoomInformationBean chatRoomInformationBean,
			int incrementNumberOfUnreadMessage, Context context) {
		ChatRoomInformationBean chatRoomInformationBean_Old = getChatByRoomId(
				chatRoomInformationBean.getRoomID(), context);
		if (chatRoomInformationBean_Old != null) {
			setNumberOfUnreadMessages(chatRoomInformationBean,
					chatRoomInformationBean_Old,
					incrementNumberOfUnreadMessage);
			// The unread count must be settled before the update, because updateChatRoom writes
			// whatever count the bean holds.
			updateChatRoom(chatRoomInformationBean, context);
		} else {
			setNumberOfUnreadMessages(chatRoomInformationBean,
					incrementNumberOfUnreadMessage);
			addChatRoomInformation(chatRoomInformationBean, context);
		}
		return 0;
	}

	/**
	 * add chat room information if there is no conversation between
	 * loggedin user and the other user otherwise update chat room information,
	 * then refresh the unread badge
	 * 
	 * @param db
	 *            the database to used for storing
	 * @param chatRoomInformationBean
	 *            the object need to add or update to chat room
	 * @param incrementNumberOfUnreadMessage
	 *            whether to reset, increment or keep the number of unread
	 *            messages
	 * @return always 0
	 */
	public static int addUpdateChatRoom(SQLiteDatabase db,
			ChatRoomInformationBean chatRoomInformationBean,
			int incrementNumberOfUnreadMessage, Context context) {
		ChatRoomInformationBean chatRoomInformationBean_Old = getChatByRoomId(
				chatRoomInformationBean.getRoomID(), context);
		if (chatRoomInformationBean_Old != null) {
			setNumberOfUnreadMessages(chatRoomInformationBean,
					chatRoomInformationBean_Old,
					incrementNumberOfUnreadMessage);
			updateChatRoom(db, chatRoomInformationBean);
		} else {
			setNumberOfUnreadMessages(chatRoomInformationBean,
					incrementNumberOfUnreadMessage);
			addChatRoomInformation(db, chatRoomInformationBean);
		}

		// The badge is recomputed from the sum over all rows after the write. A return of -1 (no
		// result row) is passed on unchanged.
		int numberOfUndreadMessages = getAllUndreadMessages(context);
		Utilities.setBadge(context, numberOfUndreadMessages);
		return 0;
	}

	/**
	 * set number of unread message to 0 with no conversation found and one if
	 * message is incoming
	 * 
	 * @param chatRoomInformationBean_New
	 *            the new chat room information requested
	 * @param incrementNumberOfUnreadMessages
	 *            whether to increase or reset unread messages count
	 */
	private static void setNumberOfUnreadMessages(
			ChatRoomInformationBean chatRoomInformationBean_New,
			int incrementNumberOfUnreadMessages) {

		if (incrementNumberOfUnreadMessages == INCREMENT_NUMBER_UNREAD_MESSAGES) {// incoming
																					// message
			chatRoomInformationBean_New.setNumberOfUnreadMessages(1);
		} else {
			chatRoomInformationBean_New.setNumberOfUnreadMessages(0);
		}
	}

	/**
	 * used when there is chat room information to get old number of unread
	 * messages and increase, keep or reset it
	 * 
	 * @param chatRoomInformationBean_New
	 *            the new chat room information requested
	 * @param chatRoomInformationBean_Old
	 *            the old chat room information requested
	 * @param incrementNumberOfUnreadMessages
	 *            whether to increase, keep or reset unread messages count
	 */
	private static void setNumberOfUnreadMessages(
			ChatRoomInformationBean chatRoomInformationBean_New,
			ChatRoomInformationBean chatRoomInformationBean_Old,
			int incrementNumberOfUnreadMessages) {
		if (incrementNumberOfUnreadMessages == INCREMENT_NUMBER_UNREAD_MESSAGES)
			chatRoomInformationBean_New
					.setNumberOfUnreadMessages(chatRoomInformationBean_Old
							.getNumberOfUnreadMessages() + 1);
		else if (incrementNumberOfUnreadMessages == DO_NOT_CHANGE_NUMBER_UNREAD_MESSAGES)
			chatRoomInformationBean_New
					.setNumberOfUnreadMessages(chatRoomInformationBean_Old
							.getNumberOfUnreadMessages());
		else
			// ==RESET_NUMBER_UNREAD_MESSAGES
			chatRoomInformationBean_New.setNumberOfUnreadMessages(0);
	}

	/**
	 * delete chat room information from the the table
	 * 
	 * @param roomId
	 *            the value used to delete row which has this value
	 */
	public static void deleteChatRoom(String roomId, Context context) {
		SQLiteDatabase db = AnasSQLiteHelper.getAnasSql(context)
				.getWritableDatabase();
		db.delete("chatroom_information",
				"room_id = ?",
				new String[] { roomId });
	}

	/**
	 * Deletes every row whose room_id is NOT in the list, so it keeps only the given rooms. A null
	 * argument deletes nothing.
	 */
	public static void deleteChatRooms(Context context, String roomIds) {
		if (roomIds == null) {
			return;
		}
		SQLiteDatabase db = AnasSQLiteHelper.getAnasSql(context)
				.getWritableDatabase();
		List<String> ids = splitRoomIds(roomIds);
		// Builds one placeholder per id; for example, three ids give "?,?,?".
		StringBuilder placeholders = new StringBuilder();
		for (int i = 0; i < ids.size(); i++) {
			placeholders.append(i == 0 ? "?" : ",?");
		}
		db.delete("chatroom_information",
				"room_id"
						+ " not IN ("+placeholders+")",
				ids.toArray(new String[ids.size()]));
	}

	/**
	 * Splits a comma or whitespace separated list, where single or double quotes may wrap an item.
	 * A doubled quote inside quotes stands for one quote, so 'a''b', c gives [a'b, c]. Unquoted
	 * items run up to the next comma and are trimmed. An unterminated quote takes the rest of the
	 * string.
	 */
	private static List<String> splitRoomIds(String roomIds) {
		List<String> ids = new ArrayList<String>();
		int i = 0;
		int n = roomIds.length();
		while (i < n) {
			char c = roomIds.charAt(i);
			if (c == ',' || Character.isWhitespace(c)) {
				i++;
				continue;
			}
			StringBuilder sb = new StringBuilder();
			if (c == '\'' || c == '"') {
				i++;
				while (i < n) {
					char d = roomIds.charAt(i);
					if (d == c) {
						if (i + 1 < n && roomIds.charAt(i + 1) == c) {
							sb.append(c);
							i += 2;
							continue;
						}
						i++;
						break;
					}
					sb.append(d);
					i++;
				}
				ids.add(sb.toString());
			} else {
				while (i < n && roomIds.charAt(i) != ',') {
					sb.append(roomIds.charAt(i));
					i++;
				}
				ids.add(sb.toString().trim());
			}
		}
		return ids;
	}

	/**
	 * build a chat room information object from a chat room object
	 * 
	 * @param chatLogObject
	 *            object from chat room model class
	 * @param creationDate
	 *            creation date as string, may be null or empty
	 * @return object from chat room information class
	 */
	public static ChatRoomInformationBean getchatRoomInformationBean(
			ChatRoomBean chatLogObject, String creationDate) {
		ChatRoomInformationBean chatRoomInformationBean = new ChatRoomInformationBean();
		chatRoomInformationBean.setRoomID(chatLogObject.getRoomID());
		chatRoomInformationBean.setMessageFrom(chatLogObject.getMessageFrom());
		chatRoomInformationBean.setFromProfileName(chatLogObject
				.getFromProfileName());
		chatRoomInformationBean.setMessageID(chatLogObject.getMessageID());
		chatRoomInformationBean.setLastMessageText(chatLogObject
				.getMessageText());
		chatRoomInformationBean.setLastMessageDate(chatLogObject
				.getMessageDate());
		chatRoomInformationBean.setMediaType(chatLogObject.getMediaType());
		chatRoomInformationBean.setMessageStatus(chatLogObject
				.getMessageStatus());
		// If parsing fails, the creation date falls back to the current time. A null or empty
		// string leaves it unset.
		if (creationDate != null && creationDate.length() > 0) {
			Date dt = new Date();
			try{
				dt = ApplicationStatics.convertStringToDate(creationDate);
			}catch(Exception e){}			
			chatRoomInformationBean.setCreationDate(new Date(dt.getTime()));
		}
		return chatRoomInformationBean;
	}

	/**
	 * build a chat room information object with empty text and default media
	 * type
	 * 
	 * @param chatRoomBean
	 *            object from chat room model class
	 * @return object from chat room information class
	 */
	public static ChatRoomInformationBean getDefaultChatRoomInformationBean(
			ChatRoomBean chatRoomBean) {
		ChatRoomInformationBean chatRoomInformationBean = new ChatRoomInformationBean();
		chatRoomInformationBean.setRoomID(chatRoomBean.getRoomID());
		chatRoomInformationBean.setMessageFrom(chatRoomBean.getMessageFrom());
		chatRoomInformationBean.setFromProfileName(chatRoomBean
				.getFromProfileName());
		chatRoomInformationBean.setMessageID(chatRoomBean.getMessageID());
		chatRoomInformationBean.setLastMessageText("");
		chatRoomInformationBean.setLastMessageDate(chatRoomBean
				.getMessageDate());
		chatRoomInformationBean.setMediaType(0);
		chatRoomInformationBean
				.setMessageStatus(chatRoomBean.getMessageStatus());
		return chatRoomInformationBean;
	}

	/**
	 * add chat room information for specific room id without any message
	 * 
	 * @param context
	 *            the application context used for get database
	 * @param roomId
	 *            the specific id for chat room
	 * @param draftString
	 *            the text stored as last message
	 */
	public static void AddChatRoomForId(Context context, String roomId,
			String draftString) {
		ChatRoomInformationBean chatRoomInformationBean = prepareChatRoomInformationBean(
				roomId, draftString);
		addUpdateChatRoom(chatRoomInformationBean,
				RESET_NUMBER_UNREAD_MESSAGES, context);
	}

	/**
	 * add chat room information for specific room id without any message
	 * 
	 * @param context
	 *            the application context used for get database
	 * @param db
	 *            the database to used inserting
	 * @param roomId
	 *            the specific id for chat room
	 * @param draftString
	 *            the text stored as last message
	 */
	public static void AddChatRoomForId(SQLiteDatabase db, Context context,
			String roomId, String draftString) {
		ChatRoomInformationBean chatRoomInformationBean = prepareChatRoomInformationBean(
				roomId, draftString);
		addUpdateChatRoom(db, chatRoomInformationBean,
				RESET_NUMBER_UNREAD_MESSAGES, context);
	}

	/**
	 * prepare the chat room information needed for insert, update
	 * 
	 * @param roomId
	 *            the specific room id the chat record added into
	 * @param draftString
	 *            the text stored as last message
	 */
	private static ChatRoomInformationBean prepareChatRoomInformationBean(
			String roomId, String draftString) {
		ChatRoomInformationBean chatRoomInformationBean = new ChatRoomInformationBean();
		chatRoomInformationBean.setLastMessageDate(new Date((new Date())
				.getTime()));
		// Draft rows get message status 4 and a random message id, so they never match a real
		// message in updateMessageStatus.
		chatRoomInformationBean.setMessageStatus(4);
		chatRoomInformationBean.setMessageID(UUID.randomUUID().toString());
		chatRoomInformationBean.setLastMessageText(draftString);
		chatRoomInformationBean.setNumberOfUnreadMessages(-1);
		chatRoomInformationBean.setRoomID(roomId);
		return chatRoomInformationBean;
	}

	/**
	 * return the number of unread messages from all chat room information
	 * 
	 * @param context
	 *            the application context needed for database
	 * @return number of unread messages, -1 if no row is returned
	 */
	public static int getAllUndreadMessages(Context context) {
		// SUM over an empty table is NULL, which getInt reads as 0. The -1 path is only taken when
		// no result row comes back.
		String countQuery = "SELECT SUM(number_unread_messages)  FROM chatroom_information";

		SQLiteDatabase db = AnasSQLiteHelper.getAnasSql(context)
				.getWritableDatabase();
		Cursor cursor = db.rawQuery(countQuery, null);

		if (cursor.moveToFirst()) {
			return cursor.getInt(0);
		} else {
			return -1;
		}
	}
}
