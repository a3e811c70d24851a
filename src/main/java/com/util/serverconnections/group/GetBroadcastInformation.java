/*
 * Fetches broadcast details from the chat server, for a single id or for a list of ids. Both
 * requests post the stored session id to the chat subdomain as a JSON body keyed by the operation
 * name, then read errorCode from the reply. An invalid-session code leads to one re-login and a
 * recursive retry, limited by the shared tryCounter. The two methods report failure in different
 * ways, so callers must check the type or content of the result rather than assume success.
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
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GetBroadcastInformation {
	String TAG = this.getClass().getSimpleName();
	Context context ;
	/**
	 * Both request methods share this counter, and it is never reset. After either method has used
	 * its one retry, later invalid-session replies on this instance are returned without a retry.
	 */
	int tryCounter = 0;
	
	public GetBroadcastInformation(Context context){
		this.context = context;
	}
	
	/**
	 * Returns the whole response text when errorCode is "0", the server's error code string for
	 * any other code, or "ERROR" when the request, the status or the parsing fails. A caller must
	 * tell these three results apart.
	 */
	public String getInformation(String broadcastId){
		 Log.i(TAG,"getBroadcastInformation()");
		 JSONObject jsonData = new JSONObject();  
		 HttpClient httpclient = AnasWebserviceClient
				.getHttpsClient(new DefaultHttpClient());
		try {
			PresistanceStore appData = new PresistanceStore(context);
		    jsonData.put("sessionId", 
		    			new SharedPresistanceStore(context).getSessionId());
		    jsonData.put("broadcastId", broadcastId);
			 String chatSubDomain = appData.getChatSubDomain();
			 StringEntity se = new StringEntity(
			     String.format("{%s:%s}","getBroadcastInformation",jsonData));
		     String Link = "https://"+chatSubDomain+":8443/ChatWebservice/";
			 Log.i("Link", Link);
			 HttpPost httppost = new HttpPost(Link);
			 httppost.setEntity(se);
			 se.setContentType("application/json");
			 HttpResponse response = httpclient.execute(httppost);
			 StatusLine statusLine = response.getStatusLine();
			 if (statusLine.getStatusCode() == HttpStatus.SC_OK) {
				 ByteArrayOutputStream out = new ByteArrayOutputStream();
				 response.getEntity().writeTo(out);
				 out.close();
				 String responseString = out.toString();
				 Log.i("processNotifications", responseString);
				 JSONObject jsonResult = new JSONObject(responseString);
				 // A reply without errorCode throws JSONException here and ends in "ERROR".
				 // toString makes a numeric 0 compare equal to "0".
				 String resultCode = jsonResult.get("errorCode").toString();
				 if(resultCode.equals("0")==false){
					if (resultCode.equalsIgnoreCase(ServerErrorConstant.invalidSession)){
						LoginWithChatServer checkSessin = new LoginWithChatServer(context);
						if(checkSessin.isLoginSuccess() && tryCounter<1){
							tryCounter ++ ;
							return getInformation(broadcastId);
						}
					}
					// Also reached when the re-login fails or the retry is already spent.
					return resultCode;
				 }
				 else{ 
					return responseString;
				 }
			 }
			 else{
				 //Closes the connection.
				 response.getEntity().getContent().close();
				 // Caught below, which turns a non-200 status into "ERROR".
				 throw new IOException(statusLine.getReasonPhrase());
			 }
		 } catch (ClientProtocolException e) {
			 e.printStackTrace();
		 } 
		 catch (IOException e) {
			 e.printStackTrace();
		 } 
		 catch (JSONException e) {
			 e.printStackTrace();
		 }
		 finally {
			 httpclient.getConnectionManager().shutdown();
		 }
		 return "ERROR";
	}
	
	/**
	 * Returns the reply's returnValue on success, the error code as a String on a server error, or
	 * null on any caught exception. An empty list still sends a request, with an empty
	 * broadcastIds array.
	 */
	public Object getBroadcastsInformation(ArrayList<String> broadcastIds){
		 Log.i(TAG,"getBroadcastsInformation()");
		 JSONObject jsonData = new JSONObject();  
		 HttpClient httpclient = AnasWebserviceClient
				.getHttpsClient(new DefaultHttpClient());
		try {
			PresistanceStore appData = new PresistanceStore(context);
		    jsonData.put("sessionId", new SharedPresistanceStore(context).getSessionId());
		    JSONArray jsonArray = new JSONArray();
		    // Ids go into the JSON array in list order. A null list throws NullPointerException,
		    // which none of these catch blocks handle.
		    for(String broadcastId : broadcastIds)
		    	jsonArray.put(broadcastId);
		    jsonData.put("broadcastIds", jsonArray);
			 String chatSubDomain = appData.getChatSubDomain();
			 StringEntity se = new StringEntity(
			     String.format("{%s:%s}","getBroadcastsInformation",jsonData));
		     String Link = "https://"+chatSubDomain+":8443/ChatWebservice/";
			 Log.i("Link", Link);
			 HttpPost httppost = new HttpPost(Link);
			 httppost.setEntity(se);
			 se.setContentType("application/json");
			 HttpResponse response = httpclient.execute(httppost);
			 StatusLine statusLine = response.getStatusLine();
			 if (statusLine.getStatusCode() == HttpStatus.SC_OK) {
				 ByteArrayOutputStream out = new ByteArrayOutputStream();
				 response.getEntity().writeTo(out);
				 out.close();
				 String responseString = out.toString();
				 Log.i("processNotifications", responseString);
				 JSONObject jsonResult = new JSONObject(responseString);
				 String resultCode = jsonResult.get("errorCode").toString();
				 if(resultCode.equals("0")==false){
					if (resultCode.equalsIgnoreCase(ServerErrorConstant.invalidSession)){
						LoginWithChatServer checkSessin = new LoginWithChatServer(context);
						if(checkSessin.isLoginSuccess() && tryCounter < 1){
							tryCounter ++;
							return getBroadcastsInformation(broadcastIds);
						}
					}
					return resultCode;
				 }
				 else{ 
					// The type of returnValue follows whatever the server sends, which is why the
					// method returns Object.
					return jsonResult.get("returnValue");
				 }
			 }
			 else{
				 //Closes the connection.
				 response.getEntity().getContent().close();
				 throw new IOException(statusLine.getReasonPhrase());
			 }
		 } catch (ClientProtocolException e) {
			 e.printStackTrace();
		 } 
		 catch (IOException e) {
			 e.printStackTrace();
		 } 
		 catch (JSONException e) {
			 e.printStackTrace();
		 }
		 finally {
			 // Shuts down this call's client on every path, including after a nested retry has
			 // finished.
			 httpclient.getConnectionManager().shutdown();
		 }
		 return null;
	}
	
	/**
	 * Returns true when errorCode is present and equals "0", ignoring case. It returns false for
	 * any other code, for a null or missing errorCode, and for text that is not a JSON object.
	 */
	public boolean processReturn(String jsonString){
		 try{
			 JSONObject jsonObject = new JSONObject(jsonString);
			 if (!jsonObject.isNull("errorCode")){
				 if(jsonObject.getString("errorCode").equalsIgnoreCase("0")){
					 Log.i(TAG,"processReturn errorCode "+jsonObject.getString("errorCode"));
					 return true;
				 }
			 }
		 } catch (JSONException e) {
			 e.printStackTrace();
		 }
		 return false;
	}
	
}
