/*
 * Asks the chat web service to delete the user's data and reports the outcome through
 * CallBackDelegate. It identifies the user by the stored phone number and chat password instead of
 * a session id. DeleteData shows a wait dialog, runs deleteUserData2 on a pooled background thread
 * and passes true or false to the delegate on the UI thread. No session is involved, so there is
 * no re-login and no retry, and any non-zero error code fails at once.
 */
package com.util.serverconnections;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.AnasWebserviceClient;
import com.As7ab.R;
import com.util.PresistanceStore;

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

public class DeleteUserData2 {

	public interface CallBackDelegate {
		/**
		 * Implement this to receive the result of a post operation.
		 * 
		 */
		void PostExecute(boolean result);
	}

	private CallBackDelegate delegate;

	Context context;
	String TAG = this.getClass().getSimpleName();

	public DeleteUserData2(Context con) {
		this.context = con;
	}

	public void setDelegate(CallBackDelegate callback) {
		this.delegate = callback;
	}

	int tryCounter = 0;
	ProgressDialog waitServerProgressDialog = null;

	/**
	 * Blocking call. It returns returnValue as text only when errorCode is 0 and returnValue reads
	 * as true. A non-200 status, a network error or a reply without errorCode all end as "ERROR".
	 */
	private String deleteUserData2() {
		JSONObject reqVal = new JSONObject();
		HttpClient hclient = AnasWebserviceClient.getHttpsClient(new DefaultHttpClient());
		try {
			PresistanceStore mData = new PresistanceStore(this.context);

			reqVal.put("username", mData.getInternationalPhoneNumber());
			reqVal.put("password", mData.getChatPassword());

			String chatSubDomain = mData.getChatSubDomain();
			// As in the session-based requests, the operation name is the single outer key of the
			// body.
			StringEntity entity = new StringEntity(String.format("{%s:%s}", "deleteUserData2", reqVal));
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

				// Every server error, an invalid-session code included, fails immediately, since
				// this request carries credentials rather than a session id.
				if (!errorCode.equals("0")) {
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
			hclient.getConnectionManager().shutdown();
		}
	}

	/**
	 * True only for errorCode "0" plus a returnValue read as boolean true. Parse errors give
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
	 * Must be called on the UI thread. The dialog shown here is dismissed in onPostExecute before
	 * the delegate, if any, is called.
	 */
	public void DeleteData() {

		final ProgressDialog waitServerProgressDialog = ProgressDialog.show(context, context.getResources().getString(R.string.please_wait),
				context.getResources().getString(R.string.please_wait), true);

		new AsyncTask<Void, Void, String>() {
			@Override
			protected String doInBackground(Void... params) {
				String result = null;

				result = deleteUserData2();

				return result;
			}

			@Override
			protected void onPostExecute(String result) {

				if (waitServerProgressDialog != null && waitServerProgressDialog.isShowing()) {
					waitServerProgressDialog.dismiss();
				}

				// Any result text other than "ERROR" counts as success, and an unset delegate
				// means the outcome is not reported.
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
