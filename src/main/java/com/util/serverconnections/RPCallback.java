/*
 * Declares one callback, PostExecute, which receives a single boolean.
 */
package com.util.serverconnections;

public interface RPCallback {
	public void PostExecute(boolean otherArg);
}
