package com.ellelin.mobile.api;

/**
 * The outcome of a Facebook login: FacebookSDK delivers one of these per pending login.
 */
public interface LoginListener {
    void onFail();

    void onSuccess();
}
