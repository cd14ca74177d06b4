/*
 * Takes a one-time snapshot of SIM state in getInstance: the first slot comes from
 * TelephonyManager's default calls, and the second is read only on API 26 and above when the
 * device reports more than one phone. Later SIM changes do not show in an existing instance, so
 * getInstance must be called again for fresh values. On older platforms and on single-SIM devices,
 * the second slot keeps its initial values: name "", not ready, and isDualSIM false.
 */
package com.nhn.shwestream;

import android.content.Context;
import android.os.Build;
import android.telephony.SubscriptionInfo;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;

/**
 * Operator name and ready state of each SIM slot, read when getInstance is called. Names are ""
 * when a slot reports none.
 */
public class TelephonyInfo {
    /**
     * Starting at "" keeps the second name non-null when its branch is skipped, the slot is empty
     * or permission is missing.
     */
    private String operatorSIM1 = "";
    private String operatorSIM2 = "";
    private boolean isSIM1Ready;
    private boolean isSIM2Ready;
    private boolean isDualSIM;

    public static TelephonyInfo getInstance(Context context) {
        TelephonyInfo info = new TelephonyInfo();
        TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);

        info.operatorSIM1 = nonNull(telephonyManager.getSimOperatorName());
        // The no-argument getSimState reports the default slot; only SIM_STATE_READY counts as
        // ready, so absent, locked and unknown all read as false.
        info.isSIM1Ready = telephonyManager.getSimState() == TelephonyManager.SIM_STATE_READY;

        // getSimState(int) exists only from API 26, so the version check must stay ahead of the
        // calls below.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && telephonyManager.getPhoneCount() > 1) {
            info.isDualSIM = true;
            // Slot indexes are zero-based, so index 1 is the second slot.
            info.isSIM2Ready = telephonyManager.getSimState(1) == TelephonyManager.SIM_STATE_READY;
            try {
                // This lookup needs READ_PHONE_STATE and returns null for a slot with no active
                // subscription; both cases leave operatorSIM2 as "".
                SubscriptionInfo sim2 = SubscriptionManager.from(context).getActiveSubscriptionInfoForSimSlotIndex(1);
                if (sim2 != null && sim2.getCarrierName() != null)
                    info.operatorSIM2 = sim2.getCarrierName().toString();
            } catch (SecurityException e) {
                // Without READ_PHONE_STATE the second SIM's operator stays unknown.
            }
        }
        return info;
    }

    private static String nonNull(String s) {
        return s == null ? "" : s;
    }

    public String getOperatorSIM1() {
        return operatorSIM1;
    }

    public String getOperatorSIM2() {
        return operatorSIM2;
    }

    public boolean isSIM1Ready() {
        return isSIM1Ready;
    }

    public boolean isSIM2Ready() {
        return isSIM2Ready;
    }

    public boolean isDualSIM() {
        return isDualSIM;
    }
}
