/*
 * Server replacement (a stand-in for the app's servers): the call signalling of the chat web
 * service. A caller reserves a conference room on the SIP server (reserveConferenceRoom) and
 * invites the callee (startVoipCall); each party then dials sip:<roomId>@<sipServer>. The callee
 * answers (makeVoipCall) or is busy (busyVoipCall); either side hangs up (hangupVoipCall,
 * hangupAll). Every step reaches the other parties as a type 15 notification
 * ns2.VoipCallOperation, which the push server announces. validateCall tells whether a room is
 * open with the caller in it. ActionServer enters each in the map of its service.
 */
package stubs.server;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

import stubs.server.ServerState.Fault;
import stubs.server.ServerState.User;

class CallActions {

	static final int VOIP_CALL_OPERATION = 15;
	static final String CALL_NOT_ALLOWED = "1030", NO_SUCH_ROOM = "1031";

	/** A conference room: who reserved it, who was invited, who is in it now. */
	static class Room {
		String id, owner;
		final Set<String> invited = new LinkedHashSet<String>(), joined = new LinkedHashSet<String>();
	}

	final ActionServer server;
	final ServerState state;
	final Map<String, Room> rooms = new HashMap<String, Room>();

	CallActions(ActionServer server) {
		this.server = server;
		this.state = server.state;
	}

	void register(Map<String, ActionServer.Action> chat) {
		chat.put("reserveConferenceRoom", this::reserveConferenceRoom);
		chat.put("startVoipCall", this::startVoipCall);
		chat.put("makeVoipCall", this::makeVoipCall);
		chat.put("busyVoipCall", this::busyVoipCall);
		chat.put("hangupVoipCall", this::hangupVoipCall);
		chat.put("hangupAll", this::hangupAll);
		chat.put("validateCall", this::validateCall);
	}

	/** type 0 calls a user, 1 a group; the caller is in the new room, the only participant so far. */
	Object reserveConferenceRoom(JSONObject r) throws Fault {
		User u = own(r, "caller");
		String callee = ActionServer.required(r, "callee");
		if (ActionServer.orZero(ActionServer.num(r, "type")) == 0)
			callable(u, callee);
		Room room = new Room();
		room.id = state.token();
		room.owner = u.phone;
		room.joined.add(u.phone);
		rooms.put(room.id, room);
		JSONObject rv = new JSONObject();
		rv.put("roomId", room.id);
		rv.put("sipServer", ServerState.SIP_HOST);
		JSONArray participants = new JSONArray();
		participants.addAll(room.joined);
		rv.put("participants", participants);
		return rv;
	}

	/** Rings the callee: a start operation with the room's SIP server and callType (1 = video). */
	Object startVoipCall(JSONObject r) throws Fault {
		User u = own(r, "caller");
		Room room = room(r, u);
		User callee = callable(u, ActionServer.required(r, "callee"));
		room.invited.add(callee.phone);
		JSONObject op = operation("start", room, u.phone, callee.phone);
		op.put("sipServer", ServerState.SIP_HOST);
		op.put("callType", ActionServer.orZero(ActionServer.num(r, "callType")));
		state.notify(callee, VOIP_CALL_OPERATION, "VoipCallOperation", op);
		return null;
	}

	/** The callee answered: it joins the room, and those in it are told. */
	Object makeVoipCall(JSONObject r) throws Fault {
		User u = own(r, "callee");
		Room room = invitedTo(r, u);
		String caller = ActionServer.required(r, "caller");
		room.joined.add(u.phone);
		tell(room, u.phone, operation("make", room, caller, u.phone));
		return null;
	}

	/** The callee is in another call: the caller hears the busy tone. */
	Object busyVoipCall(JSONObject r) throws Fault {
		User u = own(r, "callee");
		Room room = invitedTo(r, u);
		room.invited.remove(u.phone);
		User caller = server.verified(ActionServer.required(r, "caller"));
		state.notify(caller, VOIP_CALL_OPERATION, "VoipCallOperation", operation("busy", room, caller.phone, u.phone));
		return null;
	}

	/** The source leaves (or refuses) the call; the destination is told. A room nobody is in is closed. */
	Object hangupVoipCall(JSONObject r) throws Fault {
		User u = own(r, "source");
		Room room = room(r, null);
		if (!room.joined.contains(u.phone) && !room.invited.contains(u.phone))
			throw new Fault(NO_SUCH_ROOM, "not in this room");
		User destination = server.verified(ActionServer.required(r, "destination"));
		leave(room, u.phone);
		state.notify(destination, VOIP_CALL_OPERATION, "VoipCallOperation", operation("hangup", room, u.phone, destination.phone));
		return null;
	}

	/** Ends the call for everyone in or invited to the room, and for the contacts named; the room is closed. */
	Object hangupAll(JSONObject r) throws Fault {
		User u = own(r, "source");
		Room room = room(r, u);
		Set<String> told = new LinkedHashSet<String>(room.joined);
		told.addAll(room.invited);
		for (Object c : ActionServer.array(r, "contacts"))
			told.add(String.valueOf(c));
		told.remove(u.phone);
		rooms.remove(room.id);
		for (String phone : told) {
			User other = state.users.get(phone);
			if (other != null)
				state.notify(other, VOIP_CALL_OPERATION, "VoipCallOperation", operation("hangup", room, u.phone, phone));
		}
		return null;
	}

	/** True when the room is open and the caller is in it or invited to it. */
	Object validateCall(JSONObject r) throws Fault {
		server.user(r, false);
		Room room = rooms.get(ActionServer.str(r, "conferenceRoomId"));
		String caller = ActionServer.str(r, "caller");
		return room != null && (room.joined.contains(caller) || room.invited.contains(caller));
	}

	// ---------------------------------------------------------------- helpers

	/** The session's user, who must be the one the request names under key. */
	User own(JSONObject r, String key) throws Fault {
		User u = server.user(r, false);
		if (!u.phone.equals(ActionServer.str(r, key)))
			throw new Fault(ServerState.WRONG_INPUT, key + " is not the session's user");
		return u;
	}

	/** The callee, if the caller may call it: registered, not blocking the caller, and its voip permission. */
	User callable(User caller, String phone) throws Fault {
		User callee = server.verified(phone);
		if (callee == caller || !state.visible(callee.voipPermission, callee, caller))
			throw new Fault(CALL_NOT_ALLOWED, phone + " does not take calls from " + caller.phone);
		return callee;
	}

	/** The open room of the request; with a member given, one that member is in. */
	Room room(JSONObject r, User member) throws Fault {
		Room room = rooms.get(ActionServer.str(r, "conferenceRoomId"));
		if (room == null || (member != null && !room.joined.contains(member.phone)))
			throw new Fault(NO_SUCH_ROOM, "no such conference room");
		return room;
	}

	Room invitedTo(JSONObject r, User u) throws Fault {
		Room room = room(r, null);
		if (!room.invited.contains(u.phone))
			throw new Fault(NO_SUCH_ROOM, "not invited to this room");
		return room;
	}

	void leave(Room room, String phone) {
		room.joined.remove(phone);
		room.invited.remove(phone);
		if (room.joined.isEmpty() || (room.joined.size() == 1 && room.invited.isEmpty()))
			rooms.remove(room.id);
	}

	/** Tells everyone in the room but the sender. */
	void tell(Room room, String sender, JSONObject op) {
		List<String> others = new ArrayList<String>(room.joined);
		others.remove(sender);
		for (String phone : others)
			state.notify(state.users.get(phone), VOIP_CALL_OPERATION, "VoipCallOperation", op);
	}

	static JSONObject operation(String name, Room room, String caller, String callee) {
		JSONObject op = new JSONObject();
		op.put("operation", name);
		op.put("caller", caller);
		op.put("callee", callee);
		op.put("conferenceRoomId", room.id);
		return op;
	}
}
