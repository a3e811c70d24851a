/*
 * Sends a hangupAll action for a conference room over HTTPS, naming a source number and a list of
 * contacts. hangupVoipCall does the blocking POST with the stored session id, and processReturn
 * checks the reply's errorCode; together they give "success" or "ERROR". An invalid-session reply
 * is retried once, after a new login reports success. SendHangupvoipCallequest runs this in a
 * fresh instance on AsyncTask's thread pool and passes a boolean to the delegate on the UI thread.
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
import java.util.ArrayList;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SendHangupAll
{

	String TAG = this.getClass().getSimpleName();
	private SendHangupVoipCallDelegate delegate;
	Context context;
	/**
	 * Never reset, so one instance retries an invalid-session reply at most once over its
	 * lifetime.
	 */
	int tryCounter = 0;
	public SendHangupAll(Context c) 
	{
		context = c;

	}

	public void setDelegate(SendHangupVoipCallDelegate d)
	{
		delegate = d;
	}

	/**
	 * Blocking. Returns "success" only for a 200 reply with errorCode "0", and "ERROR" otherwise.
	 * A null contactsList throws NullPointerException out of the method, since that exception is
	 * not caught; the finally block still shuts the client down.
	 */
	public String hangupVoipCall(String conferenceRoomId, String number ,ArrayList<String> contactsList) 
	{
		Log.i(TAG, "hangupVoipCall ()");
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
			jsonRequest.put("source",number);
			// Copies contacts in list order. An empty list sends "contacts":[], and duplicates are
			// sent as they are.
			JSONArray contactArray = new JSONArray();
			for(String contact : contactsList)
				contactArray.put(contact);
			
			jsonRequest.put("contacts",contactArray);
			
			
			String chatSubDomain = ps.getChatSubDomain();
			String actionName = "hangupAll";
			// Gives a body such as
			// {hangupAll:{"sessionId":"s1","conferenceRoomId":"r1","source":"n1","contacts":["a","b"]}},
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

				Log.i("hangUpAll", response);
				JSONObject jsonResponse = new JSONObject(response);
				// get throws JSONException if errorCode is absent, which the JSON catch turns into
				// "ERROR".
				String errorCode = jsonResponse.get("errorCode").toString();
				if(errorCode.equals("0"))
				{
					// processReturn checks the same errorCode again, so on this branch it returns
					// true.
					boolean success = processReturn(response);
					if(success)
						response = "success";
					else
						response = "ERROR";
				}
				else
				{
					// From tryCounter 0, an invalid-session reply after a successful login sets it
					// to 1 and resends with the same room, source and contacts. A second
					// invalid-session reply gives "ERROR".
					if(errorCode.equalsIgnoreCase(ServerErrorConstant.invalidSession)
							&& new LoginWithChatServer(context).isLoginSuccess()
							&& tryCounter < 1)
					{
						tryCounter++;
						return hangupVoipCall(conferenceRoomId, number, contactsList);
					}
					else
						response = "ERROR";
				}
			} 
			else
			{
				// Closes the content to free the connection; the IOException thrown next is caught
				// and becomes "ERROR".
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
			// Runs on every exit, so each attempt, including a retry, shuts down the client it
			// created.
			if (httpClient != null)
				httpClient.getConnectionManager().shutdown();
		}

		return response;
	}


	/**
	 * True only when the text parses as a JSON object whose errorCode is present and equals "0",
	 * ignoring case.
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
	 * Does the request in a new instance, so its tryCounter starts at 0 for every call. The
	 * delegate is read from this instance when the task finishes.
	 */
	public void SendHangupvoipCallequest(final Context activity ,final String conferenceRoomId, final String number ,final ArrayList<String> contactsList)
	{
		new AsyncTask<Void, Void, String>()
		{

			@Override
			protected String doInBackground(Void... params)
			{
				SendHangupAll sendStartVoipCall = new SendHangupAll(activity);
				String status = sendStartVoipCall.hangupVoipCall(conferenceRoomId, number ,contactsList);
				return status;
			}

			@Override
			protected void onPostExecute(String result) 
			{
				super.onPostExecute(result);
				// null and any casing of "ERROR" become false; any other string, such as
				// "success", becomes true.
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
	 * PostExecute is called on the UI thread with the mapped success flag, and only when a
	 * delegate was set.
	 */
	public interface SendHangupVoipCallDelegate
	{
		public void PostExecute(boolean success);
	}
}
