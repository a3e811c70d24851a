/*
 * Asks the chat web service to validate a call, posting {validateCall:{...}} over HTTPS with the
 * stored session id, a conference room id and the caller number. validateCall returns "success"
 * only when the reply is HTTP 200 with errorCode "0" and returnValue true, and "ERROR" in every
 * other case. An invalid-session reply triggers one re-login and retry, limited by tryCounter.
 */
package com.util.serverconnections;

import android.content.Context;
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

public class SendValidateCall {

	Context context;
	private SendValidateCallDelegate delegate;
	String TAG = getClass().getSimpleName();
	/**
	 * Shared by the recursive retry. Nothing resets it, so an instance retries at most once in its
	 * lifetime.
	 */
	int tryCounter = 0;

	public SendValidateCall(Context context) {
		super();
		this.context = context;
	}

	public interface SendValidateCallDelegate {
		public void PostExecute(boolean success);
	}

	public void setDelegate(SendValidateCallDelegate delegate) {
		this.delegate = delegate;
	}

	/**
	 * selectedNumber is sent as the caller here, whereas SendStartVoipCall sends it as the callee.
	 * The sessionId argument becomes conferenceRoomId.
	 */
	public String validateCall(String sessionId, String selectedNumber) {
		Log.i(TAG, "validateCall ()");
		JSONObject jsonParam = new JSONObject();
		DefaultHttpClient client = new DefaultHttpClient();
		HttpClient httpClient = AnasWebserviceClient.getHttpsClient(client);
		try {
			PresistanceStore pStore = new PresistanceStore(context);

			jsonParam.put("sessionId", new SharedPresistanceStore(context).getSessionId());
			jsonParam.put("conferenceRoomId", sessionId);
			jsonParam.put("caller", selectedNumber);

			String chatSubDomain = pStore.getChatSubDomain();

			StringEntity strEntityjsonParam = new StringEntity(
					String.format("{%s:%s}", "validateCall", jsonParam));

			String Link = "https://" + chatSubDomain
					+ ":8443/ChatWebservice/";
			Log.i("Link", Link);

			HttpPost httpPost = new HttpPost(Link);
			httpPost.setEntity(strEntityjsonParam);

			strEntityjsonParam.setContentType("application/json");

			HttpResponse httpResponse = httpClient.execute(httpPost);

			StatusLine loginResponseStatus = httpResponse.getStatusLine();

			// A non-200 status closes the stream and throws, ending in "ERROR" through the
			// IOException catch.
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
			// A missing errorCode throws JSONException, which gives "ERROR".
			String errorCode = jsonResult.get("errorCode").toString();

			if (!errorCode.equals("0")) {
				if (errorCode
						.equalsIgnoreCase(ServerErrorConstant.invalidSession)) {
					// Retries only while tryCounter is 0. isLoginSuccess is still called on the
					// second invalid-session reply.
					if (new LoginWithChatServer(context).isLoginSuccess()
							&& tryCounter < 1) {
						tryCounter++;
						return validateCall(sessionId, selectedNumber);
					}
				}
				return "ERROR";
			} else {

				// The success decision is made here: {"errorCode":0,"returnValue":false} passes
				// the errorCode check above but returns "ERROR".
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
			httpClient.getConnectionManager().shutdown();
		}
	}

	/**
	 * getBoolean throws when returnValue is missing or not a boolean. The exception is caught and
	 * the method returns false.
	 */
	public boolean processReturn(String result) {
		boolean returnValue = false;

		try {
			JSONObject jsonResult = new JSONObject(result);
			if (!jsonResult.isNull("errorCode")) {
				if (jsonResult.getString("errorCode").equalsIgnoreCase("0")
						&& jsonResult.getBoolean("returnValue")) {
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

}
