/*
 * Exercises the engine's file layer under Robolectric with Engine.Files installed as a shadow. It
 * covers three parts: Io reads bundled resources and writes save files, Utils reports storage
 * directories and free space, and ZipPackFS layers zip packs. Before each case, setUp starts the
 * app through GameStart and clears Engine, so the Engine.next() checks only look at calls made by
 * that case. The write and zip helpers build their inputs in the app's files or cache directory,
 * and the code under check then reads them back.
 */
package com.ellelin.mobile.android;

import android.os.Environment;

import com.ellelin.mobile.api.io.Io;
import com.ellelin.mobile.api.io.fs.ZipPackFS;
import com.ellelin.mobile.api.io.storages.Utils;
import com.fenvavel.atlantis.GameStart;
import com.fenvavel.atlantis.MainActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.io.FileOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * The engine's file access: Io, the storage directories and the zip packs.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Engine.Files.class)
public class FilesTest {
    /**
     * Activity returned by GameStart.start(); the cases place their files in its files, cache and
     * external directories.
     */
    private MainActivity main;

    @Before
    public void setUp() throws Exception {
        main = GameStart.start();
        // Done after start-up so the recorded calls that the assertions read through Engine.next()
        // begin with this case.
        Engine.clear();
    }

    private static void write(File file, byte[] bytes) throws Exception {
        // Creates missing parent folders, such as saves/ for the leftover lock file, because
        // FileOutputStream does not create them.
        file.getParentFile().mkdirs();
        FileOutputStream out = new FileOutputStream(file);
        out.write(bytes);
        out.close();
    }

    /**
     * The entries alternate name and content, so zip("p.zip", "a", "x", "b", "") makes entry a
     * holding x and an empty entry b. An odd count throws at entries[i + 1].
     */
    private File zip(String name, String... entries) throws Exception {
        // Reusing a name overwrites the earlier file in the cache directory, which the remount at
        // the end of the pack case relies on.
        File file = new File(main.getCacheDir(), name);
        ZipOutputStream out = new ZipOutputStream(new FileOutputStream(file));
        for (int i = 0; i < entries.length; i += 2) {
            out.putNextEntry(new ZipEntry(entries[i]));
            out.write(entries[i + 1].getBytes());
        }
        out.close();
        return file;
    }

    @Test
    public void ioReadsTheApkAndWritesFilesSafely() throws Exception {
        Io io = new Io();
        // The leading slash and res/ path read from the app package; bytes 1 to 3 of any PNG
        // header spell PNG.
        byte[] icon = io.loadApplicationResource("/res/mipmap/ic_launcher.png");
        assertEquals("PNG", new String(icon, 1, 3));
        // A missing resource comes back as an empty array, not null.
        assertEquals(0, io.loadApplicationResource("missing.png").length);

        String path = new File(main.getFilesDir(), "saves/slot").getPath();
        // A leftover .lock file sits beside the target; syncWrite must still write the data and
        // leave no lock behind.
        write(new File(path + ".lock"), "left by a crash".getBytes());
        byte[] save = "level 7".getBytes();
        io.syncWrite(path, save);
        assertArrayEquals(save, io.loadExternalResource(path));
        assertFalse(new File(path + ".lock").exists());
        io.removeFile(path);
        assertFalse(io.fileExists(path));
        // Once the file is removed, loading it gives an empty array, as a missing resource does.
        assertEquals(0, io.loadExternalResource(path).length);

        String later = new File(main.getFilesDir(), "later/slot").getPath();
        // The first two asyncWrite arguments come back in the Engine call, here as saved 3 4.
        io.asyncWrite(3, 4, later, save);
        assertEquals("saved 3 4 @gl", Engine.next());
        assertArrayEquals(save, io.loadExternalResource(later));
        // This write fails because later/slot is now a regular file and cannot hold inside.
        io.asyncWrite(3, 5, later + "/inside", save);
        assertEquals("save failed 3 5 @gl", Engine.next());
        File link = new File(main.getFilesDir(), "link");
        // A dangling link whose target gone does not exist; the write through it is expected to
        // fail rather than create the target.
        java.nio.file.Files.createSymbolicLink(link.toPath(), new File(main.getFilesDir(), "gone").toPath());
        io.asyncWrite(3, 6, link.getPath(), save);
        assertEquals("save failed 3 6 @gl", Engine.next());
    }

    @Test
    public void storageDirectoriesAvailabilityAndFreeSpace() throws Exception {
        Utils utils = new Utils();
        // Utils reports the context's files directory here, not its cache directory.
        assertEquals(main.getFilesDir().getAbsolutePath(), utils.getCacheDir());
        assertTrue(utils.isCacheDirAvailable());
        assertEquals(main.getExternalFilesDir(null).getAbsolutePath(), utils.getExternalFilesDir());
        // The storage state is switched both ways to show that availability follows it.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        assertFalse(utils.isExternalFilesDirAvailable());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        assertTrue(utils.isExternalFilesDirAvailable());
        // The arguments are block count 100, free blocks 20 and available blocks 10. The expected
        // result uses available blocks times the shadow's 4096-byte block size: 10 * 4096 = 40960.
        ShadowStatFs.registerStats(utils.getCacheDir(), 100, 20, 10);
        assertEquals(10 * 4096L, utils.getFreeSpace(utils.getCacheDir()));
        // Under Robolectric there is no SD card directory, so it is null and unavailable.
        assertNull(utils.getSDCardDir());
        assertFalse(utils.isSDCardDirAvailable());
    }

    @Test
    public void zipPacksMountInPriorityOrderAndUnmount() throws Exception {
        File base = zip("base.zip", "data/a.txt", "base a", "data/b.txt", "base b", "empty", "");
        File patch = zip("patch.zip", "data/b.txt", "patch b");
        File broken = new File(main.getCacheDir(), "broken.zip");
        write(broken, "not a zip".getBytes());

        ZipPackFS fs = new ZipPackFS();
        // mount returns 0 for a file that is not a zip and 1 on success.
        assertEquals(0, fs.mount(broken.getPath(), "/", 1));
        assertEquals(1, fs.mount(base.getPath(), "/", 1));
        // Priority 0 ranks patch ahead of base at priority 1, so data/b.txt comes from patch while
        // data/a.txt still comes from base.
        assertEquals(1, fs.mount(patch.getPath(), "/", 0));
        assertEquals("patch b", new String(fs.readFileBytes("data/b.txt")));
        assertEquals("base a", new String(fs.readFileBytes("data/a.txt")));
        // A leading slash finds the same entry as the plain name.
        assertEquals("base a", new String(fs.readFileBytes("/data/a.txt")));
        assertEquals(0, fs.readFileBytes("empty").length);
        assertTrue(fs.fileExists("data/b.txt"));
        assertFalse(fs.fileExists("data/c.txt"));

        // Unmounting patch uncovers base's b.txt again.
        assertEquals(1, fs.unmount(patch.getPath()));
        assertEquals("base b", new String(fs.readFileBytes("data/b.txt")));
        assertEquals(1, fs.unmount(base.getPath()));
        assertFalse(fs.fileExists("data/b.txt"));
        // With nothing mounted, readFileBytes returns null, unlike the empty array it gives for
        // the empty entry.
        assertNull(fs.readFileBytes("data/b.txt"));
        // Unmounting a pack that is no longer mounted returns 0.
        assertEquals(0, fs.unmount(base.getPath()));

        assertEquals(1, fs.mount(base.getPath(), "/", 1));
        // base.zip is rebuilt holding only new a, and mounting the same path again must serve the
        // new contents rather than the first mount's.
        base.delete();
        zip("base.zip", "data/a.txt", "new a");
        assertEquals(1, fs.mount(base.getPath(), "/", 0));
        assertEquals("new a", new String(fs.readFileBytes("data/a.txt")));
    }
}
