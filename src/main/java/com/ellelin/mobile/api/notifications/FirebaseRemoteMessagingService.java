/*
 * Receives Firebase data messages, checks them against the meta-data on this service's manifest
 * entry and the signed-in user id in SharedPreferences, and posts each accepted one as a
 * notification that opens the activity named in that meta-data. onMessageReceived reads and
 * validates the payload, then passes it to scheduleNotification, which builds the PendingIntent
 * and has AndroidNotification.create build the notification. onNewToken broadcasts each new token
 * inside this app under the action and extra key that AndroidNotificationsSdk.getRegistrationId
 * waits for. The static muted flag is shared by every instance and checked before any other work.
 */
package com.ellelin.mobile.api.notifications;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

public class FirebaseRemoteMessagingService extends FirebaseMessagingService {

	private static final String TEXT_KEY = "text";
	private static final String TITLE_KEY = "title";
	private static final String USER_ID_KEY = "userId";
	private static final String SMALL_LAYOUT_ID_KEY = "smallLayoutId";
	private static final String BIG_LAYOUT_ID_KEY = "bigLayoutId";
	private static final String BUTTON_TEXT_ID_KEY = "buttonText";
	private static final String NOTIFICATION_ID_KEY = "notificationId";
	/**
	 * Meta-data keys read from this service's manifest entry: the class name of the activity to
	 * open, and the icon resource id.
	 */
	private static final String MAIN_ACTIVITY_KEY = "com.ellelin.mobile.android.MAIN_ACTIVITY";
	private static final String ICON_RESOURCE_ID_KEY = "com.ellelin.mobile.android.ICON_RESOURCE_ID";

    /**
     * A flag that specifies whether Firebase messages are muted.
     */
	private static boolean muted = false;

    /**
     * Allow you to mute this service.
     * @param mute A flag that specifies whether Firebase messages are muted (true) or allowed (false).
     */
	public static void muteReceiver(boolean mute) {
		muted = mute;
	}

	private boolean notEmpty(String value) {
		return value != null && !value.isEmpty();
	}
	private void scheduleNotification(Context context, Bundle meta, String title, String text, String smallLayoutId, String bigLayoutId, String buttonText, String messageId) throws ClassNotFoundException {
		// The hash of the notificationId string serves as both the PendingIntent request code and
		// the notification id, so a message repeating an earlier notificationId replaces that
		// notification and updates its intent instead of adding another one.
		int id = messageId.hashCode();

		Log.d("ellelin", "Notification: Creating pending intent.");
		String className = meta.getString(MAIN_ACTIVITY_KEY);
		// A missing class name or one that cannot be loaded makes Class.forName throw, and
		// onMessageReceived catches and logs the exception, so nothing is posted.
		Intent intent = new Intent(context, Class.forName(className));
		PendingIntent pendingIntent = PendingIntent.getActivity(context , id, intent, PendingIntent.FLAG_UPDATE_CURRENT);

		Log.d("ellelin", "Notification: Creating notification.");
		// Bundle.getInt returns 0 when the key is absent, and getIdentifier below also returns 0
		// when no ic_launcher mipmap exists.
		int iconResId = meta.getInt(ICON_RESOURCE_ID_KEY);
		int defaultIconResId = context.getResources().getIdentifier("ic_launcher", "mipmap", context.getPackageName());

		long now = System.currentTimeMillis();
		Notification n = AndroidNotification.create(context, id, iconResId, defaultIconResId, title, text, smallLayoutId, bigLayoutId, buttonText, pendingIntent, now);
		// Alert only once for this notification.
		n.flags |= Notification.FLAG_ONLY_ALERT_ONCE;
		// Notify.
		NotificationManager nm = (NotificationManager) context.getSystemService(NOTIFICATION_SERVICE);
		nm.notify(id, n);
		Log.d("ellelin", "Notification: NotificationService invoked.");
	}

	@Override
	public void onMessageReceived(RemoteMessage message) {
		Log.d("ellelin", "Notification: FirebaseRemoteMessagingService onMessageReceived message: " + message.getMessageId());

		// Muting returns before the meta-data lookup, so a muted service also skips the
		// configuration check.
		if (muted) {
			return;
		}

		Context c = getApplicationContext();
		ComponentName cn;
		Bundle receiverMeta = null;
		try {
			cn = new ComponentName(c, FirebaseRemoteMessagingService.class);
			// A NameNotFoundException here means this service has no manifest entry, so it is
			// rethrown unchecked and not treated as a bad message.
			receiverMeta = c.getPackageManager().getServiceInfo(cn, PackageManager.GET_META_DATA).metaData;
		} catch (PackageManager.NameNotFoundException e) {
			throw new RuntimeException("Firebase not configured!", e);
		}

		Map<String, String> data = message.getData();

		String text = data.get(TEXT_KEY);
		String title = data.get(TITLE_KEY);
		String userId = data.get(USER_ID_KEY);
		String smallLayoutId = data.get(SMALL_LAYOUT_ID_KEY);
		String bigLayoutId = data.get(BIG_LAYOUT_ID_KEY);
		String buttonText = data.get(BUTTON_TEXT_ID_KEY);
		String messageId = data.get(NOTIFICATION_ID_KEY);

		SharedPreferences sharedPref = c.getSharedPreferences(c.getPackageName(), Context.MODE_PRIVATE);
		// The app's own package-named preferences hold the signed-in user id under "USER", and the
		// read gives null when none is stored.
		String currentUserId = sharedPref.getString("USER", null);

		Log.d("ellelin", "Notification: Current userId: " + currentUserId);
		Log.d("ellelin", "Notification: Firebase userId: " + userId);
		Log.d("ellelin", "Notification: Firebase text: " + text);
		Log.d("ellelin", "Notification: Firebase title: " + title);
		Log.d("ellelin", "Notification: Firebase smallLayoutId: " + smallLayoutId);
		Log.d("ellelin", "Notification: Firebase bigLayoutId: " + bigLayoutId);
		Log.d("ellelin", "Notification: Firebase buttonText: " + buttonText);
		Log.d("ellelin", "Notification: Firebase notificationId: " + messageId);
		Log.d("ellelin", "Notification: Firebase messageId: " + message.getMessageId());
		Log.d("ellelin", "Notification: " + "receiverMeta is null: " + Boolean.toString(receiverMeta == null));
		// A message is rejected without meta-data, without a notificationId, or when it has
		// neither both a title and a text nor a small layout id. For example, title "A" with no
		// text and no layout is rejected, while title "A" with no text and smallLayoutId "x"
		// passes.
		if (receiverMeta == null || !notEmpty(messageId) ||
				( !(notEmpty(title) && notEmpty(text)) && !notEmpty(smallLayoutId)) ) {
			Log.e(FirebaseRemoteMessagingService.class.getName(), "receiverMeta is null");
		} else if (notEmpty(userId) && ( !notEmpty(currentUserId) || !notEmpty(userId) || !currentUserId.equals(userId) ) ) {
			Log.e(FirebaseRemoteMessagingService.class.getName(), "currentUserId is not equals received userId");
		} else {
			Log.d("ellelin", "Notification: Push notification validated successfully.");
			// Exceptions from building or posting are logged and dropped, so one bad message does
			// not end the callback with an error.
			try {
				scheduleNotification(c, receiverMeta, title, text, smallLayoutId, bigLayoutId, buttonText, messageId);
			} catch (Exception e) {
				Log.e(FirebaseRemoteMessagingService.class.getName(), e.toString());
			}
		}
	}

	@Override
	public void onNewToken(String tokenId) {
		Log.d("ellelin", "Notification: Firebase new token: " + tokenId);
		Intent intent = new Intent(AndroidNotificationsSdk.TOKEN_ID_INTENT_FILTER);
		intent.putExtra(AndroidNotificationsSdk.TOKEN_ID, tokenId);
		// Setting the package limits delivery to this app, which the receiver registered as not
		// exported in AndroidNotificationsSdk needs on newer Android versions.
		intent.setPackage(getApplicationContext().getPackageName());
		getApplicationContext().sendBroadcast(intent);
	}
}
