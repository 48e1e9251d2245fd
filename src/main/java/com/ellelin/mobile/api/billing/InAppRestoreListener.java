/*
 * Told when restore consumed, found nothing to consume, or failed with a code.
 */
package com.ellelin.mobile.api.billing;

public interface InAppRestoreListener {
  void onSuccess();
  void onFailure(String message, int errorCode);
}
