/*
 * Sends a contact sync request to the chat web service and returns the raw reply. SendSyncRequest
 * posts {sync:{...}} over HTTPS with the stored session id, the added and deleted contact arrays,
 * the stored server contact directory version and a record limit. It returns the response body
 * unchanged for the caller to parse. Unlike the other requests here, it does no errorCode check
 * and no re-login.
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
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SyncRequest {
Context context;
	
	public SyncRequest(Context context)
	{
		this.context=context;
	}
	/**
	 * Returns the body text on HTTP 200 and null when building the JSON fails. A protocol or I/O
	 * failure, including a non-200 status, returns "ERROR", because those catches fall through to
	 * the final return.
	 */
	public String SendSyncRequest(JSONArray addedContacts,JSONArray deletedContacts, String maxNumberOfRecords){
		
		PresistanceStore pStore=new PresistanceStore(context);
		SharedPresistanceStore sharedPresistanceStore=new SharedPresistanceStore(context);
		JSONObject jsonParam = new JSONObject();
		DefaultHttpClient client = new DefaultHttpClient();
		HttpClient httpClient = AnasWebserviceClient.getHttpsClient(client);
		try {

			String sessionId =sharedPresistanceStore.getSessionId();
			// String.valueOf makes the version a JSON string, whatever type the store returns.
			String serverDirectoryVersion = String
					.valueOf(pStore.getServerDirectoryVersion());

			jsonParam.put("sessionId", sessionId);
			jsonParam.put("addedContacts", addedContacts);
			jsonParam.put("deletedContacts", deletedContacts);
			jsonParam.put("serverContactDirectoryVersion", serverDirectoryVersion);
			// The limit is passed through as given, as a string.
			jsonParam.put("maxNumberOfRecordsToSend", maxNumberOfRecords);	

			String chatSubDomain = pStore.getChatSubDomain().toString();
			StringEntity strEntityjsonParam = new StringEntity(String.format(
					"{%s:%s}", "sync", jsonParam.toString()));

			String Link = "https://" + chatSubDomain
					+ ":8443/ChatWebservice/";
			Log.i("Link", Link);

			HttpPost httpPost = new HttpPost(Link);
			httpPost.setEntity(strEntityjsonParam);
			strEntityjsonParam.setContentType("application/json");

			HttpResponse httpResponse = httpClient.execute(httpPost);

			StatusLine loginResponseStatus = httpResponse.getStatusLine();

			// The IOException thrown here is caught below and leads to the "ERROR" return.
			if (loginResponseStatus.getStatusCode() != 200) { // 200 = HTTP_STATUS_OK
				httpResponse.getEntity().getContent().close();
				throw new IOException(loginResponseStatus.getReasonPhrase());
			}

			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			httpResponse.getEntity().writeTo(baos);
			baos.close();

			String result = baos.toString();
			
			return result;

		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
			return null;
		} finally {
			// The body is already read into memory before this runs, so shutting down the
			// connection does not affect the returned result.
			httpClient.getConnectionManager().shutdown();
		}

		return "ERROR";
	
}
}
