/*
 * Keeps the app's persistent settings as key/value pairs in one SharedPreferences file: login
 * state, account and chat credentials, SIP and push server details, directory sync versions and
 * notification ids. Every setter puts its key through the one shared editor and calls commit(), so
 * the value is written before the setter returns. Every getter reads with a fixed default that
 * stands for "never set". All accessors are synchronized on the store instance, so calls through
 * one instance run one at a time, while separate instances share only the underlying file.
 * isSetupComplete combines two stored values, the chat subdomain and the last layout id, into a
 * single check.
 */
package com.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.As7ab.R;

public class PresistanceStore
{
	/**
	 * Name of the preferences file. Any store opened with this name reads and writes the same
	 * keys, and clear() wipes all of them.
	 */
	private static final String PREFS_NAME = "AnasPrefsFile";
	/**
	 * Kept from the constructor, where it is used to open the preferences.
	 */
	private Context context;
	private SharedPreferences settings;
	/**
	 * One editor is reused by every setter and by clear(). Each use ends in commit(), so no change
	 * is left pending between calls.
	 */
	private SharedPreferences.Editor settingsEditor;

	/**
	 * Values for the enforceSync key. getEnforceSync falls back to 0, so an unset key reads as
	 * NO_SYNC.
	 */
	public static int NO_SYNC = 0;
	public static int SERVER_SYNC = 1;
	public static int FULL_SYNC = 2;

	/**
	 * Values for the loginStatus key. An unset key reads as LOG_IN_FAIL.
	 */
	public static int LOG_IN_SUCCESS = 0;
	public static int LOG_IN_FAIL = 1;
	public static int LOG_IN_PENDING = 2;

	public PresistanceStore(Context context)
	{
		this.context = context;
		// MODE_MULTI_PROCESS asks the framework to reload the file if another process of the app
		// has changed it.
		settings = this.context.getSharedPreferences(PREFS_NAME, Context.MODE_MULTI_PROCESS);
		settingsEditor = settings.edit();
	}

	/**
	 * Removes every key in the file, not only those this class writes. Afterwards each getter
	 * returns its default: for example, getMenueId goes back to the agreement layout and
	 * getLoginStatus to LOG_IN_FAIL.
	 */
	public synchronized void clear()
	{
		settingsEditor.clear();
		settingsEditor.commit();
	}

	public synchronized boolean isSetupComplete()
	{
		// Setup is incomplete while no chat subdomain is stored. The getter returns an empty
		// string when the key is unset.
		if (getChatSubDomain().isEmpty() || (getChatSubDomain() == null))
			return false;

		// With a chat subdomain stored, setup counts as done only when the last saved layout is
		// the create-profile or main-contacts screen. A fresh store still holds the agreement
		// layout default, so it returns false here.
		if ((getMenueId() == R.layout.activity_create_profile) || (getMenueId() == R.layout.activity_main_contacts))
			return true;

		return false;
	}

	public synchronized int getEnforceSync()
	{
		// The value is returned as stored, with no range check. Callers compare it against
		// NO_SYNC, SERVER_SYNC or FULL_SYNC.
		return settings.getInt("enforceSync", 0);

	}

	public synchronized void setEnforceSync(int enforceSync)
	{
		settingsEditor.putInt("enforceSync", enforceSync);
		settingsEditor.commit();
	}

	/**
	 * The last activity menu visible to the user, stored as an R.layout id.
	 */
	public synchronized int getMenueId()
	{
		// The agreement layout is the default, so a new or cleared store starts at that screen and
		// isSetupComplete reports false.
		return settings.getInt("activeMenue", R.layout.activity_agreement);
	}

	public synchronized void setMenueId(int activityId)
	{
		// Expects an R.layout id, since isSetupComplete compares this value against two layout
		// ids.
		settingsEditor.putInt("activeMenue", activityId);
		settingsEditor.commit();
	}

	public synchronized boolean getObsleteVersion()
	{
		// Reads false until setObsleteVersion(true) has been committed.
		return settings.getBoolean("obsleteVersion", false);
	}

	public synchronized void setObsleteVersion(boolean obsleteVersion)
	{
		settingsEditor.putBoolean("obsleteVersion", obsleteVersion);
		settingsEditor.commit();
	}

	//
	// Views state
	//
	public synchronized int getLoginStatus()
	{
		// Defaults to LOG_IN_FAIL (1), so a store that never had a status written reports a failed
		// login rather than LOG_IN_SUCCESS (0).
		return settings.getInt("loginStatus", LOG_IN_FAIL);
	}

	public synchronized void setLoginStatus(int state)
	{
		settingsEditor.putInt("loginStatus", state);
		settingsEditor.commit();
	}
	//
	// Authentication data
	//

	public synchronized String getProfileName()
	{
		// Returns an empty string when never set. The same holds for every string getter in this
		// class, so callers cannot tell an unset key from a stored empty value.
		return settings.getString("profileName", "");
	}

	public synchronized void setProfileName(String name)
	{
		settingsEditor.putString("profileName", name);
		settingsEditor.commit();
	}

	public synchronized String getPhoneNumber()
	{
		return settings.getString("phoneNumber", "");
	}

	public synchronized void setPhoneNumber(String phoneNumber)
	{
		settingsEditor.putString("phoneNumber", phoneNumber);
		settingsEditor.commit();
	}
	
	public synchronized String getInternationalPhoneNumber()
	{
		// Kept under its own key, separate from phoneNumber. Each value is written only by its own
		// setter, so the two can differ.
		return settings.getString("internationalPhoneNumber", "");
	}

	public synchronized void setInternationalPhoneNumber(String phoneNumber)
	{
		settingsEditor.putString("internationalPhoneNumber", phoneNumber);
		settingsEditor.commit();
	}
	
	

	public synchronized String getPassword()
	{
		// Returned exactly as setPassword stored it, with no transformation in this class.
		return settings.getString("password", "");
	}

	public synchronized void setPassword(String password)
	{
		settingsEditor.putString("password", password);
		settingsEditor.commit();
	}


	//
	// Synchronization versions
	//
	/**
	 * Client-side directory version used for client-server synchronization;
	 * defaults to 0.
	 */
	public synchronized void setClientDirectoryVersion(long clientDirVersion)
	{
		settingsEditor.putLong("clientDirectoryVersion", clientDirVersion);
		settingsEditor.commit();
	}

	public synchronized long getClientDirectoryVersion()
	{
		// Defaults to 0, while the server and last-client versions default to -1. A fresh store
		// therefore reads client 0 against server -1.
		return settings.getLong("clientDirectoryVersion", 0);
	}

	public synchronized void setServerDirectoryVersion(long serverVersion)
	{
		settingsEditor.putLong("serverDirectoryVersion", serverVersion);
		settingsEditor.commit();
	}

	public synchronized long getServerDirectoryVersion()
	{
		// Returns -1 when no server directory version has been saved yet.
		return settings.getLong("serverDirectoryVersion", -1);
	}

	public synchronized void setLastClientDirectoryVersion(long lastClientDirectoryVersion)
	{
		settingsEditor.putLong("lastClientDirectoryVersion", lastClientDirectoryVersion);
		settingsEditor.commit();
	}

	public synchronized long getLastClientDirectoryVersion()
	{
		// Also -1 until set, the same sentinel that getServerDirectoryVersion uses.
		return settings.getLong("lastClientDirectoryVersion", -1);

	}

	//
	// Sip related members
	//
	public synchronized void setSipSubDomain(String sipSubDomain)
	{
		settingsEditor.putString("sipSubDomain", sipSubDomain);
		settingsEditor.commit();
	}

	public synchronized String getSipSubDomain()
	{
		return settings.getString("sipSubDomain", "");
	}

	public synchronized void setChatSubDomain(String chatSubDomain)
	{
		// This key drives the first check in isSetupComplete. Storing an empty string here makes
		// setup report incomplete, whatever layout is saved.
		settingsEditor.putString("chatSubDomain", chatSubDomain);
		settingsEditor.commit();
	}

	public synchronized String getChatSubDomain()
	{
		return settings.getString("chatSubDomain", "");
	}

	public synchronized void setChatPassword(String chatPassword)
	{
		settingsEditor.putString("chatPassword", chatPassword);
		settingsEditor.commit();
	}

	public synchronized String getChatPassword()
	{
		return settings.getString("chatPassword", "");
	}

	public synchronized void setAuthenticationHash(String authentication)
	{
		settingsEditor.putString("authenticationHash", authentication);
		settingsEditor.commit();
	}

	public synchronized String getAuthenticationHash()
	{
		return settings.getString("authenticationHash", "");
	}

	public synchronized void setContactsChanged(boolean hasChanged)
	{
		settingsEditor.putBoolean("contactsChanged", hasChanged);
		settingsEditor.commit();
	}

	public synchronized boolean getContactsChanged()
	{
		// Reads false until setContactsChanged(true) commits.
		return settings.getBoolean("contactsChanged", false);
	}

	public synchronized void setUUID(String uuid)
	{
		settingsEditor.putString("uuid", uuid);
		settingsEditor.commit();
	}

	public synchronized String getUUID()
	{
		return settings.getString("uuid", "");
	}

	public synchronized void setSipPassword(String sipPassword)
	{
		settingsEditor.putString("sipPassword", sipPassword);
		settingsEditor.commit();
	}

	public synchronized String getSipPassword()
	{
		return settings.getString("sipPassword", "");
	}

	public synchronized void setSipSuffix(String sipSuffix)
	{
		settingsEditor.putString("sipSuffix", sipSuffix);
		settingsEditor.commit();
	}

	public synchronized String getSipSuffix()
	{
		return settings.getString("sipSuffix", "");
	}

	public synchronized void setRegisterationID(String registerationID)
	{
		settingsEditor.putString("registerationID", registerationID);
		settingsEditor.commit();
	}

	public synchronized String getRegisterationID()
	{
		return settings.getString("registerationID", "");
	}
	public synchronized void setFCMRegisterationID(String registerationID)
	{
		settingsEditor.putString("fcmRegisterationID", registerationID);
		settingsEditor.commit();
	}

	public synchronized String getFCMRegisterationID()
	{
		return settings.getString("fcmRegisterationID", "");
	}

	public synchronized void setServerServerDirectoryVersion(long serverVersion)
	{
		// Uses a key separate from serverDirectoryVersion. Both default to -1, but they are
		// written independently.
		settingsEditor.putLong("serverServerDirectoryVersion", serverVersion);
		settingsEditor.commit();
	}

	public synchronized long getServerServerDirectoryVersion()
	{
		return settings.getLong("serverServerDirectoryVersion", -1);
	}

	public synchronized void setMoreContacts(boolean hasmoreContacts)
	{
		settingsEditor.putBoolean("moreContacts", hasmoreContacts);
		settingsEditor.commit();
	}

	public synchronized boolean getmoreContacts()
	{
		// The getter name differs in case from setMoreContacts, but both use the moreContacts key.
		return settings.getBoolean("moreContacts", false);
	}

	/**
	 * @param countryCode
	 *            the countryCode to set
	 */
	public synchronized void setCountryCode(String countryCode)
	{
		settingsEditor.putString("countryCode", countryCode);
		settingsEditor.commit();
	}

	/**
	 * @return the countryCode
	 */
	public synchronized String getCountryCode()
	{
		return settings.getString("countryCode", "");
	}

	/**
	 * lastNotificationId, IncomingCallRequestId, RequestNotificationId and requestChatId are
	 * separate string keys. Key names are case-sensitive, so their mixed capitalization must be
	 * kept to read values already stored.
	 */
	public synchronized String getLastNotificationId()
	{
		return settings.getString("lastNotificationId", "");
	}

	public synchronized void setLastNotificationId(String lastNotificationId)
	{
		settingsEditor.putString("lastNotificationId", lastNotificationId);
		settingsEditor.commit();
	}

	public synchronized String getIncomingCallRequestId()
	{
		return settings.getString("IncomingCallRequestId", "");
	}

	public synchronized void setIncomingCallRequestId(String incomingCallRequestId)
	{
		settingsEditor.putString("IncomingCallRequestId", incomingCallRequestId);
		settingsEditor.commit();
	}

	public synchronized String getRequestNotificationId()
	{
		return settings.getString("RequestNotificationId", "");
	}

	public synchronized void setRequestNotificationId(String lastRequestNotificationId)
	{
		settingsEditor.putString("RequestNotificationId", lastRequestNotificationId);
		settingsEditor.commit();
	}

	public synchronized String getRequestChatId()
	{
		return settings.getString("requestChatId", "");
	}

	public synchronized void setRequestChatId(String lastRequestChatId)
	{
		settingsEditor.putString("requestChatId", lastRequestChatId);
		settingsEditor.commit();
	}

	public synchronized String getPushServerDomain()
	{
		return settings.getString("pushServerDomain", "");
	}

	public synchronized void setPushServerDomain(String pushServerDomain)
	{
		settingsEditor.putString("pushServerDomain", pushServerDomain);
		settingsEditor.commit();
	}

	public synchronized int getPushServerPort()
	{
		// Returns 0 when no port has been saved, which marks an unset port.
		return settings.getInt("pushServerPort", 0);
	}

	public synchronized void setPushServerPort(int pushServerPort)
	{
		settingsEditor.putInt("pushServerPort", pushServerPort);
		settingsEditor.commit();
	}

	// to check if true app in foreground or background
	public synchronized boolean isAppBackground()
	{
		// Reads false when unset, so a fresh store reports the app as in the foreground.
		return settings.getBoolean("appBackground", false);
	}

	// To tell the application the app is in background or foreground
	public synchronized void setAppBackground(boolean state)
	{
		settingsEditor.putBoolean("appBackground", state);
		settingsEditor.commit();
	}

	public synchronized String getPushAuth()
	{
		// Uses the key auth. PushPresistanceStore keeps its own auth value under the same key in a
		// different file, so the two do not overwrite each other.
		return settings.getString("auth", "");
	}

	public synchronized void setPushAuth(String pushAuth)
	{
		settingsEditor.putString("auth", pushAuth);
		settingsEditor.commit();
	}
	
	public synchronized String getSipOperatorId(){
		// The key is spelled sipOpeartorId in both the getter and the setter. Changing it in only
		// one place would orphan values already stored.
		return settings.getString("sipOpeartorId", "");
	}
	
	public synchronized void setSipOperatorId(String sipOpeartorId){
		settingsEditor.putString("sipOpeartorId", sipOpeartorId);
		settingsEditor.commit();
	}

	
	public synchronized String getSipOpeartorDomain(){
		// The getter's name is spelled differently from setSipOperatorDomain, but both use the key
		// sipOpeartorDomain.
		return settings.getString("sipOpeartorDomain", "");
	}
	
	public synchronized void setSipOperatorDomain(String sipOpeartorDomain){
		settingsEditor.putString("sipOpeartorDomain", sipOpeartorDomain);
		settingsEditor.commit();
	}
	
	public synchronized String getSipOperatorExpirationDate(){
		// The expiration date is stored as an opaque string under expirationDate. No parsing or
		// format check happens here.
		return settings.getString("expirationDate", "");
	}
	
	public synchronized void setSipOperatorExpirationDate(String expirationDate){
		settingsEditor.putString("expirationDate", expirationDate);
		settingsEditor.commit();
	}

	public synchronized String getSipOperatorUserId(){
		return settings.getString("sipOperatorUserId", "");
	}
	
	public synchronized void setSipOperatorUserId(String sipOperatorUserId){
		settingsEditor.putString("sipOperatorUserId", sipOperatorUserId);
		settingsEditor.commit();
	}
	
	public synchronized String getSipOperatorPassword(){
		return settings.getString("sipOperatorPassword", "");
	}
	
	public synchronized void setSipOperatorPassword(String sipOperatorPassword){
		settingsEditor.putString("sipOperatorPassword", sipOperatorPassword);
		settingsEditor.commit();
	}

	public synchronized String getOrganiationId(){
		// Reads organizationId, the key that setOrganizationId writes, despite the getter's
		// spelling.
		return settings.getString("organizationId", "");
	}
	
	public synchronized void setOrganizationId(String organizationId){
		settingsEditor.putString("organizationId", organizationId);
		settingsEditor.commit();
	}
	
	public synchronized String getRegistrationCode(){
		// Returns an empty string until setRegistrationCode commits a value.
		return settings.getString("registrationCode", "");
	}
	
	public synchronized void setRegistrationCode(String registrationCode){
		settingsEditor.putString("registrationCode", registrationCode);
		settingsEditor.commit();
	}
	
	
}
