/*
 * Checks a PIN against the server. verify posts the stored session id and the PIN, wrapped under
 * verifyPin, to the ChatWebservice endpoint on the stored chat subdomain. It returns the reply's
 * returnValue as text, or "ERROR". VerifyUserPin runs verify on AsyncTask's thread pool behind a
 * modal progress dialog and passes a boolean to the CallBackDelegate on the UI thread. An
 * invalid-session reply causes one re-login and one retry, counted in tryCounter across the
 * instance's whole life.
 */
package com.util.serverconnections;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.AnasWebserviceClient;
import com.As7ab.R;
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

public class VerifyPin {
	private CallBackDelegate delegate;
	String TAG = getClass().getSimpleName();
	/**
	 * Never reset, so an instance gets at most one retry after an invalid session, however many
	 * times it is called.
	 */
	int tryCounter = 0;
	/**
	 * Must be able to host the progress dialog, such as an Activity.
	 */
	Context context;
	
	public VerifyPin(Context context) {
		super();
		this.context = context;
	}

	public void setDelegate(CallBackDelegate delegate) {
		this.delegate = delegate;
	}

	/**
	 * Blocking; returns the server's returnValue as text, or "ERROR". A returnValue of false
	 * counts as a fail even when errorCode is "0".
	 */
	private String verify( String pin){
		 JSONObject json = new JSONObject();  
		 // A fresh client is made for each call and shut down in the finally block on every exit;
		 // the retry builds its own.
		 final HttpClient httpClient = AnasWebserviceClient.getHttpsClient(new DefaultHttpClient());
		 try {
			 PresistanceStore store = new PresistanceStore(context);
			 SharedPresistanceStore SPStore = new SharedPresistanceStore(context);
			 json.put("sessionId", SPStore.getSessionId());
			 json.put("pin", pin);
			
			 String chatWebserviceUrl = store.getChatSubDomain();
			 // Produces {verifyPin:{...}} holding the session id and pin put above.
			 String jsonText = String.format("{%s:%s}","verifyPin", json);	
			 StringEntity entity = new StringEntity(jsonText);
			 String nurl = "https://"+ chatWebserviceUrl +":8443/ChatWebservice/";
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
				// A missing errorCode throws JSONException, which becomes "ERROR" below.
				String errorCode = jsonResponse.get("errorCode").toString();
				if(errorCode.equals("0")){
					// With errorCode already "0", this processReturn always returns true, because
					// it rechecks only errorCode; whether the PIN matched rests on returnValue.
					if(processReturn(response)){
						JSONObject  returnJson = new JSONObject(response);
						// getString turns a boolean returnValue into "true" or "false"; a missing
						// returnValue throws and yields "ERROR".
						return returnJson.getString("returnValue");
					}else{
						//response problem
						return "ERROR";
					}						
				}else{
					// expired session: log in again and retry once
					if(errorCode.equalsIgnoreCase(ServerErrorConstant.invalidSession)){
						LoginWithChatServer loginWithChatServer = new LoginWithChatServer(context);
						// Retries only when the new login succeeds and the single retry is unused;
						// the recursive call rereads the session id from the store.
						if(loginWithChatServer.isLoginSuccess()){
							if(tryCounter<1){
								tryCounter++;
								return verify(pin);
							}	
						}
					}
					return "ERROR";
				}
			 }else{
				//response problem
				 httpResponse.getEntity().getContent().close();
			     // The body is closed before the throw; the catch below makes any non-200 status
			     // return "ERROR".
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
			 httpClient.getConnectionManager().shutdown();
		 }
			 
	}
	

	/**
	 * Returns true when errorCode is present and equals "0" ignoring case; unlike UpdateUserPin's
	 * version it ignores returnValue. A missing errorCode or unparsable text gives false.
	 */
	public boolean processReturn(String response){
		boolean manageTicketValidationResult = false;
		try{
			JSONObject jResult = new JSONObject(response);
		
			if(jResult.isNull("errorCode")){
			}else if(jResult.getString("errorCode").equalsIgnoreCase("0")){
				Log.i(TAG,"processReturn errorCode "+ jResult.getString("errorCode"));						
				manageTicketValidationResult = true;			
			}				
		}catch(JSONException e){
			 e.printStackTrace();			 
		}	
		return manageTicketValidationResult;	
	}
	
	
	/**
	 * setDelegate must be called first, because onPostExecute calls the delegate without a null
	 * check.
	 */
	public void VerifyUserPin(final String pin){
		
		final ProgressDialog waitServerProgressDialog = ProgressDialog.show(context, 
				context.getApplicationContext().getResources().getString(R.string.please_wait), 
				context.getApplicationContext().getResources().getString(R.string.please_wait), true);
		new AsyncTask<Void, Void, String>() {			
			protected String doInBackground(Void... urls) {
				String result = "";
				result = verify(pin);
				return result;
			}

			protected void onPostExecute(String result) {
				Log.i("Verify Ping", result);	
				if(waitServerProgressDialog!=null){
					if(waitServerProgressDialog.isShowing()){
						waitServerProgressDialog.dismiss();
					}
				}
				// Both "ERROR" and a returnValue of "false" count as a failed check; any other
				// text, in practice "true", counts as success.
				if(result == null || result.equalsIgnoreCase("ERROR") || result.equalsIgnoreCase("false")){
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
