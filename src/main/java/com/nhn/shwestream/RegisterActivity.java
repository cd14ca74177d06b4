/*
 * Collects a phone number and a password typed twice, validates them, asks the user to confirm the
 * number, then posts a JSON registration request and moves on to the verification screen when the
 * server answers "success". The button click drives the chain: getPhoneNumber fills the phoneNo
 * and password fields, checkValidate gates the request, "09" is prefixed, and register shows a
 * confirm dialog whose OK reads the device id into imeiNo and starts RegisterTask. RegisterTask
 * reads phoneNo, imeiNo and password from the activity on a background thread. Its onPostExecute
 * either reports an error or shows a dialog whose OK calls callVerification, which forwards the
 * number, device id, billing number and the incoming url and content_id extras. The phone-state
 * permission is requested at creation because the device id read needs it.
 */
package com.nhn.shwestream;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.telephony.TelephonyManager;
import android.text.InputType;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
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

public class RegisterActivity extends AppCompatActivity {
    /**
     * Used as both the extra key and its value in callVerification.
     */
    public static final String REG_ACTIVITY = "REGISTER";
    private EditText phoneNumber;
    final String FORGOT_PASSWORD = "Forgot Password";
    final String PHONE_NUMBER = "PhoneNo";
    private EditText txtPassword,txtConfirmPassword;

    private Button btnRegister;
    private String phoneNo,operator;
    /**
     * True when the launching intent carries a "from" extra; callVerification then passes
     * "from"="start" on to VerificationActivity.
     */
    private boolean isStart;
    private String imeiNo;
    /**
     * Request code matched in onRequestPermissionsResult.
     */
    private final int REQUEST_PERMISSION_PHONE_STATE=1;
    /**
     * Taken from the launch intent's "url" and "content_id" extras and forwarded unchanged to
     * VerificationActivity.
     */
    private String contentUrl, contentTitle;
    /**
     * Trimmed password captured at click time; RegisterTask reads this field, not the text box.
     */
    private String password;
    /**
     * Shared between RegisterTask.onPreExecute, which creates it, and onPostExecute, which
     * dismisses it.
     */
    ProgressDialog progressDialog;
    ProgressBar progressBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register);
        phoneNumber = findViewById(R.id.phonenumber);
        phoneNumber.setTypeface(App.getApplication().getSystemFont());
        phoneNumber.setInputType(InputType.TYPE_CLASS_NUMBER);
        Intent intent = getIntent();
        // When "from" is present the extras are not read here, but onResume runs after onCreate
        // and reads them anyway, so both fields end up set from the intent, possibly to null.
        if (intent.hasExtra("from")) {
            isStart = true;
        } else {
            contentUrl = intent.getStringExtra("url");
            contentTitle = intent.getStringExtra("content_id");
            isStart=false;
        }

        btnRegister=findViewById(R.id.btn_register);
        btnRegister.setTypeface(App.getApplication().getSystemFont());

        btnRegister.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Must run before checkValidate, which tests the phoneNo field this call fills.
                getPhoneNumber();
                if (checkValidate()){
                    // The prefix is added only after validation, and each click re-reads the raw
                    // field, so it never stacks; e.g. typed "123456789" becomes "09123456789", the
                    // value shown for confirmation and sent to the server.
                    phoneNo="09"+phoneNo;
                    register(phoneNo);
                }
            }
        });
        txtPassword=findViewById(R.id.txt_password_reg);
        txtPassword.setTypeface(App.getApplication().getSystemFont());
        txtConfirmPassword=findViewById(R.id.txt_confirm_password_reg);
        txtConfirmPassword.setTypeface(App.getApplication().getSystemFont());
        // Requested up front because getImeiNo, called from the confirm dialog, needs
        // READ_PHONE_STATE.
        showPhoneStatePermission();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Re-reads the extras on every resume, overwriting what onCreate stored.
        Intent intent = getIntent();
        contentUrl = intent.getStringExtra("url");
        contentTitle = intent.getStringExtra("content_id");
    }

    /**
     * Tests run in order and stop at the first failure, so one click shows at most one dialog:
     * empty number, empty password, empty confirmation, then mismatch. Both passwords are trimmed
     * before comparing, so "abc " and "abc" count as equal.
     */
    private boolean checkValidate() {
        boolean valid=false;
        if (TextUtils.isEmpty(phoneNo)){
            showAlertDialog(getString(R.string.phoneno_require));
        }else if (TextUtils.isEmpty(txtPassword.getText().toString().trim())){
            showAlertDialog(getString(R.string.password_require));
        }else if (TextUtils.isEmpty(txtConfirmPassword.getText().toString().trim())){
            showAlertDialog(getString(R.string.confirm_password_require));
        }else if (!txtPassword.getText().toString().trim().equals(txtConfirmPassword.getText().toString().trim())){
            showAlertDialog(getString(R.string.same_password_require));
        }else{
            valid=true;
        }
        return valid;
    }

    /**
     * The message goes into a TextView so the app's system font applies; OK only cancels the
     * dialog.
     */
    private void showAlertDialog(String message) {
        AlertDialog.Builder builder=new AlertDialog.Builder(this);
        TextView txtMessage=new TextView(this);
        txtMessage.setText(message);
        txtMessage.setTypeface(App.getApplication().getSystemFont());
        builder.setView(txtMessage).setCancelable(true).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });
        AlertDialog alertDialog=builder.create();
        alertDialog.show();
    }

    private void getPhoneNumber() {
        // Holds the digits as typed; the "09" prefix is added by the click handler after
        // validation.
        phoneNo=phoneNumber.getText().toString().trim();
        password=txtPassword.getText().toString().trim();
    }

    @TargetApi(Build.VERSION_CODES.M)
    private boolean checkSdkVersion(String permission) {
        // Below API 23 this is false, since permissions are granted at install; from API 23 it is
        // true only while the permission is still missing.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED;
    }

    private void showPhoneNo(String title) {
        phoneNumber.setVisibility(View.VISIBLE);
        phoneNumber.setFocusable(true);
        Toast.makeText(getApplicationContext(), title, Toast.LENGTH_LONG).show();
    }
    private void startBackService() {
        startService(new Intent(this, GetPhoneNoService.class));
    }
    /**
     * If the system reports that a rationale is due, an explanation dialog comes first; otherwise
     * the request goes straight out. Either way the answer arrives in onRequestPermissionsResult
     * with code 1.
     */
    private void showPhoneStatePermission(){
        int permissionCheck = ContextCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE);
        if (permissionCheck != PackageManager.PERMISSION_GRANTED){
            if(ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.READ_PHONE_STATE)){
                showExplanation("Permission Needed","Rationale",Manifest.permission.READ_PHONE_STATE,REQUEST_PERMISSION_PHONE_STATE);
            }else{
                requestPermission(Manifest.permission.READ_PHONE_STATE,REQUEST_PERMISSION_PHONE_STATE);
            }
        }else{
            Toast.makeText(this,"Permission (already) Granted!", Toast.LENGTH_SHORT).show();
        }

    }
    /**
     * The real request happens only from the OK button; leaving the dialog any other way requests
     * nothing.
     */
    private void showExplanation(String title, String message, final String permission, final int permissionRequestCode) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(title)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        requestPermission(permission, permissionRequestCode);
                    }
                });
        builder.create().show();
    }
    private void requestPermission(String permissionName, int permissionRequestCode){
        ActivityCompat.requestPermissions(this,
                new String[]{permissionName}, permissionRequestCode);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String permissions[], @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only the phone-state code is handled; an empty grantResults array, as from a cancelled
        // request, counts as denied.
        switch (requestCode) {
            case REQUEST_PERMISSION_PHONE_STATE: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    Toast.makeText(this,"Permission Granted!", Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(this,"Permission Denied!", Toast.LENGTH_SHORT).show();
                }
                break;
            }
        }
    }
    /**
     * Nothing is sent unless the user presses OK on this confirmation showing the full prefixed
     * number.
     */
    private void register(final String phoneNo){
        final TextView txtview = new TextView(this);
            txtview.setText(phoneNo + getString(R.string.register_comfirm));
            txtview.setTypeface(App.getApplication().getSystemFont());
            // Add the buttons
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.confirm)
                .setView(txtview)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                        try{
                            Log.i("callRegistration","valid number=======");
                            // The device id is read before callRegister so RegisterTask finds
                            // imeiNo filled; a SecurityException from a missing permission skips
                            // the request and prompts for the permission again.
                            imeiNo=getImeiNo();
                            callRegister();
                        }catch (SecurityException se){
                            // The device id needs the phone-state permission: ask for it again
                            showPhoneStatePermission();
                        }catch (Exception ie){
                            ie.printStackTrace();
                        }
                    }
                })
                .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
        builder.create().show();
    }
    private void callRegister() {
        boolean isValid = true;
        if (isValid) {
            Log.i("callTopup","valid number=======");
            // The argument passed to execute is not read by doInBackground.
            new RegisterTask(this).execute("a");

        } else {
            showMessage(getString(R.string.invalid_phone_no));
        }
    }

    private void callVerification(String strPhone, Boolean isLogIn,String billingPhoneNo) {
        // The billing number comes from the server response; imeiNo and the content extras come
        // from this activity's fields.
        Intent intent = new Intent(this, VerificationActivity.class).putExtra("transaction", "Registration")
                .putExtra("phone_no", strPhone).putExtra("billingPhoneNo",billingPhoneNo).putExtra("imeino",imeiNo)
                .putExtra("content_id", contentTitle).putExtra(REG_ACTIVITY, REG_ACTIVITY).putExtra("url", contentUrl);
        if(isStart){
            intent.putExtra("from","start");
        }
        startActivity(intent);
    }

    private String getMyPhoneNumber() {
        TelephonyManager mTelephonyMgr;
        mTelephonyMgr = (TelephonyManager)
                getSystemService(Context.TELEPHONY_SERVICE);
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_SMS) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED){
            return mTelephonyMgr.getLine1Number();
        }else return mTelephonyMgr.getLine1Number();
    }

    private String getMy10DigitPhoneNumber() {
        String s = getMyPhoneNumber();
        if (s.isEmpty() == false) {
        }
        return s;
    }

    private String getSubScriber() {
        TelephonyManager mTelephonyMgr;
        mTelephonyMgr = (TelephonyManager)
                getSystemService(Context.TELEPHONY_SERVICE);
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {

            return mTelephonyMgr.getSubscriberId();
        }else return mTelephonyMgr.getSubscriberId();
    }
    private String getImeiNo(){
        TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        // getDeviceId throws SecurityException without READ_PHONE_STATE, which register's OK
        // handler catches.
        return telephonyManager.getDeviceId();
    }
    private void showMessage(String msg) {
        Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_LONG)
                .show();
    }

    /**
     * Runs the registration POST off the UI thread. The outcome is kept in httpResponse, which
     * onPostExecute reads; it is the same value returned as result.
     */
    public class RegisterTask extends AsyncTask<String, Integer, String> {
        private Context context;
        private String phoneNumber = phoneNo;
        private String httpResponse;
        private User request;

        public RegisterTask(Context main) {
            this.context = main;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Created here so the activity field holds the dialog that onPostExecute closes; max
            // 20 matches the setProgress(20) done just before dismissal.
            progressDialog = new ProgressDialog(RegisterActivity.this);
            progressDialog.setIndeterminate(true);
            progressDialog.setTitle("Connecting...");
            progressDialog.setMessage("Connecting...");
            progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            progressDialog.setProgress(0);
            progressDialog.setMax(20);
            progressDialog.show();
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);
        }

        @Override
        protected String doInBackground(String... params) {

            try {
                URL url = new URL(App.getApplication().strRegister());
                HttpURLConnection con = (HttpURLConnection) url.openConnection();
                con.setDoOutput(true);
                con.setDoInput(true);
                con.setUseCaches(false);
                con.setRequestProperty("Content-Type", "application/json");
                con.setRequestProperty("Accept", "application/json");
                con.setRequestMethod("POST");

                // The request body is the Gson JSON of a User carrying phoneNo, imeiNo and
                // password from the activity.
                User myUser = new User();
                myUser.setPhoneNo(phoneNo);
                myUser.setImeino(imeiNo);
                myUser.setPassword(password);
                this.request = myUser;
                //create Gson object
                Gson gson = new Gson();
                //convert java object to JSON format,
                //and returned as JSON formatted string
                String json = gson.toJson(myUser);
                OutputStreamWriter wr = new OutputStreamWriter(con.getOutputStream());
                wr.write(json);
                wr.flush();

                StringBuilder sb = new StringBuilder();

                // Only status 200 reads the body; any other status stores "ERROR". An IOException
                // or bad URL leaves httpResponse null, which onPostExecute treats the same way.
                int HttpResult = con.getResponseCode();
                if (HttpResult == HttpURLConnection.HTTP_OK) {
                    //Read server response
                    BufferedReader br = new BufferedReader(
                            new InputStreamReader(con.getInputStream(), "utf-8"));
                    String line = null;
                    // Lines are joined without separators, which leaves a one-line JSON body
                    // intact.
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
            } catch (MalformedURLException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
            return this.httpResponse;
        }

        @Override
        protected void onPostExecute(final String result) {
            super.onPostExecute(result);
            progressDialog.setProgress(20);
            progressDialog.dismiss();

            // Null and "ERROR" both mean no usable response, so the user sees one connection-error
            // toast.
            if (this.httpResponse == null || this.httpResponse.equals(
                    "ERROR"
            )) {
                showMessage("Error Connecting server...");
                return;
            }
            // A null parse result is handled below as a server-response error.
            final User uResponse = User.fromJson(this.httpResponse);
            if (uResponse != null) {
                System.out.println("====response=======" + uResponse.toString());
            } else {
                System.out.println("====tresponse=======is NULL");
            }
            // Success needs the message to equal "success" exactly; any other message shows an
            // "Error" dialog whose body is the phone number.
            if (uResponse != null && uResponse.getMessage().equals("success")) {

                final TextView txtview = new TextView(RegisterActivity.this);
                txtview.setText(R.string.register_message);
                txtview.setTypeface(App.getApplication().getSystemFont());
                final TextView txtviewTitle = new TextView(RegisterActivity.this);
                txtviewTitle.setText(R.string.register_title);
                txtviewTitle.setTypeface(App.getApplication().getSystemFont());
                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);

                // set ok dialog description and title message

                alertDialogBuilder.setCustomTitle(txtviewTitle);
                alertDialogBuilder.setView(txtview);
                // Not cancellable, so the verification screen is reached only through OK, which
                // passes the billing number from the response.
                alertDialogBuilder.setCancelable(false)
                        .setNegativeButton("OK", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                                callVerification(phoneNo, false,uResponse.getBillingPhoneNo());
                            }
                        });

                // create alert dialog
                AlertDialog alertDialog = alertDialogBuilder.create();
                // show alert dialog
                alertDialog.show();

            } else if (uResponse == null) {
                showMessage("Error getting server response");
            } else {
                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);
                alertDialogBuilder.setTitle("Error");
                alertDialogBuilder.setMessage(phoneNo);
                alertDialogBuilder.create().show();
            }

        }
    }
}
