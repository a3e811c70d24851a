/*
 * Looks up one contact by phone number on the chat service and returns the server's returnValue as
 * text, synchronously on the calling thread. getContact sends the session id, the stored
 * authentication hash and the user's international number. It retries once after an
 * invalid-session reply and maps every failure to "ERROR". processReturn checks only the error
 * code.
 */
package com.util.serverconnections;

import android.content.Context;
import android.util.Log;

import com.AnasWebserviceClient;
import com.util.MyApp;
import com.util.PresistanceStore;
import com.util.SharedPresistanceStore;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONException;
import org.json.JSONObject;

public class GetContact {
	
	String TAG = this.getClass().getSimpleName();
	/**
	 * Shared across calls on this instance and never reset, so once one retry has been used, later
	 * invalid-session replies are not retried.
	 */
	int tryCounter = 0;
	Context context;
	public GetContact(Context context) {
		// A null argument is replaced by MyApp.applicationContext for the stores built in
		// getContact.
		if (context != null)
			this.context = context;
		else
			this.context = MyApp.applicationContext;
	}

	
	/**
	 * Performs network I/O on the calling thread, so it belongs on a background thread, because
	 * Android rejects network calls on the main thread. A JSON object in returnValue comes back as
	 * its JSON text.
	 */
	public String getContact(String contactPhoneNumber) {
		JSONObject userJson = new JSONObject();
		HttpClient httpClient = AnasWebserviceClient
				.getHttpsClient(new DefaultHttpClient());

		try {
			PresistanceStore presistanceStore = new PresistanceStore(context);
			SharedPresistanceStore sharedPresistanceStore = new SharedPresistanceStore(
					context);
			userJson.put("sessionId", sharedPresistanceStore.getSessionId());
			userJson.put("sessionHash", presistanceStore.getAuthenticationHash());
			userJson.put("from", presistanceStore.getInternationalPhoneNumber());
			userJson.put("contactPhoneNumber", contactPhoneNumber);
			String subDomain = presistanceStore.getChatSubDomain();
			StringEntity requestEntity = new StringEntity(String.format(
					"{%s:%s}", "getContactWithHash", userJson));
			String targetServerLink = "https://" + subDomain
					+ ":8443/ChatWebservice/";
			Log.i("Link", targetServerLink);
			HttpPost httpPost = new HttpPost(targetServerLink);

			httpPost.setEntity(requestEntity);
			requestEntity.setContentType("application/json");

			HttpResponse response = httpClient.execute(httpPost);
			StatusLine statusLine = response.getStatusLine();
			if (statusLine.getStatusCode() == 200) {
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				response.getEntity().writeTo(out);
				out.close();
				String responseString = out.toString();
				Log.i("processNotifications", responseString);
				String errorCode = new JSONObject(responseString)
						.get("errorCode").toString();

				if (errorCode.equals("0")) {
					if (processReturn(responseString))
						return (new JSONObject(responseString)
								.getString("returnValue"));
					else
						return "ERROR";
				} else if (errorCode
						.equalsIgnoreCase(ServerErrorConstant.invalidSession)) {
					// Session expired: log in again and retry once
					LoginWithChatServer loginWithChatServer = new LoginWithChatServer(
							context);
					// A failed login check, or a second invalid-session reply, falls through to
					// the final "ERROR".
					if (loginWithChatServer.isLoginSuccess()
							&& tryCounter < 1) {
						tryCounter++;
						return getContact(contactPhoneNumber);
					}
				}

			} else {
				response.getEntity().getContent().close();
				throw new IOException(statusLine.getReasonPhrase());
			}
		} catch (ClientProtocolException e) {
			e.printStackTrace();
			return "ERROR";
		} catch (IOException e) {
			e.printStackTrace();
			return "ERROR";
		} catch (JSONException e1) {
			e1.printStackTrace();
			return "ERROR";
		} finally {
			httpClient.getConnectionManager().shutdown();
		}
		return "ERROR";
	}

	/**
	 * Accepts errorCode "0" whatever returnValue holds. If returnValue is absent, getString throws
	 * in the caller, and that becomes "ERROR".
	 */
	public boolean processReturn(String response) {
		JSONObject jsonObject;
		boolean success = false;
		try {
			jsonObject = new JSONObject(response);
			if (!jsonObject.isNull("errorCode")
					&& jsonObject.getString("errorCode").equalsIgnoreCase("0")) {

				Log.i(TAG, "processReturn errorCode "
						+ jsonObject.getString("errorCode"));
				success = true;
			}

		} catch (JSONException e) {
			e.printStackTrace();
		}
		return success;
	}

}
