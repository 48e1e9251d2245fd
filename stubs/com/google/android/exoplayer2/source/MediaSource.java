/*
 * Stand-in for ExoPlayer 2 (the media player library the app was built against). Only the members
 * the app calls.
 */
package com.google.android.exoplayer2.source;

import java.io.IOException;

public interface MediaSource {
    /** Opens the source's URI; throws when it cannot be opened. */
    void maybeThrowSourceInfoRefreshError() throws IOException;
}
