/*
 * Server replacement (a stand-in for the app's servers): the state those servers keep, held in
 * memory. Users by phone number, verification and registration codes, sessions, contact
 * directories, profiles, uploaded files, messages and the notifications each user fetches.
 * Callers lock this object around every read and change.
 */
package stubs.server;

import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.function.Consumer;

import org.json.simple.JSONObject;

public class ServerState {

	// errorCode values of the replies; the client tells apart 0, 1010, 1012 and 1020
	public static final String OK = "0", WRONG_INPUT = "1001", WRONG_VERIFICATION_CODE = "1002",
			WRONG_LOGIN = "1003", NO_SUCH_USER = "1004", WRONG_REGISTRATION_CODE = "1005",
			INVALID_SESSION = "1012", DIRECTORY_NOT_IN_SYNC = "1020", UNKNOWN_ACTION = "1099";
	public static final String OLD_CLIENT_VERSION = "1010";

	// host names handed out in credentials and URLs (stubs/hosts maps them to this machine)
	public static final String CHAT_HOST = "chat.server.example", FILE_HOST = "file.server.example",
			PUSH_HOST = "push.server.example", SIP_HOST = "sip.example";

	static final long CODE_LIFETIME_MS = 10 * 60 * 1000L; // the app waits ten minutes for the SMS

	/** A refused request: its errorCode and a message for the log. */
	public static class Fault extends Exception {
		final String code;
		Object returnValue; // sent with the code where the client reads one (login2's OLD_CLIENT_VERSION)

		Fault(String code, String message) {
			super(message);
			this.code = code;
		}
	}

	static class Profile {
		long id;
		String name, status, pictureUri, pictureToken;
		long pictureVersion, pictureRevision;
		Long lastSeenEnabled, picturePermission, statusPermission;
	}

	/** One number in a user's contact directory. */
	static class Entry {
		long profileId = -1; // the user's own profile shown to this contact
		long version;        // directory version at which it last changed
	}

	static class User {
		String phone, countryCode, simId, chatPassword, sipPassword, sipSuffix, partnerId, pin, pushAuth;
		String pushNotificationId, fcmId, deviceName, osType, onlineStatus;
		String email; // recovery e-mail of two-step verification (AccountActions)
		Long voipPermission, chatPermission; // who may call or chat: 0 everyone, 1 contacts, 2 no one
		boolean verified;
		long lastSeen, directoryVersion, defaultProfileId = -1;
		final Map<Long, Profile> profiles = new LinkedHashMap<Long, Profile>();
		final Map<String, Entry> directory = new HashMap<String, Entry>();
		final Set<String> blocked = new HashSet<String>();
		final List<Notification> notifications = new ArrayList<Notification>();

		Profile profileShownTo(String viewer) {
			Entry e = directory.get(viewer);
			Profile p = e == null ? null : profiles.get(e.profileId);
			return p != null ? p : profiles.get(defaultProfileId);
		}
	}

	static class Session {
		String id, hash, phone;
	}

	static class Message {
		String id, from, to;
		boolean delivered, read;
	}

	static class Notification {
		long id;
		int type;
		JSONObject body;
		final long queued = System.currentTimeMillis(); // call operations carry their age (elapsedSeconds)
	}

	static class Pending {
		String phone, simId, countryCode, code;
		long expires;
	}

	/** Bytes stored under a token handed out by getToken. */
	static class StoredFile {
		String owner;
		long persistency, downloadValidation, downloadCount, revision;
		java.io.ByteArrayOutputStream bytes = new java.io.ByteArrayOutputStream();
		boolean complete;
	}

	final Map<String, User> users = new HashMap<String, User>();
	final Map<String, Pending> pendingByPhone = new HashMap<String, Pending>();
	final Map<String, Session> sessions = new HashMap<String, Session>();
	final Map<String, Message> messages = new HashMap<String, Message>();
	final Map<String, String> organizations = new HashMap<String, String>(); // partnerId -> registration code
	final Map<String, StoredFile> files = new HashMap<String, StoredFile>();
	final Map<String, GroupActions.Group> groups = new HashMap<String, GroupActions.Group>(); // groups and broadcast lists by id
	PublicGroupActions publicGroups; // public groups and votings (PublicGroupActions)
	long nextNotificationId = 1, nextProfileId = 1;
	final String fileUrl;
	final int pushPort;
	/** login2 answers OLD_CLIENT_VERSION to an app whose version is lower (0: no version is too old). */
	public volatile long minimumClientVersion;
	/** Told the phone number of each user who has something new to fetch (the push server). */
	Consumer<String> onNotification;
	/** FCM data messages by registration id, waiting for Google's carrier to take them to the device (takeFcmMessages). */
	final Map<String, List<Map<String, String>>> fcmOutbox = new HashMap<String, List<Map<String, String>>>();

	private final SecureRandom random = new SecureRandom();

	ServerState(int httpsPort, int pushPort) {
		this.fileUrl = "https://" + FILE_HOST + ":" + httpsPort + "/FileService/";
		this.pushPort = pushPort;
	}

	/** The code sent by SMS to the number, while it waits to be entered; null if none. */
	public synchronized String verificationCode(String phone) {
		Pending p = pendingByPhone.get(phone);
		return p == null ? null : p.code;
	}

	/** The registration code members of the organization enter; null if there is no such one. */
	public synchronized String registrationCode(String partnerId) {
		return organizations.get(partnerId);
	}

	/** Whether the server knows the number as a user (AccountActions' deleteUserData forgets it). */
	public synchronized boolean hasUser(String phone) {
		return users.containsKey(phone);
	}

	/** {voipPermission, chatPermission} of the user as setPrivacySettings left them (null: never set). */
	public synchronized Long[] privacy(String phone) {
		User u = users.get(phone);
		return new Long[] { u.voipPermission, u.chatPermission };
	}

	/** Whether the user has blocked the other number (blockContact). */
	public synchronized boolean blocks(String phone, String other) {
		return users.get(phone).blocked.contains(other);
	}

	/** Makes an organization with a new registration code, which is logged and returned. */
	public synchronized String addOrganization(String partnerId) {
		String code = digits(6);
		organizations.put(partnerId, code);
		log("registration code of organization '" + partnerId + "': " + code);
		return code;
	}

	/** A number asking again while its code is still valid gets the same code sent once more. */
	String newVerificationCode(String phone, String simId, String countryCode) {
		Pending p = pendingByPhone.get(phone);
		if (p == null || p.expires <= System.currentTimeMillis()) {
			p = new Pending();
			p.phone = phone;
			do {
				p.code = digits(5); // the app's code field takes five characters
			} while (pendingByCode(p.code) != null);
			pendingByPhone.put(phone, p);
		}
		p.simId = simId;
		p.countryCode = countryCode;
		p.expires = System.currentTimeMillis() + CODE_LIFETIME_MS;
		// the SMS the registrar sends; the app reads the code between the double quotes
		log("SMS to " + phone + ": Anas: your verification code is \"" + p.code + "\"");
		return p.code;
	}

	Pending pendingByCode(String code) {
		for (Pending p : pendingByPhone.values())
			if (p.code.equals(code) && p.expires > System.currentTimeMillis())
				return p;
		return null;
	}

	Session newSession(User u) {
		Session s = new Session();
		s.id = token();
		s.hash = token();
		s.phone = u.phone;
		sessions.put(s.id, s);
		return s;
	}

	/** Logs the user out of every session. */
	void endSessions(User u) {
		sessions.values().removeIf(s -> s.phone.equals(u.phone));
	}

	/** Sends a data message of one key through FCM to the device of the registration id. */
	void sendFcm(String registrationId, String key, String value) {
		Map<String, String> data = new HashMap<String, String>();
		data.put(key, value);
		fcmOutbox.computeIfAbsent(registrationId, k -> new ArrayList<Map<String, String>>()).add(data);
	}

	/** The FCM data messages sent to the registration id since the last call, as Google's carrier takes them. */
	public synchronized List<Map<String, String>> takeFcmMessages(String registrationId) {
		List<Map<String, String>> taken = fcmOutbox.remove(registrationId);
		return taken == null ? new ArrayList<Map<String, String>>() : taken;
	}

	/** Queues a notification record for the user and tells the push server. */
	void notify(User to, int type, String name, JSONObject fields) {
		Notification n = new Notification();
		n.id = nextNotificationId++;
		n.type = type;
		n.body = new JSONObject();
		n.body.put("ns2." + name, fields);
		to.notifications.add(n);
		if (onNotification != null)
			onNotification.accept(to.phone);
	}

	/** Marks a change of the user's contact data in the directory of everyone who has the user. */
	void directoryChanged(User changed, int type, String name) {
		for (User u : users.values()) {
			Entry e = u.directory.get(changed.phone);
			if (e == null || u == changed)
				continue;
			e.version = ++u.directoryVersion;
			JSONObject fields = new JSONObject();
			fields.put("contactPhoneNumber", changed.phone);
			fields.put("userPhoneNumber", u.phone);
			notify(u, type, name, fields);
		}
	}

	/** 0 anyone, 1 the owner's contacts, 2 no one; a blocked viewer sees nothing. */
	boolean visible(Long permission, User owner, User viewer) {
		if (owner == viewer)
			return true;
		if (owner.blocked.contains(viewer.phone))
			return false;
		long p = permission == null ? 0 : permission;
		return p == 0 || (p == 1 && owner.directory.containsKey(viewer.phone));
	}

	/** The contact object of c as the viewer sees it (sync, getContactWithHash). */
	JSONObject contactView(User viewer, User c) {
		JSONObject o = new JSONObject();
		Entry mine = viewer.directory.get(c.phone);
		Profile p = c.profileShownTo(viewer.phone);
		o.put("phoneNumber", c.phone);
		o.put("contactClass", 0);
		o.put("contactType", 2);
		o.put("blockStatus", viewer.blocked.contains(c.phone));
		o.put("contactProfileId", mine == null ? -1 : mine.profileId);
		o.put("sipSuffix", c.sipSuffix);
		o.put("sipSubDomain", SIP_HOST);
		o.put("chatSubDomain", CHAT_HOST);
		if (p != null) {
			if (p.name != null)
				o.put("profileName", p.name);
			if (p.status != null && visible(p.statusPermission, c, viewer))
				o.put("status", p.status);
			if (p.pictureToken != null && visible(p.picturePermission, c, viewer)) {
				o.put("pictureUrl", p.pictureUri);
				o.put("pictureToken", p.pictureToken);
				o.put("pictureVersion", String.valueOf(p.pictureVersion));
			}
			if (c.lastSeen > 0 && visible(p.lastSeenEnabled, c, viewer))
				o.put("lastSeenDate", utc(new Date(c.lastSeen), "yyyy-MM-dd HH:mm:ss"));
		}
		return o;
	}

	JSONObject credentials(User u) {
		JSONObject o = new JSONObject();
		o.put("chatSubdomain", CHAT_HOST);
		o.put("chatPassword", u.chatPassword);
		o.put("sipPassword", u.sipPassword);
		o.put("sipSuffix", u.sipSuffix);
		o.put("sipSubdomain", SIP_HOST);
		o.put("pushServerDomain", PUSH_HOST);
		o.put("pushServerPort", String.valueOf(pushPort));
		return o;
	}

	String token() {
		return Long.toHexString(random.nextLong()) + Long.toHexString(random.nextLong());
	}

	String digits(int n) {
		StringBuilder b = new StringBuilder();
		for (int i = 0; i < n; i++)
			b.append(random.nextInt(10));
		return b.toString();
	}

	static String utc(Date d, String pattern) {
		SimpleDateFormat f = new SimpleDateFormat(pattern);
		f.setTimeZone(TimeZone.getTimeZone("UTC"));
		return f.format(d);
	}

	static void log(String line) {
		System.out.println("[server replacement] " + line);
	}
}
