/*
 * Starts the app the way the launcher would and checks the first screen. launch() resolves the
 * manifest's launcher activity, runs it through setup() and idles. screen() turns the result into
 * text that both tests compare exactly. One test checks a normal start, including the service and
 * directories it creates; the other removes the network first and follows the dialog's Settings
 * button.
 */
package com.nhn.shwestream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The start: Robolectric creates App from the manifest, then this starts the activity that the
 * manifest's MAIN/LAUNCHER intent names and prints what the screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

    static Activity launch() throws Exception {
        App app = App.getApplication();
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        // Resolving through the package manager means the test follows whatever the manifest names
        // rather than a fixed class.
        ResolveInfo launcher = app.getPackageManager().resolveActivity(main, 0);
        assertNotNull("the manifest names no launcher activity", launcher);
        main.setClassName(app, launcher.activityInfo.name);
        // setup() takes the activity through create, start and resume.
        Activity activity = Robolectric.buildActivity(Class.forName(launcher.activityInfo.name).asSubclass(Activity.class), main)
                .setup().get();
        TestSupport.idle();
        return activity;
    }

    /** The activity, the page its WebView loads and the text of any dialog. */
    static String screen(Activity activity) {
        // Tests compare this whole string, so its layout is part of their expectations: one line
        // per part, then the dialog's text as TestSupport.text gives it.
        StringBuilder sb = new StringBuilder("Screen: " + activity.getClass().getSimpleName() + "\n");
        WebView webView = activity.findViewById(R.id.webView);
        if (webView != null)
            sb.append("Page: ").append(shadowOf(webView).getLastLoadedUrl()).append('\n');
        if (TestSupport.dialog() != null)
            sb.append("Dialog:\n").append(TestSupport.text(TestSupport.dialog()));
        System.out.print(sb);
        return sb.toString();
    }

    @Test
    public void startsOnTheCatalogue() throws Exception {
        Activity activity = launch();

        assertEquals("Screen: ChooserActivity\nPage: " + App.getApplication().strLand() + "\n", screen(activity));
        WebView webView = activity.findViewById(R.id.webView);
        assertNotNull(shadowOf(webView).getJavascriptInterface("JSX"));
        // Launching also starts SyncService and creates the recents and download directories.
        assertEquals(SyncService.class.getName(),
                shadowOf(App.getApplication()).getNextStartedService().getComponent().getClassName());
        assertTrue(App.getApplication().makeFileDirectory("recents").isDirectory());
        assertTrue(App.getApplication().makeFileDirectory("download").isDirectory());
    }

    @Test
    public void offlineShowsTheConnectionDialog() throws Exception {
        ConnectivityManager cm = (ConnectivityManager) App.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network the app treats the device as offline.
        shadowOf(cm).setActiveNetworkInfo(null);

        Activity activity = launch();

        // The dialog reads info, the alert text, then its two buttons Quit and Settings.
        assertEquals("Screen: ChooserActivity\nDialog:\ninfo\n"
                + activity.getString(R.string.connection_alert) + "\nQuit\nSettings\n", screen(activity));
        TestSupport.click(TestSupport.dialog(), "Settings");
        // Settings opens the wireless settings screen.
        assertEquals(android.provider.Settings.ACTION_WIRELESS_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
    }
}
