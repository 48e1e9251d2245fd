/*
 * Decides whether the device has a required amount of free storage and reports the answer through
 * onSpaceAvailable or onSpaceLow. When the app is installed on external storage, it first requests
 * WRITE_EXTERNAL_STORAGE through the Permissions library. It then checks that a removable volume
 * is mounted and measures that volume's free space, reporting a refusal as low space. Otherwise it
 * measures the volume that holds the APK. In that second case the callback runs before
 * ensureFreeSpace returns; in the first it runs after the permission flow.
 */
package com.fenvavel.atlantis;

import android.Manifest;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.os.StatFs;

import com.nabinbhandari.android.permissions.PermissionHandler;
import com.nabinbhandari.android.permissions.Permissions;
import com.ellelin.mobile.R;

import java.io.File;
import java.util.ArrayList;

public class StorageChecker {
    /**
     * Also used internally to carry the permission result: onSpaceAvailable for a grant,
     * onSpaceLow for a refusal.
     */
    public interface StorageCallback {
        void onSpaceAvailable();
        void onSpaceLow();
    }

    private final Context context;

    StorageChecker(Context context) {
        this.context = context;
    }

    /**
     * A null path from findRemovableStoragePath makes new File throw; the exception is swallowed
     * and the result is false. On Lollipop and later the directory must also be removable. The
     * mounted test reads the primary external storage state, not the state of that directory.
     */
    private boolean isSdCardMounted() {
        String removableStorageDir = findRemovableStoragePath();
        File file = null;
        try {
            file = new File(removableStorageDir);
        } catch (Exception e) {
        }
        if (file != null) {
            String state = Environment.getExternalStorageState();
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
                if (!Environment.isExternalStorageRemovable(file)) {
                    return false;
                }
            }
            return Environment.MEDIA_MOUNTED.equals(state);
        }
        return false;
    }

    /**
     * True when the package's FLAG_EXTERNAL_STORAGE bit is set, meaning it is installed on
     * external storage; a package that cannot be found counts as not.
     */
    private boolean isInstalledOnSdCard() {
        boolean result = false;
        PackageManager manager = context.getPackageManager();
        PackageInfo info;
        try {
            info = manager.getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
        ApplicationInfo appInfo = info.applicationInfo;
        if ((appInfo.flags & ApplicationInfo.FLAG_EXTERNAL_STORAGE) == ApplicationInfo.FLAG_EXTERNAL_STORAGE) {
            result = true;
        }
        return result;
    }

    public void ensureFreeSpace(final long requiredSpaceBytes, final StorageCallback callback) {
        if (isInstalledOnSdCard()) {
            requestStoragePermission(new StorageCallback() {
                @Override
                public void onSpaceAvailable() {
                    // A card that is not mounted is reported as low space.
                    if (!isSdCardMounted()) {
                        callback.onSpaceLow();
                        return;
                    }
                    String removableStorageDir = findRemovableStoragePath();
                    if (hasEnoughSpace(removableStorageDir, requiredSpaceBytes)) {
                        callback.onSpaceAvailable();
                    } else {
                        callback.onSpaceLow();
                    }
                }

                @Override
                public void onSpaceLow() {
                    // A denial is reported to the caller as low space.
                    callback.onSpaceLow();
                }
            });
        } else {
            final String apkPath;
            try {
                final ApplicationInfo ai = context.getPackageManager().getApplicationInfo(context.getPackageName(), 0);
                apkPath = ai.sourceDir;
            } catch (Throwable t) {
                // If the APK location cannot be read, the check reports low space.
                callback.onSpaceLow();
                return;
            }
            if (hasEnoughSpace(apkPath, requiredSpaceBytes)) {
                callback.onSpaceAvailable();
            } else {
                callback.onSpaceLow();
            }
        }
    }

    /**
     * Equal counts as enough: exactly 104,857,600 free bytes pass a 100 MiB requirement.
     */
    private boolean hasEnoughSpace(String dir, long requiredSpaceBytes) {
        long free = getAvailableBytes(dir);
        return free >= requiredSpaceBytes;
    }

    private String findRemovableStoragePath() {
        File[] externalStorages = context.getExternalFilesDirs(null);
        if (externalStorages.length == 0) {
            return null;
        }
        File removableStorage = null;
        // On Lollipop and later, the first non-emulated, removable entry is chosen; before that
        // the last entry is taken, so [internal, card] yields the card.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            for (File f : externalStorages) {
                // getExternalFilesDirs can return null entries for volumes that are not available,
                // hence the null check.
                if (f != null && !Environment.isExternalStorageEmulated(f) && Environment.isExternalStorageRemovable(f)) {
                    removableStorage = f;
                    break;
                }
            }
        } else {
            removableStorage = externalStorages[externalStorages.length - 1];
        }
        if (removableStorage != null) {
            return removableStorage.getAbsolutePath();
        }
        return null;
    }

    @SuppressWarnings("deprecation")
    private long getAvailableBytes(String path) {
        // Starts at Long.MAX_VALUE, so when StatFs fails on the path, for example a null or
        // missing one, the volume counts as having enough space.
        long available = Long.MAX_VALUE;
        try {
            StatFs stat = new StatFs(path);
            stat.restat(path);
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR2) {
                available = stat.getBlockSizeLong() * stat.getAvailableBlocksLong();
            } else {
                // The older getters return int, so the cast before multiplying keeps the product
                // from overflowing: 4096 × 1,000,000 = 4,096,000,000 exceeds Integer.MAX_VALUE.
                available = (long) stat.getBlockSize() * stat.getAvailableBlocks();
            }
        } catch (Exception e) {
        }
        return available;
    }

    /**
     * Every outcome other than a grant, including blocked and just-blocked permissions, is passed
     * on as onSpaceLow through onDenied.
     */
    private void requestStoragePermission(final StorageCallback callback) {
        Permissions.Options options = new Permissions.Options();
        options.setCreateNewTask(true);
        options.setRationaleDialogTitle(context.getString(R.string.game_permission_title));
        Permissions.check(
                this.context,
                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                R.string.game_permission_sdcard_access_required,
                options,
                new PermissionHandler() {
                    @Override
                    public void onGranted() {
                        callback.onSpaceAvailable();
                    }

                    @Override
                    public void onDenied(Context context, ArrayList<String> deniedPermissions) {
                        callback.onSpaceLow();
                    }

                    @Override
                    public boolean onBlocked(Context context, ArrayList<String> blockedPermissions) {
                        onDenied(context, blockedPermissions);
                        return false;
                    }

                    @Override
                    public void onJustBlocked(Context context, ArrayList<String> justBlockedList, ArrayList<String> deniedPermissions) {
                        onDenied(context, deniedPermissions);
                    }
                }
        );
    }
}
