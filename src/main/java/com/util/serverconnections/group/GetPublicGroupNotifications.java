/*
 * Requests a group's notifications from the chat web service in one blocking call and returns the
 * raw response text. The caller's thread does the network I/O. The request carries the session id,
 * the stored international phone number and authentication hash, the group id and paging values. A
 * non-zero server errorCode is returned as it stands rather than mapped to "ERROR". A missing chat
 * sub-domain returns null before any request is sent. An invalid-session reply triggers one
 * login-and-retry, bounded by tryCounter.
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

public class GetPublicGroupNotifications {
	String TAG = this.getClass().getSimpleName();
	Context context;
	
	public GetPublicGroupNotifications(Context context){
		this.context = context;
	}
	
	/**
	 * Returns null when no sub-domain is stored, the full response JSON on errorCode "0", and the
	 * errorCode string for any other server error, including invalidSession once the retry is
	 * spent or login fails. Network, status and JSON failures return "ERROR".
	 */
	public String getNotifications(String groupId, int lastNotificationId, String previousNotifications, String maxNotifications){ 
		Log.i(TAG, "GetPublicGroupNotifications()");

		HttpClient  httpsClient = AnasWebserviceClient.getHttpsClient(new DefaultHttpClient());
		try {  
			PresistanceStore ps = new PresistanceStore(context);
			SharedPresistanceStore sp = new SharedPresistanceStore(context);
			
			// Checked before the data is built. The finally block still shuts the client down on
			// this early return.
			if ((ps.getChatSubDomain() == null) || ps.getChatSubDomain().length() == 0) {
				return null;
			}

			JSONObject data = new JSONObject();
			data.put("sessionId", sp.getSessionId());
			data.put("maxNotifications", maxNotifications);
			data.put("lastNotificationId", lastNotificationId);
			data.put("from", ps.getInternationalPhoneNumber());
			data.put("previousNotifications", previousNotifications);
			data.put("sessionHash", ps.getAuthenticationHash());
			data.put("groupId", groupId);

			Log.i("GetPublicGroupNotifications", "GetPublicGroupNotifications Login");
				String sub_domain = ps.getChatSubDomain();
				// Sends a body like
				// {getPublicGroupNotificationsWithHash:{"groupId":"g1","lastNotificationId":0,...}}
				// in UTF-8.
				StringEntity se = new StringEntity(String.format("{%s:%s}", "getPublicGroupNotificationsWithHash", data), "UTF-8");
				String link = "https://" + sub_domain + ":8443/ChatWebservice/";
				Log.i("Link", link);
				HttpPost httppost = new HttpPost(link);
				httppost.setEntity(se);
				se.setContentType("application/json");
				HttpResponse response = httpsClient.execute(httppost); 
				StatusLine statusLine = response.getStatusLine();
				if(statusLine.getStatusCode() == HttpStatus.SC_OK){
					ByteArrayOutputStream out = new ByteArrayOutputStream();
					response.getEntity().writeTo(out);
					out.close();
					String responseString = out.toString();

					Log.i("processNotifications", responseString);
					JSONObject json = new JSONObject(responseString);
					String errorCodeValue = json.get("errorCode").toString();
					if (errorCodeValue.equals("0")) {
						// Passes back the whole response rather than a returnValue field, leaving
						// parsing to the caller.
						return responseString;
					}
					if (errorCodeValue.equalsIgnoreCase(ServerErrorConstant.invalidSession)) {
						LoginWithChatServer loginWithChatServer = new LoginWithChatServer(context);

						// Retries once, only after a successful login. The counter is incremented
						// before the recursion, so the nested call cannot retry again.
						if (loginWithChatServer.isLoginSuccess() && tryCounter < 1) {
							tryCounter +=1;							
							return getNotifications(groupId, lastNotificationId, previousNotifications, maxNotifications);
						}
					}
					// The server's errorCode itself becomes the result, so callers must tell it
					// apart from "0"-success JSON, null and "ERROR".
					return errorCodeValue;
				} else{
					// closes the connection.
					response.getEntity().getContent().close();
					// Sends a non-200 status into the IOException handler, which returns "ERROR".
					throw new IOException(statusLine.getReasonPhrase());
				}

		} 
		catch (ClientProtocolException e) {  
			e.printStackTrace(); 
			return "ERROR";
		} 
		catch (IOException e) { 
			e.printStackTrace();
			return "ERROR";
		}
		catch (JSONException e) {
			e.printStackTrace();
			return "ERROR";
		}
		finally {
			httpsClient.getConnectionManager().shutdown();
		}
	}
	
	/**
	 * Starts at zero and nothing shown resets it, so one instance retries at most once over its
	 * whole life.
	 */
	private int tryCounter = 0;
}
