/*
 * Sends one chat message or a batch of them to the chat web service over HTTPS. sendMessage and
 * sendBulkMessage both turn ChatRoomBean records into JSON through createMessageRecordJSON and add
 * the stored session id and authentication hash. Each then posts a UTF-8 body and returns the raw
 * reply, the server's errorCode or "ERROR". The two methods share one tryCounter, so an instance
 * retries an invalid-session reply at most once, after a new login succeeds. processReturn turns a
 * reply string into a success flag.
 */
package com.util.serverconnections;

import android.content.Context;
import android.util.Log;

import com.AnasWebserviceClient;
import com.model.ChatRoomBean;
import com.util.ApplicationStatics;
import com.util.PresistanceStore;
import com.util.SharedPresistanceStore;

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
import org.apache.http.message.BasicHeader;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SendChatMessage{

	String TAG = this.getClass().getSimpleName();
	Context context;
	/**
	 * Shared by sendMessage and sendBulkMessage and never reset: once either one has retried,
	 * neither retries again on this instance.
	 */
	private int tryCounter = 0;
	public SendChatMessage(Context c) 
	{
		context = c;
	}

	/**
	 * Blocking. Returns the whole reply JSON when errorCode is "0" and the errorCode text for
	 * other server codes, e.g. the string "3" for code 3. Returns "ERROR" for a non-200 status, an
	 * I/O failure or an unparsable reply, so callers must tell these three forms apart.
	 */
	public String sendMessage(com.model.ChatRoomBean msgbean)
	{
		Log.i(TAG, "sendMessage()");
		JSONObject jsonRequest = new JSONObject();
		HttpPost httpPost;
		HttpClient httpClient = null;
		httpClient = new DefaultHttpClient();

		try 
		{
			// Built before any network work. A bean field that fails to convert leaves its key out
			// rather than stopping the send.
			JSONObject messageRecordJSON = createMessageRecordJSON(msgbean);
			
			PresistanceStore ps =  new PresistanceStore(context);
			SharedPresistanceStore sharedPresistanceStore = new SharedPresistanceStore(context);
			String sessionId = sharedPresistanceStore.getSessionId();

			httpClient = AnasWebserviceClient.getHttpsClient(httpClient);
			jsonRequest.put("sessionId",sessionId);
			jsonRequest.put("sessionHash",ps.getAuthenticationHash());
			jsonRequest.put("messageRecord", messageRecordJSON);

			String chatSubDomain = ps.getChatSubDomain();
			String actionName = "sendChatMessageWithHash";
			// Passing the charset encodes message text as UTF-8; without it the entity would use
			// HttpClient's ISO-8859-1 default. The body takes the form
			// {sendChatMessageWithHash:{"sessionId":..,"sessionHash":..,"messageRecord":{..}}}.
			final StringEntity se = new StringEntity(String.format("{%s:%s}",actionName,jsonRequest),"UTF-8");
			final String link = "https://"+chatSubDomain+":8443/ChatWebservice/";
			Log.i("Link",link);
			httpPost = new HttpPost(link);
			se.setContentType("application/json");
			httpPost.setHeader(new BasicHeader("Content-Encoding", "UTF-8"));
			httpPost.setEntity(se);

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
				// Decodes the reply with the platform default charset, which is UTF-8 on Android.
				String response = new String(JSONResponse);
				Log.i("processNotifications", response);

				JSONObject jsonResponse = new JSONObject(response);
				// A missing errorCode throws JSONException here, which is caught below as "ERROR".
				String errorCode = jsonResponse.get("errorCode").toString();
				if(errorCode.equals("0"))
				{
					return response;
				}
				else
				{
					// With tryCounter at 0, an invalid-session code after a successful login sets
					// it to 1 and sends the same bean again with the new session id. Any later
					// non-zero code is returned as is.
					if(errorCode.equalsIgnoreCase(ServerErrorConstant.invalidSession)
							&& new LoginWithChatServer(context).isLoginSuccess()
							&& tryCounter < 1)
					{
						tryCounter++;
						return sendMessage(msgbean);
					}
					else
						return errorCode;
				}
			} 
			else
			{
				// Releases the connection, then raises an IOException that the IOException catch
				// maps to "ERROR".
				httpResponse1.getEntity().getContent().close();
				throw new IOException(statusLine.getReasonPhrase());
			}
		}
		catch (ClientProtocolException e) 
		{
			e.printStackTrace();
			return "ERROR";
		} 
		catch (IOException e)
		{
			e.printStackTrace();
			return "ERROR";
		} 
		catch (JSONException e) 
		{
			e.printStackTrace();
			return "ERROR";
		}    
		finally
		{
			// Runs after each return value is computed, so the client shuts down on the early
			// returns as well.
			if (httpClient != null)
				httpClient.getConnectionManager().shutdown();
		}
	}
	
	/**
	 * Same flow as sendMessage, but with the sendChatMessagesWithHash action and a messageRecords
	 * array. An empty list sends an empty array. A null list throws NullPointerException out of
	 * the method, because that exception is not among those caught; the finally block still runs.
	 */
	public String sendBulkMessage(List<ChatRoomBean> msgList)
	{
		Log.i(TAG, "sendMessage()");
		JSONObject jsonRequest = new JSONObject();
		HttpPost httpPost;
		HttpClient httpClient = null;
		httpClient = new DefaultHttpClient();

		try 
		{
			JSONArray messageRecordsJSON = createMessageRecordsJSONArray(msgList);
			
			PresistanceStore ps =  new PresistanceStore(context);
			SharedPresistanceStore sharedPresistanceStore = new SharedPresistanceStore(context);
			String sessionId = sharedPresistanceStore.getSessionId();

			httpClient = AnasWebserviceClient.getHttpsClient(httpClient);
			jsonRequest.put("sessionId",sessionId);
			jsonRequest.put("sessionHash",ps.getAuthenticationHash());
			jsonRequest.put("messageRecords", messageRecordsJSON);
			// Only the message records are logged; the session id and hash stay out of the log
			Log.i("SendChatMessages", messageRecordsJSON.toString());

			String chatSubDomain = ps.getChatSubDomain();
			String actionName = "sendChatMessagesWithHash";
			final StringEntity se = new StringEntity(String.format("{%s:%s}",actionName,jsonRequest),"UTF-8");
			final String link = "https://"+chatSubDomain+":8443/ChatWebservice/";
			Log.i("Link",link);
			httpPost = new HttpPost(link);
			se.setContentType("application/json");
			httpPost.setHeader(new BasicHeader("Content-Encoding", "UTF-8"));
			httpPost.setEntity(se);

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
				String response = new String(JSONResponse);
				Log.i("processNotifications", response);

				JSONObject jsonResponse = new JSONObject(response);
				// Like sendMessage, a missing errorCode ends in "ERROR", and a non-zero code other
				// than a retried invalid session is returned as its text.
				String errorCode = jsonResponse.get("errorCode").toString();
				if(errorCode.equals("0"))
				{
					return response;
				}
				else
				{
					if(errorCode.equalsIgnoreCase(ServerErrorConstant.invalidSession)
							&& new LoginWithChatServer(context).isLoginSuccess()
							&& tryCounter < 1)
					{
						tryCounter++;
						// The retry rebuilds every record from the same list and reads the new
						// session id.
						return sendBulkMessage(msgList);
					}
					else
						return errorCode;
				}
			} 
			else
			{
				httpResponse1.getEntity().getContent().close();
				throw new IOException(statusLine.getReasonPhrase());
			}
		}
		catch (ClientProtocolException e) 
		{
			e.printStackTrace();
			return "ERROR";
		} 
		catch (IOException e)
		{
			e.printStackTrace();
			return "ERROR";
		} 
		catch (JSONException e) 
		{
			e.printStackTrace();
			return "ERROR";
		}    
		finally
		{
			if (httpClient != null)
				httpClient.getConnectionManager().shutdown();
		}
	}
	
	/**
	 * Keeps list order, one record per bean, and duplicates are kept as well.
	 */
	private JSONArray createMessageRecordsJSONArray(List<ChatRoomBean> msgList)
	{
		JSONArray array = new JSONArray();
		for(ChatRoomBean msg : msgList)
		{
			JSONObject object = createMessageRecordJSON(msg);
			array.put(object);
		}
		
		return array;
	}
	
	/**
	 * Maps bean fields to the server's keys and formats messageDate through
	 * ApplicationStatics.getDateStringUTC. org.json's put drops a key whose value is null. If a
	 * put throws, the exception is only logged and the keys added so far are returned.
	 */
	private JSONObject createMessageRecordJSON(ChatRoomBean msgbean)
	{
		JSONObject jsonRequest = new JSONObject();
		try
		{
			jsonRequest.put("from",msgbean.getMessageFrom());
			jsonRequest.put("mediaType",msgbean.getMediaType());
			jsonRequest.put("destType",msgbean.getDestType());
			jsonRequest.put("messageBody", msgbean.getMessageText());
			jsonRequest.put("messageDate", ApplicationStatics.getDateStringUTC(msgbean.getMessageDate()));
			jsonRequest.put("messageId",msgbean.getMessageID());
			jsonRequest.put("to",msgbean.getMessageTo());
			Log.i("sendChatMessage", "sendChatMessage:"+jsonRequest.toString());
		}
		catch(JSONException e)
		{
			e.printStackTrace();
		}
		return jsonRequest;

	}

	/**
	 * True only for text that parses as a JSON object with a non-null errorCode equal to "0",
	 * ignoring case. From sendMessage's outputs, a full success reply gives true, while "ERROR" or
	 * a bare code such as "3" fail to parse and give false.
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
	

}
