/*
 * Lets the user type a phone number, checks it locally, and sends it with the current account's
 * phone number, IMEI and password to the verify endpoint, then acts on the server's "message"
 * value. onCreate creates the SQLHelper before getInfo, because getInfo may read the stored user
 * row from it, and getInfo fills phoneNo, imeiNo, password and title. A button click runs
 * validateInput, then checkValidVerifier, which shows the shared progress dialog and queues the
 * request through App. The response handler may store the returned states with saveUser. It then
 * opens the player, register, billing or device-change screen, or only shows a dialog.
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

public class AddSubscribeNumberActivity extends AppCompatActivity {
    private static final String BILLING_STATE = "billing_state";
    private EditText txtPhoneNo;
    private Button btnVerify;
    /**
     * billingPhoneNo is built from the typed digits, phoneNo/imeiNo/password identify the current
     * account for the request, and title comes from the "content_id" extra and is passed on to
     * each screen opened from here.
     */
    private String billingPhoneNo, phoneNo, imeiNo, password, title;
    private SQLHelper dB;
    private SessionManager session;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_subscribe_number);
        txtPhoneNo = findViewById(R.id.txt_add_subscribe_phoneno);
        txtPhoneNo.setInputType(InputType.TYPE_CLASS_NUMBER);
        txtPhoneNo.setTypeface(App.getApplication().getSystemFont());
        btnVerify = findViewById(R.id.btn_add_subscribe_verify);
        btnVerify.setTypeface(App.getApplication().getSystemFont());
        // Must be assigned before getInfo, which reads user details from it unless launched with
        // "activity" set to "verify".
        dB = new SQLHelper(this);
        getInfo();
        session = SessionManager.getInstance();
        setListener();
    }

    private void setListener() {
        btnVerify.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(validateInput()){
                    // The field accepts digits only and "09" is prepended, so typing "123456789"
                    // sends "09123456789"; validateInput has already stored the same value.
                    billingPhoneNo = "09"+txtPhoneNo.getText().toString().trim();
                    checkValidVerifier();
                }else{
                    // This toast appears on top of the alert dialog that validateInput has already
                    // shown for the same failure.
                    showMessage("Please fill phone no.");
                }
            }
        });
    }

    /**
     * Checks run in order: emptiness first, so the format check never sees an empty string; either
     * failure shows an alert and returns false, and success also sets billingPhoneNo.
     */
    private boolean validateInput() {
        if (txtPhoneNo.getText().toString().trim().isEmpty()) {
            showAlertMessage(getString(R.string.phoneno_require));
            Log.e("require :", "phone no");
            return false;
        } else if(!PhoneNumberDictionary.isValidFormat(txtPhoneNo.getText().toString().trim(),"mpt")){
            showAlertMessage(getString(R.string.msg_only_mpt));
            Log.e("wrong format :", "phone no");
            return false;
        }else{
            billingPhoneNo = "09"+txtPhoneNo.getText().toString().trim();
            return true;
        }
    }

    /**
     * For show Alert dialog
     */

    private void showAlertMessage(final String msg) {

        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(AddSubscribeNumberActivity.this);

        TextView txtMessage =  new TextView(this);
        txtMessage.setText(msg);
        txtMessage.setTypeface(App.getApplication().getSystemFont());

        alertDialogBuilder.setTitle("Info")
                .setView(txtMessage)
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                        // Selecting the whole entry after OK lets the user type a corrected number
                        // straight over it.
                        txtPhoneNo.selectAll();
                    }
                });

        AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.show();
    }

    /**
     * Credentials come from the intent when "activity" is "verify", with the password read from
     * the "movId" extra; otherwise they come from the stored user row under "phoneno", "imeino"
     * and "verifyno". title is read in both cases.
     */
    private void getInfo() {
        Intent intent = getIntent();
        title = intent.getStringExtra("content_id");
        if (intent.hasExtra("activity") && intent.getStringExtra("activity").equals("verify")) {
            phoneNo = intent.getStringExtra("phoneNo");
            imeiNo = intent.getStringExtra("imeiNo");
            password = intent.getStringExtra("movId");
        } else {
            HashMap<String, String> user = dB.getUserDetails();
            phoneNo = user.get("phoneno");
            imeiNo = user.get("imeino");
            password = user.get("verifyno");
        }
    }

    /**
     * For change account SQL
     */

    private void saveUser(Boolean promotionState, Boolean billingState) {
        // Writes only while the field is non-empty; billingState picks which of two title strings
        // is stored, promotionState is stored as 1 or 0, and billingPhoneNo is saved with the
        // account.
        if (!txtPhoneNo.getText().toString().trim().isEmpty()) {
            dB = new SQLHelper(getApplicationContext());
            dB.updateUser(phoneNo, password, imeiNo, billingState ? getString(R.string.title_activity_Billing) : getString(R.string.title_activity_UnBilling), promotionState ? 1 : 0, billingPhoneNo);
        } else {
            Toast.makeText(this, "Please fill phone no", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * For check add subscribe
     */

    private void checkValidVerifier() {
        // The progress dialog stays up until the response or error listener calls hideProgress.
        App.getApplication().showProgressDialog(this);
        String url = App.getApplication().strVerify();
        JSONObject jsonObject = new JSONObject();
        // A failed put is only printed; the request still goes out with whichever fields were set.
        try {
            jsonObject.put("phoneNo",phoneNo);
            jsonObject.put("imeino",imeiNo);
            jsonObject.put("password", password);
            jsonObject.put("billingPhoneNo", billingPhoneNo);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        // Because a non-null JSON body is given, Volley sends this request as a POST to the
        // strVerify URL.
        JsonObjectRequest request = new JsonObjectRequest (url,
                jsonObject,
                new Response.Listener<JSONObject> () {
                    @Override
                    public void onResponse(JSONObject response) {
                        try {
                            Log.d("Response", response.getString("message"));
                            App.getApplication().hideProgress();
                            // "success", "billing", "verify" and "wait" each first store
                            // promotionState and billingState, so those keys must be present;
                            // "fail" stores nothing; any other value only shows the server's title
                            // and body.
                            if (response.getString("message").equals("success")) {
                                App.getApplication().hideProgress();
                                saveUser(response.getBoolean("promotionState"), response.getBoolean("billingState"));
                                // saveUser runs first, so the local row is updated before the
                                // player or login screen opens.
                                goPlayer();
                            } else if (response != null && response.getString("message").equals("fail")) {
                                goRegister();
                            } else if (response != null && response.getString("message").equals("billing")) {
                                saveUser(response.getBoolean("promotionState"), response.getBoolean("billingState"));
                                TextView txtMessage = new TextView(AddSubscribeNumberActivity.this);
                                txtMessage.setText(response.getString("messageBody"));
                                txtMessage.setTypeface(App.getApplication().getSystemFont());
                                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(AddSubscribeNumberActivity.this);
                                alertDialogBuilder.setTitle(response.getString("messageTitle"));
                                alertDialogBuilder.setView(txtMessage);
                                alertDialogBuilder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                        // BillingActivity receives the IMEI under "imei" and the
                                        // password under "password", keys that differ from the
                                        // ones getInfo reads.
                                        Intent intent = new Intent(AddSubscribeNumberActivity.this, BillingActivity.class);
                                        intent.putExtra("phoneNo", phoneNo);
                                        intent.putExtra("imei", imeiNo);
                                        intent.putExtra("password", password);
                                        intent.putExtra("content_id", title);
                                        startActivity(intent);
                                    }
                                });
                                alertDialogBuilder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                    }
                                });
                                alertDialogBuilder.create().show();
                            } else if (response != null && response.getString("message").equals("verify")) {
                                saveUser(response.getBoolean("promotionState"), response.getBoolean("billingState"));
                                TextView txtMessage = new TextView(AddSubscribeNumberActivity.this);
                                txtMessage.setText(response.getString("messageBody"));
                                txtMessage.setTypeface(App.getApplication().getSystemFont());
                                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(AddSubscribeNumberActivity.this);
                                alertDialogBuilder.setTitle(response.getString("messageTitle"));
                                alertDialogBuilder.setView(txtMessage);
                                alertDialogBuilder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                        // DeviceChangeActivity receives only the content id; it
                                        // gets no account fields here.
                                        Intent intent = new Intent(AddSubscribeNumberActivity.this, DeviceChangeActivity.class);
                                        intent.putExtra("content_id",title);
                                        startActivity(intent);
                                    }
                                });
                                alertDialogBuilder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                    }
                                });
                                alertDialogBuilder.create().show();
                            }else if(response != null && response.getString("message").equals("wait")) {
                                saveUser(response.getBoolean("promotionState"), response.getBoolean("billingState"));
                                TextView txtMessage =  new TextView(AddSubscribeNumberActivity.this);
                                txtMessage.setText(response.getString("messageBody"));
                                txtMessage.setTypeface(App.getApplication().getSystemFont());
                                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(AddSubscribeNumberActivity.this);
                                alertDialogBuilder.setTitle(response.getString("messageTitle"));
                                alertDialogBuilder.setView(txtMessage);
                                alertDialogBuilder.setPositiveButton("OK",new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog,int id) {
                                        dialog.dismiss();
                                    }
                                });
                                AlertDialog alertDialog = alertDialogBuilder.create();
                                alertDialog.show();
                            }else {
                                // This fallback dialog has no buttons, so it closes only through
                                // the dialog's default cancel behaviour.
                                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(AddSubscribeNumberActivity.this);
                                alertDialogBuilder.setTitle(response.getString("messageTitle"));
                                alertDialogBuilder.setMessage(response.getString("messageBody"));
                                alertDialogBuilder.create().show();
                            }
                        }catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                },
                new Response.ErrorListener(){
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        error.printStackTrace();
                        Toast.makeText(AddSubscribeNumberActivity.this, "Error in connecting server", Toast.LENGTH_LONG).show();
                        App.getApplication().hideProgress();
                    }
                });
        // The one-argument overload tags the request with App.TAG, so
        // cancelPendingRequests(App.TAG) can cancel it.
        App.getApplication().addToRequestQueue(request);
    }

    private void showMessage(String message) {
        Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG).show();
    }

    private void goRegister() {
        Intent intent = new Intent(this, RegisterActivity.class).putExtra("content_id", title);
        startActivity(intent);
    }
    /**
     * A logged-in session opens the player with the content id, phone number, IMEI and an
     * "Activity" marker of "Chooser"; otherwise the login screen gets the same marker and content
     * id. Any exception is only logged.
     */
    private void goPlayer() {
        try {

            if (session.isLoggedIn()) {
                Intent intent = new Intent(this, PlayerActivity.class)
                        .putExtra("content_id", title)
                        .putExtra("Activity", "Chooser")
                        .putExtra("phoneNo", phoneNo)
                        .putExtra("imeiNo", imeiNo);
                Log.d("ChooserActivity", "reallyPlay(): " + title);
                startActivity(intent);
            } else {
                Intent intent = new Intent(this, LogInActivity.class);
                intent.putExtra("Activity", "Chooser");
                intent.putExtra("content_id", title);
                startActivity(intent);
            }
        } catch (Exception e) {
            LogUtil.log("shwehninsi.ChooserActivity", "reallyPlay(): " + e);
        }
    }
}
