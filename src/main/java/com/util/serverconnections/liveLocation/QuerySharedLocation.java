/*
 * Queries a shared live location by its access key and passes the server's returnValue text, or
 * "ERROR", to a delegate. querySharedLocation runs query on the thread-pool executor without a
 * progress dialog, and onPostExecute forwards the result on the UI thread. query posts the stored
 * registration id with the key. It treats a non-200 status, a network or JSON failure, or a
 * nonzero errorCode as "ERROR". After an invalid-session code it logs in again and retries once
 * per instance; success needs only errorCode "0".
 */
package com.util.serverconnections.liveLocation;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.AnasWebserviceClient;
import com.util.PresistanceStore;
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

public class QuerySharedLocation {

	Context context;
	String TAG = getClass().getSimpleName();
	/**
	 * Counts retries for the life of the instance; nothing resets it, so at most one retry happens
	 * after an invalid session.
	 */
	int tryCounter = 0;
	
	public interface CallBackDelegate {
		/**
		 * Receives either the query result text or "ERROR", so check for "ERROR" before using the
		 * value.
		 */
		void PostExecute(String value);
	}

	private CallBackDelegate delegate;

	public void setDelegate(CallBackDelegate delegate) {
		this.delegate = delegate;
	}

	public QuerySharedLocation(Context cnt) {

		context = cnt;
	}

	/**
	 * Blocks on the HTTP call and returns returnValue text or "ERROR".
	 */
	private String query(String liveLocationSubdomain, String key) {

		JSONObject param = new JSONObject();
		HttpClient httpClient = AnasWebserviceClient.getHttpsClient(new DefaultHttpClient());

		try {

			PresistanceStore presistanceStore = new PresistanceStore(context);

			String authenticationHash = presistanceStore
					.getFCMRegisterationID();
			param.put("registrationId",
					authenticationHash);

			param.put("sharedAccessKey", key);

			// Example body: {querySharedLocation:{"registrationId":…,"sharedAccessKey":"abc"}}.
			StringEntity entity = new StringEntity(String.format("{%s:%s}",
					"querySharedLocation", param));

			// Port 8443 and the service path are fixed; only the host varies.
			String registerLink = "https://" + liveLocationSubdomain + ":8443/SharedLocationWebservice/";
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
				// A missing errorCode throws JSONException and yields "ERROR"; toString lets 0 and
				// "0" match alike.
				String errorCode = (jsonRootObject.get("errorCode").toString());
				
				if (!errorCode.equals("0")) {
					
					if (errorCode
							.equalsIgnoreCase(ServerErrorConstant.invalidSession)) {

						// The request is repeated with the same key only after a successful login
						// when no retry has happened yet; otherwise the result is "ERROR".
						LoginWithChatServer loginWithChatServer = new LoginWithChatServer(
								context);

						// Retry once after logging in again
						if (loginWithChatServer.isLoginSuccess()
								&& tryCounter < 1) {
							tryCounter++;

							return query(liveLocationSubdomain, key);

						} else {
							return "ERROR";
						}
					}

					return "ERROR";

				}

				boolean result = processReturn(responseString);

				if (result) {

					// getString coerces the value, so a nested object or a number arrives at the
					// delegate as its JSON text.
					String returnValue = jsonRootObject
							.getString("returnValue");
					return returnValue;

				} else
					return "ERROR";
			} else {
				// Closes the connection.
				response.getEntity().getContent().close();
				// Turns a non-200 status into an IOException, which the catch below maps to
				// "ERROR".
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
			// Each call, including a retry, has its own client, which this shuts down.
			httpClient.getConnectionManager().shutdown();
		}
	}

	/**
	 * True when errorCode is present, non-null and "0" ignoring case; the content of returnValue
	 * is not inspected.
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

	public void querySharedLocation(final String liveLocationSubdomain,
			final String key) {

		// No progress dialog here, so nothing covers the screen while the query runs.
		new AsyncTask<String, String, String>() {

			@Override
			protected String doInBackground(String... params) {
				String result = query(liveLocationSubdomain, key);
				return result;
			}

			@Override
			protected void onPostExecute(String result) {
				// Both branches forward result unchanged, including null or "ERROR".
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
