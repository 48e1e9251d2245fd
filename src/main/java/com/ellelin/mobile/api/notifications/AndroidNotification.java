/*
 * Holds one local notification (id, fire time, title, message, icon name and extra key-value info)
 * and schedules or cancels it through AlarmManager with a broadcast PendingIntent aimed at
 * NotificationReceiver. schedule packs the fields into intent extras, the static create builds the
 * Notification from such values, and the static cancel drops an alarm by its broadcast id.
 * getBroadcastId, derived from time and uid, is the request code used by schedule and by both
 * cancel methods, so all of them address the same alarm.
 */
package com.ellelin.mobile.api.notifications;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.util.Log;
import android.widget.RemoteViews;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Map;

import org.json.JSONObject;

public final class AndroidNotification {
  private int uid = -1;
  private long time;
  private final String icon;
  private final String title;
  private final String message;
  private final Map<String, String> userInfo;

  /**
   * FLAG_NO_CREATE yields null when no matching PendingIntent exists, in which case nothing is
   * cancelled. Intent matching ignores extras, so this bare intent finds the one that schedule
   * created with the same id.
   */
  public static void cancel(Context context, int broadcastId) {
    Intent alarmIntent = new Intent(context, NotificationReceiver.class);
    PendingIntent pendingIntent = PendingIntent.getBroadcast(context, broadcastId, alarmIntent, PendingIntent.FLAG_NO_CREATE);
    if (pendingIntent != null) {
      AlarmManager alarmManager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
      alarmManager.cancel(pendingIntent);
      Log.d("ellelin", "Notification [ " + broadcastId + " ] canceled.");
    }
  }

  public static Notification create(
          Context context,
          int broadcastId,
          int contentIconId,
          int largeIconId,
          String title,
          String message,
          String smallLayoutId,
          String bigLayoutId,
          String buttonText,
          PendingIntent contentIntent,
          long fireTime) {

    // The hour is taken in the device's default time zone. Sound and vibration are allowed only
    // from 08:00 to 21:59; for example, a fire time of 22:30 gives hour 22 and lights only.
    Calendar calendar = new GregorianCalendar();
    calendar.setTimeInMillis(fireTime);
    final int hour = calendar.get(Calendar.HOUR_OF_DAY);

    Boolean playSoundAndVibration = (hour >= 8) && (hour < 22);
    Notification.Builder mBuilder = new Notification.Builder(context)
        .setAutoCancel(true)
        .setOngoing(false)
        .setSmallIcon(contentIconId)
        .setContentTitle(title)
        .setContentText(message)
        .setDefaults(playSoundAndVibration ? Notification.DEFAULT_ALL : Notification.DEFAULT_LIGHTS)
        .setContentIntent(contentIntent);

    Log.d("ellelin", "Notification smallLayoutId: [ " + smallLayoutId + " ].");
    Log.d("ellelin", "Notification bigLayoutId: [ " + bigLayoutId + " ].");
    Log.d("ellelin", "Notification buttonText: [ " + buttonText + " ].");

    // Uses setCustomContentView on Android 7 and later and setContent before that; the small view
    // never gets button text.
    if (smallLayoutId != null && !smallLayoutId.isEmpty()) {
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
        mBuilder.setCustomContentView(
                loadCustomLayout(
                        context,
                        smallLayoutId,
                        null,
                        title,
                        message
                        )
        );
      } else {
        mBuilder.setContent(
                loadCustomLayout(
                        context,
                        smallLayoutId,
                        null,
                        title,
                        message
                )
        );
      }


    }
    // The big view is applied only on Android 7 and later, and it is the only view that receives
    // buttonText.
    if (bigLayoutId != null && !bigLayoutId.isEmpty()) {
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
        mBuilder.setCustomBigContentView(
                loadCustomLayout(
                        context,
                        bigLayoutId,
                        buttonText,
                        title,
                        message
                )
        );
      }
    }

    // On Android 8 and later the notification is posted to the channel with this fixed id.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      mBuilder.setChannelId("NOTIFICATION_CHANNEL_ID");
    }

    // A value of 0 means no large icon.
    if (largeIconId != 0) {
      mBuilder.setLargeIcon(BitmapFactory.decodeResource(context.getResources(), largeIconId));
    }

    return mBuilder.build();
  }

  /**
   * FLAG_UPDATE_CURRENT replaces the extras of an existing PendingIntent with the same request
   * code, so scheduling the same id again updates the data the alarm delivers.
   */
  private PendingIntent generatePendingIntent(Context context, Intent intent) {
    return PendingIntent.getBroadcast(context, getBroadcastId(), intent, PendingIntent.FLAG_UPDATE_CURRENT);
 }

  public AndroidNotification(int uid, long time, String title, String message, String icon, Map<String, String> userInfo) {
    this.uid = uid;
    this.time = time;
    this.icon = icon;
    this.title = title;
    this.message = message;
    this.userInfo = userInfo;
  }


  /**
   * Resolves the layout by resource name and fills the views named "title", "text" and
   * "buttonText"; a null or empty string leaves that view's text as the layout defines it.
   */
  private static RemoteViews loadCustomLayout(
          Context context,
          String layoutId,
          String buttonText,
          String titleText,
          String messageText
          ) {
    int layout = context.getResources().getIdentifier(layoutId, "layout", context.getPackageName());
    RemoteViews contentView = new RemoteViews(context.getPackageName(), layout);

    if (titleText != null && !titleText.isEmpty()) {
      contentView.setTextViewText(
              context.getResources().getIdentifier("title", "id", contentView.getPackage()),
              titleText
      );
    }

    if (messageText != null && !messageText.isEmpty()) {
      contentView.setTextViewText(
              context.getResources().getIdentifier("text", "id", contentView.getPackage()),
              messageText
      );
    }

    if (buttonText != null && !buttonText.isEmpty()) {
      contentView.setTextViewText(
              context.getResources().getIdentifier("buttonText", "id", contentView.getPackage()),
              buttonText
      );
    }

    return contentView;
  }

 /**
  * Shifts time left by 8 bits, adds uid, and keeps the low 32 bits; for example, time 1 and uid 3
  * give 259.
  */
 public int getBroadcastId() {
   return (int) ((time << 8) + uid);
 }

 public String getIcon() {
    return this.icon;
 }

 public String getMessage() {
    return this.message;
 }

 public long getTime() {
    return this.time;
 }

 public String getTitle() {
    return this.title;
 }

 public int getUid() {
    return this.uid;
 }

  /**
   * Removes the three layout keys from the caller's userInfo map so that they travel as separate
   * extras and only the rest goes out as JSON; a missing key gives a null extra. RTC_WAKEUP fires
   * at the wall-clock time in milliseconds and wakes the device.
   */
  public void schedule(Context context) {
    Intent notificationIntent = new Intent(context, NotificationReceiver.class);
    notificationIntent.putExtra("notification-id", uid);
    notificationIntent.putExtra("notification-time", time);
    notificationIntent.putExtra("notification-title", title);
    notificationIntent.putExtra("notification-message", message);
    notificationIntent.putExtra("notification-icon", icon);
    // Records the class of the given context, so the receiver can tell which class scheduled the
    // alarm.
    notificationIntent.putExtra("activity-class", context.getClass().getName());

    if (userInfo != null) {
      notificationIntent.putExtra(
              "bigLayoutId",
              userInfo.remove("bigLayoutId")
      );

      notificationIntent.putExtra(
              "smallLayoutId",
              userInfo.remove("smallLayoutId")
      );

      notificationIntent.putExtra(
              "buttonText",
              userInfo.remove("buttonText")
      );

      notificationIntent.putExtra(
              "notification-user-info",
              new JSONObject(userInfo).toString()
      );
    }

    AlarmManager alarmManager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
    alarmManager.set(AlarmManager.RTC_WAKEUP, time, generatePendingIntent(context, notificationIntent));

    Log.d("ellelin", "Notification [ " + this.toString() + " ] scheduled." + toString());
  }

  @Override
  public String toString() {
    return "{" +
            "uid=" + uid +
            ", time=" + time +
            ", icon=" + icon +
            ", title=" + title +
            ", message=" + message +
            ", date=" + new Date(time) +
            '}';
  }

  /**
   * Builds the PendingIntent with the same request code as schedule (creating one if none exists)
   * and cancels it; extras are not needed for the match.
   */
  public void cancel(Context context) {
    Intent intent = new Intent(context, NotificationReceiver.class);
    PendingIntent pendingIntent = generatePendingIntent(context, intent);
    AlarmManager alarmManager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
    alarmManager.cancel(pendingIntent);
    Log.d("ellelin", "Notification [ " + this.toString() + " ] canceled.");
  }

}
