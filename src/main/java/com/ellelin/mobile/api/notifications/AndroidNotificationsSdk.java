package com.ellelin.mobile.api.notifications;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.util.Log;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;
import com.ellelin.mobile.android.ActivityLifecycleListener;
import com.ellelin.mobile.android.AndroidModules;
import com.ellelin.mobile.android.BaseActivity;
import com.ellelin.mobile.android.NativeApp;
import com.ellelin.mobile.utils.async.AsyncExecutor;
import com.ellelin.mobile.utils.async.AsyncTask;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The {@link AndroidNotificationsSdk} class provides and works with interfaces to manage
 * {@link AndroidNotification}.
 * Use to schedule and cancel local notifications.
 */
public class AndroidNotificationsSdk implements ActivityLifecycleListener {

	public static final String NOTIFICATION_CHANNEL_ID = "NOTIFICATION_CHANNEL_ID";
	public static final String NOTIFICATION_CHANNEL_NAME = "NOTIFICATION_CHANNEL";
	public static final String FIREBASE_INSTANCE_NAME = "FIREBASE_INSTANCE_NAME";
	public static final String TOKEN_ID = "TOKEN_ID";
	public static final String TOKEN_ID_INTENT_FILTER = "TOKEN_ID_INTENT_FILTER";

    /**
     * SharedPreferences key under which the broadcast ids of scheduled notifications are stored.
     */
	public static final String HANDLES_KEY = "NHK";
	/**
	 * Separator for the stored broadcast ids; onCreate splits the stored string back on it.
	 */
	public static final String SEPARATOR = ";";

	@Deprecated
	private static final String NOTIFICATIONS_REMOVED = "NOTIFICATIONS_REMOVED";
	@Deprecated
	private static final String NOTIFICATION_PREFIX = "NOTIFICATION_";

	private final BaseActivity context;
	/**
	 * Keyed by broadcast id, not by uid, so lookups by uid scan the values. Only holds what
	 * schedule() added through this instance.
	 */
	@Deprecated
	private final Map<Integer, AndroidNotification> notifications = new HashMap<Integer, AndroidNotification>();
	private final AsyncExecutor asyncExecutor;
	private final NotificationManager notificationManager;
	// Editor that is open between beginTransaction() and endTransaction().
	private SharedPreferences.Editor prefsEditor;
	// The string used to identify default notification icon.
	private final String defaultIcon;

	public AndroidNotificationsSdk(String defaultIcon) {
		// The provided context must be a BaseActivity, or this cast throws ClassCastException.
		context = (BaseActivity) AndroidModules.ContextProvider.getContext();
		context.addListener(this);
		this.defaultIcon = defaultIcon;
		asyncExecutor = new AsyncExecutor();
		notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
	}

	public void onCreate() {
		// Runs on the executor. Clears what stored preferences still list: legacy keys, shown
		// notifications, and every alarm whose broadcast id was saved under HANDLES_KEY.
		asyncExecutor.submit(new AsyncTask<Void>() {
			@Override
			public Void call() {
				// Runs under this SDK's lock, as the caller's transactions, schedule and cancel do,
				// and sets a transaction the caller has open aside, so it goes on after this one.
				synchronized (AndroidNotificationsSdk.this) {
					SharedPreferences.Editor callerEditor = prefsEditor;
					// The transaction must open first: removeAllNotificationsFromSharedPreferences
					// writes through prefsEditor without a null check.
					beginTransaction();
					removeAllNotificationsFromSharedPreferences();
					notificationManager.cancelAll();
					String value = NativeApp.getPreferences().getPreferences().getString(HANDLES_KEY, null);
					if (value != null) {
						String[] handles = value.split(SEPARATOR);
						for (int i = 0; i < handles.length; i++) {
							// Each entry is an int written by saveHandles; a non-numeric entry throws
							// NumberFormatException and ends this task before the channel is created.
							Integer handle = Integer.valueOf(handles[i]);
							AndroidNotification.cancel(context, handle);
						}
					}
					// Rewrites the stored ids from the in-memory map, so the ids cancelled above are
					// dropped; with nothing scheduled the key is removed.
					saveHandles();
					endTransaction();
					prefsEditor = callerEditor;
				}

				// Create the NotificationChannel, but only on API 26+ because
				// the NotificationChannel class is new and not in the support library
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
					int importance = NotificationManager.IMPORTANCE_DEFAULT;
					NotificationChannel channel = new NotificationChannel(NOTIFICATION_CHANNEL_ID, NOTIFICATION_CHANNEL_NAME, importance);
					// Register the channel with the system; you can't change the importance
					// or other notification behaviors after this
					notificationManager.createNotificationChannel(channel);
				}
				
				return null;
			}
		});
	}

	public void onStart() {}
	public void onResume() {}
	public void onPause() {}
	public void onStop() {}
	public void onDestroy() {}
	public boolean onActivityResult(int requestCode, int resultCode, Intent data) { return false; }

    /**
	 * Opens a SharedPreferences editor for the following changes.
	 */
	public synchronized void beginTransaction() {
		SharedPreferences prefs = NativeApp.getPreferences().getPreferences();
		// Replaces any editor already open; uncommitted changes in the replaced editor are lost.
		prefsEditor = prefs.edit();
	}

    /**
     * Cancels all active local notifications and cancel any pending notification alarms.
     */
	public void cancelAllLocalNotifications() {
		notificationManager.cancelAll();
		// Works on a copy because cancel() removes entries from the map, which would break
		// iteration over the map itself.
		List<AndroidNotification> list = new ArrayList<AndroidNotification>(notifications.values());
		while (!list.isEmpty()) {
			cancel(list.remove(list.size() - 1));
		}
	}

    /**
     * Cancels a scheduled local notification from the notification center.
     * @param uid The unique identifier of the local notification.
     * @return True if the local notification was canceled; false, otherwise.
     */
	public boolean cancelLocalNotification(int uid) {
		// Returns true only for notifications tracked in this instance's map; the system
		// notification with this id is cancelled either way.
		notificationManager.cancel(uid); // If an active notification refers to cancelling, otherwise, ignore.
		AndroidNotification notification = getNotificationByUid(uid);
		if (notification != null) {
			cancel(notification);
			return true;
		}
		return false;
	}

    /**
	 * Commits the changes of the open SharedPreferences editor and closes it.
	 */
	public synchronized void endTransaction() {
		// commit() writes synchronously. With no editor open this does nothing, and put/remove
		// calls made outside a transaction were never recorded.
		if (prefsEditor != null) {
			prefsEditor.commit();
			Log.d("ellelin", "commit to SharedPreferences.");
		}
		prefsEditor = null;
	}

	public NotificationsPermissionState getNotificationPermissionState() {
		return NotificationsPermissionState.DENIED;
	}

	public void setNotificationPermissionState(NotificationsPermissionState state) {
	}

	public void getRegistrationId(final RemoteRegistrationListener listener) {
		FirebaseInstanceId.getInstance().getInstanceId().addOnCompleteListener(new OnCompleteListener<InstanceIdResult>() {
			@Override
			public void onComplete(Task<InstanceIdResult> task) {
				// On failure the token is expected later through the TOKEN_ID_INTENT_FILTER
				// broadcast sent by FirebaseRemoteMessagingService.onNewToken.
				if (!task.isSuccessful()) {
					// Task is unsuccessful, so
					// wait for a token from BroadcastReceiver.
					Log.d("ellelin", "InstanceIdResult task is unsuccessful. Wait for a Firebase token from BroadcastReceiver.");
					BroadcastReceiver receiver = new BroadcastReceiver() {
						@Override
						public void onReceive(Context context, Intent intent) {
							// One token answers this request; the receiver goes with it.
							AndroidNotificationsSdk.this.context.unregisterReceiver(this);
							String tokenId = intent.getExtras().getString(TOKEN_ID);
							Log.d("ellelin", String.format("BroadcastReceiver onReceive() Firebase token: [tokenId: %s].", tokenId));
							if (tokenId == null || tokenId.isEmpty()) {
								listener.onFail();
							} else {
								listener.onSuccess(tokenId);
							}
						}
					};
					IntentFilter filter = new IntentFilter(TOKEN_ID_INTENT_FILTER);
					// The export flag exists from API 33; not exported, the receiver only gets
					// this app's broadcasts, which onNewToken targets with setPackage.
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
						context.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
					} else {
						context.registerReceiver(receiver, filter);
					}
					return;
				}

				// Get new Instance ID token.
				String tokenId = task.getResult().getToken();
				Log.d("ellelin", String.format("InstanceIdResult task is successful with Firebase token: [tokenId: %s].", tokenId));
				listener.onSuccess(tokenId);
			}
		});
	}

    /**
     * Register local notifications.
     * @param listener The {@link LocalRegistrationListener} listener instance.
     */
	public void registerLocalNotifications(LocalRegistrationListener listener) {
		// No registration is needed here, but the listener still has to be answered.
		listener.onSuccess();
	}

    /**
     * Adds a local notification to the notification center.
     * @param uid The unique identifier for the local notification.
     * @param time The notification time, in seconds.
     * @param title The notification title.
     * @param message The notification message.
     * @param icon The notification icon, or null to use the default icon.
     * @return The unique identifier for the local notification.
     */
	public int scheduleLocalNotification(int uid, long time, String title, String message, String icon) {
		return scheduleLocalNotification(uid, time, title, message, icon, null);
	}

    /**
     * Adds a local notification to the notification center.
     * @param uid The identifier for the local notification.
     * @param time The notification time, in seconds.
     * @param title The notification title.
     * @param message The notification message.
     * @param icon The notification icon, or null to use the default icon.
     * @param map A map representing extras, data sent with local notifications to retrieve once the
     *                  user taps on the notification.
     * @return The identifier for the local notification.
     */
	public int scheduleLocalNotification(int uid, long time, String title, String message, String icon, Map<String, String> map) {
		// Local notifications are scheduled in this SDK. Notifications then appear at the appointed time.

		AndroidNotification androidNotification = new AndroidNotification(uid, time * 1000, title, message, icon != null ? icon : defaultIcon, map);
		// The notification above holds time in milliseconds (90 seconds becomes 90000) and
		// defaultIcon when icon is null.
		schedule(androidNotification);
		// Returns the caller's uid unchanged; the map keys this notification by its broadcast id
		// instead.
		return uid;
	}

    /**
	 * Returns the scheduled time of a notification.
	 * @param uid The identifier for the notification.
     * @return The scheduled delivery time, or -1 if no notification was found.
	 */
	public long getLocalNotificationTime(int uid) {
		AndroidNotification notification = getNotificationByUid(uid);
		// The notification was constructed with time * 1000, not the seconds passed to
		// scheduleLocalNotification.
		return (notification != null) ? notification.getTime() : -1;
	}

    /**
	 * Returns the title of a notification.
     * @param uid The identifier for the notification.
     * @return The title, or null if no notification was found.
	 */
	public String getLocalNotificationTitle(int uid) {
		AndroidNotification notification = getNotificationByUid(uid);
		return (notification != null) ? notification.getTitle() : null;
	}

    /**
	 * Returns the message of a notification.
     * @param uid The identifier for the notification.
     * @return The message, or null if no notification was found.
	 */
	public String getLocalNotificationMessage(int uid) {
		AndroidNotification notification = getNotificationByUid(uid);
		return (notification != null) ? notification.getMessage() : null;
	}

	/**
	 * Returns the icon of a notification.
	 * @param uid The identifier for the notification.
	 * @return The icon, or null if no notification was found.
	 */
	public String getLocalNotificationIcon(int uid) {
		AndroidNotification notification = getNotificationByUid(uid);
		return (notification != null) ? notification.getIcon() : null;
	}

	/**
	 * Returns the identifiers of the scheduled notifications.
	 * @return An array of identifiers of the scheduled notifications, or an empty array.
	 */
	public int[] getLocalNotifications() {
		// Starts at -1 because of the pre-increment below; the array holds uids, not the
		// broadcast-id keys.
		int i = -1;
		int[] array = new int[notifications.keySet().size()];
		for (AndroidNotification notification : notifications.values()) {
			array[++i] = notification.getUid();
		}
		return array;
	}

	@Deprecated
	private void removeAllNotificationsFromSharedPreferences() {
		// Skipped once the NOTIFICATIONS_REMOVED flag has been committed, so the sweep runs once.
		if (!NativeApp.getPreferences().getPreferences().getBoolean(NOTIFICATIONS_REMOVED, false)) {
			List<String> keys = new ArrayList<String>();
			for (String key : NativeApp.getPreferences().getPreferences().getAll().keySet()) {
				// contains(), not startsWith(): a key holding NOTIFICATION_ anywhere is removed.
				if (key.contains(NOTIFICATION_PREFIX)) {
					keys.add(key);
				}
			}
			for (String key: keys)
				remove(key);

			// Dereferences prefsEditor directly, so calling this outside a transaction throws
			// NullPointerException.
			prefsEditor.putBoolean(NOTIFICATIONS_REMOVED, true);
		}
	}

	/**
	 * If two entries share a uid, whichever the HashMap yields first is returned.
	 */
	private AndroidNotification getNotificationByUid(int uid) {
		for (AndroidNotification notification : notifications.values()) {
			if (notification.getUid() == uid) {
				return notification;
			}
		}
		return null;
	}

	private synchronized void schedule(final AndroidNotification notification) {
		// Map and stored ids update on the caller's thread; the alarm is set on the executor. An
		// entry with the same broadcast id is replaced.
		int broadcastId = notification.getBroadcastId();
		notifications.put(broadcastId, notification);
		// Persists only between beginTransaction and endTransaction; otherwise put/remove drop the
		// write.
		saveHandles();
		asyncExecutor.submit(new AsyncTask<Void>() {
			@Override
			public Void call() {
				notification.schedule(context);
				return null;
			}
		});
	}

	private synchronized void cancel(final AndroidNotification notification) {
		int broadcastId = notification.getBroadcastId();
		notifications.remove(broadcastId);
		saveHandles();
		asyncExecutor.submit(new AsyncTask<Void>() {
			@Override
			public Void call() {
				notification.cancel(context);
				return null;
			}
		});
	}

	/**
	 * Puts string value into the SharedPreferences object.
	 *
	 * @param key Name of the value to save.
	 * @param value String value to save.
	 */
	private void put(String key, String value) {
		if (prefsEditor != null) {
			prefsEditor.putString(key, value);
			Log.d("ellelin", String.format("put [key: %s, value: %s] to SharedPreferences.", key, value));
		}
	}

	/**
	 * Deletes value from the SharedPreferences object.
	 *
	 * @param key Name of the value to delete.
	 */
	private void remove(String key) {
		if (prefsEditor != null) {
			prefsEditor.remove(key);
			Log.d("ellelin", String.format("remove [key: %s] from SharedPreferences.", key));
		}
	}

	/**
	 * Saves the broadcast ids of the scheduled notifications to SharedPreferences.
	 */
	private void saveHandles() {
		Set<Integer> set = notifications.keySet();
		// An empty string would split into one empty entry that Integer.valueOf rejects, so the
		// key is removed and onCreate reads null.
		if (set.isEmpty()) {
			remove(HANDLES_KEY);
		} else {
			StringBuilder builder = new StringBuilder();
			int items = set.size();
			for (Integer handle : set) {
				builder.append(handle);
				// Separator only between items: {3, 17} gives "3;17"; order follows HashMap
				// iteration.
				if (--items > 0) {
					builder.append(SEPARATOR);
				}
			}
			put(HANDLES_KEY, builder.toString());
		}
	}

}
