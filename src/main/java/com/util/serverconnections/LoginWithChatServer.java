/*
 * Logs the device in to the chat web service and stores the session it returns. Login builds a
 * "login2" request from stored credentials, push ids, device details and an optional pin. It posts
 * the request to the chat subdomain. On code "0" or the old-client-version code it saves the
 * session id and hash and creates a PushServiceConnection. isLoginSuccess wraps Login with the
 * stored pin, for callers such as the invite classes that re-authenticate after an invalid-session
 * reply.
 */
package com.util.serverconnections;

import android.content.Context;
import android.util.Log;

import com.AnasWebserviceClient;
import com.As7ab.R;
import com.brarobex.pushservice.PushServiceConnection;
import com.velverex.SettingsActivity;
import com.util.AppStatus;
import com.util.MyApp;
import com.util.PresistanceStore;
import com.util.SharedPresistanceStore;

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

public class LoginWithChatServer
{
	Context context;

	public LoginWithChatServer(Context context)
	{
		this.context = context;
	}

	/**
	 * Synchronized on this instance, so concurrent calls on one object run one at a time. It
	 * returns the raw reply for any 200 response, whatever its errorCode, and "ERROR" on
	 * transport, status or JSON failures.
	 */
	public synchronized String Login(String pin)
	{

		JSONObject jsonObj = new JSONObject();
		HttpClient httpclient = new DefaultHttpClient();
		httpclient = AnasWebserviceClient.getHttpsClient(httpclient);

		try
		{

			PresistanceStore persistenceStore = new PresistanceStore(context);
			SharedPresistanceStore sharedPresistanceStore = new SharedPresistanceStore(context); 
			jsonObj.put("username", persistenceStore.getInternationalPhoneNumber());
			jsonObj.put("password", persistenceStore.getChatPassword());
			jsonObj.put("clientVersionMajor", String.valueOf(AppStatus.getAppVersion(context)));
			jsonObj.put("clientVersionMinor", String.valueOf(AppStatus.getAppVersion(context)));
			jsonObj.put("pushNotificationId", persistenceStore.getRegisterationID());
			// The FCM id is sent only when GCM is off and a non-empty FCM id is stored.
			if(! MyApp.useGCM && ! persistenceStore.getFCMRegisterationID().equals("")){
				jsonObj.put("FCMPushNotificationId", persistenceStore.getFCMRegisterationID());
			}
			jsonObj.put("osType", context.getResources().getString(R.string.AndroidOs));
			jsonObj.put("deviceName", AppStatus.deviceName());
			// A null pin leaves the key out of the request entirely.
			if(pin !=null){
				jsonObj.put("pin", pin);
			}

			Log.i("LoginWithChatSrevice","Start Login");

			String serverURL = persistenceStore.getChatSubDomain();

			// Create data variable for sent values to server
			StringEntity se = new StringEntity(String.format("{%s:%s}", "login2", jsonObj));

			String ServerLink = "https://" + serverURL + ":8443/ChatWebservice/";
			Log.i("Link", ServerLink);
			HttpPost request = new HttpPost(ServerLink);

			request.setEntity(se);
			se.setContentType("application/json");
			HttpResponse response = httpclient.execute(request);
			StatusLine statusLine = response.getStatusLine();
			if (statusLine.getStatusCode() == HttpStatus.SC_OK)
			{
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				response.getEntity().writeTo(out);
				out.close();
				String RS = out.toString();

				JSONObject rsJson = new JSONObject(RS);
				Log.i("LoginWithChatSrevice", RS);

				JSONObject RSjsonObject = new JSONObject(RS);
				String errorCode = RSjsonObject.get("errorCode").toString();
				// The old-client-version code is handled like success here, so the session id and
				// hash are still stored.
				if (errorCode.equals("0") || errorCode.equals(ServerErrorConstant.OLD_CLIENT_VERSION))
				{
					JSONObject returnJOSNObj = (JSONObject)RSjsonObject.get("returnValue");
					// The session id goes to shared storage, where the invite requests read it for
					// their sessionId field.
					sharedPresistanceStore.setSessionId(returnJOSNObj.getString("sessionId"));
					persistenceStore.setAuthenticationHash(returnJOSNObj.getString("hash"));
					new PushServiceConnection(context);
					// Login status is set only when the reply does not ask for a pin; with
					// needsPin true the session is saved but the status is left as it was.
					if(!isPinNeeded(RS)){
						persistenceStore.setLoginStatus(PresistanceStore.LOG_IN_SUCCESS);
						Log.i("LoginWithChatSrevice", "Successful login");
					}
				}

				return RS;

			} else
			{
				// Closes the connection.
				response.getEntity().getContent().close();
				throw new IOException(statusLine.getReasonPhrase());
			}
		} catch (ClientProtocolException e)
		{
			e.printStackTrace();
			return "ERROR";
		} catch (IOException e)
		{
			e.printStackTrace();
			return "ERROR";
		} catch (JSONException e)
		{
			e.printStackTrace();
			return "ERROR";
		} finally
		{
			httpclient.getConnectionManager().shutdown();
		}

	}
	/**
	 * Every exception is caught, so this returns false on any failure. Examples are a missing
	 * returnValue, a returnValue that is not an object, or a missing or non-boolean needsPin.
	 */
	public static boolean isPinNeeded(String returnValue){
		boolean needsPin = false;
		try{
			JSONObject jsonObj = new JSONObject(returnValue);
			Object obj =  jsonObj.get("returnValue");
			JSONObject returnObj =(JSONObject)obj;
			needsPin =  returnObj.getBoolean("needsPin");
		}catch (Exception e) {
			needsPin = false;
		}
		return needsPin;
	}

	/**
	 * Only errorCode "0" counts, so an old-client-version reply stores a session yet returns
	 * false. If Login returns "ERROR", which is not JSON, the JSONObject constructor throws
	 * JSONException to the caller.
	 */
	public boolean isLoginSuccess() throws JSONException{
		String TAG = this.getClass().getSimpleName();
		Log.i(TAG,  "Relogin");
		boolean isLoginSuccess = false;
		String pin = SettingsActivity.getPin(context);
		String retVal = Login(pin);
		JSONObject jsonObj = new JSONObject(retVal);
		String errorCode = jsonObj.get("errorCode").toString();
		if(errorCode.equalsIgnoreCase("0")){
			isLoginSuccess = true;
		}
		return isLoginSuccess;
	}

}
