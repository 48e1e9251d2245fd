/*
 * Turns the extras of a received broadcast (icon name, id, activity class, title, message, layout
 * ids, button text, time and optional user info) into a notification whose tap opens the named
 * activity. The notification id is also the PendingIntent request code and the id passed to
 * notify, and AndroidNotification.create builds the notification, as it does for the Firebase
 * service.
 */
package com.ellelin.mobile.api.notifications;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

/**
 * Builds and posts a notification from the extras of the received broadcast; any exception is
 * logged and ends the work with nothing posted.
 */
public class NotificationReceiver extends BroadcastReceiver {

	public static final String ACTIVITY_CLASS = "activity-class";
	public static final String NOTIFICATION_ICON = "notification-icon";
	public static final String NOTIFICATION_TITLE = "notification-title";
	public static final String NOTIFICATION_MESSAGE = "notification-message";
	public static final String SMALL_LAYOUT_ID_KEY = "smallLayoutId";
	public static final String BIG_LAYOUT_ID_KEY = "bigLayoutId";
	public static final String BUTTON_TEXT_ID_KEY = "buttonText";
	public static final String NOTIFICATION_ID = "notification-id";
	public static final String NOTIFICATION_TIME = "notification-time";

    /**
     * Used for storing notification data.
     */
	public static final String NOTIFICATION_INFO = "notification-user-info";

	@Override
	public void onReceive(Context context, Intent intent) {
		try {
			String iconStringId = intent.getStringExtra(NOTIFICATION_ICON);
			// getIdentifier returns 0 when the icon name matches no mipmap resource, so the
			// ic_launcher id is looked up as well and passed along to create.
			int iconResId = context.getResources().getIdentifier(iconStringId, "mipmap", context.getPackageName());
			// A broadcast without an id falls back to 0.
			int notificationId = intent.getIntExtra(NOTIFICATION_ID, 0);
			int defaultIconResId = context.getResources().getIdentifier("ic_launcher", "mipmap", context.getPackageName());
			// A missing activity class extra makes Class.forName throw, so the catch below logs
			// the failure and nothing is posted.
			Intent activity = new Intent(context, Class.forName(intent.getStringExtra(ACTIVITY_CLASS)));
			activity.setAction(Intent.ACTION_MAIN);
			activity.addCategory(Intent.CATEGORY_LAUNCHER);
			activity.addFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);

            Log.d("ellelin", String.format("NotificationReceiver onReceive() notification: [id: %d, ].", notificationId));

            if(intent.hasExtra(NOTIFICATION_INFO))
            {
                // Pass the notification data on to the opened activity.
                String stringExtra = intent.getStringExtra(NOTIFICATION_INFO);
                Log.d("ellelin", String.format("NotificationReceiver onReceive() notification: [stringExtra: %s, ].", stringExtra));
                activity.putExtra(NOTIFICATION_INFO, stringExtra);
            }

			// Using the notification id as the request code keeps the intents of different
			// notifications apart, and FLAG_UPDATE_CURRENT lets a later broadcast with the same id
			// replace the extras, such as NOTIFICATION_INFO.
			PendingIntent content = PendingIntent.getActivity(context, notificationId, activity, PendingIntent.FLAG_UPDATE_CURRENT);

			String title = intent.getStringExtra(NOTIFICATION_TITLE);
			String message = intent.getStringExtra(NOTIFICATION_MESSAGE);
			String smallLayoutId = intent.getStringExtra(SMALL_LAYOUT_ID_KEY);
			String bigLayoutId = intent.getStringExtra(BIG_LAYOUT_ID_KEY);
			String buttonText = intent.getStringExtra(BUTTON_TEXT_ID_KEY);
			// A missing time falls back to the current time in milliseconds, the unit that
			// scheduleLocalNotification produces by multiplying seconds by 1000.
			long time = intent.getLongExtra(NOTIFICATION_TIME, System.currentTimeMillis());

			Log.d("ellelin", String.format("NotificationReceiver onReceive() notification: [title: %s, ].", title));
			Log.d("ellelin", String.format("NotificationReceiver onReceive() notification: [message: %s, ].", message));
			Log.d("ellelin", String.format("NotificationReceiver onReceive() notification: [smallLayoutId: %s, ].", smallLayoutId));
			Log.d("ellelin", String.format("NotificationReceiver onReceive() notification: [bigLayoutId: %s, ].", bigLayoutId));
			Log.d("ellelin", String.format("NotificationReceiver onReceive() notification: [buttonText: %s. ].", buttonText));

			Notification n = AndroidNotification.create(context, notificationId, iconResId, defaultIconResId, title, message, smallLayoutId, bigLayoutId, buttonText, content, time);
			NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
			// Posting with an id that is already shown replaces that notification.
			nm.notify(notificationId, n);

			setResultCode(Activity.RESULT_OK);
		} catch (Exception ex) {
			Log.e("ellelin", "NotificationReceiver onReceive() failed, no notification posted.", ex);
		}
	}

}
