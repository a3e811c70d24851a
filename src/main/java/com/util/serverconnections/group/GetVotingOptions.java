/*
 * Fetches the options of one voting by id from the chat web service and passes the full response
 * JSON, or "ERROR", to a delegate. getVotingGroup runs getData on the thread-pool executor through
 * a fresh instance built from the given context. onPostExecute forwards the result to the delegate
 * of the calling instance on the UI thread. The request carries the stored session id and the
 * voting id. An invalid-session reply leads to one re-login and retry.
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

public class GetVotingOptions {
	String TAG = this.getClass().getSimpleName();
	private GetVotingOptionsDelegate delegate;
	/**
	 * Allows a single re-login retry per instance. The fresh instance made for each background run
	 * starts it at zero.
	 */
	int tryCounter =0 ;
	Context context;


	public GetVotingOptions(Context context){
		this.context = context;
	}

	public void setDelegate(GetVotingOptionsDelegate delegate) {
		this.delegate = delegate;
	}


	/**
	 * Returns the raw response text on errorCode "0" and "ERROR" for any server error, non-200
	 * status, network failure or malformed JSON. It blocks the calling thread.
	 */
	public String getData(long votingId){
		String response_value = "ERROR";
		JSONObject data = new JSONObject();

		// Each call makes its own client, which the finally block shuts down even when the retry
		// returns early.
		HttpClient  httpsClient = AnasWebserviceClient.getHttpsClient(new DefaultHttpClient());
		try {
			PresistanceStore ps = new PresistanceStore(context);
			SharedPresistanceStore ss = new SharedPresistanceStore(context);

			data.put("sessionId", ss.getSessionId());
			data.put("votingId", votingId);
			
			String sub_domain = ps.getChatSubDomain();
			// Sends a body like {getVotingOptions:{"sessionId":"s","votingId":7}}.
			StringEntity se = new StringEntity(String.format("{%s:%s}", "getVotingOptions", data));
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

				Log.i("makeVoipCall", responseString);

				JSONObject json = new JSONObject(responseString);
				// Works whether errorCode arrives as a number or a string. If the key is absent,
				// the call throws and the result is "ERROR".
				String errorCodeValue = json.get("errorCode").toString();
				if (errorCodeValue.equals("0")) {

					// Always true after the equality check above, so the whole response string is
					// the result.
					if (processReturn(responseString)) {
						json = new JSONObject(responseString);
						response_value = responseString;
					}						
				}
				else{
					if (errorCodeValue.equalsIgnoreCase(ServerErrorConstant.invalidSession)) {
						LoginWithChatServer loginWithChatServer = new LoginWithChatServer(
								context);

						// One retry at most, taken only if the new login succeeded. tryCounter
						// moves 0 to 1 before recursing.
						if (loginWithChatServer.isLoginSuccess() && tryCounter < 1) {
							tryCounter +=1;
							return getData(votingId);
						}
					}
					response_value = "ERROR";
				}
			} else{
				//Closes the connection.
				response.getEntity().getContent().close();
				// Converts a non-200 status into an IOException, which the handler below turns
				// into "ERROR".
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
			// Runs on every exit path, including the recursive return.
			httpsClient.getConnectionManager().shutdown();
		}
		return response_value;
	}


	/**
	 * True only when errorCode is present, non-null and equal to "0" ignoring case. Otherwise it
	 * returns false, including when parsing fails.
	 */
	public boolean processReturn(String jsonString){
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
	 * Must be called on the UI thread. activity only builds the worker, and the delegate comes
	 * from this instance.
	 */
	public void getVotingGroup(final Context activity , final long votingId){

		AsyncTask<Void, Void, String> asyncTask = new AsyncTask<Void, Void, String>() {

			@Override
			protected String doInBackground(Void... params) {
				// A new instance keeps each request's retry counter at zero.
				return new GetVotingOptions(activity).getData(votingId);
			}

			@Override
			protected void onPostExecute(String result) {

				// The delegate gets the result in either branch, so it must check for "ERROR"
				// itself.
				if(result == null || result.equalsIgnoreCase("ERROR"))
				{					
					if (delegate != null)
					{
						delegate.PostExecute(result);
					}
				}
				else
				{
					if (delegate != null)
					{
						delegate.PostExecute(result);
					}
				}
			}
		};
		asyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}
	
	
	

	/**
	 * Called on the UI thread with "ERROR" or the full options response.
	 */
	public interface GetVotingOptionsDelegate {
		void PostExecute(String result);
	}

}
