/*
 * Robolectric tests that use the account screens the way a user would: they type into fields,
 * press buttons and answer dialogs found by their text. Each test then checks which activity was
 * started, with which extras, and what the stored user now holds. setUp grants READ_PHONE_STATE
 * and sets an MPT SIM with this test's device id. The private helpers build the intent each screen
 * reads, so their extra names must match the ones the screens look up. Several tests loop over a
 * boolean to run one flow both logged in and logged out.
 */
package com.nhn.shwestream;

import static com.nhn.shwestream.TestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;
import android.widget.Button;
import android.widget.EditText;

import com.nhn.shwestream.app.SessionManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The account screens: phone verification, register, verify code, log in, forgot password, add
 * billing number and device change.
 */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {
    /**
     * Passed as content_id; tests check that it reaches the next screen unchanged.
     */
    private static final String TITLE = "media/3.wav";
    /**
     * JUnit creates a new instance for every test method, so this value is recomputed for each
     * test.
     */
    private final String device = "device-" + newNumber();
    private final App app = App.getApplication();

    @Before
    public void setUp() {
        // Granted here so the screens can read the device id without asking;
        // registerAndVerifyAskAgain... takes it back to cover the request path.
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        phone("MPT", device);
    }

    /**
     * isNewUser and usingPhone choose the verification branch the screen takes; content_id is
     * passed along to whatever opens next.
     */
    private VerifyPhoneActivity verifyPhone(boolean isNewUser, String usingPhone) {
        return start(VerifyPhoneActivity.class, new Intent().putExtra("isNewUser", isNewUser)
                .putExtra("usingPhone", usingPhone).putExtra("content_id", TITLE));
    }

    /**
     * A subscribed new number is verified, the password prompt leads to password setup, and the
     * stored user records billing state, billing number and a six-digit code.
     */
    @Test
    public void aNewSubscriberVerifiesTheNumberThenSetsAPassword() throws Exception {
        String number = newNumber();
        subscribe("09" + number);
        VerifyPhoneActivity activity = verifyPhone(true, null);

        // Only the digits after "09" are typed; the expected extras show the screen adds the
        // prefix, so typing 420123456 yields 09420123456.
        type(activity, R.id.txt_add_subscribe_phoneno, number);
        press(activity, R.id.btn_add_subscribe_verify);
        click(dialogWith(string(R.string.msg_fill_password_initial)), "OK");

        Intent setup = started(activity, PasswordSetupActivity.class);
        assertEquals("09" + number, setup.getStringExtra("phoneno"));
        assertEquals(TITLE, setup.getStringExtra("content_id"));
        assertEquals(string(R.string.title_activity_Billing), storedUser().get("billing_state"));
        assertEquals("09" + number, storedUser().get("billing_phone_no"));
        // String.matches needs the whole string to match, so this means exactly six digits.
        assertTrue(storedUser().get("verifyno").matches("\\d{6}"));
    }

    /**
     * When usingPhone equals the typed number, the user skips the password dialog and goes
     * straight to the player with the title.
     */
    @Test
    public void anExistingUserWithTheSameNumberGoesStraightToThePlayer() throws Exception {
        String number = newNumber();
        subscribe("09" + number);
        VerifyPhoneActivity activity = verifyPhone(false, "09" + number);

        type(activity, R.id.txt_add_subscribe_phoneno, number);
        press(activity, R.id.btn_add_subscribe_verify);

        assertEquals(TITLE, started(activity, PlayerActivity.class).getStringExtra("content_id"));
    }

    @Test
    public void phoneVerificationTakesOnlyMptNumbers() {
        VerifyPhoneActivity activity = verifyPhone(true, null);
        // An empty field and a number starting 97 both get the same msg_only_mpt dialog; the same
        // activity is reused for each input.
        for (String number : new String[] {"", "970123456"}) {
            type(activity, R.id.txt_add_subscribe_phoneno, number);
            press(activity, R.id.btn_add_subscribe_verify);
            click(dialogWith(string(R.string.msg_only_mpt)), "OK");
        }
        // Null here proves that neither rejected input opened any screen.
        assertEquals(null, shadowOf(activity).getNextStartedActivity());
    }

    /**
     * An unsubscribed number gets two dialogs in order, the offer and then the same-phone check,
     * before the SMS app intent is sent to the billing short code with the fixed body.
     */
    @Test
    public void aNumberNotSubscribedIsOfferedTheSubscriptionSms() {
        String number = newNumber();
        VerifyPhoneActivity activity = verifyPhone(true, null);

        type(activity, R.id.txt_add_subscribe_phoneno, number);
        press(activity, R.id.btn_add_subscribe_verify);
        click(dialogWith(string(R.string.msg_confirm_to_bill)), string(R.string.lbl_send));
        click(dialogWith(String.format(string(R.string.confirm_same_phoneno), "09" + number)), string(R.string.is_same));

        Intent sms = next(activity);
        assertEquals(Intent.ACTION_VIEW, sms.getAction());
        assertEquals("smsto:" + string(R.string.billing_phno), sms.getDataString());
        assertEquals(string(R.string.bill_message), sms.getStringExtra("sms_body"));
    }

    /**
     * Registration asks for confirmation and then shows a notice before opening code verification
     * with the full number and transaction "Registration".
     */
    @Test
    public void registerSendsACodeAndOpensCodeVerification() {
        String number = newNumber();
        RegisterActivity activity = start(RegisterActivity.class, new Intent().putExtra("content_id", TITLE));

        type(activity, R.id.phonenumber, number);
        type(activity, R.id.txt_password_reg, "secret");
        type(activity, R.id.txt_confirm_password_reg, "secret");
        press(activity, R.id.btn_register);
        click(dialogWith("09" + number + " will be registered. Continue?"), "OK");
        click(dialogWith(string(R.string.register_message)), "OK");

        Intent verification = started(activity, VerificationActivity.class);
        assertEquals("09" + number, verification.getStringExtra("phone_no"));
        // The screen takes imeino from the telephony state that phone() set in setUp, not from
        // anything typed.
        assertEquals(device, verification.getStringExtra("imeino"));
        assertEquals(TITLE, verification.getStringExtra("content_id"));
        assertEquals("Registration", verification.getStringExtra("transaction"));
    }

    @Test
    public void registerChecksEachField() {
        RegisterActivity activity = start(RegisterActivity.class, new Intent());
        // Each row holds phone, password, confirmation and the expected message. Earlier fields
        // are filled so that only the field under test fails; for example, row two has a number
        // but an empty password and expects password_require. The three fields are retyped for
        // every row.
        String[][] cases = {
                {"", "a", "a", string(R.string.phoneno_require)},
                {"420123456", "", "a", string(R.string.password_require)},
                {"420123456", "a", "", string(R.string.confirm_password_require)},
                {"420123456", "a", "b", string(R.string.same_password_require)}};
        for (String[] c : cases) {
            type(activity, R.id.phonenumber, c[0]);
            type(activity, R.id.txt_password_reg, c[1]);
            type(activity, R.id.txt_confirm_password_reg, c[2]);
            press(activity, R.id.btn_register);
            click(dialogWith(c[3]), "OK");
        }
    }

    /**
     * With READ_PHONE_STATE denied in both the app and the telephony shadow, both screens must
     * show a dialog containing "Rationale" instead of going on.
     */
    @Test
    public void registerAndVerifyAskAgainForTheDeviceIdTheyAreDenied() throws Exception {
        shadowOf(app).denyPermissions(Manifest.permission.READ_PHONE_STATE);
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setReadPhoneStatePermission(false);
        RegisterActivity register = start(RegisterActivity.class, new Intent());
        VerifyPhoneActivity verify = verifyPhone(true, null);
        // This is set after the screens start; it matters only when they later ask for the
        // permission.
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.READ_PHONE_STATE, true);

        String number = newNumber();
        type(register, R.id.phonenumber, number);
        type(register, R.id.txt_password_reg, "secret");
        type(register, R.id.txt_confirm_password_reg, "secret");
        press(register, R.id.btn_register);
        click(dialogWith("09" + number + " will be registered. Continue?"), "OK");
        click(dialogWith("Rationale"), "OK");

        // The number is subscribed so verification reaches the device-id step rather than the
        // subscription offer.
        subscribe("09" + number);
        type(verify, R.id.txt_add_subscribe_phoneno, number);
        press(verify, R.id.btn_add_subscribe_verify);
        click(dialogWith("Rationale"), "OK");
    }

    private VerificationActivity verification(String phoneNo) {
        return start(VerificationActivity.class, new Intent().putExtra("transaction", "Registration")
                .putExtra("phone_no", phoneNo).putExtra("imeino", device).putExtra("content_id", TITLE));
    }

    /**
     * Returns the activity so callers can pass it straight to started().
     */
    private Activity enterCode(VerificationActivity activity, String code) {
        type(activity, R.id.verifyCode, code);
        press(activity, R.id.btn_verify);
        return activity;
    }

    /**
     * One pass per login state: with no session the code leads to log in, with one it goes to the
     * player. Either way, the stored code and billing number are updated.
     */
    @Test
    public void theCodeFromTheSmsSignsInAndOpensThePlayerOrLogIn() throws Exception {
        for (boolean loggedIn : new boolean[] {false, true}) {
            SessionManager.getInstance().setLogin(loggedIn, null);
            String phoneNo = subscribedAccount("secret", device);
            String code = lastCode(phoneNo);

            Activity activity = enterCode(verification(phoneNo), code);

            assertEquals(TITLE, started(activity, loggedIn ? PlayerActivity.class : LogInActivity.class).getStringExtra("content_id"));
            assertEquals(code, storedUser().get("verifyno"));
            assertEquals(phoneNo, storedUser().get("billing_phone_no"));
        }
    }

    /**
     * A single account moves through each answer the code check can get. Without billing, it goes
     * to adding a number, with movId set to the code. With a billing number that is not
     * subscribed, it goes to Billing. With a different device, it goes to device change. A
     * malformed code gets an error dialog and an empty code gets a toast. A non-JSON page gets the
     * error toast.
     */
    @Test
    public void codeVerificationFollowsTheServersAnswer() throws Exception {
        String phoneNo = account("secret", device);
        Activity activity = enterCode(verification(phoneNo), lastCode(phoneNo));
        click(dialogWith("Please add the number that pays"), "OK");
        Intent add = started(activity, AddSubscribeNumberActivity.class);
        assertEquals(lastCode(phoneNo), add.getStringExtra("movId"));
        assertEquals("verify", add.getStringExtra("activity"));

        server("addSubscribe", json("phoneNo", phoneNo, "billingNo", phoneNo));
        activity = enterCode(verification(phoneNo), lastCode(phoneNo));
        click(dialogWith("Please subscribe " + phoneNo), "OK");
        assertEquals("Verify", started(activity, BillingActivity.class).getStringExtra("Activity"));

        phoneNo = subscribedAccount("secret", "old-device");
        activity = enterCode(verification(phoneNo), lastCode(phoneNo));
        click(dialogWith("used on another phone"), "OK");
        assertEquals(TITLE, started(activity, DeviceChangeActivity.class).getStringExtra("content_id"));

        enterCode(verification(phoneNo), "000000x");
        dialogWith("Wrong verify code or connection error.");

        enterCode(verification(phoneNo), "");
        assertEquals("Please fill verify code.", ShadowToast.getTextOfLatestToast());

        // try-with-resources ends the error answers when the block exits, even if an assertion
        // inside fails.
        try (AutoCloseable errorPage = answerEveryRequest(200, ERROR_PAGE)) {
            enterCode(verification(phoneNo), "123456");
            // The answer arrives asynchronously through the request queue, so the toast is polled
            // for instead of checked at once.
            waitFor("the error toast", () -> "Error getting server response".equals(ShadowToast.getTextOfLatestToast()));
        }
    }

    /**
     * content_id is added only when given, so passing null covers logging in with no title chosen.
     */
    private LogInActivity logIn(String contentId, String number, String password) {
        Intent intent = new Intent().putExtra("Activity", "Chooser");
        if (contentId != null)
            intent.putExtra("content_id", contentId);
        LogInActivity activity = start(LogInActivity.class, intent);
        type(activity, R.id.txtLogInPhoneNo, number);
        type(activity, R.id.txt_password, password);
        press(activity, R.id.btnLogin);
        return activity;
    }

    @Test
    public void logInStartsASessionAndReturnsToTheCatalogue() throws Exception {
        String phoneNo = subscribedAccount("secret", device);
        storeUser(phoneNo, lastCode(phoneNo), device, true, 0);
        List<String> urls = new CopyOnWriteArrayList<>();
        // Request events can come from the queue's worker threads while the test thread reads, so
        // the list is copy-on-write.
        app.getRequestQueue().addRequestEventListener((request, event) -> urls.add(request.getUrl()));

        // substring(2) removes the "09" that the field does not take: 09420123456 becomes
        // 420123456.
        LogInActivity activity = logIn(null, phoneNo.substring(2), "secret");

        assertEquals("Billing", started(activity, ChooserActivity.class).getStringExtra("Activity"));
        assertTrue(SessionManager.getInstance().isLoggedIn());
        assertTrue(activity.isFinishing());
        // Checking that requests were made keeps the check below from passing on an empty list;
        // together they prove the password never appears in a URL.
        assertFalse(urls.isEmpty());
        assertFalse(urls.toString().contains("secret"));
    }

    /**
     * A title login goes to the player whether the account's own number pays or another subscribed
     * number does. An account registered on another device goes to device change. A stored code
     * the server does not know sends the user to phone verification.
     */
    @Test
    public void logInForATitleAsksTheServerWhereToGo() throws Exception {
        for (boolean ownNumberPays : new boolean[] {true, false}) {
            String phoneNo = account("secret", device);
            String billing = ownNumberPays ? phoneNo : "09" + newNumber();
            server("addSubscribe", json("phoneNo", phoneNo, "billingNo", billing));
            subscribe(billing);
            storeUser(phoneNo, lastCode(phoneNo), device, true, 0);
            assertEquals(TITLE, started(logIn(TITLE, phoneNo.substring(2), "secret"), PlayerActivity.class).getStringExtra("content_id"));
        }

        String phoneNo = subscribedAccount("secret", "old-device");
        storeUser(phoneNo, lastCode(phoneNo), device, true, 0);
        Activity activity = logIn(TITLE, phoneNo.substring(2), "secret");
        click(dialogWith("used on another phone"), "OK");
        started(activity, DeviceChangeActivity.class);

        phoneNo = subscribedAccount("secret", device);
        storeUser(phoneNo, "wrong code", device, true, 0);
        activity = logIn(TITLE, phoneNo.substring(2), "secret");
        click(dialogWith(string(R.string.msg_fill_subscribe_phoneno)), string(R.string.ok_to_fill_phoneno));
        started(activity, VerifyPhoneActivity.class);
    }

    /**
     * Invalid logins are tried in field order: empty number, empty password, wrong password. A
     * number other than the registered one leads to phone verification as an existing user. A
     * stored number the server lacks must show msg_phone_no_exist and must not start a session.
     */
    @Test
    public void logInRejectsWhatItCannotUse() throws Exception {
        String phoneNo = account("secret", device);
        storeUser(phoneNo, "code", device, false, 0);
        String number = phoneNo.substring(2);

        logIn(null, "", "secret");
        click(dialogWith(string(R.string.phoneno_require)), "OK");
        logIn(null, number, "");
        click(dialogWith(string(R.string.password_require)), "OK");
        logIn(null, number, "wrong");
        click(dialogWith(string(R.string.msg_wrong_password)), "OK");

        Activity activity = logIn(null, newNumber(), "secret");
        click(dialogWith(string(R.string.msg_need_same_reg_phoneno)), "OK");
        Intent verify = started(activity, VerifyPhoneActivity.class);
        // The default of true makes this fail if the screen left the extra out.
        assertFalse(verify.getBooleanExtra("isNewUser", true));
        assertEquals(phoneNo, verify.getStringExtra("usingPhone"));

        storeUser("09" + newNumber(), "code", device, false, 0);
        logIn(null, storedUser().get("phoneno").substring(2), "secret");
        dialogWith(string(R.string.msg_phone_no_exist));
        assertFalse(SessionManager.getInstance().isLoggedIn());
    }

    /**
     * The full reset runs from forgot password, through the notices, the code and the new
     * password, back to log in, and ends by logging in with the new password.
     */
    @Test
    public void aForgottenPasswordIsResetWithACodeFromTheSms() throws Exception {
        String phoneNo = subscribedAccount("old password", device);
        storeUser(phoneNo, lastCode(phoneNo), device, true, 0);
        LogInActivity logIn = start(LogInActivity.class, new Intent());

        press(logIn, R.id.txt_forgot_password);
        click(dialogWith(string(R.string.msg_get_code_password_change)), "OK");
        click(dialogWith(string(R.string.register_message)), "OK");

        PasswordVeriftyActivity verify = follow(logIn, PasswordVeriftyActivity.class);
        type(verify, R.id.txtVerifyPassCode, lastCode(phoneNo));
        press(verify, R.id.btnPassCodeVerify);

        PasswordSetupActivity setup = follow(verify, PasswordSetupActivity.class);
        type(setup, R.id.txt_password_setup, "new password");
        type(setup, R.id.txt_confirm_password_setup, "new password");
        press(setup, R.id.btn_save_password);
        click(dialogWith(string(R.string.msg_complete_change_password)), "OK");

        started(setup, LogInActivity.class);
        started(logIn(null, phoneNo.substring(2), "new password"), ChooserActivity.class);
    }

    /**
     * The setup checks a missing password and a mismatch, then a server error while saving. Last,
     * code verification for a number with no code shows msg_verify_and_connection.
     */
    @Test
    public void passwordScreensShowWhatWentWrong() throws Exception {
        PasswordSetupActivity setup = start(PasswordSetupActivity.class, new Intent().putExtra("phoneno", "09420000001"));
        String[][] cases = {{"", "a", string(R.string.password_require)}, {"a", "b", string(R.string.same_password_require)}};
        for (String[] c : cases) {
            type(setup, R.id.txt_password_setup, c[0]);
            type(setup, R.id.txt_confirm_password_setup, c[1]);
            press(setup, R.id.btn_save_password);
            click(dialogWith(c[2]), "OK");
        }
        type(setup, R.id.txt_password_setup, "a");
        type(setup, R.id.txt_confirm_password_setup, "a");
        // A 500 answer must produce the fail dialog and not a crash.
        try (AutoCloseable serverError = answerEveryRequest(500, "Internal Server Error")) {
            press(setup, R.id.btn_save_password);
            click(dialogWith(string(R.string.msg_fail_change_password)), "OK");
        }

        PasswordVeriftyActivity verify = start(PasswordVeriftyActivity.class, new Intent().putExtra("phoneno", "09" + newNumber()));
        type(verify, R.id.txtVerifyPassCode, "123456");
        press(verify, R.id.btnPassCodeVerify);
        dialogWith(string(R.string.msg_verify_and_connection));
    }

    /**
     * The screen is opened as code verification opens it, with activity "verify" and the code as
     * movId, and then the billing number is submitted.
     */
    private AddSubscribeNumberActivity addNumber(String phoneNo, String code, String imeiNo, String billingNumber) {
        AddSubscribeNumberActivity activity = start(AddSubscribeNumberActivity.class, new Intent()
                .putExtra("phoneNo", phoneNo).putExtra("imeiNo", imeiNo).putExtra("movId", code)
                .putExtra("activity", "verify").putExtra("content_id", TITLE));
        type(activity, R.id.txt_add_subscribe_phoneno, billingNumber);
        press(activity, R.id.btn_add_subscribe_verify);
        return activity;
    }

    /**
     * In both login states, adding a subscribed number stores it with the 09 prefix as the billing
     * number and marks the account billed.
     */
    @Test
    public void aSubscribedBillingNumberIsAddedToTheAccount() throws Exception {
        for (boolean loggedIn : new boolean[] {false, true}) {
            SessionManager.getInstance().setLogin(loggedIn, null);
            String phoneNo = account("secret", device);
            String billing = newNumber();
            subscribe("09" + billing);

            Activity activity = addNumber(phoneNo, lastCode(phoneNo), device, billing);

            started(activity, loggedIn ? PlayerActivity.class : LogInActivity.class);
            assertEquals("09" + billing, storedUser().get("billing_phone_no"));
            assertEquals(string(R.string.title_activity_Billing), storedUser().get("billing_state"));
        }
    }

    /**
     * Each answer is tried in turn. "x" is not an MPT number. A wrong movId leads back to
     * register. An unsubscribed number goes to Billing. The own number on a new device goes to
     * device change. Once the server has the device change pending, the user is asked to enter the
     * code and no screen opens.
     */
    @Test
    public void addingABillingNumberFollowsTheServersAnswer() throws Exception {
        String phoneNo = account("secret", device);
        String code = lastCode(phoneNo);
        addNumber(phoneNo, code, device, "x");
        click(dialogWith(string(R.string.msg_only_mpt)), "OK");

        started(addNumber(phoneNo, "wrong", device, newNumber()), RegisterActivity.class);

        Activity activity = addNumber(phoneNo, code, device, newNumber());
        click(dialogWith("Please subscribe"), "OK");
        started(activity, BillingActivity.class);

        activity = addNumber(phoneNo, code, "new-device", phoneNo.substring(2));
        click(dialogWith("used on another phone"), "OK");
        started(activity, DeviceChangeActivity.class);

        server("deviceChange", json("phoneNo", phoneNo));
        activity = addNumber(phoneNo, code, "new-device", phoneNo.substring(2));
        Dialog wait = dialogWith("Please enter it");
        click(wait, "OK");
        assertEquals(null, shadowOf(activity).getNextStartedActivity());
    }

    /**
     * Sets up an account registered on old-device while the stored user and SIM carry this test's
     * device, so the screen opens in the device-change state.
     */
    private DeviceChangeActivity deviceChange(boolean loggedIn) throws Exception {
        String phoneNo = subscribedAccount("secret", "old-device");
        storeUser(phoneNo, lastCode(phoneNo), device, true, 0);
        SessionManager.getInstance().setLogin(loggedIn, phoneNo);
        return start(DeviceChangeActivity.class, new Intent().putExtra("content_id", TITLE));
    }

    private void requestCode(DeviceChangeActivity activity) {
        // The phone field must start prefilled with the stored number minus its 09 prefix.
        assertEquals(storedUser().get("phoneno").substring(2), ((EditText) activity.findViewById(R.id.dv_change_phoneno)).getText().toString());
        press(activity, R.id.btn_dv_verify);
        click(dialogWith(String.format(string(R.string.confirm_already_subscribe), storedUser().get("phoneno"))), "OK");
        Button button = activity.findViewById(R.id.btn_dv_verify);
        // The button turns into the verify label only after the server answers, so it is polled
        // for; after that, the same field takes the code.
        waitFor("the code field", () -> button.getText().toString().equals(string(R.string.verify_message)));
    }

    @Test
    public void aNewPhoneIsVerifiedWithACodeFromTheSms() throws Exception {
        for (boolean loggedIn : new boolean[] {false, true}) {
            DeviceChangeActivity activity = deviceChange(loggedIn);

            requestCode(activity);
            // The phone field is reused for the code once it has been requested.
            type(activity, R.id.dv_change_phoneno, lastCode(storedUser().get("phoneno")));
            press(activity, R.id.btn_dv_verify);

            assertEquals(TITLE, started(activity, loggedIn ? PlayerActivity.class : LogInActivity.class).getStringExtra("content_id"));
        }
    }

    /**
     * Typing a number other than the registered one leads to phone verification. A malformed code
     * after the request shows a wrong-code dialog.
     */
    @Test
    public void deviceChangeNeedsTheRegisteredNumberAndTheRightCode() throws Exception {
        DeviceChangeActivity activity = deviceChange(true);
        type(activity, R.id.dv_change_phoneno, newNumber());
        press(activity, R.id.btn_dv_verify);
        click(dialogWith(string(R.string.msg_need_same_reg_phoneno)), "OK");
        started(activity, VerifyPhoneActivity.class);

        activity = deviceChange(true);
        requestCode(activity);
        type(activity, R.id.dv_change_phoneno, "000000x");
        press(activity, R.id.btn_dv_verify);
        dialogWith("Wrong code.");
    }
}
