/*
 * Fetches the current user's profiles from the chat service synchronously and returns the
 * returnValue field as text. getMyProfiles posts only the session id to the sub-domain read from
 * the persistence store and parses errorCode. It retries once after an invalid-session reply and
 * returns "ERROR" for any other outcome. processReturn accepts a reply whenever errorCode is "0".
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
import org.apache.http.StatusLine;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONException;
import org.json.JSONObject;

public class GetMyProfiles {
	
	String TAG = this.getClass().getSimpleName();
	/**
	 * Never reset, so an instance retries after an invalid session at most once over its whole
	 * life.
	 */
	int tryCounter = 0;
	Context context;
	public GetMyProfiles(Context context) {
		this.context = context;
	}

	
	/**
	 * Blocks on network I/O, so callers run it off the main thread. When returnValue is a JSON
	 * array, the result is the array's JSON text.
	 */
	public String getMyProfiles() {
		Log.i(TAG, "getMyProfiles()");
		JSONObject userJson = new JSONObject();
		HttpClient httpClient = AnasWebserviceClient
				.getHttpsClient(new DefaultHttpClient());

		try {
			PresistanceStore presistanceStore = new PresistanceStore(context);
			SharedPresistanceStore sharedPresistanceStore = new SharedPresistanceStore(
					context);
			userJson.put("sessionId", sharedPresistanceStore.getSessionId());
			String subDomain = presistanceStore.getChatSubDomain();
			StringEntity requestEntity = new StringEntity(String.format(
					"{%s:%s}", "getMyProfiles", userJson));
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
				// toString makes numeric 0 and "0" match; a reply with no errorCode raises
				// JSONException, which is returned as "ERROR".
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
					if (loginWithChatServer.isLoginSuccess()
							&& tryCounter < 1) {
						tryCounter++;
						return getMyProfiles();
					}
				}

			} else {
				// Releases the connection before the IOException handler turns the non-200 status
				// into "ERROR".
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
			// Also runs after a nested retry returns, so each call shuts down the client it
			// created.
			httpClient.getConnectionManager().shutdown();
		}
		return "ERROR";
	}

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
