package com.brarobex;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.dao.AnasSQLiteHelper;
import com.dao.ContactNotificationDAO;

/**
 * Fires when the mute time chosen in ChatMenu runs out. The chat's row in
 * contact_notification_table is removed, so its notifications are shown with sound again.
 */
public class MuteNotificationReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		String contactId = intent.getStringExtra("contactId");
		ContactNotificationDAO.deleteContactNotification(contactId, AnasSQLiteHelper.getAnasSql(context));
	}
}
