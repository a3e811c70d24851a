/*
 * Adds contacts to a chat group by posting JSON to the chat web service over HTTPS. addContact
 * sends one contact and returns returnValue as text or "ERROR". addContacts sends a list and
 * returns the returnValue object or null. Each reads errorCode first; on the invalid-session code
 * it re-logs in with LoginWithChatServer and calls itself once more, limited by the instance-wide
 * tryCounter. Success otherwise depends on processReturn seeing errorCode "0" and a true
 * returnValue.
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

import org.apache.http.HttpEntity;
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

public class AddGroupContact {

	String TAG = getClass().getSimpleName();
	Context context;
	/**
	 * Counts retries after re-login for this instance. It is never decremented, so after one retry
	 * no later call on the same object retries again.
	 */
	int tryCounter = 0;

	public AddGroupContact(Context context) {
		this.context = context;
	
	}

	/**
	 * Blocking call that must run off the main thread. For a single contact it returns the
	 * server's returnValue as a string, or "ERROR" for any failure.
	 */
	public String addContact(String groupID, String contact)
	{
		Log.i(TAG, "AddGroupContact ()");

		JSONObject simple_object = new JSONObject();
		PresistanceStore p = new PresistanceStore(context);
		// The client lives only for this call; the finally block shuts down its connection
		// manager.
		HttpClient httpClient = AnasWebserviceClient.getHttpsClient(new DefaultHttpClient());

		try {
		
			SharedPresistanceStore s = new SharedPresistanceStore(context);
			simple_object.put("sessionId", s.getSessionId());
			simple_object.put("groupId", groupID);
			simple_object.put("contact", contact);

			String urlStr = p.getChatSubDomain();
			StringEntity requestEntity = null;
			HttpResponse response = null;
			// The payload becomes
			// {addGroupContact:{"sessionId":...,"groupId":"g1","contact":"c1"}}. The outer key is
			// written without quotes.
			requestEntity = new StringEntity(String.format("{%s:%s}", "addGroupContact", simple_object));

			HttpPost post = new HttpPost("https://" + urlStr + ":8443/ChatWebservice/");
			String Link = "https://" + urlStr + ":8443/ChatWebservice/";
			Log.i("Link", Link);
			post.setEntity(requestEntity);
			// The content type is applied to the same entity object already attached to the post.
			requestEntity.setContentType("application/json");

			response = httpClient.execute(post);

			StatusLine statusLine = response.getStatusLine();
			if (statusLine.getStatusCode() == 200) {
				HttpEntity entity = response.getEntity();
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				entity.writeTo(out);
				out.close();
				String responseString = out.toString();

				Log.i("processNotifications", responseString);
				// Comparing the toString form treats 0 and "0" alike. A missing errorCode throws
				// JSONException and leads to "ERROR".
				String errorCode = new JSONObject(responseString).get("errorCode").toString();
				if (!errorCode.equals("0")) {
					if (errorCode.equalsIgnoreCase(ServerErrorConstant.invalidSession)) {
						LoginWithChatServer l = new LoginWithChatServer(context);
						if (l.isLoginSuccess()) {
							if (tryCounter < 1) {
								tryCounter++;
								// One retry with the same arguments after re-login. The
								// incremented counter stops a second recursion, so a repeat
								// session error falls through to "ERROR".
								return addContact(groupID, contact);
							}
						}
					}
					return "ERROR";
				}
				// Success also needs returnValue true, or an array starting with true. Anything
				// else yields "ERROR" even when errorCode is "0".
				if (processReturn(responseString)) {
					// A Boolean true comes back as "true"; an array comes back as its JSON text.
					return new JSONObject(responseString).getString("returnValue");
				} else {
					return "ERROR";
				}

			} else {

				// Closes the unread body before throwing, so the IOException catch turns the
				// failed status into "ERROR".
				response.getEntity().getContent().close();
				throw new IOException(statusLine.getReasonPhrase());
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
			httpClient.getConnectionManager().shutdown();
		}

	}
	
	/**
	 * Same request flow, but for many contacts at once. It returns the raw returnValue object, and
	 * null in every failure case. The contacts list must not be null, since iterating it would
	 * throw an unchecked exception that none of the catches handles.
	 */
	public Object addContacts(String groupID, ArrayList<String> contacts)
	{
		Log.i(TAG, "AddGroupContact ()");

		JSONObject simple_object = new JSONObject();
		PresistanceStore p = new PresistanceStore(context);
		HttpClient httpClient = AnasWebserviceClient.getHttpsClient(new DefaultHttpClient());

		try {
			SharedPresistanceStore s = new SharedPresistanceStore(context);
			simple_object.put("sessionId", s.getSessionId());
			simple_object.put("groupId", groupID);

			JSONArray U_JSONArray = new JSONArray();
			for (String contact : contacts) {
				U_JSONArray.put(contact);
			}
			simple_object.put("contacts", U_JSONArray);
			

			String urlStr = p.getChatSubDomain();
			StringEntity requestEntity = null;
			HttpResponse response = null;
			// Sends {addGroupContacts:{"sessionId":...,"groupId":...,"contacts":[...]}}.
			requestEntity = new StringEntity(String.format("{%s:%s}", "addGroupContacts", simple_object));

			HttpPost post = new HttpPost("https://" + urlStr + ":8443/ChatWebservice/");
			String Link = "https://" + urlStr + ":8443/ChatWebservice/";
			Log.i("Link", Link);
			post.setEntity(requestEntity);
			requestEntity.setContentType("application/json");

			response = httpClient.execute(post);

			StatusLine statusLine = response.getStatusLine();
			if (statusLine.getStatusCode() == 200) {
				HttpEntity entity = response.getEntity();
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				entity.writeTo(out);
				out.close();
				String responseString = out.toString();

				Log.i("processNotifications", responseString);
				String errorCode = new JSONObject(responseString).get("errorCode").toString();
				if (!errorCode.equals("0")) {
					if (errorCode.equalsIgnoreCase(ServerErrorConstant.invalidSession)) {
						LoginWithChatServer l = new LoginWithChatServer(context);
						if (l.isLoginSuccess()) {
							if (tryCounter < 1) {
								tryCounter++;
								// Retries the whole list once after re-login, with the counter
								// already at 1.
								return addContacts(groupID, contacts);
							}
						}
					}
					return null;
				}
				if (processReturn(responseString)) {
					// Returns the parsed value, e.g. Boolean.TRUE or a JSONArray such as [true,
					// ...].
					return new JSONObject(responseString).get("returnValue");
				} else {
					return null;
				}

			} else {

				response.getEntity().getContent().close();
				throw new IOException(statusLine.getReasonPhrase());
			}

		} catch (ClientProtocolException e) {
			e.printStackTrace();
			return null;
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		} catch (JSONException e) {
			e.printStackTrace();
			return null;
		} finally {
			httpClient.getConnectionManager().shutdown();
		}

	}

	/**
	 * A Boolean returnValue is used directly. For a JSONArray only element 0 counts, and only if it
	 * is a Boolean. Any other type counts as false.
	 */
	public boolean processReturn(String response) {
		boolean value = false;
		try {
			JSONObject jResponse = new JSONObject(response);
			Object v = jResponse.get("returnValue");
			boolean returnValue = false;
			if (v instanceof Boolean) {
				returnValue = (Boolean) v;
			} else if (v instanceof JSONArray && ((JSONArray) v).get(0) instanceof Boolean) {
				returnValue = (Boolean) ((JSONArray) v).get(0);
			}
			// Short-circuit order: a missing or null errorCode stops the check before getString
			// could throw.
			if (jResponse.isNull("errorCode") == false && jResponse.getString("errorCode").equalsIgnoreCase("0")
					&& returnValue) {
				Log.i(TAG, "processReturn errorCode " + jResponse.getString("errorCode"));
				value = true;
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return value;
	}

}
