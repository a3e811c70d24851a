/*
 * Moves chat media between the device and the file servers, and keeps each message's status and
 * progress records in step. uploadmultimediaMessage uploads a 56x56 thumbnail for picture or video
 * messages, then the file itself, and writes the returned token and url pairs into the message
 * text. downloadMultimediaMessage and DownloadThumbNail later read those same "url", "token",
 * "tnUrl" and "tnToken" keys back from that text. Upload and download share ChatMessageLayout's
 * per-message maps, keyed by message ID. A ProgressHandler is registered on entry, entries are
 * removed on exit, and a retry entry present at failure triggers one more attempt.
 */
package com.util.serverconnections;

import anas.chat.client.ChatClient;
import anas.chat.client.ChatWebServiceClient;
import anas.chat.client.FileServerClient;
import anas.chat.client.Holder;
import anas.chat.client.ProgressHandler;

import android.app.NotificationManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ThumbnailUtils;
import android.os.AsyncTask;
import android.provider.MediaStore;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.As7ab.R;
import com.brarobex.chat.ChatActivity;
import com.brarobex.chat.ChatFragment;
import com.brarobex.chat.GroupChatHelper;
import com.brarobex.chat.layout.ChatMessageLayout;
import com.dao.AnasSQLiteHelper;
import com.dao.CachedContactsDAO;
import com.dao.ChatRoomDAO;
import com.model.CachedContactsBean;
import com.model.ChatRoomBean;
import com.dalvetec.PendingMessages;
import com.util.ApplicationStatics;
import com.util.MessageParser;
import com.util.MyApp;
import com.util.PresistanceStore;
import com.util.ProfileImageUtil;
import com.util.SharedPresistanceStore;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

public class MultimediaRequests {
	/**
	 * Shared by ShowuploadNotification and uploadmultimediaMessage. Both overwrite it, so it holds
	 * whichever manager was fetched last.
	 */
	static NotificationManager mNotifyManager;
	static NotificationCompat.Builder mBuilder;

	/**
	 * Returns 1 when the upload finished or when the message already has status 106. Returns 0
	 * when the file is missing or any step fails, after the optional single retry. Status 106 is
	 * set and saved first, so a repeated call on the same message returns without uploading twice.
	 * Failure paths replace it with 112 or 110, which lets a later retry pass this guard.
	 */
	public static int uploadmultimediaMessage(final Context context,
			final ChatRoomBean message, String mMediaPath, int MessageType) {

		PresistanceStore pStore = new PresistanceStore(context);
		SharedPresistanceStore spStore = new SharedPresistanceStore(context);
		if (message.getMessageStatus() == 106) {
			return 1;
		}

		message.setMessageStatus(106);
		ChatRoomDAO.updateMessageStatus(message, context);

		// A null or absent path fails before any progress handler is registered, so there is
		// nothing to remove from the maps here.
		if (mMediaPath == null || !ApplicationStatics.isFileExist(mMediaPath)) {
			message.setMessageStatus(112);
			ChatRoomDAO.updateMessageStatus(message, context);
			return 0;
		}

		try {
			String oldMessageInfo = message.getMessageText();

			// Reuses an existing handler for this message ID, otherwise registers a new one. Later
			// steps look it up again by ID rather than keeping a local reference.
			if (ChatMessageLayout.progressHandlerMap.get(message
					.getMessageID()) == null) {
				ProgressHandler h = new ProgressHandler();
				ChatMessageLayout.progressHandlerMap.put(message.getMessageID(),
						h);
			}

			ChatMessageLayout.progressHandlerMap.get(message.getMessageID())
					.start(Thread.currentThread(), null, 0);

			String url = "https://" + pStore.getChatSubDomain()
					+ ":8443/ChatWebservice/";

			ChatClient client = new ChatClient(spStore.getSessionId(), context);

			// pictures and videos get a small thumbnail uploaded first
			if ((MessageType == 4 || MessageType == 2)
					&& !MessageParser
							.hasThumbNailUrlInMessageInfo(oldMessageInfo)
					&& !MessageParser
							.hasThumbNailTokenInMessageInfo(oldMessageInfo)) {
				Bitmap tn = null;

				// Type 2 takes a micro thumbnail from the video file, and type 4 decodes the
				// stored image. Both are scaled to 56x56. A null video frame leaves tn null, which
				// skips the thumbnail upload.
				if (MessageType == 2) {

					Bitmap bMap = ThumbnailUtils.createVideoThumbnail(
							mMediaPath, MediaStore.Video.Thumbnails.MICRO_KIND);
					tn = bMap == null ? null : ProfileImageUtil
							.scaleBitmap(
									context,
									bMap,
									56,
									56,
									0);
				} else {
					Bitmap original = ProfileImageUtil.loadImageFromStorage(
							null, mMediaPath);

					tn = ProfileImageUtil
							.scaleBitmap(
									context,
									original,
									56,
									56,
									0);

				}

				if (tn != null) {

					Holder<String> token = new Holder<String>();
					Holder<String> tnUrl = new Holder<String>();

					ByteArrayOutputStream bos = new ByteArrayOutputStream();
					// JPEG at quality 50 keeps the thumbnail small. The whole array, offset 0
					// through data.length, is uploaded in one call.
					tn.compress(Bitmap.CompressFormat.JPEG, 50, bos);
					byte[] data = bos.toByteArray();

					// getToken fills the two holders with the upload token and the server url that
					// the FileServerClient below targets.
					client.getToken((byte) 1,
							(byte) 0,
							2, null, token, tnUrl, null);

					FileServerClient c = new FileServerClient(tnUrl.value,
							false, true);
					c.setTrustedHosts(ApplicationStatics.trustedHosts);
					c.uploadFile(
							context,
							message.getMessageID(),
							pStore.getInternationalPhoneNumber(),
							token.value,
							data,
							0,
							data.length,
							true,
							ChatMessageLayout.progressHandlerMap.get(message
									.getMessageID()));

					// Stores the thumbnail token and url under tnToken and tnUrl, the keys
					// DownloadThumbNail reads. Their presence also makes a retry skip the
					// thumbnail branch above.
					oldMessageInfo = MessageParser.addFieldsToMessageInfo(
							oldMessageInfo,
							new String[] { "tnToken", "tnUrl" }, new String[] {
									token.value, tnUrl.value });

				}
			}

			// A cancel flagged during the thumbnail upload aborts here via InterruptedException,
			// which the catch below handles like any other failure. Otherwise the handler is reset
			// before being reused for the main file.
			if (ChatMessageLayout.progressHandlerMap.get(message.getMessageID()) != null) {
				if (ChatMessageLayout.progressHandlerMap
						.get(message.getMessageID()).isCanceled()) {
					throw new InterruptedException();
				}
				ChatMessageLayout.progressHandlerMap.get(message.getMessageID())
						.reset();
			}

			ShowuploadNotification(context);

			Holder<String> token = new Holder<String>();
			Holder<String> url1 = new Holder<String>();

			mNotifyManager = (NotificationManager) context
					.getSystemService(Context.NOTIFICATION_SERVICE);
			mNotifyManager.cancel(5);

			client.getToken((byte) 1,
					(byte) 0, 2, null,
					token, url1, null);

			FileServerClient c = new FileServerClient(url1.value, false, true);
			c.setTrustedHosts(ApplicationStatics.trustedHosts);
			// The main upload passes the file path rather than bytes, with the same handler the
			// thumbnail used.
			c.uploadFile(
					context,
					message.getMessageID(),
					pStore.getInternationalPhoneNumber(),
					token.value,
					mMediaPath,
					ChatMessageLayout.progressHandlerMap.get(message
							.getMessageID()));
			String messageInfo = MessageParser.addFieldsToMessageInfo(
					oldMessageInfo, new String[] { "token", "url" },
					new String[] { token.value, url1.value });

			// An empty info string marks the message failed and returns 0.
			if (messageInfo.length() == 0) {
				message.setMessageStatus(110);
				ChatRoomDAO.updateMessageStatus(message, context);
				return 0;
			}
			// Status 0 and the new info carrying token and url are saved together by
			// updateMessageStatusAndText below, after the optional group broadcast.
			message.setMessageStatus(0);
			message.setMessageText(messageInfo);

			CachedContactsBean contact = CachedContactsDAO
					.getCachedContactByNormailizedPhone(message.getRoomID(),
							AnasSQLiteHelper.getAnasSql(context));
			// When this room's cached contact has class 2, the message is forwarded through
			// GroupChatHelper before the local row is updated.
			if (contact != null
					&& contact.getContactClass() == 2) {
				new GroupChatHelper().SendBroadcastMessages(context, message,
						contact);
			}

			ChatRoomDAO.updateMessageStatusAndText(message, context);

			// Pending text messages are sent on the thread pool. onPostExecute then runs on the UI
			// thread: it reloads the chat list if a ChatActivity is current, and drops this
			// message's progress, max and retry entries.
			new AsyncTask<Void, Void, String>() {

				@Override
				protected String doInBackground(Void... params) {
					PendingMessages.SendPendingTextMessages(context);
					return null;
				}

				@Override
				protected void onPostExecute(String result) {
					super.onPostExecute(result);
					FragmentActivity currentActivity = ((MyApp) context
							.getApplicationContext()).getCurrentActivity();
					if (currentActivity instanceof ChatActivity) {
						ChatFragment f = (ChatFragment) currentActivity
								.getSupportFragmentManager().getFragments()
								.get(0);
						f.RestartLoader(-1);
					}

					ChatMessageLayout.audioVideoProgressHandlerMap
							.remove(message.getMessageID());
					ChatMessageLayout.audioVideoMaxHandlerMap.remove(message
							.getMessageID());
					ChatMessageLayout.audioVideoRetryHandlerMap.remove(message
							.getMessageID());

				}

			}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

			return 1;
		} catch (Exception e) {
			// Any exception, including the cancel above, clears the handler maps and saves status
			// 110 with the current text. It then refreshes an open chat screen.
			ChatMessageLayout.audioVideoProgressHandlerMap.remove(message
					.getMessageID());
			ChatMessageLayout.audioVideoMaxHandlerMap.remove(message
					.getMessageID());
			ChatMessageLayout.progressHandlerMap.remove(message.getMessageID());

			message.setMessageStatus(110);
			ChatRoomDAO.updateMessageStatusAndText(message, context);

			FragmentActivity currentActivity = ((MyApp) context
					.getApplicationContext()).getCurrentActivity();
			if (currentActivity instanceof ChatActivity) {
				ChatFragment f = (ChatFragment) currentActivity
						.getSupportFragmentManager().getFragments().get(0);
				f.RestartLoader(-1);
			}

			// The retry entry is removed before the recursive call, so one entry buys one more
			// attempt. A second failure then returns 0 unless the entry was set again meanwhile.
			if (ChatMessageLayout.audioVideoRetryHandlerMap.get(message
					.getMessageID()) != null) {
				ChatMessageLayout.audioVideoRetryHandlerMap.remove(message
						.getMessageID());
				return uploadmultimediaMessage(context, message, mMediaPath,
						MessageType);
			}
			ChatMessageLayout.audioVideoRetryHandlerMap.remove(message
					.getMessageID());

			e.printStackTrace();
		}

		return 0;

	}

	/*
	 * context, message, checkDownloadAllowed, MessageType
	 */
	public synchronized static int downloadMultimediaMessage(Context context,
			final ChatRoomBean chatMessage, boolean reqNetworkCheck,
			int MessageType) {
		// Returns 0 when the file was saved. Returns 1 when status 108 was already set, when the
		// network check refused the download, or when the file download failed. Returns 2 when the
		// thumbnail download failed or an exception escaped, such as unparsable message text.
		// Being synchronized static, this method and downloadThumbnailMultimediaMessage share the
		// class lock, so only one of them runs at a time.
		int result = 2;

		// Status 108 is set and saved before any work. Every path past this point leaves status 8
		// on the bean, though only 108 is written to the DAO here.
		if (chatMessage.getMessageStatus() == 108) {
			return 1;
		}

		chatMessage
				.setMessageStatus(108);
		ChatRoomDAO.updateMessageStatus(chatMessage, context);

		try {

			if (ChatMessageLayout.progressHandlerMap.get(chatMessage
					.getMessageID()) == null) {
				ProgressHandler h = new ProgressHandler();
				ChatMessageLayout.progressHandlerMap.put(
						chatMessage.getMessageID(), h);
			}

			ChatMessageLayout.progressHandlerMap.get(chatMessage.getMessageID())
					.start(Thread.currentThread(), null, 0);
			// The message text is the JSON that the upload wrote, carrying url and token and, for
			// types 4 and 2, tnUrl and tnToken.
			JSONObject downloadTokens = new JSONObject(
					chatMessage.getMessageText());
			String token = "";

			int thumbNailStatus = 0;
			// The thumbnail is fetched first unless it is already recorded as downloaded. A
			// non-zero status skips the main file entirely and yields 2.
			if ((MessageType == 4 || MessageType == 2)
					&& !MessageParser
							.isThumbNailDownloadedFromMessageInfo(chatMessage
									.getLocalMessageInformation())) {
				thumbNailStatus = DownloadThumbNail(context, chatMessage,
						downloadTokens);
			}

			if (thumbNailStatus != 0) {
				result = 2;
			}
			// don't allow to Download Media
			else if (reqNetworkCheck
					&& !(MyApp.AllowToDownLoad(context,
							chatMessage.getMediaType()))) {
				chatMessage
						.setMessageStatus(8);
				result = 1;
			} else {
				String fileName = MessageParser.getFilename(chatMessage
						.getMediaType());
				Log.i("data", "data" + chatMessage.getMessageID());
				// Types 6 and 1 append the fileExtension field from the message JSON, so name "x"
				// with fileExtension "pdf" becomes "x.pdf". A missing field throws inside the
				// inner try and leaves the name without an extension.
				if (MessageType == 6
						|| MessageType == 1) {

					String FileExtension = "";
					try {
						JSONObject obj = new JSONObject(
								chatMessage.getMessageText());
						FileExtension = "." + obj.getString("fileExtension");
					} catch (Exception e) {
						e.printStackTrace();

					}
					fileName += FileExtension;
				}

				// token here is the local destination path, made of the receive folder for the
				// type plus the file name; it is not a server token.
				token = MessageParser.getReceivePath(MessageType) + fileName;
				int downloadStatus = DownloadMultiMediaFile(
						context,
						chatMessage,
						downloadTokens,
						token,
						ChatMessageLayout.progressHandlerMap
								.get(chatMessage.getMessageID()));

				if (downloadStatus == 0) {

					// The saved path goes into both the processed-name and original-path fields,
					// with the downloaded flag set to "1" and noVideoEditing set to "true".
					String messageInfo = MessageParser
							.addFieldsToMessageInfo(chatMessage
									.getLocalMessageInformation(),
									new String[] {
											MessageParser.PROCESSED_FILE_NAME,
											MessageParser.ORIGINAL_PATH,
											MessageParser.MEDIA_DOWNLOADED,
											"noVideoEditing" }, new String[] {
											token, token, "1", "true" });

					chatMessage
							.setMessageStatus(8);
					chatMessage.setLocalMessageInformation(messageInfo);
					result = 0;

				} else {
					result = 1;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		// These entries are dropped on every path past the 108 guard, whether it succeeded or
		// failed.
		ChatMessageLayout.progressHandlerMap.remove(chatMessage.getMessageID());
		ChatMessageLayout.audioVideoProgressHandlerMap.remove(chatMessage
				.getMessageID());
		ChatMessageLayout.audioVideoMaxHandlerMap.remove(chatMessage
				.getMessageID());

		if (result != 0) {
			chatMessage
					.setMessageStatus(8);

			// Same one-shot retry rule as the upload: the entry is removed before the nested call.
			if (ChatMessageLayout.audioVideoRetryHandlerMap.get(chatMessage
					.getMessageID()) != null) {
				ChatMessageLayout.audioVideoRetryHandlerMap.remove(chatMessage
						.getMessageID());
				downloadMultimediaMessage(context, chatMessage,
						reqNetworkCheck, MessageType);
			}
			ChatMessageLayout.audioVideoRetryHandlerMap.remove(chatMessage
					.getMessageID());

		}

		return result;
	}

	/**
	 * Returns 1 while status 108 is set. Returns 0 for types other than 4 and 2, or when the
	 * thumbnail is already downloaded. Otherwise it returns DownloadThumbNail's result, or 2 if
	 * the message text is not valid JSON. A thumbnail failure saves status 109, while the
	 * exception path sets 109 only on the bean.
	 */
	public synchronized static int downloadThumbnailMultimediaMessage(
			Context context, final ChatRoomBean chatMessage,
			boolean reqNetworkCheck, int MessageType) {

		if (chatMessage.getMessageStatus() == 108) {
			return 1;
		}

		int result = 2;
		try {
			JSONObject downloadTokens = new JSONObject(
					chatMessage.getMessageText());

			if ((MessageType != 4 && MessageType != 2)
					|| MessageParser
							.isThumbNailDownloadedFromMessageInfo(chatMessage
									.getLocalMessageInformation())) {
				result = 0;
			} else {
				chatMessage
						.setMessageStatus(108);
				ChatRoomDAO.updateMessageStatus(chatMessage, context);
				result = DownloadThumbNail(context, chatMessage,
						downloadTokens);
				if (result != 0) {
					chatMessage
							.setMessageStatus(109);
					ChatRoomDAO.updateMessageStatus(chatMessage, context);
				}
			}

		} catch (Exception e) {
			chatMessage
					.setMessageStatus(109);

		}

		return result;
	}

	/**
	 * Fetches the thumbnail with the tnUrl and tnToken keys, saves it under receive path 7 with
	 * getFilename(4), and records its path and a downloaded flag of "1". Returns 0 on success.
	 * Returns -1 when a key is missing, the fetch throws, SaveFile fails or the merged info is
	 * null. Status 8 is set only on success, and nothing is written to the DAO here.
	 */
	public static int DownloadThumbNail(Context context,
			ChatRoomBean chatMessage, JSONObject downloadTokens) {
		int result = 0;
		byte[] b = null;
		try {
			ChatWebServiceClient
					.setTrustedHosts(ApplicationStatics.trustedHosts);
			b = ChatWebServiceClient.UserProfileInfoWithPicture
					.downloadPicture(context,
							downloadTokens.getString("tnUrl"),
							downloadTokens.getString("tnToken"),
							chatMessage.getMessageFrom());

			String fileName = MessageParser
					.getFilename(4);
			String path = MessageParser.getReceivePath(7);
			if (SaveFile(path, fileName, b, chatMessage) == -1) {
				return -1;
			}

			// The new fields are merged into the message text, not the existing local information,
			// and the result replaces the local information.
			String messageInfo = MessageParser
					.addFieldsToMessageInfo(
							chatMessage.getMessageText(),
							new String[] {
									MessageParser.PROCESSED_THUMB_NAIL_FILE_NAME,
									MessageParser.THUMB_NAIL_DOWNLOADED },
							new String[] {
									MessageParser
											.getReceivePath(7)
											+ fileName, "1" });

			if (messageInfo == null) {
				return -1;
			}
			chatMessage.setLocalMessageInformation(messageInfo);
			chatMessage
					.setMessageStatus(8);

		} catch (Exception ex) {
			ex.printStackTrace();
			return -1;
		}

		return result;

	}

	/*
	 * context, chatMessage,downloadTokens,token, progress handler
	 */
	public static int DownloadMultiMediaFile(Context context,
			ChatRoomBean chatMessage, JSONObject downloadTokens, String token,
			ProgressHandler p) {
		// Downloads from the url key into the local path passed as token, using the token key.
		// Returns 0 on success. Returns -1 when either key is missing or downloadFile throws, and
		// in that case also removes the message's progress handler.
		try {
			FileServerClient c = new FileServerClient(
					downloadTokens.getString("url"), false, true);
			c.setTrustedHosts(ApplicationStatics.trustedHosts);
			c.downloadFile(context, chatMessage.getMessageID(),
					chatMessage.getMessageFrom(),
					downloadTokens.getString("token"),
					token,
					p);

		} catch (Exception ex) {
			ChatMessageLayout.progressHandlerMap.remove(chatMessage
					.getMessageID());

			return -1;
		}

		return 0;
	}

	/**
	 * Creates missing directories, then writes all of b to path/fileName, closing the stream even
	 * if the write fails. Any exception, including a null b or an unwritable folder, returns -1;
	 * otherwise it returns 0.
	 */
	public static int SaveFile(String path, String fileName, byte[] b,
			ChatRoomBean chatMessage) {

		try {
			File file = new File(path);
			file.mkdirs();
			File outputFile = new File(file, fileName);
			FileOutputStream out = new FileOutputStream(outputFile);
			try {
				out.write(b, 0, b.length);
			} finally {
				out.close();
			}

		} catch (Exception ex) {

			return -1;
		}
		return 0;

	}

	/**
	 * The picture is re-encoded as JPEG quality 50. It returns null on an I/O error or when the
	 * stream cannot be decoded.
	 */
	public static byte[] downloadProfilePhoto(String url) {
		// The nested finally blocks close the stream before disconnecting. A malformed URL is an
		// IOException too, so it also yields null.
		try {
			URL aURL = new URL(url);
			Log.i("downloadProfilePhoto", url);
			HttpURLConnection conn = (HttpURLConnection) aURL.openConnection();
			try {
				conn.setDoInput(true);
				conn.connect();
				InputStream is = conn.getInputStream();
				try {
					Bitmap b = BitmapFactory.decodeStream(is);
					if (b == null) {
						return null;
					}
					ByteArrayOutputStream baos = new ByteArrayOutputStream();
					b.compress(Bitmap.CompressFormat.JPEG, 50, baos);
					byte[] picture = baos.toByteArray();
					baos.close();

					return picture;
				} finally {
					is.close();
				}
			} finally {
				conn.disconnect();
			}
		} catch (IOException e) {
			return null;
		}
	}

	/**
	 * Passes the contact's picture url straight through, so it returns null under the same
	 * conditions as downloadProfilePhoto.
	 */
	public static byte[] downloadContactPic(CachedContactsBean cachedContact) {
		byte[] picture = downloadProfilePhoto(cachedContact.getPictureUrl());

		return picture;
	}

	/**
	 * Posts notification id 5 with an indeterminate bar and stores the manager and builder in the
	 * static fields. A later notify or cancel with id 5 replaces or removes it.
	 */
	public static void ShowuploadNotification(Context context) {
		mNotifyManager = (NotificationManager) context
				.getSystemService(Context.NOTIFICATION_SERVICE);
		mBuilder = new NotificationCompat.Builder(context);
		mBuilder.setContentTitle("Picture Uploading")
				.setContentText("Upload in progress")
				.setSmallIcon(R.drawable.ic_app);
		// indeterminate progress indicator
		mBuilder.setProgress(0, 0, true);
		// Issues the notification
		mNotifyManager.notify(5, mBuilder.build());
	}

}
