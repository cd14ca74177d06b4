/*
 * A lazily created singleton that reads and writes a private preferences file on every call
 * instead of caching values. setLogin stores the flag and the number together, and logoutUser
 * wipes the whole file. apply writes to disk in the background, but later reads in the same
 * process see the new values at once.
 */
package com.nhn.shwestream.app;

import android.content.Context;
import android.content.SharedPreferences;

import com.nhn.shwestream.App;

/**
 * Login state, kept in the application's shared preferences.
 */
public class SessionManager {
    private static final String PREF_NAME = "session";
    private static final String KEY_IS_LOGGED_IN = "isLoggedIn";
    private static final String KEY_PHONE_NO = "phoneNo";
    private static SessionManager instance;

    /**
     * Synchronized, so concurrent first calls still create just one instance.
     */
    public static synchronized SessionManager getInstance() {
        if (instance == null)
            instance = new SessionManager();
        return instance;
    }

    private SharedPreferences preferences() {
        return App.getApplication().getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
    }

    public void setLogin(boolean isLoggedIn, String phoneNo) {
        // Under SharedPreferences rules, passing a null phoneNo removes that key rather than
        // storing null.
        preferences().edit().putBoolean(KEY_IS_LOGGED_IN, isLoggedIn).putString(KEY_PHONE_NO, phoneNo).apply();
    }

    public boolean isLoggedIn() {
        // Defaults to false when the key was never written or logoutUser has cleared it.
        return preferences().getBoolean(KEY_IS_LOGGED_IN, false);
    }

    public void logoutUser() {
        preferences().edit().clear().apply();
    }
}
