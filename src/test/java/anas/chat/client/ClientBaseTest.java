/*
 * Tests ClientBase URL handling through a bare subclass. The constructor's URL comes back
 * unchanged as the qualified URL. setBaseUrl keeps the raw string, and it yields a normalised
 * qualified URL only while auto-correction is on. A second test covers TrimEnd on repeated, empty
 * and null input.
 */
package anas.chat.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class ClientBaseTest {

	/**
	 * A subclass that only forwards to ClientBase's constructor.
	 */
	private static class Client extends ClientBase {
		Client(String baseUrl) throws Exception {
			super(baseUrl);
		}
	}

	@Test
	public void firstBaseUrlIsKeptAsGivenLaterOnesAreCorrected() throws Exception {
		Client client = new Client("https://host:8443/ChatWebservice");
		assertEquals("https://host:8443/ChatWebservice", client.getQualifiedBaseUrl());

		client.setBaseUrl("https://host:8443/a/./ChatWebservice//");
		assertEquals("https://host:8443/a/./ChatWebservice//", client.getBaseUrl());
		// "/./" is dropped and the trailing "//" becomes a single slash.
		assertEquals("https://host:8443/a/ChatWebservice/", client.getQualifiedBaseUrl());

		client.setAutoCorrectUrl(false);
		client.setBaseUrl("https://host:8443/x//");
		assertEquals("https://host:8443/x//", client.getQualifiedBaseUrl());
	}

	@Test
	public void trimEndRemovesEveryTrailingCopyAndLeavesEmptyInput() {
		assertEquals("a", ClientBase.TrimEnd("a///", "/"));
		// TrimEnd strips every trailing copy of a multi-character suffix, so "xyxy" goes entirely.
		assertEquals("a/b", ClientBase.TrimEnd("a/bxyxy", "xy"));
		assertEquals("", ClientBase.TrimEnd("", "/"));
		assertNull(ClientBase.TrimEnd(null, "/"));
		assertEquals("a/", ClientBase.TrimEnd("a/", ""));
	}
}
