/*
 * Handles an incoming SMS broadcast by rebuilding each message from the "pdus" extra and
 * collecting into str the bodies sent from the billing number resource. For every message,
 * whatever its sender, it hides the app's progress indicator and shows a subscription-complete
 * toast if the body contains "MOV ON", or an incomplete toast otherwise.
 */
package com.nhn.shwestream;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.telephony.SmsMessage;
import android.util.Log;
import android.widget.Toast;

public class SMSReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {

        final Bundle bundle = intent.getExtras();
        String str = "";
        String smsPhoneNo=context.getString(R.string.billing_phno); // Billing Phone No.
        if (bundle != null) {
            final Object[] pdusObj = (Object[]) bundle.get("pdus");
            SmsMessage[] msgs = new SmsMessage[pdusObj.length];
            for (int i = 0; i < msgs.length; i++) {
                msgs[i] = SmsMessage.createFromPdu((byte[]) pdusObj[i]);
                // The sender must match the billing_phno string resource exactly.
                if (smsPhoneNo.equals(msgs[i].getOriginatingAddress())) {
                    str += msgs[i].getMessageBody().toString();
                }
                Log.d("phone no", msgs[i].getOriginatingAddress());
                Log.d("message", msgs[i].getMessageBody().toString());
                // This test runs once per PDU, so a message split into two parts shows two toasts.
                if(msgs[i].getMessageBody().toString().contains("MOV ON")){
                    App.getApplication().hideProgress();
                    Toast.makeText(context, R.string.complete_subscribe, Toast.LENGTH_LONG).show();

                }else{
                    App.getApplication().hideProgress();
                    Toast.makeText(context, R.string.uncomplete_subscribe, Toast.LENGTH_LONG).show();
                }
            }

        }
    }
}
