/*
 * Reserves a conference room on the chat web service for a call to a given address and hands back
 * the room id. reserveConferenceRoom does a blocking HTTPS POST that carries the stored session id
 * and the user's international number, then passes a successful reply to processReturn, which
 * pulls out returnValue. ReserveConferenceRoomequest runs that work in a fresh instance on
 * AsyncTask's thread pool and gives the result, with the stored callId, to the delegate on the UI
 * thread. An invalid-session reply is retried once, and only when a new login reports success.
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

public class ReserveConferenceRoom{

	private ReserveConferenceRoomDelegate delegate;
	String TAG = this.getClass().getSimpleName();
	/**
	 * Set by ReserveConferenceRoomequest and handed back with the result, so the delegate can
	 * match a reply to its call.
	 */
	String callId;
	/**
	 * Never reset, so on one instance only the first invalid-session reply, across all calls, is
	 * retried.
	 */
	int tryCounter = 0;

	Context context;
	public static final int TYPE_CALL = 0;
	public static final int TYPE_GROUP_CALL = 1;

	public ReserveConferenceRoom(Context c) 
	{
		context = c;
	}
	
	public String getCallId()
	{
		return callId;
	}
	
	public void setDelegate(ReserveConferenceRoomDelegate d)
	{
		delegate = d;
	}
	
	/**
	 * Blocks on network I/O, so call it off the UI thread. Returns the room id from returnValue on
	 * success. Returns "Error" for a non-200 status, an unparsable body, a reply without
	 * errorCode, or a non-zero errorCode that isn't retried.
	 */
	public String reserveConferenceRoom(String calleeAddress, int calltype) 
	{
		Log.i(TAG, "reserveConferenceRoom ()");
		JSONObject jsonRequest = new JSONObject();
		String response = "Error";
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
			jsonRequest.put("caller",ps.getInternationalPhoneNumber());
			jsonRequest.put("callee",calleeAddress);
			jsonRequest.put("type",calltype);
			
			String chatSubDomain = ps.getChatSubDomain();
			String actionName = "reserveConferenceRoom";
			// The action name wraps the request unquoted, e.g.
			// {reserveConferenceRoom:{"sessionId":"s1","caller":"c1","callee":"bob","type":1}}.
			StringEntity se = new StringEntity(String.format("{%s:%s}",actionName,jsonRequest));
			String link = "https://"+chatSubDomain+":8443/ChatWebservice/";
			Log.i("Link",link);
			httpPost = new HttpPost(link);

			httpPost.setEntity(se);
			// Setting the content type after setEntity still takes effect, because the request
			// holds this same entity object.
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

				Log.i("reserveConferenceRoom", response);
				JSONObject jsonResponse = new JSONObject(response);
				// get throws JSONException when errorCode is absent, and the catch below turns
				// that into "Error". toString makes a numeric 0 and a string "0" compare alike.
				String errorCode = jsonResponse.get("errorCode").toString();
				if(errorCode.equals("0"))
				{
					response = processReturn(response);
				}
				else
				{
					// With tryCounter at 0, an invalid-session code after a successful login sets
					// it to 1 and repeats the request, which reads the new session id. A second
					// invalid-session reply finds 1 < 1 false and yields "Error".
					if(errorCode.equalsIgnoreCase(ServerErrorConstant.invalidSession)
							&& new LoginWithChatServer(context).isLoginSuccess()
							&& tryCounter < 1)
					{
						tryCounter++;
						return reserveConferenceRoom(calleeAddress, calltype);
					}
					else
						response = "Error";
				}
			} 
			else
			{
				// Closing the content releases the connection before the IOException is raised;
				// the IOException catch then returns "Error".
				httpResponse1.getEntity().getContent().close();
				throw new IOException(statusLine.getReasonPhrase());
			}
		}
		catch (ClientProtocolException e) 
		{
			response = "Error";
			e.printStackTrace();
		} 
		catch (IOException e)
		{
			response = "Error";
			e.printStackTrace();
		} 
		catch (JSONException e) 
		{
			response = "Error";
			e.printStackTrace();
		}
		finally
		{
			// Runs on every exit, including the early retry return, so each attempt's client is
			// shut down; the recursive call builds its own client.
			httpClient.getConnectionManager().shutdown();
		}

		return response;
	}


	public String processReturn(String result)
	{
		// Returns returnValue when errorCode is present and equals "0". Returns null when
		// errorCode is missing or non-zero, and "Error" when the text won't parse or returnValue
		// is absent.
		String conferenceRoomId = null;
		JSONObject resultJSON;
		try
		{

			resultJSON = new JSONObject(result);
			if ((resultJSON.isNull("errorCode") == false) && (resultJSON.getString("errorCode").equalsIgnoreCase("0")))
			{
				Log.i(TAG, "processReturn errorCode " + resultJSON.getString("errorCode"));
				conferenceRoomId = resultJSON.getString("returnValue");
			}
		}
		catch (JSONException e)
		{
			conferenceRoomId = "Error";
			e.printStackTrace();
		}
		return conferenceRoomId;
	}


	/**
	 * Stores callId here, then does the request in a new instance built with the given context.
	 * That instance's tryCounter starts at 0, so each request made this way gets its own retry.
	 */
	public void ReserveConferenceRoomequest(final Context activity ,final String calleeAddress, final int calltype, final String callId)
	{
		this.callId = callId;
		new AsyncTask<Void, Void, String>()
		{

			@Override
			protected String doInBackground(Void... params)
			{
				ReserveConferenceRoom reserveConferenceRoom = new ReserveConferenceRoom(activity);
				String conferenceRoomId = reserveConferenceRoom.reserveConferenceRoom(calleeAddress, calltype);
				return conferenceRoomId;
			}

			@Override
			protected void onPostExecute(String result) 
			{
				super.onPostExecute(result);
				// The delegate field is read when the task finishes, so one set after the request
				// starts is still called; with none set, the result is dropped.
				if(delegate!=null)
				{
					delegate.PostExecute(result, callId);
				}
			}

			
		}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}


	/**
	 * result is the room id, null or "Error", and callId is the value given to
	 * ReserveConferenceRoomequest.
	 */
	public interface ReserveConferenceRoomDelegate
	{
		public void PostExecute(String result, String callId);
	}



}
