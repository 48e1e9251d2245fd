/*
 * Uses java.util.Base64's URL encoder ('-' and '_' instead of '+' and '/'); doPadding keeps or
 * drops trailing '='.
 */
package com.ellelin.mobile.security;

/**
 * Base64 in the URL- and file-safe alphabet.
 */
public final class Base64 {
    private Base64() {
    }

    public static String encodeWebSafe(byte[] source, boolean doPadding) {
        java.util.Base64.Encoder encoder = java.util.Base64.getUrlEncoder();
        return (doPadding ? encoder : encoder.withoutPadding()).encodeToString(source);
    }
}
