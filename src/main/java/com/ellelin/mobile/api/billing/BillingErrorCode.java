/*
 * Failure categories sent to listeners as ordinals, so reordering changes the integers.
 */
package com.ellelin.mobile.api.billing;

public enum BillingErrorCode {
  BILLING_UNAVAILABLE,
  USER_CANCELED,
  IN_APP_UNAVAILABLE,
  IN_APP_ALREADY_OWNED,
  UNKNOWN
}
