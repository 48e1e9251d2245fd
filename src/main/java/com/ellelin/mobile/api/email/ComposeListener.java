package com.ellelin.mobile.api.email;

/**
 * The outcome of an e-mail compose.
 */
public interface ComposeListener {
    void onMailComposeResultCancelled();

    void onMailComposeResultFailed();

    void onMailComposeResultSaved();

    void onMailComposeResultSent();
}
