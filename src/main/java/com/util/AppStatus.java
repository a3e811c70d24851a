package com.util;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.util.Log;

/**
 * Device and application facts used by the registration and login requests. getInstance keeps
 * the context that getIMSI reads the SIM through, so it has to be called first.
 */
public class AppStatus {

	private static AppStatus instance = new AppStatus();
	static Context context;

	public static AppStatus getInstance(Context ctx) {
		context = ctx.getApplicationContext() != null ? ctx.getApplicationContext() : ctx;
		return instance;
	}

	/**
	 * The subscriber id of the SIM, or null when there is no SIM or the phone state may not be
	 * read.
	 */
	public static String getIMSI() {
		if (context == null)
			return null;
		try {
			TelephonyManager telephonyManager = (TelephonyManager) context
					.getSystemService(Context.TELEPHONY_SERVICE);
			if (telephonyManager == null)
				return null;
			return telephonyManager.getSubscriberId();
		} catch (SecurityException e) {
			Log.i("AppStatus", "IMSI not readable: " + e.getMessage());
			return null;
		}
	}

	/**
	 * The versionCode of the installed application.
	 */
	public static int getAppVersion(Context context) {
		try {
			PackageInfo packageInfo = context.getPackageManager().getPackageInfo(
					context.getPackageName(), 0);
			return packageInfo.versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			throw new RuntimeException("Could not get package name: " + e);
		}
	}

	/**
	 * Manufacturer and model, e.g. "Samsung SM-G960F"; the model alone when it already starts
	 * with the manufacturer.
	 */
	public static String deviceName() {
		String manufacturer = Build.MANUFACTURER == null ? "" : Build.MANUFACTURER;
		String model = Build.MODEL == null ? "" : Build.MODEL;
		if (model.toLowerCase().startsWith(manufacturer.toLowerCase()))
			return capitalize(model);
		return capitalize(manufacturer) + " " + model;
	}

	private static String capitalize(String s) {
		if (s.length() == 0)
			return s;
		return Character.toUpperCase(s.charAt(0)) + s.substring(1);
	}

	public static boolean hasHoneycomb() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB;
	}

	public static boolean hasICS() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH;
	}

	/**
	 * Sends the "Refresh" broadcast the contact lists listen for, so they reload from the
	 * database.
	 */
	public static void RefreshCOntacListActivity(Context context) {
		context.sendBroadcast(new Intent(ApplicationStatics.REFRESH_DATA));
	}
}
