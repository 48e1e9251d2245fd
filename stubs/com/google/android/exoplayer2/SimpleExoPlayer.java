/*
 * Stand-in for ExoPlayer 2 (the media player library the app was built against). Only the members
 * the app calls.
 */
package com.google.android.exoplayer2;

import android.os.Handler;
import android.os.Looper;
import android.view.Surface;
import android.view.SurfaceView;

import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.trackselection.TrackSelector;

import java.io.IOException;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * Plays a prepared source at once to its end: the source is opened when prepared, then, on the
 * player's looper as in the library, the first frame is reported, the player becomes ready and,
 * while it plays when ready, it ends. A source that cannot be opened gives a source error.
 */
public class SimpleExoPlayer implements ExoPlayer {
    public interface VideoListener {
        void onVideoSizeChanged(int width, int height, int unappliedRotationDegrees,
                                float pixelWidthHeightRatio);

        void onRenderedFirstFrame();
    }

    private final CopyOnWriteArraySet<EventListener> listeners = new CopyOnWriteArraySet<>();
    private final Handler handler = new Handler(
            Looper.myLooper() != null ? Looper.myLooper() : Looper.getMainLooper());
    private final TrackSelector trackSelector;
    private VideoListener videoListener;
    private Surface surface;
    private SurfaceView surfaceView;
    private MediaSource mediaSource;
    private boolean playWhenReady;
    private int playbackState = STATE_IDLE;
    private int windowIndex;
    private long positionMs;

    SimpleExoPlayer(TrackSelector trackSelector) {
        this.trackSelector = trackSelector;
    }

    public void addListener(EventListener listener) {
        listeners.add(listener);
    }

    public void setVideoListener(VideoListener listener) {
        videoListener = listener;
    }

    public void setVideoSurface(Surface surface) {
        this.surface = surface;
        surfaceView = null;
    }

    public void setVideoSurfaceView(SurfaceView surfaceView) {
        this.surfaceView = surfaceView;
        surface = surfaceView == null ? null : surfaceView.getHolder().getSurface();
    }

    public void prepare(MediaSource mediaSource) {
        this.mediaSource = mediaSource;
        changeState(STATE_BUFFERING);
        try {
            // The source is opened synchronously on the calling thread, so a network URI blocks
            // it, unlike the library, which loads on its own playback thread.
            mediaSource.maybeThrowSourceInfoRefreshError();
        } catch (final IOException e) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    changeState(STATE_IDLE);
                    for (EventListener listener : listeners) {
                        listener.onPlayerError(ExoPlaybackException.createForSource(e));
                    }
                }
            });
            return;
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (videoListener != null) {
                    videoListener.onRenderedFirstFrame();
                }
                changeState(STATE_READY);
            }
        });
    }

    public void setPlayWhenReady(boolean playWhenReady) {
        if (this.playWhenReady != playWhenReady) {
            this.playWhenReady = playWhenReady;
            changeState(playbackState);
        }
    }

    public int getCurrentWindowIndex() {
        return windowIndex;
    }

    /**
     * Returns the last seek position, which playback never advances, unlike the library, whose
     * position moves while playing.
     */
    public long getCurrentPosition() {
        return positionMs;
    }

    /**
     * Only stores the window and position, with no state change or position discontinuity
     * reported, unlike the library's seek.
     */
    public void seekTo(int windowIndex, long positionMs) {
        this.windowIndex = windowIndex;
        this.positionMs = positionMs;
    }

    public void stop() {
        handler.removeCallbacksAndMessages(null);
        mediaSource = null;
        changeState(STATE_IDLE);
    }

    public void release() {
        handler.removeCallbacksAndMessages(null);
        mediaSource = null;
        playbackState = STATE_IDLE;
        listeners.clear();
        videoListener = null;
    }

    private void changeState(int state) {
        playbackState = state;
        for (EventListener listener : listeners) {
            listener.onPlayerStateChanged(playWhenReady, state);
        }
        if (state == STATE_READY && playWhenReady) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (playbackState == STATE_READY && playWhenReady) {
                        changeState(STATE_ENDED);
                    }
                }
            });
        }
    }
}
