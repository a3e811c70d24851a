/*
 * Submits the user's chosen options for a voting to the chat web service over HTTPS and passes
 * back the server's reply. getData builds {chooseVotingOptions:{sessionId, votingOptionIdList,
 * votingId}}, posts it, and returns the full reply text or "ERROR". choose runs getData on the
 * AsyncTask thread pool and hands the result to the delegate on the main thread. An
 * invalid-session errorCode leads to one re-login and retry, limited by tryCounter.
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
import java.util.ArrayList;

import org.apache.http.HttpEntity;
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

public class ChooseVotingOptions {

	String TAG = getClass().getSimpleName();
	Context context; 
	/**
	 * Limits the re-login retry to one per instance; the instance made by choose starts at 0.
	 */
	int tryCounter = 0;
	
	/**
	 * Read when the background task completes. If it is still null then, the result is not
	 * delivered.
	 */
	private ChooseVotingOptionDelegate delegate;
	public interface ChooseVotingOptionDelegate {
		void PostExecute(String response);
	}
	public ChooseVotingOptions(Context context){
		this.context = context;
	}

	public void setDelegate(ChooseVotingOptionDelegate delegate) { this.delegate = delegate; }
	
	/**
	 * Blocking request. votingOptionIdList must not be null; an empty list sends an empty array.
	 * Returns the reply string when errorCode is "0", otherwise "ERROR".
	 */
	public String getData(ArrayList<Long> votingOptionIdList, long votingId){
		JSONObject simple_object = new JSONObject();
		HttpClient httpClient = AnasWebserviceClient.getHttpsClient(new DefaultHttpClient());
		try {
		
			JSONArray U_JSONArray = new JSONArray();
			
			// Copies the ids in order into a JSON array, e.g. [3, 7] becomes
			// "votingOptionIdList":[3,7].
			for (int i = 0; i < votingOptionIdList.size(); i++) {
					U_JSONArray.put(votingOptionIdList.get(i));
			
			}
			
			PresistanceStore p = new PresistanceStore(context);
			SharedPresistanceStore s=new SharedPresistanceStore(context);
			simple_object.put("sessionId", s.getSessionId());
			simple_object.put("votingOptionIdList", U_JSONArray);
			simple_object.put("votingId", votingId);
			
			String urlStr = p.getChatSubDomain();
			StringEntity requestEntity = null;
			HttpResponse  response = null;
			// Unlike the other requests, this body is encoded explicitly as UTF-8.
			requestEntity = new StringEntity(String.format("{%s:%s}", "chooseVotingOptions",simple_object), "UTF-8");
			
			HttpPost post = new HttpPost("https://"+urlStr+":8443/ChatWebservice/");
			String Link = "https://"+urlStr+":8443/ChatWebservice/";
			Log.i("Link", Link);
			post.setEntity(requestEntity);
			requestEntity.setContentType("application/json");
			
			response = httpClient.execute(post);
			
			StatusLine statusLine = response.getStatusLine();
			if (statusLine.getStatusCode() == 200) {
				HttpEntity entity = response.getEntity();
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				entity.writeTo(out);
				out.close();
				String responseString = out.toString();
				Log.i("makeVoipCall", responseString);
				// get().toString() treats numeric and string zero alike; a missing errorCode
				// throws JSONException and returns "ERROR".
				String errorCode = new JSONObject(responseString).get("errorCode").toString();
				if(!errorCode.equals("0")) {
					if(errorCode.equalsIgnoreCase(ServerErrorConstant.invalidSession)){
						LoginWithChatServer l = new LoginWithChatServer(context);
						if(l.isLoginSuccess()){
							if(tryCounter<1) {
								tryCounter++;
								// Re-sends the same choices once after re-login. The counter is
								// now 1, so a second session error returns "ERROR".
								return getData(votingOptionIdList, votingId);
							}
						}
					}
					return "ERROR";
				}
				// Checks errorCode only; whatever returnValue holds is left for the caller to read
				// from the returned string.
				if(processReturn(responseString)) {
					JSONObject object = new JSONObject(responseString);
					return responseString;
				}
				else { return "ERROR"; }

			} else {
			    // Releases the body, then throws so the IOException catch maps any non-200 status
			    // to "ERROR".
			    response.getEntity().getContent().close();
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
	 * True only when errorCode exists, is not null, and equals "0" ignoring case. Malformed JSON
	 * yields false.
	 */
	public boolean processReturn(String response)
	{
		boolean value = false;
		try {
			JSONObject jResponse = new JSONObject(response);
			if(jResponse.isNull("errorCode") == false && jResponse.getString("errorCode").equalsIgnoreCase("0"))
			{
				Log.i(TAG, "processReturn errorCode " + jResponse.getString("errorCode"));
				value = true;
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return value;
	}
	
	/**
	 * Runs a fresh ChooseVotingOptions built from activity on a background thread, then reports
	 * through this instance's delegate. The list is read in the background, so changing it before
	 * the task runs changes what is sent.
	 */
	public void choose(final Context activity, final ArrayList<Long> votingOptionIdList, final long votingId) {
		new AsyncTask<Void, Void, String>() {
			@Override
			protected String doInBackground(Void... params) {
				return (new ChooseVotingOptions(activity).getData(votingOptionIdList, votingId));
			}

			@Override
			protected void onPostExecute(String response) {
				// Both branches forward the value unchanged, so the delegate gets either the reply
				// JSON or "ERROR".
				if (response == null || response.equalsIgnoreCase("ERROR")) {
					if (delegate != null) {
						delegate.PostExecute(response);
					}
				} else
				{
					if (delegate != null) {
						delegate.PostExecute(response);
					}
				}

			}
		}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
	}

	
}
