/*
 * Callback that sendRequest runs on the open connection, either before sending or after a
 * successful response.
 */
package anas.chat.client;

import java.net.HttpURLConnection;

public interface RequestComplement {
	public void complementRequest(HttpURLConnection connection, FileServerClient fileServerClient) throws Exception ;
}
