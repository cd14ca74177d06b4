/*
 * Hosts a WebView content chooser and links its page to the app's own login, subscription,
 * registration, playback and self-update flows. onCreate builds the web view when online and
 * otherwise shows a no-connection dialog. onResume reloads the stored user through loadLocalUser,
 * rebuilds the web view after a return from billing or wireless settings, and checks for a
 * downloaded update. Page scripts call the JSX bridge: play moves to the UI thread and runs
 * playContent, which passes a phone-state permission step into checkRegister, and that either
 * starts RegisterTask, opens login or offers registration. RegisterTask posts the stored user to
 * the verify endpoint and routes on the reply's message. The user fields that loadLocalUser fills
 * are shared state, read by the bridge, the task and the intents built here.
 */
package com.nhn.shwestream;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.ActivityOptions;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.nhn.shwestream.app.SessionManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class ChooserActivity extends AppCompatActivity {

    WebView webView; // Variable for storing a reference to a WebView, our embedded web browser
    ProgressBar progressBar;
    SwipeRefreshLayout swipeRefreshLayout;
    public final static String INTENT_BILLING_PHONE_NO = "billingPhoneNo";
    public final static String INTENT_PHONE_EXTRA = "phoneNo";
    public final static String INTENT_IMEI_EXTRA = "imeiNo";
    public final static String INTENT_MOV_LID = "movId";
    ProgressDialog progressDialog;
    /**
     * Content id last passed to play by the page; later sent as content_id to the login,
     * verification, device change and player screens.
     */
    String title;
    /**
     * Set when the offline dialog sends the user to wireless settings, so that onResume rebuilds
     * the web view on return. It is a boxed Boolean, so it must be assigned before onResume reads
     * it.
     */
    private Boolean isBackSetting;
    /**
     * Holds the billing_state column, or the Billing activity title string when that column is
     * null; saveUser writes one of two title strings here.
     */
    private String subscribeState;
    private String billingPhoneNo;
    private String phoneNo;
    private String imeiNo;
    private String password;
    private int movId;
    /**
     * True only when the stored promotion_state is "1"; it blocks subscribeSMS and makes the
     * bridge report "Promotion".
     */
    private Boolean isPromotion;
    private SQLHelper db;
    List<User> userList = new ArrayList<User>();

    private SessionManager session;
    /**
     * Static handler used by logOut to post the page refresh after a short delay.
     */
    static Handler handler = new Handler();

    @Override
    protected void onResume() {
        super.onResume();
        loadLocalUser();
        // Because onNewIntent calls setIntent, this reads the extras of the latest intent, not
        // only the one that first created the activity.
        Intent intent = getIntent();

        //If is from subscribe activity
        if ((intent.hasExtra("Activity") && intent.getStringExtra("Activity").equals("Billing")) || isBackSetting) {
            // A return from billing, or from wireless settings after the offline dialog, needs a
            // fresh page, so the whole web view is rebuilt.
            setWebView();
            // Cleared so that a later resume without a settings trip does not rebuild the page
            // again.
            isBackSetting = false;
        }

        // Runs on every resume, so the upgrade prompt can reappear each time the user comes back
        // until the update is installed.
        checkApplicationUpdate();

    }

    public boolean dispatchKeyEvent(KeyEvent event) {
        return super.dispatchKeyEvent(event);

    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // Assigned before anything else because onResume, which runs after onCreate, unboxes this
        // flag.
        isBackSetting = false;
        super.onCreate(savedInstanceState);
        session = SessionManager.getInstance();

        // When offline no content view is set here; only the dialog appears, and its Yes path sets
        // isBackSetting so that onResume builds the page later.
        if (AppUtil.isConnected(getApplicationContext())) {

            setWebView();

            File file = new File(getFilesDir(), "lastsync");
            if (!file.exists())
                FileUtils.touchFile(file);
            // DAY_IN_MILLIS is a long, so the product cannot overflow an int. A missing file was
            // just touched, so it never takes this branch.
            if (file.lastModified() < System.currentTimeMillis() - (App.retryCount * DateUtils.DAY_IN_MILLIS))
                FileUtils.touchFile(file);
            // The sync service starts only on the online path, after the lastsync marker file has
            // been created or refreshed.
            startService(new Intent(this, SyncService.class));
        } else {

            showDialog();

        }

    }

    public void onBackPressed() {

        boolean isRoot = true;
        // A URL containing "detail" or "category" counts as a sub-page, so back goes through web
        // history instead of asking to exit. Any other URL is treated as the root page.
        if (webView.getUrl().contains("detail"))
            isRoot = false;
        if (webView.getUrl().contains("category"))
            isRoot = false;


        if (isRoot) {

            AlertDialog.Builder builder = new AlertDialog.Builder ( this );
            builder.setTitle(R.string.confirm);
            builder.setMessage(R.string.exit_message);
            builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    // Do nothing but close the dialog

                    dialog.dismiss();
                    // finish closes the activity, and System.exit then ends the whole process, so
                    // no other activity of the app stays in memory.
                    finish();
                    System.exit ( 0 );

                }
            });

            builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Do nothing
                    dialog.dismiss();
                }
            });

            // Cancel only dismisses the dialog, so the user stays on the root page.
            builder.show();


        } else

            webView.goBack();

    }

    // Handle calls to this activity when it is already open
    @Override
    protected void onNewIntent(Intent intent) {
        if (intent != null) {
            // Stored so that the onResume check of the "Activity" extra sees the caller that just
            // reopened this activity.
            setIntent(intent);
        }
    }

    @SuppressLint("SetJavaScriptEnabled")
    private void setWebView() {
        // setContentView inflates the layout again, so each call creates a new WebView and drops
        // the previous page and its history.
        setContentView(R.layout.activity_chooser);
        webView = findViewById(R.id.webView);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.loadUrl(App.getApplication().strLand());

        swipeRefreshLayout = findViewById(R.id.swipeContainer);
        swipeRefreshLayout.setColorSchemeResources(R.color.black_overlay,
                R.color.all_black,
                R.color.black_overlay,
                R.color.black_overlay);
        // Pull-to-refresh is handed to ChooserRefreshListener; logOut reuses the same listener
        // type to refresh the page in code.
        swipeRefreshLayout.setOnRefreshListener(new ChooserRefreshListener(this, swipeRefreshLayout));
        progressBar = findViewById(R.id.progress);
        // A maximum of 100 lets the bar show page progress as a percentage.
        progressBar.setMax(100);

        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        // Allow zooming
        settings.setSupportZoom(true);
        settings.setBuiltInZoomControls(false);
        // Form data is not saved, local file access and multiple windows are off, and with the
        // next setting scripts cannot open windows on their own.
        settings.setSaveFormData(false);
        settings.setAllowFileAccess(false);
        settings.setSupportMultipleWindows(false);

        settings.setJavaScriptCanOpenWindowsAutomatically(false);

        // Prefer the cache except if its entry has expired
        try {
            // A failure here only loses caching, and the page still loads.
            settings.setCacheMode(WebSettings.LOAD_DEFAULT);
        }
        catch (Exception exception){
            exception.printStackTrace();
        }

        // Lets the page keep cookies across loads within the WebView.
        CookieManager.getInstance().setAcceptCookie(true);

        //  Set a WebViewClient on the WebView object
        webView.setWebViewClient(new ChooserWebViewClient(this));
        // Both clients get this activity, so page events and progress can reach its views.
        webView.setWebChromeClient(new ChooserChromeClient(this));


        // Page scripts reach the bridge as the global JSX object; only its methods marked
        // @JavascriptInterface can be called from the page.
        webView.addJavascriptInterface (new JsBridge(this), "JSX");

        // This load happens after the clients and the bridge are attached, so this page gets all
        // of them.
        webView.loadUrl(App.getApplication().strLand());


    }

    /**
     * JavaScript Interface. Web code can access methods in here
     * (as long as they have the @JavascriptInterface annotation)
     */
    class JsBridge {
        /**
         * The activity the bridge forwards to; the bridge methods also read that activity's user
         * fields directly.
         */
        final ChooserActivity activity;

        JsBridge(ChooserActivity activity) {
            this.activity = activity;
        }


        /**
         * Bridge methods are called on a WebView background thread, not the UI thread, so play
         * hands its dialogs and tasks to the UI thread.
         */
        @JavascriptInterface
        public void play(final String videoId) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    activity.playContent(videoId);
                }
            });
        }

        /**
         * Returns the phone number from the last loadLocalUser call, which is an empty string when
         * no user is stored.
         */
        @JavascriptInterface
        public String getFromAndroid( ){
            return phoneNo;

        }

        /**
         * Reloads the database first, so the page sees the current state. A promotion wins over
         * the billing state, and with no stored state the Billing title string comes back.
         */
        @JavascriptInterface
        public String getSubscribeState(){
            activity.loadLocalUser();
            return isPromotion ? "Promotion" : subscribeState;
        }

        @JavascriptInterface
        public void subscribeService(  ){
            // Leads to BillingActivity only when there is no promotion; otherwise the call does
            // nothing.
            activity.subscribeSMS();
        }
        @JavascriptInterface
        public void unSubscribeService(  ){
            activity.unSubscribeSMS();
        }

        /**
         * Uses the same three-way test as checkRegister: a stored phone and a live session give
         * "logout", a stored phone without a session gives "login", and no phone gives "reg".
         */
        @JavascriptInterface
        public String appInOut(){

            if (!TextUtils.isEmpty(phoneNo) && session.isLoggedIn())
                return "logout";
            else if (!TextUtils.isEmpty(phoneNo) && !session.isLoggedIn())
                return "login";
            else
                return "reg";
        }

        @JavascriptInterface
        public void logIn(  ){
            // true means no content_id is attached, because the login comes from the page and not
            // from a play request.
            activity.logIn(true);
        }
        @JavascriptInterface
        public void logOut(  ){
            activity.logOut();
        }


    }

    /**
     * Prompts only when a newer version has been downloaded and the ask-later marker is old
     * enough.
     */
    private void checkApplicationUpdate() {

        int currentVer = App.getApplication().getVersionCode();
        int downloadedVer = App.getApplication().getDownloadedVersion();
        Log.i("Check Update: ", "checkAndUpgrade(): "+ currentVer + "/" + downloadedVer);

        // Example: installed version 5 and downloaded version 6 go on to the file checks; equal
        // versions skip everything.
        if (currentVer < downloadedVer) {

            File askLaterFile = App.getApplication().makeDownloadApkFile();
            if (askLaterFile.exists()) {
                // askmelater
                askLaterFile = new File(new File(getFilesDir(), "download"), "askmelater");
                // The dialog shows once the askmelater file is at least fileLife days old. A
                // missing file reports lastModified as 0, so it passes too.
                if (askLaterFile.lastModified() <= System.currentTimeMillis() - (App.fileLife * DateUtils.DAY_IN_MILLIS)) {

                    // The dialog cannot be cancelled and has only OK, which starts the update.
                    AlertDialog.Builder altbuilder = new AlertDialog.Builder(this);
                    altbuilder.setCancelable(false);
                    altbuilder.setTitle(R.string.dialog_upgrade);
                    altbuilder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id){
                            updateProcess();
                            dialog.cancel();

                        }
                    });
                    AlertDialog alertDialog = altbuilder.create();
                    alertDialog.show();
                }
            }

        }
    }

    /**
     * Below Android M needsPermission returns false, so the update runs at once. Otherwise request
     * code 102 resumes here through onRequestPermissionsResult after the user grants.
     */
    protected void updateProcess() {
        if(needsPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE))
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 102);
        else
            updateApplication();

    }

    /**
     * Copies the downloaded APK into app storage and then picks an install intent by SDK level.
     * Any exception from the copy or the launch ends in a toast.
     */
    private void updateApplication() {
        try{
            File downloadedApk = App.getApplication().makeDownloadApkFile();
            File apkFile = App.getApplication().makeAppStorageApk();

            // The target directory is created before the copy; mkdirs simply returns false when it
            // already exists.
            App.getApplication().makeAppStorageDir().mkdirs();
            FileUtils.copyFile(downloadedApk, apkFile);

            // Checked from newest to oldest, so each device takes the first branch its SDK level
            // meets.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                updateLatestVersion(apkFile);
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                updateNewVersion(apkFile);
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                updateMiddleVersion(apkFile);
            } else {
                updateLowestVersion(apkFile);
            }

        }catch(Exception e){
            Log.i("mainActivity", "reallyUpgrade(): "+e);
            showMessage("The update could not be started.");
        }
    }
    /**
     * Before JELLY_BEAN the installer is reached through ACTION_VIEW with the APK MIME type.
     */
    private void updateLowestVersion(File apkFile) {
        startActivity(new Intent(Intent.ACTION_VIEW)
                .setDataAndType(Uri.fromFile(apkFile), "application/vnd.android.package-archive")
                .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }
    private void updateMiddleVersion(File apkFile) {
        startActivity(new Intent(Intent.ACTION_INSTALL_PACKAGE)
                .setDataAndType(Uri.fromFile(apkFile), "application/vnd.android.package-archive")
                .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }
    private void updateNewVersion(File apkFile) {
        startActivity(new Intent(Intent.ACTION_INSTALL_PACKAGE)
                .setData(Uri.fromFile(apkFile))
                .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }
    /**
     * From Android N on, a file URI given to another app raises an exception, so a FileProvider
     * content URI is used with a read grant. getUriForFile fails unless a provider with this
     * authority is declared for the app.
     */
    private void updateLatestVersion(File apkFile) {
        startActivity(new Intent(Intent.ACTION_INSTALL_PACKAGE)
                .setData(FileProvider.getUriForFile(this, "com.nhn.shwestream", apkFile))
                .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION));
    }

    /**
     * No-connection dialog: "quit" ends the process, and the other button opens wireless settings
     * and marks isBackSetting for the rebuild in onResume.
     */
    protected void showDialog() {

        LayoutInflater li = LayoutInflater.from(this);
        View promptView = li.inflate(R.layout.dialog_view, null);

        TextView txtTitle = promptView.findViewById(R.id.msg_title);
        txtTitle.setText("info");
        txtTitle.setTypeface(App.getApplication().getSystemFont());

        TextView txtBody = promptView.findViewById(R.id.msg_body);
        String message = getString(R.string.connection_alert);
        txtBody.setText(message);
        txtBody.setTypeface(App.getApplication().getSystemFont());

        Button buttonYes = promptView.findViewById(R.id.btn_ok);
        buttonYes.setText(R.string.connection_message);
        buttonYes.setTypeface(App.getApplication().getSystemFont());

        Button buttonNo = promptView.findViewById(R.id.btn_cancel);
        buttonNo.setText(R.string.quit);
        buttonNo.setTypeface(App.getApplication().getSystemFont());

        android.app.AlertDialog.Builder alertDialogBuilder = new android.app.AlertDialog.Builder(this);
        alertDialogBuilder.setView(promptView);
        alertDialogBuilder.setCancelable(false);

        final android.app.AlertDialog dialog = alertDialogBuilder.create();


        buttonNo.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                dialog.dismiss();
                // The process is ended by System.exit and then by killProcess on the app's own
                // pid.
                System.exit(0);
                android.os.Process.killProcess(android.os.Process.myPid());
            }
        });
        buttonYes.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                dialog.cancel();
                dialog.dismiss();
                startActivity(new Intent(Settings.ACTION_WIRELESS_SETTINGS));
                // Set after the settings screen is started; onResume reads it when the user
                // returns.
                isBackSetting = true;

            }
        });


        // show it

        dialog.show();
    }

    /**
     * isBackground false adds the pending content id, so the login screen knows which content the
     * user asked to play.
     */
    private void logIn(boolean isBackground) {

        Intent intent = new Intent(this, LogInActivity.class)
                .putExtra("Activity", "Chooser");

        if (!isBackground)
            intent.putExtra("content_id", title);
        startActivity(intent);


    }

    /**
     * Clears the session, then posts a page refresh after 10 ms through the static handler and a
     * new ChooserRefreshListener.
     */
    private void logOut(){

        session.logoutUser();
        handler.postDelayed(new ChooserRefreshRunnable(new ChooserRefreshListener(this, swipeRefreshLayout)), 10);

    }


    /**
     * Stores the requested id for later intents. Once App reports it is initialized, the
     * permission check and initialize() are skipped.
     */
    private void playContent(String title){
        this.title = title ;

        // Once the app is initialized, the READ_PHONE_STATE check and initialize() are skipped.
        if    (App.getApplication().isInitialized()){
            checkRegister();
        } else {
            checkPermissionAndRegister();
        }


    }

    /**
     * Request code 101 brings the result back through onRequestPermissionsResult, which calls this
     * method again; the second time the permission is held, so initialize and checkRegister run.
     */
    private void checkPermissionAndRegister() {

        if (needsPermission(Manifest.permission.READ_PHONE_STATE))
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_PHONE_STATE}, 101);
        else {
            App.getApplication().initialize();
             checkRegister();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Once the user grants it, what asked for the permission goes on
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            if (requestCode == 101)
                checkPermissionAndRegister();
            else if (requestCode == 102)
                updateProcess();
        }
    }

    /**
     * Each call opens a new SQLHelper and overwrites every user field, so callers always see the
     * latest stored row.
     */
    private void loadLocalUser() {
        db = new SQLHelper(getApplicationContext());
        HashMap<String, String> user = db.getUserDetails();

        phoneNo = user.get("phoneno") ;
        imeiNo = user.get("imeino");
        billingPhoneNo = user.get("billing_phone_no");
        password = user.get("verifyno");
        // A missing billing state falls back to the Billing title string, the same string saveUser
        // writes for a billed user.
        subscribeState = user.get("billing_state") == null ?  getString(R.string.title_activity_Billing) : user.get("billing_state");
        // Any value other than "1", or a missing column, leaves isPromotion false.
        isPromotion = user.get("promotion_state") == null ?  false : user.get("promotion_state").equals("1");

        // Keeps phoneNo non-null, so the bridge returns "" instead of null and TextUtils.isEmpty
        // treats it as no phone.
        if (phoneNo == null || phoneNo.isEmpty())
            phoneNo = "";

    }

    /**
     * Reloads the user, then routes: a stored phone with a session verifies with the server, a
     * stored phone without a session goes to login with the content id, and no phone offers
     * registration.
     */
    private void checkRegister() {
        loadLocalUser();
        if (!TextUtils.isEmpty(phoneNo) && session.isLoggedIn())
            new ChooserActivity.RegisterTask(this).execute("");
        else if (!TextUtils.isEmpty(phoneNo) && !session.isLoggedIn())
            logIn(false);
        else
            goRegister();
    }

    /**
     * Registration prompt: cancel only dismisses it, and OK opens VerifyPhoneActivity as a new
     * user with the pending content id.
     */
    private void goRegister(){

        LayoutInflater li = LayoutInflater.from(this);
        View promptView = li.inflate(R.layout.dialog_view, null);

        TextView txtTitle = promptView.findViewById(R.id.msg_title);
        txtTitle.setText("info");
        txtTitle.setTypeface(App.getApplication().getSystemFont());

        TextView txtBody = promptView.findViewById(R.id.msg_body);
        String message = getString(R.string.msg_fill_subscribe_phoneno);
        txtBody.setText(message);
        txtBody.setTypeface(App.getApplication().getSystemFont());

        Button buttonYes = promptView.findViewById(R.id.btn_ok);
        buttonYes.setText(R.string.ok_to_fill_phoneno);
        buttonYes.setTypeface(App.getApplication().getSystemFont());

        Button buttonNo = promptView.findViewById(R.id.btn_cancel);
        buttonNo.setText(R.string.cancel_fill);
        buttonNo.setTypeface(App.getApplication().getSystemFont());

        android.app.AlertDialog.Builder alertDialogBuilder = new android.app.AlertDialog.Builder(this);
        alertDialogBuilder.setView(promptView);
        alertDialogBuilder.setCancelable(false);

        final android.app.AlertDialog dialog = alertDialogBuilder.create();

        buttonNo.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        buttonYes.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                dialog.cancel();
                goToSubscriber();

            }
        });

        // show it

        dialog.show();

    }
    /**
     * The new screen scales up from a zero-size point at the centre of the web view; a 1080 by
     * 1920 web view starts the animation at (540, 960).
     */
    private void goToSubscriber() {
        Intent intent = new Intent(this, VerifyPhoneActivity.class)
                .putExtra("isNewUser", true)
                .putExtra("content_id", title);
        startActivity(intent,
                ActivityOptions.makeScaleUpAnimation(webView, webView.getWidth()/2,webView.getHeight()/2, 0, 0).toBundle());

    }

    /**
     * Passes the content id, movId and the stored phone, billing phone and IMEI to the player;
     * launch failures are logged through LogUtil and not shown.
     */
    private void goPlayer() {

        try {
            Intent intent = new Intent(this, PlayerActivity.class)
                    .putExtra("content_id", title)
                    .putExtra("Activity", "Chooser")
                    .putExtra(INTENT_MOV_LID,movId)
                    .putExtra(INTENT_BILLING_PHONE_NO, billingPhoneNo)
                    .putExtra(INTENT_PHONE_EXTRA, phoneNo)
                    .putExtra(INTENT_IMEI_EXTRA, imeiNo);
            startActivity(intent,
                    ActivityOptions.makeScaleUpAnimation(webView, webView.getWidth()/2,webView.getHeight()/2, 0, 0).toBundle());
            Log.d("ChooserActivity", "reallyPlay(): "+title);
        } catch(Exception e){
            LogUtil.log("shwehninsi.ChooserActivity", "reallyPlay(): "+e);
        }


    }

    /**
     * Runtime permissions exist only from Android M; below it everything is granted at install
     * time, so this returns false.
     */
    private boolean needsPermission(String permission) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                && ContextCompat.checkSelfPermission(ChooserActivity.this, permission)
                != PackageManager.PERMISSION_GRANTED)
        {
            return true;
        }
        else {
            return false;
        }
    }

    /**
     * Reloads the user so the stored credentials passed to UnBillingActivity are current.
     */
    private void unSubscribeSMS(){

        loadLocalUser();
        Intent intent = new Intent(ChooserActivity.this, UnBillingActivity.class)
                .putExtra("phoneNo", phoneNo)
                .putExtra("billingPhoneNo", billingPhoneNo)
                .putExtra("imei", imeiNo)
                .putExtra("password", password)
                .putExtra("billingPhoneNo",billingPhoneNo)
                .putExtra("Activity", "Chooser");

        startActivity(intent);

    }

    /**
     * Uses the fields as last loaded; with a promotion active no screen opens.
     */
    private void subscribeSMS(){

        if(!isPromotion){
            Intent intent = new Intent(ChooserActivity.this, BillingActivity.class)
                    .putExtra("phoneNo", phoneNo)
                    .putExtra("imei", imeiNo)
                    .putExtra("password", password)
                    .putExtra("Activity", "Chooser");

            startActivity(intent);
        }

    }

    /**
     * Verifies the stored user with the server off the UI thread, then routes on the reply in
     * onPostExecute. It is an inner class, so it reads and writes the activity's fields.
     */
    public class RegisterTask extends AsyncTask<String, Integer, String> {
        private String phoneNumber = phoneNo;
        /**
         * Shadows the activity's imeiNo. Inside this task imeiNo means the device id read in the
         * constructor, not the value from the database.
         */
        private String imeiNo;

        private String httpResponse;
        private User request;
        private Context context;

        public RegisterTask(Context context) {
            this.context = context;
            // The device id is read on the calling thread when the task is built, before execute.
            this.imeiNo = getImeiNo();
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // The dialog goes into the activity's field, so onPostExecute can dismiss the same
            // instance.
            progressDialog = new ProgressDialog(ChooserActivity.this);
            progressDialog.setIndeterminate(true);
            progressDialog.setTitle("Connecting...");
            progressDialog.setMessage("Connecting...");
            progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            progressDialog.setProgress(0);
            progressDialog.setMax(20);
            progressDialog.show();

        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);

            // Fills the bar to its maximum of 20 just before dismissing.
            progressDialog.setProgress(20);

            progressDialog.dismiss();

            // httpResponse is null after an I/O failure and "ERROR" after a non-200 status; both
            // show a toast.
            if (httpResponse == null || httpResponse.equals("ERROR")) {

                showMessage("Error Connecting server...");
            } else {

                User uResponse = User.fromJson(httpResponse);
                if (uResponse != null) {
                    System.out.println("====response=======" + uResponse.toString());
                } else {
                    System.out.println("====tresponse=======is NULL");
                }
                // Routes on the message: success saves and plays, fail and requestbillingno reopen
                // registration, billing saves and offers verification, verify and wait offer
                // device change, and any other message shows an error dialog.
                if (uResponse != null && uResponse.getMessage().equals("success"))  {
                    // The server's promotion and billing flags are stored before playback, so the
                    // next loadLocalUser reflects them.
                    saveUser(uResponse.getPromotionState(), uResponse.getBillingState());
                    goPlayer();

                } else if (uResponse != null && uResponse.getMessage().equals("fail")) {

                    // The server did not accept the stored user, so the registration prompt is
                    // offered again.
                    goRegister();

                } else if (uResponse != null && uResponse.getMessage().equals("billing")) {

                    // Saves the flags first so that the stored state is current even if the user
                    // cancels the dialog.
                    saveUser(uResponse.getPromotionState(), uResponse.getBillingState());

                    TextView txtMessage = new TextView(ChooserActivity.this);
                    txtMessage.setText(uResponse.getMessageBody());
                    txtMessage.setTypeface(App.getApplication().getSystemFont());

                    android.app.AlertDialog.Builder alertDialogBuilder = new android.app.AlertDialog.Builder(context);

                    alertDialogBuilder.setTitle(uResponse.getMessageTitle());
                    alertDialogBuilder.setView(txtMessage);

                    alertDialogBuilder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            // Opens verification for an existing user, with the stored phone and
                            // password and a billing marker.
                            Intent intent = new Intent(ChooserActivity.this, VerifyPhoneActivity.class);
                            intent.putExtra("isNewUser", false);
                            intent.putExtra("usingPhone", phoneNo);
                            intent.putExtra("password", password);
                            intent.putExtra("billing", "billing");
                            intent.putExtra("content_id", title);
                            startActivity(intent);
                        }
                    });
                    alertDialogBuilder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                    android.app.AlertDialog alertDialog = alertDialogBuilder.create();
                    alertDialog.show();

                } else if (uResponse != null && uResponse.getMessage().equals("verify")) {

                    TextView txtMessage = new TextView(ChooserActivity.this);
                    txtMessage.setText(uResponse.getMessageBody());
                    txtMessage.setTypeface(App.getApplication().getSystemFont());

                    android.app.AlertDialog.Builder alertDialogBuilder = new android.app.AlertDialog.Builder(context);
                    alertDialogBuilder.setTitle(uResponse.getMessageTitle());
                    alertDialogBuilder.setView(txtMessage);

                    alertDialogBuilder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();

                            // Device change keeps the pending content id, so playback can continue
                            // after the switch.
                            Intent intent = new Intent(ChooserActivity.this, DeviceChangeActivity.class);
                            intent.putExtra("content_id",title);
                            startActivity(intent);

                        }
                    });
                    alertDialogBuilder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            // Do nothing
                            dialog.dismiss();
                        }
                    });
                    android.app.AlertDialog alertDialog = alertDialogBuilder.create();
                    alertDialog.show();

                } else if (uResponse != null && uResponse.getMessage().equals("wait")) {

                    // Same flow as verify, but the dialog offers only OK.
                    TextView txtMessage = new TextView(ChooserActivity.this);
                    txtMessage.setText(uResponse.getMessageBody());
                    txtMessage.setTypeface(App.getApplication().getSystemFont());

                    android.app.AlertDialog.Builder alertDialogBuilder = new android.app.AlertDialog.Builder(context);
                    alertDialogBuilder.setTitle(uResponse.getMessageTitle());
                    alertDialogBuilder.setView(txtMessage);

                    alertDialogBuilder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();

                            Intent intent = new Intent(ChooserActivity.this, DeviceChangeActivity.class);
                            intent.putExtra("content_id",title);
                            startActivity(intent);

                        }
                    });

                    android.app.AlertDialog alertDialog = alertDialogBuilder.create();
                    alertDialog.show();

                } else if (uResponse != null && uResponse.getMessage().equals("requestbillingno")) {

                    goRegister();

                }  else if (uResponse == null){
                    // The body was not null or "ERROR" but User.fromJson returned null.
                    showMessage("Error getting server response");

                } else {

                    // Fallback for an unrecognised message; the dialog shows the stored phone
                    // number under an Error title.
                    android.app.AlertDialog.Builder alertDialogBuilder = new android.app.AlertDialog.Builder(context);

                    // set title
                    alertDialogBuilder.setTitle("Error");
                    // set dialog message
                    alertDialogBuilder.setMessage(phoneNo);
                    // create alert dialog
                    android.app.AlertDialog alertDialog = alertDialogBuilder.create();
                    alertDialog.show();
                }

            }
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);
        }

        /**
         * Posts the user as JSON to the verify URL and returns the body, or "ERROR", or null when
         * an exception was caught. onPostExecute reads the field, not the return value.
         */
        @Override
        protected String doInBackground(String... params) {

            URL url = null;

            try {

                url = new URL(App.getApplication().strVerify());

                HttpURLConnection con = (HttpURLConnection) url.openConnection();

                con.setDoOutput(true);
                con.setDoInput(true);
                con.setUseCaches(false);
                con.setRequestProperty("Content-Type", "application/json");
                con.setRequestProperty("Accept", "application/json");
                con.setRequestMethod("POST");

                // Password, phone and billing phone come from the activity's fields; imeiNo is
                // this task's device id.
                User user = new User();
                user.setPassword(password);
                user.setPhoneNo(phoneNo);
                user.setImeino(imeiNo);
                user.setBillingPhoneNo(billingPhoneNo);

                request = user;

                Gson gson = new Gson();
                String json = gson.toJson(user);
                // The request body holds the password, so it is not printed
                System.out.println("====request=====");

                // Writing to the output stream with doOutput set sends the POST body; the request
                // is finished when getResponseCode is called.
                OutputStreamWriter wr = new OutputStreamWriter(con.getOutputStream());
                wr.write(json);
                wr.flush();

                StringBuilder sb = new StringBuilder();
                if (con.getResponseCode() == HttpURLConnection.HTTP_OK) {
                    //Success
                    BufferedReader br = new BufferedReader(new InputStreamReader(con.getInputStream(), "utf-8"));

                    String line = null;
                    // readLine drops line breaks, so a JSON body spread over several lines is
                    // joined into one string before parsing.
                    while ((line = br.readLine()) != null) {
                        sb.append(line);
                    }

                    br.close();

                    System.out.println("========================sb" + sb.toString());

                    httpResponse = sb.toString();

                    System.out.println("========================httpResponseString" + httpResponse);

                } else {
                    // Any status other than 200 is marked "ERROR", and its body is not read.
                    httpResponse = "ERROR";
                }

            } catch (MalformedURLException e) {
                e.printStackTrace();
            } catch (IOException e) {
                // After a caught exception httpResponse stays null, which onPostExecute reports as
                // a connection error.
                e.printStackTrace();
            }
            return httpResponse;
        }
    }

    /**
     * getDeviceId needs READ_PHONE_STATE; playContent asks for it before checkRegister unless App
     * is already initialized.
     */
    private String getImeiNo() {
        final TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager.getDeviceId();
    }

    /**
     * Uses the application context, so the toast does not hold on to this activity.
     */
    private void showMessage(String message) {
        Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG).show();
    }
    /**
     * Writes the current user fields with the server flags. Billing maps to the Billing or
     * UnBilling title string and promotion to 1 or 0, the forms loadLocalUser reads back.
     */
    private void saveUser( Boolean promotionState,Boolean billingState){

        db = new SQLHelper(getApplicationContext());
        db.addUser(phoneNo, password, imeiNo, billingState ? getString(R.string.title_activity_Billing) :  getString(R.string.title_activity_UnBilling) , promotionState ? 1 : 0, billingPhoneNo);

    }
}
