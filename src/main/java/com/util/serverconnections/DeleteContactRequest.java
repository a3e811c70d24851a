/*
 * Asks the chat web service to delete one contact by phone number and reports success or failure
 * to a registered callback. DeleteData shows a wait dialog on the constructor's context and runs
 * deleteContact on a pooled background thread. It then dismisses the dialog and calls the callback
 * on the UI thread. deleteContact sends the stored session id and repeats itself once after a
 * re-login when the session is invalid. Every failure becomes "ERROR", and processReturn checks
 * the success fields of the reply.
 */
package com.util.serverconnections;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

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

public class DeleteContactRequest {

    Context context;
    String TAG = this.getClass().getSimpleName();

    /**
     * Re-login retry count for this instance. DeleteData calls deleteContact on this same object
     * and nothing resets the counter, so a second request on one instance gets no retry.
     */
    int tryCounter = 0;

    private RPCallback delegate;

    public DeleteContactRequest(Context con) {
        this.context = con;
    }

    /**
     * Register a callback method
     * 
     * @param d
     *            {@link RPCallback} containing {@link RPCallback#PostExecute(boolean)} callback method
     */
    public void setDelegate(RPCallback d) {
        delegate = d;
    }

    /**
     * Blocking call. It returns the server's returnValue as text ("true" for a true value) only
     * when errorCode is 0 and returnValue is true, and "ERROR" otherwise. A reply without
     * errorCode throws JSONException and also yields "ERROR".
     */
    private String deleteContact(String contactPhoneNumber) {
        JSONObject reqVal = new JSONObject();
        HttpClient hclient = AnasWebserviceClient.getHttpsClient(new DefaultHttpClient());
        try {
            PresistanceStore mData = new PresistanceStore(this.context);
            SharedPresistanceStore session = new SharedPresistanceStore(this.context);

            reqVal.put("sessionId", session.getSessionId());
            reqVal.put("contactPhoneNumber",contactPhoneNumber);

            String chatSubDomain = mData.getChatSubDomain();
            StringEntity entity = new StringEntity(String.format("{%s:%s}", "deleteContact", reqVal));
            String Link = "https" + "://" + chatSubDomain + ":8443/ChatWebservice/";
            Log.i("Link", Link);
            HttpPost httppost = new HttpPost(Link);
            httppost.setEntity(entity);
            entity.setContentType("application/json");

            HttpResponse response = hclient.execute(httppost);
            StatusLine statusLine = response.getStatusLine();
            if (statusLine.getStatusCode() == HttpStatus.SC_OK) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                response.getEntity().writeTo(out);
                out.close();
                String responseString = out.toString();
                Log.i("processNotifications", responseString);
                JSONObject jsonresult = new JSONObject(responseString);
                String errorCode = jsonresult.get("errorCode").toString();

                if (!errorCode.equals("0")) {
                    // Re-login once and retry when the session has expired
                    if(errorCode.equalsIgnoreCase(ServerErrorConstant.invalidSession)) {
                        // A retry needs both a successful login and an unused counter. The
                        // recursive call builds its own client and reads the session id from
                        // storage again, while this call's client is shut down in finally after it
                        // returns.
                        boolean result = new LoginWithChatServer(this.context).isLoginSuccess();
                        if(result && tryCounter < 1) {
                            tryCounter++;
                            return deleteContact(contactPhoneNumber);
                        }

                    }
                    return "ERROR";
                }
                if (processReturn(responseString)) {
                    return new JSONObject(responseString).getString("returnValue");
                }
                return "ERROR";
            } else {
                // Closing the content releases the connection. The thrown IOException is caught
                // below and becomes "ERROR".
                response.getEntity().getContent().close();
                throw new IOException(statusLine.getReasonPhrase());
            }
        } catch (ClientProtocolException e) {
            e.printStackTrace();
            return "ERROR";
        } catch (IOException e) {
            e.printStackTrace();
            return "ERROR";
        } catch (JSONException e) {
            e.printStackTrace();
            return "ERROR";
        } finally {
            hclient.getConnectionManager().shutdown();
        }
    }

    /**
     * True only for errorCode "0" together with a returnValue that reads as boolean true.
     * Unparsable text or a missing returnValue returns false instead of throwing.
     */
    public boolean processReturn(String response) {
        try {
            JSONObject responsejson = new JSONObject(response);
            if (!responsejson.isNull("errorCode") && responsejson.getString("errorCode").equalsIgnoreCase("0")) {
                if (responsejson.getBoolean("returnValue")) {
                    Log.i(TAG, "processReturn errorCode " + responsejson.getString("errorCode"));
                    return true;
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Must be called on the UI thread, because it shows a dialog and starts an AsyncTask. The
     * delegate field is read only when the task finishes, so a delegate set after this call is
     * still used.
     */
    public void DeleteData(final String contactPhoneNumber) {

        final ProgressDialog waitServerProgressDialog = ProgressDialog.show(context, context.getResources().getString(R.string.please_wait),
                context.getResources().getString(R.string.please_wait), true);

        new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... params) {
                String result = null;

                result = deleteContact(contactPhoneNumber);

                return result;
            }

            @Override
            protected void onPostExecute(String result) {

                if (waitServerProgressDialog != null && waitServerProgressDialog.isShowing()) {
                    waitServerProgressDialog.dismiss();
                }

                // Any text other than "ERROR" counts as success. If no delegate is registered, the
                // outcome is dropped once the dialog closes.
                if (result != null && !result.equalsIgnoreCase("ERROR")) {
                    if (delegate != null)
                        delegate.PostExecute(true);
                } else {
                    if (delegate != null)
                        delegate.PostExecute(false);
                }
            }

        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

    }


}
