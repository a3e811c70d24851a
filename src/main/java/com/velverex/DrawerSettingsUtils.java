package com.velverex;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.As7ab.R;

/**
 * Actions of the drawer's settings items, also used where a contact is invited.
 */
public class DrawerSettingsUtils {

	public static void LaunchSettingsActivity(Context context) {
		Intent intent = new Intent(context, SettingsActivity.class);
		context.startActivity(intent);
	}

	/**
	 * Shares the invitation text with any app that accepts plain text, as the settings'
	 * "tell a friend" item does.
	 */
	public static void LaunchTellFriend(Context context) {
		Intent shareIntent = new Intent();
		shareIntent.setAction(Intent.ACTION_SEND);
		shareIntent.putExtra(Intent.EXTRA_TEXT, context.getString(R.string.ShareViaText));
		shareIntent.setType("text/plain");

		Intent chooser = Intent.createChooser(shareIntent, "Share with");
		// Message rows pass their adapter's context, which need not be an activity.
		if (!(context instanceof Activity))
			chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(chooser);
	}
}
