/*
 * Searches public chat groups by name with one JSON POST to the chat web service, and hands the
 * server's returnValue string to a registered delegate. GetPublicGroupRequestByName shows a
 * please-wait dialog and then runs getPublicGroupsByName on the thread-pool executor through a
 * fresh instance built on the same context. Its onPostExecute dismisses the dialog, shows a toast
 * for a failed or empty result, and passes the result to the delegate. The request reads the
 * session id and chat sub-domain from the two stores, and after an invalid-session reply it logs
 * in again and retries once. The literal "ERROR" is the one failure marker shared by both sides.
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

public class GetPublicGroupInformationByGroupName {
	
	
	String TAG = this.getClass().getSimpleName();
	
	Context context;
	private PublicGroupByNameDelegate delegate;
	/**
	 * Caps the re-login retry at one. It lives on the instance, and each background run creates a
	 * new instance, so every request starts at zero.
	 */
	int tryCounter =0 ;
	
	public GetPublicGroupInformationByGroupName(Context context){
		this.context = context;
	}
	
	public void setDelegate(PublicGroupByNameDelegate delegate) {
		this.delegate = delegate;
	}

	/**
	 * Returns returnValue when errorCode is "0" and "ERROR" otherwise. A missing errorCode or
	 * returnValue key throws JSONException, which the handlers below also turn into "ERROR".
	 */
	private String getPublicGroupsByName(int maxRows, String groupName, String lastId){
		Log.i(TAG, "getPublicGroupsInformationByGroupName()");
		String response_value = "ERROR";
		JSONObject data = new JSONObject();

		// A new client is made per call, and the finally block shuts its connection manager down
		// on every exit, including the retry return.
		HttpClient  httpsClient = AnasWebserviceClient.getHttpsClient(new DefaultHttpClient());
		try {
			PresistanceStore ps = new PresistanceStore(context);
			SharedPresistanceStore ss = new SharedPresistanceStore(context);
			data.put("sessionId", ss.getSessionId());
			data.put("maxRows", maxRows);
			data.put("groupName", groupName);
			data.put("lastId", lastId);
						
				String sub_domain = ps.getChatSubDomain();
				// Wraps the parameters under the operation name as key, giving a body like
				// {getPublicGroupsInformationByGroupName:{"maxRows":20,"groupName":"abc",...}},
				// encoded as UTF-8.
				StringEntity se = new StringEntity(String.format("{%s:%s}", "getPublicGroupsInformationByGroupName", data),"UTF-8");
				String link = "https://" + sub_domain + ":8443/ChatWebservice/";
				Log.i("Link", link);
				HttpPost httppost = new HttpPost(link);
				httppost.setEntity(se);
				// The entity object is already attached to the request, so setting its content
				// type afterwards still applies.
				se.setContentType("application/json");
				HttpResponse response = httpsClient.execute(httppost); 
				StatusLine statusLine = response.getStatusLine();
				if(statusLine.getStatusCode() == HttpStatus.SC_OK){
					ByteArrayOutputStream out = new ByteArrayOutputStream();
					response.getEntity().writeTo(out);
					out.close();
					String responseString = out.toString();

					Log.i("getPublicGroupsInformationByGroupName", responseString);

					JSONObject json = new JSONObject(responseString);
					// toString accepts a numeric or a string errorCode, so 0 and "0" both pass the
					// next check.
					String errorCodeValue = json.get("errorCode").toString();
					if (errorCodeValue.equals("0")) {

						// processReturn repeats the errorCode test, so on this branch it is true
						// and the result becomes the returnValue field.
						if (processReturn(responseString)) {
							response_value = new JSONObject(responseString).getString("returnValue");
						}						
					}
					else{
						if (errorCodeValue.equalsIgnoreCase(ServerErrorConstant.invalidSession)) {
							LoginWithChatServer loginWithChatServer = new LoginWithChatServer(context);

							// At most one retry: tryCounter goes from 0 to 1 before the recursive
							// call, so a second invalid-session reply falls through to "ERROR".
							// The nested call has its own client, and this call's finally still
							// runs after it returns.
							if (loginWithChatServer.isLoginSuccess() && tryCounter < 1 ) {
								tryCounter +=1;
								return getPublicGroupsByName(maxRows, groupName, lastId);
							}
						}
						response_value = "ERROR";
					}
				} else{
					//Closes the connection.
					response.getEntity().getContent().close();
					// Routes any non-200 status into the IOException handler, so it also ends as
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
	 * True only when errorCode is present, not JSON null, and equals "0" ignoring case. Unparsable
	 * input is logged and gives false.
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

	public void GetPublicGroupRequestByName(final int maxRows, final String groupName, final String lastId){

		
		// Shows an indeterminate please-wait dialog, so this must be called on the UI thread with
		// a context that can show a dialog.
		final ProgressDialog waitServerProgressDialog = ProgressDialog.show(context,
				context.getResources().getString(R.string.please_wait),
				context.getResources().getString(R.string.please_wait), true);

		AsyncTask<Void, Void, String> asyncTask = new AsyncTask<Void, Void, String>() {

			@Override
			protected String doInBackground(Void... params) {
				// The network work runs on a fresh instance, so its tryCounter is zero, while the
				// delegate read later is this instance's.
				return new GetPublicGroupInformationByGroupName(context).getPublicGroupsByName(maxRows, groupName, lastId);
			}

			@Override
			protected void onPostExecute(String result) {

				// The dialog is dismissed before any toast, whatever the outcome.
				if(waitServerProgressDialog != null && waitServerProgressDialog.isShowing() )
					waitServerProgressDialog.dismiss();

				// An empty returnValue gets the no-result toast, "ERROR" gets the failure toast,
				// and any other string passes silently. The delegate is called in all three cases,
				// so it must check for "ERROR" itself.
				if(!result.equalsIgnoreCase("ERROR"))
				{					
					if (result.equalsIgnoreCase("")) {
					    Toast.makeText(context, context.getResources().getString(R.string.no_public_group_found), Toast.LENGTH_SHORT).show();
					}
				} else {
					Toast.makeText(context, context.getResources().getString(R.string.failed_to_search_public_group),
							Toast.LENGTH_SHORT).show();
				}
				
				if (delegate != null) {
					delegate.PostExecute(result);
				}
			}
		};
		asyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}
	

	/**
	 * Called on the UI thread with the returnValue string, an empty string or "ERROR".
	 */
	public interface PublicGroupByNameDelegate {
		void PostExecute(String result);
	}

}
