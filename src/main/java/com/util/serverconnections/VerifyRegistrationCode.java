/*
 * Confirms a phone registration code with the server. verify posts the registration code, phone
 * number and organization id (sent as partnerId), wrapped under
 * registerMemberWithPhoneWithPartnerId, to the WebAdminWebservice endpoint on the stored chat
 * subdomain. Success is judged only by errorCode, and verify returns that code, "0", or else
 * "ERROR". The public VerifyRegistrationCode method runs verify on AsyncTask's thread pool behind
 * a progress dialog and hands a boolean to the CallBackDelegate on the UI thread. An
 * invalid-session reply leads to one re-login and one retry per instance, tracked in tryCounter.
 */
package com.util.serverconnections;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.AnasWebserviceClient;
import com.As7ab.R;
import com.util.PresistanceStore;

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

public class VerifyRegistrationCode {
	private CallBackDelegate delegate;
	String TAG = getClass().getSimpleName();
	/**
	 * Never reset, so only the first invalid-session reply in this instance's life gets a retry.
	 */
	int tryCounter = 0;
	Context context;
	
	public VerifyRegistrationCode(Context context) {
		super();
		this.context = context;
	}

	public void setDelegate(CallBackDelegate delegate) {
		this.delegate = delegate;
	}

	/**
	 * Blocking. Unlike the PIN requests it sends no sessionId, yet an invalid-session reply still
	 * goes through the re-login and retry path.
	 */
	private String verify( String phoneNumber, String registrationCode, String organizationId){
		 JSONObject json = new JSONObject();  
		 final HttpClient httpClient = AnasWebserviceClient.getHttpsClient(new DefaultHttpClient());
		 try {
			 PresistanceStore store = new PresistanceStore(context);
			 json.put("registrationCode", registrationCode);
			 json.put("phoneNumber", phoneNumber);
			 // The caller's organizationId is sent under the key partnerId.
			 json.put("partnerId", organizationId);
			
			 String chatWebserviceUrl = store.getChatSubDomain();
			 // Produces {registerMemberWithPhoneWithPartnerId:{...}} holding the three fields
			 // above.
			 String jsonText = String.format("{%s:%s}","registerMemberWithPhoneWithPartnerId", json);	
			 StringEntity entity = new StringEntity(jsonText);
			 String nurl = "https://"+ chatWebserviceUrl +":8443/WebAdminWebservice/";
			 Log.i("Link", nurl);
			 HttpPost httpPost = new HttpPost(nurl);
			 httpPost.setEntity(entity);
			 entity.setContentType("application/json");		 		 	
			 HttpResponse httpResponse = httpClient.execute(httpPost);
			 StatusLine statusLine = httpResponse.getStatusLine();		 
			 if(statusLine.getStatusCode() == HttpStatus.SC_OK){
				 ByteArrayOutputStream out = new ByteArrayOutputStream();
				 httpResponse.getEntity().writeTo(out);
				 out.close();
				 String response=out.toString();		
				 Log.i("processNotifications", response);
				 
				JSONObject jsonResponse = new JSONObject(response);
				// A missing errorCode throws JSONException, which ends as "ERROR".
				String errorCode = jsonResponse.get("errorCode").toString();
				if(errorCode.equals("0")){
					if(processReturn(response)){
						JSONObject  returnJson = new JSONObject(response);
						// Returns errorCode itself, which can only be "0" here, so callers get "0"
						// on success rather than a returnValue.
						return returnJson.getString("errorCode");
					}else{
						//response problem
						return "ERROR";
					}						
				}else{
					// expired session: log in again and retry once
					if(errorCode.equalsIgnoreCase(ServerErrorConstant.invalidSession)){
						LoginWithChatServer loginWithChatServer = new LoginWithChatServer(context);
						if(loginWithChatServer.isLoginSuccess()){
							if(tryCounter<1){
								tryCounter++;
								// Retries once, only after a successful login, with the same
								// arguments.
								return verify(phoneNumber, registrationCode, organizationId);
							}	
						}
					}
					return "ERROR";
				}
			 }else{
				//response problem
				 httpResponse.getEntity().getContent().close();
			     // The body is closed before the throw; the catch below turns any non-200 status
			     // into "ERROR".
			     throw new IOException(statusLine.getReasonPhrase());
			 }
			 
		 }catch (ClientProtocolException e) {
			 e.printStackTrace();
			 return "ERROR";
		 } catch (IOException e) {
			 e.printStackTrace();
			 return "ERROR";
		 } catch (JSONException e) {		
			e.printStackTrace();
			return "ERROR";
		 } finally {
			 // Runs on every exit, so each call's client is shut down, including the one a retry
			 // builds.
			 httpClient.getConnectionManager().shutdown();
		 }
			 
	}
	

	/**
	 * True only when errorCode is present and equals "0" ignoring case; a missing errorCode or
	 * unparsable text yields false.
	 */
	public boolean processReturn(String response){
		boolean verificationResult = false;
		try{
			JSONObject jResult = new JSONObject(response);
		
			if(jResult.isNull("errorCode")){
			}else if(jResult.getString("errorCode").equalsIgnoreCase("0")){
				Log.i(TAG,"processReturn errorCode "+ jResult.getString("errorCode"));						
				verificationResult = true;			
			}				
		}catch(JSONException e){
			 e.printStackTrace();			 
		}	
		return verificationResult;	
	}
	
	
	/**
	 * It has a void return type, so it is an ordinary method sharing the class name, not a
	 * constructor. setDelegate must be called first, because onPostExecute calls the delegate
	 * without a null check.
	 */
	public void VerifyRegistrationCode(final String phoneNumber, final String registrationCode, final String organizationId){		
		// Built and shown directly with only a message, so context must be able to host a dialog,
		// such as an Activity.
		final ProgressDialog pd = new ProgressDialog(context);
		 pd.setMessage(context.getApplicationContext().getResources().getString(R.string.validate_registration_code));
		 pd.show();
		
		new AsyncTask<Void, Void, String>() {			
			protected String doInBackground(Void... urls) {
				String result = "";
				result = verify(phoneNumber, registrationCode, organizationId);
				return result;
			}

			protected void onPostExecute(String result) {
				Log.i("Verify Ping", result);	
				if(pd!=null){
					if(pd.isShowing()){
						pd.dismiss();
					}
				}
				// Only "ERROR" counts as failure; verify's success value "0" leads to true.
				if(result == null || result.equalsIgnoreCase("ERROR")){
					delegate.PostExecute(false); //to notify
				}else{
					delegate.PostExecute(true); //succeeded
				}								
			}		
		}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);		
	}
	
	public interface CallBackDelegate{
		public void PostExecute(boolean result);
	}
	
}
