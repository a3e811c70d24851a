/*
 * Asks the chat service to start a forgotten-PIN flow for the current session and reports success
 * as a boolean to a delegate. forgotPin shows a blocking progress dialog and runs updatePin on a
 * thread-pool AsyncTask. updatePin posts the session id to the sub-domain taken from the
 * persistence store and retries once after an invalid-session reply. It returns either the
 * returnValue text or "ERROR".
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

public class ForgotUserPin {
	String TAG = this.getClass().getSimpleName();
	/**
	 * Shared by every updatePin call on this instance and never reset, so at most one
	 * invalid-session retry happens per instance.
	 */
	int tryCounter = 0;
	Context context;
	/**
	 * No code in this class assigns it, so it keeps its initial false.
	 */
	private boolean updateResult = false;

	public ForgotUserPin(Context context) {
		this.context = context;
	}

	public interface UpdatePinDelegate {
		public void PostExecute(boolean response);
	}

	private UpdatePinDelegate delegate;

	public void setDelegate(UpdatePinDelegate dlg) {
		delegate = dlg;
	}

	/**
	 * Success needs status 200, errorCode "0" and a returnValue that reads as true, so the
	 * returned text is that value's string form, "true" for a JSON boolean.
	 */
	private String updatePin() {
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
					"{%s:%s}", "forgotPin", userJson));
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
					// If the login check fails or the single retry is already used, control falls
					// through to the final "ERROR" return.
					if (loginWithChatServer.isLoginSuccess()
							&& tryCounter < 1) {
						tryCounter++;
						return updatePin();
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
	 * Gives false on any JSONException, including a missing or non-boolean returnValue.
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
	 * Must run on the main thread, since it shows a dialog and starts an AsyncTask. It returns at
	 * once with updateResult, before the request finishes, so the real outcome reaches callers
	 * only through the delegate.
	 */
	public boolean forgotPin() {
		final ProgressDialog pd = ProgressDialog.show(context, context.getResources().getString(R.string.please_wait),  context.getResources().getString(R.string.please_wait), true);
		new AsyncTask<Void, Void, String>() {

			@Override
			protected String doInBackground(Void... params) {
				return updatePin();
			}

			protected void onPostExecute(String result) {
				if (pd != null && pd.isShowing()) {
					pd.dismiss();
				}
				// Any text other than "ERROR" counts as success; from updatePin, that text exists
				// only after the server confirmed the request.
				if (result == null || result.equalsIgnoreCase("ERROR")) {
					if (delegate != null)
						delegate.PostExecute(false);
				} else {
					if (delegate != null)
						delegate.PostExecute(true);
				}
			}

		}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		return updateResult;
	}
}
