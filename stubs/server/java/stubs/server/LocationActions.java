/*
 * Server replacement (a stand-in for the app's servers): live location. The chat service names the
 * live location server (shareLocationWithHash); on /SharedLocationWebservice/ a device, known by its
 * FCM registration id, creates a share for some minutes, updates its position and cancels it, and
 * whoever has the access key queries it. A query of a running share asks the sharer's device, by an
 * FCM "UpdateLocation" message, to send a fresh position.
 */
package stubs.server;

import java.util.HashMap;
import java.util.Map;

import org.json.simple.JSONObject;

import stubs.server.ServerState.Fault;

class LocationActions {

	static final String LOCATION_HOST = "location.server.example";

	static class Share {
		String owner; // FCM registration id of the sharing device
		long expires, lastUpdated;
		boolean cancelled;
		Object lng, lat;
	}

	final ActionServer server;
	final ServerState state;
	final Map<String, Share> shares = new HashMap<String, Share>(); // by access key

	LocationActions(ActionServer server) {
		this.server = server;
		this.state = server.state;
	}

	void register(Map<String, ActionServer.Action> chat, Map<String, ActionServer.Action> sharedLocation) {
		chat.put("shareLocationWithHash", this::shareLocationWithHash);
		sharedLocation.put("createSharedLocation", this::create);
		sharedLocation.put("updateSharedLocation", this::update);
		sharedLocation.put("querySharedLocation", this::query);
		sharedLocation.put("cancelSharedLocation", this::cancel);
	}

	Object shareLocationWithHash(JSONObject r) throws Fault {
		server.user(r, true);
		JSONObject rv = new JSONObject();
		rv.put("server", LOCATION_HOST);
		return rv;
	}

	Object create(JSONObject r) throws Fault {
		Long minutes = ActionServer.num(r, "sharedLocationMinutes");
		if (minutes == null || minutes <= 0)
			throw new Fault(ServerState.WRONG_INPUT, "sharedLocationMinutes missing");
		Share s = new Share();
		s.owner = ActionServer.required(r, "registrationId");
		s.expires = System.currentTimeMillis() + minutes * 60000L;
		String key = state.token();
		shares.put(key, s);
		JSONObject rv = new JSONObject();
		rv.put("accessKey", key);
		return rv;
	}

	/** Only the sharing device moves its share, while it runs. */
	Object update(JSONObject r) throws Fault {
		Share s = share(r);
		if (!s.owner.equals(ActionServer.str(r, "registrationId")))
			throw new Fault(ServerState.WRONG_INPUT, "not the sharing device");
		if (!running(s))
			throw new Fault(ServerState.WRONG_INPUT, "the share has ended");
		if (r.get("lng") == null || r.get("lat") == null)
			throw new Fault(ServerState.WRONG_INPUT, "lng or lat missing");
		s.lng = r.get("lng");
		s.lat = r.get("lat");
		s.lastUpdated = System.currentTimeMillis();
		return Boolean.TRUE;
	}

	Object query(JSONObject r) throws Fault {
		ActionServer.required(r, "registrationId");
		Share s = share(r);
		JSONObject rv = new JSONObject();
		rv.put("stillActive", running(s));
		if (s.lng != null) {
			rv.put("lng", s.lng);
			rv.put("lat", s.lat);
			rv.put("lastUpdatedTimestamp", ServerState.utc(new java.util.Date(s.lastUpdated), "yyyy-MM-dd HH:mm:ss"));
		}
		if (running(s)) { // the sharer is asked for a fresh position
			JSONObject body = new JSONObject();
			body.put("pl", "UpdateLocation");
			body.put("cid", ActionServer.str(r, "sharedAccessKey"));
			JSONObject notification = new JSONObject();
			notification.put("body", body);
			state.sendFcm(s.owner, "notification", notification.toJSONString());
		}
		return rv;
	}

	Object cancel(JSONObject r) throws Fault {
		Share s = share(r);
		if (!s.owner.equals(ActionServer.str(r, "registrationId")))
			throw new Fault(ServerState.WRONG_INPUT, "not the sharing device");
		s.cancelled = true;
		return Boolean.TRUE;
	}

	Share share(JSONObject r) throws Fault {
		Share s = shares.get(ActionServer.str(r, "sharedAccessKey"));
		if (s == null)
			throw new Fault(ServerState.WRONG_INPUT, "no share with this access key");
		return s;
	}

	static boolean running(Share s) {
		return !s.cancelled && System.currentTimeMillis() < s.expires;
	}
}
