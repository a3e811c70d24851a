/*
 * Sends a block or unblock request for one contact phone number to the chat web service and
 * reports the outcome. SendBlockrequest shows a wait dialog and runs blockContact on a pooled
 * background thread. Back on the UI thread it updates the cached contact's block flag, then calls
 * the delegate or shows a failure toast. blockContact posts one JSON request and repeats itself
 * once after a re-login when the session is invalid. Every failure becomes the text "ERROR".
 */
package com.util.serverconnections;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.Toast;

import com.AnasWebserviceClient;
import com.As7ab.R;
import com.dao.CachedContactsDAO;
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

public class BlockContact {

	Context context;
	String TAG = this.getClass().getSimpleName();
	/**
	 * Interface definition for block request callback methods.
	 * 
	 */
	public interface BlockContactDelegate {
		/**
		 * Callback to be invoked on completion of a block request.
		 * 
		 * @param status
		 *            true if the block request was successful or false otherwise
		 */
		public void PostExecute(boolean status);
	}

	/**
	 * Delegate through which callback methods will be invoked
	 */
	private BlockContactDelegate delegate;

	/**
	 * Register a callback method
	 * 
	 * @param d
	 *            {@link BlockContactDelegate} containing {@link BlockContactDelegate#PostExecute(boolean)} callback method
	 */
	public void setDelegate(BlockContactDelegate d) {
		delegate = d;
	}

	public BlockContact(Context con) {
		this.context = con;
	}

	/**
	 * Re-login retry count; nothing resets it, so one instance retries at most once over its whole
	 * life.
	 */
	int tryCounter = 0;

	/**
	 * Blocking network call. It returns the server's returnValue as text ("true" for a true value)
	 * or "ERROR" for any transport, HTTP, JSON or server failure. blockState is sent as the string
	 * "1" or "0".
	 */
	public String blockContact(String contactPhoneNumber, boolean blockState) {
		Log.i(TAG, "blockContact ()");
		JSONObject reqVal = new JSONObject();
		HttpClient hclient = AnasWebserviceClient.getHttpsClient(new DefaultHttpClient());
		try {
			PresistanceStore mData = new PresistanceStore(this.context);
			SharedPresistanceStore session = new SharedPresistanceStore(this.context);

			reqVal.put("sessionId", session.getSessionId());
			reqVal.put("contactPhoneNumber",contactPhoneNumber);
			reqVal.put("blockState", blockState?"1":"0");

			String chatSubDomain = mData.getChatSubDomain();
			// The request object is wrapped under the operation name as the single outer key,
			// giving {blockContact:{...}}.
			StringEntity entity = new StringEntity(String.format("{%s:%s}", "blockContact", reqVal));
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
				Log.i("BlockContact", responseString);
				JSONObject jsonresult = new JSONObject(responseString);
				// Reading with get and toString accepts the code as a number or a string, so 0 and
				// "0" both match. A reply without errorCode throws JSONException and ends as
				// "ERROR".
				String errorCode = jsonresult.get("errorCode").toString();

				if (!errorCode.equals("0")) {
					// Re-login once and retry when the session has expired
					if(errorCode.equalsIgnoreCase(ServerErrorConstant.invalidSession)) {
						// A retry needs a successful login and an unused counter. The recursive
						// call reads the session id from storage again.
						boolean result = new LoginWithChatServer(this.context).isLoginSuccess();
						if(result && tryCounter < 1) {
							tryCounter++;
							return blockContact(contactPhoneNumber, blockState);
						}

					}

					return "ERROR";
				}
				// errorCode is already "0" here, so success depends only on returnValue being
				// true.
				if (processReturn(responseString)) {
					return new JSONObject(responseString).getString("returnValue");
				}
				return "ERROR";
			} else {
				// The content stream is closed to release the connection. The status phrase is
				// then thrown and the catch below turns it into "ERROR".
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
	 * True only when errorCode is present and equals "0" and returnValue reads as boolean true.
	 * Malformed JSON or a missing returnValue gives false.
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
	 * Must be called on the UI thread, since it shows a dialog on activity and starts an
	 * AsyncTask. The request runs on a new BlockContact with its own retry counter, while this
	 * instance's delegate gets the result.
	 */
	public void SendBlockrequest(final boolean blockStatus, final Context activity, final String contactId) {

		final ProgressDialog waitServerProgressDialog = ProgressDialog.show(activity, activity.getResources().getString(R.string.please_wait),
				activity.getResources().getString(R.string.please_wait), true);

		new AsyncTask<Void, Void, String>() {
			@Override
			protected String doInBackground(Void... params) {
				String result = null;

				result = new BlockContact(activity).blockContact(contactId, blockStatus);

				return result;
			}

			@Override
			protected void onPostExecute(String result) {

				if (waitServerProgressDialog != null && waitServerProgressDialog.isShowing()) {
					waitServerProgressDialog.dismiss();
				}

				if (result != null && !result.equalsIgnoreCase("ERROR")) {
					// A server success still counts as failure unless a cached contact row is
					// updated. In that case only a toast is shown and the delegate is not called.
					if(CachedContactsDAO.updateBlockStatus(contactId, blockStatus?1:0, activity) > 0) {
						if (delegate != null)
							delegate.PostExecute(true);
					}
					else
					{
						if(blockStatus)
						{
							Toast.makeText(activity, activity.getResources().getString(R.string.failed_to_block_contact), Toast.LENGTH_LONG).show();
						}
						else
						{
							Toast.makeText(activity, activity.getResources().getString(R.string.failed_to_unblock_contact), Toast.LENGTH_LONG).show();
						}

					}
				} else {
                    // The toast text depends on whether a block or an unblock was requested, and
                    // the delegate, if set, receives false.
                    if(blockStatus)
                    {
                        Toast.makeText(activity, activity.getResources().getString(R.string.failed_to_block_contact), Toast.LENGTH_LONG).show();
                    }
                    else
                    {
                        Toast.makeText(activity, activity.getResources().getString(R.string.failed_to_unblock_contact), Toast.LENGTH_LONG).show();
                    }

					if (delegate != null)
						delegate.PostExecute(false);
				}
			}

		}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

}
}
