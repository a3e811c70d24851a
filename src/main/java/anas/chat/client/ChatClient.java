/*
 * Sets up the chat web-service client for one app context, using the stored chat subdomain on port
 * 8443 with compression off and secure on. When the session expires, the client renews it by
 * logging in again.
 */
package anas.chat.client;

import android.content.Context;

import com.util.PresistanceStore;
import com.util.SharedPresistanceStore;
import com.util.serverconnections.LoginWithChatServer;

import java.net.URISyntaxException;
import java.util.concurrent.Callable;

public class ChatClient extends ChatWebServiceClient {

	private Context context;

	public ChatClient(String sessionId,Context context) throws URISyntaxException {
		super("https://" + new PresistanceStore(context).getChatSubDomain() + ":8443/ChatWebservice/", false, true);
		this.context=context;
		setSessionId(sessionId);
		setRenewSessionCallback(new Callable<String>() {
			@Override
			public String call() throws Exception {
				// The login result is ignored; the callback returns whatever session id the shared
				// store holds after the login call.
				new LoginWithChatServer(ChatClient.this.context).isLoginSuccess();
				return new SharedPresistanceStore(ChatClient.this.context).getSessionId();
			}
		});
	}
}
