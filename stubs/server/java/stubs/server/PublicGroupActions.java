/*
 * Server replacement (a stand-in for the app's servers): the chat web service's actions for public
 * groups (channels) and for votings in groups. A public group is a group of GroupActions (members,
 * owners, messages and leaving work as there) with its public fields kept here: anyone finds it by
 * name and joins it, and its information says groupType "1". A voting belongs to a group: its
 * members see it, vote once each, and are told of a new one by a chat message (mediaType 7,
 * body x~<votingId>~<title>).
 */
package stubs.server;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

import stubs.server.GroupActions.Group;
import stubs.server.ServerState.Fault;
import stubs.server.ServerState.Profile;
import stubs.server.ServerState.User;

public class PublicGroupActions {

	/** What a public group has besides its group: the description and the member settings ("0"/"1"). */
	static class Public {
		String description, memberSendMessage, memberMessageSentTomember, memberApproval;
	}

	static class Voting {
		long id, closes;
		int type; // 0 one option, 1 several
		String groupId, name, description, creator, creationDate, closingDate;
		final List<Option> options = new ArrayList<Option>();
		final Set<String> voters = new HashSet<String>();
	}

	static class Option {
		long id;
		String name;
		int timesSelected;
	}

	static final String DATE = "yyyy-MM-dd HH:mm:ss";

	final ActionServer server;
	final ServerState state;
	/** group id -> public fields, in the order the groups were made */
	final Map<String, Public> publics = new LinkedHashMap<String, Public>();
	final Map<Long, Voting> votings = new LinkedHashMap<Long, Voting>();
	long nextVotingId = 1, nextOptionId = 1;

	PublicGroupActions(ActionServer server) {
		this.server = server;
		this.state = server.state;
		state.publicGroups = this;
	}

	/** Enters the actions; after GroupActions, whose group information it completes. */
	void register(Map<String, ActionServer.Action> chat) {
		chat.put("createPublicGroupWithPartnerId", this::create);
		chat.put("getPublicGroupsInformation", r -> find(r, null));
		chat.put("getPublicGroupsInformationByGroupName", r -> find(r, ActionServer.required(r, "groupName")));
		chat.put("joinPublicGroup", this::join);
		chat.put("getPublicGroupsMembers", this::members);
		ActionServer.Action one = chat.get("getGroupInformation"), many = chat.get("getGroupsInformation");
		chat.put("getGroupInformation", r -> withPublicFields((JSONObject) one.run(r)));
		chat.put("getGroupsInformation", r -> {
			JSONObject rv = (JSONObject) many.run(r);
			for (Object o : (JSONArray) rv.get("groupsInformation"))
				withPublicFields((JSONObject) o);
			return rv;
		});
		chat.put("createNewVoting", this::createVoting);
		chat.put("getVotingsForGroup", this::votingsForGroup);
		chat.put("getVotingInfo", r -> single("votings", view(voting(r))));
		chat.put("getVotingOptions", this::options);
		chat.put("chooseVotingOptions", this::choose);
		server.service("WebAdminWebservice").put("checkIfVotedBefore", r -> String.valueOf(voting(r).voters.contains(server.user(r, false).phone)));
	}

	// ---------------------------------------------------------------- public groups

	/** The creator is the owner; listed members are told they joined. Returns the group id. */
	Object create(JSONObject r) throws Fault {
		User u = server.user(r, false);
		Group g = server.groups.newGroup(GroupActions.GROUP, ActionServer.required(r, "groupName"));
		g.partnerId = ActionServer.orDefault(ActionServer.str(r, "partnerId"), "");
		List<User> added = server.groups.users(r, "contactsList", u);
		g.members.put(u.phone, 1);
		for (User m : added)
			g.members.put(m.phone, 0);
		state.groups.put(g.id, g);
		Public p = new Public();
		p.description = ActionServer.orDefault(ActionServer.str(r, "description"), "");
		p.memberSendMessage = ActionServer.orDefault(ActionServer.str(r, "memberSendMessage"), "0");
		p.memberMessageSentTomember = ActionServer.orDefault(ActionServer.str(r, "memberMessageSentTomember"), "0");
		p.memberApproval = ActionServer.orDefault(ActionServer.str(r, "memberApproval"), "0");
		publics.put(g.id, p);
		for (User m : added)
			server.groups.joined(g, m);
		return g.id;
	}

	/** Public groups after lastId ("" from the first), whose name holds the text if one is given; "" for none. */
	Object find(JSONObject r, String name) throws Fault {
		User u = server.user(r, false);
		String lastId = ActionServer.str(r, "lastId");
		long max = ActionServer.num(r, "maxRows") == null ? 50 : ActionServer.num(r, "maxRows");
		boolean after = lastId == null || lastId.isEmpty();
		JSONArray list = new JSONArray();
		for (String id : publics.keySet()) {
			if (!after) {
				after = id.equals(lastId);
				continue;
			}
			Group g = state.groups.get(id);
			if (g == null || name != null && !g.name.toLowerCase().contains(name.toLowerCase()))
				continue;
			if (list.size() == max)
				break;
			list.add(summary(g, u));
		}
		return list.isEmpty() ? "" : single("groupsInformation", list);
	}

	/** Anyone may join a public group; joining again changes nothing. */
	Object join(JSONObject r) throws Fault {
		User u = server.user(r, false);
		Group g = publicGroup(r);
		if (!g.members.containsKey(u.phone))
			g.members.put(u.phone, 0);
		return Boolean.TRUE;
	}

	/** The group's summary with its members after the lastId-th (counted from 1), maxRows at most. */
	Object members(JSONObject r) throws Fault {
		User u = server.user(r, false);
		Group g = publicGroup(r);
		long lastId = ActionServer.orZero(ActionServer.num(r, "lastId"));
		long max = ActionServer.num(r, "maxRows") == null ? 500 : ActionServer.num(r, "maxRows");
		JSONObject rv = summary(g, u);
		JSONArray contacts = new JSONArray();
		int n = 0;
		for (Map.Entry<String, Integer> m : g.members.entrySet())
			if (++n > lastId && contacts.size() < max) {
				Profile p = state.users.get(m.getKey()).profileShownTo(u.phone);
				JSONObject c = new JSONObject();
				c.put("contact", m.getKey());
				c.put("profileName", p == null || p.name == null ? "" : p.name);
				c.put("owner", m.getValue());
				contacts.add(c);
			}
		rv.put("contacts", contacts);
		return rv;
	}

	/** What the search lists of a group: owner, description, number of members. */
	JSONObject summary(Group g, User asker) {
		JSONObject o = new JSONObject();
		o.put("groupId", g.id);
		o.put("groupName", g.name);
		if (g.pictureUri != null)
			o.put("pictureUri", g.pictureUri);
		for (Map.Entry<String, Integer> m : g.members.entrySet())
			if (m.getValue() == 1) {
				User owner = state.users.get(m.getKey());
				Profile p = owner.profileShownTo(asker.phone);
				o.put("ownerName", p == null || p.name == null ? owner.phone : p.name);
				// an owner registered with an organization is shown as authenticated
				o.put("ownerAuthenticated", owner.partnerId == null || owner.partnerId.isEmpty() ? "0" : "1");
				break;
			}
		o.put("description", publics.get(g.id).description);
		o.put("numberOfGroupMembers", g.members.size());
		return o;
	}

	JSONObject withPublicFields(JSONObject info) {
		Public p = publics.get(String.valueOf(info.get("groupId")));
		if (p != null) {
			info.put("groupType", "1");
			info.put("memberSendMessage", p.memberSendMessage);
			info.put("memberMessageSentTomember", p.memberMessageSentTomember);
			info.put("memberApproval", p.memberApproval);
		}
		return info;
	}

	Group publicGroup(JSONObject r) throws Fault {
		Group g = state.groups.get(ActionServer.str(r, "groupId"));
		if (g == null || !publics.containsKey(g.id))
			throw new Fault(ServerState.WRONG_INPUT, "no such public group");
		return g;
	}

	// ---------------------------------------------------------------- votings

	/**
	 * A member makes a voting of at least two options, open for durationInDays; the other members
	 * get the voting as a chat message of the group under the app's messageId.
	 */
	Object createVoting(JSONObject r) throws Fault {
		User u = server.user(r, false);
		Group g = server.groups.member(r, "groupId");
		Voting v = new Voting();
		v.name = ActionServer.required(r, "name");
		long days = ActionServer.orZero(ActionServer.num(r, "durationInDays"));
		if (ActionServer.array(r, "votingOptions").size() < 2 || days < 1)
			throw new Fault(ServerState.WRONG_INPUT, "a voting needs two options and a duration");
		for (Object o : ActionServer.array(r, "votingOptions")) {
			Option option = new Option();
			option.id = nextOptionId++;
			option.name = String.valueOf(o);
			v.options.add(option);
		}
		v.id = nextVotingId++;
		v.groupId = g.id;
		v.creator = u.phone;
		v.description = ActionServer.orDefault(ActionServer.str(r, "description"), "");
		v.type = (int) ActionServer.orZero(ActionServer.num(r, "type"));
		long now = System.currentTimeMillis();
		v.closes = now + days * 24 * 3600 * 1000L;
		v.creationDate = ServerState.utc(new Date(now), DATE);
		v.closingDate = ServerState.utc(new Date(v.closes), DATE);
		votings.put(v.id, v);
		JSONObject m = new JSONObject();
		m.put("to", g.id);
		m.put("mediaType", 7);
		m.put("messageBody", "x~" + v.id + "~" + v.name);
		m.put("messageDate", v.creationDate);
		server.groups.message(u, m, ActionServer.required(r, "messageId"), v.creationDate, true);
		JSONObject rv = new JSONObject();
		rv.put("votingId", v.id);
		rv.put("utcDate", v.creationDate);
		return rv;
	}

	/** The group's votings, oldest first; "" if it has none. */
	Object votingsForGroup(JSONObject r) throws Fault {
		Group g = server.groups.member(r, "groupId");
		JSONArray list = new JSONArray();
		for (Voting v : votings.values())
			if (v.groupId.equals(g.id))
				list.add(view(v));
		return list.isEmpty() ? "" : single("votings", list);
	}

	Object options(JSONObject r) throws Fault {
		Voting v = voting(r);
		JSONArray list = new JSONArray();
		for (Option o : v.options) {
			JSONObject c = new JSONObject();
			c.put("id", o.id);
			c.put("name", o.name);
			c.put("deleted", 0);
			c.put("timesSelected", o.timesSelected);
			c.put("votingId", v.id);
			list.add(c);
		}
		return single("votingOptions", list);
	}

	/**
	 * "true" when the vote is counted; "false" when the member has voted before, the voting is
	 * closed, or the choice is empty, not of this voting, or several options of a one-option voting.
	 */
	Object choose(JSONObject r) throws Fault {
		User u = server.user(r, false);
		Voting v = voting(r);
		List<Option> chosen = new ArrayList<Option>();
		for (Object id : ActionServer.array(r, "votingOptionIdList"))
			for (Option o : v.options)
				if (String.valueOf(o.id).equals(String.valueOf(id)) && !chosen.contains(o))
					chosen.add(o);
		int asked = ActionServer.array(r, "votingOptionIdList").size();
		if (v.voters.contains(u.phone) || state(v) != 1 || chosen.isEmpty() || chosen.size() != asked
				|| v.type == 0 && chosen.size() > 1)
			return "false";
		v.voters.add(u.phone);
		for (Option o : chosen)
			o.timesSelected++;
		return "true";
	}

	/** The voting of votingId, seen by members of its group only. */
	Voting voting(JSONObject r) throws Fault {
		User u = server.user(r, false);
		Long id = ActionServer.num(r, "votingId");
		Voting v = id == null ? null : votings.get(id);
		Group g = v == null ? null : state.groups.get(v.groupId);
		if (g == null || !g.members.containsKey(u.phone))
			throw new Fault(GroupActions.NOT_A_MEMBER, "no voting " + id + " in a group of this user");
		return v;
	}

	/** 1 in progress, 0 finished. */
	static int state(Voting v) {
		return System.currentTimeMillis() < v.closes ? 1 : 0;
	}

	static JSONObject view(Voting v) {
		JSONObject o = new JSONObject();
		o.put("id", v.id);
		o.put("name", v.name);
		o.put("description", v.description);
		o.put("groupId", v.groupId);
		o.put("creatorPhoneNumber", v.creator);
		o.put("type", v.type);
		o.put("state", state(v));
		o.put("creationDate", v.creationDate);
		o.put("closingDate", v.closingDate);
		return o;
	}

	static JSONObject single(String key, Object value) {
		JSONObject o = new JSONObject();
		o.put(key, value);
		return o;
	}

	// ---------------------------------------------------------------- what tests read

	/** The public fields of a group: description and the three member settings; null if it is no public group. */
	public static String settings(ServerState state, String id) {
		synchronized (state) {
			Public p = state.publicGroups.publics.get(id);
			return p == null ? null : p.description + ":" + p.memberSendMessage + p.memberMessageSentTomember + p.memberApproval;
		}
	}

	/** The ids of the public groups, oldest first. */
	public static List<String> publicGroups(ServerState state) {
		synchronized (state) {
			return new ArrayList<String>(state.publicGroups.publics.keySet());
		}
	}

	/** The votings of a group, oldest first, as "name (type): option=times, ..." with the number of voters. */
	public static List<String> votings(ServerState state, String groupId) {
		synchronized (state) {
			List<String> list = new ArrayList<String>();
			for (Voting v : state.publicGroups.votings.values())
				if (v.groupId.equals(groupId)) {
					StringBuilder b = new StringBuilder(v.name + " (" + v.type + "):");
					for (Option o : v.options)
						b.append(" ").append(o.name).append("=").append(o.timesSelected);
					list.add(b.append(" / ").append(v.voters.size()).toString());
				}
			return list;
		}
	}
}
