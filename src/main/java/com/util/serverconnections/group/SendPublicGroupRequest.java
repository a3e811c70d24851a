/*
 * Creates a public group with a partner id on the chat web service. createPublicGroup sends the
 * session id, name, description, partner id, contact list and three member settings as a
 * createPublicGroupWithPartnerId request over HTTPS to the stored chat subdomain. It returns the
 * server's returnValue as text when errorCode is "0", and "ERROR" otherwise. An invalid-session
 * reply gets one fresh login and a single retry, counted by tryCounter.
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
import java.util.ArrayList;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicHeader;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SendPublicGroupRequest {
	Context context;
	String TAG = getClass().getSimpleName();
	/**
	 * Never reset, so each instance allows at most one retry across its calls.
	 */
	int tryCounter = 0;
	public SendPublicGroupRequest(Context context) {
		super();
		this.context = context;
	}
	
	
	/**
	 * Blocking, so call it from a background thread. contcList must not be null. The three member
	 * settings are passed through as strings without checks, so the caller supplies whatever form
	 * the server expects.
	 */
	public String createPublicGroup(String groupName,String description, ArrayList<String> contcList, String memberSendMessage, String memberMessageSentTomember, String memberApproval,String partnerId){
		Log.i(TAG, "SendPublicGroupRequest()");
		JSONObject json = new JSONObject();
		StringEntity stringEntity;
		HttpPost httpPost;
		DefaultHttpClient httpClient = new DefaultHttpClient();
		HttpClient client = AnasWebserviceClient.getHttpsClient(httpClient);
		HttpResponse httpResponse;
		try {
			
			PresistanceStore persistance = new PresistanceStore(context);
			SharedPresistanceStore sharedPersistanceStore = new SharedPresistanceStore(context);
			json.put("sessionId", sharedPersistanceStore.getSessionId());
			json.put("groupName", groupName);
			json.put("description", description);
			json.put("partnerId", partnerId);
			
			JSONArray contactList = new JSONArray();
			for (String string : contcList) {
				contactList.put(string);
			}
			json.put("contactsList", contactList);
			json.put("memberSendMessage", memberSendMessage);
			json.put("memberMessageSentTomember", memberMessageSentTomember);
			json.put("memberApproval", memberApproval);
			
			
			String domain = persistance.getChatSubDomain();

			// Encoded as UTF-8, so non-ASCII names and descriptions survive. The member settings
			// appear as plain string fields beside contactsList inside the
			// createPublicGroupWithPartnerId object.
			stringEntity = new StringEntity(String.format("{%s:%s}", "createPublicGroupWithPartnerId", json) , "UTF-8");
			String link = "https://" + domain + ":8443/ChatWebservice/";
			Log.i("Link", link);
			httpPost = new HttpPost(link);
			httpPost.setHeader(new BasicHeader("Content-Encoding", "UTF-8"));
			httpPost.setEntity(stringEntity);
			stringEntity.setContentType("application/json");

			httpResponse = client.execute(httpPost);
			StatusLine statusLine = httpResponse.getStatusLine();

			if (statusLine.getStatusCode() == HttpStatus.SC_OK) {
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				httpResponse.getEntity().writeTo(out);
				out.close();
				String responseString = out.toString();
				Log.i("processNotifications",responseString);
				json = new JSONObject(responseString);
				// A missing errorCode throws JSONException, which ends in "ERROR".
				String errorCode = json.get("errorCode").toString();
				if(!errorCode.equals("0")){
					// Expired session: log in again and retry once
					if(errorCode.equalsIgnoreCase(ServerErrorConstant.invalidSession)){
						boolean isLoginSuccess = new LoginWithChatServer(context).isLoginSuccess();
						if(isLoginSuccess && tryCounter  < 1){
							tryCounter++;
							// Every argument is passed again unchanged. The retry builds and shuts
							// down its own client before this frame's finally runs.
							return createPublicGroup(groupName, description,contcList, memberSendMessage, memberMessageSentTomember, memberApproval, partnerId);
						}
					}
					return "ERROR";
				}
				
				// errorCode is already "0", so this passes. A missing returnValue then throws in
				// getString and the method returns "ERROR".
				if (processReturn(responseString)) {
					 json = new JSONObject(responseString);
					 return json.getString("returnValue");
				}

			} else {
				// Closes the connection.
				httpResponse.getEntity().getContent().close();
				// A non-200 status is routed through the IOException catch to "ERROR".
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
		}
		return "ERROR";
	}
	
	/**
	 * True only when errorCode is present and equals "0" ignoring case. returnValue is not
	 * examined here.
	 */
	public boolean processReturn(String responseString) {
		boolean isDataSaved = false;
		JSONObject json;
		try {
			json = new JSONObject(responseString);

			if(!json.isNull("errorCode") && (json.getString("errorCode").equalsIgnoreCase("0"))){
				Log.i(TAG,"processReturn errorCode " + json.getString("errorCode"));
				
				isDataSaved = true;
			}

		} catch (JSONException e) {
			e.printStackTrace();
		}

		return isDataSaved;
	}
}
