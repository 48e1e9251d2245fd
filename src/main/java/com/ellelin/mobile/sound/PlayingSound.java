package com.ellelin.mobile.sound;

/**
 * One started play of a Sound.
 */
public interface PlayingSound {
    void setPriority(int priority);

    void setVolume(float left, float right);

    void stop();
}
