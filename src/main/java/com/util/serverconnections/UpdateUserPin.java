/*
 * Changes the user's PIN on the server. updatePin posts a JSON request to the WebAdminWebservice
 * endpoint on the stored chat subdomain, carrying the stored session id, the old and new PIN and
 * an optional email, and reduces the reply to the server's returnValue text or "ERROR". UpdatePin
 * runs that blocking call on AsyncTask's thread pool behind a modal progress dialog. Back on the
 * UI thread it shows a failure toast and reports a boolean to the registered UpdatePinDelegate. An
 * invalid-session reply triggers one re-login and one retry, counted in tryCounter, which every
 * call on the same instance shares.
 */
package com.util.serverconnections;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.Toast;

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

public class UpdateUserPin {
	private UpdatePinDelegate delegate;
	/**
	 * Nothing in this class assigns this field, so UpdatePin returns false every time; the real
	 * outcome reaches callers only through the delegate.
	 */
	private boolean updateResult = false;
	String TAG = getClass().getSimpleName();
	/**
	 * Counts re-login retries and is never reset, so an instance retries after an invalid session
	 * at most once over its whole life, not once per call.
	 */
	int tryCounter = 0;
	/**
	 * Used for the stores, the re-login, resources, the dialog and the toast, so it must be a
	 * context that can host a dialog, such as an Activity.
	 */
	Context context;
	
	public UpdateUserPin(Context context) {
		super();
		this.context = context;
	}

	public void setDelegate(UpdatePinDelegate delegate) {
		this.delegate = delegate;
	}

	/**
	 * Blocking network call, so it must stay off the main thread; UpdatePin calls it from
	 * doInBackground. Returns "true" on success, because processReturn accepts only a returnValue
	 * of true, and "ERROR" on every failure, never null.
	 */
	public String updatePin( String oldPin, String newPin, String email){
		 JSONObject json = new JSONObject();  
		 // A new client is created for each call; the finally block shuts its connection manager
		 // down on every exit, and the recursive retry builds and closes its own client.
		 final HttpClient httpClient = AnasWebserviceClient.getHttpsClient(new DefaultHttpClient());
		 try {
			 PresistanceStore store = new PresistanceStore(context);
			 SharedPresistanceStore SPStore = new SharedPresistanceStore(context);
			 json.put("sessionId", SPStore.getSessionId());
			 json.put("oldPin", oldPin);
			 json.put("newPin", newPin);
			 // A null or empty email is left out of the request rather than sent blank.
			 if(email!=null && !email.equals(""))
			 	json.put("email",email);

			 String chatWebserviceUrl = store.getChatSubDomain();
			 // Wraps the payload under the operation name, giving {updateUserPin:{...}} with the
			 // fields put above.
			 String jsonText = String.format("{%s:%s}","updateUserPin", json);	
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
				// get throws JSONException when errorCode is absent, and the catch below turns
				// that into "ERROR".
				String errorCode = jsonResponse.get("errorCode").toString();
				if(errorCode.equals("0")){
					// Even with errorCode "0", a false or missing returnValue fails here, so only
					// an explicit true succeeds.
					if(processReturn(response)){
						JSONObject  returnJson = new JSONObject(response);
						return returnJson.getString("returnValue");
					}else{
						//response problem
						return "ERROR";
					}						
				}else{
					// expired session: log in again and retry once
					if(errorCode.equalsIgnoreCase(ServerErrorConstant.invalidSession)){
						LoginWithChatServer loginWithChatServer = new LoginWithChatServer(context);
						// The retry happens only when this login reports success and the single
						// retry is unused; every other invalid-session case ends as "ERROR".
						if(loginWithChatServer.isLoginSuccess()){
							if(tryCounter<1){
								tryCounter++;
								// Rebuilds the whole request, rereading the session id from the
								// store.
								return updatePin(oldPin,newPin, email);
							}	
						}
					}
					return "ERROR";
				}
			 }else{
				//response problem
				 httpResponse.getEntity().getContent().close();
			     // The body is released first; the IOException is caught below, so any non-200
			     // status also returns "ERROR".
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
	 * Returns true only when errorCode is present and equals "0" ignoring case, and returnValue
	 * reads as boolean true. A missing errorCode, a false or non-boolean returnValue, or
	 * unparsable text all give false.
	 */
	public boolean processReturn(String response){
		boolean manageTicketValidationResult = false;
		try{
			JSONObject jResult = new JSONObject(response);
		
			if(jResult.isNull("errorCode")){
			}else if(jResult.getString("errorCode").equalsIgnoreCase("0")){
				if (jResult.getBoolean("returnValue")) {
					Log.i(TAG,"processReturn errorCode "+ jResult.getString("errorCode"));
					manageTicketValidationResult = true;
				}		
			}				
		}catch(JSONException e){
			 e.printStackTrace();			 
		}	
		return manageTicketValidationResult;	
	}
	
	
	/**
	 * Returns at once while the request runs in the background. If no delegate is set, a failure
	 * shows only the toast.
	 */
	public boolean UpdatePin( final String oldPin,final String newPin, final String email){
		Context root = context;
		final ProgressDialog waitServerProgressDialog = ProgressDialog.show(root, 
				context.getResources().getString(R.string.please_wait), 
				context.getResources().getString(R.string.please_wait), true);
		// Uses the thread-pool executor so the task is not queued behind other AsyncTasks on the
		// default serial executor.
		new AsyncTask<Void, Void, String>() {			
			protected String doInBackground(Void... urls) {
				String result = "";
				result = updatePin(oldPin,newPin, email);
				return result;
			}

			protected void onPostExecute(String result) {										
				if(waitServerProgressDialog!=null){
					if(waitServerProgressDialog.isShowing()){
						waitServerProgressDialog.dismiss();
					}
				}
				// Any text other than "ERROR" counts as success; in practice updatePin yields
				// "true" here.
				if(result == null || result.equalsIgnoreCase("ERROR")){
					Toast.makeText(context, context.getResources().getString(R.string.failed_to_set_pin),Toast.LENGTH_SHORT).show();
					if(delegate!=null)
						delegate.PostExecute(false); //to notify
				}else{
					if(delegate!=null)
						delegate.PostExecute(true); //succeeded
				}								
			}		
		}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);		
		return updateResult;
	}
	
	public interface UpdatePinDelegate{
		public void PostExecute(boolean result);
	}
	
}
