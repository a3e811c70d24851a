/*
 * Fetches a page of a public group's members from the chat web service and delivers the server's
 * returnValue string to a delegate. GetPublicGroupMembersRequest runs getPublicGroupMembers on the
 * thread-pool executor through a fresh instance. Back on the UI thread, it toasts on an empty or
 * failed result and then passes the result on. The request sends the stored session id with the
 * group id, lastId and maxRows. After an invalid-session reply it logs in again and retries once.
 * No progress dialog is shown while the request runs.
 */
package com.util.serverconnections.group;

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

public class GetPublicGroupMembers {
	String TAG = this.getClass().getSimpleName();

	Context context;
	private PublicGroupMembersDelegate delegate;
	/**
	 * Limits the re-login retry to one per instance. Every request builds a new instance, so the
	 * count starts at zero each time.
	 */
	int tryCounter =0 ;

	public GetPublicGroupMembers(Context context){
		this.context = context;
	}

	public void setDelegate(PublicGroupMembersDelegate delegate) {
		this.delegate = delegate;
	}

	/**
	 * Returns returnValue on errorCode "0" and "ERROR" in every other case. The recursive retry
	 * passes groupId, lastId and maxRows in this same order.
	 */
	private String getPublicGroupMembers(String groupId, long lastId, int maxRows){
		Log.i(TAG, "getPublicGroupsInformationByGroupName()");
		String response_value = "ERROR";
		JSONObject data = new JSONObject();

		// A fresh client per call; the finally block always shuts it down.
		HttpClient  httpsClient = AnasWebserviceClient.getHttpsClient(new DefaultHttpClient());
		try {
			PresistanceStore ps = new PresistanceStore(context);
			SharedPresistanceStore ss = new SharedPresistanceStore(context);
			data.put("sessionId", ss.getSessionId());
			data.put("maxRows", maxRows);
			data.put("groupId", groupId);
			data.put("lastId", lastId);

				String sub_domain = ps.getChatSubDomain();
				// Produces a body like
				// {getPublicGroupsMembers:{"groupId":"g1","lastId":0,"maxRows":20,...}}. No
				// charset argument is given here.
				StringEntity se = new StringEntity(String.format("{%s:%s}", "getPublicGroupsMembers", data));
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

					Log.i("GetPublicGroupMembers", responseString);

					JSONObject json = new JSONObject(responseString);
					// A reply without errorCode throws JSONException, so it becomes "ERROR".
					String errorCodeValue = json.get("errorCode").toString();
					if (errorCodeValue.equals("0")) {

						// Always true after the check above, so the result is the returnValue
						// field. A missing returnValue throws and gives "ERROR".
						if (processReturn(responseString)) {
							response_value = new JSONObject(responseString).getString("returnValue");
						}						
					}
					else{
						if (errorCodeValue.equalsIgnoreCase(ServerErrorConstant.invalidSession)) {
							LoginWithChatServer loginWithChatServer = new LoginWithChatServer(context);

							// Retries only if the new login succeeded and no retry was made yet. A
							// second invalid-session reply sets "ERROR".
							if (loginWithChatServer.isLoginSuccess() && tryCounter < 1) {
								tryCounter +=1;
								return getPublicGroupMembers(groupId, lastId, maxRows);
							}
						}
						response_value = "ERROR";
					}
				} else{
					//Closes the connection.
					response.getEntity().getContent().close();
					// Turns a non-200 status into an IOException, which the catch below maps to
					// "ERROR".
					throw new IOException(statusLine.getReasonPhrase());
				}
		} 
		catch (ClientProtocolException e) {
			e.printStackTrace(); 
			response_value = "ERROR";
		} 
		catch (IOException e) {
			e.printStackTrace();
			response_value = "ERROR";
		}
		catch (JSONException e) {
			e.printStackTrace();
			response_value = "ERROR";
		}
		finally {
			httpsClient.getConnectionManager().shutdown();
		}

		return response_value;
	}


	/**
	 * Gives true only for a non-null errorCode equal to "0" ignoring case. A parse failure is
	 * logged and gives false.
	 */
	private boolean processReturn(String jsonString){
		boolean state = false;

		try {
			JSONObject json = new JSONObject(jsonString);
			if (!json.isNull("errorCode")) {
				if (json.getString("errorCode").equalsIgnoreCase("0")) {
					state = true;
					Log.i(TAG, "processReturn errorCode " + json.getString("errorCode"));
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return state;
	}

	/**
	 * Shows no dialog, so the caller sees nothing until a toast appears or the delegate fires.
	 */
	public void GetPublicGroupMembersRequest(final String groupId, final long lastId, final int maxRows){
		AsyncTask<Void, Void, String> asyncTask = new AsyncTask<Void, Void, String>() {

			@Override
			protected String doInBackground(Void... params) {
				// Uses a new instance so the retry counter is fresh. The delegate comes from this
				// outer instance.
				return new GetPublicGroupMembers(context).getPublicGroupMembers(groupId, lastId, maxRows);
			}

			@Override
			protected void onPostExecute(String result) {

				// An empty result reuses the no-public-group-found message. "ERROR" shows the
				// members-failure message.
				if(!result.equalsIgnoreCase("ERROR"))
				{					
					if (result.equalsIgnoreCase("")) {
						Toast.makeText(context, context.getResources().getString(R.string.no_public_group_found), Toast.LENGTH_SHORT).show();
					}
				} else {
					Toast.makeText(context, context.getResources().getString(R.string.failed_to_get_public_group_members),
							Toast.LENGTH_SHORT).show();
				}

				// The delegate receives every outcome, including "ERROR" and the empty string.
				if (delegate != null) {
					delegate.PostExecute(result);
				}
			}
		};
		asyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}


	/**
	 * Receives the raw result on the UI thread.
	 */
	public interface PublicGroupMembersDelegate {
		void PostExecute(String result);
	}
}
