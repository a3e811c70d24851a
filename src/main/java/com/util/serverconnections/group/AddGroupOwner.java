/*
 * Makes a contact an owner of a group by posting an addGroupOwner request to the chat web service
 * over HTTPS, and reports the outcome as a boolean. It follows the same steps as the other request
 * classes: build {addGroupOwner:{...}} from the session, group and contact; check errorCode;
 * re-login and retry once on an invalid session; then let processReturn decide. Every failure,
 * including network and JSON errors, gives false.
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

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONException;
import org.json.JSONObject;

public class AddGroupOwner {

	String TAG = getClass().getSimpleName();
	Context context;
	/**
	 * Allows a single retry per instance after re-login; it is not reset, so later calls on the
	 * same object do not retry.
	 */
	int tryCounter = 0;

	public AddGroupOwner(Context context) {
		this.context = context;

	}

	/**
	 * Blocking call. Returns true only when errorCode is "0" and returnValue reads as boolean
	 * true.
	 */
	public boolean addGroupOwner(String groupID, String contact)
	{
		Log.i(TAG, "confirmJoinGroupRequest()");

		JSONObject simple_object = new JSONObject();
		PresistanceStore p = new PresistanceStore(context);
		HttpClient httpClient = AnasWebserviceClient
				.getHttpsClient(new DefaultHttpClient());

		try {
			SharedPresistanceStore s = new SharedPresistanceStore(context);
			simple_object.put("sessionId", s.getSessionId());
			simple_object.put("groupId", groupID);
			simple_object.put("contact", contact);

			String urlStr = p.getChatSubDomain();
			StringEntity requestEntity = null;
			HttpResponse response = null;
			requestEntity = new StringEntity(String.format("{%s:%s}",
					"addGroupOwner", simple_object));

			HttpPost post = new HttpPost("https://" + urlStr
					+ ":8443/ChatWebservice/");
			String Link = "https://" + urlStr + ":8443/ChatWebservice/";
			Log.i("Link", Link);
			post.setEntity(requestEntity);
			requestEntity.setContentType("application/json");

			// Synchronous request; any ClientProtocolException or IOException from here is caught
			// below and returns false.
			response = httpClient.execute(post);

			StatusLine statusLine = response.getStatusLine();
			if (statusLine.getStatusCode() == 200) {
				HttpEntity entity = response.getEntity();
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				entity.writeTo(out);
				out.close();
				String responseString = out.toString();
				Log.i("processNotifications", responseString);
				// toString makes numeric and string zero both match "0"; a missing key throws
				// JSONException, which gives false.
				String errorCode = new JSONObject(responseString).get(
						"errorCode").toString();
				if (!errorCode.equals("0")) {
					if (errorCode
							.equalsIgnoreCase(ServerErrorConstant.invalidSession)) {
						LoginWithChatServer l = new LoginWithChatServer(context);
						if (l.isLoginSuccess()) {
							if (tryCounter < 1) {
								tryCounter++;
								// Recursive retry once the new login succeeds. tryCounter is now
								// 1, so a repeat session error returns false.
								return addGroupOwner(groupID, contact);
							}
						}
					}
					return false;
				}
				return processReturn(responseString);

			} else {

				// Closes the body, then throws so the IOException handler returns false.
				response.getEntity().getContent().close();
				throw new IOException(statusLine.getReasonPhrase());
			}

		} catch (ClientProtocolException e) {
			e.printStackTrace();
			return false;
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		} catch (JSONException e) {
			e.printStackTrace();
			return false;
		} finally {
			httpClient.getConnectionManager().shutdown();
		}

	}

	/**
	 * Unlike the group-contact parsers, this accepts only a single boolean returnValue. Array
	 * values are not checked.
	 */
	public boolean processReturn(String response) {
		boolean value = false;
		try {
			JSONObject jResponse = new JSONObject(response);
			if (jResponse.isNull("errorCode") == false
					&& jResponse.getString("errorCode").equalsIgnoreCase("0")
					&& jResponse.getBoolean("returnValue")) {
				Log.i(TAG,
						"processReturn errorCode "
								+ jResponse.getString("errorCode"));
				value = true;
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return value;
	}

}
