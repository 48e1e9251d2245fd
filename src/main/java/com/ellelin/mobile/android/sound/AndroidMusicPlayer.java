/*
 * Plays one background music track at a time from app assets through a single MediaPlayer. The
 * player is created on demand and released when the track stops, ends without looping, or the app
 * is suspended. Tracks are AndroidMusic handles from loadMusic, and their play, stop and volume
 * calls route back into this player, which keeps the current handle in music. Looping is done by
 * restarting from onCompletion rather than by MediaPlayer's own looping. The flags suspended,
 * playOnResume and playOnPrepared carry play requests across asynchronous preparation and the
 * lifecycle calls onSuspend, onResume, onPause and onUnpause.
 */
package com.ellelin.mobile.android.sound;

import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;

import com.ellelin.mobile.sound.Music;

public class AndroidMusicPlayer implements MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener,
        MediaPlayer.OnPreparedListener {

    /**
     * Returned by loadMusic when the asset cannot be opened, so callers still get a handle, and
     * all of its methods do nothing.
     */
    private static final Music stubMusic = new Music() {
        @Override
        public void play() {

        }

        @Override
        public void playLooped() {

        }

        @Override
        public void stop() {

        }

        @Override
        public void destroy() {

        }

        @Override
        public void setVolume(float leftVolume, float rightVolume) {

        }
    };

    /**
     * Null whenever no track is loaded into MediaPlayer; start recreates it from the current
     * track's descriptor.
     */
    private MediaPlayer player;
    private final AssetManager assets;
    /**
     * Whether the current track is restarted from onCompletion and rebuilt by onError.
     */
    private boolean looped;
    /**
     * Set by onSuspend and cleared by onResume; while it is set, start only records the request in
     * playOnResume instead of creating a player.
     */
    private boolean suspended = false;
    /**
     * Whether onUnpause should start the current track again; it is set when a player existed at
     * suspend time or when play was requested while suspended.
     */
    private boolean playOnResume = false;
    /**
     * Asks onPrepared to start playback once asynchronous preparation finishes; stop and onPause
     * clear it, so a late preparation stays silent.
     */
    private boolean playOnPrepared = false;

    /**
     * The track most recently passed to playMusic, or null after stop; isPlaying compares against
     * its identity.
     */
    private AndroidMusic music;

    public AndroidMusicPlayer(AssetManager assetManager) {
        assets = assetManager;
    }

    private void createPlayer() {
        try {
            player = new MediaPlayer();
            // The track's asset descriptor supplies the file, start offset and length to read.
            player.setDataSource(music.fd.getFileDescriptor(), music.fd.getStartOffset(),
                    music.fd.getLength());
            // Looping is handled in onCompletion instead, so MediaPlayer looping stays off.
            player.setLooping(false);
            player.setOnCompletionListener(this);
            player.setOnErrorListener(this);
            player.setOnPreparedListener(this);
            // From API 26 the usage and content type are set through AudioAttributes; older
            // releases fall back to the music stream type.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                AudioAttributes soundAttributes = new AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_GAME)
                        .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                        .build();
                player.setAudioAttributes(soundAttributes);
            } else {
                player.setAudioStreamType(AudioManager.STREAM_MUSIC);
            }
        } catch (Exception e) {
            // A failed setup leaves player null after release.
            releasePlayer();
        }
    }

    /**
     * Compares identity with the current track, not MediaPlayer's playback state.
     */
    private boolean isPlaying(AndroidMusic aMusic) {
        return music == aMusic;
    }

    private synchronized void playMusic(AndroidMusic aMusic, boolean loop) {
        // Clearing the previous track first releases its player, so start builds a fresh one for
        // the new descriptor.
        stop();
        looped = loop;
        music = aMusic;
        start();
        // Applies the volume stored on the track handle; if start made no player, for example
        // while suspended, this does nothing.
        setVolume(music.volumeLeft, music.volumeRight);
    }

    private void releasePlayer() {
        if (player != null) {
            try {
                // Exceptions from reset or release are ignored so that player is still set to null
                // afterwards.
                player.reset();
                player.release();
            } catch (Exception e) {
            }
            player = null;
        }
    }

    private synchronized void start() {
        try {
            // While suspended the request is only remembered, and onUnpause calls start again
            // later.
            if (suspended) {
                playOnResume = true;
                return;
            }

            if (player == null) {
                createPlayer();
                // prepareAsync returns before the player is ready, so onPrepared does the actual
                // start if this flag is still set by then.
                playOnPrepared = true;
                player.prepareAsync();
            } else {
                // An existing player is rewound, so play always starts the track from the
                // beginning.
                player.seekTo(0);
                player.start();
            }
        } catch (Exception e) {
        }
    }

    private synchronized void stop() {
        try {
            music = null;
            // While suspended the player has already been released, so only the pending resume is
            // cancelled.
            if (suspended) {
                playOnResume = false;
            } else if (player != null) {
                releasePlayer();
            }
            playOnPrepared = false;
        } catch (Exception e) {
        }
    }

    /**
     * Only the current track is stopped; stopping any other track does nothing.
     */
    private synchronized void stopMusic(AndroidMusic aMusic) {
        if (isPlaying(aMusic)) stop();
    }

    public Music loadMusic(String id) {
        try {
            return new AndroidMusic(assets.openFd(id));
        } catch (Exception e) {
            return stubMusic;
        }
    }

    @Override
    public synchronized void onCompletion(MediaPlayer mp) {
        if (suspended) return;
        // Because MediaPlayer looping is off, a looped track is restarted here; start on a
        // completed MediaPlayer plays again from the beginning.
        if (looped) {
            try {
                if (player != null) {
                    player.start();
                } else {
                    start();
                }
            } catch (Exception e) {

            }
        } else {
            // A non-looped track frees its player when it ends; music stays set until stop or
            // another play.
            releasePlayer();
        }
    }

    @Override
    public synchronized boolean onError(MediaPlayer mp, int what, int extra) {
        // Only looped tracks are rebuilt after an error, by releasing the player and running start
        // again.
        if (looped) {
            releasePlayer();
            start();
        }

        // Returning true marks the error as handled, so MediaPlayer does not also call
        // onCompletion.
        return true;
    }

    public synchronized void onPause() {
        try {
            // Clearing playOnPrepared keeps a player that is still preparing from starting on its
            // own; pause keeps the position for onUnpause.
            playOnPrepared = false;
            playOnResume = false;
            if (player != null) {
                this.player.pause();
            }
        } catch (Exception e) {

        }
    }

    @Override
    public synchronized void onPrepared(MediaPlayer mp) {
        try {
            if (playOnPrepared) {
                if (player != null) {
                    playOnPrepared = false;
                    player.seekTo(0);
                    player.start();
                }
            }
        } catch (Exception e) {

        }
    }

    public synchronized void onResume() {
        try {
            if (suspended) {
                // Only the flag is cleared; playback restarts in onUnpause, so onResume has to
                // come before onUnpause.
                suspended = false;
            }
        } catch (Exception e) {

        }
    }

    public synchronized void onSuspend() {
        try {
            if (!suspended) {
                // Records whether a player existed so that onUnpause can rebuild it, then frees
                // it; music is kept so start knows which track to load.
                playOnResume = player != null;
                this.suspended = true;
                releasePlayer();
            }
        } catch (Exception e) {

        }
    }

    public synchronized void onUnpause() {
        try {
            // A player kept by onPause resumes from its position; otherwise a track released by
            // onSuspend restarts from the beginning through start.
            if (!playOnPrepared && player != null) {
                player.start();
            } else if (playOnResume) {
                start();
            }
        } catch (Exception e) {
        }
    }

    /**
     * Acts only on the live player; AndroidMusic.setVolume keeps the volume for each track.
     */
    public void setVolume(float leftVolume, float rightVolume) {
        if (player != null) {
            try {
                player.setVolume(leftVolume, rightVolume);
            } catch (Exception e) {

            }
        }
    }

    /**
     * Handle for one asset track that owns its descriptor and keeps its own volume, applied each
     * time the track is played.
     */
    private class AndroidMusic implements Music {

        private float volumeLeft;
        private float volumeRight;
        AssetFileDescriptor fd;

        AndroidMusic(AssetFileDescriptor fd) {
            this.fd = fd;
            this.volumeLeft = 1;
            this.volumeRight = 1;
        }

        @Override
        public void destroy() {
            try {
                // Closes the asset descriptor; it does not stop a player that is running.
                fd.close();
            } catch (Exception e) {

            }
        }

        @Override
        public void play() {
            playMusic(this, false);
        }

        @Override
        public void playLooped() {
            playMusic(this, true);
        }

        @Override
        public void setVolume(float leftVolume, float rightVolume) {
            // The volume is stored even when this track is not current, so playMusic applies it
            // the next time the track plays.
            volumeLeft = leftVolume;
            volumeRight = rightVolume;
            if (isPlaying(this)) {
                AndroidMusicPlayer.this.setVolume(leftVolume, rightVolume);
            }
        }

        @Override
        public void stop() {
            stopMusic(this);
        }
    }

}
