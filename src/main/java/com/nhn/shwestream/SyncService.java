/*
 * Runs background housekeeping once for each intent it receives. It deletes files older than
 * App.timeoutDays from the cache dir and from files/recents, then downloads a new APK if the
 * server reports a higher version than both the installed one and the last downloaded one. An
 * exception thrown by any step is logged and stops the steps after it. setIntentRedelivery(true)
 * makes the system redeliver the intent if the process dies before onHandleIntent returns.
 */
package com.nhn.shwestream;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.text.format.DateUtils;

import java.io.File;
import java.io.IOException;

public class SyncService extends IntentService {
    public SyncService(){
        super("SyncService");
        setIntentRedelivery(true);
    }

    public SyncService(String name) {
        super(name);
        setIntentRedelivery(true);
    }


    @Override
    protected void onHandleIntent(Intent intent) {
        pruneFile();
    }
    private void pruneFile(){
        try {
            pruneCaches(getApplicationContext(), App.timeoutDays);
            pruneRecent(getApplicationContext(), App.timeoutDays);
            makeUpdate();
        } catch (Exception ex) {
            LogUtil.log("shwe.SyncService", "run(): " + ex);
        }
    }
    static void pruneCaches(Context context, int timeOutDays) {
        int cnt = clearCacheFolder(context.getCacheDir(), timeOutDays);
        LogUtil.log("shwehninsi.SyncService",
                String.format("Cache dir pruning completed, %d files deleted", cnt));
    }

    static void pruneRecent(Context context, int timeOutDays) {
        File recentsDir = new File(context.getFilesDir(), "recents");
        int cnt = clearCacheFolder(recentsDir, timeOutDays);
        LogUtil.log("shwehninsi.SyncService",
                String.format("Recents dir pruning completed, %d files deleted", cnt));
    }

    /**
     * Recurses into a subdirectory before testing its age, so an old directory is deleted only
     * once emptied. The count includes deleted files and directories. Example: timeOutDays 7 gives
     * a cutoff of now minus 604,800,000 ms; the int times long multiply is done in long.
     */
    static int clearCacheFolder(final File dir, final int timeOutDays) {
        int deleteCount = 0;
        if (dir != null && dir.isDirectory()) {
            try {
                final File[] files = dir.listFiles();
                for (File file : files) {
                    if (file.isDirectory()) {
                        deleteCount += clearCacheFolder(file, timeOutDays);
                    }
                    if (file.lastModified() < System.currentTimeMillis()
                            - (timeOutDays * DateUtils.DAY_IN_MILLIS)) {
                        if (file.delete()) {
                            deleteCount++;
                        }
                    }
                }
            } catch (Exception ex) {
                LogUtil.log("shwe.SyncService", "clearCacheFolder(): " + ex);
            }
        }

        return deleteCount;
    }
    void makeUpdate() throws IOException {
        App app=App.getApplication();
        int remoteVs = app.getRemoteVersion();
        int currentVs = app.getVersionCode();
        int currentVsDownloaded = app.getDownloadedVersion();
        // Taking the max avoids downloading a version already fetched but not installed: installed
        // 10 and downloaded 12 with remote 12 download nothing, while remote 13 downloads.
        currentVs = Math.max(currentVs, currentVsDownloaded);
        if (remoteVs > currentVs) {
            // delete current version record first
            File versionFile=app.makeVersionFile();
            // The version record is removed before downloading and rewritten only after
            // downloadFile returns, so if the download throws, no version file remains.
            versionFile.delete();
            // download and update existing files
            File apkFile = app.makeDownloadApkFile();
            apkFile.delete();
            FileUtils.downloadFile(App.getApplication().strLand() +
                    "ver/download/ShweStream.apk", apkFile);

            // write version as current Version
            FileUtils.writeFile(versionFile, ""+remoteVs);
            LogUtil.log("shwestream.SyncService", "checkAndDownloadApk() download done");
        }
    }
}
