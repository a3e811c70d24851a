/*
 * Server replacement (a stand-in for the app's servers): the push server. TLS, one JSON object
 * per line. The app registers with {"ct":1,"rid":<phone>,"seid":<session>,"auth":..} and gets
 * {"res":0,"auth":..} ({"res":-1} when refused) as the first line back; {"ct":3} keeps the
 * connection alive and is not answered. Whenever a notification is queued for a registered user,
 * the user's connection gets {"ct":1,"pl":"newNotification"}.
 */
package stubs.server;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.SSLContext;

import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

import stubs.server.ServerState.Session;
import stubs.server.ServerState.User;

public class PushServer {

	static final String NEW_NOTIFICATION = "{\"ct\":1,\"pl\":\"newNotification\"}";
	/** The app sends a keep-alive every 90 s; a connection silent for longer than this is dropped. */
	static final int IDLE_TIMEOUT_MS = 5 * 60 * 1000;

	final ServerState state;
	final ServerSocket serverSocket;
	/** phone number -> the registered connection of that user */
	final Map<String, Socket> connections = new HashMap<String, Socket>();

	public PushServer(ServerState state, SSLContext tls, int port) throws IOException {
		this.state = state;
		serverSocket = tls.getServerSocketFactory().createServerSocket();
		serverSocket.setReuseAddress(true);
		serverSocket.bind(new java.net.InetSocketAddress(port));
		state.onNotification = this::push;
		Thread acceptor = new Thread(this::accept, "push-accept");
		acceptor.setDaemon(true);
		acceptor.start();
	}

	void accept() {
		while (!serverSocket.isClosed()) {
			try {
				final Socket s = serverSocket.accept();
				Thread t = new Thread(() -> serve(s), "push-connection");
				t.setDaemon(true);
				t.start();
			} catch (IOException e) {
				if (!serverSocket.isClosed())
					ServerState.log("push accept: " + e);
			}
		}
	}

	void serve(Socket s) {
		String phone = null;
		try {
			s.setSoTimeout(IDLE_TIMEOUT_MS);
			BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8));
			for (String line; (line = in.readLine()) != null;) {
				if (line.trim().isEmpty())
					continue;
				JSONObject m = (JSONObject) new JSONParser().parse(line);
				long ct = m.get("ct") instanceof Number ? ((Number) m.get("ct")).longValue() : -1;
				synchronized (state) {
					if (ct == 1)
						phone = register(s, m);
					else if (ct == 3 && phone != null && state.users.containsKey(phone))
						state.users.get(phone).lastSeen = System.currentTimeMillis();
				}
			}
		} catch (Exception e) {
			ServerState.log("push connection of " + phone + " ended: " + e);
		} finally {
			synchronized (state) {
				if (phone != null && connections.get(phone) == s)
					connections.remove(phone);
			}
			try {
				s.close();
			} catch (IOException e) {
			}
		}
	}

	/** Accepts a live session of rid, or the auth handed out at rid's last registration. */
	String register(Socket s, JSONObject m) throws IOException {
		String rid = ActionServer.str(m, "rid"), auth = ActionServer.str(m, "auth");
		Session session = state.sessions.get(ActionServer.str(m, "seid"));
		User u = rid == null ? null : state.users.get(rid);
		boolean ok = u != null && ((session != null && session.phone.equals(rid))
				|| (u.pushAuth != null && u.pushAuth.equals(auth)));
		if (!ok) {
			send(s, "{\"res\":-1}");
			return null;
		}
		if (u.pushAuth == null)
			u.pushAuth = state.token();
		send(s, "{\"res\":0,\"auth\":\"" + u.pushAuth + "\"}");
		Socket old = connections.put(u.phone, s);
		if (old != null && old != s)
			old.close();
		if (!u.notifications.isEmpty())
			send(s, NEW_NOTIFICATION);
		return u.phone;
	}

	/** Called with the state locked, when something is queued for the user. */
	void push(String phone) {
		Socket s = connections.get(phone);
		if (s == null)
			return;
		try {
			send(s, NEW_NOTIFICATION);
		} catch (IOException e) {
			connections.remove(phone);
		}
	}

	static void send(Socket s, String line) throws IOException {
		synchronized (s) {
			OutputStream out = s.getOutputStream();
			out.write((line + "\n").getBytes(StandardCharsets.UTF_8));
			out.flush();
		}
	}

	public void close() throws IOException {
		serverSocket.close();
		synchronized (state) {
			for (Socket s : connections.values())
				s.close();
			connections.clear();
		}
	}
}
