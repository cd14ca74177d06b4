/*
 * Runs SyncService's work once on the test thread, then checks which backdated files in the cache
 * and "recents" directories remain, which version is recorded and what APK file sits on disk.
 */
package com.nhn.shwestream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

/**
 * Background sync: old files are pruned and a newer APK is downloaded from the stub server.
 */
@RunWith(RobolectricTestRunner.class)
public class SyncServiceTest {
    private final App app = App.getApplication();

    /**
     * Creates the directory and an empty file, then backdates it by daysOld days; 24L makes the
     * product long, e.g. 3 days gives 259200000 ms.
     */
    private File file(File dir, String name, int daysOld) {
        dir.mkdirs();
        File file = new File(dir, name);
        FileUtils.touchFile(file);
        file.setLastModified(System.currentTimeMillis() - daysOld * 24L * 60 * 60 * 1000);
        return file;
    }

    private void sync() {
        // Calling onHandleIntent directly runs the sync synchronously, so the assertions see its
        // results at once.
        Robolectric.buildService(SyncService.class).create().get().onHandleIntent(new Intent());
    }

    @Test
    public void prunesOldFilesAndDownloadsTheNewerApk() {
        // Ages of timeoutDays plus or minus one straddle the pruning cutoff; the "sub" directory
        // checks that pruning reaches nested files.
        File oldCache = file(app.getCacheDir(), "old", App.timeoutDays + 1);
        File newCache = file(app.getCacheDir(), "new", 1);
        File oldRecent = file(new File(app.makeFileDirectory("recents"), "sub"), "old", App.timeoutDays + 1);
        File newRecent = file(app.makeFileDirectory("recents"), "new", App.timeoutDays - 1);

        sync();

        assertFalse(oldCache.exists());
        assertFalse(oldRecent.exists());
        assertTrue(newCache.exists());
        assertTrue(newRecent.exists());
        assertEquals(2, app.getDownloadedVersion());
        assertEquals("placeholder APK, version 2", FileUtils.readFile(app.makeDownloadApkFile()));
    }

    @Test
    public void downloadsNothingWhenTheServerHasNoNewerVersion() {
        // Records version 2 as already downloaded, the same version the first test receives, so
        // nothing is fetched.
        FileUtils.writeFile(app.makeVersionFile(), "2");

        sync();

        assertFalse(app.makeDownloadApkFile().exists());
        assertEquals(2, app.getDownloadedVersion());
    }
}
