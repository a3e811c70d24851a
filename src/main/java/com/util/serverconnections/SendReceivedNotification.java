/*
 * Tells the chat web service that messages have been received, for one message or for a list. Both
 * send methods post the session id, session hash, the user's international number, and the message
 * ids with their senders' numbers. Both renew the session and retry once on an invalid-session
 * reply, sharing one tryCounter. They return the raw reply body on success, the server's errorCode
 * on a server error, or "ERROR" on a transport or parse failure. processReturn turns a returned
 * body into a boolean.
 */
package com.util.serverconnections;

import android.content.Context;
import android.util.Log;

import com.AnasWebserviceClient;
import com.model.ChatRoomBean;
import com.util.PresistanceStore;
import com.util.SharedPresistanceStore;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SendReceivedNotification {

	Context context;
	String TAG = this.getClass().getSimpleName();
	int tryCounter = 0;

	public SendReceivedNotification(Context context) {
		this.context = context;
	}

	/**
	 * Blocks on network I/O, so callers must keep it off the main thread. A reply with errorCode
	 * "0" is returned whole as the body string, not as a fixed word.
	 */
	public String sendMessage(ChatRoomBean message) {
		Log.i(TAG, "sendReceivedNotification()");
		String res = null;
		JSONObject req = new JSONObject();
		HttpClient httpclient = AnasWebserviceClient.getHttpsClient(new DefaultHttpClient());

		try {
			PresistanceStore presistance = new PresistanceStore(context);
			SharedPresistanceStore sessionStore = new SharedPresistanceStore(context);
			req.put("sessionId", sessionStore.getSessionId());
			req.put("sessionHash", presistance.getAuthenticationHash());
			req.put("from", presistance.getInternationalPhoneNumber());
			req.put("contactPhoneNumber", message.getMessageFrom());
			req.put("messageId", message.getMessageID());
			String domain = presistance.getChatSubDomain();

			StringEntity reqEntity = new StringEntity(String.format(
					"{%s:%s}", "sendReceivedNotificationWithHash", req));
			String link = "https://" + domain + ":8443/ChatWebservice/";
			Log.i("Link", link);

			HttpPost httppost = new HttpPost(link);
			httppost.setEntity(reqEntity);
			reqEntity.setContentType("application/json");
			HttpResponse response = httpclient.execute(httppost);
			StatusLine statusLine = response.getStatusLine();
			if (statusLine.getStatusCode() == 200) {
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				response.getEntity().writeTo(out);
				out.close();
				res = out.toString();

				Log.i("processNotifications", res);
				JSONObject obj = new JSONObject(res);
				// toString makes numeric and string zero compare alike. A reply without errorCode
				// throws JSONException and ends in "ERROR".
				String errorCode = obj.get("errorCode").toString();
				if (!errorCode.equals(("0"))) {

					// Session expired: log in again and retry once.
					if (errorCode.equalsIgnoreCase(ServerErrorConstant.invalidSession)) {
						LoginWithChatServer login = new LoginWithChatServer(context);
						if (login.isLoginSuccess()) {
							if (tryCounter < 1) {
								tryCounter++;
								// The retry rereads the session id and hash, so it sends the
								// values the login stored; its result replaces the body.
								res = sendMessage(message);
							}else{
								// Server-side failures return the errorCode itself rather than
								// "ERROR", so callers can tell the two apart.
								res = errorCode;
							}
						}else{
							res = errorCode;
						}
					}else{
						res = errorCode;
					}
				}

			} else {
				// Closes the connection.
				response.getEntity().getContent().close();
				// Caught below, so any non-200 status returns "ERROR" with the reason phrase only
				// printed.
				throw new IOException(statusLine.getReasonPhrase());
			}

		} catch (ClientProtocolException e) {
			e.printStackTrace();
			res = "ERROR";
		} catch (IOException e) {
			e.printStackTrace();
			res = "ERROR";
		} catch (JSONException e) {
			e.printStackTrace();
			res = "ERROR";
		} finally {
			httpclient.getConnectionManager().shutdown();
		}

		return res;

	}

	/**
	 * Sends one request for the whole list. An empty list posts two empty arrays, and a null list
	 * throws NullPointerException out of the method, since no catch here covers it.
	 */
	public String sendMessages(List<ChatRoomBean> messages) {
		Log.i(TAG, "sendReceivedNotification()");
		String res = null;
		JSONObject req = new JSONObject();
		HttpClient httpclient = AnasWebserviceClient.getHttpsClient(new DefaultHttpClient());

		try {
			PresistanceStore presistance = new PresistanceStore(context);
			SharedPresistanceStore sessionStore = new SharedPresistanceStore(context);
			req.put("sessionId", sessionStore.getSessionId());
			req.put("sessionHash", presistance.getAuthenticationHash());
			req.put("from", presistance.getInternationalPhoneNumber());

			// Index i of contactPhoneNumbers and of messageIds describe the same message, because
			// both loops walk the list in order.
			JSONArray contactPhoneNumbers = new JSONArray();
			for (ChatRoomBean message: messages) {
				contactPhoneNumbers.put(message.getMessageFrom());
			}
			req.put("contactPhoneNumbers", contactPhoneNumbers);

			JSONArray messageIds = new JSONArray();
			for (ChatRoomBean message: messages) {
				messageIds.put(message.getMessageID());
			}
			req.put("messageIds", messageIds);

			String domain = presistance.getChatSubDomain();

			StringEntity reqEntity = new StringEntity(String.format(
					"{%s:%s}", "sendReceivedNotificationsWithHash", req));
			String link = "https://" + domain + ":8443/ChatWebservice/";
			Log.i("Link", link);

			HttpPost httppost = new HttpPost(link);
			httppost.setEntity(reqEntity);
			reqEntity.setContentType("application/json");
			HttpResponse response = httpclient.execute(httppost);
			StatusLine statusLine = response.getStatusLine();
			if (statusLine.getStatusCode() == 200) {
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				response.getEntity().writeTo(out);
				out.close();
				res = out.toString();

				Log.i("processNotifications", res);
				JSONObject obj = new JSONObject(res);
				String errorCode = obj.get("errorCode").toString();
				if (!errorCode.equals(("0"))) {

					// Session expired: log in again and retry once.
					if (errorCode.equalsIgnoreCase(ServerErrorConstant.invalidSession)) {
						LoginWithChatServer login = new LoginWithChatServer(context);
						if (login.isLoginSuccess()) {
							if (tryCounter < 1) {
								tryCounter++;
								// tryCounter is shared with sendMessage, so one retry by either
								// method uses up the retry for both on this instance.
								res = sendMessages(messages);
							}else{
								res = errorCode;
							}
						}else{
							res = errorCode;
						}
					}else{
						res = errorCode;
					}
				}

			} else {
				// Closes the connection.
				response.getEntity().getContent().close();
				throw new IOException(statusLine.getReasonPhrase());
			}

		} catch (ClientProtocolException e) {
			e.printStackTrace();
			res = "ERROR";
		} catch (IOException e) {
			e.printStackTrace();
			res = "ERROR";
		} catch (JSONException e) {
			e.printStackTrace();
			res = "ERROR";
		} finally {
			// Each call and each retry shuts down its own client here.
			httpclient.getConnectionManager().shutdown();
		}

		return res;

	}

	/**
	 * Instance method, unlike the static one in SendReadNotification. "ERROR" or a bare errorCode
	 * string fails to parse and gives false, while {"errorCode":"0"} gives true.
	 */
	public boolean processReturn(String res) {
		boolean status = false;
		try {
			JSONObject jsonObj = new JSONObject(res);
			// isNull is also true for an explicit JSON null, so {"errorCode":null} yields false.
			if (!jsonObj.isNull("errorCode")) {
				if (jsonObj.getString("errorCode").equalsIgnoreCase(
						"0")) {

					Log.i(TAG, "processReturn errorCode "
							+ jsonObj.getString("errorCode"));

					status = true;
				}
			}

		} catch (JSONException e) {
			e.printStackTrace();
		}

		return status;

	}


}
