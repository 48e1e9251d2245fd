/*
 * Stand-in for ExoPlayer 2 (the media player library the app was built against). Only the members
 * the app calls.
 */
package com.google.android.exoplayer2.ext.okhttp;

import android.net.Uri;

import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter;

import java.io.IOException;
import java.net.URL;

import okhttp3.Call;
import okhttp3.Request;
import okhttp3.Response;

/**
 * HTTP(S) URIs are opened through the OkHttp client given; local ones (file:), which the player
 * reads without HTTP, are opened directly.
 */
public final class OkHttpDataSourceFactory {
    private final Call.Factory callFactory;
    private final String userAgent;
    private final DefaultBandwidthMeter listener;

    public OkHttpDataSourceFactory(Call.Factory callFactory, String userAgent,
                                   DefaultBandwidthMeter listener) {
        this.callFactory = callFactory;
        this.userAgent = userAgent;
        this.listener = listener;
    }

    /** Stand-in's own: opens the URI and closes it again; throws when it cannot be opened. */
    public void open(Uri uri) throws IOException {
        String scheme = uri.getScheme();
        if ("http".equals(scheme) || "https".equals(scheme)) {
            Request request = new Request.Builder().url(uri.toString())
                    .header("User-Agent", userAgent).build();
            Response response = callFactory.newCall(request).execute();
            response.close();
            if (!response.isSuccessful()) {
                throw new IOException("Response code: " + response.code());
            }
        } else {
            new URL(uri.toString()).openStream().close();
        }
    }
}
