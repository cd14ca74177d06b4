/*
 * Exercises ChooserActivity under Robolectric by acting as the catalogue page's script would, then
 * checking which activity was started, which dialog appeared and what was stored. Each test
 * prepares state first through TestSupport: the phone, the stored user row, the login session and
 * server answers. Only then does it call chooser() and use the bridge, so the activity meets that
 * state when it comes up. The bridge is found through the WebView shadow under the name JSX, and
 * play() calls it from its own thread before idling. setUp grants phone-state permission and
 * empties FileProvider's process-wide root cache so each test starts clean.
 */
package com.nhn.shwestream;

import static com.nhn.shwestream.TestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.support.v4.content.FileProvider;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.webkit.WebResourceRequest;

import com.nhn.shwestream.app.SessionManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.util.Map;

/**
 * The catalogue screen: page controls, the bridge's state, playing a title, logging in and out
 * from the page and the update prompt.
 */
@RunWith(RobolectricTestRunner.class)
public class ChooserTest {
    /**
     * The content id handed to the bridge's play; each play test expects it back as the content_id
     * extra of whichever screen the play leads to.
     */
    private static final String TITLE = "media/1.wav";
    /**
     * A fresh device id for each test instance, given to phone() and to stored users; accounts
     * made with another id, such as old-device, belong to a different phone.
     */
    private final String device = "device-" + newNumber();

    @Before
    public void setUp() throws Exception {
        // Granted by default so play gets past the permission check; the permission test denies it
        // explicitly to reach the request path.
        shadowOf(App.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        phone("MPT", device);
        // FileProvider keeps its roots for the process, but each test has its own external storage
        Field roots = FileProvider.class.getDeclaredField("sCache");
        // The cache is private and static, so reflection is the only way in; without clearing it a
        // later test could map files against an earlier test's directories.
        roots.setAccessible(true);
        ((Map<?, ?>) roots.get(null)).clear();
    }

    private ChooserActivity chooser() {
        // An empty intent, so the activity starts with no content_id or other extras.
        return start(ChooserActivity.class, new Intent());
    }

    private ChooserActivity.JsBridge bridge(ChooserActivity activity) {
        // The cast fails if the activity registers some other object under JSX.
        return (ChooserActivity.JsBridge) shadowOf(activity.webView).getJavascriptInterface("JSX");
    }

    /** The page's script plays the title; the WebView calls the bridge on a thread of its own. */
    private void play(ChooserActivity activity) throws InterruptedException {
        ChooserActivity.JsBridge bridge = bridge(activity);
        Thread script = new Thread(() -> bridge.play(TITLE));
        script.start();
        // join makes sure the bridge call itself has returned before idle() runs.
        script.join();
        idle();
    }

    /** A logged-in user with the stored password plays a title from the page. */
    private ChooserActivity playLoggedIn(String phoneNo, String password) throws InterruptedException {
        // User row and session are in place before the activity is created.
        storeUser(phoneNo, password, device, true, 0);
        SessionManager.getInstance().setLogin(true, phoneNo);
        ChooserActivity activity = chooser();
        play(activity);
        return activity;
    }

    @Test
    public void playsATitleForALoggedInSubscriber() throws Exception {
        ChooserActivity activity = playLoggedIn(subscribedAccount("secret", device), "secret");

        // The title passes through unchanged to the player.
        assertEquals(TITLE, started(activity, PlayerActivity.class).getStringExtra("content_id"));
    }

    @Test
    public void playWithoutANumberAsksForOneAndOpensPhoneVerificationOnce() throws Exception {
        ChooserActivity activity = chooser();

        play(activity);
        click(dialogWith(activity.getString(R.string.msg_fill_subscribe_phoneno)), activity.getString(R.string.ok_to_fill_phoneno));

        Intent verify = started(activity, VerifyPhoneActivity.class);
        assertTrue(verify.getBooleanExtra("isNewUser", false));
        assertEquals(TITLE, verify.getStringExtra("content_id"));
        // Nothing else was started, so the OK click opens phone verification exactly once.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void playWhileLoggedOutOpensLogInWithTheTitle() throws Exception {
        // A stored user but no session: play sends the user to log in, still carrying the title.
        storeUser(account("secret", device), "secret", device, true, 0);
        ChooserActivity activity = chooser();

        play(activity);

        assertEquals(TITLE, started(activity, LogInActivity.class).getStringExtra("content_id"));
    }

    @Test
    public void playForAnUnsubscribedNumberShowsTheServersMessageThenPhoneVerificationInBillingMode() throws Exception {
        String phoneNo = account("secret", device);
        ChooserActivity activity = playLoggedIn(phoneNo, "secret");
        // The dialog carries the server's text for this number, which here contains the number
        // itself.
        click(dialogWith("Please subscribe " + phoneNo), "OK");

        Intent verify = started(activity, VerifyPhoneActivity.class);
        assertEquals("billing", verify.getStringExtra("billing"));
        assertEquals(phoneNo, verify.getStringExtra("usingPhone"));
        // The unsubscribed state is saved in the user row as the UnBilling title string.
        assertEquals(activity.getString(R.string.title_activity_UnBilling),
                storedUser().get("billing_state"));
    }

    @Test
    public void playFromAnotherDeviceLeadsToDeviceChange() throws Exception {
        // Runs once without and once with a device-change code already pending on the server.
        for (boolean codePending : new boolean[] {false, true}) {
            // The account is bound to old-device, which differs from this test's device.
            String phoneNo = subscribedAccount("secret", "old-device");
            if (codePending)
                server("deviceChange", json("phoneNo", phoneNo));
            ChooserActivity activity = playLoggedIn(phoneNo, "secret");
            Dialog dialog = dialogWith(codePending ? "A code has been sent" : "used on another phone");
            // With a code pending the dialog offers only OK; without one it offers Cancel beside
            // OK.
            assertEquals(codePending, !text(dialog).contains("Cancel"));
            click(dialog, "OK");

            assertEquals(TITLE, started(activity, DeviceChangeActivity.class).getStringExtra("content_id"));
        }
    }

    @Test
    public void playReportsAnErrorPageInPlaceOfTheServersAnswer() throws Exception {
        // Every request gets HTTP 200 with ERROR_PAGE as its body; closing the resource ends that
        // override even if the wait fails.
        try (AutoCloseable errorPage = answerEveryRequest(200, ERROR_PAGE)) {
            // A fresh number with no account is enough, since every request gets the error page
            // anyway.
            playLoggedIn("09" + newNumber(), "secret");
            // The toast appears asynchronously, so the test polls for it rather than asserting
            // once.
            waitFor("the error toast", () -> "Error getting server response".equals(ShadowToast.getTextOfLatestToast()));
        }
    }

    @Test
    public void playWithAWrongPasswordAsksForTheNumberAgain() throws Exception {
        // The stored password differs from the account's, so play falls back to asking for a
        // number, as it does with no user at all.
        ChooserActivity activity = playLoggedIn(subscribedAccount("secret", device), "wrong");

        dialogWith(activity.getString(R.string.msg_fill_subscribe_phoneno));
    }

    @Test
    public void updateAndPlayGoOnOnceTheUserGrantsTheirPermission() throws Exception {
        // With phone state denied, both installing the update and playing must ask for
        // permissions.
        shadowOf(App.getApplication()).denyPermissions(Manifest.permission.READ_PHONE_STATE);
        downloadedUpdate();
        ChooserActivity activity = chooser();
        click(dialogWith(activity.getString(R.string.dialog_upgrade)), "OK");
        // The install path asks for storage with request code 102.
        assertEquals(102, shadowOf(activity).getLastRequestedPermission().requestCode);
        // Clears earlier starts so that next() sees only what the permission result starts.
        shadowOf(activity).clearNextStartedActivities();
        shadowOf(App.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // After granting, the test delivers the result itself with the same request code.
        activity.onRequestPermissionsResult(102, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[] {PackageManager.PERMISSION_GRANTED});
        assertEquals(Intent.ACTION_INSTALL_PACKAGE, next(activity).getAction());

        play(activity);
        // Play asks for phone state with request code 101; once that is granted, play goes on and,
        // with no stored user, ends at the number prompt.
        assertEquals(101, shadowOf(activity).getLastRequestedPermission().requestCode);
        shadowOf(App.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        activity.onRequestPermissionsResult(101, new String[] {Manifest.permission.READ_PHONE_STATE}, new int[] {PackageManager.PERMISSION_GRANTED});
        dialogWith(activity.getString(R.string.msg_fill_subscribe_phoneno));
    }

    @Test
    public void bridgeReportsTheStoredUser() {
        ChooserActivity activity = chooser();
        ChooserActivity.JsBridge bridge = bridge(activity);
        // With no user row the bridge reports an empty number and reg.
        assertEquals("", bridge.getFromAndroid());
        assertEquals("reg", bridge.appInOut());

        // Stored after the activity started, so the bridge reads the user table on each call.
        storeUser("09420000001", "secret", device, false, 0);
        assertEquals(activity.getString(R.string.title_activity_UnBilling), bridge.getSubscribeState());
        assertEquals("09420000001", bridge.getFromAndroid());
        assertEquals("login", bridge.appInOut());

        // A session on top of the stored user turns login into logout.
        SessionManager.getInstance().setLogin(true, "09420000001");
        assertEquals("logout", bridge.appInOut());
    }

    @Test
    public void aPromotionFromTheServerIsSavedAndNeedsNoSubscription() throws Exception {
        String phoneNo = subscribedAccount("secret", device);
        // The server answers with a promotion for this number before play.
        server("promotion", json("phoneNo", phoneNo));
        ChooserActivity activity = playLoggedIn(phoneNo, "secret");
        started(activity, PlayerActivity.class);

        // promotion_state is saved as the string 1, and the bridge then reports Promotion in place
        // of a billing state.
        assertEquals("1", storedUser().get("promotion_state"));
        assertEquals("Promotion", bridge(activity).getSubscribeState());
        bridge(activity).subscribeService();
        // subscribeService starts nothing while a promotion is stored.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void logInFromThePageOpensLogInWithoutATitle() {
        ChooserActivity activity = chooser();

        // Called on the test thread; no title is attached because none was chosen.
        bridge(activity).logIn();

        Intent logIn = started(activity, LogInActivity.class);
        assertFalse(logIn.hasExtra("content_id"));
    }

    @Test
    public void logOutFromThePageEndsTheSessionAndReloadsThePage() {
        SessionManager.getInstance().setLogin(true, "09420000001");
        ChooserActivity activity = chooser();

        bridge(activity).logOut();
        // The reload is asynchronous, so the test waits for exactly one reload invocation.
        waitFor("the page to reload", () -> shadowOf(activity.webView).getReloadInvocations() == 1);

        assertFalse(SessionManager.getInstance().isLoggedIn());
    }

    @Test
    public void pullToRefreshReloadsThePage() throws Exception {
        ChooserActivity activity = chooser();
        // The refresh listener is a private field; calling it directly takes the place of a pull
        // gesture.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);

        ((SwipeRefreshLayout.OnRefreshListener) listener.get(activity.swipeRefreshLayout)).onRefresh();
        // The spinner stays on until the reload has happened, then it is turned off.
        assertTrue(activity.swipeRefreshLayout.isRefreshing());
        waitFor("the page to reload", () -> shadowOf(activity.webView).getReloadInvocations() == 1);

        assertFalse(activity.swipeRefreshLayout.isRefreshing());
    }

    @Test
    public void backStepsThroughInnerPagesAndAsksBeforeLeavingTheCatalogue() {
        ChooserActivity activity = chooser();
        // Two history entries: the landing page and a detail page beneath it.
        shadowOf(activity.webView).pushEntryToHistory(App.getApplication().strLand());
        shadowOf(activity.webView).pushEntryToHistory(App.getApplication().strLand() + "detail/1");
        // With history behind it, back navigates the WebView to the landing page.
        activity.onBackPressed();
        assertEquals(App.getApplication().strLand(), activity.webView.getUrl());

        // On the landing page back asks before leaving; Cancel closes the dialog and keeps the
        // activity.
        activity.onBackPressed();
        click(dialogWith(activity.getString(R.string.exit_message)), "Cancel");

        // Only the first back press went back in the WebView.
        assertEquals(1, shadowOf(activity.webView).getGoBackInvocations());
        assertNull(dialog());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void pageProgressAndLoadErrors() {
        ChooserActivity activity = chooser();
        shadowOf(activity.webView).getWebChromeClient().onProgressChanged(activity.webView, 40);
        assertEquals(40, activity.progressBar.getProgress());
        // The proxy answers isForMainFrame with false and every other method with null, so the
        // error looks like a failed sub-resource.
        WebResourceRequest image = (WebResourceRequest) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {WebResourceRequest.class}, (proxy, method, args) -> method.getName().equals("isForMainFrame") ? false : null);
        shadowOf(activity.webView).getWebViewClient().onReceivedError(activity.webView, image, null);
        // A sub-resource error leaves the page visible and shows no dialog.
        assertEquals(View.VISIBLE, activity.webView.getVisibility());
        assertNull(dialog());

        // The code-and-description overload reports an error for the landing URL itself. That
        // hides the WebView and the progress bar and shows the connection alert.
        shadowOf(activity.webView).getWebViewClient().onReceivedError(activity.webView, -2, "host lookup", App.getApplication().strLand());

        assertEquals(View.GONE, activity.webView.getVisibility());
        assertEquals(View.GONE, activity.progressBar.getVisibility());
        dialogWith(activity.getString(R.string.connection_alert));
    }

    private void downloadedUpdate() {
        App app = App.getApplication();
        // Version 2 is above getVersionCode(), which is 1, so the activity finds an update
        // waiting.
        FileUtils.writeFile(app.makeVersionFile(), "2");
        FileUtils.writeFile(app.makeDownloadApkFile(), "new app");
    }

    @Test
    public void aDownloadedUpdateIsOfferedAndInstalled() {
        // Storage permission is granted up front, so OK goes straight to installing.
        shadowOf(App.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        downloadedUpdate();
        ChooserActivity activity = chooser();

        click(dialogWith(activity.getString(R.string.dialog_upgrade)), "OK");

        Intent install = next(activity);
        assertEquals(Intent.ACTION_INSTALL_PACKAGE, install.getAction());
        // The APK is shared through a content URI under this package's authority, with read
        // permission granted to the installer.
        assertEquals("content", install.getData().getScheme());
        assertEquals("com.nhn.shwestream", install.getData().getAuthority());
        assertTrue((install.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        // The downloaded APK is copied into app storage before the install intent is sent.
        assertEquals("new app", FileUtils.readFile(App.getApplication().makeAppStorageApk()));
    }

    @Test
    public void aFreshAskMeLaterFileHoldsTheUpdateBack() {
        downloadedUpdate();
        // A just-touched askmelater file in the download directory holds back the update prompt.
        FileUtils.touchFile(new File(App.getApplication().makeFileDirectory("download"), "askmelater"));

        chooser();

        assertNull(dialog());
    }
}
