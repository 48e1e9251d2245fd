package com.ellelin.mobile.api.billing;

/**
 * A product as the store describes it.
 */
public interface ProductDetails {
  String getDescription();

  String getPrice();

  /** The price in units, e.g. "1.99". */
  String getPriceAmount();

  String getPriceCurrencyCode();

  String getSku();

  String getTitle();

  /** "inapp" or "subs". */
  String getType();
}
