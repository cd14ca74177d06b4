/*
 * Verifies a phone number typed by the user and ties it to a subscription before sending them on
 * to playback or password setup. A tap on the verify button validates the input, prefixes it with
 * "09", then posts the number and the device id to a verify endpoint. On success the returned
 * verify number is stored locally and a second request registers the same number as the billing
 * number; any other verify reply leads to a confirm-and-SMS billing flow. The phone number, verify
 * number and caller extras are held in fields shared across these asynchronous callbacks.
 */
package com.nhn.shwestream;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.nhn.shwestream.app.SessionManager;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds state read from the launching intent once in onCreate and filled in later by network
 * callbacks, so the order verify request, then billing request, then navigation matters.
 */
public class VerifyPhoneActivity extends AppCompatActivity {

    /**
     * Serves both as the intent extra key and as the alert type that makes the OK button open
     * password setup.
     */
    final static String IS_NEW_USER = "isNewUser";
    /**
     * Alert type whose OK button only dismisses the dialog and reselects the phone field.
     */
    private static final String VALIDATE_MSG = "validate";

    private SessionManager session;
    private EditText txtPhoneNo;
    private Button btnVerify;

    private SQLHelper db;

    private boolean isDualSIM;
    private boolean isSIM1Ready;
    private boolean isSIM2Ready;
    private String operatorSIM1;
    private String operatorSIM2;
    /**
     * Maps operator name to readiness; built only when two SIMs with different operators are
     * found.
     */
    private Map<String, Boolean> simList;

    /**
     * Set only after validation passes, as "09" plus the trimmed input, and then read by every
     * later step.
     */
    private String phoneNo;
    /**
     * Filled from the "verify_no" field of a successful verify reply before saveUser stores it.
     */
    private String verifyNo;
    private String movieTitle;
    /**
     * Defaults to true when the caller gives no value, so a bare launch takes the new-user path.
     */
    private boolean isNewUser;

    /**
     * Phone number the returning user is already signed in with; goNextScreen compares it with the
     * verified number.
     */
    private String prePhoneNo;
    private String password;
    /**
     * Request code passed to requestPermissions and matched again in onRequestPermissionsResult.
     */
    private final int REQUEST_PERMISSION_PHONE_STATE = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_verifyphone);

        setUIComponents();
        actionListener();

        db = new SQLHelper(this);
        session = SessionManager.getInstance();

        Intent intent = getIntent();
        // The title defaults to "" so later isEmpty checks and extras never see null.
        if (intent.hasExtra("content_id"))
            movieTitle = intent.getStringExtra("content_id");
        else
            movieTitle = "";

        if (intent.hasExtra(IS_NEW_USER))
            isNewUser = intent.getBooleanExtra(IS_NEW_USER, false);
        else
            isNewUser = true;

        if (intent.hasExtra("billing"))
            txtPhoneNo.setHint(R.string.subscribe_phoneno);


        /*for already login users*/
        if (!isNewUser && intent.hasExtra("usingPhone"))
            prePhoneNo =intent.getStringExtra("usingPhone");
        else
            prePhoneNo ="";

        if (!isNewUser && intent.hasExtra("password"))
            password =intent.getStringExtra("password");
        else
            password ="";

        // Telephony info is gathered before the permission prompt, so it runs whether or not
        // phone-state access has been granted yet.
        setTelephonyInfo();

        // The device id is read only when verification starts, so asking here lets the user grant
        // access before tapping verify.
        showPhoneStatePermission();

    }

    /**
     * Asks for phone-state access only if it is missing, showing an explanation dialog first when
     * the system says one is due, for example after an earlier refusal.
     */
    private void showPhoneStatePermission() {
        int permissionCheck = ContextCompat.checkSelfPermission(this,
                Manifest.permission.READ_PHONE_STATE);

        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            // When this is true the request waits until the user presses OK in the explanation
            // dialog.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.READ_PHONE_STATE)) {

                showExplanation("Permission Needed", "Rationale", Manifest.permission.READ_PHONE_STATE, REQUEST_PERMISSION_PHONE_STATE);

            } else {
                requestPermission(Manifest.permission.READ_PHONE_STATE, REQUEST_PERMISSION_PHONE_STATE);
            }
        } else {
            Toast.makeText(this, "Permission (already) Granted!", Toast.LENGTH_SHORT).show();
        }
    }

    private void showExplanation(String title,
                                 String message,
                                 final String permission,
                                 final int permissionRequestCode) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(title)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    // Pressing OK is the only way this dialog leads to the actual permission
                    // request.
                    public void onClick(DialogInterface dialog, int id) {
                        requestPermission(permission, permissionRequestCode);
                    }
                });
        builder.create().show();
    }

    private void requestPermission(String permissionName, int permissionRequestCode) {
        ActivityCompat.requestPermissions(this,
                new String[]{permissionName}, permissionRequestCode);
    }


    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        // The result only produces a toast; nothing is retried here, and a later device id read is
        // caught in registerProcess if access is still missing.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case REQUEST_PERMISSION_PHONE_STATE:
                // An empty results array means the request was interrupted, so it is treated the
                // same as a denial.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    Toast.makeText(this,"Permission Granted!",Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(this,"Permission Denied!",Toast.LENGTH_SHORT).show();
                }
                break;
        }
    }

    private void setUIComponents() {


        txtPhoneNo = findViewById(R.id.txt_add_subscribe_phoneno);
        btnVerify = findViewById(R.id.btn_add_subscribe_verify);

        // Both views use the app-wide font so the local script renders consistently.
        txtPhoneNo.setTypeface(App.getApplication().getSystemFont());
        btnVerify.setTypeface(App.getApplication().getSystemFont());
    }

    private void actionListener() {


        btnVerify.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Invalid input shows an alert inside validateInput and stops here, leaving
                // phoneNo unchanged.
                if (validateInput()) {

                    // Prepends the "09" prefix, so input "123456789" becomes phoneNo
                    // "09123456789".
                    phoneNo = "09"+txtPhoneNo.getText().toString().trim();

                    registerProcess();
                }
            }
        });

    }

    /**
     * Copies SIM operator and readiness data into fields, collapsing to single-SIM mode when the
     * two operators match.
     */
    private void setTelephonyInfo() {
        TelephonyInfo telephonyInfo = TelephonyInfo.getInstance(this);

        operatorSIM1 = telephonyInfo.getOperatorSIM1();
        operatorSIM2 = telephonyInfo.getOperatorSIM2();

        isSIM1Ready = telephonyInfo.isSIM1Ready();
        isSIM2Ready = telephonyInfo.isSIM2Ready();

        isDualSIM = telephonyInfo.isDualSIM();

        // Two SIMs on different operators, say "A" and "B", become two map entries; two SIMs on
        // "A" are handled as a single SIM.
        if (isDualSIM && !operatorSIM1.equals(operatorSIM2)) {
            simList = new HashMap<>();
            simList.put(operatorSIM1, isSIM1Ready);
            simList.put(operatorSIM2, isSIM2Ready);
        } else {
            // Forces single-SIM handling so checkSimIsValid compares against operatorSIM1 only.
            isDualSIM = false;
            // If slot one is empty but slot two has operator "B", slot two's operator and
            // readiness are moved into the SIM1 fields.
            if (TextUtils.isEmpty(operatorSIM1) && !TextUtils.isEmpty(operatorSIM2)) {
                operatorSIM1 = operatorSIM2;
                isSIM1Ready = isSIM2Ready;
            }
        }
    }

    /**
     * Returns true only when the trimmed input is non-empty and passes the format check; both
     * failures show the same message.
     */
    private boolean validateInput() {
        boolean flg = false;

        if (TextUtils.isEmpty(txtPhoneNo.getText().toString().trim())) {
            showAlertMessage(getString(R.string.msg_only_mpt), VALIDATE_MSG);
        } else if (!PhoneNumberDictionary.isValidFormat(txtPhoneNo.getText().toString().trim(), "mpt")) {
            showAlertMessage(getString(R.string.msg_only_mpt), VALIDATE_MSG);
            Log.e("wrong format :", "phone no");
        } else {
            flg = true;
        }

        return flg;
    }

    /**
     * Opens password setup with the verified number; a returning user who is logged in is logged
     * out first so the new number starts a fresh session.
     */
    private void goPasswordSetup() {

        Intent intent = new Intent(this, PasswordSetupActivity.class);

        if (!TextUtils.isEmpty(movieTitle))
            intent.putExtra("content_id", movieTitle);
        intent.putExtra("phoneno", phoneNo);

        if (!isNewUser && session.isLoggedIn())
            session.logoutUser();

        startActivity(intent);
    }

    /**
     * Shows an info alert whose OK action depends on alertType; with IS_NEW_USER the dialog cannot
     * be cancelled, so the user can only leave it through the password setup path.
     */
    private void showAlertMessage(String msg, final String alertType) {

        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
        TextView txtMessage = new TextView(this);
        txtMessage.setText(msg);
        txtMessage.setTypeface(App.getApplication().getSystemFont());
        alertDialogBuilder
                .setTitle("Info")
                .setView(txtMessage)
                .setCancelable(true)
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // Only the IS_NEW_USER type navigates; every other type just closes and
                        // reselects the field.
                        if (alertType.equals(IS_NEW_USER))
                            goPasswordSetup();
                        dialog.dismiss();
                        // Selecting the text lets the user retype the number straight away after a
                        // validation error.
                        txtPhoneNo.selectAll();
                    }
                });
        if (alertType.equals(IS_NEW_USER))
            alertDialogBuilder.setCancelable(false);

        alertDialogBuilder.create().show();
    }

    /**
     * Stores the verified user row locally; billingState picks which title string is saved with
     * the row.
     */
    private void saveUser(Boolean billingState) {
        db = new SQLHelper(getApplicationContext());
        // Reads the device id again here, which needs phone-state access just as registerProcess
        // does.
        db.addUser(phoneNo, verifyNo, getImeiNo(),
                (billingState) ? getString(R.string.title_activity_Billing) : getString(R.string.title_activity_UnBilling), 0,phoneNo );
    }

    /**
     * Decides where a verified user goes after billing registration succeeds.
     */
    private void goNextScreen() {
        // A returning user who verified the same number they are signed in with goes straight to
        // the player.
        if (!isNewUser && prePhoneNo.equals(phoneNo)) {
            Intent intent = new Intent(this, PlayerActivity.class);
            intent
                    .putExtra("content_id", movieTitle)
                    .putExtra("Activity", "Chooser")
                    .putExtra("billingPhoneNo", phoneNo)
                    .putExtra("phoneNo", phoneNo)
                    .putExtra("imeiNo", getImeiNo());
            startActivity(intent);
        } else {
            // Everyone else gets an alert whose OK opens password setup.
            showAlertMessage(getString(R.string.msg_fill_password_initial), IS_NEW_USER);
        }
    }

    /**
     * Opens the SMS app addressed to the billing number with the billing text already filled in;
     * the user still has to send it.
     */
    private void callSMSIntent() {
        Intent smsIntent = new Intent(android.content.Intent.ACTION_VIEW);
        smsIntent.setType("vnd.android-dir/mms-sms");
        // The number is URI-encoded so characters in the resource string do not break the smsto
        // address.
        smsIntent.setData(Uri.parse("smsto:" + Uri.encode(getString(R.string.billing_phno))));
        smsIntent.putExtra("sms_body", getString(R.string.bill_message));
        startActivity(smsIntent);
    }

    /**
     * Reports whether the given operator matches a usable SIM.
     */
    private boolean checkSimIsValid(String operator) {
        boolean flg = false;

        // In dual mode the name must match exactly and that SIM must be ready.
        if (isDualSIM) {
            for (Map.Entry<String, Boolean> pair : simList.entrySet()) {
                if (operator.equals(pair.getKey()) && pair.getValue()) {
                    flg = true;
                    break;
                }
            }
        } else {
            // In single mode the match ignores case and surrounding spaces and does not check
            // readiness.
            if (operator.toLowerCase().trim().equals(operatorSIM1.toLowerCase().trim())) {
                flg = true;
            }
        }
        return flg;
    }

    /**
     * Asks the user to confirm that the number shown is the one that will send the SMS before the
     * SMS app opens.
     */
    private void sendMessage(String message) {

        try {
            LayoutInflater layoutInflater = LayoutInflater
                    .from(VerifyPhoneActivity.this);
            View promptView = layoutInflater.inflate(R.layout.dialog_view, null);

            TextView txtTitle = promptView.findViewById(R.id.msg_title);
            txtTitle.setText(R.string.title_subscribe);
            txtTitle.setTypeface(App.getApplication().getSystemFont());

            TextView txtBody = promptView.findViewById(R.id.msg_body);
            // The verified phoneNo is inserted into the confirmation text through the resource's
            // format placeholder.
            String str = String.format(getResources().getString(R.string.confirm_same_phoneno),phoneNo);
            txtBody.setText(str);
            txtBody.setTypeface(App.getApplication().getSystemFont());

            Button buttonYes = promptView.findViewById(R.id.btn_ok);
            buttonYes.setText(R.string.is_same);
            buttonYes.setTypeface(App.getApplication().getSystemFont());

            Button buttonNo = promptView.findViewById(R.id.btn_cancel);
            buttonNo.setText(R.string.is_not_same);
            buttonNo.setTypeface(App.getApplication().getSystemFont());

            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(VerifyPhoneActivity.this);
            alertDialogBuilder.setView(promptView);
            alertDialogBuilder.setCancelable(false);

            final AlertDialog dialog = alertDialogBuilder.create();


            // Answering "not the same" closes the dialog and shows an explanatory alert instead of
            // opening SMS.
            buttonNo.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    dialog.cancel();
                    showAlertMessage(getString(R.string.mpt_operator_sms), VALIDATE_MSG);
                }
            });

            // Only the confirming button goes on to open the SMS app.
            buttonYes.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    dialog.cancel();
                    callSMSIntent();
                }
            });

            dialog.show();

        } catch (Exception e) {
            // Any failure while building the dialog falls back to a plain alert so the flow does
            // not crash.
            showAlertMessage("Fail to do billing.", VALIDATE_MSG);
            e.printStackTrace();
        }
    }

    /**
     * Posts the phone number and device id to the verify endpoint; a success reply leads to
     * saveUser and saveBillingPhoneNo, any other reply leads to the billing confirmation dialog.
     */
    private void registerProcess() {
        // The progress dialog stays up until a reply or error arrives, and both callbacks hide it.
        App.getApplication().showProgressDialog(this);
        String url = App.getApplication().strVerifyPhoneNo();

        JSONObject jsonObject = new JSONObject();
        // Only a missing permission stops the request; other exceptions are printed and the
        // request is still sent with whatever fields were added.
        try {
            jsonObject.put("phoneNo", phoneNo);
            jsonObject.put("imeino", getImeiNo());
        } catch (SecurityException e) {
            // The device id needs the phone-state permission: ask for it again instead of verifying
            App.getApplication().hideProgress();
            showPhoneStatePermission();
            return;
        } catch (Exception e) {
            e.printStackTrace();
        }

        // With a non-null JSON body, this Volley request is sent as a POST.
        JsonObjectRequest request = new JsonObjectRequest(url, jsonObject,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        try {
                            Log.d("Response", response.getString("message"));
                            App.getApplication().hideProgress();
                            // An exact "success" message is the only reply that continues to
                            // storage and billing registration.
                            if (response.getString("message").equals("success")) {
                                verifyNo = response.getString("verify_no");

                                saveUser(true);
                                saveBillingPhoneNo();
                            } else if (response != null && !response.getString("message").equals("success")) {

                                // Any other message offers to bill by SMS instead.
                                showBillingMessage();
                            } else {
                                // Builds an error dialog from a fixed text in the app's font.
                                TextView txtMessage = new TextView(VerifyPhoneActivity.this);
                                txtMessage.setText("\u1021\u1001\u103a\u1000\u1039\u1021\u101c\u1000\u1039\u101b\u101a\u1030\u1001\u103a\u102d\u1010\u1039\u1006\u1000\u1039\u1019\u1088\u1021\u1006\u1004\u1039\u1019\u1031\u103b\u1015\u103b\u1016\u1005\u1039\u1031\u1014\u1015\u102b\u101e\u100a\u1039\u104b \u1031\u1014\u102c\u1000\u1039\u1019\u103d\u103b\u1015\u1014\u1039\u1080\u1000\u102d\u1033\u1038\u1005\u102c\u1038\u107e\u1000\u100a\u1039\u1037\u1015\u102b\u104b");
                                txtMessage.setTypeface(App.getApplication().getSystemFont());
                                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(VerifyPhoneActivity.this);
                                alertDialogBuilder.setTitle("Error");
                                alertDialogBuilder.setView(txtMessage);
                                alertDialogBuilder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                    }
                                });
                                alertDialogBuilder.create().show();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            App.getApplication().hideProgress();
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        error.printStackTrace();
                        Toast.makeText(VerifyPhoneActivity.this, "Error in connecting server", Toast.LENGTH_LONG).show();
                        App.getApplication().hideProgress();
                    }
                });

        // Queued requests run asynchronously, so this method returns before any callback fires.
        App.getApplication().addToRequestQueue(request);
    }

    /**
     * Offers to send the billing SMS; cancelling just closes the dialog, while sending opens the
     * number confirmation from sendMessage.
     */
    private void showBillingMessage() {
        LayoutInflater layoutInflater = LayoutInflater
                .from(VerifyPhoneActivity.this);
        View promptView = layoutInflater.inflate(R.layout.dialog_view, null);

        TextView txtTitle = promptView.findViewById(R.id.msg_title);
        txtTitle.setText("info");
        txtTitle.setTypeface(App.getApplication().getSystemFont());

        TextView txtBody = promptView.findViewById(R.id.msg_body);
        String str = getString(R.string.msg_confirm_to_bill);

        txtBody.setText(str);
        txtBody.setTypeface(App.getApplication().getSystemFont());

        Button buttonYes = promptView.findViewById(R.id.btn_ok);
        buttonYes.setText(R.string.lbl_send);
        buttonYes.setTypeface(App.getApplication().getSystemFont());

        Button buttonNo = promptView.findViewById(R.id.btn_cancel);
        buttonNo.setText(R.string.lbl_cancel_send);
        buttonNo.setTypeface(App.getApplication().getSystemFont());

        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(VerifyPhoneActivity.this);
        alertDialogBuilder.setView(promptView);
        alertDialogBuilder.setCancelable(false);

        final AlertDialog dialog = alertDialogBuilder.create();


        // Dismissing leaves the user on this screen to try another number.
        buttonNo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                dialog.dismiss();
            }
        });

        // Confirming leads to sendMessage, which shows the number check before the SMS app opens.
        buttonYes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                dialog.cancel();
                sendMessage(getString(R.string.bill_message));
            }
        });
        dialog.show();
    }

    /**
     * Registers phoneNo as both the user number and the billing number, then moves on through
     * goNextScreen on success.
     */
    private void saveBillingPhoneNo() {
        // Shows the progress dialog again, since the verify callback hid it just before calling
        // this method.
        App.getApplication().showProgressDialog(this);
        String url = App.getApplication().strAddSubscribe();

        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("phoneNo", phoneNo);
            jsonObject.put("billingNo", phoneNo);

        } catch (Exception e) {
            e.printStackTrace();
        }


        // Sent as a POST because the body is non-null, like the verify request.
        JsonObjectRequest request = new JsonObjectRequest(url, jsonObject,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        try {
                            Log.d("Response", response.getString("message"));
                            if (response.getString("message").equals("success")) {
                                Log.d("billing", "success");

                                // Navigation happens only on an exact "success" message.
                                goNextScreen();

                            } else {
                                // On failure, the title and text of the alert come from the server
                                // reply's own fields.
                                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(VerifyPhoneActivity.this);
                                alertDialogBuilder.setTitle(response.getString("messageTitle"));
                                alertDialogBuilder.setMessage(response.getString("messageBody"));
                                alertDialogBuilder.create().show();
                            }

                            // Hidden after both branches, including after goNextScreen starts its
                            // screen or alert.
                            App.getApplication().hideProgress();
                        } catch (JSONException e) {
                            e.printStackTrace();
                            App.getApplication().hideProgress();
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        error.printStackTrace();
                        // Network failure uses the validation alert type, so OK returns the user
                        // to the phone field.
                        showAlertMessage("Error in connecting server", VALIDATE_MSG);
                        App.getApplication().hideProgress();
                    }
                });

        App.getApplication().addToRequestQueue(request);
    }

    /**
     * Calling code must cope with a SecurityException when phone-state access has not been
     * granted; registerProcess catches it.
     */
    @SuppressLint("MissingPermission")
    private String getImeiNo() {
        TelephonyManager telephonyManager;
        telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

        // Returns the device id reported by the telephony service.
        return telephonyManager.getDeviceId();
    }
}
