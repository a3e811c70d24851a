/*
 * Removes a contact from a group on the chat server and reports success as a boolean, either
 * directly or through a background task that shows a progress dialog and notifies a delegate. The
 * direct path builds a JSON request from the stored session id, the group and the contact, posts
 * it to the chat subdomain, and reads the reply's errorCode. An invalid-session reply leads to one
 * re-login and retry, counted in tryCounter.
 */
package com.util.serverconnections.group;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.Toast;

import com.AnasWebserviceClient;
import com.As7ab.R;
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

public class DeletePublicGroupNotification{
	String TAG = this.getClass().getSimpleName();
	Context context ;
	/**
	 * Counts re-login retries and is never reset, so one instance retries at most once across all
	 * of its calls.
	 */
	int tryCounter = 0;
	
	/**
	 * Optional listener that gets the outcome in onPostExecute; when it is null, no callback
	 * happens.
	 */
	private DeletePublicGroupNotificationDelegate delegate;
	
	public void setDelegate(DeletePublicGroupNotificationDelegate delegate) {
		this.delegate = delegate;
	}
	
	public DeletePublicGroupNotification(Context context){
		this.context = context;
	}

	public boolean sendDeletePublicGroupNotification(String groupId, String contact){
		 Log.i(TAG,"confirmJoinGroupRequest()");
 		 JSONObject jsonData = new JSONObject();  
 		 HttpClient httpclient = AnasWebserviceClient
 				.getHttpsClient(new DefaultHttpClient());
		try {
			PresistanceStore appData = new PresistanceStore(context);
			jsonData.put("sessionId", 
 	    			new SharedPresistanceStore(context).getSessionId());
 			jsonData.put("groupId", groupId);
			jsonData.put("contact", contact);
			 String chatSubDomain = appData.getChatSubDomain();
			 // The body wraps the data object under the operation name. For example, groupId g1
			 // and contact c1 give
			 // {deleteGroupContact:{"sessionId":...,"groupId":"g1","contact":"c1"}}, with key
			 // order left to JSONObject.
			 StringEntity se = new StringEntity(String.format("{%s:%s}","deleteGroupContact",jsonData));
		     String Link = "https://"+chatSubDomain+":8443/ChatWebservice/";
			 Log.i("Link", Link);
 			HttpPost httppost = new HttpPost(Link);
 			httppost.setEntity(se);
 			// Setting the content type after setEntity still takes effect, because the request
 			// holds this same entity object.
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
 				// Any errorCode other than "0" is a failure, and only the invalid-session code
 				// gets a second attempt.
 				if(resultCode.equals("0")==false){
 					if (resultCode.equalsIgnoreCase(ServerErrorConstant.invalidSession)){
						LoginWithChatServer checkSessin = new LoginWithChatServer(context);
						// isLoginSuccess is evaluated before the counter test, so it runs even
						// when the retry is already spent. The recursive call reuses this instance
						// and its counter.
						if(checkSessin.isLoginSuccess() && tryCounter<1){
							tryCounter ++ ;
							return sendDeletePublicGroupNotification(groupId, contact);
						}
					}
					return false;
				}
 				else{ 
 					// errorCode is "0" here, so the result depends on processReturn also finding a
 					// returnValue of true.
 					return processReturn(responseString);
 				}
 			}
 			else{
 				//Closes the connection.
 				response.getEntity().getContent().close();
 				// The IOException thrown here is caught below, so a non-200 status ends in the
 				// final false.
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
 			 // Runs on every path, including after a recursive retry returns, and releases only
 			 // this call's client; each call builds a new one.
 			 httpclient.getConnectionManager().shutdown();
 		 }
		return false;
	}
	
	/**
	 * Returns true only when errorCode is "0" and returnValue is the boolean true. A missing or
	 * non-boolean returnValue throws inside and gives false, and so does text that does not parse.
	 */
	public boolean processReturn(String jsonString){
		 try{
			 JSONObject jsonObject = new JSONObject(jsonString);
			 if (!jsonObject.isNull("errorCode")){
				 if(jsonObject.getString("errorCode").equalsIgnoreCase("0") && jsonObject.getBoolean("returnValue")){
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
	 * Shows the dialog on the calling thread before the task starts. The work itself goes through
	 * DeleteGroupContactRequest, not through sendDeletePublicGroupNotification.
	 */
	public void SendDeletePublicGroupNotification(final Context activity, final String groupId, final String contact){
		final ProgressDialog waitServerProgressDialog = 
				ProgressDialog.show(activity, 
						activity.getResources().getString(R.string.please_wait),
						activity.getResources().getString(R.string.please_wait), true);
		// THREAD_POOL_EXECUTOR lets this task run alongside other AsyncTasks instead of waiting in
		// a queue behind them.
		new AsyncTask<Void, Void, Boolean>(){
			protected Boolean doInBackground(Void... params) {
				DeleteGroupContactRequest deleteGroupContact = new DeleteGroupContactRequest(activity);
				 return  deleteGroupContact.sendDeleteContactToServer(groupId, contact);
			}
			protected void onPostExecute(Boolean result) {
				if (waitServerProgressDialog != null)
					if (waitServerProgressDialog.isShowing())
						waitServerProgressDialog.dismiss();
				// On failure the code shows a toast and still notifies the delegate, passing
				// false.
				if(result==true){
				    if(delegate !=null) delegate.PostExecute(true);
				} 
				else { 
					Toast.makeText(activity, activity.getResources().getString(R.string.failed_to_exit_group), Toast.LENGTH_LONG).show();
				    if(delegate !=null) delegate.PostExecute(false);
				}
			}
		}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);	
	}
	
	public interface DeletePublicGroupNotificationDelegate
	{
		void PostExecute(boolean result);
	}
	
}
