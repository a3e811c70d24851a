/*
 * Creates or updates the user's chat profile through a chat client, with optional picture bytes.
 * It returns the profile object it was given, or null if anything throws.
 */
package com.util.serverconnections;

import anas.chat.client.ChatClient;
import anas.chat.client.ChatWebServiceClient;

import android.content.Context;
import android.util.Log;

public class CreateProfileRequest {

	public static ChatWebServiceClient.UserProfileInfo CreateProfile(ChatWebServiceClient.UserProfileInfo profileInfo, byte[] imageData , String userId, String session, Context context, final boolean changeDefaultPicture)
			  {
		try {
			ChatClient client = new ChatClient(userId, context);

			// The profile must be marked as new before the upload call, which receives this same
			// object.
			if (changeDefaultPicture) {
				profileInfo.setNewProfile();

			}
			client.createOrUpdateProfile(context, session, imageData, profileInfo, null);

			Log.i("PI", "Profile ID: " + profileInfo.getId() + "\nToken: " + profileInfo
					.getPictureToken() + "\nURI: " + profileInfo.getPictureUri
					() + "\nPicture version at server: " + profileInfo
					.getPictureVersion() + "\nIs Default: " + profileInfo
					.getSetAsDefault());
		}catch (Exception e)
		{
			Log.i("Error",e.toString());
			return null;
		}
		return profileInfo;
	}
}
