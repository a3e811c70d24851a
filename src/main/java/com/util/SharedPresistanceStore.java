/*
 * Stores the session id, phone number and a call-status flag in the same PushAnasPrefsFile that
 * PushPresistanceStore uses, so each class sees the other's writes to sessionId and
 * internationalPhoneNumber. Each setter commits at once through one reused editor, and getters
 * default to an empty string or false.
 */
package com.util;

import android.content.Context;
import android.content.SharedPreferences;

public class SharedPresistanceStore
{
	private static final String PREFS_NAME = "PushAnasPrefsFile";
	private Context context;
	private SharedPreferences settings;
	private SharedPreferences.Editor settingsEditor;

	public static int NO_SYNC = 0;
	public static int SERVER_SYNC = 1;
	public static int FULL_SYNC = 2;

	public static int LOG_IN_SUCCESS = 0;
	public static int LOG_IN_FAIL = 1;
	public static int LOG_IN_PENDING = 2;

	public SharedPresistanceStore(Context context)
	{
		settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_MULTI_PROCESS);
		settingsEditor = settings.edit();
	}

	public synchronized void clear()
	{
		// Clears the shared file, which also wipes PushPresistanceStore's push settings.
		settingsEditor.clear();
		settingsEditor.commit();
	}

	public synchronized void setSessionId(String sessionId)
	{
		settingsEditor.putString("sessionId", sessionId);
		settingsEditor.commit();
	}

	public synchronized String getSessionId()
	{
		return settings.getString("sessionId", "");
	}

	public synchronized boolean getCallStatusFormSipService()
	{
		// Reads false until the flag is committed as true.
		return settings.getBoolean("CallStatusFormSipService", false);
	}

	public synchronized void setCallStatusFormSipService(boolean callStatusFormSipService)
	{
		settingsEditor.putBoolean("CallStatusFormSipService", callStatusFormSipService);
		settingsEditor.commit();
	}

	public synchronized String getInternationalPhoneNumber()
	{
		return settings.getString("internationalPhoneNumber", "");
	}

	public synchronized void setInternationalPhoneNumber(String phoneNumber)
	{
		settingsEditor.putString("internationalPhoneNumber", phoneNumber);
		settingsEditor.commit();
	}
}
