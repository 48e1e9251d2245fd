package com.ellelin.mobile.sound;

/**
 * A loaded sound effect.
 */
public interface Sound {
    PlayingSound play();

    /**
     * @param loops 0 plays once, -1 repeats forever, n plays n + 1 times.
     */
    PlayingSound repeat(int loops);

    void destroy();
}
