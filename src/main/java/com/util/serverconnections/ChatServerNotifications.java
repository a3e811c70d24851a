/*
 * Fetches pending notifications for the logged-in user from the chat web service in one blocking
 * HTTPS POST. getNotifications reads the chat host, session id, phone number, authentication hash
 * and last seen notification id from local storage. It asks for up to 100 notifications after that
 * id. When the session is invalid it retries once after a re-login. Callers must tell several
 * kinds of result apart by their text.
 */
package com.util.serverconnections;

import android.content.Context;
import android.util.Log;

import com.AnasWebserviceClient;
import com.util.PresistanceStore;
import com.util.SharedPresistanceStore;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONException;
import org.json.JSONObject;

public class ChatServerNotifications {

	Context context;
	String TAG = this.getClass().getSimpleName();

	/**
	 * Shared by every call on this instance and never reset, so only the first invalid-session
	 * reply over its lifetime leads to a retry.
	 */
	private int tryCounter = 0;

	public ChatServerNotifications(Context con) {
		this.context = con;
	}

	/**
	 * Returns null with no request sent when no chat host is stored, and the raw JSON response
	 * when errorCode is 0. Other server errors return the errorCode text, and transport, HTTP or
	 * JSON failures return "ERROR".
	 */
	public String getNotifications() {
		Log.i(TAG, "getNotifications()");
		String responseString = null;
		JSONObject reqVal = new JSONObject();
		HttpClient hclient = AnasWebserviceClient.getHttpsClient(new DefaultHttpClient());
		try {
			PresistanceStore mData = new PresistanceStore(this.context);
			SharedPresistanceStore session = new SharedPresistanceStore(this.context);
			String chatSubDomain = mData.getChatSubDomain();
			if (chatSubDomain != null && chatSubDomain.length() != 0) {

				reqVal.put("sessionId", session.getSessionId());
				reqVal.put("maxNotifications", "100");
				// A null or empty stored id is sent as "0".
				reqVal.put("lastNotificationId", (mData.getLastNotificationId() != null && mData.getLastNotificationId().length() >= 1) ? mData.getLastNotificationId() : "0");

                reqVal.put("from", mData.getInternationalPhoneNumber());
                reqVal.put("sessionHash", mData.getAuthenticationHash());

				Log.i("processNotifications", "Start Login");
				StringEntity entity = new StringEntity(String.format("{%s:%s}", "getNotificationsWithHash", reqVal));
				String Link = "https" + "://" + chatSubDomain + ":8443/ChatWebservice/";
				Log.i("Link", Link);
				HttpPost httppost = new HttpPost(Link);
				httppost.setEntity(entity);
				entity.setContentType("application/json");

				HttpResponse response = hclient.execute(httppost);
				StatusLine statusLine = response.getStatusLine();
				if (statusLine.getStatusCode() == HttpStatus.SC_OK) {
					ByteArrayOutputStream out = new ByteArrayOutputStream();
					response.getEntity().writeTo(out);
					out.close();
					responseString = out.toString();
					Log.i("processNotifications", responseString);
					JSONObject jsonresult = new JSONObject(responseString);
					String errorCode = jsonresult.get("errorCode").toString();

					if (!errorCode.equals("0")) {
						// Re-login once and retry when the session has expired
						if(errorCode.equalsIgnoreCase(ServerErrorConstant.invalidSession)) {
							boolean result = new LoginWithChatServer(this.context).isLoginSuccess();
							if(result && tryCounter < 1)
							{
								tryCounter++;
								return getNotifications();
							}
						}

						// The raw code is returned here, not "ERROR", so a caller sees, for
						// example, the invalid-session code when the re-login fails or the retry
						// was already used.
						return errorCode;
					}
				} else {
					response.getEntity().getContent().close();
					throw new IOException(statusLine.getReasonPhrase());
				}

			}
		} catch (ClientProtocolException e) {
			e.printStackTrace();
			return "ERROR";
		} catch (IOException e) {
			e.printStackTrace();
			return "ERROR";
		} catch (JSONException e) {
			e.printStackTrace();
			return "ERROR";
		} finally {
			hclient.getConnectionManager().shutdown();
		}

		return responseString;
	}

}
