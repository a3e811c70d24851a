/*
 * Asks the web-admin service whether the current session has already voted in a given voting, and
 * passes the reply back to the caller. getData does the blocking HTTPS request and returns the
 * full JSON reply text, or "ERROR". check runs getData on the AsyncTask thread pool and hands the
 * result to the delegate on the main thread. As in the other request classes, an invalid-session
 * errorCode triggers one re-login and retry.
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

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONException;
import org.json.JSONObject;

public class CheckIfVotedBefore {

	String TAG = getClass().getSimpleName();
	Context context;
	/**
	 * One-shot retry guard. The instance that check creates starts again at 0.
	 */
	int tryCounter = 0;

	/**
	 * Receives the result when the background task finishes. The field is read at that time, so it
	 * may be set after check is called but before the task completes; if it is still null, the
	 * result is dropped.
	 */
	private CheckIfVotedBeforeDelegate delegate;
	public interface CheckIfVotedBeforeDelegate {
		void PostExecute(String response);
	}
	public CheckIfVotedBefore(Context context) {
		this.context = context;
		
	}
	public void setDelegate(CheckIfVotedBeforeDelegate delegate) { this.delegate = delegate; }

	/**
	 * Returns the raw reply string whenever errorCode is "0", leaving the caller to parse the vote
	 * state; otherwise it returns "ERROR". It must not run on the main thread.
	 */
	public String getData(long votingId)
	{
		JSONObject simple_object = new JSONObject();
		PresistanceStore p = new PresistanceStore(context);
		HttpClient httpClient = AnasWebserviceClient.getHttpsClient(new DefaultHttpClient());

		try {
			
			SharedPresistanceStore s = new SharedPresistanceStore(context);
			simple_object.put("sessionId", s.getSessionId());
			// votingId goes into the JSON as a number, e.g. "votingId":42.
			simple_object.put("votingId", votingId);
			
			String urlStr = p.getChatSubDomain();
			StringEntity requestEntity = null;
			HttpResponse response = null;
			requestEntity = new StringEntity(String.format("{%s:%s}", "checkIfVotedBefore", simple_object));

			// This request goes to WebAdminWebservice rather than ChatWebservice.
			HttpPost post = new HttpPost("https://" + urlStr + ":8443/WebAdminWebservice/");
			String Link = "https://" + urlStr + ":8443/WebAdminWebservice/";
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
				// A missing errorCode throws JSONException and returns "ERROR"; 0 and "0" are
				// treated alike.
				String errorCode = new JSONObject(responseString).get("errorCode").toString();
				if (!errorCode.equals("0")) {
					if (errorCode.equalsIgnoreCase(ServerErrorConstant.invalidSession)) {
						LoginWithChatServer l = new LoginWithChatServer(context);
						if (l.isLoginSuccess()) {
							if (tryCounter < 1) {
								tryCounter++;
								// Single retry after a successful re-login; a repeated session
								// error falls through to "ERROR".
								return getData(votingId);
							}
						}
					}
					return "ERROR";
				}
				// Only errorCode decides success here; returnValue is not inspected.
				if (processReturn(responseString)) {
					JSONObject object = new JSONObject(responseString);
					return responseString;
				} else {
					return "ERROR";
				}

			} else {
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
	 * Success means errorCode is present, not null, and equal to "0" ignoring case. Parse errors
	 * give false.
	 */
	public boolean processReturn(String response) {
		boolean value = false;
		try {
			JSONObject jResponse = new JSONObject(response);
			if (jResponse.isNull("errorCode") == false && jResponse.getString("errorCode").equalsIgnoreCase("0")) {
				Log.i(TAG, "processReturn errorCode " + jResponse.getString("errorCode"));
				value = true;
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return value;
	}
	
	/**
	 * The background work uses a new CheckIfVotedBefore built from activity, so its tryCounter
	 * starts at 0. The delegate used is this instance's.
	 */
	public void check(final Context activity, final long votingId) {
		new AsyncTask<Void, Void, String>() {
			@Override
			protected String doInBackground(Void... params) {
				return (new CheckIfVotedBefore(activity).getData(votingId));
			}

			@Override
			protected void onPostExecute(String response) {
				// Both branches pass the value on unchanged, so the delegate receives either the
				// JSON text or "ERROR" and has to tell them apart itself.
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
