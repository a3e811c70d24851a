/*
 * Sends the user's voice-call and chat privacy choices to the chat web service, then copies
 * accepted values into the default shared preferences and one preference's summary.
 * setPrivacySettings posts {setPrivacySettings:{...}} over HTTPS with the stored session id and
 * only the permissions not equal to "-1". It returns "1" or "ERROR" and retries once after a
 * re-login on an invalid session. SendSetPrivacySettingsRequest shows a progress dialog and runs
 * the request on the AsyncTask thread pool. When the request finishes, it dismisses the dialog and
 * either saves the values and updates the summary or shows a failure toast.
 */
package com.util.serverconnections;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.Toast;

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

public class SetPrivacySettings {

	Context context;
	String TAG = getClass().getSimpleName();
	/**
	 * Retry count shared with the recursive call and never reset, so an instance retries at most
	 * once.
	 */
	int tryCounter = 0;

	public SetPrivacySettings(Context context) {
		super();
		this.context = context;
	}

	/**
	 * Both arguments must be non-null because equalsIgnoreCase is called on them. Passing "-1" for
	 * both sends only the session id.
	 */
	public String setPrivacySettings(String voipPermission,
			String chatPermission) {
		Log.i(TAG, "AddGroupContact ()");
		JSONObject jsonParam = new JSONObject();
		DefaultHttpClient client = new DefaultHttpClient();
		HttpClient httpClient = AnasWebserviceClient.getHttpsClient(client);
		try {
			PresistanceStore pStore = new PresistanceStore(context);

			jsonParam.put("sessionId", new SharedPresistanceStore(context).getSessionId());
			// "-1" means the permission is left unchanged
			if(!voipPermission.equalsIgnoreCase("-1"))
				jsonParam.put("voipPermission", voipPermission);
			if(!chatPermission.equalsIgnoreCase("-1"))
				jsonParam.put("chatPermission", chatPermission);
			
			String chatSubDomain = pStore.getChatSubDomain();
			StringEntity strEntityjsonParam;

			strEntityjsonParam = new StringEntity(String.format("{%s:%s}",
					"setPrivacySettings", jsonParam));

			String Link = "https://" + chatSubDomain
					+ ":8443/ChatWebservice/";
			Log.i("Link", Link);

			HttpPost httpPost = new HttpPost(Link);
			httpPost.setEntity(strEntityjsonParam);

			strEntityjsonParam.setContentType("application/json");

			HttpResponse httpResponse = httpClient.execute(httpPost);

			StatusLine loginResponseStatus = httpResponse.getStatusLine();

			// A non-200 status becomes an IOException and is returned as "ERROR".
			if (loginResponseStatus.getStatusCode() != 200) { // 200 = HTTP_STATUS_OK
				httpResponse.getEntity().getContent().close();
				throw new IOException(loginResponseStatus.getReasonPhrase());
			}

			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			httpResponse.getEntity().writeTo(baos);
			baos.close();

			String result = baos.toString();
			Log.i("setPrivacySettings", result.toString());
			JSONObject jsonResult = new JSONObject(result);
			String errorCode = jsonResult.get("errorCode").toString();

			if (!errorCode.equals("0")) {
				if (errorCode
						.equalsIgnoreCase(ServerErrorConstant.invalidSession)) {
					// The retry resends the same two permissions, including the "-1" filtering.
					if (new LoginWithChatServer(context).isLoginSuccess()
							&& tryCounter < 1) {
						tryCounter++;
						return setPrivacySettings(voipPermission,
								chatPermission);
					}
				}
				return "ERROR";
			} else {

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
			httpClient.getConnectionManager().shutdown();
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

	/**
	 * voipKey and chatKey are the shared-preference keys under which each permission is saved.
	 * preference is the one item whose summary is updated for both.
	 */
	public void SendSetPrivacySettingsRequest(final String voipPermission,final  String voipKey,final String chatPermission,final String chatKey, 
			final Context context, final Preference preference){
		// The final true makes the dialog indeterminate. It stays open until onPostExecute
		// dismisses it.
		final ProgressDialog connectToServerProgressDialog = ProgressDialog.show(
				context,
				context.getResources().getString(R.string.please_wait),
				context.getResources().getString(R.string.connecting),
				true);
		new AsyncTask<Void, Void, String>() {

			@Override
			protected String doInBackground(Void... params) {
				return new SetPrivacySettings(context)
				.setPrivacySettings(voipPermission, chatPermission);
			}

			@Override
			protected void onPostExecute(String result) {
				// Dismissed before the result is checked, so it closes on both success and
				// failure.
				if (connectToServerProgressDialog != null
						&& connectToServerProgressDialog.isShowing()) {
					connectToServerProgressDialog.dismiss();
				}
				SharedPreferences preferenceManager = PreferenceManager
						.getDefaultSharedPreferences(context);
				SharedPreferences.Editor editor = preferenceManager.edit();
				String privacyPreferenceSummary = null;
				// Any result other than "ERROR", which here means "1", counts as accepted.
				if (!result.equalsIgnoreCase("ERROR")) {

					String[] PrivacyItemTitles = context
							.getResources()
							.getStringArray(
									R.array.pref_privacy_titles);
					// A permission is saved only if it was sent, mirroring the "-1" filter in
					// setPrivacySettings.
					if (!voipPermission
							.equalsIgnoreCase("-1")) {
						editor.putString(voipKey,
								voipPermission);
						editor.commit();
						// The permission string is used as an index into pref_privacy_titles, so
						// "2" shows the third title. It must be numeric and inside the array's
						// range. "-1" never reaches here, so the > -1 check only affects other
						// negative values, which clear the summary.
						int voipPermissionCode = Integer
								.parseInt(voipPermission);
						if (voipPermissionCode >-1)
							privacyPreferenceSummary = PrivacyItemTitles[voipPermissionCode];
						else
							privacyPreferenceSummary = null;

						preference
						.setSummary(privacyPreferenceSummary);

					}
					// When both permissions are set, this overwrites the summary just set for the
					// voice-call permission. The preference ends up showing the chat title.
					if (!chatPermission
							.equalsIgnoreCase("-1")) {
						editor.putString(chatKey,
								chatPermission);
						editor.commit();
						int chatPermissionCode = Integer
								.parseInt(chatPermission);
						if (chatPermissionCode >-1)
							privacyPreferenceSummary = PrivacyItemTitles[chatPermissionCode];
						else
							privacyPreferenceSummary = null;
						preference
						.setSummary(privacyPreferenceSummary);
					}
				} else
					Toast.makeText(
							context,
							context.getResources()
							.getString(
									R.string.failed_to_update_setting),
									Toast.LENGTH_SHORT).show();
			}
		}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}
}
