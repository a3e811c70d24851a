/*
 * Sends a busyVoipCall action for a conference room over HTTPS, with the user's own number as
 * callee and the given address as caller. busyVoipCall does the blocking POST with the stored
 * session id, and processReturn checks the reply's errorCode; together they give "success" or
 * "ERROR". An invalid-session reply is retried once, after a new login reports success.
 * SendBusyVoipCallequest runs this in a fresh instance on AsyncTask's thread pool and gives the
 * delegate a boolean on the UI thread.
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
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONException;
import org.json.JSONObject;

public class SendBusyVoipCall
{

	String TAG = this.getClass().getSimpleName();
	/**
	 * Typed as the interface nested in SendStartVoipCall, so setDelegate and onPostExecute use
	 * that interface's PostExecute(boolean).
	 */
	private SendStartVoipCall.SendStartVoipCallDelegate delegate;
	Context context;
	/**
	 * Never reset, so one instance retries an invalid-session reply at most once across all its
	 * calls.
	 */
	int tryCounter = 0;
	public SendBusyVoipCall(Context c) 
	{
		context = c;

	}

	public void setDelegate(SendStartVoipCall.SendStartVoipCallDelegate d)
	{
		delegate = d;
	}

	/**
	 * Blocking. Returns "success" only for a 200 reply whose errorCode is "0", and "ERROR" in
	 * every other case caught here.
	 */
	public String busyVoipCall(String conferenceRoomId,String calleeAddress) 
	{
		Log.i(TAG, "startVoipCall ()");
		JSONObject jsonRequest = new JSONObject();
		String response = "ERROR";
		HttpPost httpPost;
		HttpClient httpClient = null;
		httpClient = new DefaultHttpClient();

		try 
		{
			PresistanceStore ps =  new PresistanceStore(context);
			SharedPresistanceStore sharedPresistanceStore = new SharedPresistanceStore(context);
			String sessionId = sharedPresistanceStore.getSessionId();

			httpClient = AnasWebserviceClient.getHttpsClient(httpClient);

			jsonRequest.put("sessionId",sessionId);
			jsonRequest.put("conferenceRoomId",conferenceRoomId);
			// The user's own number goes in callee, and the calleeAddress argument goes in caller.
			jsonRequest.put("callee", ps.getInternationalPhoneNumber());
			jsonRequest.put("caller",calleeAddress);
			
			String chatSubDomain = ps.getChatSubDomain();
			String actionName = "busyVoipCall";
			// Produces a body such as
			// {busyVoipCall:{"sessionId":"s1","conferenceRoomId":"r1","callee":"c1","caller":"bob"}},
			// with the action name unquoted.
			StringEntity se = new StringEntity(String.format("{%s:%s}",actionName,jsonRequest));
			String link = "https://"+chatSubDomain+":8443/ChatWebservice/";
			Log.i("Link",link);
			httpPost = new HttpPost(link);

			httpPost.setEntity(se);
			se.setContentType("application/json");

			HttpResponse httpResponse1 = httpClient.execute(httpPost);
			StatusLine statusLine = httpResponse1.getStatusLine();
			byte[] JSONResponse;
			int statusCode = statusLine.getStatusCode();  
			if (statusCode == HttpStatus.SC_OK)
			{    
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				httpResponse1.getEntity().writeTo(out);
				out.close();
				JSONResponse = out.toByteArray();
				response = new String(JSONResponse);

				Log.i("startVoipCall", response);
				JSONObject jsonResponse = new JSONObject(response);
				// A missing errorCode makes get throw JSONException, which is caught below as
				// "ERROR".
				String errorCode = jsonResponse.get("errorCode").toString();
				if(errorCode.equals("0"))
				{
					// processReturn repeats the errorCode check on the same text, so on this
					// branch it returns true.
					boolean success = processReturn(response);
					if(success)
						response = "success";
					else
						response = "ERROR";
				}
				else
				{
					// Starting from tryCounter 0, an invalid-session reply after a successful
					// login raises the counter to 1 and posts again with the new session id. A
					// second invalid-session reply then gives "ERROR".
					if(errorCode.equalsIgnoreCase(ServerErrorConstant.invalidSession)
							&& new LoginWithChatServer(context).isLoginSuccess()
							&& tryCounter < 1)
					{
						tryCounter++;
						return busyVoipCall(conferenceRoomId, calleeAddress);
					}
					else
						response = "ERROR";
				}
			} 
			else
			{
				// Releases the connection before the IOException, which the IOException catch
				// turns into "ERROR".
				httpResponse1.getEntity().getContent().close();
				throw new IOException(statusLine.getReasonPhrase());
			}
		}
		catch (ClientProtocolException e) 
		{
			response = "ERROR";
			e.printStackTrace();
		} 
		catch (IOException e)
		{
			response = "ERROR";
			e.printStackTrace();
		} 
		catch (JSONException e) 
		{
			response = "ERROR";
			e.printStackTrace();
		}
		finally
		{
			// Shuts this attempt's client down on every exit, including the early return of a
			// retry.
			if (httpClient != null)
				httpClient.getConnectionManager().shutdown();
		}

		return response;
	}


	/**
	 * True only when the text parses as a JSON object whose errorCode is present and equals "0",
	 * ignoring case. Unparsable text gives false.
	 */
	public boolean processReturn(String result)
	{
		boolean success = false;
		JSONObject resultJSON;
		try
		{
			resultJSON = new JSONObject(result);
			if ((resultJSON.isNull("errorCode") == false) && (resultJSON.getString("errorCode").equalsIgnoreCase("0")))
			{
				Log.i(TAG, "processReturn errorCode " + resultJSON.getString("errorCode"));
				success = true;
			}
		}
		catch (JSONException e)
		{
			success = false;
			e.printStackTrace();
		}
		return success;
	}


	/**
	 * Builds a new instance for the work, so its tryCounter starts at 0 and each request gets its
	 * own retry. The delegate is read from this instance when the task finishes.
	 */
	public void SendBusyVoipCallequest(final Context activity ,final String conferenceRoomId, final String calleeAddress)
	{
		new AsyncTask<Void, Void, String>()
		{

			@Override
			protected String doInBackground(Void... params)
			{
				SendBusyVoipCall sendStartVoipCall = new SendBusyVoipCall(activity);
				String status = sendStartVoipCall.busyVoipCall(conferenceRoomId, calleeAddress);
				return status;
			}

			@Override
			protected void onPostExecute(String result) 
			{
				super.onPostExecute(result);
				// Both null and any casing of "ERROR" map to false; any other string, such as
				// "success", maps to true.
				if(result == null)
				{
					if(delegate!= null)
						delegate.PostExecute(false);
				}
				else
				{
					if(result.equalsIgnoreCase("ERROR"))
					{
						if(delegate!= null)
							delegate.PostExecute(false);
					}
					else
					{
						if(delegate!= null)
							delegate.PostExecute(true);	
					}
				}

			}


		}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	/**
	 * This nested interface is not the type that setDelegate accepts; that type is
	 * SendStartVoipCall.SendStartVoipCallDelegate.
	 */
	public interface SendStartVoipCallDelegate
	{
		public void PostExecute(boolean success);
	}
}
