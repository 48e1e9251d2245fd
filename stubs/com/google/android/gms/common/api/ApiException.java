/*
 * Stand-in for Google Play services' ApiException: a failed call, with its status code (4 sign-in
 * required, 8 internal error, 12501 sign-in cancelled).
 */
package com.google.android.gms.common.api;

public class ApiException extends Exception {
    private final int statusCode;

    public ApiException(int statusCode) {
        super(String.valueOf(statusCode));
        this.statusCode = statusCode;
    }

    public int getStatusCode() {
        return statusCode;
    }
}
