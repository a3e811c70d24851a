/*
 * Posts a startVoipCall request to the chat web service over HTTPS and reduces the outcome to the
 * string "success" or "ERROR". startVoipCall builds a JSON body from the stored session id, the
 * stored caller number and the given room, callee and call type. It sends the body as
 * {startVoipCall:{...}} to port 8443 on the stored chat subdomain. When the server answers with
 * the invalid-session code, it logs in again and retries once, limited by tryCounter.
 * SendStartvoipCallequest runs the call on the AsyncTask thread pool and passes a boolean to the
 * delegate in onPostExecute.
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

public class SendStartVoipCall {

	Context context;
	private SendStartVoipCallDelegate delegate;
	String TAG = getClass().getSimpleName();
	/**
	 * Counts re-login retries for this instance. Nothing resets it, so an instance retries after
	 * an invalid session at most once over its lifetime, not once per call.
	 */
	int tryCounter = 0;

	public SendStartVoipCall(Context context) {
		super();
		this.context = context;
	}

	/**
	 * Receives the result of SendStartvoipCallequest: false when startVoipCall returned null or
	 * "ERROR", true otherwise.
	 */
	public interface SendStartVoipCallDelegate {
		public void PostExecute(boolean success);
	}

	public void setDelegate(SendStartVoipCallDelegate delegate) {
		this.delegate = delegate;
	}

	/**
	 * Blocks on network I/O. Returns "success" only when the reply is HTTP 200 with errorCode "0".
	 * Every caught exception, non-200 status or other error code yields "ERROR". The sessionId
	 * argument is sent as the conference room id; the request's own sessionId comes from
	 * SharedPresistanceStore.
	 */
	public String startVoipCall(String sessionId, String selectedNumber,int isVideoCall) {
		Log.i(TAG, "startVoipCall ()");
		JSONObject jsonParam = new JSONObject();
		DefaultHttpClient client = new DefaultHttpClient();
		HttpClient httpClient = AnasWebserviceClient.getHttpsClient(client);
		try {
			PresistanceStore pStore = new PresistanceStore(context);

			jsonParam.put("sessionId", new SharedPresistanceStore(context).getSessionId());
			jsonParam.put("conferenceRoomId", sessionId);
			jsonParam.put("caller", pStore.getInternationalPhoneNumber());
			jsonParam.put("callee", selectedNumber);
			// The int is sent unchanged as a JSON number under callType.
			jsonParam.put("callType", (isVideoCall));

			String chatSubDomain = pStore.getChatSubDomain();

			// String.format puts the method name in unquoted, for example
			// {startVoipCall:{"callee":"123",...}}, so the body is not strict JSON.
			StringEntity strEntityjsonParam = new StringEntity(
					String.format("{%s:%s}", "startVoipCall", jsonParam));

			String Link = "https://" + chatSubDomain
					+ ":8443/ChatWebservice/";
			Log.i("Link", Link);

			HttpPost httpPost = new HttpPost(Link);
			httpPost.setEntity(strEntityjsonParam);

			// This still applies to the request because httpPost holds this same entity object.
			strEntityjsonParam.setContentType("application/json");

			HttpResponse httpResponse = httpClient.execute(httpPost);

			StatusLine loginResponseStatus = httpResponse.getStatusLine();

			// A non-200 status closes the body stream and throws an IOException, which the catch
			// below turns into "ERROR".
			if (loginResponseStatus.getStatusCode() != 200) { // 200 = HTTP_STATUS_OK
				httpResponse.getEntity().getContent().close();
				throw new IOException(loginResponseStatus.getReasonPhrase());
			}

			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			httpResponse.getEntity().writeTo(baos);
			baos.close();

			String result = baos.toString();
			Log.i("startVoipCall", result.toString());
			JSONObject jsonResult = new JSONObject(result);
			// get throws JSONException when errorCode is missing, which also ends in "ERROR".
			// toString lets a numeric 0 match "0".
			String errorCode = jsonResult.get("errorCode").toString();

			if (!errorCode.equals("0")) {
				if (errorCode
						.equalsIgnoreCase(ServerErrorConstant.invalidSession)) {
					// isLoginSuccess is called before tryCounter is checked. The recursive call
					// runs on this same instance, so it sees tryCounter at 1, and a second
					// invalid-session reply returns "ERROR" instead of looping.
					if (new LoginWithChatServer(context).isLoginSuccess()
							&& tryCounter < 1) {
						tryCounter++;
						return startVoipCall(sessionId, selectedNumber, isVideoCall);
					}
				}
				return "ERROR";
			} else {

				// errorCode is already "0" in this branch; processReturn parses the body again and
				// checks the same condition.
				if (processReturn(result)) {

					return "success";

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
			// Runs on every return path. A retry builds its own client, and the outer client is
			// shut down only after the inner call returns.
			httpClient.getConnectionManager().shutdown();
		}
	}

	/**
	 * True only when errorCode is present, not JSON null and equal to "0" ignoring case.
	 * Unparsable text is logged and gives false.
	 */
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
				else
				{
					returnValue = false; 
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return returnValue;
	}

	public void SendStartvoipCallequest(final Context activity,
			final String sessionId, final String selectedNumber,final int isVideoCall

	) {
		// Each task builds a fresh SendStartVoipCall, so its tryCounter starts at 0. The delegate
		// read in onPostExecute belongs to this outer instance.
		new AsyncTask<Void, Void, String>() {

			@Override
			protected String doInBackground(Void... params) {

				return new SendStartVoipCall(activity).startVoipCall(sessionId,
						selectedNumber,isVideoCall);

			}

			@Override
			protected void onPostExecute(String result) {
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
	}

}
