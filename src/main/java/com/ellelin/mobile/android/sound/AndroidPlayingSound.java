/*
 * Handle for one SoundPool stream started by AndroidSound, forwarding priority, volume and stop
 * calls to AndroidSoundPlayer with the stream id it was given.
 */
package com.ellelin.mobile.android.sound;

import com.ellelin.mobile.sound.PlayingSound;

class AndroidPlayingSound implements PlayingSound {

    private final AndroidSound sound;
    /**
     * This is 0 when play was skipped while paused, and -1 when play threw.
     */
    private final int streamId;
    private AndroidSoundPlayer androidSoundPlayer;

    public AndroidPlayingSound(
            AndroidSoundPlayer androidSoundPlayer,
            int streamId,
            AndroidSound androidSound
    ) {
        this.androidSoundPlayer = androidSoundPlayer;
        this.streamId = streamId;
        sound = androidSound;
    }

    private String tag() {
        return "PlayingSound stream=" + streamId + ", sound=" + sound.id;
    }

    public int getStreamId() {
        return streamId;
    }

    @Override
    public void setPriority(int priority) {
        // A stream id of 0 or -1 names no started stream, so the forwarded calls act on no stream.
        androidSoundPlayer.setPriority(streamId, priority);
    }

    @Override
    public void setVolume(float left, float right) {
        // The change is queued on AndroidSoundPlayer's executor, so it takes effect
        // asynchronously.
        androidSoundPlayer.setVolume(streamId, left, right);
    }

    @Override
    public void stop() {
        androidSoundPlayer.stop(streamId);
    }

}
