// Stand-in for Firebase (iid): the instance id and its push token.
package com.google.firebase.iid;

public interface InstanceIdResult {
	String getToken();
}
