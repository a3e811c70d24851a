/*
 * Wraps JSON service calls for chat profiles and file tokens with session handling. Each public
 * call checks its arguments, builds a params object holding the session id and goes through the
 * three-argument sendRequest. That method retries the base sendRequest through
 * ClientUtility.retry, and on error code 1012 it takes a new session id from the renew callback
 * before the next attempt. Creating a profile may first fetch an upload token with getToken and
 * push picture bytes through a FileServerClient, while getProfiles maps the returned JSON onto
 * UserProfileInfoWithPicture objects and can download each picture. The trusted host list is
 * static, so all instances and every FileServerClient made here share it.
 */
package anas.chat.client;

import android.content.Context;

import java.net.URISyntaxException;
import java.util.concurrent.Callable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import utility.StringExtensions;

public class ChatWebServiceClient extends JsonServiceClient {			
	
	/**
	 * Key under which every request's params carry the session id; sendRequest overwrites it in
	 * place when the session is renewed.
	 */
	protected static final String SESSION_ID_KEY = "sessionId";
	/**
	 * Shared by all instances and handed to each FileServerClient created for uploads and
	 * downloads; it is null unless setTrustedHosts has been called.
	 */
	private static String[] trustedHosts;
	
	public ChatWebServiceClient(String baseUrl) throws URISyntaxException {
		super(baseUrl, false, false);
	}
	
	public ChatWebServiceClient(String baseUrl, boolean compression) throws URISyntaxException {
		super(baseUrl, compression, false);
	}
	
	public ChatWebServiceClient(String baseUrl, boolean compression, boolean secure) throws URISyntaxException {
		super(baseUrl, compression, secure);
	}
	
	/**
	 * Supplies a fresh session id when the server reports 1012; if it is null, such a reply raises
	 * InvalidSessionIdException inside the retry loop.
	 */
	private Callable<String> renewSessionCallback;
	public Callable<String> getRenewSessionCallback() {
		return renewSessionCallback;
	}
	public void setRenewSessionCallback(Callable<String> renewSessionCallback) {
		this.renewSessionCallback = renewSessionCallback;
	}
	
	private String sessionId;
	public String getSessionId() {
		return sessionId;
	}
	public void setSessionId(String sessionId) {
		this.sessionId = sessionId;
	}
	
	/**
	 * Total attempts passed to ClientUtility.retry, not extra ones: the default 2 allows one
	 * renewal followed by one resend, and values 0 and 1 both mean a single attempt.
	 */
	private int renewSessionMaxTrials = 2;
	public int getRenewSessionMaxTrials() {
		return renewSessionMaxTrials;
	}
	public void setRenewSessionMaxTrials(int renewSessionMaxTrials) {
		this.renewSessionMaxTrials = renewSessionMaxTrials;
	}
	
	/**
	 * Milliseconds to sleep between attempts; 0 retries at once.
	 */
	private long renewSessionDelay = 500L;
	public long getRenewSessionDelay() {
		return renewSessionDelay;
	}
	public void setRenewSessionDelay(long renewSessionDelay) {
		this.renewSessionDelay = renewSessionDelay;
	}
	
	/**
	 * Sends one request with retry. Any errorCode other than "0" throws, so retry repeats the call
	 * until it succeeds or the trial limit is used up, then rethrows the last exception. Example
	 * with the defaults: attempt 1 returns 1012, the callback renews the session and params gets
	 * the new id, the attempt still throws, retry sleeps 500 ms, and attempt 2 resends with the
	 * new id. The result is the reply's returnValue when it is a JSON object, otherwise null.
	 */
	protected JSONObject sendRequest(final String method, final JSONObject params, final Holder<Boolean> hasNotificationsHolder) throws Exception {
		Holder<JSONObject> resultHolder = new Holder<JSONObject>();
		ClientUtility.retry(
				new ClientUtility.Task() {
					// Set by initialize before the task is handed to retry; run stores each
					// successful result here so the outer method can read it after retry returns.
					private Holder<JSONObject> returnValueHolder;
					private JSONObject getResult() throws Exception {
						JSONObject returnValue = ChatWebServiceClient.this.sendRequest(method, params);
						String errorCode = returnValue.getString("errorCode");
						// Updated before the error check, so the flag is reported even from failed
						// attempts, and the last reply received wins.
						if(hasNotificationsHolder != null) {
							hasNotificationsHolder.value = returnValue.getBoolean("hasNotifications");
						}
						// 1012: the session id is no longer valid, renew it before retrying
						if(errorCode.equals(String.valueOf(1012L))) {
							Callable<String> renewSessionCallback = ChatWebServiceClient.this.getRenewSessionCallback();
							if(renewSessionCallback == null)
								throw new InvalidSessionIdException();
							// Changing params here is what makes the next attempt carry the
							// renewed id, since the same params object is resent on every attempt.
							ChatWebServiceClient.this.setSessionId(renewSessionCallback.call());
							params.put(SESSION_ID_KEY, ChatWebServiceClient.this.getSessionId());
						}
						// Also reached after a renewal, so a 1012 reply still counts as a failed
						// attempt and retry resends.
						if(!errorCode.equals("0"))
							throw new Exception("Login failed or some other service error!");
						// A missing, JSON-null or non-object returnValue all end up as null.
						Object _returnValue = returnValue.isNull("returnValue") ? null : returnValue.get("returnValue");
						return _returnValue != null && _returnValue instanceof JSONObject ? (JSONObject)_returnValue : null;
					}
					ClientUtility.Task initialize(Holder<JSONObject> returnValueHolder) {
						this.returnValueHolder = returnValueHolder;
						return this;
					}
					@Override
					public void run() throws Exception {
						this.returnValueHolder.value = getResult();
					}
				}.initialize(resultHolder),
				getRenewSessionMaxTrials(), 
				getRenewSessionDelay()
		);
		return (JSONObject)resultHolder.value;
	}
	
	/**
	 * Creates or updates a profile, optionally uploading picture bytes first. The order matters:
	 * the token and picture URI must exist before the upload, and the upload finishes before the
	 * profile request is sent. profileInfo is changed in place: a missing id is filled from
	 * createdProfileId and pictureVersion is updated when the server returns one.
	 */
	public void createOrUpdateProfile(Context context, String userPhoneNumber, byte[] content, UserProfileInfo profileInfo, Holder<Boolean> hasNotificationsHolder) throws Exception {
		if(StringExtensions.isNullOrWhiteSpace(getSessionId()))
			throw new IllegalStateException("Invalid 'sessionId'!");
		if(profileInfo == null)
			throw new IllegalArgumentException("Null 'profileInfo' provided!");
		// Only for new profiles: pictureUri and pictureToken must be given together or both left
		// null.
		if(profileInfo.getNewProfile()) {
			if(profileInfo.getPictureUri() != null) {
				if(profileInfo.getPictureToken() == null)
					throw new IllegalArgumentException("Picture token missing!");
			}
			else if(profileInfo.getPictureToken() != null) {
				throw new IllegalArgumentException("'pictureToken' has a value but 'pictureUri' is null!");
			}
		}
		// Each of these three settings, when set, must be 0, 1 or 2, the same range as the
		// PERMISSION_ constants.
		if(profileInfo.getLastSeenEnabled() != null && (profileInfo.getLastSeenEnabled().byteValue() < 0 || profileInfo.getLastSeenEnabled().byteValue() > 2))
			throw new IllegalArgumentException("Value out of range: 'lastSeenEnabled'");
		if(profileInfo.getPicturePermission() != null && (profileInfo.getPicturePermission().intValue() < 0 || profileInfo.getPicturePermission().intValue() > 2))
			throw new IllegalArgumentException("Value out of range: 'picturePermission'");
		if(profileInfo.getStatusPermission() != null && (profileInfo.getStatusPermission().intValue() < 0 || profileInfo.getStatusPermission().intValue() > 2))
			throw new IllegalArgumentException("Value out of range: 'statusPermission'");
		// A non-null buffer must hold at least one byte; null simply means no picture upload.
		if(content != null && content.length <= 0)
			throw new IllegalArgumentException("Zero-length content buffer!");
		
		JSONObject params = new JSONObject();
		params.put(SESSION_ID_KEY, getSessionId());
		// With bytes but no destination, a fresh token and picture URI are requested through
		// getToken and stored on profileInfo; this inner call does not collect its notification
		// flag.
		if(content != null && profileInfo.getPictureUri() == null) {
			Holder<String> pictureToken = new Holder<String>(), pictureUri = new Holder<String>();
			getToken((byte)0, (byte)2, 0, null, pictureToken, pictureUri, null);
			profileInfo.setPictureUri(pictureUri.value);
			profileInfo.setPictureToken(pictureToken.value);
		}
		if(content != null) {
			// Uploads the whole buffer, offset 0 through content.length, to the picture URI with
			// this client's compression, secure setting and trusted hosts.
			FileServerClient fileServiceClient = new FileServerClient(profileInfo.getPictureUri(), isCompression(), isSecure());
			fileServiceClient.setTrustedHosts(getTrustedHosts());
			fileServiceClient.uploadFile(context, "pic", userPhoneNumber, profileInfo.getPictureToken(), content, 0, content.length, true);
		}
		JSONObject updateInfo = new JSONObject();
		fillUpdateInfo(updateInfo, profileInfo);
		params.put("updateInfo", updateInfo);
		
		JSONObject returnValue = sendRequest("createOrUpdateProfile", params, hasNotificationsHolder);
		// With no id set, the reply must contain createdProfileId, which becomes the profile's id;
		// an existing id is left unchanged.
		if(profileInfo.getId() == null)
			profileInfo.setId(returnValue.getLong("createdProfileId"));
		if(!returnValue.isNull("pictureVersion"))
			profileInfo.setPictureVersion(returnValue.getLong("pictureVersion"));
	}
	/**
	 * Reads the whole file at contentPath into memory before delegating; a null path means no
	 * picture upload.
	 */
	public void createOrUpdateProfile(Context context, String userPhoneNumber, String contentPath, UserProfileInfo profileInfo, Holder<Boolean> hasNotificationsHolder) throws Exception {
		createOrUpdateProfile(context, userPhoneNumber, contentPath != null ? ClientUtility.readFile(contentPath) : null, profileInfo, hasNotificationsHolder);
	}
	
	/**
	 * Copies set fields into the update JSON and omits null ones, so they are not sent. pictureUri
	 * and pictureToken are always sent, as an empty string when null, and newProfile and
	 * pictureVersion are never sent.
	 */
	private void fillUpdateInfo(JSONObject updateInfo, UserProfileInfo profileInfo) throws JSONException {
		if(profileInfo.getId() != null)
			updateInfo.put(UserProfileInfo.FIELD_ID, profileInfo.getId().longValue());
		if(profileInfo.getProfileType() != null)
			updateInfo.put(UserProfileInfo.FIELD_PROFILE_TYPE, profileInfo.getProfileType());
		if(profileInfo.getPhoneNumber() != null)
			updateInfo.put(UserProfileInfo.FIELD_PHONE_NUMBER, profileInfo.getPhoneNumber());
		if(profileInfo.getName() != null)
			updateInfo.put(UserProfileInfo.FIELD_NAME, profileInfo.getName());
		if(profileInfo.getStatus() != null)
			updateInfo.put(UserProfileInfo.FIELD_STATUS, profileInfo.getStatus());
		if(profileInfo.getPictureUri() != null)
			updateInfo.put(UserProfileInfo.FIELD_PICTURE_URI, profileInfo.getPictureUri());
		else
			updateInfo.put(UserProfileInfo.FIELD_PICTURE_URI, "");
		if(profileInfo.getPictureToken() != null)
			updateInfo.put(UserProfileInfo.FIELD_PICTURE_TOKEN, profileInfo.getPictureToken());
		else
			updateInfo.put(UserProfileInfo.FIELD_PICTURE_TOKEN, "");
		if(profileInfo.getLastSeenEnabled() != null)
			updateInfo.put(UserProfileInfo.FIELD_LAST_SEEN_ENABLED, profileInfo.getLastSeenEnabled().byteValue());
		if(profileInfo.getSetAsDefault() != null)
			updateInfo.put(UserProfileInfo.FIELD_SET_AS_DEFAULT, profileInfo.getSetAsDefault().booleanValue());
		if(profileInfo.getPicturePermission() != null)
			updateInfo.put(UserProfileInfo.FIELD_PICTURE_PERMISSION, profileInfo.getPicturePermission().intValue());
		if(profileInfo.getStatusPermission() != null)
			updateInfo.put(UserProfileInfo.FIELD_STATUS_PERMISSION, profileInfo.getStatusPermission().intValue());
		
	}
		
	/**
	 * Requests an upload token and the service URL to use with it, writing both into the given
	 * holders. A null or empty usersToDownload is sent as an empty JSON array rather than left
	 * out.
	 */
	public void getToken(byte persistency, byte downloadValidation, int downloadCount, String[] usersToDownload, Holder<String> token, Holder<String> serviceUrl, Holder<Boolean> hasNotificationsHolder) throws Exception {
		if(token == null || serviceUrl == null)
			throw new IllegalArgumentException("Null holder!");
		JSONObject params = new JSONObject();
		JSONArray _usersToDownload = new JSONArray();
		params.put(SESSION_ID_KEY, getSessionId());
		params.put("persistency", persistency);
		params.put("downloadValidation", downloadValidation);
		params.put("downloadCount", downloadCount);
		if(usersToDownload != null && usersToDownload.length > 0) {
			for(String userToDownload : usersToDownload)
				_usersToDownload.put(userToDownload);
		}
		params.put("usersToDownload", _usersToDownload);
		
		JSONObject returnValue = sendRequest("getToken", params, hasNotificationsHolder);
		token.value = returnValue.getString("token");
		serviceUrl.value = returnValue.getString("serviceUrl");
	}
	
	/**
	 * Defaults: downloads pictures, without compression, over a secure connection.
	 */
	public UserProfileInfoWithPicture[] getProfiles(Context context, String userPhoneNumber, Long pin, String contactPhoneNumber, boolean allContactProfiles, Holder<Boolean> hasNotificationsHolder) throws Exception {
		return getProfiles(context, userPhoneNumber, pin, contactPhoneNumber, allContactProfiles, true, false, true, hasNotificationsHolder);
	}
	/**
	 * Fetches the user's profiles. A contactPhoneNumber and allContactProfiles=true cannot be
	 * combined, and pin is sent only when non-null. Unlike createOrUpdateProfile, a blank session
	 * id throws IllegalArgumentException here. Each profile is mapped by FillProfile, and when
	 * downloadPictures is set and it has both a URI and a token, its picture is downloaded in
	 * turn, so one failed download aborts the whole call.
	 */
	public UserProfileInfoWithPicture[] getProfiles(Context context, String userPhoneNumber, Long pin, String contactPhoneNumber, boolean allContactProfiles, boolean downloadPictures, boolean compression, boolean secure, Holder<Boolean> hasNotificationsHolder) throws Exception {
		if(StringExtensions.isNullOrWhiteSpace(getSessionId()))
			throw new IllegalArgumentException("Invalid 'sessionId'!");
		if(StringExtensions.isNullOrWhiteSpace(userPhoneNumber))
			throw new IllegalArgumentException("'userPhoneNumber' must have valid value!");
		if(contactPhoneNumber != null && allContactProfiles)
			throw new IllegalArgumentException("Arguments conflict! 'allContactProfiles' must be false if 'contactPhoneNumber' has value!");
		JSONObject params = new JSONObject();
		params.put(SESSION_ID_KEY, getSessionId());
		if(pin != null)
			params.put("pin", pin.longValue());
		if(contactPhoneNumber != null)
			params.put("contactPhoneNumber", contactPhoneNumber);
		params.put("allContactProfiles", allContactProfiles);
		
		JSONObject returnValue = sendRequest("getProfiles", params, hasNotificationsHolder);
		// The server may return profiles as a missing or null value, a single object or an array.
		// These become an empty array, a one-element array and the array itself; any other type
		// throws.
		Object _profiles = returnValue != null && !returnValue.isNull("profiles") ? returnValue.get("profiles") : null;
		JSONArray profiles = _profiles == null ? new JSONArray() : _profiles instanceof JSONObject ? new JSONArray().put(_profiles) : _profiles instanceof JSONArray ? (JSONArray)_profiles : null;
		if(profiles == null)
			throw new Exception("Value of unexpected type returned!");
		UserProfileInfoWithPicture[] profilesInfo = new UserProfileInfoWithPicture[profiles.length()];
		for(int i = 0; i < profiles.length(); i++) {
			profilesInfo[i] = new UserProfileInfoWithPicture();
			JSONObject profile = profiles.getJSONObject(i);
			FillProfile(profilesInfo[i], profile);
			if(downloadPictures && profilesInfo[i].getPictureUri() != null && profilesInfo[i].getPictureToken() != null)
				profilesInfo[i].downloadPicture(context, userPhoneNumber, compression, secure);
		}
		return profilesInfo;
	}
	
	/**
	 * Copies only keys that are present and non-null, so absent fields keep their current values.
	 * profileType and the two permission fields are not read, and lastSeenEnabled is read as an
	 * int and narrowed to a byte.
	 */
	private void FillProfile(UserProfileInfo profileInfo, JSONObject profile) throws JSONException {
		if(!profile.isNull(UserProfileInfo.FIELD_ID))
			profileInfo.setId(profile.getLong(UserProfileInfo.FIELD_ID));
		if(!profile.isNull(UserProfileInfo.FIELD_PHONE_NUMBER))
			profileInfo.setPhoneNumber(profile.getString(UserProfileInfo.FIELD_PHONE_NUMBER));
		if(!profile.isNull(UserProfileInfo.FIELD_NAME))
			profileInfo.setName(profile.getString(UserProfileInfo.FIELD_NAME));
		if(!profile.isNull(UserProfileInfo.FIELD_STATUS))
			profileInfo.setStatus(profile.getString(UserProfileInfo.FIELD_STATUS));
		if(!profile.isNull(UserProfileInfo.FIELD_PICTURE_URI))
			profileInfo.setPictureUri(profile.getString(UserProfileInfo.FIELD_PICTURE_URI));
		if(!profile.isNull(UserProfileInfo.FIELD_PICTURE_TOKEN))
			profileInfo.setPictureToken(profile.getString(UserProfileInfo.FIELD_PICTURE_TOKEN));
		if(!profile.isNull(UserProfileInfo.FIELD_PICTURE_VERSION))
			profileInfo.setPictureVersion(profile.getLong(UserProfileInfo.FIELD_PICTURE_VERSION));
		if(!profile.isNull(UserProfileInfo.FIELD_LAST_SEEN_ENABLED))
			profileInfo.setLastSeenEnabled((byte)profile.getInt(UserProfileInfo.FIELD_LAST_SEEN_ENABLED));
		if(!profile.isNull(UserProfileInfo.FIELD_SET_AS_DEFAULT))
			profileInfo.setSetAsDefault(profile.getBoolean(UserProfileInfo.FIELD_SET_AS_DEFAULT));
	}
	
	/**
	 * Profile data sent to and received from the service. A boxed field that is null means "not
	 * set": fillUpdateInfo leaves its key out, and FillProfile leaves it untouched when the key is
	 * absent.
	 */
	public static class UserProfileInfo {
		
		/**
		 * Values for picturePermission and statusPermission, matching the 0 to 2 range that
		 * createOrUpdateProfile enforces.
		 */
		public final static int PERMISSION_ANY_ONE = 0;
		public final static int PERMISSION_FRIENDS = 1;
		public final static int PERMESSION_NO_ONE = 2;
		
		/**
		 * JSON keys shared by fillUpdateInfo and FillProfile.
		 */
		public final static String FIELD_ID = "id";
		public final static String FIELD_PROFILE_TYPE = "profileType";
		public final static String FIELD_PHONE_NUMBER = "phoneNumber";
		public final static String FIELD_NAME = "name";
		public final static String FIELD_STATUS = "status";
		public final static String FIELD_PICTURE_URI = "pictureUri";
		public static final String FIELD_PICTURE_TOKEN = "pictureToken";
		public static final String FIELD_PICTURE_VERSION = "pictureVersion";
		public static final String FIELD_LAST_SEEN_ENABLED = "lastSeenEnabled";
		public static final String FIELD_SET_AS_DEFAULT = "setAsDefault";
		public final static String FIELD_PICTURE_PERMISSION = "picturePermission";
		public final static String FIELD_STATUS_PERMISSION = "statusPermission";
		
		private Long id;
		/**
		 * Can only be switched on, through setNewProfile; it turns on the picture URI and token
		 * pairing check and is never sent to the server.
		 */
		private boolean newProfile;
		private Long profileType;
		private String phoneNumber;
		private String name;
		private String status;
		private String pictureUri;
		private String pictureToken;
		private Long pictureVersion;
		private Byte lastSeenEnabled;
		private Boolean setAsDefault;
		private Integer picturePermission;
		private Integer statusPermission;
		
		public Long getId() {
			return id;
		}
		public void setId(Long id) {
			this.id = id;
		}
		public void setNewProfile() {
			newProfile = true;
		}
		public boolean getNewProfile() {
			return newProfile;
		}
		public void setProfileType(Long profileType) {
			this.profileType = profileType;
		}
		public Long getProfileType() {
			return profileType;
		}
		public String getPhoneNumber() {
			return phoneNumber;
		}
		public void setPhoneNumber(String phoneNumber) {
			this.phoneNumber = phoneNumber;
		}
		public String getName() {
			return name;
		}
		public void setName(String name) {
			this.name = name;
		}
		public String getStatus() {
			return status;
		}
		public void setStatus(String status) {
			this.status = status;
		}
		public String getPictureUri() {
			return pictureUri;
		}
		public void setPictureUri(String pictureUri) {
			this.pictureUri = pictureUri;
		}
		public String getPictureToken() {
			return pictureToken;
		}
		public void setPictureToken(String pictureToken) {
			this.pictureToken = pictureToken;
		}
		public Long getPictureVersion() {
			return pictureVersion;
		}
		public void setPictureVersion(Long pictureVersion) {
			this.pictureVersion = pictureVersion;
		}
		public Byte getLastSeenEnabled() {
			return lastSeenEnabled;
		}
		public void setLastSeenEnabled(Byte lastSeenEnabled) {
			this.lastSeenEnabled = lastSeenEnabled;
		}
		public Boolean getSetAsDefault() {
			return setAsDefault;
		}
		public void setSetAsDefault(Boolean setAsDefault) {
			this.setAsDefault = setAsDefault;
		}
		public Integer getPicturePermission() {
			return picturePermission;
		}
		public void setPicturePermission(Integer picturePermission) {
			this.picturePermission = picturePermission;
		}
		public Integer getStatusPermission() {
			return statusPermission;
		}
		public void setStatusPermission(Integer statusPermission) {
			this.statusPermission = statusPermission;
		}
	}
	
	/**
	 * A profile together with its downloaded picture bytes, which stay null until downloadPicture
	 * succeeds on the instance.
	 */
	public static class UserProfileInfoWithPicture extends UserProfileInfo {
		
		private byte[] pictureBytes;
		public byte[] getPictureBytes() {
			return pictureBytes;
		}
		/**
		 * Private, so picture bytes can only be filled by downloadPicture.
		 */
		private void setPictureBytes(byte[] pictureBytes) {
			this.pictureBytes = pictureBytes;
		}
		
		/**
		 * Downloads picture bytes from the given URI using the token, the user's phone number and
		 * the shared trusted hosts. All three strings must be non-blank. The download starts at
		 * offset 0 and must report completion; an incomplete download throws instead of returning
		 * partial bytes.
		 */
		public static byte[] downloadPicture(Context context, String pictureUri, String pictureToken, String userPhoneNumber, boolean compression, boolean secure) throws Exception {
			if(StringExtensions.isNullOrWhiteSpace(pictureUri) || StringExtensions.isNullOrWhiteSpace(pictureToken) || StringExtensions.isNullOrWhiteSpace(userPhoneNumber))
				throw new IllegalArgumentException("Must provide valid values for 'uri', 'token', and 'userPhoneNumber'!");
			FileServerClient fileServiceClient = new FileServerClient(pictureUri, compression, secure);
			fileServiceClient.setTrustedHosts(ChatWebServiceClient.getTrustedHosts());
			Holder<byte[]> fileBytes = new Holder<byte[]>();
			Holder<Boolean> completed = new Holder<Boolean>();
			fileServiceClient.downloadFile(context, "pic", userPhoneNumber, pictureToken, 0L, fileBytes, completed);
			if(!completed.value)
				throw new Exception("Picture download not completed; The file size may be larger than 1 Mb!");
			return fileBytes.value;
		}
		/**
		 * Uses no compression and a secure connection, the same defaults as the instance overload.
		 */
		public static byte[] downloadPicture(Context context, String pictureUri, String pictureToken, String userPhoneNumber) throws Exception {
			return downloadPicture(context, pictureUri, pictureToken, userPhoneNumber, false, true);
		}
		public void downloadPicture(Context context, String userPhoneNumber) throws Exception {
			downloadPicture(context, userPhoneNumber, false, true);
		}
		/**
		 * Uses this profile's own URI and token, which FillProfile fills from the server reply.
		 */
		public void downloadPicture(Context context, String userPhoneNumber, boolean compression, boolean secure) throws Exception {
			setPictureBytes(downloadPicture(context, getPictureUri(), getPictureToken(), userPhoneNumber, compression, secure));
		}
	}
	
	/**
	 * Static, so changing the list affects every client and every later picture transfer.
	 */
	public static String[] getTrustedHosts() {
		return ChatWebServiceClient.trustedHosts;
	}
	public static void setTrustedHosts(String[] trustedHosts) {
		ChatWebServiceClient.trustedHosts = trustedHosts;
	}
	
	/**
	 * Thrown inside sendRequest when the server reports 1012 and no renew callback is set; retry
	 * still counts it as a failed attempt. Being an inner class, it needs an enclosing client
	 * instance to be created.
	 */
	public class InvalidSessionIdException
	extends Exception {}
	
}
