/*
 * Parses a product's JSON description once, in the constructor, and exposes its fields through
 * getters; toString gives back the original JSON text.
 */
package com.ellelin.mobile.api.billing;

import org.json.JSONException;
import org.json.JSONObject;

public class SkuDetails implements ProductDetails {
    String mItemType;
    String mSku;
    String mType;
    String mPrice;
    String mTitle;
    String mDescription;
    String mJson;
    String mCurrencyCode;
    String mPriceAmount;

    /**
     * Uses "inapp" as the item type.
     */
    public SkuDetails(String jsonSkuDetails) throws JSONException {
        this("inapp", jsonSkuDetails);
    }

    @Override
    public String getDescription() {
        return mDescription;
    }

    @Override
    public String getPrice() {
        return mPrice;
    }

    @Override
    public String getPriceAmount() {
        return mPriceAmount;
    }

    @Override
    public String getPriceCurrencyCode() {
        return mCurrencyCode;
    }

    @Override
    public String getSku() {
        return mSku;
    }

    @Override
    public String getTitle() {
        return mTitle;
    }

    @Override
    public String getType() {
        return mType;
    }

    @Override
    public String toString() {
        return mJson;
    }

    public SkuDetails(String itemType, String jsonSkuDetails) throws JSONException {
        mItemType = itemType;
        mJson = jsonSkuDetails;
        // Malformed JSON throws JSONException, but missing keys do not: optString turns them into
        // empty strings.
        JSONObject o = new JSONObject(mJson);
        mSku = o.optString("productId");
        mType = o.optString("type");
        mPrice = o.optString("price");
        mTitle = o.optString("title");
        mDescription = o.optString("description");
        mCurrencyCode = o.optString("price_currency_code");
        // Micros become a unit amount in float arithmetic that is then widened to double, so
        // 1990000 gives about 1.99 and the text may show float rounding digits; a missing key
        // gives "0.0".
        mPriceAmount = Double.toString(o.optLong("price_amount_micros") * 1.f / 1000000);
    }
}
