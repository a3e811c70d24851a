/*
 * Fetches group details from the chat server in three forms: the raw reply for one group, the
 * returnValue for several groups, and the returnValue for one group. Each method posts the stored
 * session id and the ids to the chat subdomain as a JSON body keyed by the operation name, checks
 * the HTTP status, then reads errorCode. An invalid-session code leads to one re-login and a
 * recursive retry, governed by tryCounter, which all three methods share. getInformation and
 * getGroupInformation send the same request and differ only in what they return.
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

public class GetGroupInformation {
	String TAG = this.getClass().getSimpleName();
	Context context ;
	/**
	 * One retry budget for the whole instance, never reset. Once any method has used it, later
	 * invalid-session replies just return the code.
	 */
	int tryCounter = 0;
	public GetGroupInformation(Context context){
		this.context = context;
	}
	
	/**
	 * Returns the full response text when errorCode is "0" and the error code string for any other
	 * code. It returns "ERROR" when the request fails, the status is not 200, or the reply does
	 * not parse.
	 */
	public String getInformation(String groupId){
		 Log.i(TAG,"getGroupInformation()");
		 JSONObject jsonData = new JSONObject();  
		 HttpClient httpclient = AnasWebserviceClient
				.getHttpsClient(new DefaultHttpClient());
		try {
			PresistanceStore appData = new PresistanceStore(context);
		    jsonData.put("sessionId", 
		    			new SharedPresistanceStore(context).getSessionId());
		    jsonData.put("groupId", groupId);
			 String chatSubDomain = appData.getChatSubDomain();
			 StringEntity se = new StringEntity(
			     String.format("{%s:%s}","getGroupInformation",jsonData));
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
				 // A missing errorCode throws JSONException and leads to "ERROR". toString lets a
				 // numeric 0 match "0".
				 String resultCode = jsonResult.get("errorCode").toString();
				 if(resultCode.equals("0")==false){
					if (resultCode.equalsIgnoreCase(ServerErrorConstant.invalidSession)){
						LoginWithChatServer checkSessin = new LoginWithChatServer(context);
						// isLoginSuccess runs before the counter test, so it is called on every
						// invalid-session reply, even when no retry follows.
						if(checkSessin.isLoginSuccess() && tryCounter<1){
							tryCounter ++;
							return getInformation(groupId);
						}
					}
					// Reached for errors other than an invalid session, and when the re-login
					// fails or the retry is spent.
					return resultCode;
				 }
				 else{ 
					return responseString;
				 }
			 }
			 else{
				 //Closes the connection.
				 response.getEntity().getContent().close();
				 // Caught below, so a non-200 status ends in the method's default return.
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
			 // Each call creates and shuts down its own client. The outer call's shutdown runs
			 // after any nested retry has finished.
			 httpclient.getConnectionManager().shutdown();
		 }
		 return "ERROR";
	}
	
	/**
	 * Sends all ids in one request. It returns returnValue on success, the error code as a String
	 * on a server error, or null on exceptions, so callers should check the type before casting.
	 */
	public Object getGroupsInformation(ArrayList<String> groupIds){
		 Log.i(TAG,"getGroupInformation()");
		 JSONObject jsonData = new JSONObject();  
		 HttpClient httpclient = AnasWebserviceClient
				.getHttpsClient(new DefaultHttpClient());
		try {
			PresistanceStore appData = new PresistanceStore(context);
		    jsonData.put("sessionId", new SharedPresistanceStore(context).getSessionId());
		    JSONArray jsonArray = new JSONArray();
		    // A null list throws NullPointerException, which the catch blocks do not handle. An
		    // empty list sends an empty groupIds array.
		    for(String groupId : groupIds)
		    	jsonArray.put(groupId);
		    jsonData.put("groupIds", jsonArray);
			 String chatSubDomain = appData.getChatSubDomain();
			 StringEntity se = new StringEntity(
			     String.format("{%s:%s}","getGroupsInformation",jsonData));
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
						if(checkSessin.isLoginSuccess() && tryCounter<1){
							tryCounter++;
							return getGroupsInformation(groupIds);
						}
					}
					return resultCode;
				 }
				 else{ 
					// get throws JSONException when returnValue is absent, which turns a success
					// code into a null result.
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
			 httpclient.getConnectionManager().shutdown();
		 }
		 return null;
	}
	
	/**
	 * Sends the same request as getInformation but returns the parsed returnValue instead of the
	 * raw text, and returns null on exceptions.
	 */
	public Object getGroupInformation(String groupId){
		 Log.i(TAG,"getGroupInformation()");
		 JSONObject jsonData = new JSONObject();  
		 HttpClient httpclient = AnasWebserviceClient
				.getHttpsClient(new DefaultHttpClient());
		try {
			PresistanceStore appData = new PresistanceStore(context);
		    jsonData.put("sessionId", new SharedPresistanceStore(context).getSessionId());
		    jsonData.put("groupId", groupId);
			 String chatSubDomain = appData.getChatSubDomain();
			 StringEntity se = new StringEntity(
			     String.format("{%s:%s}","getGroupInformation",jsonData));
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
						if(checkSessin.isLoginSuccess() && tryCounter<1){
							tryCounter ++;
							// The retry re-enters this method, not getInformation, so the result
							// keeps this method's return shape.
							return getGroupInformation(groupId);
						}
					}
					return resultCode;
				 }
				 else{ 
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
			 httpclient.getConnectionManager().shutdown();
		 }
		 return null;
	}
	
	/**
	 * Returns true only when errorCode is present and equals "0", ignoring case. JSON errors and
	 * any other code give false.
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
