/*
 * Removes a contact from a group on the chat web service, driven from an exit-group confirmation
 * dialog. DeleteContact asks the user to confirm, and SendDeleteGroupContactRequest then shows a
 * progress dialog and runs sendDeleteContactToServer on a background thread.
 * sendDeleteContactToServer posts the session id, group id and contact as JSON over HTTPS and
 * resends once after a successful re-login on an invalid session. It returns true only when
 * processReturn sees a true returnValue. On success, the local membership of the phone number
 * stored in PresistanceStore is updated and the delegate is told; on failure a toast is shown and
 * the delegate gets false.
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
import com.dao.GroupMembersDAO;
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

public class DeleteGroupContactRequest {
    Context context;
    String TAG = getClass().getSimpleName();
    /**
     * Allows one session-renewal resend per instance; nothing resets it.
     */
    int tryCounter = 0;


    /**
     * Called on the main thread with true after the local membership update, or with false after
     * the failure toast.
     */
    public interface DeleteGroupContactDelegate {
        public void PostExecute(boolean success);
    }

    /**
     * Null means no callback; the local update and toast still happen.
     */
    private DeleteGroupContactDelegate delegate = null;

    public void setDelegate(DeleteGroupContactDelegate _responder) {
        delegate = _responder;
    }

    public DeleteGroupContactRequest(Context context) {
        this.context = context;
    }

    /**
     * Blocks on network I/O. Returns true only for status 200, errorCode "0" and returnValue true;
     * caught network, HTTP and JSON errors give false.
     */
    public boolean sendDeleteContactToServer(String groupId, String contact) {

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
            json.put("contact", contact);

            String subDomain = store.getChatSubDomain();

            // Produces, for example,
            // {deleteGroupContact:{"sessionId":"s1","groupId":"g7","contact":"c3"}}, with the
            // operation name unquoted and the library's default charset.
            StringEntity se = new StringEntity(String.format("{%s:%s}",
                    "deleteGroupContact", json));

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
                // A missing errorCode throws JSONException and ends in false; a numeric 0 becomes
                // "0".
                String errorCode = jsonData.get("errorCode").toString();

                if (errorCode.equals("0")) {// no errors

                    return processReturn(result);

                } else if (errorCode.equalsIgnoreCase(ServerErrorConstant.invalidSession)) {

                    // Re-login is attempted first. Only the first invalid session on this instance
                    // resends with the same group and contact.
                    if (new LoginWithChatServer(context).isLoginSuccess() && tryCounter < 1) {
                        tryCounter++;
                        return sendDeleteContactToServer(groupId, contact);
                    }
                }

            } else {
                response.getEntity().getContent().close();
                // Caught below, so a non-200 status returns false once the stream is closed.
                throw new IOException(statusLine.getReasonPhrase());
            }

        } catch (ClientProtocolException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        } finally {
            // Closes this call's client on every path, after any nested resend has finished.
            httpClient.getConnectionManager().shutdown();
        }

        return false;

    }

    /**
     * Needs errorCode "0" and a boolean-true returnValue; a missing field or a parse error gives
     * false.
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
     * Has to run on the main thread, since it shows a dialog and starts an AsyncTask. A new
     * instance does the network work, so its retry counter starts at zero.
     */
    public void SendDeleteGroupContactRequest(final Context activity, final String groupId, final String contactId) {

        final ProgressDialog waitServerProgressDialog = ProgressDialog.show(activity, activity.getResources().getString(R.string.please_wait), activity.getResources().getString(R.string.please_wait), true);

        new AsyncTask<Void, Void, Boolean>() {

            protected Boolean doInBackground(Void... params) {
                return new DeleteGroupContactRequest(activity).sendDeleteContactToServer(groupId, contactId);
            }


            @Override
            protected void onPostExecute(Boolean result) {

                // Dismissed first, so it is gone before the toast or callback on either outcome.
                if (waitServerProgressDialog != null && waitServerProgressDialog.isShowing()) {
                    waitServerProgressDialog.dismiss();
                }

                // result cannot be null, because doInBackground boxes a primitive boolean.
                if (result) {

                    // Mark the own membership as exited (status 2)
                    GroupMembersDAO.updateGroupMemberStatus(groupId, new PresistanceStore(context).getInternationalPhoneNumber(),
                            2, context);

                    // The delegate runs after the local status update, so it sees the membership
                    // already marked.
                    if (delegate != null) {
                        delegate.PostExecute(true);
                    }

                } else {
                    // The local membership is left unchanged when the server call fails.
                    Toast.makeText(activity, activity.getResources().getString(R.string.failed_to_exit_group), Toast.LENGTH_LONG).show();

                    if (delegate != null) {
                        delegate.PostExecute(false);
                    }
                }

            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * groupName is used only in the prompt text. The dialog cannot be cancelled by back or outside
     * taps, so nothing is sent unless the user presses Exit.
     */
    public void DeleteContact(final Context activity, final String groupId, final String contactId,
                              String groupName) {

        AlertDialog.Builder alertDialog = new AlertDialog.Builder(activity);
        alertDialog.setMessage(activity.getResources().getString(R.string.exit_group)
                + " \"" + groupName + "\" ?");
        alertDialog.setCancelable(false);

        alertDialog.setPositiveButton(activity.getResources().getString(R.string.exit),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        SendDeleteGroupContactRequest(activity, groupId, contactId);
                    }
                });

        alertDialog.setNegativeButton(activity.getResources().getString(R.string.cancel),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                });

        alertDialog.show();
    }


}
