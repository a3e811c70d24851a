/*
 * Returns fixed results without contacting anything: every contact method reports success and the
 * directory version is always 10.
 */
package com.util;

import com.model.CachedContactsBean;

import java.util.ArrayList;

public class AnasServer {

	public String addContactsToServer(ArrayList<CachedContactsBean> contacts,
			int addThresholdSize, int deleteThresholdSize) {

		return "OK";

	}

	public String deleteContactsFromServer() {

		return "OK";
	}

	public boolean deleteContactFromServer(CachedContactsBean contact) {

		return true;
	}

	public long getDirectoryVersion() {
		return 10;
	}
}
