package com.ellelin.mobile.utils.input;

/**
 * Receives the text of a soft keyboard input.
 */
public interface InputListener {
    void onFinished(String text);

    void onTextChanged(String text);
}
