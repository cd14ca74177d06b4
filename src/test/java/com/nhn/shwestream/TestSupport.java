package com.nhn.shwestream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.volley.RequestQueue;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Scanner;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.BooleanSupplier;

/**
 * What the tests share: starting screens, waiting for the stub server's answers, reading what a
 * screen or dialog shows, and the test's own calls to the stub server.
 */
final class TestSupport {
    private static final AtomicLong NUMBERS = new AtomicLong(System.nanoTime() % 1000000);

    /** A fresh MPT number for each call, without its leading "09": "42" followed by 7 digits. */
    static String newNumber() {
        return String.format("42%07d", NUMBERS.incrementAndGet() % 10000000);
    }

    static <T extends Activity> T start(Class<T> screen, Intent intent) {
        return Robolectric.buildActivity(screen, intent.setClass(App.getApplication(), screen)).setup().get();
    }

    /** Waits until the activity asks for another screen, checks which one and returns its intent. */
    static Intent started(Activity from, Class<? extends Activity> expected) {
        Intent next = next(from);
        assertEquals(expected.getName(), String.valueOf(next.getComponent() == null ? next : next.getComponent().getClassName()));
        return next;
    }

    /** Waits until the activity starts another activity, and returns its intent. */
    static Intent next(Activity from) {
        waitFor("an activity to start", () -> shadowOf(from).peekNextStartedActivity() != null);
        return shadowOf(from).getNextStartedActivity();
    }

    /** Starts the screen that the activity asks for, with the intent it passed. */
    static <T extends Activity> T follow(Activity from, Class<T> expected) {
        return start(expected, started(from, expected));
    }

    /**
     * Runs the main looper until the condition holds; the stub server's answers come that way. The
     * looper's clock keeps pace with the real one, so the player's timeouts last as on a phone.
     */
    static void waitFor(String what, BooleanSupplier condition) {
        long last = System.currentTimeMillis();
        long end = last + 20000;
        while (!condition.getAsBoolean()) {
            if (last > end)
                throw new AssertionError("timed out waiting for " + what);
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            long now = System.currentTimeMillis();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(now - last));
            last = now;
        }
    }

    /** From now on, counts the app's requests to the server that have not been answered yet. */
    static AtomicInteger unanswered() {
        AtomicInteger open = new AtomicInteger();
        App.getApplication().getRequestQueue().addRequestEventListener((request, event) -> {
            if (event == RequestQueue.RequestEvent.REQUEST_QUEUED)
                open.incrementAndGet();
            else if (event == RequestQueue.RequestEvent.REQUEST_FINISHED)
                open.decrementAndGet();
        });
        return open;
    }

    /** A page that something between the phone and the server may answer with, status 200. */
    static final String ERROR_PAGE = "<html><body>Service unavailable</body></html>";

    /**
     * Until closed, every request of the app gets this answer instead of the stub server's, as from
     * something between the phone and the server.
     */
    static AutoCloseable answerEveryRequest(int status, String body) throws IOException {
        HttpServer between = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        between.createContext("/", exchange -> {
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(status, bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        between.start();
        ProxySelector before = ProxySelector.getDefault();
        ProxySelector.setDefault(new ProxySelector() {
            @Override
            public List<Proxy> select(URI uri) {
                return Collections.singletonList(new Proxy(Proxy.Type.HTTP, between.getAddress()));
            }

            @Override
            public void connectFailed(URI uri, SocketAddress address, IOException e) {
            }
        });
        return () -> {
            ProxySelector.setDefault(before);
            between.stop(0);
        };
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The newest showing dialog whose text contains the given part, once there is one. */
    static Dialog dialogWith(String part) {
        Dialog[] found = new Dialog[1];
        waitFor("a dialog with \"" + part + "\"", () -> {
            for (Dialog dialog : ShadowDialog.getShownDialogs())
                if (dialog.isShowing() && text(dialog).contains(part))
                    found[0] = dialog;
            return found[0] != null;
        });
        return found[0];
    }

    static Dialog dialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing() ? dialog : null;
    }

    static String text(Dialog dialog) {
        return text(dialog.getWindow().getDecorView());
    }

    /** The text of every shown TextView, buttons included, one a line. */
    static String text(View view) {
        if (view.getVisibility() != View.VISIBLE)
            return "";
        StringBuilder sb = new StringBuilder();
        if (view instanceof TextView && ((TextView) view).getText().length() > 0)
            sb.append(((TextView) view).getText()).append('\n');
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                sb.append(text(((ViewGroup) view).getChildAt(i)));
        return sb.toString();
    }

    /** Clicks the dialog's button with the given text. */
    static void click(Dialog dialog, String label) {
        View button = find(dialog.getWindow().getDecorView(), label);
        assertNotNull("no button \"" + label + "\" in " + text(dialog), button);
        button.performClick();
        idle();
    }

    private static View find(View view, String label) {
        if (view instanceof TextView && view.isShown() && label.contentEquals(((TextView) view).getText()))
            return view;
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), label);
                if (found != null)
                    return found;
            }
        return null;
    }

    static void type(Activity activity, int id, String text) {
        ((TextView) activity.findViewById(id)).setText(text);
    }

    static void press(Activity activity, int id) {
        activity.findViewById(id).performClick();
        idle();
    }

    /** A phone with one ready SIM of the given operator and the given device id. */
    static void phone(String operator, String deviceId) {
        TelephonyManager tm = (TelephonyManager) App.getApplication().getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(tm).setSimOperatorName(operator);
        shadowOf(tm).setSimState(TelephonyManager.SIM_STATE_READY);
        shadowOf(tm).setDeviceId(deviceId);
    }

    /** An account at the stub server, registered from the given device; its number ("09…"). */
    static String account(String password, String device) throws Exception {
        String phoneNo = "09" + newNumber();
        server("register", json("phoneNo", phoneNo, "imeino", device, "password", password));
        return phoneNo;
    }

    /** An account whose own number pays and is subscribed. */
    static String subscribedAccount(String password, String device) throws Exception {
        String phoneNo = account(password, device);
        server("addSubscribe", json("phoneNo", phoneNo, "billingNo", phoneNo));
        subscribe(phoneNo);
        return phoneNo;
    }

    /** The user row that the app keeps. */
    static void storeUser(String phoneNo, String password, String device, boolean billed, int promotion) {
        App app = App.getApplication();
        new SQLHelper(app).addUser(phoneNo, password, device,
                app.getString(billed ? R.string.title_activity_Billing : R.string.title_activity_UnBilling), promotion, phoneNo);
    }

    /** The user row that the app keeps, as SQLHelper reads it. */
    static HashMap<String, String> storedUser() {
        return new SQLHelper(App.getApplication()).getUserDetails();
    }

    static String string(int id) {
        return App.getApplication().getString(id);
    }

    static String json(String... keysAndValues) throws Exception {
        JSONObject json = new JSONObject();
        for (int i = 0; i < keysAndValues.length; i += 2)
            json.put(keysAndValues[i], keysAndValues[i + 1]);
        return json.toString();
    }

    /** The operator's side of the user's subscription SMS. */
    static void subscribe(String phoneNo) throws Exception {
        server("subscribe", json("phoneNo", phoneNo));
    }

    /** The code in the last SMS that the stub server sent to the number. */
    static String lastCode(String phoneNo) throws Exception {
        return new JSONObject(http("GET", "sms?phoneNo=" + phoneNo, null)).getString("code");
    }

    static JSONObject server(String path, String json) throws Exception {
        return new JSONObject(http("POST", path, json));
    }

    private static String http(String method, String path, String body) {
        try {
            HttpURLConnection con = (HttpURLConnection) new URL(App.getApplication().strLand().replace("land/", path)).openConnection();
            con.setRequestMethod(method);
            if (body != null) {
                con.setDoOutput(true);
                try (OutputStream os = con.getOutputStream()) {
                    os.write(body.getBytes(StandardCharsets.UTF_8));
                }
            }
            try (InputStream is = con.getInputStream()) {
                return new Scanner(is, "UTF-8").useDelimiter("\\Z").next();
            }
        } catch (Exception e) {
            throw new AssertionError("stub server: " + path, e);
        }
    }

    private TestSupport() {
    }
}
