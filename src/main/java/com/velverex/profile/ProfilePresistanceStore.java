/*
 * Stores per-profile settings and two app flags in one private SharedPreferences file. A
 * profile-specific key is a fixed prefix plus the profile number, so the status of profile 1 is
 * kept under "status1". Each setter puts its value and commits at once through a single editor
 * made in the constructor, so writes persist in call order. Getters return fixed defaults when a
 * key is absent.
 */
package com.velverex.profile;

import android.content.Context;
import android.content.SharedPreferences;

public class ProfilePresistanceStore
{

	/**
	 * Returned by getProfileId when no id was stored for that profile number.
	 */
	public static final int DEFAULT_PROFILE_ID=-1;
	/**
	 * Profile numbers are only appended to key prefixes, so any int works, but these two name the
	 * first and second profile.
	 */
	public static final int FIRST_PROFILE=0;
	public static final int SECOND_PROFILE=1;
	
	private Context context;
	private SharedPreferences settings;
	/**
	 * One editor is reused by every setter; commit writes synchronously and flushes each pending
	 * put.
	 */
	private SharedPreferences.Editor settingsEditor;
	private static final String PREFS_NAME = "AnasPrefsFile";
	
	public ProfilePresistanceStore(Context context)
	{
		this.context=context;
		settings = context.getSharedPreferences(PREFS_NAME,Context.MODE_PRIVATE);
		settingsEditor=settings.edit();
	}
	
	public void clear()
	{
		// Removes every key in the file, including hasTwoProfile and demoDialogSkiped, not just
		// one profile's values.
		this.settingsEditor.clear();
		settingsEditor.commit();
	}
	
	public String getProfileStatus(int profileNum)
	{
		// An absent status reads as an empty string, whereas the picture token and server URL read
		// as null.
		return settings.getString("status"+profileNum,"");
	}

	public void setProfileStatus(String status,int profileNum)
	{
		settingsEditor.putString("status"+profileNum, status);
		settingsEditor.commit();
	}
	
	public String getProfileName(int profileNum)
	{
		return settings.getString("profilename"+profileNum,"");
	}

	public void setProfileName(String profileName,int profileNum)
	{
		settingsEditor.putString("profilename"+profileNum, profileName);
		settingsEditor.commit();
	}
	
	
	public boolean isHasTwoProfile()
	{
		return settings.getBoolean("hasTwoProfile",false);
	}
	
	public void hasTwoProfile(boolean hasTwoProfile)
	{
		settingsEditor.putBoolean("hasTwoProfile",hasTwoProfile);
		settingsEditor.commit();
	}
	
	public void setProfileId(long profileId,int profileNum)
	{
		settingsEditor.putLong("profileId"+profileNum,profileId);
		settingsEditor.commit();
	}
	
	public long getProfileId(int profileNum)
	{
		return settings.getLong("profileId"+profileNum,DEFAULT_PROFILE_ID);
	}
	
	public void setProfilePicToken(String token,int profileNum)
	{
		settingsEditor.putString("profilePicToken"+profileNum,token);
		settingsEditor.commit();
	}
	
	public String getProfilePicToken(int profileNum)
	{
		// A null default lets callers tell a missing token from an empty one.
		return settings.getString("profilePicToken"+profileNum,null);
	}
	
	public void setProfileServerUrl(String token,int profileNum)
	{
		// The value passed as token is stored as the server URL for that profile.
		settingsEditor.putString("profileServerUrl"+profileNum,token);
		settingsEditor.commit();
	}
	
	public String getProfileServerUrl(int profileNum)
	{
		return settings.getString("profileServerUrl"+profileNum,null);
	}
	
	public void setProfilePicVersion(long version,int profileNum)
	{
		settingsEditor.putLong("profilePicVersion"+profileNum,version);
		settingsEditor.commit();
	}
	
	public long getProfilePicVersion(int profileNum)
	{
		// Reads 0 when no version was stored.
		return settings.getLong("profilePicVersion"+profileNum,0);
	}
	
	public void setLastSeen(int lastSeenState,int profileNum)
	{
		settingsEditor.putInt("lastSeen"+profileNum,lastSeenState);
		settingsEditor.commit();
	}
	
	
	public int getLastSeen(int profileNum)
	{
		// Reads 2 when nothing was stored for this profile.
		return settings.getInt("lastSeen"+profileNum,2);
	}
	
	public void setProfilePhoto(int ProfilePhotoState,int profileNum)
	{
		settingsEditor.putInt("profilePhoto"+profileNum,ProfilePhotoState);
		settingsEditor.commit();
	}
	
	public int getProfilePhoto(int profileNum)
	{
		// Reads 1 when nothing was stored, as does getPrivacyStatus.
		return settings.getInt("profilePhoto"+profileNum,1);
	}
	
	public void setPrivacyStatus(int privacyStatus,int profileNum)
	{
		settingsEditor.putInt("privacyStatus"+profileNum,privacyStatus);
		settingsEditor.commit();
	}
	
	public int getPrivacyStatus(int profileNum)
	{
		return settings.getInt("privacyStatus"+profileNum,1);
	}
	
	public boolean isDemoDialogSkiped()
	{
		return settings.getBoolean("demoDialogSkiped",false);
	}
	public void demoDialogSkiped(boolean demoDialogSkiped)
	{
		settingsEditor.putBoolean("demoDialogSkiped",demoDialogSkiped);
		settingsEditor.commit();
	}
}
