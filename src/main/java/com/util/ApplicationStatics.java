/*
 * Holds app-wide constants and mutable static settings, such as server hosts, SIP command and
 * response codes and timing values. It also has static helpers for formatting and parsing dates,
 * checking a file exists, reading screen density, formatting durations and picking random numbers.
 * Most date helpers format the current time when given a null Date. Each helper builds its own
 * SimpleDateFormat, so no formatter instance is shared between threads.
 */
package com.util;

import android.app.Activity;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.WindowManager;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Random;
import java.util.TimeZone;

public class ApplicationStatics {
	public static String ANAS_SENDER_ID = "YOUR_SENDER_GUID";

	public static String SENDER_ID = "YOUR_GCM_SENDER_ID";
	public static final String SYSTEM_NAME = "Sample Chat";

	public static final String SYSTEM_ROOM_NAME = "!SYSTEM_NAME!";

	public static final int HEARTBEAT_PERIOD = 180000;

	public static final String REWARD_SERVER = "reward.chatservice.example";

	public static final String REGISTER_SERVER = "dev.chatservice.example";

	public static final String SERVER_PORT = "8443";

	/**
	 * Built from the host and port constants; because all three are compile-time constants, the
	 * joined URI is fixed when compiled.
	 */
	public static final String REGISTERAR_SERVER_URI = "https://"
			+ REGISTER_SERVER + ":" + SERVER_PORT + "/RegistrarWebservice/";

	public static final boolean HAS_TWO_PANES = false;
	public static final int TRY_LOGIN_NUMBER = 1;

	/**
	 * Non-final statics like this one can be changed at run time by any code, while final ones are
	 * inlined into callers.
	 */
	public static int PERIOD = 30;

	public static final int PROGRESSBAR_DELAY = 4000;

	public static final int PROGRESS_STATUS_TRY_1 = 300;

	public static final int PROGRESS_STATUS_TRY_2 = 600;

	public static int PERIOD_TRY_SEND_SMS = 300;

	public static int RESEND_PERIOD_TRY_RECEIVE_SMS = 70;

	public static int PHONE_MAX_LENGTH = 6;

	public static String REGISTER_STATUS = "NOT";

	public static String SMS_SENT_RESULT = "";

	public static String MOBILE_GATEWAY = "";

	public static int CHOOSE_CONTACT = 2;

	public static int MAX_CONTACTS_IN_CHAT = 3;

	public static final String PROPERTY_REG_ID = "registration_id";

	public static final String PROPERTY_APP_VERSION = "appVersion";

	public static final String CONFERENCE_ROOM = "CONFERENCE_ROOM";
	public static final String EXTRA_MESSAGE = "message";

	public static String tmpDir = "tmpDir";
	public static final String CALLEE_URL = "CALLEE_URL";

	public static final String REFRESH_DATA = "Refresh";
	// sip commands
	public static final String SIP_COMMAND_TYPE = "SIP_COMMAND_TYPE";

	public static final String SIP_COMMAND = "SIP_COMMAND";
	public static final String SIP_SERVER = "SIP_SERVER";

	// transport protocol
	public static final String TRANSPORT_PROTOCOL = "TRANSPORT_PROTOCOL";
	public static final int TLS_PROTOCOL = 1;
	public static final int UDP_PROTOCOL = 0;

    public static String[] trustedHosts = new String[]{"chatservice.example",
            "sipx2.chatservice.example"};

	//commands
	public static final int SIP_COMMAND_MAKE_CALL = 0;
	public static final int SIP_COMMAND_HANGUP = 1;
	public static final int SIP_COMMAND_MUTE = 2;
	public static final int SIP_COMMAND_HOLD = 4;
	public static final int SIP_COMMAND_ADD_PARTICIPANT = 5;
	public static final int SIP_COMMAND_REGISTER = 6;
	public static final int SIP_COMMAND_ANSWER_CALL = 7;
	public static final int SIP_COMMAND_REJECT_CALL = 8;
	public static final int SIP_COMMAND_RENEW_SIP_REGISTERATION = 9;
	public static final int SIP_COMMAND_SIP_INIT_REGISTER = 10;
	public static final int SIP_COMMAND_RENEW_SIP_REGISTERATION_IMMEDIATELY = 11;

	public static final String SIP_RESPONSE = "SIP_RESPONSE";

	public static final String EXTRA_START_FROM_SERVICE = "START_FROM_SERVICE";
	//Response
	public static final int SIP_RESPONSE_INCOMING_CALL = 1;
	public static final int SIP_RESPONSE_CALL_STARTED = 2;
	public static final int SIP_RESPONSE_CALL_DISCONNECTED = 3;
	public static final int SIP_RESPONSE_CALL_RINGING = 4;
	public static final int SIP_RESPONSE_SERVICE_STARTED = 5;
	public static final int SIP_RESPONSE_MISSEED_CALL = 6;


	public static final int SIP_MESSAGE = 1000;

	public static final String EXTRA_SIP_RESPONSE = "EXTRA_SIP";
	//Response
	public static final int SIP_RESPONSE_KILL_SERVICE = 8;

	//register status
	public static int SIP_CALL_STATUS = 1;

	public static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;

	/**
	 * Uses the device locale and time zone.
	 */
	public static String getDateString(Date value) {

		SimpleDateFormat timeStampFormat = new SimpleDateFormat(
				"yyyy-MM-dd HH:mm:ss", Locale.getDefault());

		return timeStampFormat.format(((value == null) ? new Date() : value));
	}

	public static String getDateStringGUICopy(Date value) {

		SimpleDateFormat timeStampFormat = new SimpleDateFormat(
				"[HH:mm, dd/MM/yyyy]", Locale.getDefault());

		return timeStampFormat.format(((value == null) ? new Date() : value));
	}

	/**
	 * Same pattern as getDateString but in UTC, so for the same Date the two results differ by the
	 * device's zone offset.
	 */
	public static String getDateStringUTC(Date value) {

		SimpleDateFormat timeStampFormat = new SimpleDateFormat(
				"yyyy-MM-dd HH:mm:ss");

		timeStampFormat.setTimeZone(TimeZone.getTimeZone("UTC"));

		return timeStampFormat.format(((value == null) ? new Date() : value));
	}

	/**
	 * With showDay the month and day follow the time; no year is shown in either form.
	 */
	public static String convertDateToGUIString(Date value, boolean showDay) {
		SimpleDateFormat timeStampFormat;
		if (!showDay)
			timeStampFormat = new SimpleDateFormat("HH:mm");
		else
			timeStampFormat = new SimpleDateFormat(
					"HH:mm  MM/dd");


		return timeStampFormat.format(((value == null) ? new Date() : value));
	}

	/**
	 * This overload gives the full timestamp pattern, not the short on-screen form of the
	 * two-argument version.
	 */
	public static String convertDateToGUIString(Date value) {

		SimpleDateFormat timeStampFormat = new SimpleDateFormat(
				"yyyy-MM-dd HH:mm:ss");

		return timeStampFormat.format(value == null ? new Date() : value);
	}

    public static String convertDateToReadableString(Date value) {

        SimpleDateFormat timeStampFormat = new SimpleDateFormat(
                "dd MMMM yyyy",
                Locale.getDefault()
        );

        // Unlike the other formatters, value must not be null.
        return timeStampFormat.format(value);
    }

	/**
	 * ws_date must parse as yyyy-MM-dd HH:mm:ss, since a null from convertStringToDate makes
	 * getTime throw. isExpiring is passed on as showDay.
	 */
	public static String getGUIDate(String ws_date, boolean isExpiring) {

		return ApplicationStatics.convertDateToGUIString(
				new Date(ApplicationStatics.convertStringToDate(ws_date).getTime()),
				isExpiring
		);

	}

	public static String getGUIDate(Date ws_date, boolean isExpiring) {

		return ApplicationStatics.convertDateToGUIString(
				new Date(ws_date.getTime()),
				isExpiring
		);
	}

	public static String getGUIAudioDate(Date ws_date) {

		Date localDate = (ws_date == null) ? new Date() : new Date(ws_date.getTime());

		// Only minutes and seconds are shown, so any hours are dropped.
		SimpleDateFormat timeStampFormat = new SimpleDateFormat("mm:ss");
		String timeStampVal = timeStampFormat
				.format(((ws_date == null) ? new Date() : localDate));
		return timeStampVal;
	}

	public static Date convertStringToDate(String value) {

		Date serverDateTime = null;

		DateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

		try {
			// Parses in the device zone; a bad string prints the error and returns null, so
			// callers must check the result.
			serverDateTime = sdf.parse(value);

		} catch (ParseException e1) {
			e1.printStackTrace();

		}

		return serverDateTime;
	}
	public static Date convertStringToDateT(String value) {

		Date serverDateTime = null;

		// Same as convertStringToDate, but for the form with a literal T between the date and the
		// time.
		DateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");

		try {
			serverDateTime = sdf.parse(value);

		} catch (ParseException e1) {
			e1.printStackTrace();

		}

		return serverDateTime;
	}

	public static String getUTF8(String original) {
		byte[] temp;
		try {
			// extract bytes using UTF8 coding, then creat a new string from
			// the extracted bytes using UTF8 coding (it should rebuild
			// the original string)
			temp = original.getBytes("UTF8");
			return new String(temp, "UTF8");
		} catch (UnsupportedEncodingException e) {
			Log.i("getUTF8", "Unable to convert string to UTF*");
			e.printStackTrace();
			return null;
		}
	}

	public static boolean isFileExist(String fileNameDstination) {
		File tmpFile = new File(fileNameDstination);

		// File.exists is true for directories as well as regular files.
		if (tmpFile.exists())
			return true;

		return false;
	}
	public static float getDensity(Activity context){
		WindowManager wm = context.getWindowManager();
		Display d = wm.getDefaultDisplay();
		DisplayMetrics metrics = new DisplayMetrics();
		d.getMetrics(metrics);

		// This is the scale factor against the 160 dpi baseline; for example it is 2.0 on a 320
		// dpi screen.
		float density = metrics.density;
		return density;
	}

	public static String formatMiliSeconds(long millis){

		// Days are dropped. Example: 3725000 ms gives 01:02:05, and 90000000 ms (25 hours) gives
		// 01:00:00.
		long seconds = (millis / 1000) % 60;
		long minutes = (millis / (60 * 1000)) % 60;
		long hours = (millis / (60 * 60 * 1000)) % 24;

		return String.format("%02d:%02d:%02d", hours, minutes, seconds);
	}
	public static int randInt(int min, int max) {
		// A new Random is made on every call.
		Random rand = new Random();

		// nextInt is normally exclusive of the top value,
		// so add 1 to make it inclusive
		int randomNum = rand.nextInt((max - min) + 1) + min;

		return randomNum;
	}
}
