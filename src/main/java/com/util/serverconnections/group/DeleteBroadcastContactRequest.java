/*
 * Removes one contact from a broadcast list on the chat web service and reports success as a
 * boolean. deleteContact sends the session id, broadcast id and contact as JSON over HTTPS to the
 * stored chat subdomain, then passes a successful reply to processReturn, which needs a true
 * returnValue. An invalid-session reply triggers a re-login and a single resend, guarded by
 * tryCounter on this instance. The method blocks on the network and does no UI or local database
 * work.
 */
package com.util.serverconnections.group;

import android.content.Context;
import android.util.Log;

import com.AnasWebserviceClient;
import com.util.PresistanceStore;
import com.util.SharedPresistanceStore;
import com.util.serverconnections.LoginWithChatServer;
import com.util.serverconnections.ServerErrorConstant;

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

public class DeleteBroadcastContactRequest {
    Context context;
    String TAG = getClass().getSimpleName();
    /**
     * Allows one session-renewal resend per instance; never reset.
     */
    int tryCounter = 0;

    public DeleteBroadcastContactRequest(Context context) {
        this.context = context;
    }

    /**
     * Returns true only for status 200, errorCode "0" and returnValue true. Network, HTTP and JSON
     * errors are caught, printed and give false.
     */
    public boolean deleteContact(String broadcastId, String contact) {

        Log.i(TAG, "confirmJoinGroupRequest()");

        // Create JSON object with the request data
        JSONObject json = new JSONObject();

        // Create connection
        HttpClient httpClient = AnasWebserviceClient.getHttpsClient(new DefaultHttpClient());

        try {
            PresistanceStore store = new PresistanceStore(context);
            SharedPresistanceStore sharedPresistanceStore = new SharedPresistanceStore(
                    context);
            json.put("sessionId", sharedPresistanceStore.getSessionId());
            json.put("broadcastId", broadcastId);
            json.put("contact", contact);

            String subDomain = store.getChatSubDomain();

            // Produces, for example,
            // {deleteBroadcastContact:{"sessionId":"s1","broadcastId":"b2","contact":"c3"}}, with
            // no charset given, so the library's default applies.
            StringEntity se = new StringEntity(String.format("{%s:%s}",
                    "deleteBroadcastContact", json));

            String strURL = "https://" + subDomain + ":8443/ChatWebservice/";
            Log.i("Link", strURL);

            HttpPost request = new HttpPost(strURL);
            request.setEntity(se);
            se.setContentType("application/json");

            HttpResponse response = httpClient.execute(request);

            StatusLine statusLine = response.getStatusLine();
            if (statusLine.getStatusCode() == HttpStatus.SC_OK) {

                // Read response into a buffered stream
                ByteArrayOutputStream content = new ByteArrayOutputStream();
                response.getEntity().writeTo(content);

                // Return result from buffered stream
                content.close();

                String result = content.toString();

                Log.i("processNotifications", result);

                JSONObject jsonData = new JSONObject(result);
                // A reply without errorCode throws JSONException here and ends in false; a numeric
                // 0 becomes "0".
                String errorCode = jsonData.get("errorCode").toString();

                if (errorCode.equals("0")) {// no errors

                    return processReturn(result);

                } else if (errorCode.equalsIgnoreCase(ServerErrorConstant.invalidSession)) {

                    // After a successful re-login the first invalid session resends with the same
                    // arguments. Later ones on this instance fall through to false.
                    if (new LoginWithChatServer(context).isLoginSuccess() && tryCounter < 1) {
                        tryCounter++;
                        return deleteContact(broadcastId, contact);
                    }
                }

            } else {
                response.getEntity().getContent().close();
                // Caught below, so any non-200 status returns false after the stream is closed.
                throw new IOException(statusLine.getReasonPhrase());
            }

        } catch (ClientProtocolException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        } finally {
            // Shuts down this call's client on every path, including after a recursive resend.
            httpClient.getConnectionManager().shutdown();
        }

        return false;

    }

    /**
     * Needs errorCode "0" and a boolean-true returnValue; a missing field throws JSONException and
     * gives false.
     */
    public boolean processReturn(String result) {

        boolean retrunValue = false;
        try {
            JSONObject jsonData = new JSONObject(result);
            if (!jsonData.isNull("errorCode") && jsonData.getString("errorCode").equalsIgnoreCase("0")) {
                if (jsonData.getBoolean("returnValue")) {
                    retrunValue = true;
                    Log.i(TAG, "processReturn errorCode " + jsonData.getString("errorCode"));
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return retrunValue;
    }

}
