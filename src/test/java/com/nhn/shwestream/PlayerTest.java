/*
 * Builds PlayerActivity with a content_id and waits for its ExoPlayer to reach the ready state. It
 * then checks the duration, how the root view handles keys and how touch lifts toggle the media
 * controller. Last, it checks that tearing the activity down leaves the player idle.
 */
package com.nhn.shwestream;

import static com.nhn.shwestream.TestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import com.google.android.exoplayer2.Player;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * The player: it plays the title from the stub server, keys go to its controller and a
 * touch's lift clicks it.
 */
@RunWith(RobolectricTestRunner.class)
public class PlayerTest {

    @Test
    public void playsTheTitleAndTakesKeysAndTouches() {
        Intent intent = new Intent(App.getApplication(), PlayerActivity.class).putExtra("content_id", "media/2.wav");
        ActivityController<PlayerActivity> controller = Robolectric.buildActivity(PlayerActivity.class, intent).setup();
        PlayerActivity activity = controller.get();

        // A one-element array lets the anonymous listener set a flag that the lambda below reads;
        // the or-assignment keeps it true once ready was seen, even if the state moves on.
        boolean[] ready = {false};
        activity.player.addListener(new Player.Listener() {
            @Override
            public void onPlaybackStateChanged(int state) {
                ready[0] |= state == Player.STATE_READY;
            }
        });
        waitFor("the player to be ready", () -> ready[0]);
        // media/2.wav lasts one second, reported in milliseconds.
        assertEquals(1000, activity.player.getDuration());
        assertTrue(activity.player.getPlayWhenReady());

        View root = activity.findViewById(R.id.player_root);
        // Back is not consumed by the root view, so it still reaches the activity.
        assertFalse(root.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        // Media pause is consumed: it stops play-when-ready and shows the controller.
        assertTrue(root.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PAUSE)));
        assertFalse(activity.player.getPlayWhenReady());
        assertTrue(activity.mediaController.isShowing());

        long now = SystemClock.uptimeMillis();
        // A down alone leaves the controller as it was; each up toggles it, first hiding it and
        // then showing it.
        root.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 5, 5, 0));
        assertTrue(activity.mediaController.isShowing());
        root.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 5, 5, 0));
        assertFalse(activity.mediaController.isShowing());
        root.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 5, 5, 0));
        assertTrue(activity.mediaController.isShowing());

        // Pausing, stopping and destroying return the player to idle.
        controller.pause().stop().destroy();
        assertEquals(Player.STATE_IDLE, activity.player.getPlaybackState());
    }
}
