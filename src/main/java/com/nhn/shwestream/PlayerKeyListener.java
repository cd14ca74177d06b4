/*
 * Passes key presses on a view to PlayerActivity's media controller, except Back, Escape and Menu,
 * which return false so the view's usual handling of them still applies.
 */
package com.nhn.shwestream;

import android.view.KeyEvent;
import android.view.View;

class PlayerKeyListener implements View.OnKeyListener{

    final PlayerActivity activity;

    PlayerKeyListener(PlayerActivity playerActivity) {
        this.activity = playerActivity;
    }

    @Override
    public boolean onKey(View v, int keyCode, KeyEvent event) {
        if (keyCode!=KeyEvent.KEYCODE_BACK&&keyCode!=KeyEvent.KEYCODE_ESCAPE&&keyCode!=KeyEvent.KEYCODE_MENU)
            return activity.mediaController.dispatchKeyEvent(event);
        return false;
    }
}
