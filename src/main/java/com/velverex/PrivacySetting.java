package com.velverex;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * Privacy choices, stored as strings because list preferences keep their values as strings. The
 * values are the server's permission codes and the indexes of the privacy titles array.
 */
public class PrivacySetting {
	public static final String EVERY_ONE = "0";
	public static final String ANAS_FRINED = "1";
	public static final String NO_ONE = "2";

	private static final String KEY_PREF_READ_RECEIPTS = "privacy_read_receipts";

	/**
	 * Whether the user sends read receipts; on unless turned off in the privacy settings.
	 */
	public static boolean isReadReceipts(Context context) {
		SharedPreferences mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
		return mSharedPreferences.getBoolean(KEY_PREF_READ_RECEIPTS, true);
	}
}
