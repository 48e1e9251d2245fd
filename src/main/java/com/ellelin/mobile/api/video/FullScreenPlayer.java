/*
 * Full-screen video activity. It reads its launch extras, builds a PlayerController, forwards
 * pause, resume and destroy to it, and turns the controller's listener callbacks into the activity
 * result. Each setOutcome call rebuilds the whole result intent and echoes the caller's
 * PLAYER_PTR, so whichever outcome was set last is what the caller receives.
 */
package com.ellelin.mobile.api.video;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.SurfaceView;
import android.view.View;

import com.ellelin.mobile.AndroidLog;
import com.ellelin.mobile.R;
import com.ellelin.mobile.android.Log;

/**
 * Plays one video full screen through PlayerController and returns RESULT_OK with the outcome:
 * the video ended, failed (with the controller's error string) or was closed. The outcome starts
 * as closed, so Back reports it too; the last outcome before the player closes is the one returned.
 */
public class FullScreenPlayer extends Activity implements PlayerController.Listener {
    /**
     * Extra keys shared with AndroidVideoPlayer: the first five are read from the launch intent,
     * and the last two are written into the result.
     */
    public static final String VIDEO_URI = "VIDEO_URI";
    public static final String SOURCE_TYPE = "SOURCE_TYPE";
    public static final String PLAYER_PTR = "PLAYER_PTR";
    public static final String AUTO_CLOSE = "AUTO_CLOSE";
    public static final String CLOSE_BUTTON_VISIBLE = "CLOSE_BUTTON_VISIBLE";
    public static final String VIDEO_RESULT = "VIDEO_RESULT";
    public static final String VIDEO_RESULT_EXTRA = "VIDEO_RESULT_EXTRA";

    /**
     * Values of the VIDEO_RESULT extra; ERROR is the only one that also carries
     * VIDEO_RESULT_EXTRA.
     */
    static final String RESULT_ENDED = "ended";
    static final String RESULT_ERROR = "error";
    static final String RESULT_CLOSED = "closed";

    private static Log log = AndroidLog.forClass(FullScreenPlayer.class);

    private PlayerController controller;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set before anything else, so a finish by Back or by a failure before playback still
        // returns "closed" with the pointer.
        setOutcome(RESULT_CLOSED, null);
        setContentView(R.layout.full_screen_player);
        View close = findViewById(R.id.video_close);
        // Missing extra means visible; hiding the button leaves Back, auto-close or an error as
        // the ways out.
        if (getIntent().getBooleanExtra(CLOSE_BUTTON_VISIBLE, true)) {
            close.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    setOutcome(RESULT_CLOSED, null);
                    finish();
                }
            });
        } else {
            close.setVisibility(View.GONE);
        }

        controller = new PlayerController(getApplication());
        controller.addListener(this);
        // initialize returns the object the surface is attached to, so the surface view must exist
        // in the layout before this line runs.
        controller.initialize().setVideoSurfaceView((SurfaceView) findViewById(R.id.video_surface));
        String type = getIntent().getStringExtra(SOURCE_TYPE);
        Source source;
        try {
            // valueOf throws IllegalArgumentException for an unknown name and NullPointerException
            // when the extra is absent; both are caught.
            source = Source.valueOf(type);
        } catch (IllegalArgumentException | NullPointerException e) {
            // A missing type yields "error_unknown_source_type::null". The activity finishes with
            // an error result, and play is skipped.
            onVideoError("error_unknown_source_type::" + type);
            return;
        }
        controller.play(source, Uri.parse(getIntent().getStringExtra(VIDEO_URI)));
    }

    @Override
    protected void onPause() {
        super.onPause();
        controller.pause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        controller.resume();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        controller.removeListener(this);
        controller.release();
    }

    @Override
    public void onVideoEnd() {
        setOutcome(RESULT_ENDED, null);
        // Without AUTO_CLOSE the player stays open after the end. Back then returns "ended", while
        // the close button overwrites it with "closed".
        if (getIntent().getBooleanExtra(AUTO_CLOSE, false)) {
            finish();
        }
    }

    @Override
    public void onVideoError(String error) {
        // Errors always close the player, whatever AUTO_CLOSE says.
        setOutcome(RESULT_ERROR, error);
        finish();
    }

    @Override
    public void onVideoStart() {
        log.debug("Video started: {}", getIntent().getStringExtra(VIDEO_URI));
    }

    private void setOutcome(String result, String extra) {
        Intent data = new Intent();
        // 0 if the launch intent carried no pointer.
        data.putExtra(PLAYER_PTR, getIntent().getLongExtra(PLAYER_PTR, 0));
        data.putExtra(VIDEO_RESULT, result);
        data.putExtra(VIDEO_RESULT_EXTRA, extra);
        // Always RESULT_OK; the real outcome travels in the extras, and each call replaces the
        // previous result.
        setResult(RESULT_OK, data);
    }
}
