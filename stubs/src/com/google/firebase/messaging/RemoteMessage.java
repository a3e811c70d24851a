// Stand-in for Firebase (messaging): a received push message; its data map holds the string extras
// of the intent it came in.
package com.google.firebase.messaging;

import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

public class RemoteMessage {
	private final Map<String, String> data = new HashMap<String, String>();

	public RemoteMessage(Bundle bundle) {
		for (String key : bundle.keySet()) {
			Object value = bundle.get(key);
			if (value instanceof String)
				data.put(key, (String) value);
		}
	}

	public Map<String, String> getData() { return data; }
}
