package com.ellelin.mobile.api.video;

/**
 * Kinds of video source PlayerController can play; FullScreenPlayer takes the name from the
 * SOURCE_TYPE extra.
 */
enum Source {
    DASH, HLS, SIMPLE
}
