/*
 * Callbacks through which AnasPushClient reports connect, message, error and disconnect events.
 */
package com.brarobex.pushservice;

public interface MessageListener {
	public void onConnect(AnasPushClient client);
	public void onMessage(AnasPushClient client, String message);
    public void onError(AnasPushClient client, Throwable cause);
	public void onDisconnect(AnasPushClient client);
    
}
