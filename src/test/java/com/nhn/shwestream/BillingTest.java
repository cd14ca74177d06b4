/*
 * Robolectric tests for subscribing and unsubscribing. Screens are opened the way the catalogue
 * page's JavaScript bridge opens them, the intent sent to the SMS app is checked, and the
 * operator's replies arrive as SMS_RECEIVED broadcasts built from raw PDUs. setUp grants the phone
 * and SMS permissions, sets an MPT SIM and stores a new unbilled account in phoneNo, which some
 * tests replace partway through.
 */
package com.nhn.shwestream;

import static com.nhn.shwestream.TestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.widget.EditText;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Subscription: subscribe by SMS, unsubscribe and the operator's SMS replies.
 */
@RunWith(RobolectricTestRunner.class)
public class BillingTest {
    private final String device = "device-" + newNumber();
    private final App app = App.getApplication();
    /**
     * Reassigned in subscribingFollowsTheServersAnswer, so the helpers below always use the
     * current account.
     */
    private String phoneNo;

    @Before
    public void setUp() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.SEND_SMS, Manifest.permission.RECEIVE_SMS);
        phone("MPT", device);
        phoneNo = account("secret", device);
        storeUser(phoneNo, lastCode(phoneNo), device, false, 0);
    }

    /** Opens the screen as the catalogue page's bridge does. */
    private <T extends Activity> ActivityController<T> fromPage(Class<T> screen, boolean subscribe) {
        ChooserActivity chooser = start(ChooserActivity.class, new Intent());
        // Robolectric's shadow returns the object the page sees as JSX; calling its methods
        // directly stands in for the page's script.
        ChooserActivity.JsBridge bridge = (ChooserActivity.JsBridge) shadowOf(chooser.webView).getJavascriptInterface("JSX");
        if (subscribe)
            bridge.subscribeService();
        else
            bridge.unSubscribeService();
        // The screen is built from the intent the chooser sent, so it gets the same extras it
        // would in the app; setup runs it to the resumed state.
        return Robolectric.buildActivity(screen, started(chooser, screen)).setup();
    }

    /** Subscribes from the page with the SMS app, the operator subscribing the number meanwhile. */
    private BillingActivity subscribeBySms(String number, boolean operatorSubscribes) throws Exception {
        ActivityController<BillingActivity> controller = fromPage(BillingActivity.class, true);
        BillingActivity activity = controller.get();
        if (number != null)
            type(activity, R.id.bill_phoneno, number);
        // Reads the digits the field holds, typed or prefilled, and adds 09 to match the
        // confirmation dialog's text.
        String billingPhoneNo = "09" + ((EditText) activity.findViewById(R.id.bill_phoneno)).getText();
        press(activity, R.id.btn_billing);
        click(dialogWith(String.format(string(R.string.confirm_same_phoneno), billingPhoneNo)), string(R.string.is_same));

        Intent sms = next(activity);
        assertEquals("smsto:" + string(R.string.billing_phno), sms.getDataString());
        assertEquals(string(R.string.bill_message), sms.getStringExtra("sms_body"));
        if (operatorSubscribes)
            subscribe(billingPhoneNo);
        // Pausing and resuming stands in for returning from the SMS app, after which the screen is
        // expected to show the completion dialog.
        controller.pause().resume();
        click(dialogWith(string(R.string.msg_complete_subscribe)), "OK");
        return activity;
    }

    @Test
    public void subscribingBySmsFromThePageReturnsToTheCatalogue() throws Exception {
        BillingActivity activity = subscribeBySms(null, true);

        click(dialogWith(string(R.string.complete_subscribe)), "OK");
        assertEquals("Billing", started(activity, ChooserActivity.class).getStringExtra("Activity"));
        assertEquals(string(R.string.title_activity_Billing), storedUser().get("billing_state"));
    }

    @Test
    public void subscribingFollowsTheServersAnswer() throws Exception {
        // If the operator has not subscribed the number, the check on resume ends in a try-again
        // toast.
        subscribeBySms(null, false);
        waitFor("the toast", () -> "Please try again later.".equals(ShadowToast.getTextOfLatestToast()));

        String other = newNumber();
        // The counter is taken before the flow starts, so waiting for it to reach zero covers
        // every request this flow sends.
        AtomicInteger unanswered = unanswered();
        Activity activity = subscribeBySms(other, true);
        PasswordSetupActivity setup = follow(activity, PasswordSetupActivity.class);
        assertEquals("09" + other, setup.getIntent().getStringExtra("phoneno"));
        // Waiting for every answer first means dialogs from late responses are part of the check
        // below.
        waitFor("the server's answers", () -> unanswered.get() == 0);
        for (Dialog dialog : ShadowDialog.getShownDialogs())
            assertFalse(text(dialog), text(dialog).contains("not registered"));
        type(setup, R.id.txt_password_setup, "new secret");
        type(setup, R.id.txt_confirm_password_setup, "new secret");
        press(setup, R.id.btn_save_password);
        click(dialogWith(string(R.string.msg_complete_change_password)), "OK");

        phoneNo = account("secret", "old-device");
        storeUser(phoneNo, lastCode(phoneNo), device, false, 0);
        activity = subscribeBySms(null, true);
        click(dialogWith("used on another phone"), "OK");
        started(activity, DeviceChangeActivity.class);
    }

    /**
     * An empty field shows msg_only_mpt and then phoneno_require. A number starting 97 is
     * rejected. On a Telenor SIM, the operator warning comes up, but a subscribed number still
     * completes and goes to the player with its own title.
     */
    @Test
    public void subscribingChecksTheNumberAndTheSim() throws Exception {
        BillingActivity activity = fromPage(BillingActivity.class, true).get();
        type(activity, R.id.bill_phoneno, "");
        press(activity, R.id.btn_billing);
        click(dialogWith(string(R.string.msg_only_mpt)), "OK");
        click(dialogWith(string(R.string.phoneno_require)), "OK");
        type(activity, R.id.bill_phoneno, "970123456");
        press(activity, R.id.btn_billing);
        click(dialogWith(string(R.string.msg_only_mpt)), "OK");

        phone("Telenor", device);
        subscribe(phoneNo);
        activity = start(BillingActivity.class, new Intent().putExtra("phoneNo", phoneNo).putExtra("imei", device)
                .putExtra("password", storedUser().get("verifyno")).putExtra("content_id", "media/1.wav"));
        press(activity, R.id.btn_billing);
        click(dialogWith(string(R.string.mpt_operator_sms)), "OK");
        click(dialogWith(string(R.string.complete_subscribe)), "OK");
        assertEquals("media/1.wav", started(activity, PlayerActivity.class).getStringExtra("content_id"));
    }

    /**
     * Sets the server's billing number to the account's own number and stores the user as billed.
     */
    private void billed() throws Exception {
        server("addSubscribe", json("phoneNo", phoneNo, "billingNo", phoneNo));
        storeUser(phoneNo, lastCode(phoneNo), device, true, 0);
    }

    /**
     * Unsubscribing sends the stop body by SMS, then confirms; afterwards the user is marked
     * unbilled and has no billing number.
     */
    @Test
    public void unsubscribingBySmsFromThePage() throws Exception {
        billed();
        subscribe(phoneNo);
        UnBillingActivity activity = fromPage(UnBillingActivity.class, false).get();

        press(activity, R.id.btn_unbilling);
        click(dialogWith(String.format(string(R.string.unsubscribe_confirm), phoneNo)), string(R.string.is_same));
        assertEquals(string(R.string.bill_stop_message), next(activity).getStringExtra("sms_body"));
        click(dialogWith(string(R.string.msg_complete_unsubscribe)), "OK");
        click(dialogWith(phoneNo + " has been unsubscribed."), "OK");

        assertEquals("Billing", started(activity, ChooserActivity.class).getStringExtra("Activity"));
        assertEquals(string(R.string.title_activity_UnBilling), storedUser().get("billing_state"));
        assertNull(storedUser().get("billing_phone_no"));
    }

    /**
     * On a Telenor SIM with no subscription, the screen warns, reports that the number is not
     * subscribed and opens nothing; a non-JSON answer gives the error toast instead.
     */
    @Test
    public void unsubscribingWithoutAnMptSimOrSubscription() throws Exception {
        billed();
        phone("Telenor", device);
        UnBillingActivity activity = fromPage(UnBillingActivity.class, false).get();

        press(activity, R.id.btn_unbilling);
        click(dialogWith(string(R.string.mpt_operator_unsubscribe)), "OK");

        dialogWith(phoneNo + " is not subscribed.");
        assertNull(shadowOf(activity).getNextStartedActivity());

        try (AutoCloseable errorPage = answerEveryRequest(200, ERROR_PAGE)) {
            press(activity, R.id.btn_unbilling);
            click(dialogWith(string(R.string.mpt_operator_unsubscribe)), "OK");
            waitFor("the error toast", () -> "Error getting server response".equals(ShadowToast.getTextOfLatestToast()));
        }
    }

    /** An SMS-DELIVER PDU from the given sender, its text in UCS-2. */
    private static byte[] pdu(String from, String text) {
        // Layout of an SMS-DELIVER PDU: a zero-length service centre address, then the first
        // octet, and then the sender's length in digits with its address type.
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(0);
        out.write(0x04);
        out.write(from.length());
        out.write(0x81);
        for (int i = 0; i < from.length(); i += 2)
            out.write((i + 1 < from.length() ? from.charAt(i + 1) - '0' : 0xF) << 4 | (from.charAt(i) - '0'));
        out.write(0);
        // The protocol identifier is 0 and data coding 0x08 marks UCS-2, which matches the
        // UTF-16BE body below.
        out.write(0x08);
        // These seven octets fill the timestamp field.
        out.write(new byte[] {0x62, 0x21, 0x71, 0x21, 0, 0, 0}, 0, 7);
        byte[] body = text.getBytes(StandardCharsets.UTF_16BE);
        // The user data length is in octets and written as a single byte, so the text can be at
        // most 127 UCS-2 characters.
        out.write(body.length);
        out.write(body, 0, body.length);
        return out.toByteArray();
    }

    private void smsArrives(String text) {
        app.sendBroadcast(new Intent("android.provider.Telephony.SMS_RECEIVED")
                .putExtra("pdus", new Object[] {pdu(string(R.string.billing_phno), text)}));
        // Runs the main looper so the receiver's toasts and dialogs exist before the caller checks
        // them.
        idle();
    }

    /**
     * The receiver's reaction depends on which screen is open. With none, replies become toasts.
     * With Billing open, the confirm text gets a dialog, and the already-subscribed text finishes
     * the subscription and returns to the catalogue. With UnBilling open, the reply is shown as a
     * dialog.
     */
    @Test
    public void theOperatorsRepliesAreShown() throws Exception {
        smsArrives("MOV ON: you are subscribed");
        assertEquals(string(R.string.complete_subscribe), ShadowToast.getTextOfLatestToast());
        smsArrives("Sorry");
        assertEquals(string(R.string.uncomplete_subscribe), ShadowToast.getTextOfLatestToast());

        ActivityController<BillingActivity> billing = fromPage(BillingActivity.class, true);
        press(billing.get(), R.id.btn_billing);
        click(dialogWith(String.format(string(R.string.confirm_same_phoneno), phoneNo)), string(R.string.is_same));
        next(billing.get());
        smsArrives(string(R.string.bill_confirm_message));
        // Cancelling the confirmation leaves Billing open for the replies that follow.
        click(dialogWith(string(R.string.subscribe_confirm)), "Cancel");
        smsArrives("Sorry");
        assertEquals(string(R.string.uncomplete_subscribe), ShadowToast.getTextOfLatestToast());
        billed();
        subscribe(phoneNo);
        smsArrives("You are " + string(R.string.bill_already_request));
        click(dialogWith(string(R.string.complete_subscribe)), "OK");
        started(billing.get(), ChooserActivity.class);
        billing.pause().stop().destroy();

        ActivityController<UnBillingActivity> unBilling = fromPage(UnBillingActivity.class, false);
        smsArrives("MOV OFF: you are unsubscribed");
        click(dialogWith("MOV OFF: you are unsubscribed"), "OK");
        unBilling.pause().stop().destroy();
        // Once UnBilling is destroyed, a further reply must add no dialog.
        int dialogs = ShadowDialog.getShownDialogs().size();
        smsArrives("MOV OFF again");
        assertEquals(dialogs, ShadowDialog.getShownDialogs().size());
    }
}
