/*
 * Wraps one SimpleExoPlayer, builds DASH, HLS or progressive media sources over an OkHttp client
 * with a disk cache, and turns player callbacks into three listener events. initialize registers
 * the controller as the player's event and video listener. After that, the first rendered frame
 * becomes onVideoStart, STATE_ENDED becomes onVideoEnd, and a playback exception goes through
 * dispatchError to onVideoError. pause saves the window and position that resume seeks back to.
 * The OkHttp client and bandwidth meter are static, so every controller in the process shares
 * them.
 */
package com.ellelin.mobile.api.video;

import android.app.Application;
import android.net.Uri;

import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.ExoPlayerFactory;
import com.google.android.exoplayer2.PlaybackParameters;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.ext.okhttp.OkHttpDataSourceFactory;
import com.google.android.exoplayer2.extractor.DefaultExtractorsFactory;
import com.google.android.exoplayer2.mediacodec.MediaCodecRenderer;
import com.google.android.exoplayer2.mediacodec.MediaCodecUtil;
import com.google.android.exoplayer2.source.ExtractorMediaSource;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.source.dash.DashChunkSource;
import com.google.android.exoplayer2.source.dash.DashMediaSource;
import com.google.android.exoplayer2.source.dash.DefaultDashChunkSource;
import com.google.android.exoplayer2.source.hls.HlsMediaSource;
import com.google.android.exoplayer2.trackselection.AdaptiveTrackSelection;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.trackselection.TrackSelectionArray;
import com.google.android.exoplayer2.trackselection.TrackSelector;
import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter;
import com.google.android.exoplayer2.util.Util;
import com.ellelin.mobile.AndroidLog;
import com.ellelin.mobile.android.Log;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import okhttp3.Cache;
import okhttp3.OkHttpClient;

/**
 * Util class for handling SimpleExoPlayer presentation and playback
 */

class PlayerController implements ExoPlayer.EventListener, SimpleExoPlayer.VideoListener {
    /**
     * Error codes passed to listeners; the decoder codes get "::" plus a MIME type or decoder name
     * appended, e.g. "error_no_decoder::video/avc".
     */
    private static final String ERROR_INITIALIZING_DECODER = "error_initializing_decoder";
    private static final String ERROR_NO_DECODER = "error_no_decoder";
    private static final String ERROR_NO_SECURE_DECODER = "error_no_secure_decoder";
    private static final String ERROR_QUERYING_DECODERS = "error_querying_decoders";
    private static final String ERROR_UNKNOWN_SOURCE_TYPE = "error_unknown_source_type";
    /**
     * 1024 * 1024 * 20 = 20,971,520 bytes, the size limit given to the OkHttp disk cache.
     */
    private static final long CACHE_SIZE_BYTES = 1024 * 1024 * 20;

    private static Log log = AndroidLog.forClass(PlayerController.class);

    /**
     * Static, so every PlayerController shares one bandwidth estimate. A track selector serves only
     * one player, so each controller has its own.
     */
    private static DefaultBandwidthMeter bandwidthMeter = new DefaultBandwidthMeter();
    private final TrackSelector trackSelector = new DefaultTrackSelector(
            new AdaptiveTrackSelection.Factory(bandwidthMeter));
    /**
     * Built by the first constructor that finds it null; later controllers reuse it, so the cache
     * directory comes from the first Application passed in.
     */
    private static OkHttpClient client;

    private final Application application;
    private final OkHttpDataSourceFactory mediaDataSourceFactory;
    private final EventLogger eventLogger;
    private final PlayerEventHandler playerEventHandler;
    private SimpleExoPlayer player;

    private List<Listener> listenerList = new ArrayList<>();

    /**
     * Written only by pause and read by resume; before any pause both are zero, so resume seeks to
     * window 0 at position 0.
     */
    private int windowOnPause;
    private long positionOnPause;

    PlayerController(Application application) {
        if (client == null) {
            initializeHttpClient(application);
        }

        this.application = application;
        String userAgent = Util.getUserAgent(application, getAppName(application));
        // The shared bandwidthMeter is passed as the transfer listener, so bytes fetched by every
        // controller update the estimate that AdaptiveTrackSelection reads.
        mediaDataSourceFactory = new OkHttpDataSourceFactory(client, userAgent, bandwidthMeter);
        eventLogger = new EventLogger();
        playerEventHandler = new PlayerEventHandler();
    }

    /**
     * Only renderer errors caused by a DecoderInitializationException get a code; source errors,
     * unexpected errors and other renderer causes all return "", so listeners can receive an empty
     * string.
     */
    private String dispatchError(ExoPlaybackException exoPlaybackException) {
        if (exoPlaybackException.type == ExoPlaybackException.TYPE_RENDERER) {
            Exception cause = exoPlaybackException.getRendererException();
            if (cause instanceof MediaCodecRenderer.DecoderInitializationException) {
                MediaCodecRenderer.DecoderInitializationException decoderInitializationException = (MediaCodecRenderer.DecoderInitializationException) cause;
                // A null decoder name means no decoder was chosen: either querying the codecs
                // failed, or none matched the MIME type (secure ones if the content requires
                // them). A non-null name means a decoder was found but failed to start.
                if (decoderInitializationException.decoderName == null) {
                    if (decoderInitializationException.getCause() instanceof MediaCodecUtil.DecoderQueryException) {
                        return ERROR_QUERYING_DECODERS;
                    } else if (decoderInitializationException.secureDecoderRequired) {
                        return ERROR_NO_SECURE_DECODER + "::" + decoderInitializationException.mimeType;
                    } else {
                        return ERROR_NO_DECODER + "::" + decoderInitializationException.mimeType;
                    }
                } else {
                    return ERROR_INITIALIZING_DECODER + "::" + decoderInitializationException.decoderName;
                }
            }
        }
        return "";
    }

    private String getAppName(Application application) {
        return application.getApplicationInfo().loadLabel(application.getPackageManager()).toString();
    }

    private static void initializeHttpClient(Application application) {
        // The directory sits under the app cache dir; the exists checks and file count below only
        // feed debug logs and do not change what is built.
        File cacheDir = new File(application.getCacheDir(), "ellelin-video-player-cache");
        log.debug("ellelin", "Init okHttpClient with cache dir: " + cacheDir.getAbsolutePath());
        if (!cacheDir.exists()) {
            cacheDir.mkdir();
        }
        log.debug("ellelin", "Cache dir exists? " + cacheDir.exists());
        if (cacheDir.exists()) {
            log.debug("ellelin", "Cached files: " + cacheDir.listFiles().length);
        }
        // OkHttp stores responses in this directory and evicts entries once CACHE_SIZE_BYTES is
        // exceeded.
        client = new OkHttpClient.Builder()
                .cache(new Cache(cacheDir, CACHE_SIZE_BYTES))
                .build();
    }

    /**
     * Each of these three fan-outs calls listeners in the order they were added.
     */
    private void onVideoEnded() {
        for (Listener listener : listenerList) {
            listener.onVideoEnd();
        }
    }

    private void onVideoError(String error) {
        for (Listener listener : listenerList) {
            listener.onVideoError(error);
        }
    }

    private void onVideoStart() {
        for (Listener listener : listenerList) {
            listener.onVideoStart();
        }
    }

    /**
     * Duplicates are allowed, so a listener added twice is called twice, and removeListener drops
     * only one occurrence per call.
     */
    void addListener(Listener listener) {
        listenerList.add(listener);
    }

    /**
     * Idempotent until release: later calls return the existing player, and a call after release
     * makes a new one. This must run before play, pause, resume, stop or release, which all use
     * player directly.
     */
    SimpleExoPlayer initialize() {
        if (player != null) {
            return player;
        } else {
            player = ExoPlayerFactory.newSimpleInstance(application, trackSelector);
            // No surface is attached here; with playWhenReady true, playback starts as soon as a
            // later play call has prepared a source.
            player.setVideoSurface(null);
            player.setPlayWhenReady(true);
            // This registration is what routes onPlayerError, onPlayerStateChanged and
            // onRenderedFirstFrame to the listener fan-outs.
            player.addListener(this);
            player.setVideoListener(this);
            return player;
        }
    }

    @Override
    public void onLoadingChanged(boolean isLoading) {
    }

    @Override
    public void onPlayerError(ExoPlaybackException error) {
        onVideoError(dispatchError(error));
    }

    @Override
    public void onPlaybackParametersChanged(PlaybackParameters playbackParameters) {
    }

    @Override
    public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
        // Only the ended state is forwarded; buffering, ready, idle and the playWhenReady flag are
        // ignored.
        if (playbackState == ExoPlayer.STATE_ENDED) {
            onVideoEnded();
        }
    }

    @Override
    public void onPositionDiscontinuity() {
    }

    @Override
    public void onRenderedFirstFrame() {
        // The first rendered frame, not the prepare call, is what listeners see as the start
        // signal.
        onVideoStart();
    }

    @Override
    public void onTimelineChanged(Timeline timeline, Object manifest) {
    }

    @Override
    public void onTracksChanged(TrackGroupArray trackGroups, TrackSelectionArray trackSelections) {
    }

    @Override
    public void onVideoSizeChanged(int width, int height, int unappliedRotationDegrees, float pixelWidthHeightRatio) {
    }

    /**
     * Captures window and position before stopping playback so resume can return to the exact
     * spot, e.g. window 0 at 12,500 ms.
     */
    public void pause() {
        windowOnPause = player.getCurrentWindowIndex();
        positionOnPause = player.getCurrentPosition();
        player.setPlayWhenReady(false);
    }

    /**
     * Each source shares the same data source factory, event handler and logger; the default
     * branch reports the error and leaves videoSource null, so the player is not prepared.
     */
    void play(Source sourceType, Uri videoUri) {
        MediaSource videoSource = null;
        switch (sourceType) {
            case DASH:
                DashChunkSource.Factory dashChunkSourceFactory = new DefaultDashChunkSource.Factory(mediaDataSourceFactory);
                videoSource = new DashMediaSource(videoUri, mediaDataSourceFactory, dashChunkSourceFactory, playerEventHandler, eventLogger);
                break;
            case HLS:
                videoSource = new HlsMediaSource(videoUri, mediaDataSourceFactory, playerEventHandler, eventLogger);
                break;
            case SIMPLE:
                videoSource = new ExtractorMediaSource(videoUri, mediaDataSourceFactory, new DefaultExtractorsFactory(), playerEventHandler, eventLogger);
                break;
            default:
                onVideoError(ERROR_UNKNOWN_SOURCE_TYPE + "::" + sourceType.name());
        }

        if (videoSource != null) {
            // Playback begins once loaded only while playWhenReady is true, which initialize sets
            // and pause clears.
            player.prepare(videoSource);
        }
    }

    /**
     * Nulling the field lets the next initialize build a fresh player.
     */
    public void release() {
        player.release();
        player = null;
    }

    void removeListener(Listener listener) {
        listenerList.remove(listener);
    }

    public void resume() {
        // Seeking before setting playWhenReady means playback restarts from the saved point, not
        // from where the player drifted after pause.
        player.seekTo(windowOnPause, positionOnPause);
        player.setPlayWhenReady(true);
    }

    public void stop() {
        player.stop();
    }


    /**
     * onVideoError receives either a dispatchError code, possibly empty, or the unknown-source
     * code with the enum name appended.
     */
    interface Listener {
        void onVideoEnd();

        void onVideoError(String error);

        void onVideoStart();
    }
}
