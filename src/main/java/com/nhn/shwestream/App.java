/*
 * Application subclass that serves as a process-wide hub, reached from anywhere through the static
 * instance that the constructor stores. A static initializer loads a native library whose methods
 * return the server address strings that activities use as request URLs. onCreate makes the
 * internal directories, reads the saved phone number from SQLite and builds the ExoPlayer user
 * agent. The class keeps one lazily created Volley queue and one shared ProgressDialog, which
 * callers open with showProgress or showProgressDialog and close with hideProgress. File helpers
 * name the downloaded update APK and its version file, and version checks compare local and remote
 * numbers.
 */
package com.nhn.shwestream;

import android.app.Application;
import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Typeface;
import android.os.Environment;
import android.text.TextUtils;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.upstream.DefaultHttpDataSourceFactory;
import com.google.android.exoplayer2.upstream.HttpDataSource;
import com.google.android.exoplayer2.util.Util;

import java.io.File;
import java.net.URL;
import java.util.HashMap;

public class App extends Application {

    public static final String TAG = App.class.getSimpleName();
    public static int retryCount = 3;
    public static int timeoutDays = 14;
    public static int fileLife = 3;
    private static App app;
    private boolean initialized = false;
    private String cachedVersionName = null;
    /**
     * Starts as "" and is replaced in onCreate by the stored "phoneno" value, which is null when
     * the stored map has no such key.
     */
    private static String phNo = "";
    private Context context;
    private RequestQueue requestQueue;
    private Typeface sysFont;
    private ProgressDialog progressDialog;
    private SQLHelper db;
    protected String userAgent;

    public App() {
        // getApplication returns null until the framework has constructed this object.
        app = this;
        context = this;
    }

    public static App getApplication() {
        return app;
    }

    public static String getPhNo() {
        return phNo;
    }

    static {
        // Runs at class load, so the library is loaded before any native str* method can be
        // called.
        System.loadLibrary("shwehninsi2");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The mkdirs results are ignored; this creates "recents" and "download" under
        // getFilesDir().
        makeFileDirectory("recents").mkdirs();
        makeFileDirectory("download").mkdirs();
        // buildHttpDataSourceFactory uses this user agent, so it is null if called before
        // onCreate.
        userAgent = Util.getUserAgent(this, "Exo-Shwe-Player");
        db = new SQLHelper(getApplicationContext());
        // Get user data from sqlite database
        HashMap<String, String> user = db.getUserDetails();
        phNo = user.get("phoneno");
        sysFont = Typeface.createFromAsset(getAssets(), "Zawgyi-One.ttf");

    }

    public boolean isInitialized() {
        return initialized;
    }

    public native String strInit();
    public native String strPreInitalLog();
    public native String strRegister();
    public native String strLogin();
    public native String strAddLog();
    public native String strDeviceChange();
    public native String strVerify();
    public native String strValidateLogin();
    public native String strPasswordSetup();
    public native String strLand();
    public native String strAddSubscribe();
    public native String strVerifyPhoneNo();
    public native String strUnSubscribeLog();

    public void initialize() {
        if (!initialized) {
            try {
                initialized = true;

            } catch (Throwable t) {
                LogUtil.log("shwehninsi.App", "init(): " + t);
                Toast.makeText(this, "Can't load vodapp: " + t, Toast.LENGTH_LONG).show();
                System.exit(1);
            }
        }
    }

    public File makeFileDirectory(String dirName) {
        return new File(getFilesDir(), dirName);
    }

    public File makeDownloadApkFile() {
        return new File(makeFileDirectory("download"), "ShweStream.apk");
    }

    public File makeVersionFile() {
        return new File(makeFileDirectory("download"), "ShweStream.apk.ver");
    }

    public File makeAppStorageDir() {
        return new File(Environment.getExternalStorageDirectory(), "shwestream");
    }

    public File makeAppStorageApk() {
        return new File(makeAppStorageDir(), "ShweStream.apk");
    }

    public String getVersionTag() {
        // The name is looked up once and cached; if the package lookup throws, the tag becomes
        // "Vodx/1.0".
        if (cachedVersionName == null) {
            try {
                cachedVersionName = "Vodx/" + getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
            } catch (Exception ex) {
                cachedVersionName = "Vodx/1.0";
            }
        }
        return cachedVersionName;
    }

    public int getVersionCode() {
        try {
            return getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
        } catch (Exception ex) {
            return 0;
        }
    }

    public int parseVersionFile(File file) {
        try {
            return Integer.parseInt(FileUtils.readFile(file));
        } catch (Exception ex) {
            return 0;
        }
    }

    public int getDownloadedVersion() {
        return parseVersionFile(makeVersionFile());
    }

    public int getRemoteVersion() {
        try {
            // Fetches "ver/ShweStream.apk.ver" relative to strLand(); any network or parse failure
            // gives 0, just as parseVersionFile does for a missing or bad local file.
            return Integer.parseInt(FileUtils.readUrl(new URL(strLand() + "ver/ShweStream.apk.ver")));
        } catch (Exception ex) {
            return 0;
        }
    }

    public DataSource.Factory buildDataSourceFactory(DefaultBandwidthMeter bandwidthMeter) {
        return new DefaultDataSourceFactory(this, bandwidthMeter, buildHttpDataSourceFactory(bandwidthMeter));
    }

    public HttpDataSource.Factory buildHttpDataSourceFactory(DefaultBandwidthMeter bandwidthMeter) {
        return new DefaultHttpDataSourceFactory(userAgent, bandwidthMeter);
    }
    public void showProgress(Context context, String title, String message) {
        // A dialog still showing is closed first, so hideProgress always reaches the one on screen
        hideProgress();
        progressDialog = new ProgressDialog(context);
        progressDialog.setIndeterminate(true);
        progressDialog.setTitle(title);
        progressDialog.setMessage(message);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        progressDialog.setProgress(0);
        progressDialog.setMax(20);
        progressDialog.show();
        progressDialog.setCancelable(false);
        progressDialog.setCanceledOnTouchOutside(false);
    }

    public Typeface getSystemFont() {
        // A new Typeface is created from the asset on every call.
        return Typeface.createFromAsset(getAssets(), "Zawgyi-One.ttf");
    }
    public RequestQueue getRequestQueue() {
        // Created on first use with the application context, so the queue is not tied to any
        // activity.
        if (requestQueue == null) {
            requestQueue = Volley.newRequestQueue(getApplicationContext());
        }

        return requestQueue;
    }

    public <T> void addToRequestQueue(Request<T> req, String tag) {
        // set the default tag if tag is empty
        req.setTag(TextUtils.isEmpty(tag) ? TAG : tag);
        getRequestQueue().add(req);
    }

    public <T> void addToRequestQueue(Request<T> req) {
        req.setTag(TAG);
        getRequestQueue().add(req);
    }

    public void cancelPendingRequests(Object tag) {
        // Does nothing if no request has ever been queued, because the queue is not created here.
        if (requestQueue != null) {
            requestQueue.cancelAll(tag);
        }
    }
    public void showProgressDialog(Context mContext) {
        // If a dialog is already showing, the call does nothing, so its title and owning context
        // stay from the earlier call.
        if (progressDialog == null || !progressDialog.isShowing()) {
            progressDialog = new ProgressDialog(mContext);
        progressDialog.setIndeterminate(true);
        progressDialog.setTitle("Processing...");
        progressDialog.setMessage("loading...");
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setCancelable(false);
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.show();
        }
    }

    public void hideProgress() {
        if (progressDialog != null) {
            progressDialog.dismiss();
            // Clearing the field lets the next show call build a fresh dialog, and a second
            // hideProgress call does nothing.
            progressDialog = null;
        }
    }

}
