/*
 * Registers a new account by posting the phone number, SIM identifier and app version to the
 * registrar service in the background, then hands the response to a listener. A caller builds one
 * instance with an AsyncResponseListener and calls SendCreateNewAccount, which may show a progress
 * dialog. getIMSIAndContinue then checks READ_PHONE_STATE, and only when it is granted are the
 * values gathered and execute started. doInBackground builds and sends the JSON request, and
 * onPostExecute closes the dialog and passes the result on.
 */
package com.util.serverconnections;

import android.Manifest;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Log;

import com.AnasWebserviceClient;
import com.As7ab.R;
import com.brarobex.SMSVerification;
import com.brarobex.VerifyPhoneNumberActivity;
import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.PhoneNumberUtil.PhoneNumberFormat;
import com.google.i18n.phonenumbers.Phonenumber;
import com.util.AppStatus;
import com.util.PresistanceStore;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.UUID;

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

public class NumberVerification extends AsyncTask<String, String, String> {
	private AsyncResponseListener listener = null;

	public NumberVerification(AsyncResponseListener listener) {
		this.listener = listener;
	}

	/**
	 * Set only by SendCreateNewAccount when showProgress is true; DismissProgressDialog clears it
	 * back to null.
	 */
	ProgressDialog connectToServerProgressDialog = null;

	@Override
	protected String doInBackground(String... params) {
		// Holds the response body on HTTP 200. Holds "ERROR" on protocol or I/O failure, since a
		// non-200 status is turned into an IOException. Stays null on a JSONException. params[2]
		// to params[5] are the phone number, registration id, SIM id and country, in the order
		// getIMSIAndContinue passes them.
		String errorResponseBodyString = null;
		JSONObject innerBody = new JSONObject();
		HttpClient defaultHttpClient = AnasWebserviceClient
				.getHttpsClient(new DefaultHttpClient());

		try {
			innerBody.put("clientVersionMajor", params[1]);
			innerBody.put("clientVersionMinor", params[1]);
			innerBody.put("phoneNumber", params[2]);
			innerBody.put("notificationId", params[3]);
			innerBody.put("simId", params[4]);
			innerBody.put("countryCode", params[5]);

			// String.format calls the object's toString, so the body reads
			// {createNewAccount:<object JSON>}.
			StringEntity reqEntity = new StringEntity(String.format("{%s:%s}",
					"createNewAccount", innerBody));

			String accountRegisterationLink = "https://dev.registrar.example:8443/RegistrarWebservice/";

			Log.i("Link", accountRegisterationLink);

			HttpPost httpPost = new HttpPost(accountRegisterationLink);
			httpPost.setEntity(reqEntity);

			reqEntity.setContentType("application/json");
			HttpResponse httpResponse = defaultHttpClient.execute(httpPost);

			StatusLine statusLine = httpResponse.getStatusLine();
			int statusCode = statusLine.getStatusCode();
			if (statusCode == HttpStatus.SC_OK) {
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				httpResponse.getEntity().writeTo(out);
				out.close();
				errorResponseBodyString = out.toString();
				Log.i("NumberVerification", errorResponseBodyString);

			} else {
				// Closing the content releases the connection before the failure is reported as an
				// IOException.
				httpResponse.getEntity().getContent().close();
				throw new IOException(statusLine.getReasonPhrase());
			}

		} catch (ClientProtocolException e) {
			errorResponseBodyString = "ERROR";
			e.printStackTrace();
		} catch (IOException e) {
			errorResponseBodyString = "ERROR";

			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		} finally {
			// Runs on every path, so this client is shut down after its single request.
			defaultHttpClient.getConnectionManager().shutdown();
		}

		return errorResponseBodyString;
	}

	public void DismissProgressDialog() {
		if (connectToServerProgressDialog != null
				&& connectToServerProgressDialog.isShowing()) {
			connectToServerProgressDialog.dismiss();
			connectToServerProgressDialog = null;
		}
	}

	@Override
	protected void onPostExecute(String result) {
		// The listener receives the raw result: the response body, "ERROR" or null.
		DismissProgressDialog();
		if (listener != null) {
			listener.ProcessResult(result);
		}
	}

	/**
	 * context is cast to Activity for the permission request, so any other kind of context throws
	 * ClassCastException. The dialog is indeterminate.
	 */
	public void SendCreateNewAccount(Context context, String internationalStarted,
			String simCountry, boolean showProgress) {

		if (showProgress)
			connectToServerProgressDialog = ProgressDialog.show(
					context,
					context.getResources()
							.getString(R.string.please_wait),
					context.getResources()
							.getString(R.string.connecting), true);

		getIMSIAndContinue((Activity) context, internationalStarted, simCountry);
	}

	/**
	 * An AsyncTask may be executed only once, so reaching execute a second time on the same
	 * instance throws IllegalStateException. The six arguments become params[0] to params[5].
	 */
	void getIMSIAndContinue(Activity activity, String rawPhoneNumber,
			String simCountry) {
		int perm = CheckIMSIPermissions(activity);

		if (perm == 0) {
			AppStatus.getInstance(activity);
			String simId = AppStatus.getIMSI();

			if (simId == null) {
				// random fake simId when no IMSI is available
				simId = UUID.randomUUID().toString();

			}

			PresistanceStore pStore = new PresistanceStore(activity);

			String registerationId = pStore.getRegisterationID();
			String versionMinor = String.valueOf(AppStatus
					.getAppVersion(activity));

			String version = String.valueOf(AppStatus.getAppVersion(activity));

			PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();
			Phonenumber.PhoneNumber parsedNumber = null;
			try {
				parsedNumber = VerifyPhoneNumberActivity.parsePhone(
						rawPhoneNumber, simCountry);
			} catch (Exception e) {
				e.printStackTrace();
			}

			if (parsedNumber != null)
				phoneUtil.format(parsedNumber, PhoneNumberFormat.E164);

			execute(version, versionMinor, rawPhoneNumber,
					registerationId, simId, simCountry);
		}
	}

	/**
	 * Returns 0 when the permission is held, when the API level is below 23, or when the check
	 * throws. Returns -1 after requesting READ_PHONE_STATE with code IMSI_PERMISSIONS_REQUEST; the
	 * answer arrives in the activity's onRequestPermissionsResult.
	 */
	public int CheckIMSIPermissions(Activity activity) {
		try {
			if (Build.VERSION.SDK_INT >= 23) {

				if (activity.checkSelfPermission(Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
					activity.requestPermissions(new String[]{Manifest.permission.READ_PHONE_STATE},
							SMSVerification.IMSI_PERMISSIONS_REQUEST);

					return -1;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return 0;
	}
}
