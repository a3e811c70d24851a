/*
 * Cancels a shared live location on a location server off the UI thread and reports the outcome as
 * a boolean to a registered delegate. cancelSharedLocation can show a blocking progress dialog,
 * then runs cancelLiveLocation on the thread-pool executor. cancelLiveLocation posts the stored
 * registration id and the access key, and turns every failure into the string "ERROR". An
 * invalid-session error code leads to a fresh login and one recursive retry, counted by
 * tryCounter. onPostExecute maps the result string to true or false for the delegate, which is
 * read only then, so it can be set any time before the request finishes.
 */
package com.util.serverconnections.liveLocation;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.AnasWebserviceClient;
import com.As7ab.R;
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

public class CancelSharedLocation {

	/**
	 * cancelSharedLocation returns this field right after starting the task, before the server has
	 * answered, so the real outcome arrives only through the delegate.
	 */
	private boolean updateResult = false;
	Context context;
	String TAG = getClass().getSimpleName();
	/**
	 * Counts retries after a new login. Nothing resets it, so an instance retries after an invalid
	 * session at most once over all its calls.
	 */
	int tryCounter = 0;

	/**
	 * Called on the UI thread: true when the server confirmed the cancel, false on any error.
	 */
	public interface CallBackDelegate {
		void PostExecute(boolean success);
	}

	private CallBackDelegate delegate;

	public void setDelegate(CallBackDelegate delegate) {
		this.delegate = delegate;
	}

	public CancelSharedLocation(Context cnt) {

		context = cnt;
	}

	/**
	 * Blocks on the HTTP call, so it must run off the UI thread. On success it returns the
	 * returnValue text, which is "true" because processReturn demands a true boolean; otherwise it
	 * returns "ERROR".
	 */
	private String cancelLiveLocation(String liveLocationSubdomain,
			String key) {

		JSONObject param = new JSONObject();
		HttpClient httpClient = AnasWebserviceClient.getHttpsClient(new DefaultHttpClient());

		try {

			PresistanceStore presistanceStore = new PresistanceStore(context);
			String authenticationHash = presistanceStore
					.getFCMRegisterationID();
			param.put("registrationId",
					authenticationHash);

			param.put("sharedAccessKey", key);

			// Nests param under the operation name as the format string writes it, e.g.
			// {cancelSharedLocation:{"registrationId":"…","sharedAccessKey":"k1"}}.
			StringEntity entity = new StringEntity(String.format("{%s:%s}",
					"cancelSharedLocation", param));

			// The host comes from the caller; port 8443 and the service path are fixed.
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
				// get throws JSONException when errorCode is absent, which becomes "ERROR" below.
				// toString lets a numeric 0 and a string "0" compare alike.
				String errorCode = (jsonRootObject.get("errorCode").toString());
				
				if (!errorCode.equals("0")) {
					
					if (errorCode
							.equalsIgnoreCase(ServerErrorConstant.invalidSession)) {

						// The request is repeated only when the new login succeeded and no retry
						// has happened yet, otherwise "ERROR". The nested call builds its own
						// client, so the finally below does not cut it off.
						LoginWithChatServer loginWithChatServer = new LoginWithChatServer(
								context);

						// Retry once after logging in again
						if (loginWithChatServer.isLoginSuccess()
								&& tryCounter < 1) {
							tryCounter++;

							return cancelLiveLocation(liveLocationSubdomain, key);

						} else {
							return "ERROR";
						}

					}

					return "ERROR";

				}

				// Parses the body again and also requires returnValue to be boolean true; a false
				// or non-boolean returnValue yields "ERROR".
				boolean result = processReturn(responseString);

				if (result) {

					String returnValue = jsonRootObject
							.getString("returnValue");
					return returnValue;

				} else
					return "ERROR";
			} else {
				// Closes the connection.
				response.getEntity().getContent().close();
				// Sends any non-200 status into the IOException catch, so it ends as "ERROR" like
				// a network failure.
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
			// Runs on every exit, including after a nested retry has returned.
			httpClient.getConnectionManager().shutdown();
		}
	}

	/**
	 * True only when errorCode is present, non-null, equal to "0" ignoring case, and returnValue
	 * is boolean true; malformed JSON gives false.
	 */
	public boolean processReturn(String jsonData) {

		boolean resultStatus = false;

		try {
			JSONObject jsonRootObject = new JSONObject(jsonData);

			if (!jsonRootObject.isNull("errorCode")
					&& jsonRootObject.getString("errorCode")
							.equalsIgnoreCase("0")) {
				boolean returnValue = jsonRootObject
						.getBoolean("returnValue");

				if (returnValue) {
					resultStatus = true;
					Log.i(TAG, "processReturn errorCode "
							+ jsonRootObject.getString("errorCode"));
				}

			}

		} catch (JSONException e) {
			e.printStackTrace();
		}

		return resultStatus;

	}

	 /**
	  * With wait true, an indeterminate dialog with please_wait as title and message is shown, so
	  * context must be able to host a dialog.
	  */
	 public boolean cancelSharedLocation(final String liveLocationSubdomain,
	 final String key, boolean wait) {
		 
		final ProgressDialog waitServerProgressDialogF;
		if(wait)
		{
		 waitServerProgressDialogF = ProgressDialog
		 .show(context,
		 context.getResources().getString(R.string.please_wait),
		 context.getResources().getString(R.string.please_wait), true);
		}
		else
		{
		 waitServerProgressDialogF = null;
		}
		
		new AsyncTask<Void, Void, String>() {
			
			@Override
			protected String doInBackground(Void... params) {
				String result = cancelLiveLocation(liveLocationSubdomain, key);
				return result;
			}

			@Override
			protected void onPostExecute(String result) {
				 // The dialog is null when wait was false.
				 if ( waitServerProgressDialogF != null ) {
					 if (waitServerProgressDialogF.isShowing())
					 waitServerProgressDialogF.dismiss();
					 }
				// cancelLiveLocation never returns null, but null is treated like "ERROR".
				if (result == null || result.equalsIgnoreCase("ERROR")) {
					if (delegate != null) {
						delegate.PostExecute(false);
					}

				} else {
					if (delegate != null) {
						delegate.PostExecute(true);
					}
				}
			}
		}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

		// Returned before the background work finishes.
		return updateResult;
	}
}
