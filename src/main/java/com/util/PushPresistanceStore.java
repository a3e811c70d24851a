/*
 * Holds push-related settings in the PushAnasPrefsFile preferences file, apart from
 * PresistanceStore's file: push auth, push server host and port, session id, phone number and a
 * setup flag. Setters put and commit through one reused editor, getters fall back to fixed
 * defaults, and all accessors are synchronized per instance. SharedPresistanceStore opens the same
 * file, so keys such as sessionId and internationalPhoneNumber are shared between the two classes.
 */
package com.util;

import android.content.Context;
import android.content.SharedPreferences;

public class PushPresistanceStore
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

		public PushPresistanceStore(Context context)
		{
			settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_MULTI_PROCESS);
			settingsEditor = settings.edit();
		}

		public synchronized void clear()
		{
			// Wipes the whole file, including the call-status flag that SharedPresistanceStore
			// keeps there.
			settingsEditor.clear();
			settingsEditor.commit();
		}
		
	public synchronized void setPushAuth(String auth)
	{
		settingsEditor.putString("auth", auth);
		settingsEditor.commit();
	}

	public synchronized String getPushAuth()
	{
		return settings.getString("auth", "");
	}

	
	public synchronized boolean getSetupCompleted()
	{
		// The setup flag is stored under the key obsleteVersion. It is independent of the
		// obsleteVersion key in PresistanceStore's file, because the two classes use different
		// files.
		return settings.getBoolean("obsleteVersion", false);
	}

	public synchronized void setSetupCompleted(boolean setupCompleted)
	{
		settingsEditor.putBoolean("obsleteVersion", setupCompleted);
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

	public synchronized void setPushServerDomain(String pushServerDomain)
	{
		settingsEditor.putString("pushServerDomain", pushServerDomain);
		settingsEditor.commit();
	}

	public synchronized String getPushServerDomain()
	{
		return settings.getString("pushServerDomain", "");
	}

	public synchronized void setPushServerPort(int pushServerPort)
	{
		settingsEditor.putInt("pushServerPort", pushServerPort);
		settingsEditor.commit();
	}

	public synchronized int getPushServerPort()
	{
		// Returns 0 when no port has been saved.
		return settings.getInt("pushServerPort", 0);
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

}
