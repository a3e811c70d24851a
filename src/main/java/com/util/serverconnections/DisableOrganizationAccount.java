/*
 * Marks the current user inactive on the organization's web-admin service and reports the outcome
 * as a boolean to a caller-supplied delegate. SendDisableOrganizationAccount shows a progress
 * dialog and runs exit on a thread-pool AsyncTask. exit builds the request from the stored session
 * id and sub-domain, posts it, and turns every outcome into either the reply's error code or the
 * string "ERROR". onPostExecute then maps "ERROR" to false and anything else to true.
 */
package com.util.serverconnections;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.AnasWebserviceClient;
import com.As7ab.R;
import com.util.PresistanceStore;
import com.util.SharedPresistanceStore;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONException;
import org.json.JSONObject;

public class DisableOrganizationAccount {
	
	String TAG = this.getClass().getSimpleName();
	/**
	 * Counts session-renewal retries for this instance and is never reset, so only the first
	 * invalid-session reply seen by an instance leads to a retry.
	 */
	int tryCounter = 0;
	Context context;
	public DisableOrganizationAccount(Context context) {
		this.context = context;
	}
	
	
	public interface CallBackDelegate {
		public void PostExecute(boolean response);
	}

	private CallBackDelegate delegate;

	public void setDelegate(CallBackDelegate dlg) {
		delegate = dlg;
	}

	/**
	 * Returns "0" only when the server answers 200 with errorCode 0 and a returnValue that reads
	 * as true. Every other path gives "ERROR", including an error code that is neither 0 nor the
	 * invalid-session one.
	 */
	private String exit(String phone, String gcmId) {
		JSONObject userJson = new JSONObject();
		HttpClient httpClient = AnasWebserviceClient
				.getHttpsClient(new DefaultHttpClient());

		try {
			PresistanceStore presistanceStore = new PresistanceStore(context);
			SharedPresistanceStore sharedPresistanceStore = new SharedPresistanceStore(
					context);
			userJson.put("sessionId", sharedPresistanceStore.getSessionId());
			userJson.put("registrationCode", phone);
			userJson.put("partnerId", gcmId);
			userJson.put("isActive", false);
			String subDomain = presistanceStore.getChatSubDomain();
			// The body wraps the user object under the operation name, for example
			// {updateUserState:{"sessionId":"s1",...}}, with the operation key left unquoted.
			StringEntity requestEntity = new StringEntity(String.format(
					"{%s:%s}", "updateUserState", userJson));
			String targetServerLink = "https://" + subDomain
					+ ":8443/WebAdminWebservice/";
			Log.i("Link", targetServerLink);
			HttpPost httpPost = new HttpPost(targetServerLink);

			httpPost.setEntity(requestEntity);
			requestEntity.setContentType("application/json");

			HttpResponse response = httpClient.execute(httpPost);
			StatusLine statusLine = response.getStatusLine();
			if (statusLine.getStatusCode() == 200) {
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				response.getEntity().writeTo(out);
				out.close();
				String responseString = out.toString();
				Log.i("processNotifications", responseString);
				// toString makes a numeric 0 and a string "0" compare equal below; a reply without
				// errorCode throws JSONException, which ends as "ERROR".
				String errorCode = new JSONObject(responseString)
						.get("errorCode").toString();

				if (errorCode.equals("0")) {
					if (processReturn(responseString))
						return (new JSONObject(responseString)
								.getString("errorCode"));
					else
						return "ERROR";
				} else if (errorCode
						.equalsIgnoreCase(ServerErrorConstant.invalidSession)) {
					// Session expired: log in again and retry once
					LoginWithChatServer loginWithChatServer = new LoginWithChatServer(
							context);
					// The retry builds its own HTTP client, while this one stays open until its
					// finally block runs after the nested call returns.
					if (loginWithChatServer.isLoginSuccess()
							&& tryCounter < 1) {
						tryCounter++;
						return exit(phone, gcmId);
					}
				}

			} else {
				// Closes the content before the IOException sends the non-200 status to the
				// "ERROR" handler.
				response.getEntity().getContent().close();
				throw new IOException(statusLine.getReasonPhrase());
			}
		} catch (ClientProtocolException e) {
			e.printStackTrace();
			return "ERROR";
		} catch (IOException e) {
			e.printStackTrace();
			return "ERROR";
		} catch (JSONException e1) {
			e1.printStackTrace();
			return "ERROR";
		} finally {
			httpClient.getConnectionManager().shutdown();
		}
		return "ERROR";
	}

	/**
	 * A missing or non-boolean returnValue, or an unparsable body, is caught here and gives false.
	 */
	public boolean processReturn(String response) {
		JSONObject jsonObject;
		boolean success = false;
		try {
			jsonObject = new JSONObject(response);
			if (!jsonObject.isNull("errorCode")
					&& jsonObject.getString("errorCode").equalsIgnoreCase("0")
					&& jsonObject.getBoolean("returnValue")) {

				Log.i(TAG, "processReturn errorCode "
						+ jsonObject.getString("errorCode"));
				success = true;
			}

		} catch (JSONException e) {
			e.printStackTrace();
		}
		return success;
	}
	/**
	 * Call this on the main thread and only after setDelegate, because onPostExecute calls the
	 * delegate without a null check.
	 */
	public void SendDisableOrganizationAccount(final String phone, final String gcmId) {
		final ProgressDialog pd = new ProgressDialog(context);
		pd.setMessage(context.getApplicationContext().getResources()
				.getString(R.string.exit_organization));
		pd.show();
		new AsyncTask<Void, Void, String>() {

			@Override
			protected String doInBackground(Void... params) {
				return exit(phone, gcmId);
			}

			protected void onPostExecute(String result) {
				boolean success = true;
				Log.i("Verify Ping", result);
				if (pd != null && pd.isShowing()) {
					pd.dismiss();
				}
				if (result == null || result.equalsIgnoreCase("ERROR"))
					success = false;
				delegate.PostExecute(success);
			}

		}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}
}
