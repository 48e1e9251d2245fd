package com.ellelin.mobile.sound;

/**
 * A music track; one plays at a time.
 */
public interface Music {
    void play();

    void playLooped();

    void stop();

    void destroy();

    void setVolume(float leftVolume, float rightVolume);
}
