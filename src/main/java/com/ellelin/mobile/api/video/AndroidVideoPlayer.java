package com.ellelin.mobile.api.video;

import android.content.Context;
import android.content.Intent;

import com.ellelin.mobile.android.AndroidModules;
import com.ellelin.mobile.utils.RenderingThreadRunner;

/**
 * The engine's video entry: plays a video full screen through VideoProxyActivity, which hands the
 * outcome back to videoResult.
 */
public final class AndroidVideoPlayer {
    private AndroidVideoPlayer() {
    }

    /**
     * sourceType is a Source name (DASH, HLS, SIMPLE); ptr comes back unchanged with the result.
     */
    public static void play(long ptr, String uri, String sourceType, boolean autoClose,
                            boolean closeButtonVisible) {
        Context context = AndroidModules.ContextProvider.getContext();
        Intent intent = new Intent(context, VideoProxyActivity.class);
        intent.putExtra(FullScreenPlayer.VIDEO_URI, uri);
        intent.putExtra(FullScreenPlayer.SOURCE_TYPE, sourceType);
        intent.putExtra(FullScreenPlayer.PLAYER_PTR, ptr);
        intent.putExtra(FullScreenPlayer.AUTO_CLOSE, autoClose);
        intent.putExtra(FullScreenPlayer.CLOSE_BUTTON_VISIBLE, closeButtonVisible);
        context.startActivity(intent);
    }

    /**
     * result is one of FullScreenPlayer's RESULT_ values; extra is the error string of an error,
     * else null. The engine gets them on the rendering thread.
     */
    static void videoResult(final long ptr, final String result, final String extra) {
        new RenderingThreadRunner().run(new Runnable() {
            @Override
            public void run() {
                native_videoResult(ptr, result, extra);
            }
        });
    }

    private static native void native_videoResult(long ptr, String result, String extra);
}
