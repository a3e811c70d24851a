/*
 * Server replacement (a stand-in for the app's servers): inviting a friend. An invitation
 * (sendInviteFriendRequestNotification) reaches the invited number as notification type 19, at
 * once if it is a user, or when it joins; the invited user's confirmation
 * (sendInviteFriendConfirmNotification) reaches the inviter as type 20.
 */
package stubs.server;

import java.util.LinkedHashMap;
import java.util.Map;

import org.json.simple.JSONObject;

import stubs.server.ServerState.Fault;
import stubs.server.ServerState.User;

class InviteActions {

	final ActionServer server;
	final ServerState state;
	/** invited number -> inviter number -> the inviter's profile name, until confirmed */
	final Map<String, Map<String, String>> invitations = new LinkedHashMap<String, Map<String, String>>();

	InviteActions(ActionServer server) {
		this.server = server;
		this.state = server.state;
	}

	void register(Map<String, ActionServer.Action> chat) {
		chat.put("sendInviteFriendRequestNotification", this::invite);
		chat.put("sendInviteFriendConfirmNotification", this::confirm);
	}

	Object invite(JSONObject r) throws Fault {
		User u = server.user(r, false);
		String invited = ActionServer.phone(r, "invitedPhoneNumber");
		if (invited.equals(u.phone))
			throw new Fault(ServerState.WRONG_INPUT, "an invitation to oneself");
		String name = ActionServer.orDefault(ActionServer.str(r, "inviterProfileName"), u.phone);
		invitations.computeIfAbsent(invited, k -> new LinkedHashMap<String, String>()).put(u.phone, name);
		User to = state.users.get(invited);
		if (to != null && to.verified)
			deliver(to, u.phone, name);
		return Boolean.TRUE;
	}

	/** The invitations waiting for a number that has just joined. */
	void joined(User u) {
		Map<String, String> waiting = invitations.get(u.phone);
		if (waiting != null)
			for (Map.Entry<String, String> e : waiting.entrySet())
				deliver(u, e.getKey(), e.getValue());
	}

	Object confirm(JSONObject r) throws Fault {
		User u = server.user(r, false);
		String inviter = ActionServer.required(r, "inviterPhoneNumber");
		Map<String, String> waiting = invitations.get(u.phone);
		if (waiting == null || waiting.remove(inviter) == null)
			throw new Fault(ServerState.WRONG_INPUT, "no invitation from " + inviter);
		User to = state.users.get(inviter);
		if (to != null) {
			JSONObject fields = new JSONObject();
			fields.put("invitedPhoneNumber", u.phone);
			state.notify(to, 20, "InviteFriendConfirm", fields);
		}
		return Boolean.TRUE;
	}

	void deliver(User to, String inviter, String name) {
		JSONObject fields = new JSONObject();
		fields.put("inviterPhoneNumber", inviter);
		fields.put("inviterProfileName", name);
		state.notify(to, 19, "InviteFriendRequest", fields);
	}
}
