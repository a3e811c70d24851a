/*
 * Server replacement (a stand-in for the app's servers): the chat web service's actions for groups
 * and broadcast lists. A group's messages are kept as records in the group (read with
 * getPublicGroupNotificationsWithHash); each other member gets a type-0 record that makes the app
 * fetch them. A broadcast list is its owner's: the app copies a message sent to it into the
 * one-to-one chat of each member, so the server only accepts the list's own row.
 */
package stubs.server;

import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

import stubs.server.ServerState.Fault;
import stubs.server.ServerState.Notification;
import stubs.server.ServerState.Profile;
import stubs.server.ServerState.StoredFile;
import stubs.server.ServerState.User;

public class GroupActions {

	public static final String NOT_A_MEMBER = "1030", NOT_AN_OWNER = "1031";

	static final int GROUP = 0, BROADCAST = 2;

	/** A group or a broadcast list. */
	static class Group {
		String id, name, partnerId, createdOn, pictureUri, pictureToken;
		int kind;
		long pictureVersion, pictureRevision;
		/** member -> 1 owner, 0 member; a broadcast list's owner is not among its members */
		final Map<String, Integer> members = new LinkedHashMap<String, Integer>();
		String owner;
		/** the group's chat messages, ids from the state's notification ids */
		final List<Notification> records = new ArrayList<Notification>();
	}

	final ActionServer server;
	final ServerState state;

	GroupActions(ActionServer server) {
		this.server = server;
		this.state = server.state;
	}

	void register(Map<String, ActionServer.Action> chat) {
		chat.put("createGroupWithPartnerId", this::createGroup);
		chat.put("addGroupContacts", this::addGroupContacts);
		chat.put("addGroupContact", this::addGroupContacts);
		chat.put("deleteGroupContact", this::deleteGroupContact);
		chat.put("addGroupOwner", r -> setOwner(r, true));
		chat.put("removeGroupOwner", r -> setOwner(r, false));
		chat.put("confirmJoinGroup", r -> member(r, "groupId") != null);
		chat.put("getGroupInformation", r -> info(member(r, "groupId")));
		chat.put("getGroupsInformation", this::groupsInformation);
		chat.put("getPublicGroupNotificationsWithHash", this::groupNotifications);
		chat.put("setOnlineStatusForGroup", this::setOnlineStatusForGroup);
		chat.put("createBroadcast", this::createBroadcast);
		chat.put("addBroadcastContacts", this::addBroadcastContacts);
		chat.put("addBroadcastContact", this::addBroadcastContacts);
		chat.put("deleteBroadcastContact", this::deleteBroadcastContact);
		chat.put("deleteBroadcast", this::deleteBroadcast);
		chat.put("getBroadcastsInformation", this::broadcastsInformation);
	}

	// ---------------------------------------------------------------- groups

	/** The creator is the owner; each member is told it joined, and the group id is returned. */
	Object createGroup(JSONObject r) throws Fault {
		User u = server.user(r, false);
		Group g = newGroup(GROUP, ActionServer.required(r, "groupName"));
		g.partnerId = ActionServer.orDefault(ActionServer.str(r, "partnerId"), "");
		List<User> added = users(r, "contactsList", u);
		g.members.put(u.phone, 1);
		for (User m : added)
			g.members.put(m.phone, 0);
		state.groups.put(g.id, g);
		for (User m : added)
			joined(g, m);
		return g.id;
	}

	/** Owners add members: the new member is told it joined, the others that a member came. */
	Object addGroupContacts(JSONObject r) throws Fault {
		User u = server.user(r, false);
		Group g = owned(r, u);
		List<User> added = r.containsKey("contacts") ? users(r, "contacts", u) : users(r, "contact", u);
		for (User m : added) {
			if (g.members.containsKey(m.phone))
				continue;
			g.members.put(m.phone, 0);
			Profile p = m.profileShownTo(u.phone);
			for (String other : g.members.keySet())
				if (!other.equals(m.phone)) {
					JSONObject f = fields(g);
					f.put("contactPhoneNumber", m.phone);
					f.put("isOwner", "false");
					f.put("profileName", p == null || p.name == null ? "" : p.name);
					state.notify(state.users.get(other), 4, "GroupContactAdded", f);
				}
			joined(g, m);
		}
		JSONArray rv = new JSONArray();
		rv.add(Boolean.TRUE);
		return rv;
	}

	/** A member leaves (contact = own number); an owner removes another member. */
	Object deleteGroupContact(JSONObject r) throws Fault {
		User u = server.user(r, false);
		String contact = ActionServer.required(r, "contact");
		boolean leaving = contact.equals(u.phone);
		Group g = leaving ? member(r, "groupId") : owned(r, u);
		if (!g.members.containsKey(contact))
			throw new Fault(NOT_A_MEMBER, contact + " is not a member of the group");
		List<String> told = new ArrayList<String>(g.members.keySet());
		g.members.remove(contact);
		// the last owner leaving hands the group to the longest member
		if (!g.members.isEmpty() && !g.members.containsValue(1)) {
			String next = g.members.keySet().iterator().next();
			g.members.put(next, 1);
			for (String m : g.members.keySet()) {
				JSONObject f = fields(g);
				f.put("contactPhoneNumber", next);
				f.put("isOwner", true);
				state.notify(state.users.get(m), 13, "GroupMemberStatusChanged", f);
			}
		}
		for (String m : told) {
			if (leaving && m.equals(contact))
				continue;
			JSONObject f = fields(g);
			f.put("contactPhoneNumber", contact);
			state.notify(state.users.get(m), leaving ? 5 : 8, leaving ? "ContactExitGroup" : "GroupContactDeleted", f);
		}
		if (g.members.isEmpty())
			state.groups.remove(g.id);
		return Boolean.TRUE;
	}

	Object setOwner(JSONObject r, boolean owner) throws Fault {
		User u = server.user(r, false);
		Group g = owned(r, u);
		String contact = ActionServer.required(r, "contact");
		if (!g.members.containsKey(contact))
			throw new Fault(NOT_A_MEMBER, contact + " is not a member of the group");
		if (!owner && contact.equals(u.phone) && g.members.values().stream().filter(v -> v == 1).count() == 1)
			throw new Fault(ServerState.WRONG_INPUT, "the group's last owner stays owner");
		g.members.put(contact, owner ? 1 : 0);
		for (String m : g.members.keySet()) {
			JSONObject f = fields(g);
			f.put("owner", owner);
			f.put("userPhoneNumber", contact);
			state.notify(state.users.get(m), 7, "GroupOwner", f);
		}
		return Boolean.TRUE;
	}

	Object groupsInformation(JSONObject r) throws Fault {
		User u = server.user(r, false);
		JSONArray list = new JSONArray();
		for (Object id : ActionServer.array(r, "groupIds")) {
			Group g = state.groups.get(String.valueOf(id));
			if (g != null && g.kind == GROUP && g.members.containsKey(u.phone))
				list.add(info(g));
		}
		JSONObject rv = new JSONObject();
		rv.put("groupsInformation", list);
		return rv;
	}

	/** The group information object the app reads (groupId, name, picture, contacts). */
	JSONObject info(Group g) {
		JSONObject o = new JSONObject();
		o.put("groupId", g.id);
		o.put("groupName", g.name);
		o.put("partnerId", g.partnerId);
		o.put("createdOn", g.createdOn);
		if (g.pictureToken != null) {
			o.put("pictureToken", g.pictureToken);
			o.put("pictureUri", g.pictureUri);
			o.put("pictureVersion", String.valueOf(g.pictureVersion));
		}
		o.put("groupType", "0");
		o.put("numberOfGroupMembers", g.members.size());
		JSONArray contacts = new JSONArray();
		for (Map.Entry<String, Integer> m : g.members.entrySet()) {
			JSONObject c = new JSONObject();
			c.put("contact", m.getKey());
			c.put("owner", m.getValue());
			c.put("status", 0);
			contacts.add(c);
		}
		o.put("contacts", contacts);
		return o;
	}

	/**
	 * A member changes the group's name or picture through its picture profile (profileType 1);
	 * with no picture fields and the same name the picture is removed.
	 */
	Object groupProfile(User u, JSONObject info) throws Fault {
		Group g = state.groups.get(ActionServer.str(info, "phoneNumber"));
		if (g == null || g.kind != GROUP || !g.members.containsKey(u.phone))
			throw new Fault(NOT_A_MEMBER, "not a member of the group");
		// the app sends a new name without the picture fields: a rename keeps the picture
		String name = ActionServer.emptyToNull(ActionServer.str(info, "name"));
		boolean renamed = name != null && !name.equals(g.name);
		if (renamed)
			g.name = name;
		String uri = ActionServer.emptyToNull(ActionServer.str(info, "pictureUri"));
		String token = ActionServer.emptyToNull(ActionServer.str(info, "pictureToken"));
		StoredFile f = token == null ? null : state.files.get(token);
		if (token != null && f == null)
			throw new Fault(ServerState.WRONG_INPUT, "unknown picture token");
		long revision = f == null ? 0 : f.revision;
		if (renamed && token == null) {
			uri = g.pictureUri;
			token = g.pictureToken;
			revision = g.pictureRevision;
		}
		if (!ActionServer.eq(token, g.pictureToken) || !ActionServer.eq(uri, g.pictureUri) || revision != g.pictureRevision)
			g.pictureVersion++;
		g.pictureUri = uri;
		g.pictureToken = token;
		g.pictureRevision = revision;
		for (String m : g.members.keySet())
			if (!m.equals(u.phone)) {
				JSONObject n = new JSONObject();
				n.put("contactPhoneNumber", g.id);
				state.notify(state.users.get(m), 3, "ContactProfileUpdated", n);
			}
		JSONObject rv = new JSONObject();
		rv.put("pictureVersion", g.pictureVersion);
		return rv;
	}

	/**
	 * A message to a group (destType 1) is kept in the group and each other member is told; one to
	 * the sender's own broadcast list is kept only (the app sent its copies to the members).
	 * Returns false for a message to neither.
	 */
	boolean message(User u, JSONObject m, String id, String now, boolean deliver) throws Fault {
		Group g = state.groups.get(ActionServer.str(m, "to"));
		if (g == null)
			return false;
		if (g.kind == BROADCAST ? !u.phone.equals(g.owner) : !g.members.containsKey(u.phone))
			throw new Fault(NOT_A_MEMBER, "not a member of " + g.id);
		if (!deliver)
			return true;
		ServerState.Message kept = new ServerState.Message();
		kept.id = id;
		kept.from = u.phone;
		kept.to = g.id;
		state.messages.put(id, kept);
		if (g.kind == BROADCAST)
			return true;
		Profile p = u.profileShownTo(g.id);
		JSONObject fields = new JSONObject();
		fields.put("to", g.id);
		fields.put("from", u.phone);
		fields.put("fromProfileName", p == null || p.name == null ? "" : p.name);
		fields.put("messageId", id);
		fields.put("messageBody", ActionServer.orDefault(ActionServer.str(m, "messageBody"), ""));
		fields.put("mediaType", ActionServer.orZero(ActionServer.num(m, "mediaType")));
		fields.put("messageDate", ActionServer.orDefault(ActionServer.str(m, "messageDate"), now));
		Notification record = new Notification();
		record.id = state.nextNotificationId++;
		record.type = 0;
		record.body = new JSONObject();
		record.body.put("ns2.ReceivedChatMessage", fields);
		g.records.add(record);
		for (String member : g.members.keySet())
			if (!member.equals(u.phone))
				state.notify(state.users.get(member), 0, "ReceivedChatMessage", fields);
		return true;
	}

	/** previousNotifications "0": records after lastNotificationId, oldest first; "1": before it, newest first. */
	Object groupNotifications(JSONObject r) throws Fault {
		User u = server.user(r, true);
		Group g = member(r, "groupId");
		long last = ActionServer.orZero(ActionServer.num(r, "lastNotificationId"));
		int max = Integer.parseInt(ActionServer.orDefault(ActionServer.str(r, "maxNotifications"), "50"));
		boolean before = "1".equals(ActionServer.str(r, "previousNotifications"));
		List<Notification> chosen = new ArrayList<Notification>();
		for (Notification n : g.records)
			if (before ? n.id < last : n.id > last)
				chosen.add(n);
		if (before)
			java.util.Collections.reverse(chosen);
		JSONArray list = new JSONArray();
		for (Notification n : chosen.subList(0, Math.min(max, chosen.size()))) {
			JSONObject o = new JSONObject();
			o.put("id", n.id);
			o.put("type", n.type);
			o.put("body", n.body);
			list.add(o);
		}
		JSONObject rv = new JSONObject();
		rv.put("hasMore", chosen.size() > max);
		rv.put("notifications", list);
		return rv;
	}

	/** A member's status (online, typing...) inside the chat of a group or of the own broadcast list. */
	Object setOnlineStatusForGroup(JSONObject r) throws Fault {
		User u = server.user(r, false);
		Group g = state.groups.get(ActionServer.str(r, "groupId"));
		if (g == null || g.kind == BROADCAST && !u.phone.equals(g.owner))
			throw new Fault(NOT_A_MEMBER, "no such group or broadcast list of this user");
		if (g.kind == GROUP)
			member(r, "groupId");
		u.onlineStatus = ActionServer.str(r, "onlineStatus");
		return null;
	}

	// ---------------------------------------------------------------- broadcast lists

	Object createBroadcast(JSONObject r) throws Fault {
		User u = server.user(r, false);
		Group b = newGroup(BROADCAST, ActionServer.required(r, "broadcastName"));
		b.owner = u.phone;
		for (User m : users(r, "contactsList", u))
			b.members.put(m.phone, 0);
		state.groups.put(b.id, b);
		return b.id;
	}

	Object addBroadcastContacts(JSONObject r) throws Fault {
		User u = server.user(r, false);
		Group b = broadcast(r, u);
		for (User m : r.containsKey("contacts") ? users(r, "contacts", u) : users(r, "contact", u))
			b.members.put(m.phone, 0);
		JSONArray rv = new JSONArray();
		rv.add(Boolean.TRUE);
		return rv;
	}

	Object deleteBroadcastContact(JSONObject r) throws Fault {
		Group b = broadcast(r, server.user(r, false));
		if (b.members.remove(ActionServer.required(r, "contact")) == null)
			throw new Fault(NOT_A_MEMBER, "not a member of the broadcast list");
		return Boolean.TRUE;
	}

	Object deleteBroadcast(JSONObject r) throws Fault {
		Group b = broadcast(r, server.user(r, false));
		state.groups.remove(b.id);
		return Boolean.TRUE;
	}

	Object broadcastsInformation(JSONObject r) throws Fault {
		User u = server.user(r, false);
		JSONArray list = new JSONArray();
		for (Object id : ActionServer.array(r, "broadcastIds")) {
			Group b = state.groups.get(String.valueOf(id));
			if (b == null || b.kind != BROADCAST || !u.phone.equals(b.owner))
				continue;
			JSONObject o = new JSONObject();
			o.put("groupId", b.id);
			o.put("groupName", b.name);
			o.put("createdOn", b.createdOn);
			JSONArray contacts = new JSONArray();
			contacts.addAll(b.members.keySet());
			o.put("contacts", contacts);
			list.add(o);
		}
		JSONObject rv = new JSONObject();
		rv.put("broadcastsInformation", list);
		return rv;
	}

	// ---------------------------------------------------------------- helpers

	Group newGroup(int kind, String name) {
		Group g = new Group();
		g.id = state.token();
		g.kind = kind;
		g.name = name;
		g.createdOn = ServerState.utc(new Date(), "yyyy-MM-dd HH:mm:ss");
		return g;
	}

	/** The member is told it joined the group (it confirms and asks for the group's information). */
	void joined(Group g, User m) {
		JSONObject f = fields(g);
		f.put("userPhoneNumber", m.phone);
		state.notify(m, 6, "ContactJoinedGroup", f);
	}

	static JSONObject fields(Group g) {
		JSONObject f = new JSONObject();
		f.put("groupId", g.id);
		return f;
	}

	/** The verified users a list (or a single number) names, without the asker. */
	List<User> users(JSONObject r, String key, User asker) throws Fault {
		List<Object> numbers = r.get(key) instanceof JSONArray ? ActionServer.array(r, key)
				: java.util.Collections.singletonList(ActionServer.required(r, key));
		List<User> list = new ArrayList<User>();
		for (Object n : numbers) {
			User m = server.verified(String.valueOf(n));
			if (m != asker && !list.contains(m))
				list.add(m);
		}
		return list;
	}

	Group member(JSONObject r, String key) throws Fault {
		User u = server.user(r, false);
		Group g = state.groups.get(ActionServer.str(r, key));
		if (g == null || g.kind != GROUP || !g.members.containsKey(u.phone))
			throw new Fault(NOT_A_MEMBER, "not a member of the group");
		return g;
	}

	Group owned(JSONObject r, User u) throws Fault {
		Group g = member(r, "groupId");
		if (g.members.get(u.phone) != 1)
			throw new Fault(NOT_AN_OWNER, "only owners change the members");
		return g;
	}

	Group broadcast(JSONObject r, User u) throws Fault {
		Group b = state.groups.get(ActionServer.str(r, "broadcastId"));
		if (b == null || b.kind != BROADCAST || !u.phone.equals(b.owner))
			throw new Fault(NOT_A_MEMBER, "no such broadcast list of this user");
		return b;
	}

	// ---------------------------------------------------------------- what tests read

	/** Members of a group or broadcast list (number -> 1 owner, 0 member); null if there is none. */
	public static Map<String, Integer> members(ServerState state, String id) {
		synchronized (state) {
			Group g = state.groups.get(id);
			return g == null ? null : new LinkedHashMap<String, Integer>(g.members);
		}
	}

	/** The ids of the groups the user is a member of and of the broadcast lists the user owns. */
	public static List<String> groupsOf(ServerState state, String phone) {
		synchronized (state) {
			List<String> ids = new ArrayList<String>();
			for (Group g : state.groups.values())
				if (g.members.containsKey(phone) && g.kind == GROUP || phone.equals(g.owner))
					ids.add(g.id);
			return ids;
		}
	}

	/** The name of a group or broadcast list, and its picture version after a colon. */
	public static String nameAndPicture(ServerState state, String id) {
		synchronized (state) {
			Group g = state.groups.get(id);
			return g == null ? null : g.name + ":" + g.pictureVersion;
		}
	}

	/** The bodies of the records waiting for the user, oldest first. */
	public static List<JSONObject> waiting(ServerState state, String phone) {
		synchronized (state) {
			List<JSONObject> list = new ArrayList<JSONObject>();
			for (Notification n : state.users.get(phone).notifications)
				list.add(n.body);
			return list;
		}
	}
}
