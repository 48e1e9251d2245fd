/*
 * Static facade that sends every email call to one AndroidEmailSdk created by init. init must run
 * first: until then provider is null, and each other method throws NullPointerException. Later
 * init calls do nothing.
 */
package com.ellelin.mobile.api.email;

public final class AndroidEmailApi {
    /**
     * Serves only to mark that init has already run.
     */
    private static AndroidEmailApi instance = null;
    private static AndroidEmailSdk provider;

    public static void addAttachment(String filename, byte[] bytes) {
        provider.addAttachment(filename, bytes);
    }

    public static boolean canSendEmail(String[] emails) {
        return provider.canSendEmail(emails);
    }

    public static void clean() {
        provider.clean();
    }

    public static void compose(ComposeListener listener) {
        provider.compose(listener);
    }

    public static void init() {
        if (instance == null) {
            instance = new AndroidEmailApi();
            provider = new AndroidEmailSdk();
        }
    }

    public static void setMessage(String msg) {
        provider.setMessage(msg);
    }

    public static void setRecipients(String[] recipients) {
        provider.setRecipients(recipients);
    }

    public static void setSubject(String subject) {
        provider.setSubject(subject);
    }

}
