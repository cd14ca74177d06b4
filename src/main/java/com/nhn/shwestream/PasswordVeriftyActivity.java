/*
 * Lets a user enter a passcode and checks it against a server. A click with non-blank text starts
 * validateCode, which sends JSON through the app-wide Volley queue: the phone number from the
 * "phoneno" extra, the device ID and the trimmed passcode. A reply whose message is one of five
 * accepted words stores the user in the local SQLHelper database and opens PasswordSetupActivity
 * with the same phone number. Any other reply, a JSON parse failure or a network error shows a
 * one-button dialog instead. A progress dialog covers the screen from the moment the request is
 * built until a callback runs.
 */
package com.nhn.shwestream;

import android.app.AlertDialog;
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

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;

import org.json.JSONException;
import org.json.JSONObject;

public class PasswordVeriftyActivity extends AppCompatActivity {
    private EditText txtVerify;
    private Button btnVerify;
    private String phoneNo;
    private String connectURL;
    private SQLHelper db;
    private String billingPhoneNo;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_veriftypassword);

        setUIComponent();
        setActionListener();

        connectURL = App.getApplication().strVerify();
        // Stays null when the starting intent has no "phoneno" extra, and that null is then used
        // both in the request and in the saved user.
        phoneNo = getIntent().getStringExtra("phoneno");
    }
    private void setUIComponent(){
        txtVerify = findViewById(R.id.txtVerifyPassCode);
        txtVerify.setTypeface(App.getApplication().getSystemFont());

        btnVerify = findViewById(R.id.btnPassCodeVerify);
        btnVerify.setTypeface(App.getApplication().getSystemFont());
    }
    private void setActionListener(){
        btnVerify.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Blank or whitespace-only input is ignored silently: no request is made and no
                // message is shown.
                if (!TextUtils.isEmpty(txtVerify.getText().toString().trim()))
                    validateCode();
            }
        });
    }
    private void validateCode(){
        // Shown before the request is queued; the success, parse-failure and network-error paths
        // each hide it again.
        App.getApplication().showProgressDialog(PasswordVeriftyActivity.this);
        JSONObject params = new JSONObject();

        try {
            params.put("phoneNo",phoneNo);
            params.put("imeino",getImeiNo());
            params.put("password", txtVerify.getText().toString().trim());

        } catch (Exception e) {
            e.printStackTrace();
        }

        // Passing a JSON body without a method argument makes Volley send this as a POST; both
        // listeners run on the main thread, so they may touch views.
        JsonObjectRequest req = new JsonObjectRequest(connectURL,
                params, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    Log.d("Response",response.getString("message"));
                    App.getApplication().hideProgress();
                    // Five message values count as success. Any of them needs boolean
                    // "promotionState" and "billingState" fields, because a missing field throws
                    // JSONException. The catch below then shows the JSON error dialog, and no user
                    // is saved and no navigation happens.
                    if (response != null &&(response.getString("message").equals("success") ||
                            response.getString("message").equals("billing") ||
                            response.getString("message").equals("verify") ||
                            response.getString("message").equals("wait") ||
                            response.getString("message").equals("requestbillingno"))) {

                        // The user is stored before the next screen starts, so
                        // PasswordSetupActivity can read the saved record.
                        saveUser(response.getBoolean("promotionState"), response.getBoolean("billingState"));
                        goToPasswordChange();

                    } else {
                        showAlertDialog(getString(R.string.msg_verify_and_connection));
                    }
                    App.getApplication().hideProgress();

                } catch (JSONException e) {
                    e.printStackTrace();
                    showAlertDialog(getString(R.string.msg_json_error));
                    App.getApplication().hideProgress();
                }

            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                error.printStackTrace();
                // Covers both connection failures and HTTP error statuses reported by Volley.
                showAlertDialog(getString(R.string.msg_error_server));
                App.getApplication().hideProgress();
            }
        });

        App.getApplication().addToRequestQueue(req);
    }
    private void showAlertDialog(String msg){
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // A TextView is used as the dialog body so the message can carry the app's system font.
        final TextView txtMessage = new TextView(this);
        txtMessage.setText(msg);
        txtMessage.setTypeface(App.getApplication().getSystemFont());
        builder.setView(txtMessage)
                .setCancelable(true)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });
        AlertDialog alert = builder.create();
        alert.show();
    }
    /**
     * Reads "billing_phone_no" from the user already stored and passes it back into addUser, so a
     * new record keeps that billing number. billingState picks one of two title strings, and
     * promotionState is stored as 1 or 0. The passcode is stored as typed, without the trim
     * applied to the request.
     */
    private void saveUser(Boolean promotionState,Boolean billingState){
        db = new SQLHelper(getApplicationContext());
        billingPhoneNo = db.getUserDetails().get("billing_phone_no");
        db.addUser(phoneNo, txtVerify.getText().toString(), getImeiNo(), billingState ? getString(R.string.title_activity_Billing) : getString(R.string.title_activity_UnBilling), (promotionState ? 1 : 0) , billingPhoneNo);
    }
    private void goToPasswordChange() {
        Intent intent = new Intent(PasswordVeriftyActivity.this, PasswordSetupActivity.class);
        // Forwards the same phone number under the same "phoneno" key this screen reads.
        intent.putExtra("phoneno",phoneNo);
        startActivity(intent);
    }
    private String getImeiNo() {
        // Called once for the request and again when saving, so the same device ID is sent and
        // stored. The platform requires phone-state permission for this call.
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager.getDeviceId();
    }
}
