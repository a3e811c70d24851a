/*
 * Asks the chat web service to join the current session to a public group by posting a
 * joinPublicGroup request with the session id and group id over HTTPS to the stored chat
 * subdomain. addContact returns the server's returnValue as text on success and "ERROR" otherwise.
 * processReturn decides success and needs both a zero errorCode and a true returnValue. An
 * invalid-session reply leads to one new login and one retry, counted by tryCounter.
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
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JoinPublicGroupContact {
	Context context;
	/**
	 * Never reset, so an instance retries after an expired session at most once across all its
	 * calls.
	 */
	int tryCounter = 0;
	String TAG = getClass().getSimpleName();

	public JoinPublicGroupContact(Context context) {
		this.context = context;
	}

	/**
	 * Blocking, so call it from a background thread. A non-200 status, unparsable JSON or a
	 * missing errorCode all reach the catches below and give "ERROR".
	 */
	public String addContact(String groupId) {

		Log.i(TAG, "AddGroupContact ()");
		JSONObject json = new JSONObject();
		StringEntity se;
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
			json.put("groupId",
					groupId);

			String domain = persistance.getChatSubDomain();

			// Body shaped like {joinPublicGroup:{"sessionId":"…","groupId":"42"}} for groupId
			// "42".
			se = new StringEntity(String.format("{%s:%s}", "joinPublicGroup",
					json));
			String link = "https://" + domain + ":8443/ChatWebservice/";
			Log.i("Link", link);
			httpPost = new HttpPost(link);
			httpPost.setEntity(se);
			se.setContentType("application/json");

			httpResponse = client.execute(httpPost);
			StatusLine statusLine = httpResponse.getStatusLine();

			if (statusLine.getStatusCode() == HttpStatus.SC_OK) {
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				httpResponse.getEntity().writeTo(out);
				out.close();
				String responseString = out.toString();
				Log.i("processNotifications", responseString);
				json = new JSONObject(responseString);
				String errorCode = json.get("errorCode").toString();
				if (!errorCode.equals("0")) {
					// Expired session: log in again and retry once
					if (errorCode
							.equalsIgnoreCase(ServerErrorConstant.invalidSession)) {
						boolean isLoginSuccess = new LoginWithChatServer(
								context).isLoginSuccess();
						if (isLoginSuccess && tryCounter < 1) {
							tryCounter++;
							// The nested call opens and shuts down its own client. This frame's
							// finally runs again after it returns.
							return addContact(groupId);
						}
					}
					return "ERROR";
				}

				// With errorCode already "0", this fails only when returnValue is not a true
				// Boolean or a Boolean array led by true. The method then falls through to
				// "ERROR".
				if (processReturn(responseString)) {
					json = new JSONObject(responseString);
					// getString turns the non-string returnValue into text, so a plain true comes
					// back as "true".
					return json.getString("returnValue");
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
			// Both connection managers are shut down on every exit path, including the early
			// returns and the retry.
			client.getConnectionManager().shutdown();
			httpClient.getConnectionManager().shutdown();
		}
		return "ERROR";
	}

	/**
	 * True only when errorCode is "0" and returnValue is true. A missing returnValue throws and
	 * yields false; an array whose first item is not a Boolean counts as false.
	 */
	public boolean processReturn(String responseString) {
		boolean isDataSaved = false;
		JSONObject json;
		try {
			json = new JSONObject(responseString);

			// returnValue may be a plain boolean or an array holding one
			Object returnObj = json.get("returnValue");
			boolean returnValue = false;
			if (returnObj instanceof Boolean) {
				returnValue = (Boolean) returnObj;
			} else if (returnObj instanceof JSONArray && ((JSONArray) returnObj).get(0) instanceof Boolean) {
				JSONArray returnJSONArray = (JSONArray) returnObj;
				returnValue = (Boolean) returnJSONArray.get(0);
			}

			if (!json.isNull("errorCode")
					&& (json.getString("errorCode")
							.equalsIgnoreCase("0"))
					&& returnValue) {
				Log.i(TAG, "processReturn errorCode "
						+ json.getString("errorCode"));

				isDataSaved = true;
			}

		} catch (JSONException e) {
			e.printStackTrace();
		}
		return isDataSaved;
	}

}
