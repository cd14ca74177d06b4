/*
 * Lets the user set a new password for the number passed in the phoneno extra. The save button
 * runs isValidatePass, which needs both fields filled and equal after trimming. checkLogIn then
 * posts the number, device id, new password and a cepass flag to the register endpoint. A
 * "success" reply shows a dialog whose OK opens LogInActivity, with content_id when present, and
 * finishes this screen. Other replies and network errors show a failure message. startDialog and
 * stopStatusDialog share progressDialog to lock the form while the request is pending.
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
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class PasswordSetupActivity extends AppCompatActivity {
    private static final String TAG = PasswordSetupActivity.class.getSimpleName();
    /**
     * Dialog states for showAlertDialog; only PASS_STAGE gives the OK button a navigation action.
     */
    private static final String VALIDATE_STAGE = "validate";
    private static final String PASS_STAGE = "pass";
    private EditText txtPassword, txtConfirmPassword;
    private Button btnSave;
    private SQLHelper dB;
    private String billingPhoneNo, subscribeState, imeiNo, password, movieTitle, phoneNo;
    private ProgressDialog progressDialog;
    private Boolean isPromotion;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_passwordsetup);

        setUIComponent();


        Intent intent = getIntent();
        // getStringExtra returns null when the extra is absent, and that value is put into the
        // request as is.
        phoneNo = intent.getStringExtra("phoneno");
    }

    private void setUIComponent() {
        txtPassword = findViewById(R.id.txt_password_setup);
        txtConfirmPassword = findViewById(R.id.txt_confirm_password_setup);
        btnSave = findViewById(R.id.btn_save_password);
        txtPassword.setTypeface(App.getApplication().getSystemFont());
        txtConfirmPassword.setTypeface(App.getApplication().getSystemFont());
        btnSave.setTypeface(App.getApplication().getSystemFont());
        setActionListener();
        // movieTitle is read here during setup. A missing extra becomes an empty string, which
        // later keeps content_id off the login intent.
        Intent intent = getIntent();
        if (intent.hasExtra("content_id")) {
            movieTitle = intent.getStringExtra("content_id");
        } else {
            movieTitle = "";
        }

    }

    private void setActionListener() {

        btnSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (isValidatePass()) {
                    // Only the trimmed first field is sent; the confirmation field is used only
                    // for the match check.
                    checkLogIn(txtPassword.getText().toString().trim());
                }
            }
        });
    }

    private boolean isValidatePass() {

        boolean valid = false;
        // The checks stop at the first failure. Both values are trimmed before comparing, so "abc
        // " and "abc" count as equal.
        if (TextUtils.isEmpty(txtPassword.getText().toString().trim())) {
            showAlertDialog(getString(R.string.password_require), VALIDATE_STAGE);
        } else if (TextUtils.isEmpty(txtConfirmPassword.getText().toString().trim())) {
            showAlertDialog(getString(R.string.confirm_password_require), VALIDATE_STAGE);

        } else if (!txtPassword.getText().toString().trim().equals(txtConfirmPassword.getText().toString().trim())) {
            showAlertDialog(getString(R.string.same_password_require), VALIDATE_STAGE);

        } else {
            valid = true;

        }
        return valid;
    }

    private void showAlertDialog(String message, final String state) {

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        TextView txtMessage = new TextView(this);
        txtMessage.setText(message);
        txtMessage.setTypeface(App.getApplication().getSystemFont());
        builder.setView(txtMessage)
                .setCancelable(true)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {

                        // Only after a successful change does OK open LogInActivity and finish
                        // this screen; in the validate state it just closes the dialog.
                        if (state.equals(PASS_STAGE)) {
                            Intent intent = new Intent(PasswordSetupActivity.this, LogInActivity.class);
                            if (!TextUtils.isEmpty(movieTitle)) {
                                intent.putExtra("content_id", movieTitle);
                            }
                            startActivity(intent);
                            finish();
                        }

                        dialog.cancel();
                    }
                });

        AlertDialog alert = builder.create();
        alert.show();
    }

    private void checkLogIn(String password) {
        JSONObject jsonObject = new JSONObject();
        startDialog(getString(R.string.login_user_progress_message));

        try {
            jsonObject.put("phoneNo", phoneNo);
            jsonObject.put("imeino", getImeiNo());
            jsonObject.put("password", password);
            // cepass is set to "yes" on every save from this screen.
            jsonObject.put("cepass", "yes");

        } catch (Exception e) {
            e.printStackTrace();
        }


        String url = App.getApplication().strRegister();

        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest
                (Request.Method.POST, url, jsonObject, new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {


                        stopStatusDialog();


                        try {


                            Log.d("Response", response.getString("message"));
                            App.getApplication().hideProgress();
                            // Any message other than "success" counts as a failed change; a
                            // missing "message" key goes to the JSON error dialog instead.
                            if (response != null && response.getString("message").equals("success")) {

                                showAlertDialog(getString(R.string.msg_complete_change_password), PASS_STAGE);

                            } else {
                                showAlertDialog(getString(R.string.msg_fail_change_password), VALIDATE_STAGE);
                            }


                        } catch (JSONException e) {
                            e.printStackTrace();
                            showAlertDialog(getString(R.string.msg_json_error), VALIDATE_STAGE);
                        }

                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {

                        error.printStackTrace();
                        stopStatusDialog();
                        // A network error shows the same failure text as a reply that is not
                        // "success".
                        showAlertDialog(getString(R.string.msg_fail_change_password), VALIDATE_STAGE);

                    }
                });
        App.getApplication().addToRequestQueue(jsonObjectRequest);

    }


    private void startDialog(String message) {

        setFormEnabled(false);
        showActivityIndicator(message);
    }

    /**
     * Relies on startDialog having created progressDialog before any reply arrives.
     */
    private void stopStatusDialog() {

        if (progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        setFormEnabled(true);

    }

    /**
     * The save button is disabled along with both fields, so it cannot be tapped again while a
     * request is pending.
     */
    private void setFormEnabled(Boolean enabled) {

        txtConfirmPassword.setEnabled(enabled);
        txtPassword.setEnabled(enabled);
        btnSave.setEnabled(enabled);


    }

    private void showActivityIndicator(String message) {

        // A new ProgressDialog each time; it cannot be cancelled, so only stopStatusDialog closes
        // it.
        progressDialog = new ProgressDialog(this);

        TextView txtMessage = new TextView(this);
        txtMessage.setText(message);
        txtMessage.setTypeface(App.getApplication().getSystemFont());
        progressDialog.setView(txtMessage);

        progressDialog.show();
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.setCancelable(false);


    }

    /**
     * Reloads the stored user record into the fields and writes it back through updateUser.
     * billing_state defaults to the billing title, and promotion_state becomes 1 only when stored
     * as "1", otherwise 0.
     */
    private void updateLocalUser() {
        dB = new SQLHelper(getApplicationContext());
        HashMap<String, String> user = dB.getUserDetails();

        phoneNo = user.get("phoneno");
        imeiNo = user.get("imeino");
        billingPhoneNo = user.get("billing_phone_no");
        password = user.get("verifyno");
        subscribeState = user.get("billing_state") == null ? getString(R.string.title_activity_Billing) : user.get("billing_state");
        isPromotion = user.get("promotion_state") == null ? false : user.get("promotion_state").equals("1");
        // A null stored number is written back as an empty string.
        phoneNo = phoneNo == null? "" :phoneNo.isEmpty() ? "" : phoneNo;
        dB.updateUser(phoneNo, password, imeiNo, subscribeState, isPromotion ? 1 : 0, billingPhoneNo);
    }

    /**
     * The same device id lookup as on the login screen, sent here as imeino.
     */
    private String getImeiNo() {
        TelephonyManager telephonyManager = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager.getDeviceId();
    }


}
