/*
 * Sends the device's current best last-known position to a shared live-location session and
 * reports success as a boolean to a delegate. updateSharedLocation starts a thread-pool task that
 * picks a position with getLastKnownLocation and sends nothing when none is available. Otherwise
 * it calls updateLiveLocation with longitude and latitude, which posts them with the registration
 * id and access key and maps failures to "ERROR". After an invalid-session code it logs in again
 * and retries once per instance. Success needs errorCode "0" and a true returnValue; onPostExecute
 * turns null or "ERROR" into false for the delegate.
 */
package com.util.serverconnections.liveLocation;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.provider.Settings;
import android.util.Log;

import com.AnasWebserviceClient;
import com.util.PresistanceStore;
import com.util.serverconnections.LoginWithChatServer;
import com.util.serverconnections.ServerErrorConstant;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.List;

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

public class UpdateSharedLocation {

	/**
	 * updateSharedLocation returns this as soon as the task starts, before any answer, so the
	 * outcome comes only through the delegate.
	 */
	private boolean updateResult = false;
	Context context;
	String TAG = getClass().getSimpleName();
	/**
	 * Shared by all calls on this instance and never reset, so only one retry after an invalid
	 * session can ever happen.
	 */
	int tryCounter = 0;

	public interface CallBackDelegate {
		/**
		 * Called on the UI thread; false also covers the case where no position was available and
		 * nothing was sent.
		 */
		void PostExecute(boolean success);
	}

	private CallBackDelegate delegate;

	public void setDelegate(CallBackDelegate delegate) {
		this.delegate = delegate;
	}

	public UpdateSharedLocation(Context cnt) {

		context = cnt;
	}

	/**
	 * Blocks on the HTTP call. It returns "true" on success, since processReturn demands a true
	 * boolean, else "ERROR".
	 */
	private String updateLiveLocation(String liveLocationSubdomain,
			String key, double longitude, double latitude) {

		JSONObject param = new JSONObject();
		HttpClient httpClient = AnasWebserviceClient.getHttpsClient(new DefaultHttpClient());

		try {

			PresistanceStore presistanceStore = new PresistanceStore(context);

			String authenticationHash = presistanceStore
					.getFCMRegisterationID();
			param.put("registrationId",
					authenticationHash);

			param.put("sharedAccessKey", key);
			// Put as JSON numbers in degrees, e.g. "lng":10.5,"lat":-3.25.
			param.put("lng", longitude);
			param.put("lat", latitude);

			// Body shape:
			// {updateSharedLocation:{"registrationId":…,"sharedAccessKey":…,"lng":…,"lat":…}}.
			StringEntity entity = new StringEntity(String.format("{%s:%s}",
					"updateSharedLocation", param));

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
				// A missing errorCode throws JSONException and yields "ERROR"; toString lets 0 and
				// "0" match alike.
				String errorCode = (jsonRootObject.get("errorCode").toString());
				
				if (!errorCode.equals("0")) {
					
					if (errorCode
							.equalsIgnoreCase(ServerErrorConstant.invalidSession)) {

						// On retry the same coordinates are sent again, not a fresh fix. Without a
						// successful login, or after an earlier retry, the result is "ERROR".
						LoginWithChatServer loginWithChatServer = new LoginWithChatServer(
								context);

						// Retry once after logging in again
						if (loginWithChatServer.isLoginSuccess()
								&& tryCounter < 1) {
							tryCounter++;

							return updateLiveLocation(liveLocationSubdomain,
									key, longitude, latitude);

						} else {
							return "ERROR";
						}

					}

					return "ERROR";

				}

				// Also requires returnValue to be boolean true; anything else yields "ERROR".
				boolean result = processReturn(responseString);

				if (result) {

					String returnValue = jsonRootObject
							.getString("returnValue");
					return returnValue;

				} else
					return "ERROR";
			} else {
				// Closes the connection.
				response.getEntity().getContent().close();
				// A non-200 status goes through the IOException catch and becomes "ERROR".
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
			// Shuts down this request's client on every exit, including after a nested retry.
			httpClient.getConnectionManager().shutdown();
		}
	}

	/**
	 * True only when errorCode is "0" ignoring case and returnValue is boolean true; a parse
	 * failure gives false.
	 */
	public boolean processReturn(String jsonData) {

		boolean resultStatus = false;

		try {
			JSONObject jsonRootObject = new JSONObject(jsonData);

			if (!jsonRootObject.isNull("errorCode")
					&& jsonRootObject.getString("errorCode")
							.equalsIgnoreCase("0")) {
				boolean returnValue = jsonRootObject
						.getBoolean("returnValue");

				if (returnValue) {
					resultStatus = true;
					Log.i(TAG, "processReturn errorCode "
							+ jsonRootObject.getString("errorCode"));
				}

			}

		} catch (JSONException e) {
			e.printStackTrace();
		}

		return resultStatus;

	}

	// Picks the most accurate last known location among the enabled providers
	@SuppressWarnings("deprecation")
	private Location getLastKnownLocation() {

		try {

			// A null or empty allowed-providers setting is treated as location being off, and the
			// method returns null without asking LocationManager.
			String provider = android.provider.Settings.Secure.getString(
					context.getContentResolver(),
					android.provider.Settings.Secure.LOCATION_PROVIDERS_ALLOWED);

			if (provider != null && !provider.equals("")) {
				LocationManager mlocManager = (LocationManager) context
						.getSystemService(Context.LOCATION_SERVICE);

				Location bestLocation = null;

				// Only enabled providers are listed, and any of them may have no cached fix, so
				// null entries are skipped.
				List<String> providers = mlocManager.getProviders(true);

				for (String providerStr : providers) {

					Location l = mlocManager.getLastKnownLocation(providerStr);

					if (l == null) {
						continue;
					}

					if (bestLocation == null) {
						bestLocation = l;
						continue;
					}

					// getAccuracy is a radius in metres, so smaller wins: a 8 m fix replaces a 40
					// m one, and on a tie the provider seen first is kept.
					if (l.getAccuracy() < bestLocation.getAccuracy()) {
						bestLocation = l;
					}
				}

				return bestLocation;
			}

		} catch (SecurityException e) {

			// Thrown when location permission is missing; the method then falls through to return
			// null.
			e.printStackTrace();

		} catch (Exception e) {

			e.printStackTrace();

		}

		// Null means no usable position, which stops the update before any request.
		return null;
	}

	public boolean updateSharedLocation(final String liveLocationSubdomain,
			final String key) {

		new AsyncTask<Void, Void, String>() {

			@Override
			protected String doInBackground(Void... params) {

				try {

					// With no position, no request is sent and null is returned, which
					// onPostExecute reports as false.
					Location l = getLastKnownLocation();

					if (l != null) {

						double longitude = l.getLongitude();
						double latitude = l.getLatitude();

						String result = updateLiveLocation(
								liveLocationSubdomain, key, longitude, latitude);
						return result;
					}

				} catch (SecurityException e) {
					e.printStackTrace();
				}

				return null;
			}

			@Override
			protected void onPostExecute(String result) {
				// Null and "ERROR" give false; any other string, which on success is "true", gives
				// true.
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

		// Returned immediately, while the update may still be running.
		return updateResult;
	}

}
