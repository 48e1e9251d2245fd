/*
 * Finds and probes the app's storage locations through the application Context taken from
 * AndroidModules.ContextProvider. The getters return absolute paths for the internal files
 * directory, the primary external files directory, and a package-named folder on removable
 * storage. Each is...Available method pairs one of these paths with a write probe in testFile,
 * which creates, fills and deletes a ".touch" file. getFreeSpace reports the bytes available at
 * any path through StatFs.
 */
package com.ellelin.mobile.api.io.storages;

import android.content.Context;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.util.Log;

import com.ellelin.mobile.android.AndroidModules;
import com.ellelin.mobile.utils.StreamUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;

public class Utils {
  private static Context context() { return AndroidModules.ContextProvider.getContext(); }

  /**
   * True only when ".touch" did not exist before, was newly created, and 1 KB was written to it
   * without an IOException; the file is deleted in every case, and a null or empty path gives
   * false.
   */
  private boolean testFile(String path) {
    boolean result = false;
    if (path != null && !"".equals(path)) {
      File testFile = null;
      FileOutputStream outputStream = null;
      try {
        testFile = new File(path, ".touch");
        result = testFile.createNewFile();
        outputStream = new FileOutputStream(testFile);
        byte[] testBuffer = new byte[1024];
        // Fills the buffer with 0xFF bytes so that the probe writes real data and does not only
        // create the file.
        Arrays.fill(testBuffer, (byte)255);
        outputStream.write(testBuffer);
        outputStream.flush();
        outputStream.close();

      } catch (IOException ign) {
        result = false;
      }
      finally {
        StreamUtils.close(outputStream);
        try {
          if (testFile != null) {
            testFile.delete();
          }
        } catch (Exception ign) {
        }
      }
    }
    return result;
  }

  /**
   * Returns the app's internal files directory from Context.getFilesDir.
   */
  public String getCacheDir() {
    return context().getFilesDir().getAbsolutePath();
  }

  public String getExternalFilesDir() {
    Log.i("ellelin", "Ask external files dir");

    if (context() == null) {
        Log.i("ellelin", "Context is null");
    }

    final String extState = Environment.getExternalStorageState();
    Log.i("ellelin", "External storage state: " + extState);

    // Null when the shared external storage is not currently available to the app.
    File extDir = context().getExternalFilesDir(null);
    if (extDir == null) {
      Log.i("ellelin", "External files dir is null");
    }

    String path = extDir != null? extDir.getAbsolutePath() : null;

    if (path != null) {
      Log.i("ellelin", "External files path: " + path);
    } else {
      Log.i("ellelin", "External files path is NULL");
    }
    return path;
  }

  /**
   * Available bytes are available blocks times block size; for example, 1000 blocks of 4096 bytes
   * give 4,096,000. API 18 and later use the long getters.
   */
  public long getFreeSpace(String path) {
    long freeSpace = 0L;
    StatFs statFs = new StatFs(path);
    long blockCount;
    long blockSize;
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
      blockCount = statFs.getAvailableBlocksLong();
      blockSize = statFs.getBlockSizeLong();
      freeSpace = blockSize * blockCount;
    } else {
      blockCount = statFs.getAvailableBlocks();
      blockSize = statFs.getBlockSize();
      freeSpace = blockSize * blockCount;
    }
    return freeSpace;
  }

  /**
   * On Lollipop and later this picks the first directory that is not emulated and is removable;
   * earlier versions take the last entry returned by getExternalFilesDirs. The result of mkdirs is
   * not checked, so the path comes back null only when an exception is thrown.
   */
  public String getSDCardDir() {
    File[] externalStorages = context().getExternalFilesDirs(null);
    if (externalStorages.length == 0) {
      return null;
    }

    File extStorage = null;
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
      for(File file : externalStorages) {
        if (file != null && !Environment.isExternalStorageEmulated(file) && Environment.isExternalStorageRemovable(file)) {
          extStorage = file;
          break;
        }
      }
    } else {
      extStorage = externalStorages[externalStorages.length - 1];
    }

    if (extStorage == null) {
      return null;
    }

    File result = new File(extStorage.getAbsolutePath(), context().getPackageName());
    boolean available = false;
    try {
      if (!result.exists()) {
        result.mkdirs();
      }
      available = true;
    } catch (Exception ign) {
      available = false;
    }

    String resultPath = null;
    if (available) {
      resultPath = result.getAbsolutePath();
    }
    return resultPath;
  }

  public boolean isCacheDirAvailable() {
    return testFile(getCacheDir());
  }

  public boolean isExternalFilesDirAvailable() {
    return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()) && testFile(getExternalFilesDir());
  }

  /**
   * A null path makes new File throw, leaving external null and the result false. A directory that
   * is not removable is rejected on Lollipop and later, and the rest needs the primary storage
   * state to be MEDIA_MOUNTED and a passing write probe.
   */
  public boolean isSDCardDirAvailable() {
    String path = getSDCardDir();
    File external = null;
    try {
      external = new File(path);
    } catch (Exception ign) {
    }

    boolean result = false;
    if (external != null) {
      String state = Environment.getExternalStorageState();

      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && !Environment.isExternalStorageRemovable(external)) {
         return false;
      }

      result = Environment.MEDIA_MOUNTED.equals(state) && testFile(path);
    }
    return result;
  }
}
