/*
 * Plays one title on ExoPlayer and uses the platform MediaController as its on-screen controls.
 * onCreate builds the player, gives it a progressive source read through the application's data
 * source factory, and plays as soon as it is prepared. The anonymous MediaPlayerControl adapts
 * ExoPlayer to what MediaController calls: play and pause map to playWhenReady, and long
 * millisecond values become ints. A click on the root view shows or hides the controls, and
 * onDestroy hides them before the player is released.
 */
package com.nhn.shwestream;

import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.MediaController;

import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.source.ProgressiveMediaSource;
import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter;

/**
 * Plays the title that the content_id extra names: the stream at strLand() + content_id. The
 * media controller drives the player; keys and touches on the root view reach it through
 * PlayerKeyListener and PlayerTouchListener.
 */
public class PlayerActivity extends AppCompatActivity {

    SimpleExoPlayer player;
    MediaController mediaController;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_player);

        // The bandwidth meter goes only to the data source factory; the player itself is built
        // with default settings.
        DefaultBandwidthMeter bandwidthMeter = new DefaultBandwidthMeter.Builder(this).build();
        player = new SimpleExoPlayer.Builder(this).build();
        player.setVideoSurfaceView(findViewById(R.id.player_surface));
        // The URI is plain string concatenation, so a missing content_id extra appends the text
        // "null" to the base.
        Uri uri = Uri.parse(App.getApplication().strLand() + getIntent().getStringExtra("content_id"));
        player.setMediaSource(new ProgressiveMediaSource.Factory(App.getApplication().buildDataSourceFactory(bandwidthMeter))
                .createMediaSource(MediaItem.fromUri(uri)));
        // prepare must follow setMediaSource; because playWhenReady is then true, playback starts
        // once enough data has buffered.
        player.prepare();
        player.setPlayWhenReady(true);

        View root = findViewById(R.id.player_root);
        mediaController = new MediaController(this);
        mediaController.setMediaPlayer(playerControl);
        // The anchor view decides where the controller pops up over the screen.
        mediaController.setAnchorView(root);
        root.setOnKeyListener(new PlayerKeyListener(this));
        root.setOnTouchListener(new PlayerTouchListener(this));
        root.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mediaController.isShowing())
                    mediaController.hide();
                else
                    mediaController.show();
            }
        });
    }

    @Override
    protected void onDestroy() {
        // The controller is a popup window, and hiding it before the activity goes away avoids a
        // leaked window if it is still showing.
        mediaController.hide();
        player.release();
        super.onDestroy();
    }

    private final MediaController.MediaPlayerControl playerControl = new MediaController.MediaPlayerControl() {
        @Override
        public void start() {
            player.setPlayWhenReady(true);
        }

        @Override
        public void pause() {
            player.setPlayWhenReady(false);
        }

        @Override
        public int getDuration() {
            // The duration is unknown (negative) until the media is prepared.
            return (int) Math.max(0, player.getDuration());
        }

        @Override
        public int getCurrentPosition() {
            // ExoPlayer's long milliseconds are cast to int, which truncates positions past
            // Integer.MAX_VALUE.
            return (int) player.getCurrentPosition();
        }

        @Override
        public void seekTo(int pos) {
            player.seekTo(pos);
        }

        @Override
        public boolean isPlaying() {
            // This reflects the wish to play, not actual output, so it stays true while the player
            // is buffering.
            return player.getPlayWhenReady();
        }

        @Override
        public int getBufferPercentage() {
            // A value from 0 to 100, which MediaController draws as the secondary progress.
            return player.getBufferedPercentage();
        }

        @Override
        public boolean canPause() {
            return true;
        }

        @Override
        public boolean canSeekBackward() {
            return true;
        }

        @Override
        public boolean canSeekForward() {
            return true;
        }

        @Override
        public int getAudioSessionId() {
            return player.getAudioSessionId();
        }
    };
}
