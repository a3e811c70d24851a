// Stand-in for the pjsua2 SIP engine: the library endpoint. There is no native engine and no network:
// it keeps the transports, codec settings and calls, logs through the LogWriter of the EpConfig given
// to libInit, and runs every callback (registration, transport, call and media state) in order on one
// worker thread, as the native engine does on its own thread.
package org.pjsip.pjsua2;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

public class Endpoint {
	/** The library now created; pjsua has one per process. */
	static Endpoint lib;

	private ScheduledExecutorService worker;
	private LogConfig logConfig;
	private boolean initialised;
	boolean started;
	private final Map<Integer, Object[]> transports = new HashMap<Integer, Object[]>(); // id -> {type, port}
	private int nextTransportId, nextCallId, nextWindowId;
	private final List<Call> calls = new ArrayList<Call>();
	private final Map<String, Short> codecPriorities = new HashMap<String, Short>();
	private final Map<String, VidCodecParam> videoCodecParams = new HashMap<String, VidCodecParam>();
	private final AudDevManager audDevManager = new AudDevManager();
	private final VidDevManager vidDevManager = new VidDevManager();

	public void libCreate() throws Exception {
		if (lib != null)
			throw new Exception("libCreate: the library already exists");
		lib = this;
		worker = Executors.newSingleThreadScheduledExecutor(new ThreadFactory() {
			public Thread newThread(Runnable r) {
				Thread t = new Thread(r, "pjsua-worker");
				t.setDaemon(true);
				return t;
			}
		});
	}

	public void libInit(EpConfig epConfig) throws Exception {
		if (lib != this || initialised)
			throw new Exception("libInit: call libCreate first, and libInit once");
		logConfig = epConfig.getLogConfig();
		initialised = true;
		log(3, "pjsua_core.c", "pjsua " + libVersion().getFull() + " initialized, user agent \""
				+ epConfig.getUaConfig().userAgent + "\"");
	}

	public void libStart() throws Exception {
		requireInit("libStart");
		started = true;
		log(3, "pjsua_core.c", "pjsua started");
	}

	/** Hangs up every call (their DISCONNECTED callbacks still run), then stops the worker. */
	public void libDestroy() throws Exception {
		if (lib != this)
			throw new Exception("libDestroy: the library is not created");
		hangupAllCalls();
		log(3, "pjsua_core.c", "pjsua destroyed");
		worker.shutdown();
		transports.clear();
		initialised = started = false;
		lib = null;
	}

	/** Frees the native endpoint, destroying the library first if it still runs. */
	public void delete() {
		if (lib == this) {
			try {
				libDestroy();
			} catch (Exception e) {
			}
		}
	}

	public Version libVersion() { return new Version(); }

	public int transportCreate(pjsip_transport_type_e type, TransportConfig cfg) throws Exception {
		requireInit("transportCreate");
		if (cfg.getPort() < 0 || cfg.getPort() > 65535)
			throw new Exception("transportCreate: invalid port " + cfg.getPort());
		for (Object[] t : transports.values())
			if (t[0] == type && (Long) t[1] == cfg.getPort() && cfg.getPort() != 0)
				throw new Exception("transportCreate: " + type + " port " + cfg.getPort() + " already in use");
		String caList = cfg.getTlsConfig().getCaListFile();
		if (type == pjsip_transport_type_e.PJSIP_TRANSPORT_TLS && caList.length() > 0 && !new File(caList).canRead())
			throw new Exception("transportCreate: cannot read CA list " + caList);
		int id = nextTransportId++;
		transports.put(id, new Object[] { type, cfg.getPort() });
		log(3, "pjsua_core.c", "SIP " + type + " transport " + id + " started on port " + cfg.getPort());
		return id;
	}

	public void transportClose(int id) throws Exception {
		if (transports.remove(id) == null)
			throw new Exception("transportClose: no transport " + id);
		log(3, "pjsua_core.c", "SIP transport " + id + " closed");
	}

	public void codecSetPriority(String codec_id, short priority) throws Exception {
		requireInit("codecSetPriority");
		codecPriorities.put(codec_id, priority);
	}

	public void videoCodecSetPriority(String codec_id, short priority) throws Exception {
		requireInit("videoCodecSetPriority");
		codecPriorities.put(codec_id, priority);
	}

	public VidCodecParam getVideoCodecParam(String codec_id) throws Exception {
		requireInit("getVideoCodecParam");
		VidCodecParam p = videoCodecParams.get(codec_id);
		return p != null ? p : new VidCodecParam();
	}

	public void setVideoCodecParam(String codec_id, VidCodecParam param) throws Exception {
		requireInit("setVideoCodecParam");
		videoCodecParams.put(codec_id, param);
	}

	public void hangupAllCalls() {
		for (Call call : new ArrayList<Call>(calls)) {
			try {
				call.hangup(new CallOpParam());
			} catch (Exception e) {
			}
		}
	}

	public AudDevManager audDevManager() { return audDevManager; }

	public VidDevManager vidDevManager() { return vidDevManager; }

	/** Called when a TLS or TCP connection comes up; a subclass overrides it. */
	public void onTransportState(OnTransportStateParam prm) {}

	// ---- for Account and Call ----

	static Endpoint running(String what) throws Exception {
		Endpoint ep = lib;
		if (ep == null || !ep.initialised)
			throw new Exception(what + ": the library is not initialised");
		return ep;
	}

	private void requireInit(String what) throws Exception {
		if (lib != this || !initialised)
			throw new Exception(what + ": the library is not initialised");
	}

	/** The transport a URI asks for (";transport=" or "sips:"); UDP when it names none. */
	static pjsip_transport_type_e transportOf(String uri) {
		String u = uri.toLowerCase();
		if (u.contains(";transport=tls") || u.startsWith("sips:") || u.startsWith("<sips:"))
			return pjsip_transport_type_e.PJSIP_TRANSPORT_TLS;
		if (u.contains(";transport=tcp"))
			return pjsip_transport_type_e.PJSIP_TRANSPORT_TCP;
		return pjsip_transport_type_e.PJSIP_TRANSPORT_UDP;
	}

	/** Throws when no transport of the kind the URI asks for was created. */
	void requireTransport(String uri) throws Exception {
		pjsip_transport_type_e type = transportOf(uri);
		for (Object[] t : transports.values())
			if (t[0] == type)
				return;
		throw new Exception("Unsupported transport " + type + " for " + uri);
	}

	synchronized int addCall(Call call) {
		calls.add(call);
		return nextCallId++;
	}

	synchronized void removeCall(Call call) { calls.remove(call); }

	synchronized int newWindowId() { return nextWindowId++; }

	/** Runs a task on the worker thread after the delay; dropped once the library is destroyed. */
	void post(final Runnable task, long delayMs) {
		try {
			worker.schedule(new Runnable() {
				public void run() {
					try {
						task.run();
					} catch (Throwable t) {
						log(1, "pjsua_core.c", "callback failed: " + t);
					}
				}
			}, delayMs, TimeUnit.MILLISECONDS);
		} catch (RejectedExecutionException e) {
		}
	}

	/** Writes one line through the registered LogWriter (or to standard output without one). */
	void log(int level, String sender, String text) {
		LogConfig cfg = logConfig;
		if (cfg == null || level > cfg.consoleLevel)
			return;
		String msg = String.format("%-20s %s", sender, text);
		if ((cfg.decor & pj_log_decoration.PJ_LOG_HAS_CR.swigValue()) != 0)
			msg += "\r";
		if ((cfg.decor & pj_log_decoration.PJ_LOG_HAS_NEWLINE.swigValue()) != 0)
			msg += "\n";
		if (cfg.writer != null)
			cfg.writer.write(new LogEntry(msg));
		else
			System.out.print(msg);
	}
}
