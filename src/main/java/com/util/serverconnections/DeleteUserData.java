/*
 * Asks the chat web service to delete the logged-in user's data and reports the result through
 * DeleteUserDataDelegate. DeleteData shows a wait dialog, runs deleteUserData on a pooled
 * background thread and passes true or false to the delegate on the UI thread. deleteUserData
 * sends only the stored session id and repeats itself once after a re-login on an invalid session.
 * Every failure becomes "ERROR".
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
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONException;
import org.json.JSONObject;

public class DeleteUserData {

	public interface DeleteUserDataDelegate {
		/**
		 * Implement this to receive the result of a post operation.
		 * 
		 * @param result
		 *            true, if delete user data returned with out error.
		 */
		void PostExecute(boolean result);
	}

	private DeleteUserDataDelegate delegate;

	Context context;
	String TAG = this.getClass().getSimpleName();

	public DeleteUserData(Context con) {
		this.context = con;
	}

	public void setDelegate(DeleteUserDataDelegate callback) {
		this.delegate = callback;
	}


	/**
	 * One retry budget for the whole instance: DeleteData runs the request on this object, and
	 * nothing resets the counter.
	 */
	int tryCounter = 0;
	/**
	 * Blocking, so call it off the main thread. It returns returnValue as text when errorCode is 0
	 * and returnValue is true. Otherwise it returns "ERROR", including when errorCode is missing
	 * or the HTTP status is not 200.
	 */
	public String deleteUserData() {
		JSONObject reqVal = new JSONObject();
		HttpClient hclient = AnasWebserviceClient.getHttpsClient(new DefaultHttpClient());
		try {
			PresistanceStore mData = new PresistanceStore(this.context);
			SharedPresistanceStore session = new SharedPresistanceStore(this.context);

			reqVal.put("sessionId", session.getSessionId());

			String chatSubDomain = mData.getChatSubDomain();
			StringEntity entity = new StringEntity(String.format("{%s:%s}", "deleteUserData", reqVal));
			String Link = "https" + "://" + chatSubDomain + ":8443/ChatWebservice/";
			Log.i("Link", Link);
			HttpPost httppost = new HttpPost(Link);
			httppost.setEntity(entity);
			entity.setContentType("application/json");

			HttpResponse response = hclient.execute(httppost);
			StatusLine statusLine = response.getStatusLine();
			if (statusLine.getStatusCode() == HttpStatus.SC_OK) {
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				response.getEntity().writeTo(out);
				out.close();
				String responseString = out.toString();
				Log.i("processNotifications", responseString);
				JSONObject jsonresult = new JSONObject(responseString);
				String errorCode = jsonresult.get("errorCode").toString();

				if (!errorCode.equals("0")) {
					// Re-login once and retry when the session has expired
					if(errorCode.equalsIgnoreCase(ServerErrorConstant.invalidSession)) {
						// The recursive call resends only after a successful login and while the
						// counter is still 0. It reads the session id from storage again.
						boolean result = new LoginWithChatServer(this.context).isLoginSuccess();
						if(result && tryCounter < 1) {
							tryCounter++;
							return deleteUserData();
						}

					}
					return "ERROR";
				}
				if (processReturn(responseString)) {
					return new JSONObject(responseString).getString("returnValue");
				}
				return "ERROR";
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
			// Each call, a recursive retry included, shuts down the client it built.
			hclient.getConnectionManager().shutdown();
		}
	}

	/**
	 * True only for errorCode "0" with a returnValue read as boolean true. Any JSON error gives
	 * false.
	 */
	public boolean processReturn(String response) {
		try {
			JSONObject responsejson = new JSONObject(response);
			if (!responsejson.isNull("errorCode") && responsejson.getString("errorCode").equalsIgnoreCase("0")) {
				if (responsejson.getBoolean("returnValue")) {
					Log.i(TAG, "processReturn errorCode " + responsejson.getString("errorCode"));
					return true;
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * Must be called on the UI thread. The dialog uses the constructor's context, and the result
	 * is not reported if no delegate is set.
	 */
	public void DeleteData() {

		final ProgressDialog waitServerProgressDialog = ProgressDialog.show(context, context.getResources().getString(R.string.please_wait),
				context.getResources().getString(R.string.please_wait), true);

		new AsyncTask<Void, Void, String>() {
			@Override
			protected String doInBackground(Void... params) {
				String result = null;

				result = deleteUserData();

				return result;
			}

			@Override
			protected void onPostExecute(String result) {

				if (waitServerProgressDialog != null && waitServerProgressDialog.isShowing()) {
					waitServerProgressDialog.dismiss();
				}

				// Any result text other than "ERROR" is reported as success.
				if (result != null && !result.equalsIgnoreCase("ERROR")) {
					if (delegate != null)
						delegate.PostExecute(true);
				} else {
					if (delegate != null)
						delegate.PostExecute(false);
				}
			}

		}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

	}

}
