/*
 * Runs the subscription step: the user enters a phone number, confirms it, sends the billing SMS
 * or asks the server to check the number, and is then taken on to the next screen. validateInput
 * turns the typed digits into billingPhoneNo. sendMessage then either opens the messaging app
 * through callSMSIntent or goes to verifyDifference. isCalledSMS carries the SMS path across the
 * app switch to onResume. A receiver that lives from onCreate to onDestroy reacts to replies from
 * the billing number. checkBillingPhoneNo and saveBillingPhoneNo post JSON through the shared
 * Volley queue. Their responses set billingState and lead to activitySelector, which saves the
 * user and opens the chooser or the player.
 */
package com.nhn.shwestream;

import android.Manifest;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.telephony.SmsMessage;
import android.text.InputType;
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

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class BillingActivity extends AppCompatActivity {
    private EditText txtPhoneNo;
    private Button btnBilling;
    private String phoneNo;
    /**
     * "09" plus the digits typed in the field, set only by validateInput once the format check
     * passes; every dialog, the database write and both requests use it.
     */
    private String billingPhoneNo;
    private String password;
    private String imei;
    /**
     * Null until a server response reports "success"; saveUser stores whatever value it holds at
     * that moment.
     */
    private String billingState;
    private String title;
    /**
     * The extra under ACTIVITY_STATUS, or "" when absent; activitySelector opens the chooser only
     * when it equals "Chooser".
     */
    private String incomeAct;
    private boolean isDualSIM;
    private boolean isSIM1Ready;
    private boolean isSIM2Ready;
    private String operatorSIM1;
    private String operatorSIM2;
    /**
     * Set just before the messaging app is opened, so the next onResume knows the user is back
     * from sending the SMS.
     */
    private boolean isCalledSMS;
    private String generateKey;
    /**
     * Maps operator name to its SIM's ready flag; built only when the two SIMs report different
     * operators, otherwise left null.
     */
    private Map<String,Boolean> simList;
    /**
     * Assigned in onCreate and used by activitySelector as the context for the intents it starts.
     */
    public static Context baseContext;
    private static ProgressDialog progressDialog;

    private SQLHelper database;
    private List<Plan> planList;

    /**
     * Intent extra key that tells the next screen which screen opened it; this screen also reads
     * it to choose where to go.
     */
    public static final String ACTIVITY_STATUS = "Activity";
    /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_billing);
        txtPhoneNo = findViewById(R.id.bill_phoneno);
        btnBilling = findViewById(R.id.btn_billing);

        btnBilling.setTypeface(App.getApplication().getSystemFont());

        Intent intent = getIntent();
        phoneNo = intent.getStringExtra("phoneNo");
        imei = intent.getStringExtra("imei");
        password = intent.getStringExtra("password");
        title = intent.getStringExtra("content_id");
        // Defaulting to "" means the equals check in activitySelector never receives null.
        incomeAct = intent.hasExtra(ACTIVITY_STATUS) ? intent.getStringExtra(ACTIVITY_STATUS):"";
        // The field shows the number without its "09" prefix because validateInput adds it back;
        // e.g. "09123456" is shown as "123456".
        txtPhoneNo.setText(phoneNo.startsWith("09") ? phoneNo.substring(2, phoneNo.length()) : phoneNo);
        txtPhoneNo.setInputType(InputType.TYPE_CLASS_NUMBER);
        txtPhoneNo.setTypeface(App.getApplication().getSystemFont());

        generateKey = intent.getStringExtra("generateKey");

        setActionListener();
        // The operator's SMS replies reach broadcastReceiver while this screen exists.
        registerReceiver(broadcastReceiver, new IntentFilter("android.provider.Telephony.SMS_RECEIVED"));

        baseContext = getBaseContext();
        isCalledSMS = false;

        // Check dual sim
        TelephonyInfo telephonyInfo = TelephonyInfo.getInstance(this);

        operatorSIM1 = telephonyInfo.getOperatorSIM1();
        operatorSIM2 = telephonyInfo.getOperatorSIM2();
        isSIM1Ready = telephonyInfo.isSIM1Ready();
        isSIM2Ready = telephonyInfo.isSIM2Ready();

        isDualSIM = telephonyInfo.isDualSIM();

        // Two SIMs from the same operator are treated as one SIM. When SIM1 reports no operator
        // but SIM2 does, SIM2's values move into the SIM1 fields, so checkSimIsValid only has to
        // read operatorSIM1.
        if (isDualSIM && !operatorSIM1.equals(operatorSIM2)) {
            simList = new HashMap<>();
            simList.put(operatorSIM1,isSIM1Ready);
            simList.put(operatorSIM2,isSIM2Ready);
        } else {
            isDualSIM = false;

            if (TextUtils.isEmpty(operatorSIM1) && !TextUtils.isEmpty(operatorSIM2)) {
                operatorSIM1 = operatorSIM2;
                isSIM1Ready = isSIM2Ready;
            }
        }
    }

    @Override
    protected void onDestroy() {
        // Pairs with registerReceiver in onCreate; unregistering a receiver that was never
        // registered throws.
        unregisterReceiver(broadcastReceiver);
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Returning from the messaging app opens the completion dialog; its OK saves the user and
        // asks the server to verify. The flag is cleared so later resumes don't show the dialog
        // again.
        if (isCalledSMS) {
            verifyDifference(getString(R.string.msg_complete_subscribe));
            isCalledSMS = false;
        }
    }

    /**
     * In dual mode the operator must match a key exactly, with the same case, and that SIM must be
     * ready. In single mode the match is trimmed and case-insensitive, and readiness is not
     * checked; e.g. operatorSIM1 " mpt " matches "MPT".
     */
    private boolean checkSimIsValid(String operator) {
        boolean flg = false;
        if (isDualSIM) {
            Iterator it = simList.entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry pair = (Map.Entry)it.next();
                if (operator.equals(pair.getKey()) && (boolean)pair.getValue()) {
                    flg = true;
                    break;
                }
            }
        } else {
            flg = operator.toLowerCase().trim().equals(operatorSIM1.toLowerCase().trim());
        }

        return flg;
    }

    private void setActionListener() {
        btnBilling.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // requestPermissions returns at once and shows its prompt asynchronously, so
                // validation and sending below run without waiting for the user's answer.
                checkSMSpermission();


                if(validateInput()){
                    sendMessage(getString(R.string.bill_message));
                }
            }
        });
    }

    /**
     * Asks for each SMS permission on its own, both with request code 102, and only when
     * checkAppPermission reports it missing.
     */
    private void checkSMSpermission(){
        if(checkAppPermission(Manifest.permission.SEND_SMS)){
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.SEND_SMS},
                    102);
        }
        if(checkAppPermission(Manifest.permission.RECEIVE_SMS)){
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.RECEIVE_SMS},
                    102);
        }
    }

    /**
     * True means the permission still has to be requested. This happens only on API 23 and above
     * when it is not yet granted; older platforms grant at install, so the result there is always
     * false.
     */
    private boolean checkAppPermission(String permission){
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M &&
                (ContextCompat.checkSelfPermission(this, permission) !=
                        PackageManager.PERMISSION_GRANTED);
    }

    /**
     * When the "MPT" SIM check passes, the user is asked whether billingPhoneNo is this phone's
     * own number. Yes opens the messaging app and No goes to server verification through
     * verifyDifference. If the check fails, the operator notice goes through verifyDifference,
     * whose OK also leads to server verification.
     */
    private void sendMessage(final String message){
        if (checkSimIsValid("MPT")) {
            try{
                LayoutInflater li = LayoutInflater.from(this);
                View promptView = li.inflate(R.layout.dialog_view, null);

                TextView txtTitle = promptView.findViewById(R.id.msg_title);
                txtTitle.setText(R.string.title_subscribe);
                txtTitle.setTypeface(App.getApplication().getSystemFont());

                TextView txtBody = promptView.findViewById(R.id.msg_body);
                String bodyText =  String.format(getResources().getString(R.string.confirm_same_phoneno), billingPhoneNo);
                txtBody.setText(bodyText);
                txtBody.setTypeface(App.getApplication().getSystemFont());

                Button buttonYes = promptView.findViewById(R.id.btn_ok);
                buttonYes.setText(R.string.is_same);
                buttonYes.setTypeface(App.getApplication().getSystemFont());

                Button buttonNo  = promptView.findViewById(R.id.btn_cancel);
                buttonNo.setText(R.string.is_not_same);
                buttonNo.setTypeface(App.getApplication().getSystemFont());

                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
                alertDialogBuilder.setView(promptView);
                // Not cancelable, so the dialog closes only through Yes or No and one of the two
                // paths always runs.
                alertDialogBuilder.setCancelable(false);
                final AlertDialog dialog = alertDialogBuilder.create();

                buttonNo.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v){
                        dialog.cancel();

                        // The No path skips the SMS and lets the server check the entered number.
                        String differenceText =  String.format(getResources().getString(R.string.confrim_difference_phoneno), billingPhoneNo);
                        verifyDifference(differenceText);
                    }
                });

                buttonYes.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v){
                        dialog.cancel();
                        callSMSIntent();
                    }
                });

                dialog.show();
            } catch (Exception e) {
                showMessage("Fail to do billing.");
                e.printStackTrace();
            }
        } else {
            // Without a matching SIM no SMS can be sent; the dialog still offers to save the user
            // and verify with the server.
            verifyDifference(getString(R.string.mpt_operator_sms));
        }
    }

    /**
     * Returns true only when the trimmed field is non-empty and PhoneNumberDictionary accepts it
     * for "mpt"; e.g. accepted digits "912345678" set billingPhoneNo to "09912345678".
     */
    private boolean validateInput(){
        boolean bolRet = true;
        if(txtPhoneNo.getText().toString().trim().isEmpty()){
            showAlertMessage(getString(R.string.phoneno_require));

            Log.e("require :", "phone no");
            bolRet = false; }
            // bolRet is already false after an empty field, so this condition fails and the else
            // branch shows its alert as well.
            if(PhoneNumberDictionary.isValidFormat(txtPhoneNo.getText().toString().trim(), "mpt") && bolRet){
                billingPhoneNo = "09" + txtPhoneNo.getText().toString().trim(); bolRet = true;
            }else{
                showAlertMessage(getString(R.string.msg_only_mpt));

                Log.e("wrong format :", "phone no");
                bolRet = false; }
                return bolRet;
    }
    private void showAlertMessage(String msg){
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
        TextView txtMessage = new TextView(this);
        txtMessage.setText(msg);
        txtMessage.setTypeface(App.getApplication().getSystemFont());
        // OK selects the whole field so the user can type over the rejected number.
        alertDialogBuilder.setTitle("Info").setView(txtMessage)
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        txtPhoneNo.selectAll();
                    }
                });
        AlertDialog alert = alertDialogBuilder.create(); alert.show();
    }

    /**
     * Opens the messaging app with the billing number and message already filled in; the user
     * still has to press send there.
     */
    private void callSMSIntent(){

        Intent smsIntent = new Intent(Intent.ACTION_VIEW);

        smsIntent.setType("vnd.android-dir/mms-sms");

        // The number is URI-encoded so that characters such as '+' or '#' survive inside the
        // smsto: URI.
        smsIntent.setData(Uri.parse("smsto:"+  Uri.encode(getString(R.string.billing_phno))));

        smsIntent.putExtra("sms_body",getString(R.string.bill_message));

        startActivity(smsIntent);

        // Set after startActivity so the return to this screen, seen in onResume, is treated as
        // the end of the SMS step.
        isCalledSMS = true;

    }

    private void gobackHome(){
        Intent intent = new Intent(this,ChooserActivity.class);
        startActivity(intent);
    }

    /**
     * Joins the bodies of all PDUs that come from billing_phno, since a long reply arrives in
     * several parts. The joined text then picks the outcome: the confirm text shows
     * showConfirmDialog, the already-requested text goes to server verification, and anything else
     * shows the incomplete toast. An SMS from another sender leaves infoSMS empty and so falls
     * into that last case.
     */
    private BroadcastReceiver broadcastReceiver = new BroadcastReceiver(){
        public void onReceive(Context context, Intent intent) {
            Bundle bundle = intent.getExtras();
            SmsMessage[] msgs = null;
            String infoSMS = "";
            String smsPhoneNo = context.getString(R.string.billing_phno);

            if (bundle != null){
                // Each element of "pdus" is the raw byte array of one message part, which
                // createFromPdu decodes.
                Object[] pdus = (Object[]) bundle.get("pdus");
                msgs = new SmsMessage[pdus.length];
                for(int i=0; i<msgs.length; i++){
                    msgs[i] = SmsMessage.createFromPdu((byte[])pdus[i]);

                    if (smsPhoneNo.equals(msgs[i].getOriginatingAddress())) {
                        infoSMS += msgs[i].getMessageBody().toString();
                    }

                    Log.d("phone no", msgs[i].getOriginatingAddress());
                    Log.d("message", msgs[i].getMessageBody().toString());
                }

                if (infoSMS.contains(getString(R.string.bill_confirm_message))) {
                    App.getApplication().hideProgress();
                    showConfirmDialog();
                } else if (infoSMS.contains(getString(R.string.bill_already_request))) {
                    checkBillingPhoneNo();
                } else {
                    App.getApplication().hideProgress();
                    showMessage(getString(R.string.uncomplete_subscribe));
                }

            }
        }


    };

    /**
     * OK goes back through sendMessage, so the SIM check and the same-number question run again.
     */
    private void showConfirmDialog(){
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(BillingActivity.this);
        alertDialogBuilder.setTitle(R.string.subscribe);
        alertDialogBuilder.setMessage(R.string.subscribe_confirm);
        alertDialogBuilder.setCancelable(false);
        alertDialogBuilder.setPositiveButton("OK",new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog,int id) {
                sendMessage(getString(R.string.bill_confirm_message));
                dialog.cancel();
            }
        });

        alertDialogBuilder.setNegativeButton("Cancel",new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog,int id) {
                dialog.cancel();
            }
        })
        ;

        AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.show();
    }

    /**
     * Shared by onResume, the No answer and the operator notice. OK first saves locally and queues
     * the subscribe request through saveUser, then queues the verify request. Both are sent
     * asynchronously, so their responses may arrive in either order.
     */
    private void verifyDifference(final String msg) {
        final AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
        final TextView txtMessage = new TextView(BillingActivity.this);
        txtMessage.setText(msg);
        txtMessage.setTypeface(App.getApplication().getSystemFont());
        alertDialogBuilder.setTitle(R.string.subscribe)
                .setView(txtMessage)
                .setCancelable(false)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();

                        saveUser(true);

                        checkBillingPhoneNo();
                    }
                })
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });
        alertDialogBuilder.show();
    }

    /**
     * Writes billingPhoneNo as both the user and billing number, with the current billingState.
     * When it differs from the number this screen was launched with, the password setup screen
     * opens for it. Every call in this class passes true, so the subscribe request is always
     * queued too.
     */
    private void saveUser(boolean isBoth) {
        database = new SQLHelper(getApplicationContext());
        database.updateUser(billingPhoneNo, password, imei, billingState, 0, billingPhoneNo);

        if (!phoneNo.equals(billingPhoneNo)) {
            Intent intent = new Intent(this, PasswordSetupActivity.class);
            intent.putExtra("phoneno", billingPhoneNo);
            startActivity(intent);
        }

        if (isBoth) {
            saveBillingPhoneNo();
        }
    }

    /**
     * Runs after a "success" verify response. It saves the user and queues the subscribe request
     * again, then offers to continue. OK opens the chooser when this screen came from "Chooser"
     * and the player otherwise, passing both phone numbers.
     */
    private void activitySelector() {
        saveUser(true);
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(BillingActivity.this);

        final TextView txtMessage = new TextView(BillingActivity.this);
        txtMessage.setText(getString(R.string.complete_subscribe));
        txtMessage.setTypeface(App.getApplication().getSystemFont());
        alertDialogBuilder.setTitle(R.string.subscribe);

        alertDialogBuilder.setView(txtMessage);
        alertDialogBuilder.setCancelable(false);
        alertDialogBuilder.setPositiveButton("OK",new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog,int id) {
                if (incomeAct.equals("Chooser")) {
                    try {
                        Intent intent = new Intent(baseContext, ChooserActivity.class)
                                .putExtra(ACTIVITY_STATUS,"Billing");
                        startActivity(intent);
                        Log.d("BillingActivity", "Billing(): " + title);
                    } catch (Exception e) {
                        LogUtil.log("BillingActivity", "error(): "+e);
                    }

                } else {
                    try {
                        Intent intent = new Intent(baseContext, PlayerActivity.class)
                                .putExtra("content_id", title)
                                .putExtra("phoneNo", phoneNo)
                                .putExtra("billingPhoneNo", billingPhoneNo)
                                .putExtra(ACTIVITY_STATUS, "Billing");
                        startActivity(intent);
                        Log.d("ChooserActivity", "reallyPlay(): " + title);
                    } catch (Exception e) {
                        LogUtil.log("shwehninsi.ChooserActivity", "reallyPlay(): "+ e);
                    }
                }
                dialog.cancel();
            }
        });

        alertDialogBuilder.setNegativeButton("Cancel",new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog,int id) {
                dialog.cancel();
            }
        });

        AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.show();
    }

    /**
     * Posts phoneNo, password, imeino and billingPhoneNo to the verify URL; Volley sends POST
     * because the JSON body is non-null. The "message" field selects the outcome: "success" leads
     * to activitySelector, "verify" offers the device-change screen, "wait" offers the way back to
     * the chooser, and any other value shows a retry toast.
     */
    private void checkBillingPhoneNo() {
        App.getApplication().showProgressDialog(BillingActivity.this);
        String url = App.getApplication().strVerify();

        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("phoneNo", phoneNo);
            jsonObject.put("password", password);
            jsonObject.put("imeino", imei);
            jsonObject.put("billingPhoneNo", billingPhoneNo);
        } catch (Exception e) {
            e.printStackTrace();
        }

        JsonObjectRequest request = new JsonObjectRequest(url, jsonObject, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try{
                    Log.d("Response", response.getString("message"));
                    // getString throws JSONException when "message" is missing, and the catch
                    // below still hides the progress dialog.
                    if (response.getString("message").equals("success")){
                        billingState = getString(R.string.title_activity_Billing);
                        activitySelector();
                    }
                    else if (response.getString("message").equals("verify")){
                        final TextView txtMessage = new TextView(BillingActivity.this);
                        txtMessage.setText(response.getString("messageBody"));
                        txtMessage.setTypeface(App.getApplication().getSystemFont());
                        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(BillingActivity.this);
                        alertDialogBuilder.setTitle(response.getString("messageTitle"));
                        alertDialogBuilder.setView(txtMessage);
                        alertDialogBuilder.setPositiveButton("OK",
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                        Intent intent = new Intent(BillingActivity.this, DeviceChangeActivity.class);
                                        intent.putExtra("content_id", title);
                                        startActivity(intent);
                                    }
                                });
                        alertDialogBuilder.setNegativeButton("Cancel",
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog,int which) {
                                        dialog.dismiss();
                                    }
                                });
                        alertDialogBuilder.create().show();
                    }else if(response != null && response.getString("message").equals("wait")){
                        final TextView txtMessage = new TextView(BillingActivity.this);
                        txtMessage.setText(response.getString("messageBody"));
                        txtMessage.setTypeface(App.getApplication().getSystemFont());
                        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(BillingActivity.this);
                        alertDialogBuilder.setTitle(response.getString("messageTitle"));
                        alertDialogBuilder.setView(txtMessage);
                        alertDialogBuilder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                Intent intent = new Intent(BillingActivity.this, ChooserActivity.class);
                                startActivity(intent);
                            }
                        });
                        alertDialogBuilder.create().show();
                    }else{
                        showMessage("Please try again later.");
                    }
                    // Reached after every known or unknown message value, so the progress dialog
                    // opened at the start is always hidden once the response has been read.
                    App.getApplication().hideProgress();
                }catch (JSONException e){
                    e.printStackTrace();
                    App.getApplication().hideProgress();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                error.printStackTrace();
                showMessage("Error in connecting server");
                App.getApplication().hideProgress();
            }
        });
        App.getApplication().addToRequestQueue(request);

    }
    /**
     * Sends billingPhoneNo under both "phoneNo" and "billingNo" to the subscribe URL. "success"
     * only updates billingState; any other message shows the server's title and body.
     */
    private void saveBillingPhoneNo() {
        App.getApplication().showProgressDialog(BillingActivity.this);
        String url = App.getApplication().strAddSubscribe();

        JSONObject jsonObject = new JSONObject();
        try{
            jsonObject.put("phoneNo", billingPhoneNo);
            jsonObject.put("billingNo", billingPhoneNo);
        } catch (Exception e){
            e.printStackTrace();
        }

        JsonObjectRequest request = new JsonObjectRequest(url, jsonObject, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try{
                    Log.d("Response", response.getString("message"));
                    if (response.getString("message").equals("success")){
                        billingState = getString(R.string.title_activity_Billing);
                    } else {
                        // A dialog needs an activity context; the base context cannot show one
                        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(BillingActivity.this);
                        alertDialogBuilder.setTitle(response.getString("messageTitle"));
                        alertDialogBuilder.setMessage(response.getString("messageBody"));

                        AlertDialog alertDialog = alertDialogBuilder.create();
                        alertDialog.show();
                    }
                    App.getApplication().hideProgress();
                }catch (JSONException e){
                    e.printStackTrace();
                    App.getApplication().hideProgress();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                error.printStackTrace();
                showMessage("Error in connecting server");
                App.getApplication().hideProgress();
            }
        });
        App.getApplication().addToRequestQueue(request);

    }
    /**
     * Uses the application context, so it works from receiver and Volley callbacks as well as from
     * the activity.
     */
    private void showMessage(String message){
        Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG).show();
    }

}
