/*
 * Sends a removeGroupOwner request for a group and contact to the chat web service and reports the
 * outcome as a boolean. removeGroupOwner posts the session id, group id and contact over HTTPS to
 * the stored chat subdomain. It then relies on processReturn, which needs a zero errorCode and a
 * true returnValue. An invalid-session reply gets one fresh login and one retry per instance,
 * tracked by tryCounter.
 */
package com.util.serverconnections.group;

import android.content.Context;
import android.util.Log;

import com.AnasWebserviceClient;
import com.util.PresistanceStore;
import com.util.SharedPresistanceStore;
import com.util.serverconnections.LoginWithChatServer;
import com.util.serverconnections.ServerErrorConstant;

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

public class RemoveGroupOwner {
	Context context;
	/**
	 * Not reset between calls, so each instance allows at most one retry in total.
	 */
	int tryCounter = 0;
	String TAG = getClass().getSimpleName();

	public RemoveGroupOwner(Context context) {
		this.context = context;
	}

	/**
	 * Blocking network call. A false result does not say why: a failed login, a non-200 status, a
	 * server error code and a returnValue of false all look the same to the caller.
	 */
	public boolean removeGroupOwner(String groupId, String contact) {

		Log.i(TAG, "RemoveGroupOwner()");
		JSONObject json = new JSONObject();
		StringEntity stringEntity;
		HttpPost httpPost;
		DefaultHttpClient httpClient = new DefaultHttpClient();
		HttpClient client = AnasWebserviceClient.getHttpsClient(httpClient);
		HttpResponse httpResponse;
		try {

			PresistanceStore persistance = new PresistanceStore(context);
			SharedPresistanceStore sharedPersistanceStore = new SharedPresistanceStore(
					context);
			json.put("sessionId",
					sharedPersistanceStore.getSessionId());

			json.put("groupId", groupId);
			json.put("contact", contact);

			String domain = persistance.getChatSubDomain();

			// Body shaped like {removeGroupOwner:{"sessionId":"…","groupId":"7","contact":"…"}}.
			stringEntity = new StringEntity(String.format("{%s:%s}",
					"removeGroupOwner", json));
			String link = "https://" + domain + ":8443/ChatWebservice/";
			Log.i("Link", link);
			httpPost = new HttpPost(link);
			httpPost.setEntity(stringEntity);
			stringEntity.setContentType("application/json");

			httpResponse = client.execute(httpPost);
			StatusLine statusLine = httpResponse.getStatusLine();

			if (statusLine.getStatusCode() == HttpStatus.SC_OK) {
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				httpResponse.getEntity().writeTo(out);
				out.close();
				String responseString = out.toString();
				Log.i("processNotifications", responseString);
				json = new JSONObject(responseString);
				// A missing errorCode throws here, and the JSON catch turns that into false.
				String errorCode = json.get("errorCode").toString();
				if (!errorCode.equals("0")) {
					// Expired session: log in again and retry once
					if (errorCode
							.equalsIgnoreCase(ServerErrorConstant.invalidSession)) {
						boolean isLoginSuccess = new LoginWithChatServer(
								context).isLoginSuccess();
						if (isLoginSuccess && tryCounter < 1) {
							tryCounter++;
							return removeGroupOwner(groupId, contact);
						}
					}
					return false;
				}

				// errorCode is already "0", so this fails only on a false or unreadable
				// returnValue, leaving the final return false.
				if (processReturn(responseString)) {
					return true;
				}

			} else {
				// Closes the connection.
				httpResponse.getEntity().getContent().close();
				throw new IOException(statusLine.getReasonPhrase());
			}

		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		} finally {
			// Runs on every exit, including the early returns and after a retry.
			client.getConnectionManager().shutdown();
			httpClient.getConnectionManager().shutdown();
		}
		return false;
	}

	public boolean processReturn(String responseString) {
		boolean isDataSaved = false;
		JSONObject json;
		try {
			json = new JSONObject(responseString);

			if (!json.isNull("errorCode")
					&& (json.getString("errorCode")
							.equalsIgnoreCase("0"))) {
				// getBoolean accepts a JSON boolean and also the strings "true" and "false". A
				// missing key or any other value throws, which leaves the result false.
				boolean returnValue = json
						.getBoolean("returnValue");
				if (returnValue) {
					Log.i(TAG, "processReturn errorCode "
							+ json.getString("errorCode"));

					isDataSaved = true;

				}
			}

		} catch (JSONException e) {
			e.printStackTrace();
		}

		return isDataSaved;
	}

}
