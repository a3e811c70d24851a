/*
 * Server replacement (a stand-in for the app's servers): online status. setOnlineStatus keeps the
 * user's status and tells the contact's device through FCM, as a "notification" whose body is
 * {"sts":status,"in":isInsideChatroom,"act":isActivity,"frm":sender,"pn":sender's profile name}.
 */
package stubs.server;

import java.util.Map;

import org.json.simple.JSONObject;

import stubs.server.ServerState.Fault;
import stubs.server.ServerState.Profile;
import stubs.server.ServerState.User;

class PresenceActions {

	final ActionServer server;

	PresenceActions(ActionServer server) {
		this.server = server;
	}

	void register(Map<String, ActionServer.Action> chat) {
		chat.put("setOnlineStatus", this::setOnlineStatus);
	}

	Object setOnlineStatus(JSONObject r) throws Fault {
		server.setOnlineStatus(r);
		User u = server.user(r, false);
		String contact = ActionServer.str(r, "contactNumber");
		User to = contact == null ? null : server.state.users.get(contact);
		if (to == null || to.fcmId == null || to.fcmId.isEmpty())
			return null;
		Profile p = u.profileShownTo(to.phone);
		JSONObject body = new JSONObject();
		body.put("sts", u.onlineStatus);
		body.put("in", Boolean.TRUE.equals(r.get("isInsideChatroom")));
		body.put("act", Boolean.TRUE.equals(r.get("isActivity")));
		body.put("frm", u.phone);
		body.put("pn", p == null || p.name == null ? "" : p.name);
		JSONObject notification = new JSONObject();
		notification.put("body", body);
		server.state.sendFcm(to.fcmId, "notification", notification.toJSONString());
		return null;
	}
}
