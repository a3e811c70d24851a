/*
 * Server replacement (a stand-in for the app's servers): starts its parts on this machine, the
 * HTTPS web services and file server (port 8443, as the app's URLs fix it) and the push server
 * (port 8444, handed out in the credentials), with the key store stubs/server/server.p12 whose
 * certificate is signed by the CA the app ships (ca.anastechnologies.com.pem.cer).
 * The host names resolve to this machine through -Djdk.net.hosts.file=stubs/hosts.
 * Run: main (blocks), or start()/stop() in-process from tests.
 */
package stubs.server;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.security.KeyStore;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class ReplacementServer {

	public static final int HTTPS_PORT = 8443, PUSH_PORT = 8444;
	public static final String KEY_STORE = "stubs/server/server.p12", KEY_STORE_PASSWORD = "replacement";

	private static ReplacementServer running;

	final ServerState state;
	HttpsServer https;
	final SSLContext tls;
	final ActionServer actions;
	final FileServer files;
	final int httpsPort;
	final PushServer push;
	final ExecutorService pool = Executors.newCachedThreadPool(r -> {
		Thread t = new Thread(r, "replacement-https");
		t.setDaemon(true);
		return t;
	});

	private ReplacementServer(int httpsPort, int pushPort) throws Exception {
		tls = tls();
		this.httpsPort = httpsPort;
		state = new ServerState(httpsPort, pushPort);
		actions = new ActionServer(state);
		files = new FileServer(state);
		https = https(httpsPort);
		push = new PushServer(state, tls, pushPort);
		state.addOrganization(""); // the organization members join when they give no organization id
		ServerState.log("HTTPS on port " + httpsPort + ", push on port " + pushPort);
	}

	/** The web services and the file server on the port, started. */
	HttpsServer https(int port) throws Exception {
		HttpsServer https = HttpsServer.create(new InetSocketAddress(port), 50);
		https.setHttpsConfigurator(new HttpsConfigurator(tls));
		for (String service : actions.services.keySet())
			https.createContext("/" + service + "/", actions);
		https.createContext("/FileService/", files);
		https.setExecutor(pool);
		https.start();
		return https;
	}

	/**
	 * Closes the web services' port, as a server the app cannot reach, or opens it again; the state
	 * (users, sessions, queued notifications) is kept.
	 */
	public static synchronized void setReachable(boolean reachable) throws Exception {
		int port = running.httpsPort;
		if (!reachable)
			running.https.stop(0);
		else
			running.https = running.https(port);
	}

	/** Closes the push server's open connections, as a dropped network does; the state is kept. */
	public static synchronized void dropPushConnections() throws Exception {
		synchronized (running.state) {
			for (java.net.Socket s : running.push.connections.values())
				s.close();
		}
	}

	/** Starts the server on the ports the app uses, unless it runs already; returns its state. */
	public static ServerState start() throws Exception {
		return start(HTTPS_PORT, PUSH_PORT);
	}

	public static synchronized ServerState start(int httpsPort, int pushPort) throws Exception {
		if (running == null)
			running = new ReplacementServer(httpsPort, pushPort);
		return running.state;
	}

	public static synchronized ServerState state() {
		return running == null ? null : running.state;
	}

	public static synchronized void stop() throws Exception {
		if (running == null)
			return;
		running.https.stop(0);
		running.push.close();
		running.pool.shutdownNow();
		running = null;
	}

	/** The key store path can be changed with -Dreplacement.keystore=... */
	static SSLContext tls() throws Exception {
		KeyStore ks = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream(System.getProperty("replacement.keystore", KEY_STORE))) {
			ks.load(in, KEY_STORE_PASSWORD.toCharArray());
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(ks, KEY_STORE_PASSWORD.toCharArray());
		SSLContext tls = SSLContext.getInstance("TLS");
		tls.init(kmf.getKeyManagers(), null, null);
		return tls;
	}

	public static void main(String[] args) throws Exception {
		start();
		Runtime.getRuntime().addShutdownHook(new Thread(() -> {
			try {
				stop();
			} catch (Exception e) {
			}
		}));
		new CountDownLatch(1).await();
	}
}
