/*
 * Creates a shared live-location session for a given number of minutes and hands the server's
 * returnValue, or "ERROR", to a delegate. createSharedLocation shows a "connecting" dialog, runs
 * create on the thread-pool executor and dismisses the dialog in onPostExecute. create posts the
 * minutes with the stored registration id and turns network, HTTP status and JSON failures into
 * "ERROR". After an invalid-session error it logs in again and retries once per instance through
 * tryCounter. Success here needs only errorCode "0", so returnValue is passed on as text in the
 * delegate's key argument.
 */
package com.util.serverconnections.liveLocation;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.AnasWebserviceClient;
import com.As7ab.R;
import com.util.PresistanceStore;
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

public class CreateSharedLocation {

	Context context;
	String TAG = getClass().getSimpleName();
	/**
	 * Shared across calls on this instance and never reset, so only the first invalid-session
	 * error leads to a retry.
	 */
	int tryCounter = 0;

	public interface CallBackDelegate {
		/**
		 * Called on the UI thread with the returnValue text on success, or "ERROR".
		 */
		void PostExecute(String key);
	}
	
	private CallBackDelegate delegate;
	
	public void setDelegate(CallBackDelegate delegate) {
		this.delegate = delegate;
	}

	public CreateSharedLocation(Context cnt) {

		context = cnt;
	}

	/**
	 * Blocks on the HTTP call. It returns returnValue as text or "ERROR".
	 */
	private String create(String liveLocationSubdomain, int sharedLocationMinutes) {

		JSONObject param = new JSONObject();
		HttpClient httpClient = AnasWebserviceClient.getHttpsClient(new DefaultHttpClient());

		try {

			PresistanceStore presistanceStore = new PresistanceStore(context);

			// Stored as a JSON number, e.g. 30 gives "sharedLocationMinutes":30.
			param.put("sharedLocationMinutes", sharedLocationMinutes);
			String authenticationHash = presistanceStore
					.getFCMRegisterationID();
			param.put("registrationId",
					authenticationHash);

			// Body shape: {createSharedLocation:{"sharedLocationMinutes":…,"registrationId":…}}.
			StringEntity entity = new StringEntity(String.format("{%s:%s}",
					"createSharedLocation", param));

			String registerLink = "https://" + liveLocationSubdomain + ":8443/SharedLocationWebservice/";
			Log.i("Link", registerLink);
			HttpPost httpPost = new HttpPost(registerLink);

			httpPost.setEntity(entity);
			entity.setContentType("application/json");

			HttpResponse response = httpClient.execute(httpPost);
			StatusLine statusLine = response.getStatusLine();
			if (statusLine.getStatusCode() == HttpStatus.SC_OK) {
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				response.getEntity().writeTo(out);
				out.close();
				String responseString = out.toString();

				Log.i("processNotifications", responseString);

				JSONObject jsonRootObject = new JSONObject(responseString);
				// get plus toString matches both numeric and string "0". A missing key throws
				// JSONException and becomes "ERROR".
				String errorCode = (jsonRootObject.get("errorCode").toString());
				
				if (!errorCode.equals("0")) {
					
					if (errorCode
							.equalsIgnoreCase(ServerErrorConstant.invalidSession)) {

						// The request is repeated only when the new login succeeded and this
						// instance has not retried yet, otherwise the result is "ERROR". The retry
						// uses a new client of its own.
						LoginWithChatServer loginWithChatServer = new LoginWithChatServer(
								context);

						// Retry once after logging in again
						if (loginWithChatServer.isLoginSuccess()
								&& tryCounter < 1) {
							tryCounter++;

							return create(liveLocationSubdomain, sharedLocationMinutes);

						} else {
							return "ERROR";
						}

					}

					return "ERROR";

				}

				boolean result = processReturn(responseString);

				if (result) {

					// getString turns a non-string returnValue into text. A missing returnValue
					// throws JSONException and yields "ERROR".
					String returnValue = jsonRootObject
							.getString("returnValue");
					return returnValue;

				} else
					return "ERROR";
			} else {
				// Closes the connection.
				response.getEntity().getContent().close();
				// Non-200 statuses leave through the IOException catch as "ERROR".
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
			// Each call and each retry has its own client, so this releases only that request's
			// connections.
			httpClient.getConnectionManager().shutdown();
		}
	}

	/**
	 * True when errorCode is present, non-null and "0" ignoring case; returnValue is not checked.
	 */
	public boolean processReturn(String jsonData) {

		boolean resultStatus = false;

		try {
			JSONObject jsonRootObject = new JSONObject(jsonData);

			if (!jsonRootObject.isNull("errorCode")
					&& jsonRootObject.getString("errorCode")
							.equalsIgnoreCase("0")) {
				
				Log.i(TAG, "processReturn errorCode "
							+ jsonRootObject.getString("errorCode"));
					resultStatus = true;
			}

		} catch (JSONException e) {
			e.printStackTrace();
		}

		return resultStatus;

	}

	public void createSharedLocation(final String liveLocationSubdomain,
			final int sharedLocationMinutes) {

		// Shown before the task starts and closed in onPostExecute whatever the result, so context
		// must be able to show a dialog.
		final ProgressDialog pd = new ProgressDialog(context);
		pd.setMessage(context.getApplicationContext().getResources()
				.getString(R.string.connecting));
		pd.show();

		new AsyncTask<String, String, String>() {

			@Override
			protected String doInBackground(String... params) {
				String result = create(liveLocationSubdomain, sharedLocationMinutes);
				return result;
			}

			@Override
			protected void onPostExecute(String result) {
				if (pd != null) {
					if (pd.isShowing())
						pd.dismiss();
				}
				
				// Both branches pass result through unchanged, so the delegate itself must tell
				// "ERROR" from a real value.
				if (result == null || result.equalsIgnoreCase("ERROR")) {
					if (delegate != null) {
						delegate.PostExecute(result);
					}

				} else {
					if (delegate != null) {
						delegate.PostExecute(result);
					}

				}
			}
		}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

}
