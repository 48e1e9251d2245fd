/*
 * Stand-in for Helpshift's AuthenticationFailureReason.
 */
package com.helpshift.delegate;

public enum AuthenticationFailureReason {
    REASON_AUTH_TOKEN_NOT_PROVIDED,
    REASON_INVALID_AUTH_TOKEN
}
