// Stand-in for the pjsua2 SIP engine: a JSON settings document read from a file.
package org.pjsip.pjsua2;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.ByteArrayOutputStream;

import org.json.JSONObject;

/**
 * Loads a whole file as UTF-8 JSON into one root object; each root container starts reading from
 * the beginning.
 */
public class JsonDocument {
	private JSONObject root;

	public void loadFile(String filename) throws Exception {
		InputStream in = new FileInputStream(new File(filename));
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			for (int n; (n = in.read(buffer)) > 0; )
				out.write(buffer, 0, n);
			root = new JSONObject(out.toString("UTF-8"));
		} finally {
			in.close();
		}
	}

	public ContainerNode getRootContainer() throws Exception {
		if (root == null)
			throw new Exception("getRootContainer: no document loaded");
		return new ContainerNode(root);
	}

	public void delete() { root = null; }
}
