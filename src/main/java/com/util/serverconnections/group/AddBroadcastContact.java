/*
 * Sends add-contact requests for a broadcast to the chat web service over HTTPS and turns the JSON
 * reply into a result for the caller. addContact posts one contact and returns returnValue as text
 * or "ERROR"; addContacts posts a list and returns the returnValue object or null. Both wrap the
 * parameters as {operation:params}, check errorCode first, and on the invalid-session code log in
 * again through LoginWithChatServer and retry once. tryCounter is shared by both methods on one
 * instance. processReturn makes the final success decision from errorCode and returnValue.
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

public class AddBroadcastContact {

	String TAG = getClass().getSimpleName();
	Context context;
	/**
	 * Retry budget for the invalid-session path. It is only ever incremented in this class, so one
	 * instance allows a single re-login retry in total, counted across addContact and addContacts.
	 */
	int tryCounter = 0;

	public AddBroadcastContact(Context context) {
		this.context = context;
	
	}

	/**
	 * Runs synchronously on the calling thread. Returns returnValue as text on success, and
	 * "ERROR" on a non-200 status, a nonzero errorCode, a false processReturn, or any protocol,
	 * I/O or JSON failure.
	 */
	public String addContact(String broadcastId, String contact)
	{
		Log.i(TAG, "AddGroupContact ()");

		JSONObject simple_object = new JSONObject();
		PresistanceStore p = new PresistanceStore(context);
		// A fresh client is built for each call, and the finally block shuts its connection
		// manager down, so no connection outlives the call.
		HttpClient httpClient = AnasWebserviceClient.getHttpsClient(new DefaultHttpClient());

		try {
		
			SharedPresistanceStore s = new SharedPresistanceStore(context);
			simple_object.put("sessionId", s.getSessionId());
			simple_object.put("broadcastId", broadcastId);
			simple_object.put("contact", contact);

			String urlStr = p.getChatSubDomain();
			StringEntity requestEntity = null;
			HttpResponse response = null;
			// The body looks like
			// {addBroadcastContact:{"sessionId":...,"broadcastId":"b1","contact":"c1"}}, with the
			// operation name unquoted because String.format inserts it verbatim.
			requestEntity = new StringEntity(String.format("{%s:%s}", "addBroadcastContact", simple_object));

			HttpPost post = new HttpPost("https://" + urlStr + ":8443/ChatWebservice/");
			String Link = "https://" + urlStr + ":8443/ChatWebservice/";
			Log.i("Link", Link);
			post.setEntity(requestEntity);
			// Setting the content type after setEntity still takes effect, because the post holds
			// this same entity object.
			requestEntity.setContentType("application/json");

			response = httpClient.execute(post);

			StatusLine statusLine = response.getStatusLine();
			if (statusLine.getStatusCode() == 200) {
				HttpEntity entity = response.getEntity();
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				// The whole body is buffered in memory; toString below decodes it with the
				// platform default charset.
				entity.writeTo(out);
				out.close();
				String responseString = out.toString();

				Log.i("processNotifications", responseString);
				// get().toString() makes a numeric 0 and a string "0" compare the same. A reply
				// without errorCode throws JSONException, which ends in "ERROR".
				String errorCode = new JSONObject(responseString).get("errorCode").toString();
				if (!errorCode.equals("0")) {
					if (errorCode.equalsIgnoreCase(ServerErrorConstant.invalidSession)) {
						LoginWithChatServer l = new LoginWithChatServer(context);
						if (l.isLoginSuccess()) {
							if (tryCounter < 1) {
								tryCounter++;
								// Recursive retry after a successful re-login. tryCounter is now
								// 1, so a second invalid-session reply skips this branch and
								// returns "ERROR".
								return addContact(broadcastId, contact);
							}
						}
					}
					return "ERROR";
				}
				// processReturn parses the body again and also requires returnValue to be true (or
				// [true, ...]). A zero errorCode with returnValue false still returns "ERROR".
				if (processReturn(responseString)) {
					// getString converts the value to text: a Boolean true becomes "true", and an
					// array becomes its JSON text, e.g. "[true]".
					return new JSONObject(responseString).getString("returnValue");
				} else {
					return "ERROR";
				}

			} else {

				// Releases the response stream, then throws so the IOException handler below
				// returns "ERROR".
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
			// Runs on every exit, including after a recursive retry, which builds and shuts down
			// its own client.
			httpClient.getConnectionManager().shutdown();
		}

	}
	
	/**
	 * Same flow as addContact, but it sends the contacts as a JSON array and returns returnValue
	 * unconverted. Every failure gives null instead of "ERROR". An empty list sends "contacts":[].
	 */
	public Object addContacts(String broadcastId, ArrayList<String> contacts)
	{
		Log.i(TAG, "AddGroupContact ()");

		JSONObject simple_object = new JSONObject();
		PresistanceStore p = new PresistanceStore(context);
		HttpClient httpClient = AnasWebserviceClient.getHttpsClient(new DefaultHttpClient());

		try {
			SharedPresistanceStore s = new SharedPresistanceStore(context);
			simple_object.put("sessionId", s.getSessionId());
			simple_object.put("broadcastId", broadcastId);

			JSONArray U_JSONArray = new JSONArray();
			for (String contact : contacts) {
				U_JSONArray.put(contact);
			}
			simple_object.put("contacts", U_JSONArray);
			

			String urlStr = p.getChatSubDomain();
			StringEntity requestEntity = null;
			HttpResponse response = null;
			requestEntity = new StringEntity(String.format("{%s:%s}", "addBroadcastContacts", simple_object));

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
								return addContacts(broadcastId, contacts);
							}
						}
					}
					return null;
				}
				if (processReturn(responseString)) {
					// get returns the parsed value itself. Given the processReturn check, that is
					// Boolean.TRUE or a JSONArray whose first element is true.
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
	 * Treats returnValue as true only when it is Boolean true, or a JSONArray whose first element
	 * is Boolean true. Any other type, or an array element that is not a Boolean, counts as false.
	 * A missing key throws JSONException, which is caught here.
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
			// isNull is true both for a missing errorCode and for JSON null, so either case gives
			// false without throwing.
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
