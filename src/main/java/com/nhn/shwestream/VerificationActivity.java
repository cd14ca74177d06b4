/*
 * Takes a password or verification code for a phone number handed over by the launching intent,
 * posts it with that phone number and a device identifier as JSON to a server endpoint, and routes
 * the user by the reply's message field. onCreate reads the intent extras, picks the endpoint and
 * transaction mode from the transaction extra, and wires the buttons. The verify button validates
 * the field and starts VerifyTask, which does the POST off the main thread, then dismisses its
 * progress dialog and either navigates at once or shows a dialog whose OK button navigates.
 * goHome, goVerify and saveUser share the activity fields phoneNo, imeiNo, contentTitle and
 * billingPhoneNo, and saveUser stores the entered text in the local database.
 */
package com.nhn.shwestream;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.telephony.TelephonyManager;
import android.text.InputType;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.nhn.shwestream.app.SessionManager;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

public class VerificationActivity extends AppCompatActivity {

	Button btn_verify, btn_ForgotPassword;
	EditText txt_verify;

	ProgressDialog progressDialog;
	private String connectURL;
	private String phoneNo;
	private String contentUrl;
	/**
	 * Holds one of the three mode strings: set in onCreate, switched to STR_FORGOT by the
	 * forgot-password button, and read by goVerify to decide whether to save and move on.
	 */
	private String transaction;
	private String contentTitle;
	private String imeiNo;
	private boolean isRegister;
	private boolean isLogIn;
	private User user;
	private SQLHelper db;

	private SessionManager session;

	private String strBilling;
	/**
	 * Starts as the intent extra and is overwritten from the server reply in the success and
	 * billing branches before saveUser stores it.
	 */
	private String billingPhoneNo;

	/**
	 * Intent extra keys and mode names; the first three are package-visible so launching
	 * activities can use the same keys and the Forgot Password name.
	 */
	static final String PHONE_NO = "phone_no";
	static final String TRANSACTION_NAME = "transaction";
	static final String STR_FORGOT = "Forgot Password";
	private static final String STR_LOG_IN = "Login";
	private static final String STR_REGISTER = "Registration";

	@Override
	protected void onCreate(@Nullable Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_verify);

		// Find the views of this component
		txt_verify = findViewById(R.id.verifyCode);
		btn_verify = findViewById(R.id.btn_verify);

		// Set Custom Font type to specific views
		txt_verify.setTypeface(App.getApplication().getSystemFont());
		btn_verify.setTypeface(App.getApplication().getSystemFont());
		btn_ForgotPassword = findViewById(R.id.btn_forgot_password);

		Intent intent = getIntent();

		// Get temporary intent value
		phoneNo = intent.getStringExtra(PHONE_NO);
		String transactionName = intent.getStringExtra(TRANSACTION_NAME);
		contentUrl = intent.getStringExtra("url");
		contentTitle = intent.getStringExtra("content_id");
		imeiNo = intent.getStringExtra("imeino");
		billingPhoneNo = intent.getStringExtra("billingPhoneNo");

		// Set value depend on transaction name
		isRegister = intent.getExtras().getBoolean("REGISTER", false);
		// The launching intent must carry the transaction extra and some extras bundle, or the
		// lines above and this comparison throw NullPointerException.
		if (transactionName.equals(STR_LOG_IN)) {
			isLogIn = true;
			// Login mode posts to the login endpoint and turns the field into a masked password
			// input with the forgot-password button shown; every other mode posts to the verify
			// endpoint with the default code input.
			connectURL = App.getApplication().strLogin();
			this.transaction = STR_LOG_IN;

			btn_verify.setText(STR_LOG_IN);
			txt_verify.setHint("Please fill password");
			txt_verify.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
			btn_ForgotPassword.setVisibility(View.VISIBLE);
		} else {
			isLogIn = false;
			connectURL = App.getApplication().strVerify();
			// Forgot Password keeps its own mode; any other non-login name, including an unknown
			// one, falls back to Registration.
			if (transactionName.equals(STR_FORGOT))
				this.transaction = STR_FORGOT;
			else
				this.transaction = STR_REGISTER;
		}

		// Set click listener
		btn_verify.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (validateInput()) {
					try {
						Log.i("callVerification", "valid number=======");
						// doInBackground does not read this argument; the task takes its inputs
						// from the enclosing activity's fields and the text captured in its
						// constructor.
						new VerifyTask(VerificationActivity.this).execute("a");
					} catch (Exception ie) {
						ie.printStackTrace();
					}
				}
			}
		});

		// Get session manager to check login status
		session = SessionManager.getInstance();

		btn_ForgotPassword = findViewById(R.id.btn_forgot_password);
		btn_ForgotPassword.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				// Only switches the mode; no request is made here, but a later "verify" reply will
				// then make goVerify skip saving and navigation.
				transaction = STR_FORGOT;

			}
		});

	}

	/**
	 * Only an empty field is rejected, so whitespace-only input passes; the toast wording follows
	 * the mode, e.g. "Please fill password." in login mode.
	 */
	private boolean validateInput() {
		boolean validate = true;
		if (txt_verify.getText().toString().isEmpty()) {
			validate = false;
			showMessage("Please fill " + (isLogIn ? "password." : "verify code."));
		}
		return validate;
	}

	/**
	 * Non-static inner class, so it reads and writes the activity's fields directly; phoneNumber
	 * is copied from phoneNo when the task object is created.
	 */
	public class VerifyTask extends AsyncTask<String, Integer, String> {
		private String httpResponse;
		private Context context;
		private String phoneNumber = phoneNo;
		private String pwd;
		private User request;

		// initialize variable when this class used
		public VerifyTask(Context main) {
			this.context = main;
			// The entered text is read here on the UI thread so the background thread never
			// touches the EditText.
			this.pwd = txt_verify.getText().toString();
		}

		// This method invoked when before the method doInBackground
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// Kept in the activity field so onPostExecute can reach it; the max of 20 matches the
			// value set just before dismissal.
			progressDialog = new ProgressDialog(VerificationActivity.this);

			progressDialog.setIndeterminate(true);
			progressDialog.setTitle("Connecting...");
			progressDialog.setMessage("Connecting...");
			progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			progressDialog.setProgress(0);
			progressDialog.setMax(20);
			progressDialog.show();
			// Back and outside taps cannot close the dialog, so the user stays blocked until
			// onPostExecute dismisses it.
			progressDialog.setCancelable(false);
			progressDialog.setCanceledOnTouchOutside(false);

		}

		@Override
		protected String doInBackground(String... param) {
			// Variable declaration using for this android's http communication
			URL url;
			HttpURLConnection con;

			try {
				// Set url and header
				url = new URL(connectURL);
				con = (HttpURLConnection) url.openConnection();
				con.setDoOutput(true);
				con.setDoInput(true);
				con.setUseCaches(false);
				con.setRequestProperty("Content-Type", "application/json");
				con.setRequestProperty("Accept", "application/json");
				con.setRequestMethod("POST");

				// Encode to JSON format using GSON library
				User user = new User();
				user.setPhoneNo(phoneNo);
				if (isLogIn)
					user.setPassword(pwd);
				else
					user.setPassword(pwd);
				user.setImeino(imeiNo);
				this.request = user;
				String jsonRequest = new Gson().toJson(user);

				// The writer is flushed but not closed; getResponseCode below completes the
				// request and reads the status.
				OutputStreamWriter wr = new OutputStreamWriter(con.getOutputStream());
				wr.write(jsonRequest);
				wr.flush();
				StringBuilder sb = new StringBuilder();

				// Only a 200 reply has its body read, with lines joined without separators; any
				// other status becomes the "ERROR" marker.
				if (con.getResponseCode() == HttpURLConnection.HTTP_OK) {
					// Success
					BufferedReader br = new BufferedReader(
							new InputStreamReader(con.getInputStream(), "utf-8"));
					String line;
					while ((line = br.readLine()) != null) {
						sb.append(line);
					}

					br.close();
					System.out.println("========================sb" + sb.toString());
					httpResponse = sb.toString();
					System.out.println("========================httpResponseString" + httpResponse);
				} else {
					// Error
					httpResponse = "ERROR";

				}

			} catch (MalformedURLException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
			// If an exception was caught, httpResponse keeps its old value, null for a fresh task,
			// which onPostExecute reports as a connection error.
			return httpResponse;

		}

		// This method invoked when the method publishProgress() or
		// publishProgess(values) invoked
		@Override
		protected void onProgressUpdate(Integer... values) {
			super.onProgressUpdate(values);

		}

		// This method invoked when the method doInBackground() is done.
		@Override
		protected void onPostExecute(String resultString) {
			super.onPostExecute(resultString);

			// Check response
			progressDialog.setProgress(20);
			progressDialog.dismiss();
			if (httpResponse == null || httpResponse.equals("ERROR")) {
				showMessage("Error Connecting server...");
			} else {

				// The reply's message selects the branch: success, billing, verify, wait or
				// requestbillingno; an unparsable reply shows an error toast, and any other
				// message shows the wrong-input dialog.
				final User uResponse = User.fromJson(httpResponse);
				if (uResponse != null)
					System.out.println("====response=======" + uResponse.toString());
				else
					System.out.println("====tresponse=======is NULL");

				if (uResponse != null && uResponse.getMessage().equals("success")) {

					// Success takes the billing number from the reply, then goHome saves the user
					// and navigates.
					billingPhoneNo = uResponse.getBillingPhoneNo();
					goHome(uResponse.getPromotionState(), uResponse.getBillingState());

				} else if (uResponse != null && uResponse.getMessage().equals("billing")) {
					billingPhoneNo = uResponse.getBillingPhoneNo();
					// The user is saved before the dialog, so Cancel still leaves the record
					// stored; OK opens the billing screen.
					saveUser(uResponse.getPromotionState(), uResponse.getBillingState());
					TextView txtview = new TextView(VerificationActivity.this);
					txtview.setText(uResponse.getMessageBody());
					txtview.setTypeface(App.getApplication().getSystemFont());
					AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);
					alertDialogBuilder.setTitle(R.string.subscribe);
					alertDialogBuilder.setView(txtview);

					alertDialogBuilder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							dialog.dismiss();
							Intent intent = new Intent(VerificationActivity.this, BillingActivity.class);
							// Uses the phone number captured when the task was built, not the
							// activity field read later.
							intent.putExtra("phoneNo", phoneNumber);
							intent.putExtra("imei", imeiNo);
							intent.putExtra("password", pwd);
							intent.putExtra("Activity", "Verify");
							intent.putExtra("content_id", contentTitle);
							startActivity(intent);
						}
					});

					alertDialogBuilder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							dialog.dismiss();
						}
					});

					AlertDialog alertDialog = alertDialogBuilder.create();
					alertDialog.show();

				} else if (uResponse != null && uResponse.getMessage().equals("verify")) {
					TextView txtMessage = new TextView(VerificationActivity.this);
					txtMessage.setText(uResponse.getMessageBody());
					txtMessage.setTypeface(App.getApplication().getSystemFont());

					AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);
					alertDialogBuilder.setTitle(uResponse.getMessageTitle());
					alertDialogBuilder.setView(txtMessage);

					alertDialogBuilder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							dialog.dismiss();
							// Saving and navigation happen only if goVerify's checks pass; Cancel
							// does nothing.
							goVerify(uResponse.getPromotionState(), uResponse.getBillingState());
						}
					});
					alertDialogBuilder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							dialog.dismiss();
						}
					});
					AlertDialog alertDialog = alertDialogBuilder.create();
					alertDialog.show();

				} else if (uResponse != null && uResponse.getMessage().equals("wait")) {
					TextView txtMessage = new TextView(VerificationActivity.this);
					txtMessage.setText(uResponse.getMessageBody());
					txtMessage.setTypeface(App.getApplication().getSystemFont());

					AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);
					alertDialogBuilder.setTitle(uResponse.getMessageTitle());
					alertDialogBuilder.setView(txtMessage);

					alertDialogBuilder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							dialog.dismiss();
							Intent intent = new Intent(VerificationActivity.this, DeviceChangeActivity.class);
							intent.putExtra("content_id", contentTitle);
							startActivity(intent);
						}
					});
					AlertDialog alertDialog = alertDialogBuilder.create();
					alertDialog.show();

				} else if (uResponse != null && uResponse.getMessage().equals("requestbillingno")) {
					TextView txtMessage = new TextView(VerificationActivity.this);
					txtMessage.setText(uResponse.getMessageBody());
					txtMessage.setTypeface(App.getApplication().getSystemFont());

					AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);
					alertDialogBuilder.setTitle(uResponse.getMessageTitle());
					alertDialogBuilder.setView(txtMessage);

					alertDialogBuilder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							dialog.dismiss();
							Intent intent = new Intent(VerificationActivity.this, AddSubscribeNumberActivity.class);
							intent.putExtra("phoneNo", phoneNo);
							intent.putExtra("imeiNo", imeiNo);
							// The movId extra carries the entered password or code.
							intent.putExtra("movId", pwd);
							intent.putExtra("activity", "verify");
							intent.putExtra("content_id", contentTitle);
							startActivity(intent);

						}
					});
					AlertDialog alertDialog = alertDialogBuilder.create();
					alertDialog.show();
				} else if (uResponse == null) {
					showMessage("Error getting server response");
				} else {

					// Show dialog when errors happened
					AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);
					// Title follows the mode, e.g. "Wrong password or connection error." when
					// logging in; the message is the phone number, and the dialog has no buttons.
					alertDialogBuilder.setTitle("Wrong " + (isLogIn ? "password" : "verify code") + " or connection error.");
					alertDialogBuilder.setMessage(phoneNo);
					AlertDialog alertDialog = alertDialogBuilder.create();
					alertDialog.show();

				}
			}
		}

	}

	/**
	 * Always saves first, then SessionManager's login state picks the player screen (content type
	 * 2) or the login screen, both tagged as coming from Verify.
	 */
	private void goHome(Boolean promotionState, Boolean billingState) {
		saveUser(promotionState, billingState);
		if (session.isLoggedIn()) {
			Intent intent = new Intent(VerificationActivity.this, PlayerActivity.class)
					.putExtra("content_id", contentTitle).putExtra("content_type", 2)
					.putExtra("Activity", "Verify");
			startActivity(intent);
		} else {
			Intent intent = new Intent(VerificationActivity.this, LogInActivity.class)
					.putExtra("content_id", contentTitle).putExtra("Activity", "Verify");
			startActivity(intent);
		}
	}

	private void goVerify(Boolean promotionState, Boolean billingState) {
		// Acts only when the field is non-empty and the mode is not Forgot Password; otherwise
		// closing the dialog leaves the user here.
		if (!txt_verify.getText().toString().isEmpty() && transaction != STR_FORGOT) {
			saveUser(promotionState, billingState);
			Intent intent = new Intent(VerificationActivity.this, DeviceChangeActivity.class);
			intent.putExtra("content_id", contentTitle);
			startActivity(intent);
		}
	}

	/**
	 * A new SQLHelper is built on each call; both flags are unboxed, so null values throw, and
	 * billing state is stored as one of two string resources while promotion becomes 1 or 0.
	 */
	private void saveUser(Boolean promotionState, Boolean billingState) {
		db = new SQLHelper(getApplicationContext());
		db.addUser(phoneNo, txt_verify.getText().toString(),
				imeiNo,
				(billingState ? getString(R.string.title_activity_Billing)
						: getString(R.string.title_activity_UnBilling)),
				(promotionState ? 1 : 0), billingPhoneNo);
	}

	/**
	 * Reads the SIM subscriber id from the telephony service, which on Android needs phone-state
	 * permission.
	 */
	private String getSubScriber() {
		TelephonyManager mTelephonyMgr;
		mTelephonyMgr = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);

		return mTelephonyMgr.getSubscriberId();
	}

	private void showMessage(String message) {
		// Uses the application context so the toast does not depend on this activity's window.
		Toast.makeText(VerificationActivity.this.getApplicationContext(), message, Toast.LENGTH_LONG).show();
	}

	/**
	 * Returns the telephony service's device id, which also needs phone-state permission.
	 */
	private String getImeiNo() {

		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

		return telephonyManager.getDeviceId();

	}

}
