package com.brarobex.pushservice;

import android.content.Context;
import android.support.v4.app.FragmentActivity;
import android.util.Log;

import com.brarobex.chat.ChatActivity;
import com.brarobex.chat.ChatFragment;
import com.brarobex.contacts.DrawerLayoutContainer;
import com.controller.NotificationsProcess;
import com.model.NotificationsReturnType;
import com.util.MyApp;
import com.util.serverconnections.ChatServerNotifications;

/**
 * Drains pending notifications from the server in a loop, then refreshes whichever screen is
 * showing, all from the constructor.
 */
public class StartNotificationService {
	FragmentActivity currentActivity;
	public StartNotificationService(Context context)
	{
		NotificationsReturnType returnType = new NotificationsReturnType();
		Log.i("GcmIntentService", "startNotificationService");
        Log.i("NotificationsService", "gcm msg ");
        boolean HasMore = true;
        boolean currentChatUpdate = false;
        // Any batch can request the open chat refresh below; other flags come from the last batch
        // only.
        while (HasMore) {
			// fetch and process notifications until the server reports none left
			String getNotResult = new ChatServerNotifications(context).getNotifications();
			NotificationsProcess notificationsProcess = new NotificationsProcess(
					getNotResult, context);
			returnType = notificationsProcess.process(false);
			currentChatUpdate = currentChatUpdate || returnType.isCurrentChatActivityUpdate();
			HasMore = returnType.isHasMore();
		}	
        // The current activity can be null or any type; each branch checks with instanceof before
        // casting.
        currentActivity = ((MyApp)context.getApplicationContext()).getCurrentActivity();
        //if curr activity is chat activity then stay on chat activity but refresh messages
        if (currentActivity instanceof ChatActivity && currentChatUpdate) {
			// Fragment 0 is assumed to be a ChatFragment; the loader must restart on the UI
			// thread, hence runOnUiThread.
			currentActivity.runOnUiThread(new Runnable() {
	            @Override
	            public void run() {
	        		((ChatFragment)currentActivity.getSupportFragmentManager().getFragments().get(0)).RestartLoader(-1);
	            }
	        });
		}
        else
        {
	        //if curr activity is main activity then stay on main activity but refresh chat list
	        UpdateMainActivity(returnType);
        }
	}
	/**
	 * Does nothing unless the current activity is a DrawerLayoutContainer.
	 */
	void UpdateMainActivity(final NotificationsReturnType returnType)
	{
		if (currentActivity instanceof DrawerLayoutContainer) {
	        currentActivity.runOnUiThread(new Runnable() {
	            @Override
	            public void run() {
	            	// Checked again because the current activity may have changed before the
	            	// runnable runs.
	            	if (currentActivity instanceof DrawerLayoutContainer) {
	            		// Forces a chat list refresh whatever the processing reported.
	            		returnType.setChatListUpdate(true);
	        			((DrawerLayoutContainer)currentActivity).UpdateActivityFromDatabase(returnType);
	        		}
	            }
	        });
	    }
		
	}
}
