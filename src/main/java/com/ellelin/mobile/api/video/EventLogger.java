package com.ellelin.mobile.api.video;

import com.google.android.exoplayer2.source.AdaptiveMediaSourceEventListener;
import com.google.android.exoplayer2.source.ExtractorMediaSource;
import com.ellelin.mobile.AndroidLog;
import com.ellelin.mobile.android.Log;

import java.io.IOException;

/**
 * Media source event listener that logs the events of the sources PlayerController builds.
 */
class EventLogger implements ExtractorMediaSource.EventListener, AdaptiveMediaSourceEventListener {
    private static Log log = AndroidLog.forClass(EventLogger.class);

    @Override
    public void onLoadError(IOException error) {
        log.error("Load error: {}", error.toString());
    }
}
