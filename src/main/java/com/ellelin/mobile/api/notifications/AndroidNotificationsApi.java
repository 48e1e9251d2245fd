/*
 * Static facade that forwards each call to a single shared AndroidNotificationsSdk. init must run
 * before any other method, because init is what creates the sdk. Local notifications are addressed
 * by broadcast id, and scheduling turns a flat key-value string array into a map before passing it
 * on.
 */
package com.ellelin.mobile.api.notifications;

import java.util.HashMap;
import java.util.Map;

public final class AndroidNotificationsApi {
  private static AndroidNotificationsApi instance;
  private static AndroidNotificationsSdk sdk;
  
  private AndroidNotificationsApi() {
  }

  public static void beginTransaction() {
    sdk.beginTransaction();
  }
  
  public static void cancelAllLocalNotifications() {
    sdk.cancelAllLocalNotifications();
  }
  
  public static boolean cancelLocalNotification(int broadcastId) {
    return sdk.cancelLocalNotification(broadcastId);
  }
  
  public static void endTransaction() {
    sdk.endTransaction();
  }
  
  public static String getLocalNotificationIcon(int broadcastId) {
    return sdk.getLocalNotificationIcon(broadcastId);
  }
  
  public static String getLocalNotificationMessage(int broadcastId) {
    return sdk.getLocalNotificationMessage(broadcastId);
  }
  
  public static long getLocalNotificationTime(int broadcastId) {
    return sdk.getLocalNotificationTime(broadcastId);
  }
  
  public static String getLocalNotificationTitle(int broadcastId) {
    return sdk.getLocalNotificationTitle(broadcastId);
  }
  
  public static int[] getLocalNotifications() {
    return sdk.getLocalNotifications();
  }

  /**
   * The first call creates the sdk with appKey; later calls keep that sdk, ignore a new key and
   * run onCreate again.
   */
  public static void init(String appKey){
    if (instance == null) {
      instance = new AndroidNotificationsApi();
      sdk = new AndroidNotificationsSdk(appKey);
    }
    sdk.onCreate();
  }

  public static void registerLocalNotifications(LocalRegistrationListener callback) {
    sdk.registerLocalNotifications(callback);
  }
  
  public static void registerRemoteNotification(RemoteRegistrationListener callback) {
    sdk.getRegistrationId(callback);
  }

  /**
   * Keys and values alternate, so the array length must be even; for example, ["a","1","b","2"]
   * becomes {a=1, b=2}, and a repeated key keeps its last value.
   */
  public static int scheduleLocalNotification(int uid, long directFireTime, String title, String message, String icon,
                                              String[] userInfoKeysAndValues) {
    Map<String, String> userInfoMap = new HashMap<String, String>();
    if (userInfoKeysAndValues != null) {
      for (int i = 0; i < userInfoKeysAndValues.length; i += 2) {
        userInfoMap.put(userInfoKeysAndValues[i], userInfoKeysAndValues[i + 1]);
      }
    }
    return sdk.scheduleLocalNotification(uid, directFireTime, title, message, icon, userInfoMap);
  }
  
  
}
