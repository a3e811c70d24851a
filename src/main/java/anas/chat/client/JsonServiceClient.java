/*
 * Posts one JSON request per call to the client's base URL with Apache HttpClient and parses the
 * reply body as a JSONObject. The body wraps the given object under the operation name. When the
 * URL is HTTPS and the client is secure, the HTTP client comes from the bundled-CA HTTPS helper;
 * otherwise a plain DefaultHttpClient is used. Each call builds its own client and shuts its
 * connection manager down at the end.
 */
package anas.chat.client;

import com.AnasWebserviceClient;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.URISyntaxException;
import java.net.URL;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicHeader;
import org.apache.http.protocol.HTTP;
import org.json.JSONObject;

public abstract class JsonServiceClient extends ClientBase {
	public JsonServiceClient(String baseUrl, boolean secure, boolean unCerified)
			throws URISyntaxException {
		super(baseUrl, secure, unCerified);
	}

	public JsonServiceClient(String baseUrl, boolean secure)
			throws URISyntaxException {
		super(baseUrl, secure, false);
	}

	public JsonServiceClient(String baseUrl) throws URISyntaxException {
		super(baseUrl, false, false);
	}

	protected JSONObject sendRequest(String operation, JSONObject object)
			throws Exception {
		StringEntity entity = null;
		// For operation op and object {"a":1}, the body text is {op:{"a":1}}, sent as UTF-8 with
		// content type application/json.
		entity = new StringEntity(String.format("{%s:%s}", operation, object),
				HTTP.UTF_8);
		entity.setContentType("application/json");
		String strURL = getQualifiedBaseUrl();

		URL url = new URL(strURL);
		HttpPost post = new HttpPost(strURL);
		post.setEntity(entity);
		post.setHeader(new BasicHeader(HTTP.CONTENT_ENCODING, HTTP.UTF_8));

		HttpClient httpClient = url.getProtocol().toLowerCase().equals("https")
				&& isSecure() ? AnasWebserviceClient
				.getHttpsClient(new DefaultHttpClient()) : new DefaultHttpClient();
		HttpResponse response = null;
		try {
			response = httpClient.execute(post);

			StatusLine status = response.getStatusLine();
			// Any status other than 200 throws IOException with the reason phrase before the body
			// is read.
			if (status.getStatusCode() != HttpStatus.SC_OK) {
				throw new IOException(status.getReasonPhrase());
			}

			ByteArrayOutputStream os = null;
			try {

				os = new ByteArrayOutputStream();
				HttpEntity entityResponse = response.getEntity();
				entityResponse.writeTo(os);
				os.close();

				// Decodes the body as UTF-8.
				String jsonObjectString = os.toString(HTTP.UTF_8);
				// The parsed reply replaces the object parameter and is returned.
				object = new JSONObject(jsonObjectString);
				return object;
			} finally {
				if (os != null) {
					os.close();
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
			throw ex;
		} finally {
			// Closing the entity content releases the connection. Failures here are only printed,
			// so they do not replace the result or the exception already in flight.
			if (response != null) {
				try {
					response.getEntity().getContent().close();
				} catch (Throwable th) {
					th.printStackTrace();
				}
			}
			if (httpClient != null) {
				httpClient.getConnectionManager().shutdown();
			}
		}
	}
}
