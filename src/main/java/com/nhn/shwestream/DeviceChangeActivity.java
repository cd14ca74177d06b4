/*
 * Confirms the user's number when they change device, in two steps driven by one button. The
 * stored number is prefilled without its prefix. The user first requests a code for it, then
 * submits that code to be checked, and success opens the player. Which step a click runs depends
 * on the button's label, and a successful code request relabels it. Details read once from
 * SQLHelper feed both requests, while billingPhoneNo is rewritten from the text field as input is
 * validated. A well-formed number that differs from the stored one sends the user to
 * VerifyPhoneActivity instead.
 */
package com.nhn.shwestream;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.InputType;
import android.util.Log;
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

import org.json.JSONException;
import org.json.JSONObject;

public class DeviceChangeActivity extends AppCompatActivity {

    private SessionManager sessionManager;

    /**
     * Number stored locally for the user; the checks in validateInput and checkVerifyCode compare
     * against it.
     */
    private String phoneNo;
    private String imeiNo;
    /**
     * Read from the stored verifyno column and sent with the verify request and to
     * VerifyPhoneActivity.
     */
    private String password;
    /**
     * Content id taken from the content_id extra and handed on to whichever screen is opened next.
     */
    private String title;
    /**
     * Full number including the 09 prefix, while the text field shows it without those two
     * characters.
     */
    private String billingPhoneNo;
    /**
     * Opened in onCreate and opened again in saveUser with the application context.
     */
    SQLHelper dB;

    /**
     * Set only after a successful code request and written to the database by saveUser.
     */
    private String billingState;

    // UI reference
    EditText txtVerifyNo;
    Button btnVerify;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_device_change);

        // The views must exist before getInfo fills the field, and dB must exist before getInfo
        // reads from it, hence this order.
        setUIComponent();
        dB = new SQLHelper(DeviceChangeActivity.this);

        sessionManager = SessionManager.getInstance();

        setOnClickListener();

        getInfo();
    }

    private void setUIComponent(){

        txtVerifyNo = findViewById(R.id.dv_change_phoneno);
        txtVerifyNo.setTypeface(App.getApplication().getSystemFont());
        txtVerifyNo.setInputType(InputType.TYPE_CLASS_NUMBER);
        btnVerify = findViewById(R.id.btn_dv_verify);
        btnVerify.setTypeface(App.getApplication().getSystemFont());
    }

    private void setOnClickListener(){

        btnVerify.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The label decides the step: while it reads the get-billing-code text, a click
                // requests a code; once getVerifyCode relabels it after success, clicks submit the
                // entered code.
                if (btnVerify.getText().toString().equals(getString(R.string.title_activity_get_billing_code))) {
                    checkVerifyCode();
                } else
                    checkValidVerifier();
            }
        });
    }

    private void getInfo(){
        HashMap<String, String> user = dB.getUserDetails();
        phoneNo = user.get("phoneno");
        imeiNo = user.get("imeino");
        billingPhoneNo= user.get("billing_phone_no");
        password = user.get("verifyno");
        txtVerifyNo.setHint(R.string.subscribe_phoneno);
        // Falls back to the stored number when no billing number is saved; one of them must be
        // non-null and at least two characters long, or the next line throws.
        billingPhoneNo = billingPhoneNo==null?phoneNo:billingPhoneNo;
        // Drops the two-character prefix for display, e.g. 09123456789 shows as 123456789;
        // validateInput adds 09 back.
        txtVerifyNo.setText(billingPhoneNo.substring(2, billingPhoneNo.length()));

        Intent in = getIntent();
        title = in.getStringExtra("content_id");
    }

    /**
     * Returns true only when the field is non-empty, passes the mpt format check and, prefixed
     * with 09, equals phoneNo. The first two failures show an alert. A well-formed but different
     * number fails with no alert here, leaving billingPhoneNo set to it for the caller's check.
     */
    private boolean validateInput(){
        boolean validate = false;
        if (txtVerifyNo.getText().toString().trim().isEmpty()) {
            showAlertMessage(getString(R.string.phoneno_require));
            Log.e("require :", "phone no");
        } else if (!PhoneNumberDictionary.isValidFormat(txtVerifyNo.getText().toString().trim(), "mpt")) {
            showAlertMessage(getString(R.string.msg_only_mpt));

            Log.e("wrong format :", "phone no");
        } else {
            billingPhoneNo = "09"+txtVerifyNo.getText().toString().trim();
            if (phoneNo.equals(billingPhoneNo)){
                validate = true;
            }
        }
        return validate;
    }

    /**
     * The OK button selects all text in the field so the user can type over it.
     */
    private void showAlertMessage(String msg){
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
        TextView txtMessage = new TextView(this);
        txtMessage.setText(msg);
        txtMessage.setTypeface(App.getApplication().getSystemFont());

        alertDialogBuilder.setTitle("Info")
                .setView(txtMessage)
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                        txtVerifyNo.selectAll();
                    }
                });

        AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.show();
    }

    private void saveUser(boolean isBoth){
        dB = new SQLHelper(getApplicationContext());
        // Writes the stored details back together with the new billingState and billing number.
        dB.updateUser(phoneNo, password, imeiNo, billingState, 0, billingPhoneNo);
    }

    /**
     * For a number matching phoneNo, asks the user to confirm before any code is requested.
     */
    private void checkVerifyCode(){
        if (validateInput()){

            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
            billingPhoneNo = "09"+txtVerifyNo.getText().toString().trim();
            TextView txtMessage = new TextView(this);
            String str = String.format(getResources().getString(R.string.confirm_already_subscribe), billingPhoneNo);
            txtMessage.setText(str);
            txtMessage.setTypeface(App.getApplication().getSystemFont());

            alertDialogBuilder.setTitle("Info")
                    .setView(txtMessage)
                    .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.dismiss();
                            // The code request runs only after the user confirms the number shown
                            // in the dialog.
                            getVerifyCode();
                        }
                    })
                    .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });

            AlertDialog alertDialog = alertDialogBuilder.create();
            alertDialog.show();

        } else if (!phoneNo.equals(billingPhoneNo)) {
            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
            TextView txtMessage = new TextView(this);
            txtMessage.setText(getString(R.string.msg_need_same_reg_phoneno));
            txtMessage.setTypeface(App.getApplication().getSystemFont());

            alertDialogBuilder.setTitle("Info")
                    .setView(txtMessage)
                    .setCancelable(true)
                    .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            // Opens VerifyPhoneActivity with the stored number, not the typed one,
                            // marked as not a new user.
                            Intent intent = new Intent(DeviceChangeActivity.this, VerifyPhoneActivity.class);
                            intent.putExtra("isNewUser", false);
                            intent.putExtra("usingPhone", phoneNo);
                            intent.putExtra("password", password);
                            intent.putExtra("content_id", title);

                            startActivity(intent);
                        }
                    });


            AlertDialog alertDialog = alertDialogBuilder.create();
            alertDialog.show();
        }
    }

    private void goRegister(){
    }

    /**
     * Posts the billing number to the device-change endpoint; the reply's status field chooses
     * between success and a server-supplied message.
     */
    private void getVerifyCode(){
        App.getApplication().showProgressDialog(this);

        String url = App.getApplication().strDeviceChange();

        JSONObject jsonObject = new JSONObject();
        try {
            // billingPhoneNo is normally already set by getInfo or validateInput; the raw field
            // text is used only if it is null.
            billingPhoneNo = (billingPhoneNo==null)?txtVerifyNo.getText().toString().trim():billingPhoneNo;
            jsonObject.put("phoneNo", billingPhoneNo);
        }
        catch (Exception e){
            e.printStackTrace();
        }

        JsonObjectRequest request = new JsonObjectRequest(url, jsonObject, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    Log.d("Response", response.getString("status"));
                    App.getApplication().hideProgress();
                    // On success the state is saved, the field is cleared and given the code hint,
                    // and the new button label sends the next click to checkValidVerifier.
                    if (response.getString("status").equals("success")) {
                        billingState = getString(R.string.title_activity_Billing);
                        saveUser(true);
                        App.getApplication().hideProgress();

                        txtVerifyNo.setVisibility(View.VISIBLE);
                        txtVerifyNo.setTag("");
                        txtVerifyNo.setText("");
                        txtVerifyNo.setHint(R.string.alert_verify_code);
                        btnVerify.setText(R.string.verify_message);
                    }
                    else {
                        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(DeviceChangeActivity.this);
                        alertDialogBuilder.setTitle(response.getString("messageTitle"));
                        alertDialogBuilder
                                .setMessage(response.getString("messageBody"));

                        AlertDialog alertDialog = alertDialogBuilder.create();
                        alertDialog.show();
                    }

                } catch (JSONException e) {
                    // A reply missing status, messageTitle or messageBody ends here and the user
                    // sees a short error toast.
                    e.printStackTrace();
                    App.getApplication().hideProgress();
                    showMessage("Error in get code");
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                error.printStackTrace();
                // Volley connection or HTTP errors end here; the progress dialog is hidden after
                // the toast.
                showMessage("Error in connecting server");
                App.getApplication().hideProgress();

            }
        });
        App.getApplication().addToRequestQueue(request);
    }

    /**
     * Posts the stored details, billing number and entered code to the verify endpoint and acts on
     * the reply's message field: success opens the player, wait shows the server's text with an OK
     * button, and anything else shows its title and body.
     */
    private void checkValidVerifier(){

        // Tests the untrimmed text, so a field holding only spaces passes and an empty vcode is
        // sent.
        if (!txtVerifyNo.getText().toString().isEmpty()) {
            App.getApplication().showProgressDialog(this);

            String url = App.getApplication().strVerify();

            JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.put("phoneNo", phoneNo);
                jsonObject.put("imeino", imeiNo);
                jsonObject.put("password", password);
                jsonObject.put("billingPhoneNo", billingPhoneNo);
                jsonObject.put("vcode", txtVerifyNo.getText().toString().trim());
            }
            catch (Exception e){
                e.printStackTrace();
            }

            JsonObjectRequest request = new JsonObjectRequest(url, jsonObject, new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                    try {
                        Log.d("Response", response.getString("message"));
                        App.getApplication().hideProgress();
                        if (response.getString("message").equals("success")){
                            goPlayer();
                        }
                        else if (response != null && response.getString("message").equals("wait")) {
                            TextView txtMessage = new TextView(DeviceChangeActivity.this);
                            txtMessage.setText(response.getString("messageBody"));
                            txtMessage.setTypeface(App.getApplication().getSystemFont());

                            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(DeviceChangeActivity.this);
                            alertDialogBuilder.setTitle(response.getString("messageTitle"));
                            alertDialogBuilder.setView(txtMessage);

                            alertDialogBuilder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.dismiss();
                                }
                            });

                            AlertDialog alertDialog = alertDialogBuilder.create();
                            alertDialog.show();
                        }
                        else {
                            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(DeviceChangeActivity.this);
                            alertDialogBuilder.setTitle(response.getString("messageTitle"));
                            alertDialogBuilder
                                    .setMessage(response.getString("messageBody"));

                            AlertDialog alertDialog = alertDialogBuilder.create();
                            alertDialog.show();
                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    error.printStackTrace();
                    Toast.makeText(DeviceChangeActivity.this, "Error in connecting server", Toast.LENGTH_LONG).show();
                    App.getApplication().hideProgress();

                }
            });
            App.getApplication().addToRequestQueue(request);

        }else {
            showMessage("Please fill verify code");
        }
    }

    /**
     * A logged-in session goes to the player with the content id and numbers, otherwise to the
     * login screen with the content id and Chooser as its Activity extra.
     */
    private void goPlayer(){

        try {
            if (sessionManager.isLoggedIn()) {

                Intent intent = new Intent(DeviceChangeActivity.this, PlayerActivity.class).putExtra("content_id", title).putExtra("Activity","Chooser").putExtra("billingPhoneNo",billingPhoneNo).putExtra("phoneNo",phoneNo).putExtra("imeiNo",imeiNo);
                Log.d("ChooserActivity", "reallyPlay(): " + title);
                startActivity(intent);
            } else {
                Intent intent = new Intent(DeviceChangeActivity.this,LogInActivity.class);
                intent.putExtra("Activity", "Chooser");
                intent.putExtra("content_id", title);
                startActivity(intent);
            }
        }catch (Exception e){
            // A failure starting either activity is only logged, and the user stays on this
            // screen.
            LogUtil.log("shwehninsi.ChooserActivity","reallyPlay(): " + e);
        }
    }

    private void showMessage(String message){
        Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG).show();
    }
}
