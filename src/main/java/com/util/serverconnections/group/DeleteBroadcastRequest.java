/*
 * Deletes a broadcast list after the user confirms, first on the chat web service and then in the
 * local database. DeleteBroadcast shows a confirmation dialog whose Delete button calls
 * SendDeleteBroadcastRequest. That method shows a progress dialog and runs
 * sendDeleteBroadcastToServer on a background thread. sendDeleteBroadcastToServer posts the
 * session id and broadcast id as JSON over HTTPS and resends once after a successful re-login on
 * an invalid session. Back on the main thread, the local copy is deleted only after a true result,
 * and the optional delegate learns the outcome either way.
 */
package com.util.serverconnections.group;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.Toast;

import com.AnasWebserviceClient;
import com.As7ab.R;
import com.brarobex.chat.GroupInfoActivity;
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

public class DeleteBroadcastRequest {
    /**
     * Called on the main thread with true after the broadcast is gone on the server and locally,
     * or with false after the failure toast.
     */
    public interface DeleteBroadcastDelegate {
        public void PostExecute(boolean success);
    }

    /**
     * Null means no callback; the toast and local deletion still happen.
     */
    private DeleteBroadcastDelegate delegate = null;

    public void setDelegate(DeleteBroadcastDelegate _responder) {
        delegate = _responder;
    }

    Context context;
    String TAG = getClass().getSimpleName();
    /**
     * Limits session-renewal resends to one per instance; never reset.
     */
    int tryCounter = 0;

    public DeleteBroadcastRequest(Context context) {
        this.context = context;
    }

    /**
     * Blocks on network I/O. Returns true only for status 200, errorCode "0" and returnValue true;
     * all caught errors give false.
     */
    public boolean sendDeleteBroadcastToServer(String broadcastId) {
        Log.i(TAG, "DeleteBroadcastRequest()");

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

            String subDomain = store.getChatSubDomain();

            // Produces, for example, {deleteBroadcast:{"sessionId":"s1","broadcastId":"b2"}}, with
            // the operation name unquoted and the library's default charset.
            StringEntity se = new StringEntity(String.format("{%s:%s}",
                    "deleteBroadcast", json));

            String strURL = "https://" + subDomain
                    + ":8443/ChatWebservice/";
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
                // A missing errorCode throws JSONException and gives false; a numeric 0 becomes
                // "0".
                String errorCode = jsonData.get("errorCode").toString();

                if (errorCode.equals("0")) {// no errors

                    return processReturn(result);

                } else if (errorCode.equalsIgnoreCase(ServerErrorConstant.invalidSession)) {
                    // Re-login runs first. Only the first invalid session on this instance
                    // resends, and the nested result is returned directly.
                    if (new LoginWithChatServer(context).isLoginSuccess() && tryCounter < 1) {
                        tryCounter++;
                        return sendDeleteBroadcastToServer(broadcastId);
                    }
                }

            } else {
                // Close
                response.getEntity().getContent().close();
                // Caught by the IOException handler below, so a non-200 status returns false.
                throw new IOException(statusLine.getReasonPhrase());
            }

        } catch (ClientProtocolException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();

        } finally {
            // Runs after any recursive resend has returned and closes only this call's client.
            httpClient.getConnectionManager().shutdown();
        }

        return false;

    }

    /**
     * Needs errorCode "0" and a boolean-true returnValue; otherwise, or on a parse error, false.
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

    /**
     * Has to be called on the main thread, because it shows a dialog and starts an AsyncTask. The
     * background work uses a new DeleteBroadcastRequest, so its retry counter starts at zero.
     */
    public void SendDeleteBroadcastRequest(final Context activity, final String broadcastId) {

        final ProgressDialog waitServerProgressDialog = ProgressDialog.show(activity, activity.getResources().getString(R.string.please_wait), activity.getResources().getString(R.string.please_wait), true);

        new AsyncTask<Void, Void, Boolean>() {

            protected Boolean doInBackground(Void... params) {
                return new DeleteBroadcastRequest(activity).sendDeleteBroadcastToServer(broadcastId);
            }


            @Override
            protected void onPostExecute(Boolean result) {

                // The progress dialog is dismissed first on both outcomes, before any toast or
                // callback.
                if (waitServerProgressDialog != null && waitServerProgressDialog.isShowing()) {
                    waitServerProgressDialog.dismiss();
                }

                // result cannot be null, because doInBackground boxes a primitive boolean.
                if (result) {

                    // The local record is removed only after the server confirms, so a failed
                    // request leaves the local broadcast in place.
                    GroupInfoActivity.deleteBroadcastFromDatabase(broadcastId, activity);

                    if (delegate != null) {
                        delegate.PostExecute(true);
                    }

                } else {
                    Toast.makeText(activity, activity.getResources().getString(R.string.failed_deleteBroadcast), Toast.LENGTH_LONG).show();

                    if (delegate != null) {
                        delegate.PostExecute(false);
                    }
                }

            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

    }

    /**
     * Nothing is sent until the user presses Delete. setCancelable(false) stops back presses and
     * outside taps from dismissing the dialog, so the user has to pick a button.
     */
    public void DeleteBroadcast(final Context context, final String broadcastName, final String broadcastId) {

        AlertDialog.Builder alertDialog = new AlertDialog.Builder(context);
        alertDialog.setMessage(context.getResources().getString(R.string.delete) + " \"" + broadcastName + "\" " + context.getResources().getString(R.string.broadcast));
        alertDialog.setCancelable(false);
        alertDialog.setPositiveButton(context.getResources().getString(R.string.delete),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {

                        SendDeleteBroadcastRequest(context, broadcastId);

                    }
                });
        alertDialog.setNegativeButton(context.getResources().getString(R.string.cancel),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();

                    }
                });

        alertDialog.show();
    }

}
