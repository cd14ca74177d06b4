/*
 * Runs the screen where a user stops a billing subscription, over SMS and over a server call.
 * Clicking the button asks for SMS permissions and then, when an "MPT" SIM is usable, shows a
 * confirmation dialog; "Yes" opens the messaging app with the stop text, and a follow-up dialog's
 * OK starts UnBillingTask. Any other path reaches the same OK dialog directly. UnBillingTask posts
 * the numbers as JSON and, on a "success" reply, updates the stored user and opens
 * ChooserActivity. SIM state read once in onCreate drives checkSimIsValid, and a receiver shows
 * SMS replies from the billing number while the activity exists.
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
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.telephony.SmsMessage;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class UnBillingActivity extends AppCompatActivity {

    /**
     * Intent extra key, read in onCreate and also set to "Billing" when gobackHome starts
     * ChooserActivity.
     */
    public static final String ACTIVITY_STATUS = "Activity";

    /**
     * Static so onPreExecute and onPostExecute of any UnBillingTask share it; it is replaced on
     * every task start and dismissed when the task finishes.
     */
    private static ProgressDialog progressDialog;
    private Button btnUnBilling;
    private String regPhoneNo;
    private String billingPhoneNo;
    private SQLHelper dbHelper;
    private String imei;
    private String password;
    private String incomeAct;
    private List<Plan> planList;
    private String generateKey;
    private String title;

    private String operatorSIM1;
    private String operatorSIM2;
    private boolean isSIM1Ready;
    private boolean isSIM2Ready;
    private boolean isDualSIM;

    /**
     * Operator name to SIM-ready flag. It is built only when two SIMs report different operators,
     * and checkSimIsValid reads it only when isDualSIM is true, which holds only in that case.
     */
    private Map<String, Boolean> simList;

    /**
     * Public static handle to this activity's base context, overwritten on each onCreate.
     */
    public static Context baseContext;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_unbilling);

        btnUnBilling = findViewById(R.id.btn_unbilling);

        Intent intent = getIntent();
        regPhoneNo = intent.getStringExtra("phoneNo");
        billingPhoneNo = intent.getStringExtra("billingPhoneNo");
        imei = intent.getStringExtra("imei");
        password = intent.getStringExtra("password");

        // Falls back to an empty string when the extra is absent, so the field is never null after
        // this line.
        incomeAct = intent.hasExtra(ACTIVITY_STATUS) ? intent.getStringExtra(ACTIVITY_STATUS) : "";

        setActionListener();
        // The operator's SMS replies reach broadcastReceiver while this screen exists.
        registerReceiver(broadcastReceiver, new IntentFilter("android.provider.Telephony.SMS_RECEIVED"));

        baseContext = getBaseContext();

        TelephonyInfo telephonyInfo = TelephonyInfo.getInstance(UnBillingActivity.this);
        operatorSIM1 = telephonyInfo.getOperatorSIM1();
        operatorSIM2 = telephonyInfo.getOperatorSIM2();
        isSIM1Ready = telephonyInfo.isSIM1Ready();
        isSIM2Ready = telephonyInfo.isSIM2Ready();
        isDualSIM = telephonyInfo.isDualSIM();

        // Two SIMs with the same operator are treated as one SIM, because a map keyed by operator
        // could hold only one of their ready flags.
        if (isDualSIM && !operatorSIM1.equals(operatorSIM2)) {
            simList = new HashMap<>();
            simList.put(operatorSIM1, isSIM1Ready);
            simList.put(operatorSIM2, isSIM2Ready);
        } else {
            isDualSIM = false;
            // Single-SIM handling reads only operatorSIM1, so an empty slot 1 borrows slot 2's
            // operator and readiness; for example SIM1 "" and SIM2 "MPT" leave operatorSIM1 as
            // "MPT".
            if (TextUtils.isEmpty(operatorSIM1) && !TextUtils.isEmpty(operatorSIM2)) {
                operatorSIM1 = operatorSIM2;
                isSIM1Ready = isSIM2Ready;
            }
        }
    }

    @Override
    protected void onDestroy() {
        // Pairs with the registerReceiver call in onCreate, so no SMS broadcasts reach this
        // activity after it is destroyed.
        unregisterReceiver(broadcastReceiver);
        super.onDestroy();
    }

    private void setActionListener() {
        btnUnBilling.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // requestPermissions returns without waiting for the user's answer, so sendMessage
                // runs straight after the request is shown.
                checkSMSpermission();

                sendMessage(getString(R.string.bill_stop_message));
            }
        });
    }

    private void callUnbilling() {
        new UnBillingTask(UnBillingActivity.this).execute("");
    }

    /**
     * Each missing permission gets its own request, both with request code 102.
     */
    private void checkSMSpermission() {
        if (checkAppPermission(Manifest.permission.SEND_SMS)) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.SEND_SMS}, 102);
        }
        if (checkAppPermission(Manifest.permission.RECEIVE_SMS)) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.RECEIVE_SMS}, 102);
        }
    }

    /**
     * Returns true when the permission is still missing. Below Android M it always returns false,
     * since permissions there are granted at install time.
     */
    private boolean checkAppPermission(String permission) {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && ContextCompat.checkSelfPermission(UnBillingActivity.this, permission)
                != PackageManager.PERMISSION_GRANTED;
    }

    /**
     * With two distinct operators the operator must be a key in simList with a true ready flag;
     * for example {"MPT": false} gives false. With one SIM only the name is compared, and
     * readiness is not checked.
     */
    private boolean checkSimIsValid(String operator) {
        boolean flg = false;

        if (isDualSIM) {
            for (Map.Entry<String, Boolean> pair : simList.entrySet()) {
                if (operator.equals(pair.getKey())) {
                    if (pair.getValue().booleanValue()) {
                        flg = true;
                        break;
                    }
                }
            }
        } else {
            if (operator.equals(operatorSIM1)) {
                flg = true;
            }
        }

        return flg;
    }

    /**
     * Sends the unbilling request off the UI thread and shows the outcome in dialogs built on the
     * given context.
     */
    public class UnBillingTask extends AsyncTask<String, Integer, String> {
        private Bill request;
        private String httpResponse;
        /**
         * Copied from the outer billingPhoneNo when the task is created.
         */
        private String subPhoneNumber = billingPhoneNo;
        private Context billingContext;

        public UnBillingTask(Context main) {
            this.billingContext = main;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Indeterminate with a max of 20; onPostExecute sets progress to 20 just before
            // dismissing it.
            progressDialog = new ProgressDialog(UnBillingActivity.this);
            progressDialog.setIndeterminate(true);
            progressDialog.setTitle("Connecting...");
            progressDialog.setMessage("Connecting...");
            progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            progressDialog.setProgress(0);
            progressDialog.setMax(20);
            progressDialog.show();
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            progressDialog.setProgress(20);
            progressDialog.dismiss();
            // httpResponse stays null when doInBackground hit an exception, and is "ERROR" when
            // the HTTP status was not 200; both cases end in the connection toast.
            if (httpResponse != null && !httpResponse.equals("ERROR")) {
                User uResponse = User.fromJson(httpResponse);
                if (uResponse != null) {
                    System.out.println("====response=======" + uResponse.toString());
                } else {
                    System.out.println("====tresponse=======is NULL");
                }
                // The reply's message field picks the branch: "success" gives a dialog that saves
                // and leaves, "fail" shows the server's title and body, and any other value shows
                // an error dialog holding the billing number.
                if (uResponse != null && uResponse.getMessage().equals("success")) {
                    AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(billingContext);
                    alertDialogBuilder.setTitle(uResponse.getMessageTitle());
                    alertDialogBuilder.setMessage(uResponse.getMessageBody());
                    alertDialogBuilder.setNegativeButton("OK", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // builder.show() builds and shows a second dialog that is dismissed at
                            // once; the clicked dialog closes by itself, as AlertDialog buttons
                            // do. The user row is then updated before ChooserActivity is started.
                            alertDialogBuilder.show().dismiss();
                            saveUser();
                            gobackHome();
                        }
                    });
                    AlertDialog alert = alertDialogBuilder.create();
                    alert.show();
                } else if (uResponse != null && uResponse.getMessage().equals("fail")) {
                    AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(billingContext);
                    alertDialogBuilder.setTitle(uResponse.getMessageTitle());
                    alertDialogBuilder.setMessage(uResponse.getMessageBody());
                    alertDialogBuilder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            alertDialogBuilder.show().dismiss();
                        }
                    });
                    alertDialogBuilder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            alertDialogBuilder.show().dismiss();
                        }
                    });
                    AlertDialog alert = alertDialogBuilder.create();
                    alert.show();
                } else if (uResponse == null) {
                    showMessage("Error getting server response");
                } else {
                    // This dialog has no buttons, so the user closes it with back or an outside
                    // tap.
                    AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(billingContext);
                    alertDialogBuilder.setTitle("Error");
                    alertDialogBuilder.setMessage(billingPhoneNo);
                    AlertDialog alert = alertDialogBuilder.create();
                    alert.show();
                }
            } else {
                showMessage("Error Connecting server...");
            }
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);
        }

        @Override
        protected String doInBackground(String... param) {
            try {
                // The endpoint address comes from the application object, and the request is a
                // JSON POST that also expects JSON back.
                URL urlLink = new URL(App.getApplication().strUnSubscribeLog());
                HttpURLConnection con = (HttpURLConnection) urlLink.openConnection();
                con.setDoOutput(true);
                con.setDoInput(true);
                con.setUseCaches(false);
                con.setRequestProperty("Content-Type", "application/json");
                con.setRequestProperty("Accept", "application/json");
                con.setRequestMethod("POST");
                // Request body: the registered and billing numbers, status true and an empty
                // message, serialized by Gson.
                Bill bill = new Bill();
                bill.setPhoneNo(regPhoneNo);
                bill.setBillingPhoneNo(billingPhoneNo);
                bill.setStatus(true);
                bill.setMessage("");
                this.request = bill;

                Gson gson = new Gson();
                String json = gson.toJson(bill);
                System.out.println("====request=====" + json);

                OutputStreamWriter wr = new OutputStreamWriter(con.getOutputStream());
                wr.write(json);
                wr.flush();

                StringBuilder sb = new StringBuilder();
                // getResponseCode sends the written body and blocks until the server answers.
                int httpResult = con.getResponseCode();
                // The body is read only for HTTP 200, and lines are joined without separators;
                // that is harmless for JSON.
                if (httpResult == HttpURLConnection.HTTP_OK) {
                    BufferedReader br = new BufferedReader(new InputStreamReader(con.getInputStream(), "utf-8"));
                    String line = null;
                    while ((line = br.readLine()) != null) {
                        sb.append(line);
                    }
                    br.close();
                    System.out.println("========================sb" + sb.toString());
                    this.httpResponse = sb.toString();
                    System.out.println("========================httpResponseString" + httpResponse);
                } else {
                    this.httpResponse = "ERROR";
                }
                // On a malformed URL or I/O failure the catch blocks fall through to the final
                // return, which gives the value httpResponse had before the failure, null if it
                // was never set.
                return this.httpResponse;
            } catch (MalformedURLException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
            return this.httpResponse;
        }
    }

    private void sendMessage(String sms) {
        // The SMS route is offered only when an "MPT" SIM passes checkSimIsValid; otherwise the
        // user gets an operator notice whose OK still starts the server call. The sms argument is
        // not read here.
        if (checkSimIsValid("MPT")) {
            try {
                LayoutInflater li = LayoutInflater.from(UnBillingActivity.this);
                // dialog_view supplies the title, body and two buttons; each takes the app's
                // system font.
                View promptsView = li.inflate(R.layout.dialog_view, null);

                TextView txtTitle = promptsView.findViewById(R.id.msg_title);
                txtTitle.setText(R.string.title_unsubscribe);
                txtTitle.setTypeface(App.getApplication().getSystemFont());

                TextView txtBody = promptsView.findViewById(R.id.msg_body);
                // The unsubscribe_confirm template gets billingPhoneNo filled into its
                // placeholder.
                String bodyText = String.format(getResources().getString(R.string.unsubscribe_confirm), billingPhoneNo);
                txtBody.setText(bodyText);
                txtBody.setTypeface(App.getApplication().getSystemFont());

                Button buttonYes = promptsView.findViewById(R.id.btn_ok);
                buttonYes.setText(R.string.is_same);
                buttonYes.setTypeface(App.getApplication().getSystemFont());

                Button buttonNo = promptsView.findViewById(R.id.btn_cancel);
                buttonNo.setText(R.string.is_not_same);
                buttonNo.setTypeface(App.getApplication().getSystemFont());

                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(UnBillingActivity.this);

                alertDialogBuilder.setView(promptsView);

                final AlertDialog confirmDialog = alertDialogBuilder.create();

                // "No" means the number differs, so the user is told it is already subscribed and
                // can still run the server call from that dialog.
                buttonNo.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        confirmDialog.cancel();
                        String alreadySubscribeText = String.format(getResources().getString(R.string.confirm_already_subscribe), billingPhoneNo);
                        verifyDifference(alreadySubscribeText);
                    }
                });

                // "Yes" closes the prompt and opens the messaging app.
                buttonYes.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        confirmDialog.cancel();
                        callSMSIntent();
                    }
                });

                confirmDialog.show();
            } catch (Exception ex) {
                showMessage("Fail to do billing.");
                ex.printStackTrace();
            }
        } else {
            verifyDifference(getString(R.string.mpt_operator_unsubscribe));
        }
    }

    /**
     * Shared confirm step: OK starts UnBillingTask and Cancel only closes the dialog. It cannot be
     * dismissed by tapping outside or pressing back.
     */
    private void verifyDifference(String msg){
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(UnBillingActivity.this);
        TextView txtMessage = new TextView(this);
        txtMessage.setText(msg);
        txtMessage.setTypeface(App.getApplication().getSystemFont());
        // set dialog message
        alertDialogBuilder
                .setTitle(R.string.subscribe)
                .setView(txtMessage)
                .setCancelable(false)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                        callUnbilling();
                    }
                })
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });
        alertDialogBuilder.show();
    }

    /**
     * Opens the messaging app with the stop text addressed to the billing number; the user still
     * has to send it there.
     */
    private void callSMSIntent() {
        Intent sendIntent = new Intent(Intent.ACTION_VIEW);
        sendIntent.setType("vnd.android-dir/mms-sms");
        sendIntent.setData(Uri.parse("smsto:" + Uri.encode(getString(R.string.billing_phno))));
        sendIntent.putExtra("sms_body", getString(R.string.bill_stop_message));
        startActivity(sendIntent);

        // Shown once startActivity returns, so the confirmation is queued before the user has sent
        // the SMS.
        verifyDifference(getString(R.string.msg_complete_unsubscribe));
    }

    /**
     * Handles every incoming SMS while registered. It joins the bodies of the parts sent from the
     * billing number and shows the result in a dialog.
     */
    private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Bundle bundle = intent.getExtras();
            SmsMessage[] msgs = null;
            String str = "";
            String smsPhoneNo = context.getString(R.string.billing_phno);
            if (bundle != null) {
                //---retrieve the SMS message received---
                Object[] pdus = (Object[]) bundle.get("pdus");
                // One broadcast can carry several PDUs, for example the parts of a long message,
                // so all of them are decoded in order.
                msgs = new SmsMessage[pdus.length];
                for (int i = 0; i < msgs.length; i++) {
                    msgs[i] = SmsMessage.createFromPdu((byte[]) pdus[i]);
                    // Only parts from the billing number add to str; parts from every sender are
                    // still logged.
                    if(smsPhoneNo.equals(msgs[i].getOriginatingAddress())) {
                        str += msgs[i].getMessageBody().toString();
                    }
                    Log.d("phone no", msgs[i].getOriginatingAddress());
                    Log.d("message", msgs[i].getMessageBody().toString());
                }
                // Both branches hide the app's progress and show str, so a message from another
                // sender still produces a dialog with empty text.
                if(str.contains(getString(R.string.bill_confirm_message))) {
                    App.getApplication().hideProgress();
                    // Display SMS message

                    showMessageDialog(str);
                }else{
                    App.getApplication().hideProgress();
                    showMessageDialog(str);
                }
            }
        }
    };

    /**
     * A single OK button closes the dialog; unlike verifyDifference it starts no further action.
     */
    private void showMessageDialog(String message) {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(UnBillingActivity.this);
        TextView txtMessage = new TextView(this);
        txtMessage.setText(message);
        txtMessage.setTypeface(App.getApplication().getSystemFont());

        // set dialog message
        alertDialogBuilder
                .setTitle(R.string.subscribe)
                .setView(txtMessage)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });

        alertDialogBuilder.show();
    }

    private void saveUser(){
        // A new SQLHelper is created on each call and kept in dbHelper.
        dbHelper = new SQLHelper(getApplicationContext());
        // Updates the row for regPhoneNo with the stored password and imei, the unbilling screen's
        // title string, 0 and null.
        dbHelper.updateUser(regPhoneNo,
                password,
                imei,
                getString(R.string.title_activity_UnBilling),
                0,
                null
        );
    }

    private void gobackHome() {
        try {
            // Opens ChooserActivity with ACTIVITY_STATUS set to "Billing"; this activity is not
            // finished here, so it stays on the back stack.
            Intent intent = new Intent(this, ChooserActivity.class).putExtra(ACTIVITY_STATUS, "Billing");
            startActivity(intent);
            Log.d("BillingActivity", "Billing(): " + title);
        } catch (Exception e) {
            LogUtil.log("BillingActivity", "error(): " + e);
        }
    }

    private void showMessage(String message){
        // Uses the application context, so the task's callbacks can show toasts through it.
        Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG).show();
    }
}
