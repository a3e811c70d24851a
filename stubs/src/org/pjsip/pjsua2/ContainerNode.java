// Stand-in for the pjsua2 SIP engine: a node of a JsonDocument. An object node is read by name;
// an array node hands out its elements one after the other, whatever name is asked for.
package org.pjsip.pjsua2;

import org.json.JSONArray;
import org.json.JSONObject;

public class ContainerNode {
	private final JSONObject object;
	private final JSONArray array;
	private int next;

	ContainerNode(JSONObject object) { this.object = object; this.array = null; }

	ContainerNode(JSONArray array) { this.object = null; this.array = array; }

	public ContainerNode readContainer(String name) throws Exception {
		return new ContainerNode((JSONObject) read(name));
	}

	public ContainerNode readArray(String name) throws Exception {
		return new ContainerNode((JSONArray) read(name));
	}

	public boolean hasUnread() {
		return array != null ? next < array.length() : object.length() > 0;
	}

	private Object read(String name) throws Exception {
		if (array != null) {
			if (next >= array.length())
				throw new Exception(name + ": no unread element left");
			return array.get(next++);
		}
		if (!object.has(name))
			throw new Exception(name + ": not found");
		return object.get(name);
	}

	/** Optional fields of an object node; the default stays when the field is missing. */
	String readString(String name, String def) { return object.optString(name, def); }

	long readNumber(String name, long def) { return object.optLong(name, def); }
}
