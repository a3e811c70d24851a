/*
 * Loads a page of public groups from the chat server in the background and passes the result
 * string to a delegate on the UI thread. GetPublicGroupRequest starts an AsyncTask whose worker
 * builds a fresh instance and calls getPublicGroups. That method posts the session id, lastId and
 * maxRows, then returns the reply's returnValue as a string, or "ERROR". An invalid-session reply
 * leads to one re-login and retry per instance.
 */
package com.util.serverconnections.group;

import android.content.Context;
import android.os.AsyncTask;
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

public class GetPublicGroupInformation{
	String TAG = this.getClass().getSimpleName();
	Context context ;
	/**
	 * Retry budget for one instance. Each background request uses a new instance, so every request
	 * starts at zero.
	 */
	int tryCounter = 0;
	/**
	 * Receives the result in onPostExecute; when it is null, the result is dropped.
	 */
	private PublicGroupDelegate delegate;
	public void setDelegate(PublicGroupDelegate delegate) {
		this.delegate = delegate;
	}
	
	public GetPublicGroupInformation(Context context){
		this.context = context;
	}
	
	/**
	 * Returns returnValue as a string when errorCode is "0". Every failure, including exceptions,
	 * a non-200 status and server error codes, returns "ERROR", so the server's specific code is
	 * not passed on.
	 */
	private String getPublicGroups(String lastId, int maxRows){
		 Log.i(TAG,"getPublicGroups ()");
		 JSONObject jsonData = new JSONObject();  
		 HttpClient httpclient = AnasWebserviceClient
				.getHttpsClient(new DefaultHttpClient());
		try {
			PresistanceStore appData = new PresistanceStore(context);
		    jsonData.put("sessionId", new SharedPresistanceStore(context).getSessionId());
		    jsonData.put("lastId", lastId);
		    jsonData.put("maxRows", maxRows);
			 String chatSubDomain = appData.getChatSubDomain();
			 StringEntity se = new StringEntity(String.format("{%s:%s}","getPublicGroupsInformation",jsonData));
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
				 Log.i("getPublicGroups", responseString);
				 JSONObject jsonResult = new JSONObject(responseString);
				 String resultCode = jsonResult.get("errorCode").toString();
				 if(resultCode.equals("0")==false){
					if (resultCode.equalsIgnoreCase(ServerErrorConstant.invalidSession)){
						LoginWithChatServer checkSessin = new LoginWithChatServer(context);
						if(checkSessin.isLoginSuccess() && tryCounter< 1){
							tryCounter ++;
							return getPublicGroups(lastId, maxRows);
						}
					}
					return "ERROR";
				 }
				 else{ 
					// processReturn parses the text again and repeats the errorCode check, which
					// has already passed. A missing returnValue throws JSONException and falls
					// through to "ERROR".
					if(processReturn(responseString)){
						return  new JSONObject(responseString).getString("returnValue");
					}
				 }
			 }
			 else{
				 //Closes the connection.
				 response.getEntity().getContent().close();
				 // Caught below, so the method returns "ERROR".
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
	 * Returns true when errorCode is present and equals "0", ignoring case. It returns false
	 * otherwise, including when parsing fails.
	 */
	private boolean processReturn(String jsonString){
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
	
	/**
	 * Returns at once. The delegate is called later on the UI thread with either a returnValue
	 * string or "ERROR".
	 */
	public void GetPublicGroupRequest(final String lastId, final int maxRows) {
	
		new AsyncTask<Void, Void, String>() {
			protected String doInBackground(Void... params) {

				// A new instance that shares this one's context gives each request its own
				// tryCounter. The delegate stays on this outer instance.
				GetPublicGroupInformation getPublicGroupInformationRequest = new GetPublicGroupInformation(GetPublicGroupInformation.this.context);
				return getPublicGroupInformationRequest.getPublicGroups(lastId, maxRows);
				
			}

			// Passes "ERROR" results on as well, so the delegate has to check for that string.
			protected void onPostExecute(String result) {
				if (delegate != null)
				delegate.PostExecute(result);
				
			}
		}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

	}
	
	

	public interface PublicGroupDelegate
	{
		void PostExecute(String result);
	
	}
		
}
