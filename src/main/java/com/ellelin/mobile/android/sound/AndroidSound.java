/*
 * A loaded sound effect identified by its alias in AndroidSoundPlayer; each play or repeat starts
 * a new SoundPool stream and wraps that stream's id in an AndroidPlayingSound.
 */
package com.ellelin.mobile.android.sound;

import com.ellelin.mobile.sound.PlayingSound;
import com.ellelin.mobile.sound.Sound;

public class AndroidSound implements Sound {

    /**
     * Built with the private constructor, so androidSoundPlayer stays null; none of its overrides
     * use it, and play and repeat return one shared PlayingSound that ignores every call.
     */
    static AndroidSound STUB = new AndroidSound() {

        private PlayingSound sound = new PlayingSound() {
            @Override
            public void setPriority(int priority) {

            }

            @Override
            public void setVolume(float left, float right) {

            }

            @Override
            public void stop() {

            }
        };

        @Override
        public PlayingSound play() {
            return sound;
        }

        @Override
        public PlayingSound repeat(int loops) {
            return sound;
        }

        @Override
        public void destroy() {

        }
    };

    private AndroidSoundPlayer androidSoundPlayer;

    /**
     * Alias key into AndroidSoundPlayer's mapping, not the SoundPool sample id, which arrives only
     * after loading completes.
     */
    int id;

    @Override
    public void destroy() {
        // Does nothing while loading is pending, since unloadSound rejects aliases still mapped to
        // the -1 placeholder.
        androidSoundPlayer.unloadSound(id);
    }

    @Override
    public PlayingSound play() {
        return new AndroidPlayingSound(
                androidSoundPlayer,
                androidSoundPlayer.playSound(id, 0, 0),
                this
        );
    }

    @Override
    public PlayingSound repeat(int loops) {
        return new AndroidPlayingSound(
                androidSoundPlayer,
                androidSoundPlayer.playSound(id, 0, loops),
                this
        );
    }

    AndroidSound(AndroidSoundPlayer androidSoundPlayer, int alias) {
        this.androidSoundPlayer = androidSoundPlayer;
        this.id = alias;
    }

    private AndroidSound() {
    }
}
