/*
 * Asks the chat web service to send an invitation to a phone number, carrying the inviter's
 * profile name, and reports the outcome to the UI. SendInviteFriendRequest shows a progress dialog
 * and runs inviteFriend on AsyncTask's thread pool. It then dismisses the dialog and tells the
 * delegate whether it worked. inviteFriend posts the stored session id with both parameters to the
 * chat subdomain on port 8443. A reply counts as success only when errorCode is "0" and
 * returnValue is boolean true. On an invalid-session code the session is renewed through
 * LoginWithChatServer and the request repeated once. Any other outcome returns "ERROR".
 */
package com.util.serverconnections;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.Toast;

import com.AnasWebserviceClient;
import com.As7ab.R;
import com.util.PresistanceStore;
import com.util.SharedPresistanceStore;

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

public class InviteFriendRequest {
	String TAG = this.getClass().getSimpleName();
	Context context;
	private inviteFriendRequestDelegate delegate;
	public void setDelegate(inviteFriendRequestDelegate delegate) {
		this.delegate = delegate;
	}
	/**
	 * Guards the single retry after re-login; nothing in this class resets it, so a reused
	 * instance does not retry again.
	 */
	int tryCounter =0;
	public InviteFriendRequest(Context context) {
		super();
		this.context = context;
	}
	/**
	 * Blocking; call from a background thread. Returns the string form of returnValue ("true") or
	 * "ERROR", never null.
	 */
	public String inviteFriend(String invitedPhoneNumber, String inviterProfileName) {
		Log.i(TAG,  "InviteFriendRequest()");
		JSONObject JSONObj = new JSONObject();
		HttpClient httpClient = new DefaultHttpClient();
		httpClient = AnasWebserviceClient.getHttpsClient(httpClient);

		try {

			PresistanceStore persistenceStore = new PresistanceStore(context);
			SharedPresistanceStore sharedPresistanceStore = new SharedPresistanceStore(context);

			JSONObj.put("sessionId", sharedPresistanceStore.getSessionId());
			JSONObj.put("invitedPhoneNumber", invitedPhoneNumber);
			JSONObj.put("inviterProfileName", inviterProfileName);
			String serverURL = persistenceStore.getChatSubDomain();

			// Body shape:
			// {sendInviteFriendRequestNotification:{"sessionId":...,"invitedPhoneNumber":...,"inviterProfileName":...}}.
			StringEntity se = new StringEntity(String.format("{%s:%s}", "sendInviteFriendRequestNotification", JSONObj));
			String ServerLink = "https://" + serverURL + ":8443/ChatWebservice/";
			Log.i("Link", ServerLink);
			HttpPost request = new HttpPost(ServerLink);
			request.setEntity(se);
			// The content type is set on the same entity already attached to the request, so
			// ordering after setEntity still applies.
			se.setContentType("application/json");
			HttpResponse response = httpClient.execute(request);
			StatusLine statusLine = response.getStatusLine();
			if (statusLine.getStatusCode() == HttpStatus.SC_OK) {
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				response.getEntity().writeTo(out);
				out.close();
				String responseString = out.toString();
				Log.i("", responseString);
				JSONObject jsonObj = new JSONObject(responseString);
				String errorCode = jsonObj.get("errorCode").toString();
				if(errorCode.equals("0")){
					// errorCode is already "0" here, so this only adds the check that returnValue
					// is boolean true.
					boolean isOK = processReturn(responseString);
					if(isOK){
						JSONObject obj = new JSONObject(responseString);
						return obj.getString("returnValue");
					}else{
						return "ERROR";
					}					
				}else{
					if(errorCode.equalsIgnoreCase(ServerErrorConstant.invalidSession)){
						LoginWithChatServer logiWithChatServer = new LoginWithChatServer(context);
						// Re-login blocks this thread and runs even when a retry has already been
						// used; a JSONException from it lands in the catch below as "ERROR".
						boolean isLoginSuccess = logiWithChatServer.isLoginSuccess();
						if(isLoginSuccess && tryCounter < 1){
							++ tryCounter;
							return inviteFriend(invitedPhoneNumber, inviterProfileName);
						}else{
							return "ERROR";
						}
					}else{
						return "ERROR";
					}
				}

			} else {
				// Closes the connection.
				response.getEntity().getContent().close();
				// Turns any non-200 status into an IOException so it shares the "ERROR" return.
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
			// Runs on every return path, including after a recursive retry, which shuts down its
			// own client first.
			httpClient.getConnectionManager().shutdown();
		}

	}
	/**
	 * Example: {"errorCode":"0","returnValue":true} gives true;
	 * {"errorCode":"0","returnValue":false} or a missing returnValue gives false.
	 */
	public boolean processReturn(String returnValue) {
		boolean isProcessOK = false;
		try {
			JSONObject jsonObj = new JSONObject(returnValue);
			if(!jsonObj.isNull("errorCode")){
				if(jsonObj.getString("errorCode").equalsIgnoreCase("0")){
					if(jsonObj.getBoolean("returnValue")){
						isProcessOK = true;
						Log.i(TAG, "processReturn errorCode " + jsonObj.getString("errorCode"));
					}
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return isProcessOK;
	}
	public interface inviteFriendRequestDelegate {
		public void PostExecute(boolean success) ;
	}
	/**
	 * Shows an indeterminate dialog on the calling thread, so call from the UI thread; the
	 * delegate used is this instance's, not the worker's.
	 */
	public void SendInviteFriendRequest(final  String contactId , final String userProfileName , final Context activity){
		final InviteFriendRequest inviteFriendRequest = new InviteFriendRequest(activity);
		final ProgressDialog waitServerProgressDialog = ProgressDialog.show(activity, activity.getResources().getString(R.string.please_wait),
				activity.getResources().getString(R.string.please_wait), true);
		
		new AsyncTask<Void, Void, String>() {
					
					protected String doInBackground(Void... params) {
						
						return inviteFriendRequest.inviteFriend(contactId, userProfileName);
						
					};
					
					protected void onPostExecute(String result) {
						if(waitServerProgressDialog != null && waitServerProgressDialog.isShowing()) {
							waitServerProgressDialog.dismiss();
						}
						// Only "ERROR", compared ignoring case, or null counts as failure, which
						// triggers the toast.
						if(result != null && !result.equalsIgnoreCase("ERROR")){
							if(delegate != null){
								delegate.PostExecute(true);
							}
						}else{
							Toast.makeText(activity, activity.getResources().getString(R.string.failed_to_send_invite), Toast.LENGTH_LONG).show();
							if(delegate != null){
								delegate.PostExecute(false);
							}
						}
							
					}
				}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

		
	}
}
