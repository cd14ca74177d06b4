/*
 * Declares an Android service whose onBind returns null, so clients cannot bind to it.
 */
package com.nhn.shwestream;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class GetPhoneNoService extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
