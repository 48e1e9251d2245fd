/*
 * Stand-in for ExoPlayer 2 (the media player library the app was built against). Only the members
 * the app calls.
 */
package com.google.android.exoplayer2.source.hls;

import android.net.Uri;
import android.os.Handler;

import com.google.android.exoplayer2.ext.okhttp.OkHttpDataSourceFactory;
import com.google.android.exoplayer2.source.AdaptiveMediaSourceEventListener;
import com.google.android.exoplayer2.source.MediaSource;

import java.io.IOException;

public final class HlsMediaSource implements MediaSource {
    private final Uri manifestUri;
    private final OkHttpDataSourceFactory dataSourceFactory;
    private final Handler eventHandler;
    private final AdaptiveMediaSourceEventListener eventListener;

    public HlsMediaSource(Uri manifestUri, OkHttpDataSourceFactory dataSourceFactory,
                          Handler eventHandler, AdaptiveMediaSourceEventListener eventListener) {
        this.manifestUri = manifestUri;
        this.dataSourceFactory = dataSourceFactory;
        this.eventHandler = eventHandler;
        this.eventListener = eventListener;
    }

    @Override
    public void maybeThrowSourceInfoRefreshError() throws IOException {
        // Opens the manifest on each call, unlike ExoPlayer, which only rethrows an error already
        // met while loading the playlist.
        dataSourceFactory.open(manifestUri);
    }
}
