/*
 * Reports the user's online status to the chat web service, either for one contact or for a group.
 * setOnlineStatus builds a JSON body from the stored session id, the status, the activity and
 * chatroom flags, and a contactNumber or groupId key. It wraps that body under setOnlineStatus or
 * setOnlineStatusForGroup and posts it over HTTPS to port 8443 of the stored chat subdomain. It
 * returns "1" on success and "ERROR" otherwise, and re-logs in and retries once on an invalid
 * session. SendSetOnlineStatus runs it on the AsyncTask thread pool and discards the result.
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

public class SetOnlineStatus {

	Context context;
	String TAG = getClass().getSimpleName();
	/**
	 * Retry count shared with the recursive call. It is never reset, so an instance retries at
	 * most once.
	 */
	int tryCounter = 0;

	public SetOnlineStatus(Context context) {
		super();
		this.context = context;
	}

	/**
	 * isForGroup selects both the id key and the method name. For example, true gives
	 * {setOnlineStatusForGroup:{...,"groupId":"g1",...}}, with contactNumber holding the group id.
	 */
	public String setOnlineStatus(String onlineStatus, boolean isActivity,
			String contactNumber, boolean isInsideChatroom, boolean isForGroup) {
		Log.i(TAG, "AddGroupContact ()");
		JSONObject jsonParam = new JSONObject();
		DefaultHttpClient client = new DefaultHttpClient();
		HttpClient httpClient = AnasWebserviceClient.getHttpsClient(client);
		try {
			PresistanceStore pStore = new PresistanceStore(context);

			jsonParam.put("sessionId", new SharedPresistanceStore(context).getSessionId());
			jsonParam.put("onlineStatus", onlineStatus);
			jsonParam.put("isActivity", isActivity);
			if (isForGroup)
				jsonParam.put("groupId", contactNumber);
			else
				jsonParam.put("contactNumber", contactNumber);

			jsonParam.put("isInsideChatroom", isInsideChatroom);

			String chatSubDomain = pStore.getChatSubDomain();
			StringEntity strEntityjsonParam;

			if (isForGroup)
				strEntityjsonParam = new StringEntity(
						String.format("{%s:%s}", "setOnlineStatusForGroup",
								jsonParam));
			else
				strEntityjsonParam = new StringEntity(String.format(
						"{%s:%s}", "setOnlineStatus", jsonParam));

			String Link = "https://" + chatSubDomain
					+ ":8443/ChatWebservice/";
			Log.i("Link", Link);

			HttpPost httpPost = new HttpPost(Link);
			httpPost.setEntity(strEntityjsonParam);

			strEntityjsonParam.setContentType("application/json");

			HttpResponse httpResponse = httpClient.execute(httpPost);

			StatusLine loginResponseStatus = httpResponse.getStatusLine();

			// A non-200 status is turned into an IOException and returned as "ERROR".
			if (loginResponseStatus.getStatusCode() != 200) { // 200 = HTTP_STATUS_OK
				httpResponse.getEntity().getContent().close();
				throw new IOException(loginResponseStatus.getReasonPhrase());
			}

			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			httpResponse.getEntity().writeTo(baos);
			baos.close();

			String result = baos.toString();
			Log.i("setOnLineStatus", result.toString());
			JSONObject jsonResult = new JSONObject(result);
			String errorCode = jsonResult.get("errorCode").toString();

			if (!errorCode.equals("0")) {
				if (errorCode
						.equalsIgnoreCase(ServerErrorConstant.invalidSession)) {
					if (new LoginWithChatServer(context).isLoginSuccess()
							&& tryCounter < 1) {
						tryCounter++;
						// The retry passes the same arguments, so it repeats the same group or
						// contact choice.
						return setOnlineStatus(onlineStatus, isActivity,
								contactNumber, isInsideChatroom, isForGroup);
					}
				}
				return "ERROR";
			} else {

				// Success is reported as "1", not "success" as in the call classes.
				if (processReturn(result)) {

					return "1";

				} else {
					return "ERROR";
				}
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
			// Shuts down both the client returned by getHttpsClient and the DefaultHttpClient it
			// was built from.
			httpClient.getConnectionManager().shutdown();
			client.getConnectionManager().shutdown();
		}
	}

	public boolean processReturn(String result) {
		boolean returnValue = false;

		try {
			JSONObject jsonResult = new JSONObject(result);
			if (!jsonResult.isNull("errorCode")) {
				if (jsonResult.getString("errorCode").equalsIgnoreCase("0")) {
					Log.i(TAG,
							"processReturn errorCode "
									+ jsonResult.getString("errorCode"));
					returnValue = true;
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return returnValue;
	}

	public void SendSetOnlineStatus(final String onlineStatus,
			final boolean isActivity, final String contactNumber,
			final boolean isInsideChatroom, final boolean isForGroup) {
		// The task builds its own SetOnlineStatus from this instance's context, so each request
		// starts with a fresh retry count. onPostExecute is empty, so callers get no success or
		// failure signal.
		new AsyncTask<Void, Void, String>() {

			@Override
			protected String doInBackground(Void... params) {
				return new SetOnlineStatus(context).setOnlineStatus(onlineStatus,
						isActivity, contactNumber, isInsideChatroom,
						isForGroup);
			}

			@Override
			protected void onPostExecute(String result) {
			}
		}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

}
