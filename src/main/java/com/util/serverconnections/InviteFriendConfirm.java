/*
 * Sends an invite-confirmation notification for an inviter's phone number to the chat web service
 * and reports the outcome to the UI. SendInviteFriendConfirm shows a progress dialog and runs
 * sendInviteFriendConfirm on a pool thread. When that finishes, it dismisses the dialog and
 * notifies the delegate. sendInviteFriendConfirm accepts a reply only when errorCode is "0" and
 * processReturn sees returnValue true. On an invalid-session code it logs in again through
 * LoginWithChatServer and re-sends once. Every failure path returns the string "ERROR" instead of
 * throwing.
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

public class InviteFriendConfirm {
	String TAG = this.getClass().getSimpleName();
	Context context;
	private InviteFriendConfirmDelegate delegate;
	public void setDelegate(InviteFriendConfirmDelegate delegate) {
		this.delegate = delegate;
	}
	/**
	 * Counts re-sends after a re-login; it is only incremented in this class, so one instance
	 * retries at most once.
	 */
	int tryCounter =0;
	public InviteFriendConfirm(Context context) {
		super();
		this.context = context;
	}
	/**
	 * Does blocking network I/O, so it must run off the main thread; on success it returns
	 * returnValue as a string, for example "true".
	 */
	public String sendInviteFriendConfirm(String inviterPhoneNumber) {
		Log.i(TAG,  "InviteFriendConfirm()");
		JSONObject JSONObj = new JSONObject();
		HttpClient httpClient = new DefaultHttpClient();
		httpClient = AnasWebserviceClient.getHttpsClient(httpClient);

		try {
			PresistanceStore persistenceStore = new PresistanceStore(context);
			SharedPresistanceStore sharedPresistanceStore = new SharedPresistanceStore(context);
			JSONObj.put("sessionId", sharedPresistanceStore.getSessionId());
			JSONObj.put("inviterPhoneNumber", inviterPhoneNumber);
			String serverURL = persistenceStore.getChatSubDomain();

			// Wraps the parameters under the operation name as the only key, e.g.
			// {sendInviteFriendConfirmNotification:{"sessionId":...,"inviterPhoneNumber":...}}.
			StringEntity se = new StringEntity(String.format("{%s:%s}", "sendInviteFriendConfirmNotification", JSONObj));
			String ServerLink = "https://" + serverURL + ":8443/ChatWebservice/";
			Log.i("Link", ServerLink);
			HttpPost request = new HttpPost(ServerLink);
			request.setEntity(se);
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
				// A reply without errorCode makes get throw JSONException, which the catch below
				// turns into "ERROR".
				String errorCode = jsonObj.get("errorCode").toString();
				if(errorCode.equals("0")){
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
						// Performs a full blocking login and may throw JSONException, for instance
						// when Login returned "ERROR". Because it runs before the counter check, a
						// second invalid-session reply still logs in but then returns "ERROR".
						boolean isLoginSuccess = logiWithChatServer.isLoginSuccess();
						if(isLoginSuccess && tryCounter < 1){
							++ tryCounter;
							// The recursive call builds its own client; this call's client is shut
							// down in finally only after it returns.
							return sendInviteFriendConfirm(inviterPhoneNumber);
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
				// A non-200 status joins transport failures on the "ERROR" path.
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
	 * True only if errorCode is present and equals "0" ignoring case, and returnValue is boolean
	 * true. A missing or non-boolean returnValue throws JSONException, which is logged and gives
	 * false.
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
	public interface InviteFriendConfirmDelegate {
		public void PostExecute(boolean success) ;
	}
	/**
	 * Call on the main thread, since the dialog and AsyncTask are created here. The worker is a
	 * new instance, but results go to this instance's delegate.
	 */
	public void SendInviteFriendConfirm(final  String contactId , final Context activity){
		final  InviteFriendConfirm inviteFriendConfirm = new InviteFriendConfirm(activity);
		final ProgressDialog waitServerProgressDialog = ProgressDialog.show(activity, activity.getResources().getString(R.string.please_wait),
				activity.getResources().getString(R.string.please_wait), true);
		
		new AsyncTask<Void, Void, String>() {
			
			protected String doInBackground(Void... params) {
				
				return inviteFriendConfirm.sendInviteFriendConfirm(contactId);
				
			};
			
			protected void onPostExecute(String result) {
				if(waitServerProgressDialog != null && waitServerProgressDialog.isShowing()) {
					waitServerProgressDialog.dismiss();
				}
				// A null result or "ERROR" in any case shows the failure toast even when no
				// delegate is set.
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
