/*
 * Asks the chat web service to confirm that the user joins a group, and reports the outcome as a
 * boolean. confirmJoinGroupRequest builds a JSON body from the stored session id and the group id.
 * It posts the body over HTTPS to the chat subdomain read from PresistanceStore and hands a
 * successful reply to processReturn. On an invalid-session reply it logs in again and resends
 * once, and the tryCounter field carries the retry count into the recursive call. The call blocks
 * on network I/O, so it belongs off the Android main thread.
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

public class ConfirmJoinGroup {

    Context context;
    String TAG = getClass().getSimpleName();
    /**
     * Counts session-renewal resends for this instance and is never reset, so an instance resends
     * at most once over its whole lifetime.
     */
    int tryCounter = 0;

    public ConfirmJoinGroup(Context context) {
        this.context = context;
    }

    /**
     * Returns true only when the HTTP status is 200, errorCode is "0" and returnValue is true.
     * Every caught exception and every other error code ends in false.
     */
    public boolean confirmJoinGroupRequest(String groupId) {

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
            json.put("groupId", groupId);

            String subDomain = store.getChatSubDomain();

            // Wraps the request object under the operation name, for example
            // {confirmJoinGroup:{"sessionId":"s1","groupId":"g7"}}. The name goes in without
            // quotes, and no charset is passed, so the entity uses the library's default charset.
            StringEntity se = new StringEntity(String.format("{%s:%s}",
                    "confirmJoinGroup", json));

            String strURL = "https://" + subDomain + ":8443/ChatWebservice/";
            Log.i("Link", strURL);

            HttpPost request = new HttpPost(strURL);
            request.setEntity(se);
            se.setContentType("application/json");

            // Blocks until the server replies; a connection failure throws an IOException, which
            // is caught below.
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
                // get throws JSONException when errorCode is missing, and that path returns false.
                // toString turns a numeric 0 into "0", so both 0 and "0" pass the check below.
                String errorCode = jsonData.get("errorCode").toString();

                if (errorCode.equals("0")) {// no errors

                    return processReturn(result);

                } if (errorCode.equalsIgnoreCase(ServerErrorConstant.invalidSession)) {

                    // The login is evaluated before the counter check. Only the first invalid
                    // session on this instance resends the request, and the recursive call opens
                    // its own client and its result is returned unchanged.
                    if (new LoginWithChatServer(context).isLoginSuccess() && tryCounter < 1) {
                        tryCounter++;
                        return confirmJoinGroupRequest(groupId);
                    }
                }

            } else {
                // Close
                response.getEntity().getContent().close();
                // Thrown inside the same try, so it is caught below and the method returns false.
                // The content stream is closed first so the connection is released.
                throw new IOException(statusLine.getReasonPhrase());
            }

        } catch (ClientProtocolException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        } finally {
            // Runs on every exit path, including after a recursive resend has returned, and shuts
            // down only the client created by this call.
            httpClient.getConnectionManager().shutdown();
        }

        return false;

    }

    /**
     * Parses the reply again and needs both errorCode "0" and a returnValue that reads as boolean
     * true. A missing or non-boolean returnValue raises JSONException, so the result is false.
     */
    public boolean processReturn(String result) {

        boolean retrunValue = false;
        try {
            JSONObject jsonData = new JSONObject(result);
            if (!jsonData.isNull("errorCode")
                    && jsonData.getString("errorCode")
                    .equalsIgnoreCase("0")) {

                if (jsonData.getBoolean("returnValue")) {
                    retrunValue = true;
                    Log.i(TAG, "processReturn errorCode "
                            + jsonData.getString("errorCode"));
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return retrunValue;
    }

}
