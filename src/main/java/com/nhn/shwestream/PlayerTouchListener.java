/*
 * Consumes every touch on the view it is attached to; lifting the finger calls the view's
 * performClick, so any click listener still runs even though touches are consumed.
 */
package com.nhn.shwestream;

import android.view.MotionEvent;
import android.view.View;

class PlayerTouchListener implements View.OnTouchListener{

    final PlayerActivity activity;

    PlayerTouchListener(PlayerActivity playerActivity) {
        this.activity = playerActivity;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {

        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            activity.getBaseContext();
        } else if (event.getAction() == MotionEvent.ACTION_UP) {
            v.performClick();
        }

        return true;
    }
}
