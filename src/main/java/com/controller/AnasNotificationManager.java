/*
 * Builds the app's chat notifications from per-chat settings held by SettingsActivity, with group
 * chats and one-to-one chats read through separate setting methods keyed by id. getNotification
 * asks the three helpers for sound, vibration and light colour, then builds the notification on
 * the channel named in resources. Vibration happens as a side effect while the notification is
 * being built, before the caller posts it.
 */
package com.controller;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Vibrator;
import android.support.v4.app.NotificationCompat;

import com.As7ab.R;
import com.velverex.SettingsActivity;

public class AnasNotificationManager {

	public static Notification getNotification(Context ctx,PendingIntent pendingIntent,String id,String ContentTitle,String ContentText,String TickerText,boolean group,boolean shouldPlaySound) {

        Uri soundUri = getSoundUri(ctx,group,id);
        // The device vibrates here even when shouldPlaySound is false.
        vibratation(ctx,0,group,id);
        int lightcolor = getLightColor(ctx,0,group,id);
        Notification notification;
        // With setDefaults(0) no system default sound, vibration or lights are added, so only the
        // values set here apply.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(ctx,ctx.getString(R.string.notification_channel_id))
			.setSmallIcon(R.drawable.ic_app)
			.setContentTitle(ContentTitle)
			.setContentInfo("")
			.setTicker(TickerText)
			.setLights(lightcolor, 500, 500)
            .setContentIntent(pendingIntent)
			.setContentText(ContentText)
			.setAutoCancel(true)
            .setDefaults(0)
            .setPriority(NotificationCompat.PRIORITY_DEFAULT);
        
        if (shouldPlaySound)
        	builder.setSound(soundUri);
        else
        	builder.setSound(null);
        
        notification = builder.build();

        return notification;
	}
	
	static int getLightColor(Context ctx,int notificationID,boolean group,String jid)
	{
		int result = 0;
		int LightColor = 0;
		if (group)
		{
			LightColor  = SettingsActivity.GroupLightColor(ctx, jid);
		}
		else
		{
			LightColor  = SettingsActivity.LightColor(ctx, jid);
		}
		// Settings 0 to 7 map to fixed colour values, so setting 2 yields 0xFF0000; any other
		// setting falls through to 0.
		switch (LightColor) {
		case 0:
			result = 0;
			break;
		case 1:
			result = 0xFFFFFF;
			break;
		case 2:
			result = 0xFF0000;
			break;
		case 3:
			result =  0xFFFF00;
			break;
		case 4:
			result =  0x008000;
			break;
		case 5:
			result =  0x00FFFF;
			break;
		case 6:
			result =  0x0000FF;
			break;
		case 7:
			result = 0x800080;
			break;
		}
		return result;
	}
	public static void vibratation(Context ctx,int notificationID,boolean group,String jid)
	{
		int vibrationStatus = 0;
		
		if (group)
		{
			vibrationStatus  = SettingsActivity.GroupViberStatus(ctx, jid);
		}
		else
		{
			vibrationStatus  = SettingsActivity.ViberStatus(ctx, jid);
		}
		// Status 0 or 1 means no vibration; 3 vibrates for 2000 ms, and any other value, such as
		// 2, vibrates for 500 ms.
		if (vibrationStatus != 1 && vibrationStatus != 0)
		{
			long duration = 500;
			if (vibrationStatus == 3)
				duration = 2000;
	        
			// Get instance of Vibrator from current Context
			Vibrator v = (Vibrator) ctx.getSystemService(Context.VIBRATOR_SERVICE);
	       
			v.vibrate(duration);
		}
	}
	
	static Uri getSoundUri(Context context,boolean group,String jid)
	{
		String path = null;
		if (group)
		{
			path  =  SettingsActivity.GroupNotificationToneUri(context, jid);
		}
		else
		{
			// For one-to-one chats a disabled contact tone means no sound, whatever tone is
			// chosen.
			if (SettingsActivity.ContactToneOn(context) == false)
				return null;
			path = SettingsActivity.NotificationToneUri(context, jid);
		}
		
		Uri uri = null;
		if (path == null)
		{
			// A chat with no chosen tone uses the system default notification sound.
			uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
		}
		else
			uri = Uri.parse(path);
		// The conversation tone switch is checked last, so it silences group and one-to-one chats
		// alike.
		if (SettingsActivity.ConversationToneOn(context) == false)
			uri = null;
		return uri;
		
		
	}
	
	
}
