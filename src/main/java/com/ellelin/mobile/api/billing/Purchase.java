/*
 * Parses the store's purchase JSON once, in the constructor. It keeps the raw string, the item
 * type and the signature exactly as given, next to the productId and purchaseToken read from that
 * JSON.
 */
package com.ellelin.mobile.api.billing;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A purchase as the store reports it: the signed purchase data (JSON) and its signature.
 */
public class Purchase {
  String mItemType;
  String mSku;
  String mToken;
  String mOriginalJson;
  String mSignature;

  public Purchase(String itemType, String jsonPurchaseInfo, String signature) throws JSONException {
    mItemType = itemType;
    mOriginalJson = jsonPurchaseInfo;
    // Malformed JSON throws JSONException from here, so no Purchase exists for bad data; optString
    // gives an empty string rather than null for a missing key.
    JSONObject o = new JSONObject(mOriginalJson);
    mSku = o.optString("productId");
    mToken = o.optString("purchaseToken");
    mSignature = signature;
  }

  public String getItemType() {
    return mItemType;
  }

  public String getSku() {
    return mSku;
  }

  public String getOriginalJson() {
    return mOriginalJson;
  }

  public String getSignature() {
    return mSignature;
  }
}
