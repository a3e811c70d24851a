/*
 * Retrieves the current user's email address from the chat service and delivers it as text to a
 * delegate. getEmailAddress shows a blocking progress dialog and runs getEmail on a thread-pool
 * AsyncTask. getEmail posts the session id to the stored sub-domain and retries once after an
 * invalid-session reply. It returns the returnValue text or "ERROR", and the delegate receives
 * that string unchanged.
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

public class GetUserEmail {
	String TAG = this.getClass().getSimpleName();
	/**
	 * Never reset, so only the first invalid-session reply on this instance leads to a retry.
	 */
	int tryCounter = 0;
	Context context;
	/**
	 * No code in this class changes it, so getEmailAddress returns false.
	 */
	private boolean updateResult = false;

	public GetUserEmail(Context context) {
		this.context = context;
	}

	public interface PinDelegate {
		public void PostExecute(String response);
	}

	private PinDelegate delegate;

	public void setDelegate(PinDelegate dlg) {
		delegate = dlg;
	}

	/**
	 * Gives the returnValue as text when the status is 200 and errorCode is "0". A missing
	 * returnValue, a non-200 status, an I/O or JSON failure, or an unhandled error code all give
	 * "ERROR".
	 */
	private String getEmail() {
		JSONObject userJson = new JSONObject();
		HttpClient httpClient = AnasWebserviceClient
				.getHttpsClient(new DefaultHttpClient());

		try {
			PresistanceStore presistanceStore = new PresistanceStore(context);
			SharedPresistanceStore sharedPresistanceStore = new SharedPresistanceStore(
					context);
			userJson.put("sessionId", sharedPresistanceStore.getSessionId());
			String subDomain = presistanceStore.getChatSubDomain();
			StringEntity requestEntity = new StringEntity(String.format(
					"{%s:%s}", "getUserEmail", userJson));
			String targetServerLink = "https://" + subDomain
					+ ":8443/ChatWebservice/";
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
				String errorCode = new JSONObject(responseString)
						.get("errorCode").toString();

				if (errorCode.equals("0")) {
					if (processReturn(responseString))
						return (new JSONObject(responseString)
								.getString("returnValue"));
					else
						return "ERROR";
				} else if (errorCode
						.equalsIgnoreCase(ServerErrorConstant.invalidSession)) {
					// Session expired: log in again and retry once
					LoginWithChatServer loginWithChatServer = new LoginWithChatServer(
							context);
					// When the login check fails or the retry is spent, execution drops to the
					// final "ERROR" return.
					if (loginWithChatServer.isLoginSuccess()
							&& tryCounter < 1) {
						tryCounter++;
						return getEmail();
					}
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
		} catch (JSONException e1) {
			e1.printStackTrace();
			return "ERROR";
		} finally {
			httpClient.getConnectionManager().shutdown();
		}
		return "ERROR";
	}

	/**
	 * Checks only errorCode, so here returnValue may be of any type or absent.
	 */
	public boolean processReturn(String response) {
		JSONObject jsonObject;
		boolean success = false;
		try {
			jsonObject = new JSONObject(response);
			if (!jsonObject.isNull("errorCode")
					&& jsonObject.getString("errorCode").equalsIgnoreCase("0")) {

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
	 * Call on the main thread. It shows a dialog and returns at once, before the request ends, and
	 * the email or "ERROR" reaches only the delegate; without a delegate the result is discarded.
	 */
	public boolean getEmailAddress() {
		final ProgressDialog pd = ProgressDialog.show(context, context.getResources().getString(R.string.please_wait),  context.getResources().getString(R.string.please_wait), true);
		new AsyncTask<Void, Void, String>() {

			@Override
			protected String doInBackground(Void... params) {
				return getEmail();
			}

			protected void onPostExecute(String result) {
				if (pd != null && pd.isShowing()) {
					pd.dismiss();
				}
				// Both branches pass the same string, so the delegate must compare it with "ERROR"
				// itself.
				if (result == null || result.equalsIgnoreCase("ERROR")) {
					if (delegate != null)
						delegate.PostExecute(result);
				} else {
					if (delegate != null)
						delegate.PostExecute(result);
				}
			}

		}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		return updateResult;
	}
}
