/*
 * Gets details as id/JSON pairs and purchases as sku/signature/JSON triples, or a failure.
 */
package com.ellelin.mobile.api.billing;

public interface InAppDetailsListener {
  void onSuccess(String[] details, String[] signedDataAndSigns);
  void onFailure(String message, int errorCode);
}
