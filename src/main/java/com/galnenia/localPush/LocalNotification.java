/*
 * Schedules, cancels and clears local notifications. Each scheduled alarm later broadcasts to
 * NotificationReceiver with the texts and a key. The key is the PendingIntent request code, so
 * scheduling again with the same key replaces the earlier extras. cancelNotification finds the
 * same pending intent from the key and the receiver class alone, because extras do not count when
 * Android matches pending intents.
 */
package com.galnenia.localPush;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

import java.util.Calendar;

public class LocalNotification {

    /**
     * inSec is an offset from now, e.g. 3600 fires one hour later; RTC_WAKEUP wakes the device.
     */
    public void sendNotification(String statusText, String message, String title, int inSec, int primaryKeyID)
	{
		Log.i("Unity", "SendNotificationStart");

		Context context = UnityPlayer.currentActivity.getApplicationContext();

		//  Receiver
		Intent intent = new Intent(context, NotificationReceiver.class);
		intent.putExtra("STATUSTEXT", statusText);
		intent.putExtra("MESSAGE", message);
		intent.putExtra("TITLE", title);
		intent.putExtra("PRIMARY_KEY", primaryKeyID);
		intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);

		Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(System.currentTimeMillis());
		calendar.add(Calendar.SECOND, inSec);
		
		PendingIntent pending = null;
		
		// From API 31 a mutability flag is mandatory, or getBroadcast throws.
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.S)
		{
			pending = PendingIntent.getBroadcast(context, primaryKeyID, intent,  PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE );
		}
		else
		{
			pending = PendingIntent.getBroadcast(context, primaryKeyID, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		}

		AlarmManager alarmManager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
		alarmManager.set(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), pending);
	}

    /**
     * index must equal the primaryKeyID given to sendNotification.
     */
    public void cancelNotification(int index)
	{
		Context context = UnityPlayer.currentActivity.getApplicationContext();
		
		// We need to reproduce the pending intent to cancel it.
		Intent intent = new Intent(context, NotificationReceiver.class);
		PendingIntent pending = null;
		
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.S)
		{
			// FLAG_UPDATE_CURRENT creates a pending intent if none matches, so pending is never
			// null before the cancel calls.
			pending = PendingIntent.getBroadcast(context, index, intent,  PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE );
		}
		else
		{
			pending = PendingIntent.getBroadcast(context, index, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		}
		
		AlarmManager alarmManager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
		alarmManager.cancel(pending);
		// Cancel the effective event
		pending.cancel();
	}

    /**
     * Removes only notifications already shown; alarms still scheduled are kept.
     */
    public void deleteNotification()
	{
		Context context = UnityPlayer.currentActivity.getApplicationContext();
		NotificationManager manager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
		manager.cancelAll();
	}

    /**
     * index is the id passed to notify, which is the PRIMARY_KEY extra.
     */
    public void deleteNotification(int index)
	{
		Context context = UnityPlayer.currentActivity.getApplicationContext();
		NotificationManager manager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
		manager.cancel(index);
	}
}
