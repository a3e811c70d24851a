// Stand-in for Google Play services (gcm): Google's push service is not reachable here. register
// makes a registration id (random, kept for the rest of the process, as the service keeps one per
// app); getMessageType reads the "message_type" extra of a received intent (a plain message has none).
package com.google.android.gms.gcm;

import android.content.Context;
import android.content.Intent;

import java.io.IOException;
import java.util.UUID;

public class GoogleCloudMessaging {
	public static final String MESSAGE_TYPE_MESSAGE = "gcm";
	public static final String MESSAGE_TYPE_DELETED = "deleted_messages";
	public static final String MESSAGE_TYPE_SEND_ERROR = "send_error";

	private static GoogleCloudMessaging instance;
	private static String registrationId;

	public static synchronized GoogleCloudMessaging getInstance(Context context) {
		if (instance == null)
			instance = new GoogleCloudMessaging();
		return instance;
	}

	public synchronized String register(String... senderIds) throws IOException {
		if (senderIds.length == 0)
			throw new IOException("INVALID_SENDER");
		if (registrationId == null)
			registrationId = "gcm-" + UUID.randomUUID();
		return registrationId;
	}

	public String getMessageType(Intent intent) {
		String type = intent.getStringExtra("message_type");
		return type != null ? type : MESSAGE_TYPE_MESSAGE;
	}
}
