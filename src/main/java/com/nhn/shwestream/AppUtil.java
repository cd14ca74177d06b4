/*
 * Reports whether the device can use a network right now, going by the active network that the
 * system connectivity service knows of.
 */
package com.nhn.shwestream;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class AppUtil {

    /**
     * True when the active network is connected.
     */
    public static boolean isConnected(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = cm.getActiveNetworkInfo();
        // getActiveNetworkInfo gives null when no network is active, and that case counts as not
        // connected.
        return networkInfo != null && networkInfo.isConnected();
    }
}
