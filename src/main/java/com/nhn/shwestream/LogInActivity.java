/*
 * Handles sign-in by phone number and password, plus a request for a password-reset code. The
 * login button runs validateInput. It checks that both fields are filled and that the typed
 * digits, with "09" in front, match the number stored locally by SQLHelper; on a mismatch it opens
 * phone verification instead. checkLogIn then posts the number with a "959" prefix, the password
 * and the device id. On success it either runs checkValidVerifier, whose reply picks the player,
 * device-change or registration path, or opens ChooserActivity. Each request is bracketed by
 * startDialog and stopStatusDialog, which share the progressDialog field.
 */
package com.nhn.shwestream;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.telephony.TelephonyManager;
import android.text.InputType;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.StringRequest;
import com.nhn.shwestream.app.SessionManager;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class LogInActivity extends AppCompatActivity {
    private static final String TAG = LogInActivity.class.getSimpleName();
    /**
     * Dialog states passed to showAlertDialog. Only TNS_FORGOT_PASS and TNS_FORGOT_PASS_VERIFY
     * give its OK button an action beyond closing the dialog.
     */
    private static final String TNS_VALIDATE = "validate";
    private static final String TNS_FORGOT_PASS = "forgot_password";
    private static final String TNS_FORGOT_PASS_VERIFY = "forgot_password_verify";
    private EditText txtLoginPhoneNo, txtPassword;
    private Button btnLogIn;
    private boolean isRegister;
    private SQLHelper dB;
    /**
     * phoneNo is the locally stored number read in onCreate, not the typed one. contentTitle holds
     * the content_id extra or an empty string, and an empty value sends a successful login to
     * ChooserActivity instead of the content check.
     */
    private String phoneNo, contentTitle, fromActivity;
    /**
     * Replaced on each showActivityIndicator call. stopStatusDialog dereferences it, so it relies
     * on startDialog having run at least once before.
     */
    private ProgressDialog progressDialog;
    private TextView txtForgotPassword;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        dB = new SQLHelper(this);
        // This stored number, not what is typed into the form, is what the reset-code request and
        // the verification screens receive.
        phoneNo = dB.getUserDetails().get("phoneno");
        setContentView(R.layout.activity_log_in);

        setUIComponent();
        Intent intent = getIntent();

        // Missing extras become empty strings rather than null; contentTitle is later tested with
        // TextUtils.isEmpty to choose the route after login.
        if (intent.hasExtra("Activity")) {
            fromActivity = intent.getStringExtra("Activity");
        } else {
            fromActivity = "";
        }

        if (intent.hasExtra("content_id")) {
            contentTitle = intent.getStringExtra("content_id");

        } else {
            contentTitle = "";
        }

    }

    @Override
    protected void onNewIntent(Intent intent) {

        if (intent != null) {
            // Only replaces what getIntent returns. fromActivity and contentTitle were read in
            // onCreate and are not re-read here, so extras in the new intent do not change them.
            setIntent(intent);
        }
    }

    public void goForgotPassword(View v) {

        // This call only asks for confirmation; pressing OK in the dialog is what sends the
        // reset-code request through getVerifyCodeForPassword.
        showAlertDialog(getString(R.string.msg_get_code_password_change), TNS_FORGOT_PASS);
    }

    private void setUIComponent() {


        txtLoginPhoneNo = findViewById(R.id.txtLogInPhoneNo);
        txtPassword = findViewById(R.id.txt_password);
        btnLogIn = findViewById(R.id.btnLogin);
        // Digits only, because the input is later joined to fixed prefixes: "09" for the local
        // match and "959" for the server.
        txtLoginPhoneNo.setInputType(InputType.TYPE_CLASS_NUMBER);
        txtForgotPassword = findViewById(R.id.txt_forgot_password);
        txtLoginPhoneNo.setTypeface(App.getApplication().getSystemFont());
        txtPassword.setTypeface(App.getApplication().getSystemFont());
        btnLogIn.setTypeface(App.getApplication().getSystemFont());
        txtForgotPassword.setTypeface(App.getApplication().getSystemFont());
        setActionListener();


    }

    private void setActionListener() {
        btnLogIn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {


                if (validateInput()) {
                    // Runs only when validateInput returned true. The typed digits get "959" in
                    // front, so typed 123456789 is sent as 959123456789.
                    checkLogIn("959" + txtLoginPhoneNo.getText().toString().trim(), txtPassword.getText().toString().trim());

                    }

            }
        });


    }

    private boolean validateInput() {
        boolean valid;


        // The checks run in order and stop at the first failure, showing one dialog and moving
        // focus to the field that failed.
        if (TextUtils.isEmpty(txtLoginPhoneNo.getText().toString().trim())) {
            showAlertDialog(getString(R.string.phoneno_require), TNS_VALIDATE);
            txtLoginPhoneNo.requestFocus();
            valid = false;
        } else if (TextUtils.isEmpty(txtPassword.getText().toString().trim())) {
            showAlertDialog(getString(R.string.password_require), TNS_VALIDATE);
            txtPassword.requestFocus();
            valid = false;

        } else {
            //check verify phone or not

            HashMap<String, String> user = dB.getUserDetails();

            // The stored number must equal "09" plus the typed digits, so typed 123456789 needs a
            // stored 09123456789. Any other value blocks login and opens verification, with the
            // stored verifyno as the pass code.
            String regPhoneNo = user.get("phoneno");

            if (!regPhoneNo.equals("09" + txtLoginPhoneNo.getText().toString().trim())) {

                goToVerifyPhone(user.get("verifyno"));
                valid = false;
            } else {
                valid = true;
            }


        }


        return valid;
    }

    /**
     * Explains that login needs the registered number. On OK it opens VerifyPhoneActivity as an
     * existing user, passing the stored number, the given pass code and contentTitle so the chosen
     * content survives the detour.
     */
    private void goToVerifyPhone(final String passCode) {

        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
        TextView txtMessage = new TextView(this);
        txtMessage.setText(getString(R.string.msg_need_same_reg_phoneno));
        txtMessage.setTypeface(App.getApplication().getSystemFont());
        alertDialogBuilder.setTitle("Info")
                .setView(txtMessage)
                .setCancelable(true)
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        // if this button is clicked, open phone verification
                        Intent intent = new Intent(LogInActivity.this, VerifyPhoneActivity.class);
                        intent.putExtra("isNewUser", false);
                        intent.putExtra("usingPhone", phoneNo);
                        intent.putExtra("password", passCode);
                        intent.putExtra("content_id", contentTitle);
                        startActivity(intent);
                    }
                });

        AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.show();

    }


    /**
     * The OK action depends on state: TNS_FORGOT_PASS sends the reset-code request,
     * TNS_FORGOT_PASS_VERIFY opens PasswordVeriftyActivity for the stored number and finishes this
     * screen, and any other state just closes the dialog.
     */
    private void showAlertDialog(String message, final String state) {

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        TextView txtMessage = new TextView(this);
        txtMessage.setText(message);
        txtMessage.setTypeface(App.getApplication().getSystemFont());
        builder.setView(txtMessage)
                .setCancelable(true)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        if (state.equals(TNS_FORGOT_PASS)) {
                            getVerifyCodeForPassword();


                        } else if (state.equals(TNS_FORGOT_PASS_VERIFY)) {
                            Intent intent = new Intent(LogInActivity.this, PasswordVeriftyActivity.class);
                            intent.putExtra("phoneno", phoneNo);
                            startActivity(intent);
                            finish();


                        }
                        dialog.cancel();

                    }
                });
        // The verify-state dialog cannot be closed with back or an outside touch, so the user has
        // to press OK and move on to the verification screen.
        if (state.equals(TNS_FORGOT_PASS_VERIFY)) {
            builder.setCancelable(false);
        } else {
            builder.setCancelable(true);
        }


        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Posts the stored number and device id to the register endpoint. A "success" message leads to
     * the TNS_FORGOT_PASS_VERIFY dialog.
     */
    private void getVerifyCodeForPassword() {

        startDialog("Requesting code...");
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("phoneNo", phoneNo);
            jsonObject.put("imeino", getImeiNo());

        } catch (Exception e) {
            e.printStackTrace();
        }


        String url = App.getApplication().strRegister();

        JsonObjectRequest verifyRequest = new JsonObjectRequest(url, jsonObject,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {

                        stopStatusDialog();
                        try {

                            Log.d("Response", response.getString("message"));
                            App.getApplication().hideProgress();
                            // Any message other than "success" shows nothing: the user only sees
                            // the spinner close.
                            if (response != null && response.getString("message").equals("success")) {


                                showAlertDialog(getString(R.string.register_message), TNS_FORGOT_PASS_VERIFY);
                            }
                        } catch (JSONException e) {

                            e.printStackTrace();
                            // A reply without a "message" key throws on getString and ends up
                            // here.
                            showAlertDialog(getString(R.string.msg_json_error), TNS_VALIDATE);

                        }

                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {

                // A network failure only closes the spinner and re-enables the fields; no message
                // is shown.
                error.printStackTrace();
                stopStatusDialog();

            }
        });
        App.getApplication().addToRequestQueue(verifyRequest);

    }

    /**
     * The parameters shadow the fields. phoneNo here is the "959"-prefixed typed number, and it is
     * the value SessionManager records on success.
     */
    private void checkLogIn(final String phoneNo, final String password) {

        // Tag used to cancel the request
        String tag_string_req = "req_login";


        startDialog(getString(R.string.login_user_progress_message));

        // The number, password and device go in the body of a POST, so no URL carries them
        StringRequest strReq = new StringRequest(Request.Method.POST,
                App.getApplication().strValidateLogin(), new Response.Listener<String>() {

            @Override
            public void onResponse(String response) {
                Log.d(TAG, "Login Response: " + response);

                stopStatusDialog();

                try {
                    JSONObject jObj = new JSONObject(response);

                    // The "login" value picks the outcome: "success" logs in, "fail" shows the
                    // phone-number message, "wrong" the wrong-password message, and anything else
                    // a generic failure. A missing key throws and shows the JSON error.
                    if (jObj.getString("login").equals("success")) {

                        SessionManager.getInstance().setLogin(true, phoneNo);


                        // With a content_id, the device and subscription are checked before
                        // playback. Without one, ChooserActivity opens with Activity set to
                        // Billing and this screen finishes.
                        if (!TextUtils.isEmpty(contentTitle)) {

                            checkValidVerifier();

                        } else {

                            Intent intent = new Intent(LogInActivity.this, ChooserActivity.class)
                                    .putExtra("Activity", "Billing");
                            startActivity(intent);
                            finish();
                        }


                        // Shown on both branches, even while the content check is still running.
                        Toast.makeText(getBaseContext(), "Login Successful", Toast.LENGTH_SHORT).show();

                    } else if (jObj.getString("login").equals("fail")) {

                        showAlertDialog(getString(R.string.msg_phone_no_exist), TNS_VALIDATE);

                    } else if (jObj.getString("login").equals("wrong")) {
                        showAlertDialog(getString(R.string.msg_wrong_password), TNS_VALIDATE);

                    } else {

                        showAlertDialog(getString(R.string.msg_login_fail), TNS_VALIDATE);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    showAlertDialog(getString(R.string.msg_json_error), TNS_VALIDATE);
                }

            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {

                // A connection error gives both a toast and a dialog.
                Toast.makeText(getApplicationContext(), "Error in Connection", Toast.LENGTH_LONG).show();
                showAlertDialog(getString(R.string.msg_error_server), TNS_VALIDATE);
                stopStatusDialog();
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("phoneNo", phoneNo);
                params.put("password", password);
                // getParams runs when Volley builds the request body, so the device id is read at
                // send time rather than when checkLogIn is called.
                params.put("deviceno", getImeiNo());
                return params;
            }
        };

        // Adding request to request queue
        App.getApplication().addToRequestQueue(strReq, tag_string_req);
    }

    /**
     * Posts the stored number, device id and stored verifyno to the verify endpoint, sending the
     * stored number as both phoneNo and billingPhoneNo.
     */
    private void checkValidVerifier() {

        // The progress text is the literal string "validate", not a string resource.
        startDialog(TNS_VALIDATE);

        String url = App.getApplication().strVerify();

        JSONObject jsonObject = new JSONObject();

        try {
            // Opens a new SQLHelper on the application context and replaces dB before the user
            // record is read.
            dB = new SQLHelper(getApplicationContext());
            HashMap<String, String> user = dB.getUserDetails();


            jsonObject.put("phoneNo", phoneNo);
            jsonObject.put("imeino", getImeiNo());
            jsonObject.put("password", user.get("verifyno"));
            jsonObject.put("billingPhoneNo", phoneNo);

        } catch (Exception e) {
            e.printStackTrace();
        }

        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest
                (Request.Method.POST, url, jsonObject, new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        try {
                            stopStatusDialog();
                            Log.d("Response", response.getString("message"));

                            // Routing on the reply: "success" opens the player, "verify" or "wait"
                            // open the device-change dialog with the server's messageBody, and any
                            // other message offers registration.
                            if (response.getString("message").equals("success")) {

                                goPlayer();


                            } else if (response != null && response.getString("message").equals("verify") || response.getString("message").equals("wait")
                                    ) {

                                goDeviceChange(response.getString("messageBody"));
                            } else if (response != null && !response.getString("message").equals("success")) {
                                goRegister();
                            } else {
                                showAlertDialog(getString(R.string.msg_error_server), TNS_VALIDATE);
                            }


                        } catch (JSONException e) {
                            e.printStackTrace();
                            showAlertDialog(getString(R.string.msg_error_server), TNS_VALIDATE);
                        }

                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // Only a toast; the fields are re-enabled so the user can try again.
                        error.printStackTrace();
                        Toast.makeText(LogInActivity.this, "Error in connecting server", Toast.LENGTH_LONG).show();
                        stopStatusDialog();
                    }
                });

        App.getApplication().addToRequestQueue(jsonObjectRequest);

    }

    /**
     * Builds a dialog from the dialog_view layout that back cannot close. Cancel only dismisses
     * it, while the confirm button closes it and opens VerifyPhoneActivity as a new user.
     */
    private void goRegister() {

        LayoutInflater layoutInflater = LayoutInflater.from(this);
        View promptView = layoutInflater.inflate(R.layout.dialog_view, null);

        TextView txtTitle = promptView.findViewById(R.id.msg_title);
        txtTitle.setText("info");
        txtTitle.setTypeface(App.getApplication().getSystemFont());


        TextView txtBody = promptView.findViewById(R.id.msg_body);

        String str = getString(R.string.msg_fill_subscribe_phoneno);

        txtBody.setText(str);
        txtBody.setTypeface(App.getApplication().getSystemFont());
        Button buttonYes = promptView.findViewById(R.id.btn_ok);
        buttonYes.setText(R.string.ok_to_fill_phoneno);
        buttonYes.setTypeface(App.getApplication().getSystemFont());
        Button buttonNo = promptView.findViewById(R.id.btn_cancel);
        buttonNo.setText(R.string.cancel_fill);
        buttonNo.setTypeface(App.getApplication().getSystemFont());
        // setup a dialog window
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
        alertDialogBuilder.setView(promptView);
        alertDialogBuilder.setCancelable(false);

        // create an alert dialog
        final AlertDialog dialog = alertDialogBuilder.create();
        buttonNo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Dismiss dialog
                dialog.dismiss();
            }
        });


        buttonYes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.cancel();
                goToSubscriber();


            }
        });
        dialog.show();

    }

    private void goToSubscriber() {
        // isNewUser true sets this route apart from goToVerifyPhone; content_id is carried along
        // so playback can resume afterwards.
        Intent intent = new Intent(this, VerifyPhoneActivity.class).putExtra("isNewUser", true)
                .putExtra("content_id", contentTitle);

        startActivity(intent);
    }

    /**
     * Shows the server's text. OK opens DeviceChangeActivity with contentTitle and finishes this
     * screen.
     */
    private void goDeviceChange(String message) {

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        TextView txtMessage = new TextView(this);
        txtMessage.setText(message);
        txtMessage.setTypeface(App.getApplication().getSystemFont());
        builder.setView(txtMessage)
                .setCancelable(true)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // If click OK then go To DeviceChangeActivity
                        Intent intent = new Intent(LogInActivity.this, DeviceChangeActivity.class);
                        intent.putExtra("content_id", contentTitle);
                        startActivity(intent);
                        dialog.cancel();

                       finish();
                    }
                });
        // This overrides the setCancelable(true) above, so only OK closes the dialog.
        builder.setCancelable(false);

        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * The player's extras come from the local user record rather than from this screen's fields.
     * finish is not called, so this screen stays on the back stack.
     */
    private void goPlayer() {
        dB = new SQLHelper(getApplicationContext());
        HashMap<String, String> user = dB.getUserDetails();
        Intent intent = new Intent(this, PlayerActivity.class).putExtra("content_id", contentTitle).putExtra("Activity", "LogIn")
                .putExtra("phoneNo", user.get("phoneno"))
                .putExtra("billingPhoneNo", user.get("billing_phone_no"))
                .putExtra("imeiNo", user.get("imeino"));

        startActivity(intent);
    }


    /**
     * Disables the two text fields before showing the blocking spinner; the login button itself is
     * not disabled.
     */
    private void startDialog(String message) {

        setFormEnabled(false);
        showActivityIndicator(message);
    }

    private void stopStatusDialog() {

        // The isShowing check avoids dismissing a spinner that is already closed. The fields are
        // re-enabled either way.
        if (progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        setFormEnabled(true);

    }

    private void setFormEnabled(Boolean enabled) {

        txtLoginPhoneNo.setEnabled(enabled);
        txtPassword.setEnabled(enabled);


    }

    /**
     * A new ProgressDialog each time. Back and outside touches cannot cancel it, so only
     * stopStatusDialog closes it.
     */
    private void showActivityIndicator(String message) {

        progressDialog = new ProgressDialog(this);

        TextView txtMessage = new TextView(this);
        txtMessage.setText(message);
        txtMessage.setTypeface(App.getApplication().getSystemFont());
        progressDialog.setView(txtMessage);

        progressDialog.show();
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.setCancelable(false);


    }

    private String getImeiNo() {
        // Returns the telephony device id; it is sent as deviceno in the login request and as
        // imeino in the other two requests.
        TelephonyManager telephonyManager = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager.getDeviceId();
    }
}
