/*
 * Static billing front end: the details, subscription, payment and restore calls each create one
 * shared AndroidBillingSdk on first use and forward to it. formatPrice does not use the SDK; it
 * turns a price in millionths of a unit into localized currency text, and a static flag can switch
 * all later calls to fixed two-digit fractions.
 */
package com.ellelin.mobile.api.billing;

import android.util.Log;

import java.text.NumberFormat;
import java.text.ParseException;
import java.util.Arrays;
import java.util.Currency;
import java.util.Locale;

public final class AndroidBillingApi {
  private static final int FRACTION_DIGITS = 2;
  private static final double MICROS_TO_MILLIS_COEFF = 1E-6;
  /**
   * Set only by formatPrice when a round trip fails, and never reset, so every later call uses two
   * fraction digits.
   */
  private static boolean activateFractionDigitsWorkaround;
  private static AndroidBillingSdk sdk;


  private AndroidBillingApi() {
  }

  public static void details(String publicKey, String[] skus, InAppDetailsListener detailsListener) {
    init();
    Log.d("appcore", "BillingApi.inAppsDetails()");
    sdk.details(publicKey, Arrays.asList(skus), detailsListener);
  }

  public static String formatPrice(long price, String currencyCode, String localeString) {
    Locale locale;
    // The whole string becomes the Locale language; null or empty uses the default locale.
    if (localeString != null && localeString.length() > 0) {
      locale = new Locale(localeString);
    } else {
      locale = Locale.getDefault();
    }
    NumberFormat formatter = NumberFormat.getCurrencyInstance(locale);

    // getInstance throws for a null or unknown code; the locale's own currency is then used
    // instead.
    try {
      Currency currency = Currency.getInstance(currencyCode);
      if (currency != null) {
        formatter.setCurrency(currency);
      }
    } catch (Exception e) {
      Currency currency = Currency.getInstance(locale);
      if (currency != null) {
        formatter.setCurrency(currency);
      }
    }
    if (activateFractionDigitsWorkaround) {
      formatter.setMaximumFractionDigits(FRACTION_DIGITS);
      formatter.setMinimumFractionDigits(FRACTION_DIGITS);
      return formatter.format(MICROS_TO_MILLIS_COEFF * price);
    }

    // Parsing the text back must give the same micros, or digits were lost. E.g. price 1990000 is
    // 1.99; shown as "2" it parses to 2000000, so the flag is set and the recursive call returns
    // two-digit text without checking again.
    String formattedPrice = formatter.format(MICROS_TO_MILLIS_COEFF * price);
    long restoredPrice;
    try {
      restoredPrice = (long) (formatter.parse(formattedPrice).doubleValue() / MICROS_TO_MILLIS_COEFF);
    } catch (ParseException e) {
      // Restored price parsing error.
      restoredPrice = Long.MAX_VALUE;
    }
    if (restoredPrice != price) {
      // Activate workaround.
      activateFractionDigitsWorkaround = true;
      formattedPrice = formatPrice(price, currencyCode, localeString);
    }

    return formattedPrice;
  }

  public static void getSubscriptions(String publicKey, SubscriptionsListener listener) {
    init();
    sdk.getSubscriptions(publicKey, listener);
  }

  /**
   * Lazily builds the SDK; its constructor registers the activity lifecycle hooks.
   */
  private static void init() {
    if (sdk == null) {
      sdk = new AndroidBillingSdk();
    }
  }

  public static void makePayment(final String publicKey, final String productId,
                                 final String developerPayload, final InAppPaymentListener paymentListener) {
    init();
    Log.d("appcore", "BillingApi.makePayment()");
    sdk.buy(publicKey, productId, developerPayload, paymentListener);
  }

  public static void restorePayment(String publicKey, String sku, InAppRestoreListener restoreListener) {
    init();
    Log.d("appcore", "BillingApi.restore()");
    sdk.restore(publicKey, sku, restoreListener);
  }
}
