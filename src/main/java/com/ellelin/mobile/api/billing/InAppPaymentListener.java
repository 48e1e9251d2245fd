/*
 * Gets a finished purchase's sku, signature and original JSON, or a failure with code.
 */
package com.ellelin.mobile.api.billing;

public interface InAppPaymentListener {
  void onSuccess(String sku, String signature, String signedData);
  void onFailure(String message, int errorCode);
}
