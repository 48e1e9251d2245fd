/*
 * Mounts zip archives as one read-only layered file system. Each mounted archive is keyed by its
 * own path in packsMap, whose insertion order is the search order, and mountMap holds the
 * mount-point prefix for that key. fileExists scans the archives in that order and remembers up to
 * 30 found paths in existCache, which mount and unmount both clear. readFileBytes first checks
 * existence, then takes the first archive whose mount prefix starts the path and that holds the
 * rest of it, and copies the entry into a byte array. An archive must be mounted before reads can
 * find it, and unmount closes it.
 */
package com.ellelin.mobile.api.io.fs;

import com.ellelin.mobile.utils.StreamUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.Queue;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class ZipPackFS {

  /**
   * Codes that mount compares against its int argument: only 1 appends the archive to the end of
   * the search order, and every other value prepends it.
   */
  private enum PathPriority {
    APPEND(1),
    PREPEND(0);

    private final int value;

    PathPriority(int val) {
      value = val;
    }
  }

  /**
   * Not final because prependPacksMap swaps in a new map; LinkedHashMap keeps the search order.
   */
  private Map<String, ZipFile> packsMap = new LinkedHashMap<String, ZipFile>();
  private final Map<String, String> mountMap = new HashMap<String, String>();
  /**
   * Holds only paths that were found, so a miss rescans every archive on each call; with a limit
   * of 30, the 31st add drops the oldest path.
   */
  private final Queue<String> existCache = new LimitedQueue<String>(30);

  private void appendPacksMap(String path, ZipFile zipFile) {
    this.packsMap.put(path, zipFile);
  }

  private static File zipFile(String path) {
    return new File(path);
  }

  private byte[] entryToBytes(ZipFile file, ZipEntry entry) {
    InputStream is = null;
    ByteArrayOutputStream bs;
    byte[] result = null;
    try {
      is = file.getInputStream(entry);
      bs = new ByteArrayOutputStream();
      // Sized from the entry's declared uncompressed size, clamped to Integer.MAX_VALUE, so a
      // single read call can take the whole entry.
      byte[] buffer = new byte[entry.getSize() > Integer.MAX_VALUE ? Integer.MAX_VALUE : (int)entry.getSize()];
      int bytesRead;
      // An empty entry gets an empty buffer, which reads 0 bytes forever, so 0 ends the loop too.
      while ((bytesRead = is.read(buffer)) > 0) {
        bs.write(buffer, 0, bytesRead);
      }
      is.close();
      bs.flush();
      result = bs.toByteArray();
      bs.close();
    } catch (IOException e) {
      StreamUtils.close(is);
    }
    return result;
  }

  /**
   * Any exception thrown by getEntry counts as not present, as does a null archive.
   */
  private static boolean exist(ZipFile zipFile, String filePath) {
    if (zipFile == null) {
      return false;
    }

    try {
      return zipFile.getEntry(filePath) != null;
    } catch (Exception e) {
    }
    return false;
  }

  private boolean exist(String path, String filePath) {
    if (this.packsMap.containsKey(path)) {
      return exist(this.packsMap.get(path), filePath);
    }
    return false;
  }

  /**
   * Every key in packsMap has a mount point, because mount fills mountMap before packsMap.
   * Example: with mount point "/" the path "a.txt" becomes "/a.txt", matches the prefix, and the
   * entry "a.txt" is looked up.
   */
  private ZipFile getZipFilePack(String path) {
    if (!path.startsWith("/")) {
        path = "/" + path;
    }
    for (Map.Entry<String, ZipFile> entry : this.packsMap.entrySet()) {
      String mpoint = this.mountMap.get(entry.getKey());
      ZipFile zip = entry.getValue();
      if (path.startsWith(mpoint)) {
        if (exist(zip, path.substring(mpoint.length()))) {
          return zip;
        }
      }
    }
    return null;
  }

  /**
   * Looks the path up directly as an entry name in each archive and ignores mount points; only the
   * first hit is cached.
   */
  public boolean fileExists(String path) {
    if (existCache.contains(path)) {
        return true;
    }
    for(String p : this.packsMap.keySet()) {
      if (exist(p, path)) {
        existCache.add(path);
        return true;
      }
    }
    return false;
  }

  // Reads every entry of the archive to make sure it is not corrupted.
  private boolean isValid(String zipPath) {
    ZipFile zipFile = null;
    try {
        zipFile = new ZipFile(zipFile(zipPath));

        Enumeration<? extends ZipEntry> entries = zipFile.entries();
        while( entries.hasMoreElements() ) {
          ZipEntry entry = entries.nextElement();
          if (!testRead(zipFile, entry)) {
            return false;
          }
        }
    } catch (IOException ignore) {
        // Any IOException while opening or enumerating marks the archive invalid; the probe copy
        // is closed in finally, and mount opens its own copy afterwards.
        return false;
    } finally {
      if (zipFile != null) {
        try {
          zipFile.close();
        } catch (IOException ignore) {
        }
      }
    }
    return true;
  }

  /**
   * Drains the entry to end of stream in 1 KB chunks, so read and decompression errors surface as
   * IOException and give false.
   */
  private boolean testRead(ZipFile zipFile, ZipEntry entry) {
    InputStream stream = null;
    try {
      stream = zipFile.getInputStream(entry);

      byte[] buffer = new byte[1024];
      while( (stream.read(buffer)) > -1 ) { }
      stream.close();
    } catch (IOException ignore) {
      return false;
    } finally {
      if (stream != null) {
        try {
          stream.close();
        } catch (IOException ignore) { }
      }
    }
    return true;
  }

  /**
   * Returns 0 without side effects if validation fails, otherwise 1. Unmounting first closes any
   * earlier copy of the same archive and lets the new one take the position chosen by
   * pathPriority.
   */
  public int mount(String zipPath, String zipMount, int pathPriority) throws IOException {
    boolean validZip = isValid(zipPath);
    if (!validZip) {
      return 0;
    }
    unmount(zipPath);
    this.mountMap.put(zipPath, zipMount);
    ZipFile zip = new ZipFile(zipFile(zipPath), ZipFile.OPEN_READ);

    if (PathPriority.APPEND.value == pathPriority) {
      appendPacksMap(zipPath, zip);
    } else {
      prependPacksMap(zipPath, zip);
    }
    existCache.clear();
    return 1;
  }

  /**
   * Puts the new archive first and then the existing ones in their old order.
   */
  private void prependPacksMap(String path, ZipFile zipFile) {
    Map<String, ZipFile> newMap = new LinkedHashMap<String, ZipFile>();
    newMap.put(path, zipFile);
    newMap.putAll(this.packsMap);
    this.packsMap = newMap;
  }

  /**
   * Existence is checked with the leading slash removed, archive choice uses the path with its
   * mount prefix, and the entry is fetched by the slash-less name. Null means not found or not
   * readable.
   */
  public byte[] readFileBytes(String path) {
    String lessSlash = path.startsWith("/") ? path.substring(1) : path;
    if(!fileExists(lessSlash)) {
       return null;
    }
    ZipFile zip = getZipFilePack(path);
    ZipEntry ze = null;
    if (zip != null) {
      try {
        ze = zip.getEntry(lessSlash);
      } catch (Exception ign) {
      }
    }
    byte[] result = null;
    if (ze != null) {
      result = entryToBytes(zip, ze);
    }
    return result;
  }

  /**
   * Returns 1 after closing a mounted archive, otherwise 0; the cache is cleared because some
   * cached paths may have existed only in this archive.
   */
  public int unmount(String path) throws IOException {
    if (this.packsMap.containsKey(path)) {
        this.mountMap.remove(path);
        ZipFile zip = this.packsMap.remove(path);
        zip.close();
        existCache.clear();
        return 1;
    }
    return 0;
  }

  /**
   * Its add evicts from the head once size passes limit, so it keeps the newest limit elements;
   * contains is a linear scan.
   */
  private static class LimitedQueue<E> extends LinkedList<E> {
    private int limit;

    public LimitedQueue(int limit) {
        this.limit = limit;
    }

    @Override
    public boolean add(E o) {
        boolean added = super.add(o);
        while (added && size() > limit) {
           super.remove();
        }
        return added;
    }
  }
}
