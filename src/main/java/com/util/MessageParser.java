/*
 * Reads and edits a message's metadata, kept as a JSON object serialized to a string, and lays out
 * the external-storage folders and file names for chat media. Each reader parses the string afresh
 * and swallows any Throwable, returning null, false or 0 instead, so a caller cannot tell a
 * missing key from malformed input. Each writer parses, changes and re-serializes the object,
 * returning a new string. Media folders come from one numeric type code that getSentPath,
 * getReceivePath and MakeDir share.
 */
package com.util;

import android.os.Environment;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Random;

import org.json.JSONObject;

public class MessageParser {

	/**
	 * Keys inside the metadata JSON. The md and tnd flags count as set only when their value
	 * prints as 1.
	 */
	public static String MEDIA_DOWNLOADED = "md";
	public static String THUMB_NAIL_DOWNLOADED = "tnd";
	public static String IMAGE_SIZE = "imageSize";
	public static String READ_MESSAGE = "rm";
	public static final int SEND_LOCATION = 0;
	public static final int RECEIVE_LOCATION = 1;

	public static String ORIGINAL_PATH = "OPath";
	public static String ORIGINAL_URI = "OUri";

	public static String PROCESSED_FILE_NAME = "PFileName";
	public static String PROCESSED_THUMB_NAIL_FILE_NAME = "TNPFileName";
	public static String CAPTION = "cp";

	public static String getOriginalFilePathFromMessageInfo(String messageInfo) {
		String originalPath = null;
		try {
			JSONObject obj = new JSONObject(messageInfo);
			// A missing key or invalid JSON gives null. A key holding JSON null comes back as the
			// text "null".
			originalPath = obj.get(ORIGINAL_PATH).toString();

		} catch (Throwable e) {

		}
		return originalPath;
	}

	public static String getOriginalmageUriFromMessageInfo(String messageInfo) {
		String originalUri = null;
		try {
			JSONObject obj = new JSONObject(messageInfo);
			originalUri = obj.get(ORIGINAL_URI).toString();

		} catch (Throwable e) {

		}
		return originalUri;
	}

	public static String getlmageCaptionFromMessageInfo(String messageInfo) {
		String caption = null;
		try {
			JSONObject obj = new JSONObject(messageInfo);
			caption = obj.get(CAPTION).toString();

		} catch (Throwable e) {

		}
		return caption;
	}

	public static boolean isThumbNailDownloadedFromMessageInfo(
			String messageInfo) {

		try {
			JSONObject obj = new JSONObject(messageInfo);
			// The number 1 and the string "1" both pass, because only the printed text is
			// compared.
			if (obj.get(THUMB_NAIL_DOWNLOADED).toString()
					.equalsIgnoreCase("1")) {
				return true;
			}
		} catch (Throwable e) {
			return false;
		}
		return false;
	}

	public static boolean hasReadMessage(String messageInfo) {

		try {
			JSONObject obj = new JSONObject(messageInfo);
			// Presence test only: any non-empty text counts, including "0" or a JSON null, which
			// prints as "null".
			return obj.get(READ_MESSAGE).toString().length() > 0 ? true : false;
		} catch (Throwable e) {

		}
		return false;
	}

	public static boolean hasThumbNailUrlInMessageInfo(String messageInfo) {

		try {
			JSONObject obj = new JSONObject(messageInfo);
			return obj.get("tnUrl").toString().length() > 0 ? true : false;
		} catch (Throwable e) {

		}
		return false;
	}

	public static boolean hasNoVideoEditingInMessageInfo(String messageInfo) {

		try {
			JSONObject obj = new JSONObject(messageInfo);
			return obj.get("noVideoEditing").toString().length() > 0 ? true
					: false;
		} catch (Throwable e) {

		}
		return false;
	}

	public static boolean hasThumbNailTokenInMessageInfo(String messageInfo) {

		try {
			JSONObject obj = new JSONObject(messageInfo);
			return obj.get("tnToken").toString().length() > 0 ? true : false;
		} catch (Throwable e) {

		}
		return false;
	}

	public static boolean isMediaDownloadedFromMessageInfo(String messageInfo) {
		if (messageInfo == null) {
			return false;
		}
		try {
			JSONObject obj = new JSONObject(messageInfo);
			if (obj.get(MEDIA_DOWNLOADED).toString().equalsIgnoreCase("1")) {
				return true;
			}
		} catch (Throwable e) {
			return false;
		}
		return false;
	}

	public static String getFileNameFromMessageInfo(String messageInfo) {
		String fileName = null;
		try {
			JSONObject obj = new JSONObject(messageInfo);
			fileName = obj.get(PROCESSED_FILE_NAME).toString();

		} catch (Throwable e) {

		}
		return fileName;
	}

	public static String getField(String objectInfo, String fieldName) {
		String field = null;
		try {
			JSONObject obj = new JSONObject(objectInfo);
			field = obj.get(fieldName).toString();

		} catch (Throwable e) {

		}
		return field;
	}

	public static long getFieldL(String objectInfo, String fieldName) {
		long field = 0;
		try {
			JSONObject obj = new JSONObject(objectInfo);
			// getLong also accepts numeric strings. A missing or non-numeric field leaves 0, which
			// looks the same as a stored 0.
			field = obj.getLong(fieldName);

		} catch (Throwable e) {

		}
		return field;
	}

	public static String getThumbNailFileNameFromMessageInfo(String messageInfo) {
		String fileName = null;
		try {
			JSONObject obj = new JSONObject(messageInfo);
			fileName = obj.get(PROCESSED_THUMB_NAIL_FILE_NAME).toString();

		} catch (Throwable e) {
			// Unlike the other readers, this one logs the failure before returning null.
			e.printStackTrace();
		}
		return fileName;
	}

	public static String addFieldToMessageInfo(String messageInfo,
			String fieldName, String value) {
		JSONObject obj;
		try {
			// A null or empty input starts a fresh object, so metadata can be created by its first
			// write. put replaces any value already under that key. For example, "md" with "1" on
			// {"md":"0"} yields {"md":"1"}.
			if (messageInfo == null || messageInfo.length() == 0) {
				obj = new JSONObject();
			} else {
				obj = new JSONObject(messageInfo);
			}

			obj.put(fieldName, value);
			return obj.toString();
		} catch (Throwable e) {

		}
		// Reached only when parsing or put fails, for example on malformed input.
		return null;
	}

	public static String addFieldsToMessageInfo(String messageInfo,
			String fields[], String value[]) {
		try {
			JSONObject obj;
			if (messageInfo == null || messageInfo.length() == 0) {
				obj = new JSONObject();
			} else {
				obj = new JSONObject(messageInfo);
			}
			// Pairs fields[i] with value[i]. A value array shorter than fields throws, and the
			// call then returns null rather than a partly updated string.
			for (int i = 0; i < fields.length; i++) {
				obj.put(fields[i], value[i]);
			}
			return obj.toString();
		} catch (Throwable e) {

		}
		return null;
	}

	public static String addFieldsToMessageInfoL(String messageInfo,
			String fields[], long value[]) {
		try {
			JSONObject obj;
			if (messageInfo == null || messageInfo.length() == 0) {
				obj = new JSONObject();
			} else {
				obj = new JSONObject(messageInfo);
			}
			for (int i = 0; i < fields.length; i++) {
				// Stores real numbers rather than text, so getFieldL reads them back directly.
				obj.put(fields[i], value[i]);
			}
			return obj.toString();
		} catch (Throwable e) {

		}
		return null;
	}

	public static String removeFieldFromMessageInfo(String messageInfo,
			String fieldName) {
		try {
			if (messageInfo == null || messageInfo.length() == 0) {
				// With nothing to remove from, the result is the empty object text "{}", not null.
				return (new JSONObject()).toString();
			}
			JSONObject obj = new JSONObject(messageInfo);
			// Removing an absent key does nothing, so a missing field does not make the call fail.
			obj.remove(fieldName);
			return obj.toString();

		} catch (Throwable e) {

		}
		return null;
	}

	public static String removeFieldsFromMessageInfo(String messageInfo,
			String fields[]) {
		try {
			if (messageInfo == null || messageInfo.length() == 0) {
				return (new JSONObject()).toString();
			}
			JSONObject obj = new JSONObject(messageInfo);
			for (int i = 0; i < fields.length; i++) {
				obj.remove(fields[i]);
			}
			return obj.toString();
		} catch (Throwable e) {

		}
		return null;
	}

	public static String getUploadedFilePath(String messageInfo) {
		String originalPath = getOriginalFilePathFromMessageInfo(messageInfo);

		// Prefers the original file while it still exists on disk. Otherwise it falls back to the
		// processed file name, which may itself be null.
		if (originalPath != null && IsFileExist(originalPath)) {
			return originalPath;
		} else {
			return getFileNameFromMessageInfo(messageInfo);
		}
	}

	static boolean IsFileExist(String filePath) {
		File file = new File(filePath);
		if (file.exists()) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Paths relative to the external storage root. Each Sent folder sits one level below its
	 * receive folder.
	 */
	public static String CHAT_AUDIO_PATH = "/Anas/Media/Anas Audio";
	public static String CHAT_IMAGE_PATH = "/Anas/Media/Anas Images";
	public static String CHAT_VIDEO_PATH = "/Anas/Media/Anas Video";
	public static String CHAT_THUMB_NAIL_PATH = "/Anas/Media/Anas ThumbNail";
	public static String CHAT_DOCUMENT_PATH = "/Anas/Media/Anas File/";
	public static String CHAT_LOCATION_PATH = "/Anas/Media/Anas Location";

	public static String CHAT_AUDIO_SENT_PATH = "/Anas/Media/Anas Audio/Sent";
	public static String CHAT_IMAGE_SENT_PATH = "/Anas/Media/Anas Images/Sent";
	public static String CHAT_VIDEO_SENT_PATH = "/Anas/Media/Anas Video/Sent";
	public static String CHAT_THUMB_NAIL_SENT_PATH = "/Anas/Media/Anas ThumbNail/Sent";
	public static String CHAT_DOCUMENT_SENT_PATH = "/Anas/Media/Anas File/Sent";
	public static String CHAT_LOCATION_SENT_PATH = "/Anas/Media/Anas Location/Sent";

	// type: 1 audio, 2 video, 3 and 4 images, 6 document
	public static String getFilename(int type) {
		String filename;
		Random random = new Random();
		// The stem is a 12-digit yyMMddHHmmss stamp followed directly by nextInt(10000), which is
		// not zero-padded, so stems run from 13 to 16 digits. Each name starts with '/' so it can
		// be appended to a folder path.
		String timeStamp = new SimpleDateFormat("yyMMddHHmmss")
				.format(new Date()) + random.nextInt(10000);
		// Type 3 uses a lowercase l and type 4 an uppercase I. Type 6 gets no extension, and any
		// other type gets the /de prefix with .jpg.
		switch (type) {

		case 4:
			filename = "/I" + timeStamp + ".jpg";
			break;
		case 3:
			filename = "/l" + timeStamp + ".jpg";
			break;
		case 2:

			filename = "/V" + timeStamp + ".mp4";

			break;
		case 1:

			filename = "/A" + timeStamp + ".3gpp";
			break;
		case 6:

			filename = "/d" + timeStamp;
			break;
		default:
			filename = "/de" + timeStamp + ".jpg";
			break;
		}
		return filename;
	}

	public static final int MEDIA_RECEIVE_DIR = 0;
	public static final int MEDIA_SEND_DIR = 1;

	/**
	 * dir must be MEDIA_RECEIVE_DIR or MEDIA_SEND_DIR, and type one of 1, 2, 3, 4, 6 or 7.
	 * Otherwise path stays empty or becomes null.
	 */
	public static void MakeDir(int type, int dir) {
		String path = "";

		switch (dir) {
		case MEDIA_RECEIVE_DIR:

			path = getReceivePath(type);
			break;
		case MEDIA_SEND_DIR:

			path = getSentPath(type);
			break;
		}

		File file = new File(path);
		// mkdirs also creates missing parents such as the shared Media folder. Its boolean result
		// is ignored, so an existing folder and a failed creation look alike.
		file.mkdirs();
	}

	public static void CreateMediaSubDirectory() {
		// Creates both folders for each of the six types that the path methods know, twelve calls
		// in all.
		MakeDir(4, MEDIA_SEND_DIR);
		MakeDir(4, MEDIA_RECEIVE_DIR);
		MakeDir(1, MEDIA_SEND_DIR);

		MakeDir(1, MEDIA_RECEIVE_DIR);
		MakeDir(2, MEDIA_SEND_DIR);
		MakeDir(2, MEDIA_RECEIVE_DIR);
		MakeDir(6, MEDIA_SEND_DIR);
		MakeDir(6, MEDIA_RECEIVE_DIR);// Document Directory
		MakeDir(3, MEDIA_SEND_DIR);
		MakeDir(3, MEDIA_RECEIVE_DIR);
		MakeDir(7, MEDIA_SEND_DIR);// Thumb nail sent dir
		MakeDir(7, MEDIA_RECEIVE_DIR);
	}

	// type: 1 audio, 2 video, 3 location, 4 image, 6 document, 7 thumb nail
	public static String getSentPath(int type) {

		// Each result is the external storage root plus a fixed relative path. Type 5 or any
		// unlisted code returns null.
		switch (type) {
		case 1:
			return Environment.getExternalStorageDirectory().toString()
					+ CHAT_AUDIO_SENT_PATH;
		case 2:
			return Environment.getExternalStorageDirectory().toString()
					+ CHAT_VIDEO_SENT_PATH;
		case 3:
			return Environment.getExternalStorageDirectory().toString()
					+ CHAT_LOCATION_SENT_PATH;
		case 4:
			return Environment.getExternalStorageDirectory().toString()
					+ CHAT_IMAGE_SENT_PATH;
		case 7:
			return Environment.getExternalStorageDirectory().toString()
					+ CHAT_THUMB_NAIL_SENT_PATH;
		case 6:
			return Environment.getExternalStorageDirectory().toString()
					+ CHAT_DOCUMENT_SENT_PATH;
		}

		return null;
	}

	public static String getReceivePath(int type) {

		switch (type) {
		case 1:
			return Environment.getExternalStorageDirectory().toString()
					+ CHAT_AUDIO_PATH;
		case 2:
			return Environment.getExternalStorageDirectory().toString()
					+ CHAT_VIDEO_PATH;
		case 3:
			return Environment.getExternalStorageDirectory().toString()
					+ CHAT_LOCATION_PATH;
		case 4:
			return Environment.getExternalStorageDirectory().toString()
					+ CHAT_IMAGE_PATH;
		case 7:
			return Environment.getExternalStorageDirectory().toString()
					+ CHAT_THUMB_NAIL_PATH;
		case 6:
			// The document constant ends with '/', so only this receive path has a trailing slash.
			return Environment.getExternalStorageDirectory().toString()
					+ CHAT_DOCUMENT_PATH;
		}

		return null;
	}

}
