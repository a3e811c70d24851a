// Stand-in for the pjsua2 SIP engine: a SIP account. There is no registrar to reach: create and
// setRegistration answer on the worker thread as a registrar would, calling onRegState with
// 200 OK (or 401 Unauthorized when the account has no credentials), the expiration granted
// (0 for an unregistration) and the registrar's address as the source.
package org.pjsip.pjsua2;

public class Account {
	private AccountConfig config;
	private boolean created;
	private boolean connected;

	public void create(AccountConfig cfg) throws Exception {
		Endpoint ep = Endpoint.running("Account.create");
		if (created)
			throw new Exception("Account.create: the account already exists");
		if (cfg.getRegConfig().registrarUri.length() > 0)
			ep.requireTransport(cfg.getRegConfig().registrarUri);
		config = cfg;
		created = true;
		ep.log(3, "pjsua_acc.c", "Account " + cfg.idUri + " added");
		if (cfg.getRegConfig().registrarUri.length() > 0)
			register(ep, true);
	}

	/** renew true registers again, false unregisters. */
	public void setRegistration(boolean renew) throws Exception {
		Endpoint ep = Endpoint.running("setRegistration");
		if (!created || config.getRegConfig().registrarUri.length() == 0)
			throw new Exception("setRegistration: the account has no registrar");
		register(ep, renew);
	}

	/** Frees the native account; no more callbacks reach this object. */
	public void delete() { created = false; }

	boolean isCreated() { return created; }

	AccountConfig config() { return config; }

	public void onRegState(OnRegStateParam prm) {}

	public void onIncomingCall(OnIncomingCallParam prm) {}

	public void onInstantMessage(OnInstantMessageParam prm) {}

	private void register(final Endpoint ep, final boolean renew) {
		final String registrar = config.getRegConfig().registrarUri;
		final int expires = renew ? (int) config.getRegConfig().timeoutSec : 0;
		ep.log(4, "pjsua_acc.c", config.idUri + ": sending " + (renew ? "registration" : "unregistration") + " to " + registrar);
		ep.post(new Runnable() {
			public void run() {
				if (!created)
					return;
				if (!connected && Endpoint.transportOf(registrar) != pjsip_transport_type_e.PJSIP_TRANSPORT_UDP) {
					connected = true;
					ep.onTransportState(new OnTransportStateParam());
				}
				pjsip_status_code code = config.getSipConfig().getAuthCreds().items.isEmpty()
						? pjsip_status_code.PJSIP_SC_UNAUTHORIZED : pjsip_status_code.PJSIP_SC_OK;
				ep.log(3, "pjsua_acc.c", config.idUri + ": registrar answered " + code.swigValue() + " " + code.reason);
				onRegState(new OnRegStateParam(code, expires, new SipRxData(sourceAddress(registrar))));
			}
		}, 0);
	}

	/** host:port of a SIP URI such as "sip:sip.example;transport=tls" (5061 for TLS, else 5060). */
	private static String sourceAddress(String uri) {
		String s = uri.replaceFirst("^<?sips?:", "");
		s = s.substring(s.indexOf('@') + 1);
		for (char c : new char[] { ';', '>', '?' })
			if (s.indexOf(c) >= 0)
				s = s.substring(0, s.indexOf(c));
		if (s.indexOf(':') < 0)
			s += Endpoint.transportOf(uri) == pjsip_transport_type_e.PJSIP_TRANSPORT_TLS ? ":5061" : ":5060";
		return s;
	}
}
