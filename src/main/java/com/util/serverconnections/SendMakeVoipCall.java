/*
 * Asks the chat web service to start a call from caller to callee in a conference room and reduces
 * the reply to success or failure. makeVoipCall blocks while it posts the session id and call
 * fields to the stored chat subdomain. It returns "success" or "ERROR", and on an invalid-session
 * reply it logs in again and retries itself once. SendMakevoipCallequest runs that call on a new
 * instance in the background and reports a boolean to this instance's delegate.
 */
package com.util.serverconnections;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.AnasWebserviceClient;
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

public class SendMakeVoipCall {

	Context context;
	String TAG = this.getClass().getSimpleName();
	/**
	 * Only incremented, never reset, so an instance can retry once over its whole life.
	 */
	int tryCounter = 0;

	private SendMakeVoipCallDelegate delegate;

	/**
	 * PostExecute receives true when the blocking call returned anything other than null or
	 * "ERROR". It runs on the main thread, as AsyncTask's onPostExecute does.
	 */
	public interface SendMakeVoipCallDelegate {
		void PostExecute(boolean status);
	}

	public void setDelegate(SendMakeVoipCallDelegate delegate) {
		this.delegate = delegate;
	}

	public SendMakeVoipCall(Context context) {
		this.context = context;
	}

	/**
	 * Network I/O happens inline, so callers must keep this off the main thread. The only success
	 * value is the fixed string "success".
	 */
	public String makeVoipCall(String conferenceRoomId, String caller, String callee) {
		Log.i(TAG, "makeVoipCall ()");
		String res = null;
		JSONObject req = new JSONObject();
		HttpClient httpclient = AnasWebserviceClient.getHttpsClient(new DefaultHttpClient());

		try {
			PresistanceStore presistance = new PresistanceStore(context);
			SharedPresistanceStore sessionStore = new SharedPresistanceStore(context);
			req.put("sessionId", sessionStore.getSessionId());
			req.put("conferenceRoomId", conferenceRoomId);
			req.put("caller", caller);
			req.put("callee", callee);
			String domain = presistance.getChatSubDomain();

			// Produces e.g. {makeVoipCall:{"sessionId":"s1","caller":"a","callee":"b",...}}; field
			// order follows JSONObject.
			StringEntity reqEntity = new StringEntity(String.format(
					"{%s:%s}", "makeVoipCall", req));
			String link = "https://" + domain + ":8443/ChatWebservice/";
			Log.i("Link", link);

			HttpPost httppost = new HttpPost(link);
			httppost.setEntity(reqEntity);
			reqEntity.setContentType("application/json");
			HttpResponse response = httpclient.execute(httppost);
			StatusLine statusLine = response.getStatusLine();
			if (statusLine.getStatusCode() == 200) {
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				response.getEntity().writeTo(out);
				out.close();
				res = out.toString();

				Log.i("makeVoipCall", res);
				JSONObject obj = new JSONObject(res);
				// A missing errorCode throws JSONException and ends in "ERROR"; toString lets
				// numeric and string zero match alike.
				String errorCode = obj.get("errorCode").toString();
				if (!errorCode.equals(("0"))) {

					// Session expired: log in again and retry once.
					if (errorCode.equalsIgnoreCase(ServerErrorConstant.invalidSession)) {
						LoginWithChatServer login = new LoginWithChatServer(context);
						// A failed re-login ends in "ERROR" at once, with no retry.
						if (login.isLoginSuccess()) {
							if (tryCounter < 1) {
								tryCounter++;
								// The recursive call rereads the session id after the login and
								// shuts down its own client; its result replaces the body.
								res = makeVoipCall(conferenceRoomId, caller, callee);
							}else{
								res = "ERROR";
							}
						}else{
							res = "ERROR";
						}
					}else{
						res = "ERROR";
					}
				}else{
					if(processReturn(res)){
						new JSONObject(res);
						res = "success";
					}else{
						res = "ERROR";
					}
				}

			} else {
				// Closes the connection.
				response.getEntity().getContent().close();
				// The thrown IOException is caught below, turning any non-200 status into "ERROR".
				throw new IOException(statusLine.getReasonPhrase());
			}

		} catch (ClientProtocolException e) {
			e.printStackTrace();
			res = "ERROR";
		} catch (IOException e) {
			e.printStackTrace();
			res = "ERROR";
		} catch (JSONException e) {
			e.printStackTrace();
			res = "ERROR";
		} finally {
			httpclient.getConnectionManager().shutdown();
		}

		return res;

	}

	/**
	 * True only for a JSON object whose errorCode is non-null and "0" ignoring case; a parse
	 * failure is printed and gives false.
	 */
	public boolean processReturn(String res) {
		boolean status = false;
		try {
			JSONObject jsonObj = new JSONObject(res);
			if (!jsonObj.isNull("errorCode")) {
				if (jsonObj.getString("errorCode").equalsIgnoreCase(
						"0")) {

					Log.i(TAG, "processReturn errorCode "
							+ jsonObj.getString("errorCode"));

					status = true;
				}
			}

		} catch (JSONException e) {
			e.printStackTrace();
		}

		return status;

	}

	public void SendMakevoipCallequest(final Context activity,
			final String conferenceRoomId, final String caller, final String callee) {
		AsyncTask<Void, Void, String> task = new AsyncTask<Void, Void, String>() {

			@Override
			protected String doInBackground(Void... params) {
				// A new instance does the work, so each async request gets its own retry
				// allowance.
				String result = new SendMakeVoipCall(activity).makeVoipCall(
						conferenceRoomId, caller, callee);
				return result;
			}

			@Override
			protected void onPostExecute(String result) {

				if (result != null
						&& !result.equalsIgnoreCase("ERROR")) {

					if(delegate != null){
						delegate.PostExecute(true);
					}

				} else {
					if(delegate != null){
						delegate.PostExecute(false);
					}
				}
			}
		};

		task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

}
