/*
 * Relays a playback request to FullScreenPlayer and its result back to AndroidVideoPlayer.
 * onCreate copies five extras from its own intent into a FullScreenPlayer intent and starts it for
 * a result. onActivityResult keeps the returned data only for VIDEO_REQUEST with RESULT_OK and
 * always finishes. onDestroy then reports the kept data through AndroidVideoPlayer.videoResult.
 */
package com.ellelin.mobile.api.video;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class VideoProxyActivity extends Activity {
    private static final int VIDEO_REQUEST = 1;
    private Intent data;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == VIDEO_REQUEST) {
            if (resultCode == RESULT_OK) {
                this.data = data;
            }
        }
        // Finishing on every result means a cancelled or failed player closes the proxy with data
        // still null, so onDestroy reports nothing.
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = new Intent(this, FullScreenPlayer.class);
        intent.putExtra(FullScreenPlayer.VIDEO_URI, getIntent().getStringExtra(FullScreenPlayer.VIDEO_URI));
        intent.putExtra(FullScreenPlayer.SOURCE_TYPE, getIntent().getStringExtra(FullScreenPlayer.SOURCE_TYPE));
        // Missing extras fall back to pointer 0, auto-close false and close button visible true.
        intent.putExtra(FullScreenPlayer.PLAYER_PTR, getIntent().getLongExtra(FullScreenPlayer.PLAYER_PTR, 0));
        intent.putExtra(FullScreenPlayer.AUTO_CLOSE, getIntent().getBooleanExtra(FullScreenPlayer.AUTO_CLOSE, false));
        intent.putExtra(FullScreenPlayer.CLOSE_BUTTON_VISIBLE, getIntent().getBooleanExtra(FullScreenPlayer.CLOSE_BUTTON_VISIBLE, true));
        startActivityForResult(intent, VIDEO_REQUEST);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (data != null) {
            AndroidVideoPlayer.videoResult(data.getLongExtra(FullScreenPlayer.PLAYER_PTR, 0),
                    data.getStringExtra(FullScreenPlayer.VIDEO_RESULT),
                    data.getStringExtra(FullScreenPlayer.VIDEO_RESULT_EXTRA));
        }
    }
}
