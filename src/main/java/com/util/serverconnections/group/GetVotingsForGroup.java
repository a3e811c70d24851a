/*
 * Fetches a group's votings from the chat web service. getData builds a JSON request from the
 * stored session id and the given group id, posts it over HTTPS to the stored chat subdomain, and
 * returns the raw response text or "ERROR". getVotingGroup runs getData on a background thread
 * pool and passes the result to the delegate on the main thread. An invalid-session reply triggers
 * one fresh login and a single retry, tracked by tryCounter.
 */
package com.util.serverconnections.group;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.AnasWebserviceClient;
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

public class GetVotingsForGroup {
	Context context;
	String TAG = getClass().getSimpleName();
	private GetVotingsForGroupDelegate delegate;
	/**
	 * Never reset, so only the first invalid-session reply seen by an instance gets a retry.
	 */
	int tryCounter = 0;

	public GetVotingsForGroup(Context context) {
		super();
		this.context = context;
	}

	public void setDelegate(GetVotingsForGroupDelegate delegate) {
		this.delegate = delegate;
	}

	public interface GetVotingsForGroupDelegate {
		void PostExecute(String result);
	}

	/**
	 * Blocking network call, so it must run off the main thread. Returns the whole body when
	 * errorCode is "0". A non-200 status, an unparsable body, a missing errorCode or any other
	 * error code gives "ERROR".
	 */
	public String getData(String groupId) {
		JSONObject json = new JSONObject();
		StringEntity se;
		HttpPost httpPost;
		DefaultHttpClient httpClient = new DefaultHttpClient();
		HttpClient client = AnasWebserviceClient.getHttpsClient(httpClient);
		HttpResponse httpResponse;
		try {

			PresistanceStore persistance = new PresistanceStore(context);
			SharedPresistanceStore sharedPersistanceStore = new SharedPresistanceStore(
					context);
			json.put("sessionId",
					sharedPersistanceStore.getSessionId());
			json.put("groupId", groupId);

			String domain = persistance.getChatSubDomain();

			// Wraps the fields under the operation name. For groupId "42" the body is shaped like
			// {getVotingsForGroup:{"sessionId":"…","groupId":"42"}}.
			se = new StringEntity(String.format("{%s:%s}", "getVotingsForGroup",
					json));
			String link = "https://" + domain + ":8443/ChatWebservice/";
			Log.i("Link", link);
			httpPost = new HttpPost(link);
			httpPost.setEntity(se);
			se.setContentType("application/json");

			httpResponse = client.execute(httpPost);
			StatusLine statusLine = httpResponse.getStatusLine();

			if (statusLine.getStatusCode() == HttpStatus.SC_OK) {
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				httpResponse.getEntity().writeTo(out);
				out.close();
				String responseString = out.toString();
				Log.i("makeVoipCall", responseString);
				json = new JSONObject(responseString);
				// json.get throws JSONException when errorCode is absent, which lands in the catch
				// below and ends in "ERROR".
				String errorCode = json.get("errorCode").toString();
				if (!errorCode.equals("0")) {
					// Expired session: log in again and retry once
					if (errorCode
							.equalsIgnoreCase(ServerErrorConstant.invalidSession)) {
						boolean isLoginSuccess = new LoginWithChatServer(
								context).isLoginSuccess();
						if (isLoginSuccess && tryCounter < 1) {
							tryCounter++;
							// The retry builds and shuts down its own client. This call's finally
							// still runs once the retry returns.
							return getData(groupId);
						}
					}
					return "ERROR";
				}

				// errorCode is already "0" here, so this check passes and the raw body, not a
				// parsed part of it, is returned.
				if (processReturn(responseString)) {
					json = new JSONObject(responseString);
					return responseString;
				}

			} else {
				// Closes the connection.
				httpResponse.getEntity().getContent().close();
				// Thrown only to reach the IOException catch, which turns a non-200 status into
				// "ERROR".
				throw new IOException(statusLine.getReasonPhrase());
			}

		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		} finally {
			client.getConnectionManager().shutdown();
		}
		return "ERROR";
	}

	/**
	 * True only when errorCode is present and equals "0" ignoring case. Malformed JSON is logged
	 * and gives false.
	 */
	public boolean processReturn(String responseString) {
		boolean isDataSaved = false;
		JSONObject json;
		try {
			json = new JSONObject(responseString);

			if (!json.isNull("errorCode")
					&& (json.getString("errorCode")
							.equalsIgnoreCase("0"))) {
				Log.i(TAG, "processReturn errorCode "
						+ json.getString("errorCode"));

				isDataSaved = true;
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return isDataSaved;
	}

	/**
	 * activity is the context for a fresh GetVotingsForGroup that does the request, so its
	 * tryCounter starts at zero. Only this instance's delegate is used.
	 */
	public void getVotingGroup(Context activity, final String groupId) {
		AsyncTask<Void, Void, String> task = new AsyncTask<Void, Void, String>() {

			@Override
			protected String doInBackground(Void... params) {
				String response = new GetVotingsForGroup(activity)
						.getData(groupId);
				return response;
			}

			@Override
			protected void onPostExecute(String response) {

				// Both branches forward the response, so the delegate also receives "ERROR" and
				// must check for it. The delegate is read at completion, so one set after the task
				// starts is still called.
				if (response != null
						&& !response.equalsIgnoreCase("ERROR")) {

					if (delegate != null)
						delegate.PostExecute(response);
				} else {
					if (delegate != null)
						delegate.PostExecute(response);
				}
			}
		};
		// Runs on the shared thread pool, so several requests may be in flight at once.
		task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

}
