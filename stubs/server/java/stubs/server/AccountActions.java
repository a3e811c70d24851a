/*
 * Server replacement (a stand-in for the app's servers): the account actions of the settings
 * screens. Two-step verification (updateUserPin, verifyPin, getUserEmail, forgotPin), privacy
 * (setPrivacySettings), deleting a user's data (deleteUserData2) or the whole account
 * (deleteUserData), and an account made inactive (updateUserState). ActionServer enters each in
 * the map of its service.
 */
package stubs.server;

import stubs.server.ServerState.Fault;
import stubs.server.ServerState.Profile;
import stubs.server.ServerState.User;

import org.json.simple.JSONObject;

class AccountActions {

	static final String WRONG_PIN = "1006";

	final ActionServer server;
	final ServerState state;

	AccountActions(ActionServer server) {
		this.server = server;
		this.state = server.state;
	}

	/** oldPin must be the PIN in force ("" for none); an empty newPin turns two-step verification off. */
	Object updateUserPin(JSONObject r) throws Fault {
		User u = server.user(r, false);
		String oldPin = ActionServer.orDefault(ActionServer.str(r, "oldPin"), "");
		if (!oldPin.equals(u.pin == null ? "" : u.pin))
			throw new Fault(WRONG_PIN, "wrong old PIN");
		u.pin = ActionServer.emptyToNull(ActionServer.str(r, "newPin"));
		u.email = u.pin == null ? null : ActionServer.emptyToNull(ActionServer.str(r, "email"));
		return Boolean.TRUE;
	}

	/** The PIN given must be the one in force. */
	Object verifyPin(JSONObject r) throws Fault {
		User u = server.user(r, false);
		if (u.pin == null || !u.pin.equals(ActionServer.str(r, "pin")))
			throw new Fault(WRONG_PIN, "wrong PIN");
		return Boolean.TRUE;
	}

	Object getUserEmail(JSONObject r) throws Fault {
		User u = server.user(r, false);
		return u.email == null ? "" : u.email;
	}

	/** Mails the PIN to the recovery address (logged here); refused when there is none. */
	Object forgotPin(JSONObject r) throws Fault {
		User u = server.user(r, false);
		if (u.pin == null || u.email == null)
			throw new Fault(ServerState.WRONG_INPUT, "no PIN or no recovery e-mail");
		ServerState.log("mail to " + u.email + ": your PIN is " + u.pin);
		return Boolean.TRUE;
	}

	/** 0 everyone, 1 contacts, 2 no one; an omitted permission stays as it is. */
	Object setPrivacySettings(JSONObject r) throws Fault {
		User u = server.user(r, false);
		Long voip = ActionServer.num(r, "voipPermission"), chat = ActionServer.num(r, "chatPermission");
		for (Long p : new Long[] { voip, chat })
			if (p != null && (p < 0 || p > 2))
				throw new Fault(ServerState.WRONG_INPUT, "permission out of range");
		if (voip != null)
			u.voipPermission = voip;
		if (chat != null)
			u.chatPermission = chat;
		return null;
	}

	/** Identified by number and chat password: keeps the account, forgets what it held. */
	Object deleteUserData2(JSONObject r) throws Fault {
		User u = state.users.get(ActionServer.str(r, "username"));
		if (u == null || !u.verified || !u.chatPassword.equals(ActionServer.str(r, "password")))
			throw new Fault(ServerState.WRONG_LOGIN, "wrong user name or password");
		forgetData(u);
		return Boolean.TRUE;
	}

	/** The session's account is forgotten: it can no longer log in and no one sees it. */
	Object deleteUserData(JSONObject r) throws Fault {
		User u = server.user(r, false);
		forgetData(u);
		state.users.remove(u.phone);
		state.pendingByPhone.remove(u.phone);
		for (User other : state.users.values())
			if (other.directory.containsKey(u.phone)) {
				other.directory.get(u.phone).version = ++other.directoryVersion;
				JSONObject fields = new JSONObject();
				fields.put("contactPhoneNumber", u.phone);
				fields.put("userPhoneNumber", other.phone);
				state.notify(other, 2, "ContactDeleted", fields);
			}
		return Boolean.TRUE;
	}

	/** isActive false: the session's account is inactive, logged out, and can't log in until it registers again. */
	Object updateUserState(JSONObject r) throws Fault {
		User u = server.user(r, false);
		if (Boolean.FALSE.equals(r.get("isActive"))) {
			u.verified = false;
			state.endSessions(u);
		}
		return Boolean.TRUE;
	}

	private void forgetData(User u) {
		u.pin = null;
		u.email = null;
		u.voipPermission = null;
		u.chatPermission = null;
		u.blocked.clear();
		u.notifications.clear();
		u.directory.clear();
		u.profiles.clear();
		u.defaultProfileId = -1;
		Profile main = new Profile();
		main.id = -1;
		u.profiles.put(main.id, main);
		state.endSessions(u);
	}
}
