/*
 * Fetches credentials for a transaction id from a fixed registrar endpoint and hands the raw
 * response text to a delegate. DownloadCredentialRequest runs downloadCredential on a thread-pool
 * AsyncTask. Unlike the session-based requests, this one sends only the uuid, has no session
 * retry, and returns the body unparsed on status 200.
 */
package com.util.serverconnections;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.AnasWebserviceClient;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONException;
import org.json.JSONObject;

public class DownloadCredential {
	String TAG = this.getClass().getSimpleName();
	int tryCounter = 0;
	Context context;
	public DownloadCredential(Context context) {
		this.context = context;
	}

	public interface DownloadCredentialDelegate {
		public void PostExecute(String response);
	}

	private DownloadCredentialDelegate delegate;

	public void setDelegate(DownloadCredentialDelegate dlg) {
		delegate = dlg;
	}

	/**
	 * Returns the whole response body on 200. It returns "ERROR" on a non-200 status, on a
	 * transport failure, or on a JSON error while building the request.
	 */
	private String downloadCredential(String txnUUID) {
		JSONObject userJson = new JSONObject();
		HttpClient httpClient = AnasWebserviceClient
				.getHttpsClient(new DefaultHttpClient());

		try {
			userJson.put("uuid", txnUUID);
			// Produces a body of the form {downloadCredentials:{"uuid":"t1"}} for txnUUID "t1".
			StringEntity requestEntity = new StringEntity(String.format(
					"{%s:%s}", "downloadCredentials", userJson));
			String targetServerLink = "https://api.backend.example"
					+ ":8443/RegistrarWebservice/";
			Log.i("Link", targetServerLink);
			HttpPost httpPost = new HttpPost(targetServerLink);

			httpPost.setEntity(requestEntity);
			requestEntity.setContentType("application/json");

			HttpResponse response = httpClient.execute(httpPost);
			StatusLine statusLine = response.getStatusLine();
			if (statusLine.getStatusCode() == 200) {
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				response.getEntity().writeTo(out);
				out.close();
				String responseString = out.toString();
				
				return responseString;

			} else {
				response.getEntity().getContent().close();
				throw new IOException(statusLine.getReasonPhrase());
			}
		} catch (ClientProtocolException e) {
			e.printStackTrace();
			return "ERROR";
		} catch (IOException e) {
			e.printStackTrace();
			return "ERROR";
		} catch (JSONException e1) {
			e1.printStackTrace();
			return "ERROR";
		} finally {
			httpClient.getConnectionManager().shutdown();
		}
		
	}

	public void DownloadCredentialRequest(final Context activity, final String txnId) {
		
		new AsyncTask<String, String, String>() {

			@Override
			protected String doInBackground(String... params) {
				// The background work uses a new instance built from the activity argument, so
				// this instance's context and tryCounter are unused; only its delegate receives
				// the result.
				DownloadCredential downloadCredential = new DownloadCredential(activity);
				return downloadCredential.downloadCredential(txnId);
			}

			protected void onPostExecute(String result) {
				
				// Both branches forward the result unchanged. The delegate gets either the body or
				// "ERROR" and must tell them apart itself, and when no delegate is set the result
				// is dropped.
				if (result == null || result.equalsIgnoreCase("ERROR")) {
					if (delegate != null)
						delegate.PostExecute(result);
				} else {
					if (delegate != null)
						delegate.PostExecute(result);
				}
			}

		}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}
}
