/*
 * Creates a voting in a group through the chat web service and returns the server's returnValue as
 * a string, or "ERROR" on failure. getData puts the voting fields and the option list into a JSON
 * request and posts it over HTTPS to the stored chat subdomain. On an invalid-session reply it
 * logs in again and resends once, guarded by tryCounter. getVotingGroup runs getData on a
 * background thread and passes its result, on the main thread, to the delegate set through
 * setDelegate. processReturn here checks only the error code, and getData reads the return value
 * itself.
 */
package com.util.serverconnections.group;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.AnasWebserviceClient;
import com.util.PresistanceStore;
import com.util.SharedPresistanceStore;
import com.util.serverconnections.LoginWithChatServer;
import com.util.serverconnections.ServerErrorConstant;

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
import org.apache.http.protocol.HTTP;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CreateNewVoting {

    Context context;

    /**
     * Receives the result of getVotingGroup on the main thread: the server's return value on
     * success, or "ERROR" on failure.
     */
    public interface CreateNewVotingDelegate {
        public void PostExecute(String returnValue);
    }

    /**
     * Null means nobody is notified. It is read only when the background task finishes, so
     * setDelegate has to be called before then.
     */
    private CreateNewVotingDelegate delegate = null;

    public void setDelegate(CreateNewVotingDelegate _responder) {
        delegate = _responder;
    }

    String TAG = getClass().getSimpleName();
    /**
     * Caps session-renewal resends at one per instance; nothing resets it.
     */
    int tryCounter = 0;

    public CreateNewVoting(Context context) {
        this.context = context;
    }

    /**
     * Blocks on network I/O. Returns the returnValue field as text when the status is 200 and
     * errorCode is "0". After an invalid session and a successful re-login it returns the result
     * of one resend, and in every other case it returns "ERROR".
     */
    public String getData(String name, String description, int type, int durationInDays, String groupId, ArrayList<String> votingOptions, String messageId) {

        // Create JSON object with the request data
        JSONObject json = new JSONObject();

        // Create connection
        HttpClient httpClient = AnasWebserviceClient.getHttpsClient(new DefaultHttpClient());

        try {
            PresistanceStore store = new PresistanceStore(context);
            SharedPresistanceStore sharedPresistanceStore = new SharedPresistanceStore(
                    context);

            JSONArray jsonArrayVotingOptions = new JSONArray();

            // Copies the options in list order. An empty list sends an empty array, while a null
            // list throws NullPointerException, which none of the catch blocks below handle.
            for (int count = 0; count < votingOptions.size(); count++) {
                jsonArrayVotingOptions.put(votingOptions.get(count));
            }


            json.put("sessionId", sharedPresistanceStore.getSessionId());
            json.put("name", name);
            json.put("description", description);

            // type and durationInDays are put as ints, so they go out as JSON numbers, not
            // strings.
            json.put("type", type);
            json.put("durationInDays", durationInDays);

            json.put("groupId", groupId);

            json.put("votingOptions", jsonArrayVotingOptions);

            json.put("messageId", messageId);

            String subDomain = store.getChatSubDomain();

            // Unlike the other request classes here, this body is encoded as UTF-8. It looks like
            // {createNewVoting:{"sessionId":"s1","name":"Lunch","votingOptions":["A","B"],...}},
            // with the operation name unquoted.
            StringEntity se = new StringEntity(String.format("{%s:%s}", "createNewVoting", json), HTTP.UTF_8);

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

                Log.i("createNewVoting", result);

                JSONObject jsonData = new JSONObject(result);
                // A missing errorCode throws JSONException and leads to "ERROR"; a numeric 0
                // becomes the string "0".
                String errorCode = jsonData.get("errorCode").toString();

                if (errorCode.equals("0")) {// no errors

                    // processReturn checks the same errorCode again, so it is true on this path.
                    // returnValue is read with getString, which turns a number or boolean into its
                    // text. If the field is missing it throws JSONException, and the method
                    // returns "ERROR".
                    if (processReturn(result)) {

                        jsonData = new JSONObject(result);
                        String returnValue = jsonData.getString("returnValue");

                        return returnValue;
                    }

                } else if (errorCode.equalsIgnoreCase(ServerErrorConstant.invalidSession)) {

                    // Re-login comes first; only the first invalid session on this instance
                    // resends, and the nested call's string is returned as is.
                    if (new LoginWithChatServer(context).isLoginSuccess() && tryCounter < 1) {
                        ++tryCounter;
                        return getData(name, description, type, durationInDays, groupId, votingOptions, messageId);
                    }
                }

            } else {
                response.getEntity().getContent().close();
                // Caught by the IOException handler below, so a non-200 status yields "ERROR".
                throw new IOException(statusLine.getReasonPhrase());
            }


        } catch (ClientProtocolException e) {
            e.printStackTrace();

        } catch (IOException e) {
            e.printStackTrace();

        } catch (JSONException e) {
            e.printStackTrace();
        } finally {
            httpClient.getConnectionManager().shutdown();
        }

        // Reached after a non-200 status, any parse error, an unknown error code, or an invalid
        // session that could not be renewed or was already retried once.
        return "ERROR";

    }

    /**
     * Only the error code decides the result: true when errorCode is present, not null and equal
     * to "0" ignoring case.
     */
    public boolean processReturn(String result) {

        boolean return_ = false;
        try {
            JSONObject jsonData = new JSONObject(result);
            if (!jsonData.isNull("errorCode")
                    && jsonData.getString("errorCode")
                    .equalsIgnoreCase("0")) {

                return_ = true;
                Log.i(TAG, "processReturn errorCode "
                        + jsonData.getString("errorCode"));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return return_;
    }

    /**
     * Returns at once; getData runs on AsyncTask's thread pool, so several requests can run in
     * parallel. The background work uses a new CreateNewVoting, so its retry counter starts at
     * zero, while the delegate read on completion belongs to this instance.
     */
    public void getVotingGroup(final Context activity, final String name, final String description, final int type, final int durationInDays, final String groupId, final ArrayList<String> votingOptions, final String messageId) {


        new AsyncTask<Void, Void, String>() {

            protected String doInBackground(Void... params) {

                return new CreateNewVoting(activity).getData(name, description, type, durationInDays, groupId, votingOptions, messageId);
            }


            @Override
            protected void onPostExecute(String result) {

                // Both outcomes reach the delegate with the raw string, so the delegate has to
                // tell success from failure by the "ERROR" value.
                if (result != null && !result.equalsIgnoreCase("ERROR")) {

                    if (delegate != null) {
                        delegate.PostExecute(result);
                    }

                } else {
                    if (delegate != null) {
                        delegate.PostExecute(result);
                    }
                }

            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

    }


}
