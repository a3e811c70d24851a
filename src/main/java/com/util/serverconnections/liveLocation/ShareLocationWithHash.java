/*
 * Asks the chat server for a location-sharing value tied to the current chat session and passes
 * the server's returnValue, or "ERROR", to a delegate. It takes no arguments: shareWithHash reads
 * the session id, the session hash and the chat host from the two persistence stores and posts
 * them to the chat webservice. shareLocationWithHash shows a "connecting" dialog, runs
 * shareWithHash on the thread-pool executor and closes the dialog when it ends. An invalid-session
 * code triggers a new login and one recursive retry per instance, which reads the stored values
 * again.
 */
package com.util.serverconnections.liveLocation;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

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

public class ShareLocationWithHash {

	Context context;
	String TAG = getClass().getSimpleName();
	/**
	 * Never reset, so only the first invalid-session error on this instance is retried.
	 */
	int tryCounter = 0;

	public interface CallBackDelegate {
		/**
		 * Called on the UI thread with the returnValue text or "ERROR".
		 */
		void PostExecute(String returnKey);
	}
	
	private CallBackDelegate delegate;
	
	public void setDelegate(CallBackDelegate delegate) {
		this.delegate = delegate;
	}
	

	public ShareLocationWithHash(Context cnt) {

		context = cnt;
	}

	/**
	 * Blocks on the HTTP call. Every input comes from the stores, and the result is returnValue
	 * text or "ERROR".
	 */
	private String shareWithHash() {

		JSONObject param = new JSONObject();
		HttpClient httpClient = AnasWebserviceClient.getHttpsClient(new DefaultHttpClient());

		try {

			PresistanceStore presistanceStore = new PresistanceStore(context);

			SharedPresistanceStore sharedPresistanceStore = new SharedPresistanceStore(
					context);

			// Read on every call, so a retry after a new login sends whatever the stores hold at
			// that moment.
			param.put("sessionId", sharedPresistanceStore.getSessionId());

			param.put("sessionHash", presistanceStore.getAuthenticationHash());
			String subDomain = presistanceStore.getChatSubDomain();
			
			StringEntity entity = new StringEntity(String.format("{%s:%s}",
					"shareLocationWithHash", param));

			// The host is the stored chat subdomain, not a parameter; port 8443 and the
			// ChatWebservice path are fixed.
			String registerLink = "https://" + subDomain + ":8443/ChatWebservice/";
			Log.i("Link", registerLink);
			HttpPost httpPost = new HttpPost(registerLink);

			httpPost.setEntity(entity);
			entity.setContentType("application/json");

			HttpResponse response = httpClient.execute(httpPost);
			StatusLine statusLine = response.getStatusLine();
			if (statusLine.getStatusCode() == HttpStatus.SC_OK) {
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				response.getEntity().writeTo(out);
				out.close();
				String responseString = out.toString();

				Log.i("processNotifications", responseString);

				JSONObject jsonRootObject = new JSONObject(responseString);
				// A missing errorCode throws JSONException and becomes "ERROR".
				String errorCode = (jsonRootObject.get("errorCode").toString());
				
				if (!errorCode.equals("0")) {
					
					if (errorCode
							.equalsIgnoreCase(ServerErrorConstant.invalidSession)) {

						// The request is repeated only after a successful login with no earlier
						// retry; otherwise the result is "ERROR".
						LoginWithChatServer loginWithChatServer = new LoginWithChatServer(
								context);

						// Retry once after logging in again
						if (loginWithChatServer.isLoginSuccess()
								&& tryCounter < 1) {
							tryCounter++;

							return shareWithHash();

						} else {
							return "ERROR";
						}
					}

					return "ERROR";

				}

				boolean result = processReturn(responseString);

				if (result) {

					// getString returns text even when returnValue is not a JSON string; a missing
					// key gives "ERROR" through the catch.
					String returnValue = jsonRootObject
							.getString("returnValue");
					return returnValue;

				} else
					return "ERROR";
			} else {
				// Closes the connection.
				response.getEntity().getContent().close();
				// A non-200 status leaves through the IOException catch as "ERROR".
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
			// This request's client is shut down on every exit.
			httpClient.getConnectionManager().shutdown();
		}
	}

	/**
	 * True when errorCode is present, non-null and "0" ignoring case; returnValue is not checked.
	 */
	public boolean processReturn(String jsonData) {

		boolean resultStatus = false;

		try {
			JSONObject jsonRootObject = new JSONObject(jsonData);

			if (!jsonRootObject.isNull("errorCode")
					&& jsonRootObject.getString("errorCode")
							.equalsIgnoreCase("0")) {

				Log.i(TAG, "processReturn errorCode "
							+ jsonRootObject.getString("errorCode"));
					resultStatus = true;
				
			}

		} catch (JSONException e) {
			e.printStackTrace();
		}

		return resultStatus;

	}

	public void shareLocationWithHash() {

		// Shown before the task starts and dismissed in onPostExecute on both success and failure.
		final ProgressDialog pd = new ProgressDialog(context);
		pd.setMessage(context.getApplicationContext().getResources()
				.getString(R.string.connecting));
		pd.show();

		new AsyncTask<String, String, String>() {

			@Override
			protected String doInBackground(String... params) {
				String result = shareWithHash();
				return result;
			}

			@Override
			protected void onPostExecute(String result) {
				if (pd != null) {
					if (pd.isShowing())
						pd.dismiss();
				}
				
				// Both branches pass result as is, so the delegate must check for "ERROR".
				if (result == null || result.equalsIgnoreCase("ERROR")) {
					if (delegate != null) {
						delegate.PostExecute(result);
					}

				} else {
					if (delegate != null) {
						delegate.PostExecute(result);
					}

				}
			}
		}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

}
