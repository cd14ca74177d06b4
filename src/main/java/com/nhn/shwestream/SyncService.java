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
            pruneCaches(getApplicationContext(), App.timeoutSeconds);
            pruneRecent(getApplicationContext(), App.timeoutSeconds);
            makeUpdate();
        } catch (Exception ex) {
            LogUtil.log("shwe.SyncService", "run(): " + ex);
        }
    }
    static void pruneCaches(Context context, int timeOutSeconds) {
        int cnt = clearCacheFolder(context.getCacheDir(), timeOutSeconds);
        LogUtil.log("shwehninsi.SyncService",
                String.format("Cache dir pruning completed, %d files deleted", cnt));
    }

    static void pruneRecent(Context context, int timeOutSeconds) {
        File recentsDir = new File(context.getFilesDir(), "recents");
        int cnt = clearCacheFolder(recentsDir, timeOutSeconds);
        LogUtil.log("shwehninsi.SyncService",
                String.format("Recents dir pruning completed, %d files deleted", cnt));
    }

    static int clearCacheFolder(final File dir, final int timeOutSeconds) {
        int deleteCount = 0;
        if (dir != null && dir.isDirectory()) {
            try {
                final File[] files = dir.listFiles();
                for (File file : files) {
                    if (file.isDirectory()) {
                        deleteCount += clearCacheFolder(file, timeOutSeconds);
                    }
                    if (file.lastModified() < System.currentTimeMillis()
                            - (timeOutSeconds * DateUtils.DAY_IN_MILLIS)) {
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
        App nc=App.getApplication();
        int remoteVs = nc.getRemoteVersion();
        int currentVs = nc.getVersionCode();
        int currentVsDownloaded = nc.getDownloadedVersion();
        currentVs = Math.max(currentVs, currentVsDownloaded);
        if (remoteVs > currentVs) {
            // delete current version record first
            File dirv=nc.makeVersionFileDir();
            dirv.delete();
            // download and update existing files
            File dir = nc.makeDownloadAppDir();
            dir.delete();
            FileUtils.downloadFile(App.getApplication().strLand() +
                    "ver/download/ShweStream.apk", dir);

            // write version as current Version
            FileUtils.writeFile(dirv, ""+remoteVs);
            LogUtil.log("shwestream.SyncService", "checkAndDownloadApk() download done");
        }
    }
}
