/*
 * Turns the server's notifications response into local database changes and Android system
 * notifications. process is the entry point: it parses the JSON envelope and sends each
 * notification to a handler chosen by its numeric type. The handlers update the DAOs for chat
 * rooms, message status, contacts, group members and recents, and post notifications through
 * normalNotification. Almost every handler first records the notification id through
 * UpdateNotificationId. Non-sync messages for public groups start background paging in
 * GetPublicGroupMessages, which runs process again on a new instance with isSync true. After
 * dispatch, process refreshes an open chat screen, sends the batched received acknowledgements and
 * drains the static missedCalls map.
 */
package com.controller;

import anas.chat.client.ChatWebServiceClient;

import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.support.v4.app.FragmentActivity;
import android.util.Log;

import com.As7ab.R;
import com.brarobex.chat.ChatActivity;
import com.brarobex.chat.ChatFragment;
import com.brarobex.chat.GroupUtils;
import com.brarobex.contacts.DrawerLayoutContainer;
import com.brarobex.pushservice.PushCommandProcess;
import com.dao.AnasSQLiteHelper;
import com.dao.CachedContactsDAO;
import com.dao.ChatRoomDAO;
import com.dao.ChatRoomInformationDAO;
import com.dao.ContactNotificationDAO;
import com.dao.GroupMembersDAO;
import com.dao.MessageStatusDAO;
import com.dao.RecentTableDAO;
import com.model.CachedContactsBean;
import com.model.ChatRoomBean;
import com.model.ChatRoomInformationBean;
import com.model.ContactNotification;
import com.model.GroupMember;
import com.model.MessageStatus;
import com.model.NotificationsReturnType;
import com.velverex.PrivacySetting;
import com.velverex.SettingsActivity;
import com.dalvetec.GenericAccountService;
import com.util.ApplicationStatics;
import com.util.MessageParser;
import com.util.MyApp;
import com.util.PresistanceStore;
import com.util.Utilities;
import com.util.serverconnections.GetContact;
import com.util.serverconnections.MultimediaRequests;
import com.util.serverconnections.SendReceivedNotification;
import com.util.serverconnections.group.ConfirmJoinGroup;
import com.util.serverconnections.group.GetPublicGroupNotifications;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NotificationsProcess
{
	String TAG = getClass().getSimpleName();
	/**
	 * Built again at the start of every process call. Handlers set its refresh flags, and hasMore
	 * is copied from the envelope, so a caller reads one result per call.
	 */
	NotificationsReturnType returnType;
	
	/**
	 * Static and synchronized, so it is shared by every instance and thread. Keys are normalized
	 * phone numbers. process shows one missed-call entry per key after dispatch and then clears
	 * the whole map.
	 */
	public static Map<String, Integer> missedCalls = Collections.synchronizedMap(new HashMap<String, Integer>());
	Context ctx;
	PresistanceStore presistanceStore;
	
	/**
	 * Set by notificationAddFriend when a cached contact adds us. The finally block in process
	 * starts at most one contact sync per run and then resets the flag, so several add-friend
	 * notifications in one batch lead to a single sync.
	 */
	boolean SendSyncRequestFlag = false;
	
	/**
	 * These codes are compared with each notification's "type" field in processEachNotification.
	 * Codes 10, 11 and 12 are declared but have no case of their own. They, and any code not
	 * listed here, reach the default branch, which only records the notification id and raises the
	 * contact and chat refresh flags.
	 */
	public static final int NOTIFICATION_TYPE_CHAT_MESSAGE = 0;
	public static final int NOTIFICATION_TYPE_CONTACT_ADDED = 1;
	public static final int NOTIFICATION_TYPE_CONTACT_DELETED = 2;
	public static final int NOTIFICATION_TYPE_CONTACT_PROFILE_UPDATED = 3;
	public static final int NOTIFICATION_TYPE_GROUP_CONTACT_ADDED = 4;
	public static final int NOTIFICATION_TYPE_CONTACT_EXIT_GROUP = 5;
	public static final int NOTIFICATION_TYPE_CONTACT_JOINED_GROUP = 6;
	public static final int NOTIFICATION_TYPE_CONTACT_GROUP_OWNER = 7;
	public static final int NOTIFICATION_TYPE_GROUP_CONTACT_DELETED = 8;
	public static final int NOTIFICATION_TYPE_MESSAGE_RECEIVED = 9;
	public static final int NOTIFICATION_TYPE_FILE_DOWNLOAD = 10;
	public static final int NOTIFICATION_TYPE_FILE_DOWNLOAD_COMPLETE = 11;
	public static final int NOTIFICATION_TYPE_LAST_SEEN = 12;
	public static final int NOTIFICATION_TYPE_GROUP_MEMBER_STATUS_CHANGED = 13;
	public static final int NOTIFICATION_TYPE_VOIP_CALL_OPERATION = 15;
	public static final int NOTIFICATION_TYPE_MESSAGE_READ = 16;
	public static final int NOTIFICATION_TYPE_MISSED_CALL = 17;
	public static final int NOTIFICATION_TYPE_INVITE_FRIEND_REQUEST = 19;
	public static final int NOTIFICATION_TYPE_INVITE_FRIEND_CONFIRM = 20;
	
	/**
	 * Raw JSON text of the server response. process treats null as an empty string, which fails to
	 * parse, so the run ends with the error flag set.
	 */
	String							processResult;
	
	/**
	 * Incoming chat messages that need a received acknowledgement. The list is recreated on each
	 * process call, filled by SendReceivedMessageNotification during dispatch, and sent as one
	 * batch after all notifications are handled.
	 */
	List<ChatRoomBean>	chatRoomBeansToSendreceiveNotifications;
	
	int									DATABASE_VERSION;
	
	/**
	 * Use this constructor when there is a response to process. process reads processResult, so
	 * this is the form GetPublicGroupMessages and GetPublicGroupMessagesSync use.
	 */
	public NotificationsProcess(String result, Context context)
	{
		ctx = context;
		processResult = result;
	}
	
	/**
	 * Leaves processResult null. Calling process on such an instance, unless the package-visible
	 * field is set first, parses an empty string and returns with the error flag set.
	 */
	public NotificationsProcess(Context context)
	{
		ctx = context;
	}
	
	/**
	 * Id of the notification most recently passed to UpdateNotificationId. Non-sync chat messages
	 * pass it on to UpdateChatActivity or DownlaodMultiMediaMessage, so it ends up in the stored
	 * message's local information. The sync path does not update it and uses the per-group id
	 * instead.
	 */
	private long			notificationID			= 0;

	/**
	 * Synchronized on the instance, so one instance handles one response at a time. Every run
	 * resets its shared state: the persistence store, the acknowledgement queue, the database
	 * version and the sync flag. A JSONException in the envelope, or in a single-object response,
	 * returns at once with the error flag set. In that case the chat-screen refresh, the
	 * acknowledgements and the missed-call drain that follow are skipped.
	 */
	public synchronized NotificationsReturnType process(boolean isSync)
	{
		returnType=new NotificationsReturnType();
		
		presistanceStore = new PresistanceStore(ctx);
		chatRoomBeansToSendreceiveNotifications = new LinkedList<ChatRoomBean>();
		DATABASE_VERSION = AnasSQLiteHelper.getDatabaseVersion(ctx);
		
		SendSyncRequestFlag = false;
		
		try
		{
			
			// Replacing null with an empty string makes the JSONObject constructor throw, so the
			// catch below is the single failure path.
			processResult = processResult == null ? "": processResult;
			JSONObject jsonObject = new JSONObject(processResult);
			// Every field is read from under "returnValue". A response without it throws and takes
			// the error return.
			jsonObject = jsonObject.getJSONObject("returnValue");
			
			// hasMore is optional. When it is absent, returnType keeps the default of
			// NotificationsReturnType.
			if(!jsonObject.isNull("hasMore")){
				returnType.setHasMore(jsonObject.getBoolean("hasMore"));
			}
			
			if (jsonObject != null && !jsonObject.isNull("notifications"))
			{
				// The server may send either a JSON array of notifications or a single object, so
				// the value is read untyped and checked with instanceof before the cast.
				Object notificationsJsonObject = jsonObject.get("notifications");
				
				if (notificationsJsonObject instanceof JSONArray)
				{
					// Errors inside the array are caught for each element in
					// processNotificationArray, so one bad entry does not stop the rest and does
					// not set the error flag.
					processNotificationArray(isSync, (JSONArray)notificationsJsonObject, returnType);
					
					Log.i(TAG, "notificationsArray ");
					
				}
				else
				{
					// A single object is handled with a null array, so
					// notificationVoipCallOperation gets no sibling notifications in this case. A
					// JSONException here does reach the catch below and sets the error flag.
					processEachNotification(isSync, (JSONObject)notificationsJsonObject, returnType, null);
					
					Log.i(TAG, "notificationsObject ");
				}
				
			}
			
		}
		catch (JSONException e)
		{
			
			returnType.setError(true);
			
			return returnType;
		}
		finally
		{
			
			// This runs even when the catch returns early, so an add-friend notification handled
			// before a parse failure still starts its contact sync.
			if (SendSyncRequestFlag == true)
			{
				SendSyncRequest(ctx);
				SendSyncRequestFlag = false;
			}
			
		}
		
		// The current activity is read after dispatch. The reload is posted to the UI thread, and
		// the first fragment of the chat activity is cast to ChatFragment.
		final FragmentActivity currentActivity = ((MyApp)ctx.getApplicationContext()).getCurrentActivity();
		
		if (currentActivity instanceof ChatActivity)
		{
			currentActivity.runOnUiThread(new Runnable()
			{
				public void run()
				{
					((ChatFragment)currentActivity.getSupportFragmentManager().getFragments().get(0)).RestartLoader(-1);
				}
			});
		}
		
		// All acknowledgements collected during this run go out in one SendReceivedNotification
		// request instead of one request per message.
		if (chatRoomBeansToSendreceiveNotifications.size() > 0)
		{
			SendReceivedMessagesNotification(chatRoomBeansToSendreceiveNotifications, ctx);
		}
		
		// Entries in missedCalls come from outside this class; this loop turns each key into a
		// missed-call chat entry.
		if (!missedCalls.isEmpty())
		{
			
			Set set = missedCalls.entrySet();// Set of
			// key-value pairs
			Iterator iterator = set.iterator();
			
			Map.Entry mapEntry;
			while (iterator.hasNext())
			{
				mapEntry = (Map.Entry)iterator.next();
				// Only the key is used. A phone number with no cached contact gives null, and
				// displayMissedCallNotification returns without doing anything for it.
				CachedContactsBean cachedContactsBeanFromDB = CachedContactsDAO.getCachedContactByNormailizedPhone((String)mapEntry.getKey(), AnasSQLiteHelper.getAnasSql(ctx));
				displayMissedCallNotification(ctx, cachedContactsBeanFromDB);
			}
			
			// The map is cleared after the loop, so an entry added while the loop runs is removed
			// without being shown.
			missedCalls.clear();
			
		}
		
		returnType.setError(false);

		return returnType;
		
	}
	
	/**
	 * Goes through the array in index order. A JSONException for one element is printed and
	 * skipped, and the log line below is written only for elements that were handled without
	 * error.
	 */
	private void processNotificationArray(boolean isSync, JSONArray notificationsArray, NotificationsReturnType returnType)
	{
		for (int i = 0; i < notificationsArray.length(); i++)
		{
			try
			{
				JSONObject notificationsObject = notificationsArray.getJSONObject(i);
				processEachNotification(isSync, notificationsObject, returnType, notificationsArray);
				
				Log.i(TAG, "processNotificationArray " + notificationsObject.toString());
			}
			catch (JSONException e)
			{
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * "type" is required; if it is missing, getInt throws and the element is skipped by the
	 * caller. Every case except the default calls a handler that records the id itself. The flags
	 * each case sets tell the caller which lists to reload. GROUP_OWNER and INVITE_FRIEND_REQUEST
	 * set no flag at all.
	 */
	private void processEachNotification(boolean isSync, JSONObject notificationsObject, NotificationsReturnType returnType, JSONArray notificationsArray) throws JSONException
	{
		int type = notificationsObject.getInt("type");
		
		Log.i("Notification Process", "processEachNotification");
		
		switch (type)
		{
			case NOTIFICATION_TYPE_CHAT_MESSAGE:
				Log.i("currentActivity", "Process");
				notificationChatMessage(isSync, notificationsObject);
				returnType.setChatListUpdate(true);
				returnType.setCurrentChatActivityUpdate(true);
				break;
			case NOTIFICATION_TYPE_CONTACT_ADDED:
				
				notificationAddFriend(notificationsObject);
				returnType.setContactListUpdate(true);
				returnType.setChatListUpdate(true);
				returnType.setRecenttListUpdate(true);
				break;
			case NOTIFICATION_TYPE_CONTACT_DELETED:
				notificationDeleteFriend(notificationsObject);
				returnType.setContactListUpdate(true);
				returnType.setChatListUpdate(true);
				returnType.setRecenttListUpdate(true);
				break;
			
			case NOTIFICATION_TYPE_CONTACT_PROFILE_UPDATED:
				notificationUpdateProfile(notificationsObject);
				returnType.setContactListUpdate(true);
				returnType.setChatListUpdate(true);
				returnType.setRecenttListUpdate(true);
				break;
			
			case NOTIFICATION_TYPE_GROUP_CONTACT_ADDED:
				
				Log.i("Notification Process", "Group CONTACT Added " + notificationsObject.toString());
				
				notificationGroupContactAdded(notificationsObject);
				returnType.setChatListUpdate(true);
				break;
			
			case NOTIFICATION_TYPE_CONTACT_EXIT_GROUP:
				
				Log.i("Notification Process", "Group CONTACT Exit " + notificationsObject.toString());
				
				returnType.setChatListUpdate(true);
				// exitGroup 1 makes the handler read the "ns2.ContactExitGroup" body. The
				// GROUP_CONTACT_DELETED case passes 0 and so reads "ns2.GroupContactDeleted".
				notificationGroupContactDeleted(notificationsObject, 1);
				break;
			
			case NOTIFICATION_TYPE_MISSED_CALL:
				
				Log.i("Notification Process", "Missed Call " + notificationsObject.toString());
				returnType.setContactListUpdate(true);
				returnType.setChatListUpdate(true);
				returnType.setRecenttListUpdate(true);
				
				notificationMissedCall(notificationsObject);
				
				break;
			case NOTIFICATION_TYPE_CONTACT_JOINED_GROUP:
				
				Log.i("Notification Process", "CONTACT JOINED CROUP " + notificationsObject.toString());
				notificationContactJoinedGroup(notificationsObject);
				returnType.setChatListUpdate(true);
				break;
			
			case NOTIFICATION_TYPE_CONTACT_GROUP_OWNER:
				
				Log.i("CONTACT_GROUP_OWNER", "I became Group Owner " + notificationsObject.toString());
				notificationGroupOwner(notificationsObject);
				break;
			
			case NOTIFICATION_TYPE_GROUP_MEMBER_STATUS_CHANGED:
				
				Log.i("MEMBER_STATUS_CHANGED", "Member Status changed " + notificationsObject.toString());
				notificationGroupMemberStatus(notificationsObject);
				returnType.setChatListUpdate(true);
				break;
					
			case NOTIFICATION_TYPE_VOIP_CALL_OPERATION:
				
				Log.i("MEMBER_STATUS_CHANGED", "NOTIFICATION_TYPE_VOIP_CALL_OPERATION" + notificationsObject.toString());
				// The whole array, or null for a single-object response, is passed along so that
				// PushCommandProcess can see the other notifications of the same batch.
				notificationVoipCallOperation(notificationsObject, notificationsArray);
				returnType.setChatListUpdate(true);
				break;
			
			case NOTIFICATION_TYPE_GROUP_CONTACT_DELETED:
				
				Log.i("Notification Process", "Group CONTACT dELETED " + notificationsObject.toString());
				notificationGroupContactDeleted(notificationsObject,0);
				returnType.setChatListUpdate(true);
				break;
			
			case NOTIFICATION_TYPE_MESSAGE_RECEIVED:
				
				Log.i("Notification Process", "SendReceived Return " + notificationsObject.toString());
				
				notificationMessageReceived(notificationsObject);
				returnType.setChatListUpdate(true);
				returnType.setCurrentChatActivityUpdate(true);
				
				break;
			
			case NOTIFICATION_TYPE_MESSAGE_READ:
				
				Log.i("Notification Process", "SendRead Return " + notificationsObject.toString());
				
				notificationMessageRead(notificationsObject);
				returnType.setChatListUpdate(true);
				returnType.setCurrentChatActivityUpdate(true);
				
				break;
			
			
			case NOTIFICATION_TYPE_INVITE_FRIEND_REQUEST:
				
				ProcessInviteFriendRequest(notificationsObject);
				break;
			
			case NOTIFICATION_TYPE_INVITE_FRIEND_CONFIRM:
				
				ProcessInviteFriendConfirm(notificationsObject);
				returnType.setContactListUpdate(true);
				returnType.setChatListUpdate(true);
				break;
			
			default:
				
				// Unknown types are still counted as processed, so the stored last notification id
				// moves past them.
				UpdateNotificationId(notificationsObject);
				returnType.setContactListUpdate(true);
				returnType.setChatListUpdate(true);
				break;
		}
	}
	
	/**
	 * Refreshes our copy of a contact or group after the server reports a profile change. Contact
	 * class 0 fetches the contact through GetContact and merges it with syncStatus true. Classes 1
	 * and 3 reload group information through GroupUtils. An unknown phone number or any other
	 * class changes nothing beyond the recorded id. Every exception, including network and parse
	 * errors, is printed and swallowed.
	 */
	private void notificationUpdateProfile(JSONObject notification)
	{
		try
		{
			UpdateNotificationId(notification);
			
			JSONObject body;
			
			// The "body" field holds JSON as a string, so it is parsed a second time, and the
			// inner object sits under a key named after the event.
			body = new JSONObject(notification.getString("body"));
			
			JSONObject notificationBody;
			
			notificationBody = new JSONObject(body.getString("ns2.ContactProfileUpdated"));
			
			String phone = notificationBody.getString("contactPhoneNumber");
			
			CachedContactsBean cachedContactsBeanFromDB = CachedContactsDAO.getCachedContactByNormailizedPhone(phone, AnasSQLiteHelper.getAnasSql(ctx));
			// A missing cached contact falls through both branches, so profile updates for people
			// we have not cached are ignored.
			if (cachedContactsBeanFromDB != null && cachedContactsBeanFromDB.getContactClass() == 0)
			{
				GetContact getContact = new GetContact(ctx);
				String contactString = getContact.getContact(phone);
				UpdateContact(phone, cachedContactsBeanFromDB, true, ctx, contactString);
			}
			else if (cachedContactsBeanFromDB != null && (cachedContactsBeanFromDB.getContactClass() == 1 || cachedContactsBeanFromDB.getContactClass() == 3))
			{
				GroupUtils groulUtils = new GroupUtils(ctx);
				groulUtils.getGroupInformation(phone);
			}
			
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		
	}
	
	/**
	 * Handlers call this before they parse the body. A notification whose body later fails to
	 * parse still moves the stored last notification id forward. The id is stored as a decimal
	 * string.
	 */
	void UpdateNotificationId(JSONObject notificationsObject) throws JSONException
	{
		notificationID = notificationsObject.getLong("id");
		presistanceStore.setLastNotificationId(String.valueOf(notificationID));

	}
	
	/**
	 * Handles a read receipt. First it records a status-2 row for the reader. Then it raises the
	 * stored message to status 6 once checkStatusOfMembers finds that enough members have read it.
	 * If there is no local message with that id, it builds a minimal bean keyed by the reader's
	 * phone number and writes status 6 for that message id.
	 */
	private void notificationMessageRead(JSONObject notification) throws JSONException
	{
		UpdateNotificationId(notification);
		
		JSONObject body;
		
		body = new JSONObject(notification.getString("body"));
		
		JSONObject notificationBody;
		
		notificationBody = new JSONObject(body.getString("ns2.MessageRead"));
		
		Log.i("Test", notificationBody.toString());
		
		String messageId = notificationBody.getString("messageId");
		
		ChatRoomBean chatRoomBean = ChatRoomDAO.getChatByMessageId(messageId, ctx);
		
		// The server date is parsed and moved into local time using the zone offset at the present
		// moment. For example, with an offset of +3 hours, 10:00 becomes 13:00, that is,
		// +10,800,000 ms.
		Date date = new Date(ApplicationStatics.convertStringToDateT(notificationBody.getString("messageDate")).getTime() + TimeZone.getDefault().getOffset(new Date().getTime()));
		
		String messageTime = ApplicationStatics.convertDateToGUIString(date);
		
		CachedContactsBean cachedContactsBeanFromDB = CachedContactsDAO.getContactInfo(ctx, notificationBody.getString("phoneNumber"));
		
		Log.i("notificationMessageRead", "notificationMessageRead" + messageId + " " + notificationBody.getString("phoneNumber"));
		
		// In this file, status 2 in MessageStatus rows marks a read receipt and status 1 a
		// delivery receipt.
		MessageStatus messageStatus = new MessageStatus(messageId, messageTime, notificationBody.getString("phoneNumber"), 2);
		
		insertMessageStatus(messageStatus, ctx);
		
		// Status 6 is the "all read" state this method sets. Once reached, nothing more is
		// changed, but the receipt row above has already been inserted.
		if (chatRoomBean != null && chatRoomBean.getMessageStatus() == 6)
		{
			return; // ALL read
		}
		
		else if (chatRoomBean != null)
		{
			
			// Threshold 2 counts only read receipts, so delivery-only rows with status 1 stop the
			// count.
			if (checkStatusOfMembers(chatRoomBean, 2, ctx) == true)
			{
				
				chatRoomBean.setMessageStatus(6);
				
				updateChatMessageStatus(chatRoomBean, ctx);
			}
			
		}
		else
		{
			// Used when the message cannot be found by id. The bean carries only the room, sender,
			// id, profile name and status needed by the status update.
			chatRoomBean = new ChatRoomBean();
			
			chatRoomBean.setRoomID(notificationBody.getString("phoneNumber"));
			chatRoomBean.setMessageFrom(notificationBody.getString("phoneNumber"));
			
			chatRoomBean.setMessageID(messageId);
			chatRoomBean.setFromProfileName(cachedContactsBeanFromDB.getProfileName());
			
			chatRoomBean.setMessageStatus(6);
			
			updateChatMessageStatus(chatRoomBean, ctx);
		}
		
	}
	
	/**
	 * Decides whether every other member has reached a status. It counts MessageStatus rows for
	 * the message in the order the DAO returns them and stops at the first row below the
	 * threshold. It returns true when that count is at least the room's member count minus one. A
	 * null bean or a room with no member rows also returns true.
	 */
	private boolean checkStatusOfMembers(ChatRoomBean chatRoomBeanFromDB, int status, Context ctx)
	{
		
		if (chatRoomBeanFromDB == null)
		{
			return true; // message is deleted ok that all values are read
		}
		
		// The loop stops at the first row with a lower status, so the DAO's row order decides the
		// result. Rows [2,1,2] give a count of 1, not 2.
		List<MessageStatus> messageStatusframDB = MessageStatusDAO.getMessageStatusByMesaageId(chatRoomBeanFromDB.getMessageID(), AnasSQLiteHelper.getAnasSql(ctx));
		
		String normalizedPhoneNumber = chatRoomBeanFromDB.getRoomID();
		
		// The room id is used as the group key, so for a room without group member rows the size
		// is 0 and the early return below applies.
		int groupSize = GroupMembersDAO.getAllMembers(ctx, normalizedPhoneNumber).size();

		Log.i("groupSize","groupSize"+groupSize);
		if (groupSize == 0)
		{
			return true; // group is deleted ok that all values are read
		}
		
		int x = 0;
		for (int i = 0; i < messageStatusframDB.size(); i++)
		{
			
			if (messageStatusframDB.get(i).getMessageStatus() >= status)
			{
				x = x + 1;
			}
			else
			{
				break;
			}
		}
		
		// Example: with 4 members and threshold 2, rows [2,2,2] give x=3 ≥ 3, which is true. Rows
		// [2,2,1] give x=2 < 3, which is false.
		if (x >= groupSize - 1)
		{
			return true;
		}
		else
			return false;
		
	}
	
	/**
	 * Handles a delivery receipt in the same way as notificationMessageRead, but with status-1
	 * rows and stored status 3. A message that is already at 6 is left alone, so a late delivery
	 * receipt never lowers an "all read" message back to 3.
	 */
	private void notificationMessageReceived(JSONObject notification) throws JSONException
	{
		UpdateNotificationId(notification);
		
		JSONObject body;
		
		body = new JSONObject(notification.getString("body"));
		
		JSONObject notificationBody;
		
		notificationBody = new JSONObject(body.getString("ns2.MessageRecieved"));
		
		Log.i("MessageReceived", notificationBody.toString());
		
		String messageId = notificationBody.getString("messageId");
		
		ChatRoomBean chatRoomBean = ChatRoomDAO.getChatByMessageId(messageId, ctx);
		
		Date date = new Date(ApplicationStatics.convertStringToDateT(notificationBody.getString("messageDate")).getTime() + TimeZone.getDefault().getOffset(new Date().getTime()));
		
		String messageTime = ApplicationStatics.convertDateToGUIString(date);
		
		CachedContactsBean cachedContactsBeanFromDB = CachedContactsDAO.getContactInfo(ctx, notificationBody.getString("phoneNumber"));
		
		Log.i("MessageReceived", "notificationMessageReceived" + messageId + " " + notificationBody.getString("phoneNumber"));
		
		// The receipt row is stored for every receipt, even when the message is already all-read
		// or unknown locally.
		MessageStatus messageStatus = new MessageStatus(messageId, messageTime, notificationBody.getString("phoneNumber"), 1);
		
		insertMessageStatus(messageStatus, ctx);
		
		if (chatRoomBean != null && chatRoomBean.getMessageStatus() == 6)
		{
			return; // ALL read
		}
		
		else if (chatRoomBean != null)
		{
			
			// Threshold 1 accepts both delivery rows (1) and read rows (2), since the check is
			// greater-or-equal.
			if (checkStatusOfMembers(chatRoomBean, 1, ctx) == true)
			{
				
				chatRoomBean.setMessageStatus(3);
				
				updateChatMessageStatus(chatRoomBean, ctx);
			}
			
		}
		else
		{
			// When the message id is not found locally, status 3 is still written through a
			// minimal bean keyed by the sender's phone number.
			chatRoomBean = new ChatRoomBean();
			
			chatRoomBean.setRoomID(notificationBody.getString("phoneNumber"));
			chatRoomBean.setMessageFrom(notificationBody.getString("phoneNumber"));
			
			chatRoomBean.setMessageID(messageId);
			chatRoomBean.setFromProfileName(cachedContactsBeanFromDB.getProfileName());
			
			chatRoomBean.setMessageStatus(3);
			
			updateChatMessageStatus(chatRoomBean, ctx);
		}
		
	}
	
	/**
	 * Records a missed call from a server notification. It adds a recents entry of kind 2 at the
	 * call time converted to local time, then creates the missed-call chat entry through
	 * displayMissedCallNotification. A caller without a cached contact gets the recents entry
	 * only. A JSONException is printed and swallowed after the id has already been recorded.
	 */
	private void notificationMissedCall(JSONObject notification)
	{
		try
		{
			UpdateNotificationId(notification);
			
			JSONObject body;
			
			body = new JSONObject(notification.getString("body"));
			
			JSONObject notificationBody;
			
			notificationBody = new JSONObject(body.getString("ns2.MissedCall"));
			
			String messageTime = (notificationBody.getString("callTime"));
			String callerPhoneNumber = (notificationBody.getString("caller"));
			
			// callTime is parsed with convertStringToDate, while the receipt handlers use
			// convertStringToDateT. The local offset is then added in the same way.
			Date date = new Date(ApplicationStatics.convertStringToDate(messageTime).getTime() + TimeZone.getDefault().getOffset(new Date().getTime()));

			RecentTableDAO.AddMissedCallToRecent(ctx, callerPhoneNumber, 2, date);
			
			CachedContactsBean cachedContactsBeanFromDB = CachedContactsDAO.getCachedContactByNormailizedPhone(callerPhoneNumber, AnasSQLiteHelper.getAnasSql(ctx));
			displayMissedCallNotification(ctx, cachedContactsBeanFromDB);
			
		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}
		
	}
	
	/**
	 * Media type 12 marks a message as deleted. The incoming bean's text and type are written
	 * through the DAO, which looks up the stored row from the bean.
	 */
	void UpdateDeletedMessage(ChatRoomBean chatRoomBean)
	{
		chatRoomBean.setMediaType(12);
		chatRoomBean.setMessageText("This message was deleted");
		ChatRoomDAO.updateTextAndMediaType(chatRoomBean, ctx);
	}
	
	/**
	 * Stores one incoming chat message. A message is dropped when its type is 12 and it is already
	 * stored (the stored row is rewritten as deleted), when the same id is already stored, when
	 * the sender is blocked, or when privacy settings reject it. Messages to groups of class 1 or
	 * 3 go down a separate per-group path. Non-sync group messages are not stored directly but
	 * start a paged fetch. Sync group messages track LastNotificationId and minLastNotificationId
	 * in the group's local information to decide receiveOnly.
	 */
	private void notificationChatMessage(boolean isSync, JSONObject notification) throws JSONException
	{
		// Set to true only for older history messages on the sync path. Downstream it is passed as
		// doNotUpdateChatRoomInformation.
		boolean receiveOnly = false;
		
		// Sync runs replay a group's history, so they must not move the global last notification
		// id. The per-group id in local information is used instead.
		if (!isSync)
		{
			UpdateNotificationId(notification);
		}
		JSONObject body;
		
		body = new JSONObject(notification.getString("body"));
		
		JSONObject chatMessage;
		
		// As in the other handlers, the message JSON is a string inside "body".
		chatMessage = new JSONObject(body.getString("ns2.ReceivedChatMessage"));
		
		Log.i("Notification Process", "notificationChatMessage");
		
		String to;
		String from;
		
		to = chatMessage.getString("to"); // may be group Number or userphoneNumber
		
		if (to == null)
		{
			return;
		}
		
		boolean groupMessage = false;

		{
			// Any "to" other than our own international number is treated as a group: the room
			// becomes the group id and groupMessage is set. Otherwise the room is the sender from
			// "from".
			if (!to.equalsIgnoreCase(presistanceStore.getInternationalPhoneNumber()))
			{
				from = to;
				groupMessage = true;
			}
			else
			{
				// Incoming Message
				from = chatMessage.getString("from");
			}
			
			if (from == null)
			{
				return;
			}
		}
		
		// The room id in the bean is the local variable from, which is the group id for group
		// messages. messageFrom in the bean is still the real sender from the JSON.
		ChatRoomBean chatRoomBean = jsonToChatRoomBean(chatMessage, to, from);
		chatRoomBean.setMessageLayoutDirection(1);
		
		// A type-12 message is a deletion notice for an earlier message with the same id. If that
		// message is stored, its row and, when it was the room's last message, the room preview
		// are rewritten, and nothing new is inserted. If it is not stored, the notice itself is
		// kept with the deleted text.
		if (chatRoomBean.getMediaType() == 12)
		{
			ChatRoomBean currentChatRoomBean = ChatRoomDAO.getChatByMessageId(from, chatRoomBean.getMessageID(), ctx);
			if (currentChatRoomBean != null)
			{
				UpdateDeletedMessage(chatRoomBean);
				
				ChatRoomInformationBean chatRoomInfo = ChatRoomInformationDAO.getChatByRoomId(from, ctx);
				if (chatRoomInfo != null)
				{
					// Only the room's last message sets the preview, so the preview changes only
					// when the deleted id matches it.
					if (chatRoomInfo.getMessageID() != null && chatRoomInfo.getMessageID().equalsIgnoreCase(chatRoomBean.getMessageID()))
					{
						chatRoomInfo.setLastMessageText(" This message was deleted  ");
						chatRoomInfo.setMediaType(0);
						chatRoomInfo.setLastMessageDate(chatRoomBean.getMessageDate());
						ChatRoomInformationDAO.updateChatRoom(chatRoomInfo, ctx);
						
					}
					
				}
				
				return;
			}
			chatRoomBean.setMessageText(" This message was deleted  ");
		}
		
		// Only this local copy can change. The bean keeps its original type, so storage and the
		// notification switch still see the server's value.
		int mediaType = chatRoomBean.getMediaType();
		
		// Multimedia messages carry their actual type in the message body
		try
		{
			// Text that is not JSON, or that has no currentMsg.type, throws, and the empty catch
			// keeps the outer type.
			JSONObject localInformation = new JSONObject(chatRoomBean.getMessageText());
			
			JSONObject currentMsg = localInformation.getJSONObject("currentMsg");
			
			int mediaType2 = currentMsg.getInt("type");

			// Only type 10 is replaced. For example, type 10 with body {"currentMsg":{"type":4}}
			// becomes 4 and takes the download path. Type 0 with the same body stays 0.
			mediaType=mediaType==10?mediaType2:mediaType;
		}
		catch (Exception e)
		{
		}
		
		// Guards against duplicates by message id across runs and across sync pages. Without it,
		// overlapping pages would insert a message twice.
		ChatRoomBean currentChatRoomBean = ChatRoomDAO.getChatByMessageId(chatRoomBean.getMessageID(), ctx);
		if (currentChatRoomBean != null)
		{
			return;
		}
		
		// Two lookups: CachedContactsBeanFromDB is the room (the group, or the peer in a
		// one-to-one chat), and userCachedContactsBeanFromDB is the actual sender.
		CachedContactsBean CachedContactsBeanFromDB = CachedContactsDAO.getContactInfo(ctx, chatRoomBean.getRoomID());
		
		CachedContactsBean userCachedContactsBeanFromDB = CachedContactsDAO.getCachedContactByNormailizedPhone(chatRoomBean.getMessageFrom(), AnasSQLiteHelper.getAnasSql(ctx));
		
		// A blocked sender's message is dropped before any group or privacy handling, even inside
		// a group.
		if (userCachedContactsBeanFromDB != null && userCachedContactsBeanFromDB.isBlocked())
		{
			return;
		}
		
		if (CachedContactsBeanFromDB != null)
		{
			CachedContactsBeanFromDB.getLocalInformation();

			// Classes 1 and 3 get the per-group notification-id handling. Other classes continue
			// to the privacy check below.
			if (CachedContactsBeanFromDB.getContactClass() == 3 || CachedContactsBeanFromDB.getContactClass() == 1)
			{
				// Sync path: this message is part of a history page fetched by
				// GetPublicGroupMessages or GetPublicGroupMessagesSync.
				if (isSync == true)
				{
					// History messages are stored with unread-shown 0, while jsonToChatRoomBean
					// defaults to 1.
					chatRoomBean.setMessageUnreadShown(0);
					
					int newNotificationId = notification.getInt("id");
					
					String localInformation = CachedContactsBeanFromDB.getLocalInformation();
					
					long lastNotificationId = 0l;
					
					try
					{
						// A missing or unparsable LastNotificationId counts as 0, so the first
						// message seen for the group is always treated as new.
						lastNotificationId = Long.valueOf(MessageParser.getField(localInformation, "LastNotificationId"));
					}

					catch (Exception e)
					{
						
						lastNotificationId = 0;
						e.printStackTrace();
					}
					// Built in advance with LastNotificationId set to this id. It is written only
					// if the id turns out to be newer below.
					String newLocalInformation = MessageParser.addFieldToMessageInfo(localInformation, "LastNotificationId", String.valueOf(newNotificationId));
					
					// When the group has no stored minimum, the default is Integer.MAX_VALUE and
					// the catch also adds this id as minLastNotificationId to the pending update.
					long minLastNotificationId = Integer.MAX_VALUE;
					
					try
					{
						
						minLastNotificationId = Long.valueOf(MessageParser.getField(localInformation, "minLastNotificationId"));
						
					}
					catch (Exception e)
					{
						e.printStackTrace();
						newLocalInformation = MessageParser.addFieldToMessageInfo(newLocalInformation, "minLastNotificationId", String.valueOf(newNotificationId));
					}
					
					// Example: stored last 120 and min 100. Id 125 is newer, so last becomes 125
					// and the message updates the room. Id 90 is older, so only min becomes 90 and
					// receiveOnly is true. Id 110 is older but not below the minimum, so nothing
					// is written and receiveOnly is true.
					if (newNotificationId > lastNotificationId)// the message or the notification is new
					{
						receiveOnly = false;
						
						// If addFieldToMessageInfo yields null, the original local information is
						// written back unchanged rather than null.
						newLocalInformation = newLocalInformation == null ? localInformation : newLocalInformation;
						
						CachedContactsDAO.updateLocalInformation(CachedContactsBeanFromDB.getNormalizedPhoneNumber(), newLocalInformation, ctx);
					}
					else
					{
						// check to update the min notificationId
						
						if (newNotificationId < minLastNotificationId)
						{
							// Built from the original local information, so LastNotificationId
							// stays as it was and only the minimum changes.
							String newLocalInfo = MessageParser.addFieldToMessageInfo(localInformation, "minLastNotificationId", String.valueOf(newNotificationId));
							newLocalInfo = newLocalInfo == null ? localInformation : newLocalInfo;
							
							CachedContactsDAO.updateLocalInformation(CachedContactsBeanFromDB.getNormalizedPhoneNumber(), newLocalInfo, ctx);
						}
						
						receiveOnly = true;
						
					}
					
					// Type 9 is the poll type that jsonToChatRoomBean produces from server type 7.
					// History polls are stored without a system notification and without a
					// received acknowledgement, because of the return before the queue call.
					if (mediaType == 9)
					{
						ProcessVotingMessage(chatRoomBean, ctx, groupMessage, receiveOnly, false, from);
						return;
					}
					
					// Queued now and sent once at the end of process, after all messages in the
					// response are handled.
					SendReceivedMessageNotification(chatRoomBean, ctx);
					
					// Types 1, 2, 4 and 6 are the audio, video, picture and file kinds named in
					// displayChatMessageNotification. Their content is fetched in the background
					// before storing. All other types are stored at once.
					if (mediaType == 1 || mediaType == 2 || mediaType == 4 || mediaType == 6)
					{
						// On this path the group's own notification id from the message is stored,
						// not the global notificationID field.
						DownlaodMultiMediaMessage(chatRoomBean, ctx, from, groupMessage, CachedContactsBeanFromDB, null, newNotificationId, receiveOnly, mediaType);
					}
					else
					{
						UpdateChatActivity(chatRoomBean, ctx, from, groupMessage, CachedContactsBeanFromDB, null, newNotificationId, receiveOnly);
					}
					return;
				}
				
				else
				// Not Sync
				{
					// Non-sync group message: it is not stored from this notification. Instead,
					// the group's messages after its stored LastNotificationId are fetched, and
					// the background run stores them through the sync path.
					int lastNotificationIdInt = 0;
					
					try
					{
						
						// Parsed as an int here, while the sync path parses a long. A missing or
						// unparsable value leaves 0, which fetches from the start.
						lastNotificationIdInt = Integer.valueOf(MessageParser.getField(CachedContactsBeanFromDB.getLocalInformation(), "LastNotificationId"));
					}

					catch (Exception e)
					{
						
						e.printStackTrace();
						
					}
					
					// Passed to GetPublicGroupNotifications as its previous-notifications
					// argument.
					String upTo = "0";
					
					GetPublicGroupMessages(ctx, from, lastNotificationIdInt, upTo);
					return;
				}
				
			}
			
		}
		
		if (userCachedContactsBeanFromDB != null && userCachedContactsBeanFromDB.isBlocked())
		{
			return;
		}
		
		// The message is dropped (the empty block) in these cases, when the room is a class-0
		// contact: the setting is friends-only and the sender is cached but not contact type 2,
		// which changeContactTypeInDB writes for contacts that added us; or the setting is
		// friends-only, the sender is not cached and is not the special system sender; or the
		// setting is NO_ONE. A null room, or any other class, skips this filter.
		if (CachedContactsBeanFromDB != null && CachedContactsBeanFromDB.getContactClass() == 0 && ((userCachedContactsBeanFromDB != null && userCachedContactsBeanFromDB.getContactType() != 2 && SettingsActivity.getReceiveChat(ctx).equalsIgnoreCase(PrivacySetting.ANAS_FRINED)) || (userCachedContactsBeanFromDB == null && SettingsActivity.getReceiveChat(ctx).equalsIgnoreCase(PrivacySetting.ANAS_FRINED) && !from.equalsIgnoreCase("!SYSTEM_NAME!")) || SettingsActivity.getReceiveChat(ctx).equalsIgnoreCase(PrivacySetting.NO_ONE))) // Normal Chat Message
		{ // do Not Store
		
		}
		
		else
		{
			// We will allow the system to talk
			if (userCachedContactsBeanFromDB == null && from.equalsIgnoreCase("!SYSTEM_NAME!"))
			{
				// For an uncached special system sender, a contact is created with the app icon
				// compressed as JPEG, class 0, type 3 and a fixed display name, so later messages
				// from it find a cached contact.
				Bitmap picture = ((BitmapDrawable)ctx.getResources().getDrawable(R.drawable.ic_app)).getBitmap();
				ByteArrayOutputStream stream = new ByteArrayOutputStream();
				picture.compress(Bitmap.CompressFormat.JPEG, 100, stream);
				CachedContactsBeanFromDB.setPicture(stream.toByteArray());
				CachedContactsBeanFromDB.setContactClass(0);
				CachedContactsBeanFromDB.setContactType(3);
				CachedContactsBeanFromDB.setDisplayName("Anas Messenger");
				CachedContactsDAO.addCachedContact(CachedContactsBeanFromDB, AnasSQLiteHelper.getAnasSql(ctx));
			}
			
			// Nothing is stored when the room has no cached contact, even after the privacy check
			// passed.
			if (CachedContactsBeanFromDB != null)
			{
				// Polls on this path are stored with a notification (ShowNotification true) and
				// with room information updated, since receiveOnly is false here.
				if (mediaType == 9)
				{
					ProcessVotingMessage(chatRoomBean, ctx, groupMessage, false, true, from);
					return;
				}
				
				SendReceivedMessageNotification(chatRoomBean, ctx);
				
				if (mediaType == 1 || mediaType == 2 || mediaType == 4 || mediaType == 6)
				{
					// Uses the notificationID field that UpdateNotificationId set at the top of
					// this method, because this is the non-sync path.
					DownlaodMultiMediaMessage(chatRoomBean, ctx, from, groupMessage, CachedContactsBeanFromDB, userCachedContactsBeanFromDB, notificationID, receiveOnly,mediaType);
					
				}
				else
				{
					UpdateChatActivity(chatRoomBean, ctx, from, groupMessage, CachedContactsBeanFromDB, userCachedContactsBeanFromDB, notificationID, receiveOnly);
					
				}
			}
		}

	}
	
	/**
	 * Stores a poll message and, when asked, posts a notification. The unread flag passed to
	 * addChatRoom is 0 when the chat screen is open on the same room, or when the room information
	 * must not be updated, and 1 otherwise. The title comes from the "title" in the bean's local
	 * information and falls back to the NEW_VOTE string.
	 */
	static void ProcessVotingMessage(ChatRoomBean chatRoomBean, Context ctx, boolean groupMessage, boolean doNotUpdateChatRoomInformation, boolean ShowNotification, String from)
	{
		
		// Static, so the open screen is found through the application object rather than instance
		// state.
		final FragmentActivity currentActivity = ((MyApp)ctx.getApplicationContext()).getCurrentActivity();
		
		String fromCurrentActivity = null;
		{
			if (currentActivity instanceof ChatActivity)
			{
				ChatActivity chatActivity = ((ChatActivity)currentActivity);
				fromCurrentActivity = chatActivity.getContactToChatWith().getNormalizedPhoneNumber();
				// Set whenever any chat screen is open, not only the one for this room.
				MyApp.unreadMsgShown = true;
				
			}
		}
		
		// Java groups this as (open && same room) || doNotUpdate, so history messages always get
		// flag 0.
		if ((fromCurrentActivity != null) && (fromCurrentActivity.equalsIgnoreCase(from)) || doNotUpdateChatRoomInformation == true)
		{
			ChatRoomDAO.addChatRoom(chatRoomBean, ctx, 0, doNotUpdateChatRoomInformation, null);
		}
		else
		{
			ChatRoomDAO.addChatRoom(chatRoomBean, ctx, 1, doNotUpdateChatRoomInformation, null);
			
		}
		
		// For a group poll, messageTo is the group id, so the notification key and title both
		// refer to the group.
		String contactNormalizedNumber = chatRoomBean.getMessageTo();
		
		CachedContactsBean cachedContactsBeanFromDB = CachedContactsDAO.getCachedContactByNormailizedPhone(contactNormalizedNumber, AnasSQLiteHelper.getAnasSql(ctx));
		String noti_name = ctx.getResources().getString(R.string.NEW_VOTE);
		
		// Local information set by jsonToChatRoomBean carries the title. If it is missing, the
		// exception keeps the generic NEW_VOTE text.
		try
		{
			JSONObject localInformation = new JSONObject(chatRoomBean.getLocalMessageInformation());
			noti_name = localInformation.getString("title");
			
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		
		// normalNotification receives groupMessage as its second argument and true as its last, in
		// its parameter order.
		if (ShowNotification == true)
		{
			
			String messageId = chatRoomBean.getMessageID();
			normalNotification(ctx, groupMessage, contactNormalizedNumber, contactNormalizedNumber, ctx.getResources().getString(R.string.NEW_VOTE), noti_name, ctx.getResources().getString(R.string.NEW_VOTE), messageId, true);
		}
	}
	
	/**
	 * Handles an incoming friend invitation. An inviter not in the cache gets a placeholder
	 * contact: invite icon, class 0, type 3, unique id "00000". A room information row with a JSON
	 * preview, status 5 and a fresh random message id is then added or updated. The app badge is
	 * reset to the total unread count, and a notification is posted. A JSONException is printed
	 * and swallowed.
	 */
	void ProcessInviteFriendRequest(JSONObject notification)
	{
		try
		{
			
			UpdateNotificationId(notification);
			
			JSONObject body;
			
			body = new JSONObject(notification.getString("body"));
			
			JSONObject notificationBody;
			
			notificationBody = new JSONObject(body.getString("ns2.InviteFriendRequest"));
			
			String phone = notificationBody.getString("inviterPhoneNumber");
			String inviterProfileName = notificationBody.getString("inviterProfileName");

			// getContactInfoNullNotFound is used here so that an unknown inviter gives null and
			// the placeholder branch can run.
			CachedContactsBean cachedContactsBeanFromDB = CachedContactsDAO.getContactInfoNullNotFound(ctx, phone);

			if (cachedContactsBeanFromDB == null)
			{
				cachedContactsBeanFromDB = new CachedContactsBean();
				Bitmap picture = ((BitmapDrawable)ctx.getResources().getDrawable(R.drawable.ic_invite)).getBitmap();
				
				ByteArrayOutputStream stream = new ByteArrayOutputStream();
				picture.compress(Bitmap.CompressFormat.JPEG, 100, stream);
				cachedContactsBeanFromDB.setPicture(stream.toByteArray());
				cachedContactsBeanFromDB.setContactClass(0);
				cachedContactsBeanFromDB.setContactType(3);
				cachedContactsBeanFromDB.setDisplayName(inviterProfileName);
				cachedContactsBeanFromDB.setChatRoomID(phone);
				cachedContactsBeanFromDB.setNormalizedPhoneNumber(phone);
				cachedContactsBeanFromDB.setProfileName(inviterProfileName);
				cachedContactsBeanFromDB.setLocalInformation("");
				cachedContactsBeanFromDB.setFavorite(false);
				cachedContactsBeanFromDB.setContactUniqueID("00000");
				CachedContactsDAO.addCachedContact(cachedContactsBeanFromDB, AnasSQLiteHelper.getAnasSql(ctx));
			}
			
			JSONObject localInformation = null;
			
			ChatRoomInformationBean chatRoomInformationBean = new ChatRoomInformationBean();
			
			Date dateNow = new Date();
			
			{
				chatRoomInformationBean.setRoomID(phone);
				chatRoomInformationBean.setMessageFrom(inviterProfileName);
				chatRoomInformationBean.setFromProfileName(inviterProfileName);
				// A new UUID on each call, so every invitation counts as a new last message and
				// gets its own notification slot in normalNotification.
				chatRoomInformationBean.setMessageID(UUID.randomUUID().toString());
				
				localInformation = new JSONObject();
				// The preview is stored as JSON text with type "invite", so readers of the room
				// list can tell it apart from an ordinary message.
				localInformation.put("type", "invite");
				localInformation.put("text", "Invitation request from" + inviterProfileName);
				localInformation.put("profileName", inviterProfileName);

				chatRoomInformationBean.setLastMessageText(localInformation.toString());
				
				chatRoomInformationBean.setLastMessageDate(new Date(dateNow.getTime()));
				chatRoomInformationBean.setMediaType(0);
				chatRoomInformationBean.setMessageStatus(5);
				
				chatRoomInformationBean.setCreationDate(new Date(dateNow.getTime()));
				
			}
			
			ChatRoomInformationDAO.addUpdateChatRoom(chatRoomInformationBean, 1, ctx);
			
			// The badge is recounted from the database after the insert, so it includes this
			// invitation.
			int unreadMessageCount = ChatRoomInformationDAO.getAllUndreadMessages(ctx);
			
			Utilities.setBadge(ctx, unreadMessageCount);
			
			displayInviteFriendRequestNotification(phone, cachedContactsBeanFromDB);
		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}
	}
	
	/**
	 * Handles acceptance of our invitation. A cached contact is set to type 2, the friend type,
	 * with raw id -1, and a notification is posted. When getContactInfo returns null, only the id
	 * is recorded.
	 */
	void ProcessInviteFriendConfirm(JSONObject notification)
	{
		try
		{
			UpdateNotificationId(notification);
			
			JSONObject body;
			
			body = new JSONObject(notification.getString("body"));
			
			JSONObject notificationBody;
			
			notificationBody = new JSONObject(body.getString("ns2.InviteFriendConfirm"));
			
			String phone = notificationBody.getString("invitedPhoneNumber");

			CachedContactsBean cachedContactsBeanFromDB = CachedContactsDAO.getContactInfo(ctx, phone);
			
			if (cachedContactsBeanFromDB == null)
			{
				return;
			}
			
			CachedContactsDAO.updateContactType(phone, 2, -1, AnasSQLiteHelper.getAnasSql(ctx));
			
			displayInviteFriendConfirmNotification(phone, cachedContactsBeanFromDB);
			
		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}
	}
	
	/**
	 * Shared by incoming messages, finished media downloads and missed calls. It stores
	 * notificationId in the bean's local information and inserts the message. A system
	 * notification is shown only when the message is not for the chat currently on screen and room
	 * information is being updated. The notification uses the first word of the display name, or
	 * of the sender's profile name in a group that is not class 3.
	 */
	static void UpdateChatActivity(ChatRoomBean chatRoomBean, Context ctx, String from, boolean groupMessage, CachedContactsBean CachedContactsBeanFromDB, CachedContactsBean userCachedContactsBeanFromDB, long notificationId, boolean doNotUpdateChatRoomInformation)
	{
		final FragmentActivity currentActivity = ((MyApp)ctx.getApplicationContext()).getCurrentActivity();
		
		String fromCurrentActivity = null;
		{
			// Only a ChatActivity counts as showing a room. Any other screen sends every message
			// down the notification branch.
			if (currentActivity instanceof ChatActivity)
			{
				ChatActivity chatActivity = ((ChatActivity)currentActivity);
				fromCurrentActivity = chatActivity.getContactToChatWith().getNormalizedPhoneNumber();
				MyApp.unreadMsgShown = true;
				
			}
		}
		
		// Each stored message keeps the id of the notification that delivered it, in its local
		// information.
		chatRoomBean.setLocalMessageInformation(MessageParser.addFieldToMessageInfo(chatRoomBean.getLocalMessageInformation(), "notificationId", String.valueOf(notificationId)));
		
		// Java groups this as (open && same room) || doNotUpdate. History messages are therefore
		// stored quietly with flag 0.
		if ((fromCurrentActivity != null) && (fromCurrentActivity.equalsIgnoreCase(from)) || doNotUpdateChatRoomInformation == true)
		{
			ChatRoomDAO.addChatRoom(chatRoomBean, ctx, 0, doNotUpdateChatRoomInformation, null);
		}
		else
		{
			ChatRoomDAO.addChatRoom(chatRoomBean, ctx, 1, doNotUpdateChatRoomInformation, null);
			
			if (groupMessage)
			{
				// For class-3 groups the group's own display name is shown. Other groups show the
				// sender's profile name from the message.
				if (CachedContactsBeanFromDB.getContactClass() == 3)
				{
					displayChatMessageNotification(ctx, chatRoomBean.getMessageTo(), getFirstToken(CachedContactsBeanFromDB.getDisplayName()), chatRoomBean, groupMessage);
				}
				else
				{
					displayChatMessageNotification(ctx, chatRoomBean.getMessageTo(), getFirstToken(chatRoomBean.getFromProfileName()), chatRoomBean, groupMessage);
					
				}
			}
			else
			{
				displayChatMessageNotification(ctx, CachedContactsBeanFromDB.getNormalizedPhoneNumber(), getFirstToken(CachedContactsBeanFromDB.getDisplayName()), chatRoomBean, groupMessage);
			}
			
		}
		
	}
	
	/**
	 * Starts a background task on the thread pool; the synchronized modifier covers only creating
	 * and starting it. The task first fetches a thumbnail, then stores the message through
	 * UpdateChatActivity whether or not the fetch worked. It fetches the full content only when
	 * the thumbnail call returned 0. onPostExecute runs on the main thread, saves the status and
	 * local information set during the downloads, and reloads an open chat screen.
	 */
	public synchronized void DownlaodMultiMediaMessage(ChatRoomBean chatRoomBean, Context ctx, String roomId, boolean groupMessage, CachedContactsBean CachedContactsBeanFromDB, CachedContactsBean userCachedContactsBeanFromDB, long notificationID, boolean doNotUpdateChatRoomInformation, int localmediaType)
	{
		AsyncTask<Void, Void, String> backgroundGetProfileImage = new AsyncTask<Void, Void, String>()
		{
			// Created when the task object is built, before execution, from the caller's bean. The
			// downloads write to this bean, which is the one saved in onPostExecute.
			ChatRoomBean	updatedChatRoomBean	= new ChatRoomBean(chatRoomBean);
			
			@Override
			protected String doInBackground(Void... values)
			{
				int success = MultimediaRequests.downloadThumbnailMultimediaMessage(ctx, updatedChatRoomBean, true, localmediaType);
				
				// The message is stored right after the thumbnail attempt, so it appears in the
				// chat even if the full download later fails.
				UpdateChatActivity(updatedChatRoomBean, ctx, roomId, groupMessage, CachedContactsBeanFromDB, userCachedContactsBeanFromDB, notificationID, doNotUpdateChatRoomInformation);
				
				if (success == 0)
				{
					success = MultimediaRequests.downloadMultimediaMessage(ctx, updatedChatRoomBean, true,localmediaType);
				}
				
				return String.valueOf(success);
			}
			
			@Override
			protected void onPostExecute(String result)
			{
				// Saved after both downloads, so the stored row reflects the final download
				// outcome.
				ChatRoomDAO.updateMessageStatusAndLocalMessageInformation(updatedChatRoomBean, ctx);
				
				 final FragmentActivity currentActivity = ((MyApp)ctx.getApplicationContext()).getCurrentActivity();
				
				if (currentActivity instanceof ChatActivity)
				{
					currentActivity.runOnUiThread(new Runnable()
					{
						public void run()
						{
							((ChatFragment)currentActivity.getSupportFragmentManager().getFragments().get(0)).RestartLoader(-1);
						}
					});
				}
			}
			
		};
		
		// THREAD_POOL_EXECUTOR lets several downloads run at once instead of one after another on
		// the serial executor.
		backgroundGetProfileImage.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		
	}
	
	/**
	 * Fetches up to 50 notifications for one group after notificationId on a background thread. It
	 * feeds them to a new NotificationsProcess with isSync true, so each chat message takes the
	 * sync path. The nested run stores messages and updates the group's notification-id bounds. On
	 * the main thread it then reloads an open chat screen, or asks the main drawer screen to
	 * refresh its chat lists.
	 */
	public static void GetPublicGroupMessages(Context ctx, String groupId, int notificationId, String previousNotifications)
	{
		AsyncTask<Void, Void, String> bacgroundGetGroupMessages = new AsyncTask<Void, Void, String>()
		{
			NotificationsReturnType	ret;

			@Override
			protected String doInBackground(Void... values)
			{
				// A null reply becomes an empty string. That is not "ERROR", so process still runs
				// and returns with its error flag set.
				String result = new GetPublicGroupNotifications(ctx).getNotifications(groupId, notificationId, previousNotifications, "50");
				if (result == null)
				{
					result = "";
				}
				
				if (!result.equalsIgnoreCase("ERROR"))
				{
					// A new instance is used, so the nested run has its own queue, flag and state,
					// apart from the instance that started this fetch.
					ret = new NotificationsProcess(result, ctx).process(true);
				}
				
				return result;
			}
			
			@Override
			protected void onPostExecute(String result)
			{
				
				// An "ERROR" reply skips every UI refresh, and ret stays unset.
				if (!result.equalsIgnoreCase("ERROR"))
				{
					final FragmentActivity currentActivity = ((MyApp)ctx.getApplicationContext()).getCurrentActivity();
					if (currentActivity instanceof ChatActivity)
					{
						ret.isHasMore();
						
						((ChatFragment)currentActivity.getSupportFragmentManager().getFragments().get(0)).RestartLoader(-1);
					}
					
					// The drawer screen gets a synthetic result with the chat-list and
					// current-chat flags, since the nested run's own flags are not passed on.
					if (currentActivity instanceof DrawerLayoutContainer)
					{
						
						NotificationsReturnType returnType = new NotificationsReturnType();
						
						returnType.setChatListUpdate(true);
						returnType.setCurrentChatActivityUpdate(true);
						
						((DrawerLayoutContainer)currentActivity).UpdateActivityFromDatabase(returnType);
						
					}
				}
				
			}
			
		};
		
		bacgroundGetGroupMessages.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		
	}
	
	/**
	 * Blocking variant that fetches 20 notifications. It returns hasMore so callers can page. A
	 * null response or "ERROR" returns false.
	 */
	public static boolean GetPublicGroupMessagesSync(Context ctx, String groupPhoneNumber, int lastNotificationId, String upTo)
	{
		// A default result, so a failed request returns the default hasMore instead of throwing.
		NotificationsReturnType ret = new NotificationsReturnType();
		
		String result = new GetPublicGroupNotifications(ctx).getNotifications(groupPhoneNumber, lastNotificationId, upTo, "20");
		
		if (result != null && !result.equalsIgnoreCase("ERROR"))
		{
			ret = new NotificationsProcess(result, ctx).process(true);
			final FragmentActivity currentActivity = ((MyApp)ctx.getApplicationContext()).getCurrentActivity();
			if (currentActivity instanceof ChatActivity)
			{
				((ChatFragment)currentActivity.getSupportFragmentManager().getFragments().get(0)).RestartLoader(-1);
			}
			
		}
		
		return ret.isHasMore();
		
	}
	
	/**
	 * Maps a server chat message to a ChatRoomBean with status 8, unread flag 1 and room = from.
	 * Media type 7 is a poll encoded as "x~votingId~title": it is rewritten to 9 and id/title go
	 * into local info. A body with fewer than 3 "~" parts or a non-numeric id throws JSONException.
	 */
	private ChatRoomBean jsonToChatRoomBean(JSONObject jsonObject, String to, String from) throws JSONException
	{
		ChatRoomBean chatRoomBean = new ChatRoomBean();
		// The room is the from argument, which is the group id for group messages. messageFrom
		// just below is the real sender from the JSON.
		chatRoomBean.setRoomID(from);
		
		chatRoomBean.setMessageTo(to);
		chatRoomBean.setMessageUnreadShown(1);
		chatRoomBean.setMessageFrom(jsonObject.getString("from"));
		try
		{
			// fromProfileName is optional. If it is missing, the name is empty rather than the
			// whole conversion failing.
			chatRoomBean.setFromProfileName(jsonObject.getString("fromProfileName"));
		}
		catch (Exception e)
		{
			chatRoomBean.setFromProfileName("");
		}
		chatRoomBean.setMessageID(jsonObject.getString("messageId"));
		chatRoomBean.setMessageText(jsonObject.getString("messageBody"));
		
		int mediaType = 0;
		if (!jsonObject.isNull("mediaType"))
		{
			mediaType = jsonObject.getInt("mediaType");
			if (mediaType == 7)
			{
				
				Log.i("VotingType", "VotingType" + chatRoomBean.getMessageText());
				
				String votingMessage = chatRoomBean.getMessageText();
				// Example: "x~42~Lunch?" splits into ["x","42","Lunch?"], giving votingId 42 and
				// title "Lunch?". The first part is not read.
				String[] votingParts = votingMessage.split("~");
				
				JSONObject votingInformation = new JSONObject();
				
				try
				{
					votingInformation.put("votingId", Integer.valueOf(votingParts[1]));
					votingInformation.put("title", votingParts[2]);
				}
				catch (RuntimeException e)
				{
					throw new JSONException("Invalid voting message: " + votingMessage);
				}
				
				chatRoomBean.setLocalMessageInformation(votingInformation.toString());
				mediaType = 9;
			}
		}
		chatRoomBean.setMediaType(mediaType);
		chatRoomBean.setMessageStatus(8);
		
		// The display date adds the zone offset in effect now, not at the message time, to the
		// parsed server date. The UTC date keeps the parsed value unchanged.
		Date date = new Date(ApplicationStatics.convertStringToDate(jsonObject.getString("messageDate")).getTime() + TimeZone.getDefault().getOffset(new Date().getTime()));
		chatRoomBean.setMessageUTCDate(new Date(ApplicationStatics.convertStringToDate(jsonObject.getString("messageDate")).getTime()));
		chatRoomBean.setMessageDate(date);
		
		return chatRoomBean;
	}
	
	/**
	 * Only queues the bean. Nothing is sent until process calls SendReceivedMessagesNotification
	 * after dispatch.
	 */
	private synchronized void SendReceivedMessageNotification(ChatRoomBean chatRoomBean, Context ctx)
	{
		chatRoomBeansToSendreceiveNotifications.add(chatRoomBean);
	}
	
	/**
	 * Sends the whole queue in one SendReceivedNotification call. process calls it only when the
	 * queue is not empty.
	 */
	private synchronized void SendReceivedMessagesNotification(List<ChatRoomBean> chatRoomBeansToSendreceiveNotifications, Context ctx)
	{
		SendReceivedNotification sendReceivedNotification = new SendReceivedNotification(ctx);
		sendReceivedNotification.sendMessages(chatRoomBeansToSendreceiveNotifications);
	}
	
	/**
	 * Thin wrapper that supplies the app database to MessageStatusDAO, used by both receipt
	 * handlers.
	 */
	private static void insertMessageStatus(MessageStatus messageStatus, Context ctx)
	{
		MessageStatusDAO.insertMessageStatus(messageStatus, AnasSQLiteHelper.getAnasSql(ctx));
		
	}
	
	/**
	 * Thin wrapper used when a receipt raises a message to status 3 or 6.
	 */
	private static void updateChatMessageStatus(ChatRoomBean chatRoomBean, Context ctx)
	{
		ChatRoomDAO.updateMessageStatus(chatRoomBean, ctx);
		
	}
	
	/**
	 * Handles a user joining a group. Blocked users are ignored, as are unknown users when we
	 * accept chats only from friends. If we ourselves have no member row for the group, a "You
	 * joined the group" event is stored and sentNotification is set. The join is then confirmed
	 * with the server, which also reloads the group. Finally the group's LastNotificationId is
	 * reset to "0", so the next group fetch starts from the beginning.
	 */
	private void notificationContactJoinedGroup(JSONObject notification) throws JSONException
	{
		Log.i("ContactJoinedGroup", notification.toString());
		UpdateNotificationId(notification);
		
		JSONObject body = new JSONObject(notification.getString("body"));
		JSONObject notificationBody = new JSONObject(body.getString("ns2.ContactJoinedGroup"));
		
		String groupId = notificationBody.getString("groupId");
		String newUserPhoneNumber = notificationBody.getString("userPhoneNumber");
		
		CachedContactsBean cachedContactsBeanFromDB = CachedContactsDAO.getCachedContactByNormailizedPhone(newUserPhoneNumber, AnasSQLiteHelper.getAnasSql(ctx));
		
		if (cachedContactsBeanFromDB != null && cachedContactsBeanFromDB.isBlocked())
		{
			return;
		}
		
		if (cachedContactsBeanFromDB == null && SettingsActivity.getReceiveChat(ctx).equalsIgnoreCase(PrivacySetting.ANAS_FRINED))
		{
			return;
		}
		
		GroupMember groupMember = GroupMembersDAO.getGroupMember(groupId, newUserPhoneNumber, ctx);
		boolean sentNotification = false;
		
		// Checks our own membership row. A missing row means this notification is about our own
		// join.
		GroupMember groupMemberFromMin = GroupMembersDAO.getGroupMember(groupId, presistanceStore.getInternationalPhoneNumber(), ctx);
		
		if (groupMemberFromMin == null)
		{
			ChatRoomBean updatedChatRoomBean = getchatRoomBeanContactMessage(ctx, groupId, "You" + " " + "joined the group");
			
			// Mode 2 is the value every group-event row in this file is inserted with.
			ChatRoomDAO.addChatRoom(updatedChatRoomBean, ctx, 2, false, null);
			sentNotification = true;
			
		}
		
		// Both branches make the same confirmJoinGroup call, except for whether the new user
		// already had a member row.
		if (groupMember == null)
		{
			
			Boolean users_MinNotificationId_MaxNotificationId = false;
			
			if ("0".equalsIgnoreCase("1"))
			{
				users_MinNotificationId_MaxNotificationId = true;
			}
			else
			{
				users_MinNotificationId_MaxNotificationId = false;
			}
			
			confirmJoinGroup(groupId, newUserPhoneNumber, true, users_MinNotificationId_MaxNotificationId, sentNotification);
			
		}
		else
		{
			
			Boolean users_MinNotificationId_MaxNotificationId = false;
			
			if ("0".equalsIgnoreCase("1"))
			{
				users_MinNotificationId_MaxNotificationId = true;
			}
			else
			{
				users_MinNotificationId_MaxNotificationId = false;
			}
			
			confirmJoinGroup(groupId, newUserPhoneNumber, false, users_MinNotificationId_MaxNotificationId, sentNotification);
			
		}
		
		// Looks up the group's own contact, reusing the variable, so the reset below applies to
		// the group and not the user.
		cachedContactsBeanFromDB = CachedContactsDAO.getCachedContactByNormailizedPhone(groupId, AnasSQLiteHelper.getAnasSql(ctx));
		
		if (cachedContactsBeanFromDB != null)
		{
			String localInformation = cachedContactsBeanFromDB.getLocalInformation();
			localInformation = MessageParser.addFieldToMessageInfo(localInformation, "LastNotificationId", "0");
			CachedContactsDAO.updateLocalInformation(cachedContactsBeanFromDB.getNormalizedPhoneNumber(), localInformation, ctx);
		}
	}
	
	/**
	 * Sets or clears the owner flag, 1 or 0, for one member from the boolean "owner" field.
	 * processEachNotification sets no refresh flag for this type.
	 */
	private void notificationGroupOwner(JSONObject notification) throws JSONException
	{
		Log.i("notificationGroupOwner", notification.toString());
		UpdateNotificationId(notification);
		
		JSONObject body = new JSONObject(notification.getString("body"));
		JSONObject notificationBody = new JSONObject(body.getString("ns2.GroupOwner"));
		
		String groupId = notificationBody.getString("groupId");
		int isOwner = 0;
		
		if (notificationBody.getBoolean("owner"))
		{
			isOwner = 1;
		}
		else
		{
			isOwner = 0;
		}
		
		String newUserPhoneNumber = notificationBody.getString("userPhoneNumber");
		
		GroupMembersDAO.updateGroupMemberOwner(groupId, newUserPhoneNumber, isOwner, ctx);
	}
	
	/**
	 * Same update as notificationGroupOwner, but it reads "contactPhoneNumber" and "isOwner" from
	 * a GroupMemberStatusChanged body.
	 */
	private void notificationGroupMemberStatus(JSONObject notification) throws JSONException
	{
		Log.i("notificationGroupOwner", notification.toString());
		UpdateNotificationId(notification);
		
		JSONObject body = new JSONObject(notification.getString("body"));
		JSONObject notificationBody = new JSONObject(body.getString("ns2.GroupMemberStatusChanged"));
		
		String groupId = notificationBody.getString("groupId");
		String newUserPhoneNumber = notificationBody.getString("contactPhoneNumber");
		int isOwner = 0;
		
		if (notificationBody.getBoolean("isOwner"))
		{
			isOwner = 1;
		}
		else
		{
			isOwner = 0;
		}
		
		GroupMembersDAO.updateGroupMemberOwner(groupId, newUserPhoneNumber, isOwner, ctx);
	}
	
	/**
	 * Passes a call operation to PushCommandProcess along with our own number and the batch array.
	 * elapsedSeconds is read from the outer notification, not from the body. A non-numeric value
	 * leaves -1, while a missing key throws JSONException out of this handler.
	 */
	private void notificationVoipCallOperation(JSONObject notification, JSONArray notificationsArray) throws JSONException
	{
		Log.i("VoipCallOperation", notification.toString());
		UpdateNotificationId(notification);
		
		JSONObject body = new JSONObject(notification.getString("body"));
		JSONObject notificationBody = new JSONObject(body.getString("ns2.VoipCallOperation"));
		
		// The result is not kept, but getString throws when "operation" is missing, so the handler
		// stops before the push call.
		notificationBody.getString("operation");
		int elapsedSecondsInt = -1;
		try {
		String elapsedSeconds = notification.getString("elapsedSeconds");
		elapsedSecondsInt = Integer.parseInt(elapsedSeconds);
		} catch (NumberFormatException ex) {
		    System.out.println("Could not parse " + ex);
		}
		String receipient = presistanceStore.getInternationalPhoneNumber();
		
		PushCommandProcess.notificationVoipCallOperation(notificationBody,ctx, receipient, false, elapsedSecondsInt, notificationsArray);
	}
	
	/**
	 * Adds or reactivates a group member and stores a "contact added" event. Nothing happens if
	 * the group is not cached, if its groupType is "1", or if the member is already active with
	 * status 1. The notification is posted only when the member write returned a positive value
	 * and the member is a cached contact. Holding the application-wide notification lock, the same
	 * one used by notificationGroupContactDeleted, keeps its database steps from interleaving with
	 * any other holder of that lock.
	 */
	private void notificationGroupContactAdded(JSONObject notification) throws JSONException
	{
		
		synchronized (((MyApp)ctx.getApplicationContext()).getNotificationLock())
		{
			
			Log.i("GroupContactAdded", notification.toString());
			UpdateNotificationId(notification);
			
			JSONObject body = new JSONObject(notification.getString("body"));
			JSONObject notificationBody = new JSONObject(body.getString("ns2.GroupContactAdded"));
			String groupId = notificationBody.getString("groupId");
			String newUserPhoneNumber = notificationBody.getString("contactPhoneNumber");
			// Owner is sent as a string and compared case-insensitively with "true". Any other
			// value makes the member a non-owner.
			String owner=notificationBody.getString("isOwner");
			String profileName = notificationBody.getString("profileName");
			int isOwner = 0;
			
			CachedContactsBean cachedContactsBeanFromDBgroup = CachedContactsDAO.getContactInfoNullNotFound(ctx, groupId);
			
			if (cachedContactsBeanFromDBgroup == null)
			{
				Log.i("Notification Process", "notificationGroupContactAdded: Group is not created yet");
				
				return;
			}
			else
			{
				String groupType = null;
				// groupType "1" returns early here; any other value, or none, continues.
				groupType = MessageParser.getField(cachedContactsBeanFromDBgroup.getLocalInformation(), "groupType");
				if (groupType != null && groupType.equalsIgnoreCase("1"))
				{
					Log.i("Notification Process", "notificationGroupContactAdded: Group is not created yet");
					
					return;
				}
				
			}
			
			GroupMember groupMember = GroupMembersDAO.getGroupMember(groupId, newUserPhoneNumber, ctx);
			
			long addGroupMember = 0;
			
			if (groupMember == null)
			{
				if (owner.equalsIgnoreCase("true"))
				{
					isOwner = 1;
				}
				else
				{
					isOwner = 0;
				}
				addGroupMember = GroupMembersDAO.addGroupMember(new GroupMember(groupId, newUserPhoneNumber, isOwner, 1), ctx);
			}
			else
			{
				// Status 1 means the member is already active, so a repeated add makes no event
				// and no notification.
				if (groupMember.getStatus() == 1)
				{
					return;
				}
				else
				{
					
					groupMember.setStatus(1);
					
					addGroupMember = GroupMembersDAO.updateGroupMember(groupMember, ctx);
				}
				
			}
			
			// A cached contact's local display name replaces the server profileName in the event
			// and notification text.
			CachedContactsBean contactInfoNullNotFound = CachedContactsDAO.getContactInfoNullNotFound(ctx, newUserPhoneNumber);
			
			String newUserInformation = null;
			
			if (contactInfoNullNotFound != null)
			{
				profileName = contactInfoNullNotFound.getDisplayName();
				newUserInformation = contactInfoNullNotFound.getDisplayName();
			}
			
			ChatRoomBean updatedChatRoomBean = getchatRoomBeanContactMessage(ctx, groupId, profileName + " " + ctx.getResources().getString(R.string.CONTACT_ADDED));
			
			ChatRoomDAO.addChatRoom(updatedChatRoomBean, ctx, 2, false, null);
			
			// newUserInformation is set only for cached contacts, so adding unknown numbers stores
			// the event silently.
			if (addGroupMember > 0 && newUserInformation != null)
			{
				normalNotification(ctx, true, "", groupId, ctx.getResources().getString(R.string.NEW_GROUP_MEMBER), profileName + " " + ctx.getResources().getString(R.string.JOINED) + " " + cachedContactsBeanFromDBgroup.getDisplayName(), getFirstToken(newUserInformation) + " " + ctx.getResources().getString(R.string.JOINED) + " " + cachedContactsBeanFromDBgroup.getDisplayName(), updatedChatRoomBean.getMessageID(), true);
			}
			
		}
		
	}
	
	/**
	 * Removes a member and stores an event for both the delete and the exit types, under the same
	 * lock as notificationGroupContactAdded. It stops early if the group is not cached or the
	 * member has no row, and then nothing is stored. If the removed user is not a cached contact,
	 * the row is deleted but no event or notification follows.
	 */
	private void notificationGroupContactDeleted(JSONObject notification, int exitGroup) throws JSONException
	{
		
		synchronized (((MyApp)ctx.getApplicationContext()).getNotificationLock())
		{
			
			Log.i("GroupContactDeleted", notification.toString());
			UpdateNotificationId(notification);
			
			JSONObject body = new JSONObject(notification.getString("body"));
			JSONObject notificationBody = null;
			// Both kinds share this logic and differ only in the body key the handler reads.
			if (exitGroup == 0)
			{
				notificationBody = new JSONObject(body.getString("ns2.GroupContactDeleted"));
			}
			else
			{
				notificationBody = new JSONObject(body.getString("ns2.ContactExitGroup"));
				
			}
			
			String groupId = notificationBody.getString("groupId");
			String UserPhoneNumberDeleted = notificationBody.getString("contactPhoneNumber");
			
			CachedContactsBean cachedContactsBeanFromDB = CachedContactsDAO.getContactInfoNullNotFound(ctx, groupId);
			
			if (cachedContactsBeanFromDB == null)
			{
				Log.i("Notification Process", "notificationGroupContactAdded: Group is not created yet");
				return;
			}
			
			GroupMember groupMember = GroupMembersDAO.getGroupMember(groupId, UserPhoneNumberDeleted, ctx);
			
			if (groupMember != null)
			{
				GroupMembersDAO.deleteMember(groupId, UserPhoneNumberDeleted, ctx);
			}
			else
			{
				return;
			}
			
			CachedContactsBean contactInfoNullNotFound = CachedContactsDAO.getContactInfoNullNotFound(ctx, UserPhoneNumberDeleted);
			
			if (contactInfoNullNotFound == null)
			{
				return;
			}
			
			String profileName = null;
			// Our own number gets the YOU_ARE_DELETED text. Others get the first word of their
			// display name followed by DELETED.
			if (UserPhoneNumberDeleted.equalsIgnoreCase(presistanceStore.getInternationalPhoneNumber()))
			{
				profileName = ctx.getResources().getString(R.string.YOU_ARE_DELETED);
			}
			else
			{
				profileName = getFirstToken(contactInfoNullNotFound.getDisplayName()) + " " + ctx.getResources().getString(R.string.DELETED);
			}
			
			ChatRoomBean updatedChatRoomBean = getchatRoomBeanContactMessage(ctx, groupId, profileName);
			
			ChatRoomDAO.addChatRoom(updatedChatRoomBean, ctx, 2, false, null);
			
			// The group id is passed as "from", so tapping the notification opens the group, and
			// the event's random UUID gives it its own notification slot.
			normalNotification(ctx, true, "", groupId, ctx.getResources().getString(R.string.GROUP_MEMBER_DELETED), profileName + " " + ctx.getResources().getString(R.string.FROM) + " " + cachedContactsBeanFromDB.getDisplayName() + " " + ctx.getResources().getString(R.string.group), profileName + " " + ctx.getResources().getString(R.string.FROM) + " " + cachedContactsBeanFromDB.getDisplayName() + " " + ctx.getResources().getString(R.string.group), updatedChatRoomBean.getMessageID(), true);
			
		}
		
	}
	
	/**
	 * Builds a local event row for a group, such as a join or leave. Its fields are type 1000, an
	 * empty sender, a random UUID id, status 2, and the text as the message. The room and
	 * recipient are both the group id.
	 */
	public static ChatRoomBean getchatRoomBeanContactMessage(Context ctx, String groupPhoneNumber, String profileName)
	{
		ChatRoomBean res = new ChatRoomBean();
		
		res.setMediaType(1000);
		Date date = new Date(new Date().getTime());
		
		res.setMessageDate(date);
		// Follows the same convention as incoming messages, where the UTC date equals the local
		// date minus the zone offset. At +2 hours, the UTC value is 7,200,000 ms before
		// messageDate.
		res.setMessageUTCDate(new Date(new Date().getTime() - TimeZone.getDefault().getOffset(new Date().getTime())));

		res.setMessageFrom("");
		res.setMessageID(UUID.randomUUID().toString());
		res.setMessageStatus(2);
		res.setMessageText(profileName);
		res.setMessageTo(groupPhoneNumber);
		res.setRoomID(groupPhoneNumber);
		
		return res;
	}
	
	/**
	 * Sends the join confirmation through ConfirmJoinGroup, blocking the caller. Only a true reply
	 * goes on to load the group and maybe post "You joined".
	 */
	private void confirmJoinGroup(String groupId, String newUserPhoneNumber, boolean newMember, boolean users_MinNotificationId_MaxNotificationId, boolean sentNotification)
	{
		if (new ConfirmJoinGroup(ctx).confirmJoinGroupRequest(groupId))
		{
			AddGroupToDB(groupId, newMember, users_MinNotificationId_MaxNotificationId, sentNotification);
		}
		
	}
	
	/**
	 * Loads the group's information through GroupUtils and, if asked and the group is now cached,
	 * posts a "You joined" notification. An "ERROR" reply stops before the notification.
	 */
	public void AddGroupToDB(String groupId, boolean newMember, boolean users_MinNotificationId_MaxNotificationId, boolean sentNotification)
	{
		
		ArrayList<String> phoneNumbers = new ArrayList<String>();
		phoneNumbers.add(groupId);
		
		GroupUtils groupUtils = new GroupUtils(ctx);
		
		// A one-element list is passed because getGroupsInformation takes a list of group numbers.
		String getGroupInformation = groupUtils.getGroupsInformation(phoneNumbers, false);
		
		if (getGroupInformation.equalsIgnoreCase("ERROR"))
		{
			return;
		}
		
		CachedContactsBean cachedContactsBeanGroup = CachedContactsDAO.getCachedContactByNormailizedPhone(groupId, AnasSQLiteHelper.getAnasSql(ctx));
		
		if (cachedContactsBeanGroup != null)
		{
			
			if (sentNotification == true)
			{
				
				// groupId is passed as the message id, so the notification gets its own slot only
				// if the group id parses as a UUID. Otherwise it shares the fallback id.
				normalNotification(ctx, true, "", groupId, ctx.getResources().getString(R.string.You_JOINED) + " " + cachedContactsBeanGroup.getDisplayName(), ctx.getResources().getString(R.string.You_JOINED) + " " + cachedContactsBeanGroup.getDisplayName(), ctx.getResources().getString(R.string.You_JOINED) + " " + cachedContactsBeanGroup.getDisplayName(), groupId, true);
			}
			
		}
		
	}
	
	/**
	 * Handles another user adding us. A notification about our own number is ignored. For a cached
	 * contact, this sets contact type 2, posts the add-friend notification, fetches the contact,
	 * merges it with syncStatus false, and asks process to start a sync. Unknown numbers only
	 * record the id. The try block catches every exception, so despite the throws clause nothing
	 * leaves this method.
	 */
	private void notificationAddFriend(JSONObject notification) throws JSONException
	{
		try
		{
			
			Log.i("Add Friend", notification.toString());
			UpdateNotificationId(notification);
			
			JSONObject body = new JSONObject(notification.getString("body"));
			JSONObject notificationBody = new JSONObject(body.getString("ns2.ContactAdded"));
			String phone = notificationBody.getString("contactPhoneNumber");
			String userPhoneNumber = notificationBody.getString("userPhoneNumber");
			
			if (phone.equalsIgnoreCase(presistanceStore.getInternationalPhoneNumber()))
			{
				return;
			}
			
			CachedContactsBean cachedContactsBeanFromDB = CachedContactsDAO.getCachedContactByNormailizedPhone(phone, AnasSQLiteHelper.getAnasSql(ctx));
			int type = 2;
			if (cachedContactsBeanFromDB != null)
			{
				changeContactTypeInDB(phone, type);
				
				GetContact getContact = new GetContact(ctx);
				String contactString = getContact.getContact(phone);
				UpdateContact(phone, cachedContactsBeanFromDB, false, ctx, contactString);
				
				// Only set here. The sync itself starts once, from the finally block in process.
				SendSyncRequestFlag = true;
			}
			
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}
	
	/**
	 * Starts a contact sync on the thread pool. The enforce-sync setting is set to SERVER_SYNC in
	 * the persistence store before Sync runs. The result string is built but onPostExecute ignores
	 * it.
	 */
	private static void SendSyncRequest(Context ctx)
	{
		AsyncTask<Void, Void, String> SendSyncRequestBackground = new AsyncTask<Void, Void, String>()
		{
			
			@Override
			protected String doInBackground(Void... values)
			{
				ContactsSyncController contactSync = new ContactsSyncController(ctx);
				
				new PresistanceStore(ctx).setEnforceSync(PresistanceStore.SERVER_SYNC);
				
				int response = contactSync.Sync();
				
				if (response >= 0)
				{
					return "0";
				}
				else
				{
					return "ERROR";
				}
				
			}
			
			@Override
			protected void onPostExecute(String result)
			{
				
			}
			
		};
		
		SendSyncRequestBackground.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		
	}
	
	/**
	 * Merges a contact fetched from the server into the cache. The server bean is the one written;
	 * from the cached row it keeps the unique id, a blocked status, and a raw id when the cached
	 * one is -1. The picture is downloaded again only when the server bean has both a URL and a
	 * token and one of version, profile id, URL or token differs. Every exception is printed and
	 * swallowed, including a parse failure of contactString, which leaves the cache unchanged.
	 */
	public static void UpdateContact(String phone, CachedContactsBean cachedContactsBeanFromDB, boolean syncStatus, Context ctx2, String contactString)
	{
		Log.i("Notification Process", "UpdateContact");
		
		try
		{
			
			JSONObject contactJson = new JSONObject(contactString);
			CachedContactsBean CachedContactsBeanFromServer = ContactsSyncController.convertJsonObjectToContact(contactJson);
			
			if (cachedContactsBeanFromDB != null)
			{
				
				byte[] picture = null;
				// Stays null unless a download happens here and succeeds, and is written as the
				// picture in both cases.
				if (CachedContactsBeanFromServer.getPictureUrl() != null && CachedContactsBeanFromServer.getPictureToken() != null)
				{
					// A null picture version on the server bean, or a null URL or token on the
					// cached bean, throws here. The outer catch then skips the whole update.
					if (!CachedContactsBeanFromServer.getPictureVersion().equalsIgnoreCase(cachedContactsBeanFromDB.getPictureVersion()) || cachedContactsBeanFromDB.getProfileId() != CachedContactsBeanFromServer.getProfileId() || !cachedContactsBeanFromDB.getPictureUrl().equalsIgnoreCase(CachedContactsBeanFromServer.getPictureUrl()) || !cachedContactsBeanFromDB.getPictureToken().equalsIgnoreCase(CachedContactsBeanFromServer.getPictureToken()))
					{
						ChatWebServiceClient.setTrustedHosts(ApplicationStatics.trustedHosts);
						
						try
						{
							picture = ChatWebServiceClient.UserProfileInfoWithPicture.downloadPicture(ctx2, CachedContactsBeanFromServer.getPictureUrl(), CachedContactsBeanFromServer.getPictureToken(), phone);
							Log.i("Notification Process", "UpdateContact: Get Profile Image");
							
						}
						catch (Exception ex)
						{
						}
						
					}
				}
				
				CachedContactsBeanFromServer.setPicDownloaded(true);
				CachedContactsBeanFromServer.setPicture(picture);
				// addAccountToContact always returns -1, so this branch sets the raw id to -1.
				if (cachedContactsBeanFromDB.getRawID() == -1)
				{
					int addAccountToContact = addAccountToContact(cachedContactsBeanFromDB, ctx2);
					CachedContactsBeanFromServer.setRawID(addAccountToContact);
				}
				if (cachedContactsBeanFromDB.isBlocked())
				{
					CachedContactsBeanFromServer.setBlockStatus(true);
				}
				
				CachedContactsBeanFromServer.setContactUniqueID(cachedContactsBeanFromDB.getContactUniqueID());
				
				CachedContactsBeanFromServer.setSyncStatus(syncStatus);
				// Both fields are written as -1 rather than the values parsed from the server.
				CachedContactsBeanFromServer.setContactClass(-1);
				CachedContactsBeanFromServer.setContactType(-1);
				CachedContactsDAO.updateCachedContact(CachedContactsBeanFromServer, AnasSQLiteHelper.getAnasSql(ctx2));
				
			}
			
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		
	}
	
	/**
	 * Handles another user removing us. The contact is moved to type 1 and a removal notification
	 * is posted through changeContactTypeInDB.
	 */
	private void notificationDeleteFriend(JSONObject notification) throws JSONException
	{
		
		UpdateNotificationId(notification);
		
		Log.i("Delete Friend", notification.toString());
		JSONObject body = new JSONObject(notification.getString("body"));
		JSONObject notificationBody = new JSONObject(body.getString("ns2.ContactDeleted"));
		String phone = notificationBody.getString("contactPhoneNumber");
		
		String userPhoneNumber = notificationBody.getString("userPhoneNumber");
		
		int type = 1; // delete
		changeContactTypeInDB(phone, type);
	}
	
	/**
	 * Changes the contact type of a cached contact and posts the matching notification: type 2
	 * gets the add-friend text, any other type the remove-friend text. The raw id is written as -1
	 * in both cases, since addAccountToContact returns -1. An uncached phone number changes
	 * nothing.
	 */
	private void changeContactTypeInDB(String phone, int type)
	{
		int addAccountToContact = -1;
		CachedContactsBean cachedContactsBeanFromDB = CachedContactsDAO.getCachedContactByNormailizedPhone(phone, AnasSQLiteHelper.getAnasSql(ctx));
		
		if (cachedContactsBeanFromDB != null)
		{
			
			if (type == 2)
			{
				addAccountToContact = addAccountToContact(cachedContactsBeanFromDB, ctx);
				displayAddFriendNotification(phone, cachedContactsBeanFromDB);
			}
			else
			{
				
				displayDeleteFriendNotification(phone, cachedContactsBeanFromDB);
			}
			
			CachedContactsDAO.updateContactType(phone, type, addAccountToContact, AnasSQLiteHelper.getAnasSql(ctx));
		}
	}
	
	/**
	 * Shows a dialog with the chat messaging layout and a fixed title string.
	 */
	public static void infoDialog(Context ctx, String title, String message)
	{
		Dialog infoDialog = new Dialog(ctx);
		infoDialog.setContentView(R.layout.chat_messaging_layout);
		infoDialog.setTitle("Title...");
		infoDialog.show();
	}
	
	/**
	 * Chooses whether and how to notify for a stored message. With no per-room setting, it
	 * displays and plays. With ShowNotification 1, it displays silently. Any other value shows
	 * nothing. Types 0, 1 to 6, 11 and 13 map to a notification text. Others, such as 9, 10, 12 or
	 * 1000, fall to the default and show nothing.
	 */
	private static void displayChatMessageNotification(Context ctx, String id, String messaeFrom, ChatRoomBean chatRoomBean, boolean group)
	{
		Log.i("Notification Process", "displayChatMessageNotification");
		
		// The setting is looked up by room id, so muting a group silences every sender in it.
		ContactNotification contactNotification = ContactNotificationDAO.getContactNotificationByContactId(chatRoomBean.getRoomID(), AnasSQLiteHelper.getAnasSql(ctx));
		boolean play = false;
		boolean display = false;
		
		if (contactNotification == null)
		{
			play = true;
			display = true;
		}
		else
		{
			if (contactNotification.getShowNotification() == 1)
			{
				play = false;
				display = true;
			}
			else
			{
				display = false;
			}
		}
		if (display == true)
			switch (chatRoomBean.getMediaType())
			{
				case 11:
					
					displayMultimediaMessageNotification(ctx, id, messaeFrom, R.string.MEDIA_LIVE_LOCATION_STRING, group, play, chatRoomBean.getMessageID());
					break;
				
				case 13:
					
					// Missed-call entries are type 13, made by AddMissedCallMessageToDatabase. The
					// sender name is appended to the MISSED_CALL_MESSAGE string.
					String missedCallText = ctx.getResources().getString(R.string.MISSED_CALL_MESSAGE) + " " + messaeFrom;
					displayTextMessageNotification(ctx, id, messaeFrom, missedCallText, ctx.getResources().getString(R.string.MISSED_CALL), messaeFrom, group, play, chatRoomBean.getMessageID());
					break;
				case 1:
					displayMultimediaMessageNotification(ctx, id, messaeFrom, R.string.MEDIA_AUDIO_STRING, group, play, chatRoomBean.getMessageID());
					break;
				case 2:
					displayMultimediaMessageNotification(ctx, id, messaeFrom, R.string.MEDIA_VIDEO_STRING, group, play, chatRoomBean.getMessageID());
					break;
				case 3:
					displayMultimediaMessageNotification(ctx, id, messaeFrom, R.string.MEDIA_LOCATION_STRING, group, play, chatRoomBean.getMessageID());
					break;
				case 5:
					displayMultimediaMessageNotification(ctx, id, messaeFrom, R.string.MEDIA_CONTACT_STRING, group, play, chatRoomBean.getMessageID());
					break;
				
				case 4:
					
					displayMultimediaMessageNotification(ctx, id, messaeFrom, R.string.MEDIA_PICTURE_STRING, group, play, chatRoomBean.getMessageID());
					break;
				case 6:
					
					displayMultimediaMessageNotification(ctx, id, messaeFrom, R.string.MEDIA_FILE_STRING, group, play, chatRoomBean.getMessageID());
					break;
				
				case 0:
					
					// Plain text shows as "<name> <SAYS> <message text>", and the same string is
					// used as the title-free body and as the stored text.
					String noti_name = messaeFrom + " " + ctx.getResources().getString(R.string.SAYS) + " " + chatRoomBean.getMessageText();
					displayTextMessageNotification(ctx, id, messaeFrom, noti_name, ctx.getResources().getString(R.string.NEW_MESSAGE), noti_name, group, play, chatRoomBean.getMessageID());
					
					break;
				
				default:
					break;
			}
		
	}
	
	/**
	 * A pass-through to normalNotification with the id used both as the title and as the contact
	 * that a tap opens.
	 */
	private static void displayTextMessageNotification(Context ctx, String id, String notiContactName, String messageToNotification, String notiMessageTitle, String messaeForStorage, boolean group, boolean normal_store_NotificationId_Zero, String messageID)
	{
		Log.i("Notification Process", "displayChatMessageNotification");
		
		CachedContactsBean cachedContactsBeanFromDB = CachedContactsDAO.getCachedContactByNormailizedPhone(id, AnasSQLiteHelper.getAnasSql(ctx));
		
		// Arguments are passed by position: group fills normalNotification's second parameter, and
		// normal_store_NotificationId_Zero fills its last one.
		normalNotification(ctx, group, id, id, notiMessageTitle, messageToNotification, messaeForStorage, messageID, normal_store_NotificationId_Zero);
		
	}
	
	/**
	 * The type argument is a string resource id. For example, R.string.MEDIA_PICTURE_STRING gives
	 * "<name> <SentYou> <picture text>".
	 */
	private static void displayMultimediaMessageNotification(Context ctx, String id, String notiContactName, int type, boolean group, boolean normal_store_NotificationId_Zero, String messageID)
	{
		Log.i("Notification Process", "displayVideoMessageNotification");
		
		CachedContactsBean cachedContactsBeanFromDB = CachedContactsDAO.getCachedContactByNormailizedPhone(id, AnasSQLiteHelper.getAnasSql(ctx));
		
		normalNotification(ctx, group, id, id, ctx.getResources().getString(R.string.NEW_MESSAGE), notiContactName + " " + ctx.getResources().getString(R.string.SentYou) + " " + ctx.getResources().getString(type), notiContactName + " " + ctx.getResources().getString(R.string.SentYou) + " " + ctx.getResources().getString(type), messageID, normal_store_NotificationId_Zero);
	}
	
	/**
	 * The key passed as messageID is the contact's unique id. It gets its own notification slot
	 * only if it parses as a UUID; otherwise it shares the fallback id with other such keys.
	 */
	private void displayAddFriendNotification(String Id, CachedContactsBean cachedContactsBeanFromDB)
	{
		
		String xId = null;
		
		if (cachedContactsBeanFromDB != null)
		{
			
			xId = cachedContactsBeanFromDB.getContactUniqueID();
		}
		else
		{
			xId = Id;
		}
		
		normalNotification(ctx, true, cachedContactsBeanFromDB.getNormalizedPhoneNumber(), cachedContactsBeanFromDB.getNormalizedPhoneNumber(), ctx.getResources().getString(R.string.ADD_FRIEND), cachedContactsBeanFromDB.getDisplayName() + " " + ctx.getResources().getString(R.string.ADDED_YOU_AS_FRIEND), cachedContactsBeanFromDB.getDisplayName() + " " + ctx.getResources().getString(R.string.ADDED_YOU_AS_FRIEND), xId, true);
	}
	
	/**
	 * Same structure as displayAddFriendNotification, with the remove-friend strings.
	 */
	private void displayDeleteFriendNotification(String Id, CachedContactsBean cachedContactsBeanFromDB)
	{
		
		String xId = null;
		
		if (cachedContactsBeanFromDB != null)
		{
			
			xId = cachedContactsBeanFromDB.getContactUniqueID();
		}
		else
		{
			xId = Id;
		}
		normalNotification(ctx, true, cachedContactsBeanFromDB.getNormalizedPhoneNumber(), cachedContactsBeanFromDB.getNormalizedPhoneNumber(), ctx.getResources().getString(R.string.REMOVE_FRIEND), cachedContactsBeanFromDB.getDisplayName() + " " + ctx.getResources().getString(R.string.REMOVED_YOU_AS_FRIEND), cachedContactsBeanFromDB.getDisplayName() + " " + ctx.getResources().getString(R.string.REMOVED_YOU_AS_FRIEND), xId, true);
	}
	
	/**
	 * Posts nothing itself. For a cached contact it adds a missed-call chat message, and
	 * UpdateChatActivity then raises the type-13 notification. A null contact is ignored.
	 */
	public static void displayMissedCallNotification(Context ctx, CachedContactsBean cachedContactsBeanFromDB)
	{
		String xId = null;
		
		if (cachedContactsBeanFromDB != null)
		{
			
			xId = cachedContactsBeanFromDB.getContactUniqueID();
			AddMissedCallMessageToDatabase(ctx, cachedContactsBeanFromDB);
		}
		else
		{
			return;
		}
		
	}
	
	/**
	 * Uses the invite-request strings. Placeholder contacts made by ProcessInviteFriendRequest
	 * have unique id "00000", which is not a UUID, so these share the fallback notification slot.
	 */
	private void displayInviteFriendRequestNotification(String Id, CachedContactsBean cachedContactsBeanFromDB)
	{
		
		String xId = null;
		
		if (cachedContactsBeanFromDB != null)
		{
			
			xId = cachedContactsBeanFromDB.getContactUniqueID();
		}
		else
		{
			xId = Id;
		}
		normalNotification(ctx, true, cachedContactsBeanFromDB.getNormalizedPhoneNumber(), cachedContactsBeanFromDB.getNormalizedPhoneNumber(), ctx.getResources().getString(R.string.INVITE_FRIEND_REQUEST), cachedContactsBeanFromDB.getDisplayName() + " " + ctx.getResources().getString(R.string.FRIEND_REQUEST), cachedContactsBeanFromDB.getDisplayName() + " " + ctx.getResources().getString(R.string.FRIEND_REQUEST), xId, true);
	}
	
	/**
	 * Same structure as displayInviteFriendRequestNotification, with the invite-confirm strings.
	 */
	private void displayInviteFriendConfirmNotification(String Id, CachedContactsBean cachedContactsBeanFromDB)
	{
		
		String xId = null;
		
		if (cachedContactsBeanFromDB != null)
		{
			
			xId = cachedContactsBeanFromDB.getContactUniqueID();
		}
		else
		{
			xId = Id;
		}
		normalNotification(ctx, true, cachedContactsBeanFromDB.getNormalizedPhoneNumber(), cachedContactsBeanFromDB.getNormalizedPhoneNumber(), ctx.getResources().getString(R.string.INVITE_FRIEND_CONFIRM), cachedContactsBeanFromDB.getDisplayName() + " " + ctx.getResources().getString(R.string.FRIEND_CONFIRM), cachedContactsBeanFromDB.getDisplayName() + " " + ctx.getResources().getString(R.string.FRIEND_CONFIRM), xId, true);
	}
	
	/**
	 * Stores a missed call as an incoming type-13 chat message from the caller to our own number,
	 * with a random UUID id and status 8. It then sends it through UpdateChatActivity as a
	 * non-group message, so the usual notification and open-chat rules apply.
	 */
	static void AddMissedCallMessageToDatabase(Context ctx, CachedContactsBean cachedContactsBeanFromDB)
	{
		
		// This second lookup by the same number is what UpdateChatActivity receives as both the
		// room and the sender contact.
		CachedContactsBean userCachedContactsBeanFromDB = CachedContactsDAO.getContactInfo(ctx, cachedContactsBeanFromDB.getNormalizedPhoneNumber());
		
		ChatRoomBean newMissedChatRoomBean = new ChatRoomBean();
		
		{
			// The caller's display name is placed after a line break.
			String messageText = "Missed Call from \r\n" + cachedContactsBeanFromDB.getDisplayName();
			newMissedChatRoomBean.setMessageText(messageText);
			String from = cachedContactsBeanFromDB.getNormalizedPhoneNumber();
			newMissedChatRoomBean.setRoomID(from);
			newMissedChatRoomBean.setMessageTo(new PresistanceStore(ctx).getInternationalPhoneNumber());
			newMissedChatRoomBean.setMessageUnreadShown(1);
			newMissedChatRoomBean.setMessageFrom(cachedContactsBeanFromDB.getNormalizedPhoneNumber());
			
			try
			{
				newMissedChatRoomBean.setFromProfileName(cachedContactsBeanFromDB.getProfileName());
			}
			catch (Exception e)
			{
				newMissedChatRoomBean.setFromProfileName("");
			}
			
			newMissedChatRoomBean.setMessageID(UUID.randomUUID().toString());
			
			newMissedChatRoomBean.setMediaType(13); // Missed Call
			
			newMissedChatRoomBean.setMessageStatus(8);
			
			// Local now minus the zone offset. At +3 hours, the UTC field is 10,800,000 ms earlier
			// than the message date set below.
			Date UTCDateActual = new Date(new Date().getTime() - TimeZone.getDefault().getOffset(new Date().getTime()));

			Date UTCDate = new Date(new Date().getTime());
			
			newMissedChatRoomBean.setMessageUTCDate(UTCDateActual);
			newMissedChatRoomBean.setMessageDate(UTCDate);
			
		}
		
		// A fixed value stored as this message's notificationId, since no server notification
		// delivered it.
		long notificationId = 999999999;
		boolean doNotUpdateChatRoomInformation = false;
		
		boolean groupMessage = false;
		
		UpdateChatActivity(newMissedChatRoomBean, ctx, newMissedChatRoomBean.getRoomID(), groupMessage, userCachedContactsBeanFromDB, userCachedContactsBeanFromDB, notificationId, doNotUpdateChatRoomInformation);
	}
	
	/**
	 * Posts a system notification that opens DrawerLayoutContainer for "from". Each pending
	 * intent gets its own request code, so earlier notifications keep their own extras. From
	 * API 26 the channel is created first; repeat calls are
	 * harmless. The notification id is the hash of messageID when it is a UUID and 999 otherwise,
	 * so non-UUID ids overwrite one another.
	 */
	private static void normalNotification(Context ctx, boolean normal_store_NotificationId_Zero, String titleFrom, String from, String notiMessageTitle, String MessageToNotification, String messaeForStorage, String messageID, boolean group)
	{
		
		// The extras tell DrawerLayoutContainer which contact to open and that it should start the
		// chat screen.
		Intent intent = new Intent();
		intent.putExtra("contactPhoneNumber", from);
		final String contactUniqueId = UUID.randomUUID().toString();
		Log.i("Notification Process", "RequestNotificationId =" + contactUniqueId);
		intent.putExtra("RequestNotificationId", contactUniqueId);
		intent.putExtra("StartChatActivity", "Y");
		intent.addCategory(Intent.CATEGORY_LAUNCHER);
		// FLAG_ACTIVITY_NEW_TASK is needed because this can run from a non-activity context such
		// as a background task.
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.setClass(ctx, DrawerLayoutContainer.class);
		PendingIntent pendingIntent = PendingIntent.getActivity(ctx, contactUniqueId.hashCode(), intent, PendingIntent.FLAG_UPDATE_CURRENT);
		NotificationManager notificationManager;

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			CharSequence name = ctx.getString(R.string.notification_channel_name);
			String description = "This is a notification channel for BraroBex App.";
			int importance = NotificationManager.IMPORTANCE_DEFAULT;
			NotificationChannel channel = new NotificationChannel(ctx.getString(R.string.notification_channel_id), name, importance);
			channel.setDescription(description);
			// Register the channel with the system; you can't change the importance
			// or other notification behaviors after this
			notificationManager = ctx.getSystemService(NotificationManager.class);
			notificationManager.createNotificationChannel(channel);
		} else {
			notificationManager = (NotificationManager)ctx.getSystemService(Context.NOTIFICATION_SERVICE);
		}
		// AnasNotificationManager builds the Notification from the pending intent, the title and
		// texts, and the two flags in this method's parameter order.
		Notification notification = AnasNotificationManager.getNotification(ctx, pendingIntent, titleFrom, notiMessageTitle, MessageToNotification, messaeForStorage, normal_store_NotificationId_Zero, group);
		
		int x = 999;
		
		try
		{
			x = UUID.fromString(messageID).hashCode();
		}
		catch (Exception xe)
		{
			
		}
		
		notificationManager.notify(x, notification);
	}
	
	/**
	 * Calls GetAccount on a new GenericAccountService and always returns -1, whatever the contact
	 * is. Callers then store -1 as the raw id.
	 */
	private static int addAccountToContact(CachedContactsBean contact, Context ctx)
	{
		GenericAccountService accounntService = new GenericAccountService();
		accounntService.GetAccount(ctx);
		
		return -1;
	}
	
	/**
	 * Returns the text before the first space. "Team Alpha Chat" gives "Team", and a string with
	 * no space is returned whole. null is returned as null. A leading space gives an empty string,
	 * because split yields ["", rest].
	 */
	static String getFirstToken(String string)
	{
		
		if (string != null)
		{
			String[] parts = string.split(" ", 2);
			return parts[0];
		}
		else
			return string;
		
	}
}
