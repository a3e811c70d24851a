// Stand-in for the pjsua2 SIP engine: a call. There is no far party: a placed call is simulated.
// makeCall sets CALLING; on the worker thread the far side then rings (EARLY, 180 Ringing) and
// answers: the media become active (onCallMediaState), then CONNECTING and CONFIRMED (200 OK).
// answer moves an incoming call the same way (1xx: EARLY; 2xx: media, CONNECTING, CONFIRMED;
// 3xx and up: DISCONNECTED). hangup ends the call with DISCONNECTED (BYE answered 200 once
// connected, 487 for a call still ringing out, or the given code for one not yet answered).
// Every onCallState / onCallMediaState runs on the worker thread, after the method that caused it.
package org.pjsip.pjsua2;

import java.util.ArrayList;
import java.util.List;

public class Call {
	static final long RING_DELAY_MS = 200;
	static final long ANSWER_DELAY_MS = 1500;

	private final Account account;
	private int id;
	private pjsip_role_e role;
	private pjsip_inv_state state;
	private pjsip_status_code lastStatus;
	private String remoteUri = "";
	private volatile boolean ending, deleted;
	private final CallMediaInfoVector media = new CallMediaInfoVector();
	private final List<Media> ports = new ArrayList<Media>();

	/** call_id -1 makes a call to be placed with makeCall; another id names an incoming call. */
	public Call(Account acc, int call_id) {
		account = acc;
		id = call_id;
		if (call_id >= 0) {
			role = pjsip_role_e.PJSIP_ROLE_UAS;
			state = pjsip_inv_state.PJSIP_INV_STATE_INCOMING;
		}
	}

	public int getId() { return id; }

	public void makeCall(String dst_uri, CallOpParam prm) throws Exception {
		final Endpoint ep = Endpoint.running("makeCall");
		if (!ep.started)
			throw new Exception("makeCall: the library is not started");
		synchronized (this) {
			if (deleted || state != null)
				throw new Exception("makeCall: this call is already in use");
			if (account == null || !account.isCreated())
				throw new Exception("makeCall: invalid account");
			if (!dst_uri.startsWith("sip:") && !dst_uri.startsWith("sips:"))
				throw new Exception("makeCall: invalid URI " + dst_uri);
			ep.requireTransport(dst_uri);
			id = ep.addCall(this);
			role = pjsip_role_e.PJSIP_ROLE_UAC;
			remoteUri = dst_uri;
			state = pjsip_inv_state.PJSIP_INV_STATE_CALLING;
		}
		ep.log(3, "pjsua_call.c", "Call " + id + ": making call to " + dst_uri);
		final long audio = prm.getOpt().audioCount, video = prm.getOpt().videoCount;
		ep.post(new Runnable() {
			public void run() { notifyState(ep); }
		}, 0);
		ep.post(new Runnable() {
			public void run() {
				if (!ending && state == pjsip_inv_state.PJSIP_INV_STATE_CALLING)
					enter(ep, pjsip_inv_state.PJSIP_INV_STATE_EARLY, pjsip_status_code.PJSIP_SC_RINGING);
			}
		}, RING_DELAY_MS);
		ep.post(new Runnable() {
			public void run() {
				if (!ending && state == pjsip_inv_state.PJSIP_INV_STATE_EARLY)
					connect(ep, audio, video);
			}
		}, ANSWER_DELAY_MS);
	}

	public void answer(CallOpParam prm) throws Exception {
		final Endpoint ep = Endpoint.running("answer");
		final pjsip_status_code code = prm.statusCode;
		synchronized (this) {
			if (deleted || ending || role != pjsip_role_e.PJSIP_ROLE_UAS
					|| (state != pjsip_inv_state.PJSIP_INV_STATE_INCOMING && state != pjsip_inv_state.PJSIP_INV_STATE_EARLY))
				throw new Exception("answer: no incoming call to answer");
			if (code == null)
				throw new Exception("answer: no status code");
			if (code.swigValue() >= 300)
				ending = true;
		}
		final long audio = prm.getOpt().audioCount, video = prm.getOpt().videoCount;
		ep.post(new Runnable() {
			public void run() {
				if (code.swigValue() >= 300)
					enter(ep, pjsip_inv_state.PJSIP_INV_STATE_DISCONNECTED, code);
				else if (ending)
					return;
				else if (code.swigValue() < 200)
					enter(ep, pjsip_inv_state.PJSIP_INV_STATE_EARLY, code);
				else if (state != pjsip_inv_state.PJSIP_INV_STATE_CONFIRMED)
					connect(ep, audio, video);
			}
		}, 0);
	}

	public void hangup(CallOpParam prm) throws Exception {
		final Endpoint ep = Endpoint.running("hangup");
		final pjsip_status_code code;
		synchronized (this) {
			if (deleted || ending || state == null || state == pjsip_inv_state.PJSIP_INV_STATE_DISCONNECTED)
				throw new Exception("hangup: the call is not active");
			ending = true;
			if (state == pjsip_inv_state.PJSIP_INV_STATE_CONFIRMED || state == pjsip_inv_state.PJSIP_INV_STATE_CONNECTING)
				code = pjsip_status_code.PJSIP_SC_OK;
			else if (role == pjsip_role_e.PJSIP_ROLE_UAC)
				code = pjsip_status_code.PJSIP_SC_REQUEST_TERMINATED;
			else
				code = prm.statusCode != null && prm.statusCode.swigValue() >= 300 ? prm.statusCode : pjsip_status_code.PJSIP_SC_DECLINE;
		}
		ep.log(3, "pjsua_call.c", "Call " + id + ": hanging up");
		ep.post(new Runnable() {
			public void run() { enter(ep, pjsip_inv_state.PJSIP_INV_STATE_DISCONNECTED, code); }
		}, 0);
	}

	public synchronized CallInfo getInfo() throws Exception {
		if (deleted || state == null)
			throw new Exception("getInfo: invalid call");
		return new CallInfo(role, state, lastStatus, remoteUri, media);
	}

	public synchronized Media getMedia(int med_idx) {
		return med_idx >= 0 && med_idx < ports.size() ? ports.get(med_idx) : null;
	}

	public synchronized void vidSetStream(pjsua_call_vid_strm_op op, CallVidSetStreamParam param) throws Exception {
		if (deleted || state != pjsip_inv_state.PJSIP_INV_STATE_CONFIRMED)
			throw new Exception("vidSetStream: the call is not confirmed");
		for (CallMediaInfo m : media.items) {
			if (m.type == pjmedia_type.PJMEDIA_TYPE_VIDEO && (param.medIdx < 0 || param.medIdx == m.index)) {
				if (op == pjsua_call_vid_strm_op.PJSUA_CALL_VID_STRM_CHANGE_CAP_DEV)
					m.videoCapDev = param.getCapDev();
				return;
			}
		}
		throw new Exception("vidSetStream: the call has no video medium " + param.medIdx);
	}

	/** Frees the native call: a call still going is hung up, and no more callbacks reach this object. */
	public void delete() {
		synchronized (this) {
			if (deleted)
				return;
			deleted = true;
			ending = true;
			if (state != null)
				state = pjsip_inv_state.PJSIP_INV_STATE_DISCONNECTED;
		}
		Endpoint ep = Endpoint.lib;
		if (ep != null)
			ep.removeCall(this);
	}

	public void onCallState(OnCallStateParam prm) {}

	public void onCallMediaState(OnCallMediaStateParam prm) {}

	// ---- worker thread ----

	private void enter(Endpoint ep, pjsip_inv_state newState, pjsip_status_code code) {
		synchronized (this) {
			if (deleted)
				return;
			state = newState;
			lastStatus = code;
		}
		if (newState == pjsip_inv_state.PJSIP_INV_STATE_DISCONNECTED)
			ep.removeCall(this);
		notifyState(ep);
	}

	private void notifyState(Endpoint ep) {
		if (deleted)
			return;
		ep.log(3, "pjsua_call.c", "Call " + id + " state changed to " + state
				+ (lastStatus != null ? " (" + lastStatus.swigValue() + " " + lastStatus.reason + ")" : ""));
		onCallState(new OnCallStateParam());
	}

	/** The answer with its SDP: media first, then CONNECTING and CONFIRMED. */
	private void connect(Endpoint ep, long audio, long video) {
		synchronized (this) {
			if (deleted)
				return;
			for (int i = 0; i < audio; i++) {
				media.items.add(new CallMediaInfo(media.items.size(), pjmedia_type.PJMEDIA_TYPE_AUDIO));
				ports.add(new AudioMedia());
			}
			for (int i = 0; i < video; i++) {
				CallMediaInfo m = new CallMediaInfo(media.items.size(), pjmedia_type.PJMEDIA_TYPE_VIDEO);
				m.videoIncomingWindowId = ep.newWindowId();
				m.videoCapDev = account.config().getVideoConfig().getDefaultCaptureDevice();
				media.items.add(m);
				ports.add(new Media());
			}
		}
		ep.log(4, "pjsua_media.c", "Call " + id + ": media active (" + audio + " audio, " + video + " video)");
		if (!deleted)
			onCallMediaState(new OnCallMediaStateParam());
		enter(ep, pjsip_inv_state.PJSIP_INV_STATE_CONNECTING, pjsip_status_code.PJSIP_SC_OK);
		if (!ending)
			enter(ep, pjsip_inv_state.PJSIP_INV_STATE_CONFIRMED, pjsip_status_code.PJSIP_SC_OK);
	}
}
