/*
 * Turns a scheduled alarm broadcast into a shown notification. It reads the texts and key from the
 * extras and points the tap action at the app's launch activity. It posts the notification with
 * the key as its id, so a later alarm with the same key replaces the one on screen.
 */
package com.galnenia.localPush;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import androidx.core.app.NotificationCompat;

public class NotificationReceiver extends BroadcastReceiver 
{     
	@Override
	public void onReceive(Context context, Intent intent) 
	{
		String statusText = intent.getStringExtra("STATUSTEXT");
		String message = intent.getStringExtra("MESSAGE");
		String title = intent.getStringExtra("TITLE");
		// Defaults to 0 when the extra is absent.
		Integer primaryKeyID = intent.getIntExtra("PRIMARY_KEY", 0);
		// A time-based request code gives each notification its own content PendingIntent instead
		// of updating a shared one.
		int requestCode = (int)System.currentTimeMillis();

		//  notification
		PendingIntent pendingIntent;
		Intent notificationIntent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		if(notificationIntent == null) {
			// Falls back to the received intent when the package has no launch activity.
			notificationIntent = intent;
		}

		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.S) 
		{
			pendingIntent = PendingIntent.getActivity(context, requestCode, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE );
		}
		else 
		{
			pendingIntent = PendingIntent.getActivity(context, requestCode, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		}
		
		PackageManager pm = context.getPackageManager();
		ApplicationInfo app = null;
		try 
		{
			app = pm.getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
		} 
		catch (PackageManager.NameNotFoundException e) 
		{
			e.printStackTrace();
			// Without application info, nothing is posted.
			return;
		}
		int icon = app.icon;
		
		Bitmap bitmap = BitmapFactory.decodeResource(context.getResources(), icon);
		Resources resources = context.getResources();
		String iconPackageName = context.getPackageName();
		// Looked up by name; getIdentifier returns 0 when no "ic_notify" drawable exists.
		int smalliconId = resources.getIdentifier("ic_notify", "drawable", iconPackageName);
		
		NotificationCompat.Builder builder = new NotificationCompat.Builder(context);

		builder.setContentIntent(pendingIntent);
		builder.setTicker(statusText);
		builder.setContentTitle(title);
		builder.setContentText(message);   
		builder.setSmallIcon(smalliconId);
		builder.setLargeIcon(bitmap);
		builder.setWhen(System.currentTimeMillis());
		// On Android 8.0 and later, the notification appears only if a channel with this id
		// exists.
		builder.setChannelId("asbPushNotificationChannelID");
		
		builder.setDefaults(Notification.DEFAULT_ALL);
		// DEFAULT_ALL adds sound, vibration and lights, and auto-cancel removes the notification
		// when tapped.
		builder.setAutoCancel(true);

		NotificationManager manager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
		manager.notify(primaryKeyID, builder.build());
	}     
}
