/*
 * Retries work that was stored locally but never reached the server: pending text messages,
 * pending multimedia uploads or downloads, and pending group and broadcast creations. Text rows
 * are read from ChatRoomDAO as one list and sent in a single bulk call. On success each row gets
 * status 1 and the server time from the reply, and is saved back. Multimedia rows are split by
 * status, with 110 and 111 going to upload and the rest to download, and a video upload may first
 * be re-encoded through MediaController using settings read back from the row's JSON. Group and
 * broadcast retries and video sends share one class-level lock.
 */
package com.dalvetec;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.util.Log;
import android.widget.Toast;

import com.brarobex.CreateBroadcast;
import com.brarobex.CreateGroup;
import com.brarobex.chat.attachment.Video.MediaController;
import com.brarobex.chat.attachment.Video.VideoEditedInfo;
import com.brarobex.chat.layout.ChatMessageLayout;
import com.dao.BroadcastMembersDAO;
import com.dao.CachedContactsDAO;
import com.dao.ChatRoomDAO;
import com.dao.GroupMembersDAO;
import com.model.CachedContactsBean;
import com.model.ChatRoomBean;
import com.util.ApplicationStatics;
import com.util.MessageParser;
import com.util.MyApp;
import com.util.serverconnections.MultimediaRequests;
import com.util.serverconnections.SendChatMessage;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class PendingMessages {

	/***
	 * get pending messages and resend them
	 * 
	 * @param context
	 */
	public static void SendPendingMessages(Context context) {
		// Text goes first, then multimedia; each step runs its own pending query, so neither reads
		// the other's result.
		SendPendingTextMessages(context);
		SendPendingMulemdeiaMessages(context);

	}

	public static void SendPendingTextMessages(Context context) {

		// A null cursor ends the method with nothing sent. Otherwise the rows are copied into
		// beans and the cursor is closed at once, so it is not held open during the send.
		Cursor messageCursor = ChatRoomDAO
				.getAllPendingMessages(context);

		if (messageCursor == null) {
			return;
		}

		List<ChatRoomBean> chatRoomList = ChatRoomDAO
				.getChatRoomListFromCursor(messageCursor);
		messageCursor.close();

		// All pending texts go in one bulk request. If processReturn rejects the reply, no row is
		// touched and each keeps its old status.
		if (chatRoomList.size() > 0) {


				SendChatMessage sendChatMessage = new SendChatMessage(context);

				String returnString = sendChatMessage
						.sendBulkMessage(chatRoomList);

				if (sendChatMessage.processReturn(returnString)) {

					// Message sent

					Date messageUTCDate = null;
					JSONObject jsonObject;

					try {

						// The reply must be JSON whose returnValue holds a time as yyyy-MM-dd
						// HH:mm:ss. If that string does not parse, convertStringToDate returns
						// null and getTime throws, which is caught here. messageUTCDate then stays
						// null, and the rows are still marked sent, just with no date.
						jsonObject = new JSONObject(returnString);

						if (!jsonObject.isNull("returnValue")) {
							String messageDate = jsonObject
									.getString("returnValue");
							messageUTCDate = ApplicationStatics
									.convertStringToDate(messageDate);

							// Builds a new Date from the same millisecond value, so the time is
							// not shifted.
							messageUTCDate = new Date(messageUTCDate.getTime());
						}

					} catch (Exception e) {
						e.printStackTrace();
					}
					Log.i("ChatActivity", "sendChatMessage onPostExecute "
							+ returnString);

					// Every row in the batch gets status 1 and the same server time, because a
					// single bulk reply covers them all.
					for (ChatRoomBean aChatRoomBean : chatRoomList) {
						aChatRoomBean
								.setMessageStatus(1);

						// media type 12 gets no UTC date
						if (aChatRoomBean.getMediaType() != 12) {

							aChatRoomBean.setMessageUTCDate(messageUTCDate);

						} else {
							aChatRoomBean.setMessageUTCDate(null);
						}
						ChatRoomDAO.updateMessageStatus(
								aChatRoomBean, context);

					}
				
			}

		}
	}

	public static void SendPendingMulemdeiaMessages(Context context) {

		// Same null-cursor and close-early pattern as the text path; here the resume flag is
		// always true.
		Cursor messageCursor = ChatRoomDAO
				.getAllPendingMultimediaMessages(context);

		if (messageCursor == null) {
			return;
		}

		List<ChatRoomBean> chatRoomList = ChatRoomDAO
				.getChatRoomListFromCursor(messageCursor);
		messageCursor.close();

		sendUpDownloadRequestByChatRooms(chatRoomList, context, true);

	}

	/***
	 * send all upload and download request one by one
	 *
	 * @param chatRoomList
	 * @param context
	 * @param AutoResume
	 */
	public static void sendUpDownloadRequestByChatRooms(
			List<ChatRoomBean> chatRoomList, Context context, boolean AutoResume) {

		// Requests run one after another on the calling thread, and the int results of both
		// helpers are dropped here.
		for (ChatRoomBean aChatRoomBean : chatRoomList) {
			if (aChatRoomBean.getMessageStatus() == 110 || aChatRoomBean.getMessageStatus() == 111) {
				SendUploadRequestByChatRoom(aChatRoomBean, context, AutoResume);//only upload if message failed or cancelled while uploading
			}
			else {
				SendDownloadRequestByChatRoom(aChatRoomBean, context, AutoResume);//otherwise try download
			}
		}
	}

	/***
	 * Send upload request and return the result
	 * 
	 * @param chatRoomBean
	 * @param context
	 * @return
	 */
	public static int SendUploadRequestByChatRoom(
			ChatRoomBean chatRoomBean, Context context,
			boolean autoResume) {
		int mediaType;
		// For type 10 the type actually used is read from currentMsg.type inside the message text
		// JSON. If that JSON cannot be read, type 0 is used, which takes the plain file-name
		// branch below.
		if (chatRoomBean.getMediaType() == 10) {
				JSONObject jsonMessageObject;
				try {
					jsonMessageObject = new JSONObject(chatRoomBean.getMessageText());
					JSONObject jsonCurrentMessageObject = jsonMessageObject
							.getJSONObject("currentMsg");

					mediaType = jsonCurrentMessageObject.getInt("type");
				} catch (Exception e) {
					e.printStackTrace();
					mediaType = 0;

				}
		} else
			mediaType = chatRoomBean.getMediaType();

		// Type 2 leaves here for the video path, which may re-encode before uploading.
		if (mediaType == 2) {
			return SendVideoMessage(chatRoomBean, context, autoResume);
		}

		String fileName = "";
		// Only types 1 and 6 can get a receive-folder prefix; every other type, including 0,
		// uploads the bare file name from the local message info.
		boolean isReceivedMediaUpload = (mediaType != 1
				&& mediaType != 6);

		// For types 1 and 6, media not yet marked downloaded uses the stored name as is. Once it
		// is marked downloaded, the name is joined to getReceivePath of that type.
		if (isReceivedMediaUpload) {
			fileName = MessageParser
					.getFileNameFromMessageInfo(chatRoomBean
							.getLocalMessageInformation());
		} else {
								// check if media downloaded
			if (!MessageParser.isMediaDownloadedFromMessageInfo(chatRoomBean
					.getLocalMessageInformation())) {
				fileName = MessageParser.getFileNameFromMessageInfo(chatRoomBean
						.getLocalMessageInformation());
			} else {
				fileName = MessageParser
						.getReceivePath(mediaType)
						+ MessageParser
								.getFileNameFromMessageInfo(chatRoomBean
										.getLocalMessageInformation());
			}

		}

		// Returns whatever code the upload helper returns.
		return MultimediaRequests.uploadmultimediaMessage(
				context, chatRoomBean, fileName, mediaType);

	}

	/**
	 * static synchronized locks PendingMessages.class, the same monitor the group and broadcast
	 * retries use. A long encode therefore holds those back too, and only one video is handled at
	 * a time.
	 */
	static synchronized int SendVideoMessage(ChatRoomBean chatRoomBean,
			final Context context, boolean autoResume) {

		MediaController tmpMediaController = new MediaController();

		// getVideoInfo gives null when the stored JSON cannot be read; that case is marked 112
		// below with no upload.
		final VideoEditedInfo tmpVideo = getVideoInfo(chatRoomBean);

		if (tmpVideo != null) {

			// Encoding runs only when the message info does not report that there is no editing;
			// otherwise the stored file is uploaded as it is.
			if (!MessageParser
					.hasNoVideoEditingInMessageInfo(chatRoomBean
							.getLocalMessageInformation())) {

				// The message ID stays in the shared cancel map only while the encode runs; both
				// the normal path and the exception path remove it.
				ChatMessageLayout.canelVideoEncodingMessageMap.put(chatRoomBean.getMessageID(),
						"0");
				try {
					Log.i("PendingMessage", "Video Encoding started");

					tmpMediaController.convertVideo(tmpVideo,
							chatRoomBean.getMessageID());

				} catch (Exception ex) {
					// A failed encode marks the row 110, saves it and returns 0 without uploading.
					Log.i("PendingMessage", "Video Encoding through exception");

					ex.printStackTrace();
					ChatMessageLayout.canelVideoEncodingMessageMap.remove(chatRoomBean
							.getMessageID());
					// set status to uploadFailure
					chatRoomBean
							.setMessageStatus(110);
					ChatRoomDAO.updateMessageStatus(chatRoomBean,
							context);

					return 0;
				}
				ChatMessageLayout.canelVideoEncodingMessageMap.remove(chatRoomBean
						.getMessageID());

			}

			// Uploads as type 2 under the file name kept in the local message info.
			return MultimediaRequests.uploadmultimediaMessage(context,
					chatRoomBean,
					MessageParser
							.getFileNameFromMessageInfo(chatRoomBean
									.getLocalMessageInformation()),
					2);

		} else {

			// video info could not be read
			chatRoomBean
					.setMessageStatus(112);

			ChatRoomDAO.updateMessageStatus(chatRoomBean, context);
			return 0;
		}
	}

	/***
	 * download file and return result
	 * 
	 * @param context
	 * @param isResume
	 * @return
	 */
	public static int SendDownloadRequestByChatRoom(ChatRoomBean chatRoomBean,
			Context context, boolean isResume) {

		// The shared unreadMsgShown flag is set on every call, even when no download is attempted.
		MyApp.unreadMsgShown = true;

		// statuses for which a download is attempted
		if ((chatRoomBean.getMessageStatus() == 109)
				|| (chatRoomBean.getMessageStatus() == 5)
				|| (chatRoomBean.getMessageStatus() == 3)
				|| (chatRoomBean.getMessageStatus() == 7)
				|| (chatRoomBean.getMessageStatus() == 6)
				|| (chatRoomBean.getMessageStatus() == 8)) {

			// The row's media type is the default. A readable currentMsg.type in the message text
			// replaces it; a parse failure is ignored silently and the default stays.
			int messageType = chatRoomBean.getMediaType();

			try {
				JSONObject jsonMessageObject = new JSONObject(
						chatRoomBean.getMessageText());
				JSONObject jsonCurrentMessageObject = jsonMessageObject
						.getJSONObject("currentMsg");

				messageType = jsonCurrentMessageObject.getInt("type");
			} catch (Exception e) {

			}

			MultimediaRequests.downloadMultimediaMessage(context,
					chatRoomBean, isResume, messageType);

			// Saves the bean's status and local info after the download call.
			ChatRoomDAO.updateMessageStatusAndLocalMessageInformation(
						chatRoomBean, context);

		}

		// Result codes: 0 when the local info marks the media downloaded, 1 when only the
		// thumbnail is, 2 when neither. Codes 1 and 2 show the same toast, and the context must be
		// an Activity, since it is cast to post the toast on the UI thread.
		if (MessageParser
						.isMediaDownloadedFromMessageInfo(chatRoomBean
								.getLocalMessageInformation())) {
			return 0;
		}

		if (MessageParser
						.isThumbNailDownloadedFromMessageInfo(chatRoomBean
								.getLocalMessageInformation())) {
			((Activity) context).runOnUiThread(new Runnable() {
				public void run() {
					Toast.makeText(context, "Failed to download",
							Toast.LENGTH_LONG).show();
				}
			});
			return 1;
		} else {
			((Activity) context).runOnUiThread(new Runnable() {
				public void run() {
					Toast.makeText(context, "Failed to download",
							Toast.LENGTH_LONG).show();
				}
			});
			return 2;
		}

	}

	/***
	 * this function is created for trying to send pending groupes
	 * 
	 * @param context
	 */
	public static void SendPendingGroupes(Context context) {
		// Locks the class monitor shared with SendPendingBroadcasts and SendVideoMessage, so these
		// three never run at the same time.
		synchronized (PendingMessages.class) {

			List<CachedContactsBean> groups = CachedContactsDAO
					.getallPendingGroup(context);

			if (groups.size() > 0) {

				for (CachedContactsBean cachedContactsBean : groups) {

					// Member numbers are looked up by the group's normalized phone number, which
					// serves as the group key here.
					ArrayList<String> members = GroupMembersDAO
							.getAllMembersPhoneNumbers(context,
									cachedContactsBean.getNormalizedPhoneNumber());

					CreateGroup.SendCreateGroupRequest(context,
							cachedContactsBean.getDisplayName(),
							members,
							cachedContactsBean.getPicture(),
							cachedContactsBean.getNormalizedPhoneNumber(),
							cachedContactsBean.getPartnerId());

				}

			}
		}

	}

	/***
	 * this function is created for trying to send pending broadcasts
	 * 
	 * @param context
	 */
	public static void SendPendingBroadcasts(Context context) {

		// Same lock and same flow as the group retry, except that no partner id is sent.
		synchronized (PendingMessages.class) {

			List<CachedContactsBean> broadcasts = CachedContactsDAO
					.getallPendingBroadcast(context);

			if (broadcasts.size() > 0) {

				for (CachedContactsBean cachedContactsBean : broadcasts) {

						ArrayList<String> members = BroadcastMembersDAO
								.getAllMembersPhoneNumbers(context,
										cachedContactsBean.getNormalizedPhoneNumber());

						CreateBroadcast.SendCreateBroadcastRequest(context,
								cachedContactsBean.getDisplayName(),
								members,
								cachedContactsBean.getPicture(),
								cachedContactsBean.getNormalizedPhoneNumber());

				}
			}
		}
	}

	/**
	 * Builds encode settings from two JSON strings. The local message info supplies the paths,
	 * trim times, sizes, rotation and bitrate, while the message text supplies estimatedDuration
	 * and estimatedSize. Both paths are required: a missing one throws JSONException and null is
	 * returned.
	 */
	private static VideoEditedInfo getVideoInfo(ChatRoomBean chatRoomBean) {
		try {
			JSONObject jsonObject = new JSONObject(
					chatRoomBean.getLocalMessageInformation());
			JSONObject jsonObjectMessage = new JSONObject(
					chatRoomBean.getMessageText());
			VideoEditedInfo tmpVideoEditedInfo = new VideoEditedInfo();
			tmpVideoEditedInfo.attachPath = jsonObject
					.get(MessageParser.PROCESSED_FILE_NAME).toString();
			tmpVideoEditedInfo.originalPath = jsonObject
					.get(MessageParser.ORIGINAL_PATH).toString();

			// Each optional field that is absent or JSON null becomes 0. Example: local info with
			// resultWidth 640 and no endTime gives resultWidth 640 and endTime 0.
			if (!jsonObject.isNull("startTime")) {
				tmpVideoEditedInfo.startTime = Long.valueOf(jsonObject.get(
						"startTime").toString());
			} else {
				tmpVideoEditedInfo.startTime = (long) 0;
			}

			if (!jsonObject.isNull("endTime")) {
				tmpVideoEditedInfo.endTime = Long.valueOf(jsonObject.get(
						"endTime").toString());
			} else {
				tmpVideoEditedInfo.endTime = (long) 0;
			}

			if (!jsonObject.isNull("resultWidth")) {
				tmpVideoEditedInfo.resultWidth = Integer.parseInt(jsonObject
						.get("resultWidth").toString());
			} else {
				tmpVideoEditedInfo.resultWidth = 0;
			}

			if (!jsonObjectMessage.isNull("estimatedDuration")) {
				tmpVideoEditedInfo.estimatedDuration = Long
						.valueOf(jsonObjectMessage.get("estimatedDuration")
								.toString());
			} else {
				tmpVideoEditedInfo.estimatedDuration = (long) 0;
			}

			if (!jsonObject.isNull("resultHeight")) {
				tmpVideoEditedInfo.resultHeight = Integer.parseInt(jsonObject
						.get("resultHeight").toString());
			} else {
				tmpVideoEditedInfo.resultHeight = 0;
			}

			if (!jsonObject.isNull("rotationValue")) {
				tmpVideoEditedInfo.rotationValue = Integer.parseInt(jsonObject
						.get("rotationValue").toString());
			} else {
				tmpVideoEditedInfo.rotationValue = 0;
			}

			if (!jsonObject.isNull("originalWidth")) {
				tmpVideoEditedInfo.originalWidth = Integer.parseInt(jsonObject
						.get("originalWidth").toString());
			} else {
				tmpVideoEditedInfo.originalWidth = 0;
			}

			if (!jsonObject.isNull("originalHeight")) {
				tmpVideoEditedInfo.originalHeight = Integer.parseInt(jsonObject
						.get("originalHeight").toString());
			} else {
				tmpVideoEditedInfo.originalHeight = 0;
			}

			if (!jsonObject.isNull("bitrate")) {
				tmpVideoEditedInfo.bitrate = Integer.valueOf(jsonObject.get(
						"bitrate").toString());
			} else {
				tmpVideoEditedInfo.bitrate = 0;
			}

			if (!jsonObjectMessage.isNull("estimatedSize")) {
				tmpVideoEditedInfo.estimatedSize = Long.valueOf(jsonObjectMessage
						.get("estimatedSize").toString());
			} else {
				tmpVideoEditedInfo.estimatedSize = (long) 0;
			}

			return tmpVideoEditedInfo;

		} catch (JSONException e) {
			e.printStackTrace();
		}

		return null;
	}

}
