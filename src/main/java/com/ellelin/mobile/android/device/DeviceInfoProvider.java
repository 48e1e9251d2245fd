/*
 * Collects facts about the app build, hardware, display and runtime state into one string map for
 * callers. systemInfo fills the fixed entries only on its first call and keeps them in the info
 * field. On every call it then rewrites the changing entries such as battery, memory, locale and
 * uptime in that same map. getInfo flattens the map into a key/value array and getInfoByKey reads
 * a single entry, so both trigger that refresh. An Activity is needed because the application,
 * window manager, receiver registration and system services all come from it.
 */
package com.ellelin.mobile.android.device;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Debug;
import android.os.SystemClock;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;

import com.ellelin.mobile.android.NativeApp;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class DeviceInfoProvider {
    /**
     * Activity used for system services, the sticky battery broadcast, the package manager and the
     * default display.
     */
    private final Activity context;
    /**
     * Stays null until the first systemInfo call, then holds the one map that every later call
     * updates and returns.
     */
    private Map<String, String> info;

    public DeviceInfoProvider(Activity context) {
        this.context = context;
    }

    /**
     * Registering a null receiver installs nothing but returns the last sticky
     * ACTION_BATTERY_CHANGED broadcast, which carries the current battery status.
     */
    private Intent getBatteryIntent() {
        final IntentFilter batteryFilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
        return context.registerReceiver(null, batteryFilter);
    }

    private float getBatteryLevel() {
        Intent intent = getBatteryIntent();

        int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
        int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
        // Converts level over scale to a percentage, e.g. level 45 with scale 50 gives 45 / 50.0 *
        // 100 = 90.0.
        return level / (float) scale * 100;
    }

    private String getCPUAbi() {
        // SUPPORTED_ABIS lists ABIs in order of preference, so element 0 is the primary one.
        // Before API 21 only CPU_ABI exists.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ? Build.SUPPORTED_ABIS[0] : Build.CPU_ABI;
    }

    private ActivityManager.MemoryInfo getMemoryInfo() {
        ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
        // If the service is unavailable the MemoryInfo keeps its default zero fields, so ram.total
        // and ram.available then read "0".
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        if (activityManager != null) {
            activityManager.getMemoryInfo(mi);
        }
        return mi;
    }

    /**
     * Returns null when the package manager can't find the app's own package, and systemInfo then
     * leaves out both version keys.
     */
    private PackageInfo getPackageInfo() {
        final Application app = context.getApplication();
        final String packageName = app.getPackageName();
        try {
            return app.getPackageManager().getPackageInfo(packageName, 0);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    @SuppressLint("HardwareIds")
    private String getSimCountryISO() {
        TelephonyManager telephonyManager = (TelephonyManager)
                context.getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager != null) {
            // A null result from a missing service makes putSafe skip the device.sim.country.iso
            // key.
            return telephonyManager.getSimCountryIso();
        } else {
            return null;
        }
    }

    private boolean isCharging() {
        Intent intent = getBatteryIntent();

        int plugged = intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1);
        // EXTRA_PLUGGED is 0 on battery and positive for a power source such as AC, USB or
        // wireless. The -1 default for a missing extra also counts as not charging.
        return plugged > 0;
    }

    private boolean isHeadsetOn() {
        AudioManager audioManager = ((AudioManager) context.getSystemService(Context.AUDIO_SERVICE));

        if (audioManager == null) {
            return false;
        }

        // Without MODIFY_AUDIO_SETTINGS the method reports false and does not query any audio
        // routes.
        int permissionCheck = context.checkCallingOrSelfPermission(Manifest.permission.MODIFY_AUDIO_SETTINGS);
        if (PackageManager.PERMISSION_GRANTED != permissionCheck)
            return false;
        // Before API 23 it relies on AudioManager's flag methods. From API 23 it scans the output
        // devices and returns true at the first wired or Bluetooth headset type.
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.M) {
            return audioManager.isWiredHeadsetOn() || audioManager.isBluetoothScoOn() || audioManager.isBluetoothA2dpOn();
        } else {
            for (AudioDeviceInfo deviceInfo : audioManager.getDevices(AudioManager.GET_DEVICES_OUTPUTS)) {
                if (deviceInfo.getType() == AudioDeviceInfo.TYPE_WIRED_HEADSET
                        || deviceInfo.getType() == AudioDeviceInfo.TYPE_WIRED_HEADPHONES
                        || deviceInfo.getType() == AudioDeviceInfo.TYPE_BLUETOOTH_A2DP
                        || deviceInfo.getType() == AudioDeviceInfo.TYPE_BLUETOOTH_SCO) {
                    return true;
                }
            }
            return false;
        }
    }

    /**
     * Null values are skipped, so the map never holds null. Because nothing is removed, a key
     * written earlier keeps its old value when a later call yields null.
     */
    private void putSafe(Map<String, String> map, String key, String value) {
        if (value != null) {
            map.put(key, value);
        }
    }

    /**
     * Builds the fixed entries once and refreshes the changing ones on every call. It returns the
     * same map instance each time.
     */
    private Map<String, String> systemInfo() {
        if (info == null) {
            PackageInfo packageInfo = getPackageInfo();

            DisplayMetrics displayMetrics = new DisplayMetrics();
            // Display metrics are read once, so the screen entries keep the size and density
            // measured on the first call.
            context.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);

            info = new HashMap<>();

            if (packageInfo != null) {
                putSafe(info, "android.version.name", packageInfo.versionName);
                putSafe(info, "android.version.code", String.valueOf(packageInfo.versionCode));
            }

            putSafe(info, "build.name", "atlantis-1.2.3-2020-07-13-66982.android.etc2.release-default");
            putSafe(info, "android.board", Build.BOARD);
            putSafe(info, "android.device", Build.DEVICE);
            putSafe(info, "android.product", Build.PRODUCT);
            putSafe(info, "android.tags", Build.TAGS);
            putSafe(info, "device.brand", Build.BRAND);
            putSafe(info, "device.model", Build.MODEL);
            putSafe(info, "device.manufacturer", Build.MANUFACTURER);
            putSafe(info, "device.id", NativeApp.getDeviceId());
            putSafe(info, "device.cpu.abi", getCPUAbi());
            putSafe(info, "ram.total", String.valueOf(getMemoryInfo().totalMem));
            // Joins release and incremental build into one value, e.g. release "11" with
            // incremental "abc" gives "11, Inc: 'abc'".
            putSafe(info, "android.build.release", Build.VERSION.RELEASE + ", Inc: '" + Build.VERSION.INCREMENTAL + "'");
            putSafe(info, "android.build.display", Build.DISPLAY);
            putSafe(info, "android.build.fingerprint", Build.FINGERPRINT);
            putSafe(info, "android.build.id", Build.ID);
            putSafe(info, "android.build.time", String.valueOf(Build.TIME));
            putSafe(info, "android.build.type", String.valueOf(Build.TYPE));
            putSafe(info, "android.sdk.int", String.valueOf(Build.VERSION.SDK_INT));
            putSafe(info, "system.version", Build.VERSION.RELEASE);
            putSafe(info, "system.name", "Android");
            putSafe(info, "system.process.id", String.valueOf(android.os.Process.myPid()));
            putSafe(info, "android.screen.density", String.valueOf(displayMetrics.density));
            putSafe(info, "android.screen.density.dpi", String.valueOf(displayMetrics.densityDpi));
            putSafe(info, "android.screen.density.scaled", String.valueOf(displayMetrics.scaledDensity));
            putSafe(info, "android.screen.density.xdpi", String.valueOf(displayMetrics.xdpi));
            putSafe(info, "android.screen.density.ydpi", String.valueOf(displayMetrics.ydpi));
            // These three are DisplayMetrics constants, identical on every device, and not
            // measured from the display.
            putSafe(info, "android.screen.density.default", String.valueOf(DisplayMetrics.DENSITY_DEFAULT));
            putSafe(info, "android.screen.density.low", String.valueOf(DisplayMetrics.DENSITY_LOW));
            putSafe(info, "android.screen.density.high", String.valueOf(DisplayMetrics.DENSITY_HIGH));

            putSafe(info, "screen.width", String.valueOf(displayMetrics.widthPixels));
            putSafe(info, "screen.height", String.valueOf(displayMetrics.heightPixels));
        }

        // Everything from here down is recomputed and overwritten on each call.
        putSafe(info, "device.sim.country.iso", getSimCountryISO());
        putSafe(info, "system.uptime", String.valueOf(SystemClock.uptimeMillis()));
        putSafe(info, "device.locale", NativeApp.getLocale());
        putSafe(info, "device.locale.country", Locale.getDefault().getCountry());
        putSafe(info, "device.timezone", NativeApp.getTimeZone());
        putSafe(info, "device.timezone.raw.offset", String.valueOf(NativeApp.getTimeZoneRawOffset()));
        putSafe(info, "device.lang", NativeApp.getDefaultLanguage());
        // Stored as the float's string form, e.g. "90.0".
        putSafe(info, "device.battery.level", String.valueOf(getBatteryLevel()));
        putSafe(info, "device.debugger.connected", String.valueOf(Debug.isDebuggerConnected()));
        putSafe(info, "device.headphones.attached", String.valueOf(isHeadsetOn()));
        putSafe(info, "ram.available", String.valueOf(getMemoryInfo().availMem));
        putSafe(info, "device.charging", String.valueOf(isCharging()));
        return info;
    }

    /**
     * Flattens the map into [key1, value1, key2, value2, ...], so the array is twice as long as
     * the entry count. Pair order follows HashMap iteration and is unspecified.
     */
    public String[] getInfo() {
        Map<String, String> info = systemInfo();

        List<String> result = new ArrayList<>(info.size());
        for (Map.Entry<String, String> entry : info.entrySet()) {
            result.add(entry.getKey());
            result.add(entry.getValue());
        }

        return result.toArray(new String[0]);
    }

    /**
     * Runs the full refresh, including battery and audio queries, on every lookup. It returns null
     * for a key that isn't present.
     */
    public String getInfoByKey(String key) {
        return systemInfo().get(key);
    }
}
