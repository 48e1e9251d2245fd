/*
 * Runs the billing operations on an IabHelper bound to the current activity. Each public operation
 * first calls isServiceReady; until setup has succeeded it queues a runnable that re-enters the
 * same operation, and the first queued call creates the helper and starts setup on the UI thread.
 * Helper calls run on the UI thread, while every listener callback is posted through
 * RenderingThreadRunner. details() fills detailsMap, which buy reads for the item type and
 * getSubscriptions reads for the ids to query. A lifecycle listener forwards activity results to
 * the helper and disposes it on destroy.
 */
package com.ellelin.mobile.api.billing;

import android.content.Intent;
import android.util.Log;

import com.ellelin.mobile.android.ActivityLifecycleListener;
import com.ellelin.mobile.android.AndroidModules;
import com.ellelin.mobile.android.BaseActivity;
import com.ellelin.mobile.api.billing.IabHelper.IabAsyncInProgressException;
import com.ellelin.mobile.api.billing.IabHelper.OnConsumeFinishedListener;
import com.ellelin.mobile.api.billing.IabHelper.OnIabPurchaseFinishedListener;
import com.ellelin.mobile.api.billing.IabHelper.OnIabSetupFinishedListener;
import com.ellelin.mobile.api.billing.IabHelper.QueryInventoryFinishedListener;
import com.ellelin.mobile.utils.RenderingThreadRunner;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Currency;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;

public final class AndroidBillingSdk {
  /**
   * Request code passed to launchPurchaseFlow for the purchase activity.
   */
  private static final int RC_REQUEST = 10001;

  /**
   * True from the start of the setup callback; left true afterwards only if setup succeeded, so a
   * failed setup makes the next call start over with a new helper.
   */
  private boolean initialized = false;
  private final RenderingThreadRunner glThread = new RenderingThreadRunner();
  /**
   * Re-entry runnables waiting for setup; the first one added starts setup, later ones only wait,
   * and the setup callback runs and clears them all.
   */
  private final List<Runnable> tasks = new LinkedList<Runnable>();
  /**
   * Details cached by product id, filled only by details() for ids the store returned details for,
   * and cleared on destroy.
   */
  private final Map<String, SkuDetails> detailsMap = new HashMap<String, SkuDetails>();
  private IabHelper helper;
  private BaseActivity activity;

  AndroidBillingSdk() {
    // The context provider must supply a BaseActivity, or this cast throws; it is kept for the
    // helper, UI-thread posting and purchase flows.
    activity = (BaseActivity) AndroidModules.ContextProvider.getContext();
    activity.addListener(new ActivityLifecycleListener() {

      @Override
      public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        // While initialized is false the helper is not asked and false is returned.
        return initialized && helper.handleActivityResult(requestCode, resultCode, data);
      }

      @Override
      public void onCreate() {
      }

      @Override
      public void onDestroy() {
        if (initialized) {
          try {
            // The queue and cache are cleared before dispose, so they end up empty even when
            // dispose throws and only the log records it.
            tasks.clear();
            detailsMap.clear();
            helper.dispose();
          } catch (IabAsyncInProgressException e) {
            Log.e("appcore", String.format("Catching error while destroying iabHelper: %s", e.getMessage()));
          }
        }
      }

      @Override
      public void onPause() {
      }

      @Override
      public void onResume() {
      }

      @Override
      public void onStart() {
      }

      @Override
      public void onStop() {
      }
    });
  }

  /**
   * Maps the helper's numeric response onto BillingErrorCode; callers send ordinal(), so e.g.
   * USER_CANCELED reaches a listener as 1. Any response not listed, success included, becomes
   * UNKNOWN.
   */
  private static BillingErrorCode getCode(IabResult result) {
    int responseCode = result.getResponse();
    if (responseCode == 3) {
      return BillingErrorCode.BILLING_UNAVAILABLE;
    }
    if (responseCode == 1
        || responseCode == -1005) {
      return BillingErrorCode.USER_CANCELED;
    }
    if (responseCode == 7) {
      return BillingErrorCode.IN_APP_ALREADY_OWNED;
    }
    return BillingErrorCode.UNKNOWN;
  }

  /**
   * Returns true only when setup has succeeded and billing is supported, and only then may the
   * caller go on. Otherwise taskOnReady is queued to run after setup, or taskOnUnsupported is
   * posted; either way the caller must return at once. The signature is used only when a new
   * helper is built, so after setup the keys of later calls are ignored.
   */
  private boolean isServiceReady(final String signature, Runnable taskOnReady, final Runnable taskOnUnsupported) {
    Log.d("appcore", "IAB initialized: " + Boolean.toString(initialized));
    if (!initialized) {
      tasks.add(taskOnReady);
      if (tasks.size() > 1) {
        // Setup is already under way; its callback runs this task too.
        return false;
      }
      Log.d("appcore", "BillingSdk. Start billing setup.");

      // A new helper for each setup attempt; it holds this call's key, which later calls cannot
      // change.
      helper = new IabHelper(activity, signature);
      helper.enableDebugLogging(true);
      runOnUiThread(new Runnable() {
        @Override
        public void run() {
          Log.d("appcore", "BillingSdk. Setting up billing...");
          helper.startSetup(new OnIabSetupFinishedListener() {
            public void onIabSetupFinished(IabResult result) {
              // Set before the loop so each re-entered call passes the check instead of queuing
              // itself again, which would add to the list being iterated and throw
              // ConcurrentModificationException.
              initialized = true;
              for (Runnable task : tasks) {
                task.run();
              }
              tasks.clear();
              // After a failure the flag drops back; since the queue was emptied, the next call
              // builds a new helper.
              initialized = !result.isFailure();
            }
          });
        }
      });
      return false;
    }

    // Reached only once initialized; an unsupported service reports through taskOnUnsupported on
    // the GL thread on every call.
    if (!helper.isBillingSupported()) {
      // Billing is not supported.
      runOnGLThread(taskOnUnsupported);
      return false;
    }

    return true;
  }

  /**
   * restore uses this to skip consuming subscription purchases.
   */
  private boolean isSubscription(Purchase purchase) {
    return "subs".equals(purchase.getItemType());
  }

  /**
   * Fills in a missing price currency code by matching the price text against known currency symbols.
   */
  private String missingCurrencyWorkaround(SkuDetails skuDetails) {
    String currencyCode = skuDetails.getPriceCurrencyCode();
    String price = skuDetails.getPrice();
    // With a code present or no price text, the details string is returned unchanged.
    if (!currencyCode.isEmpty() || price.isEmpty()) {
      return skuDetails.toString();
    }

    // The first currency in the set's iteration order whose symbol, plain or for the default
    // locale, occurs in the price text is taken; a symbol shared by several currencies can match
    // any of them.
    for (Currency currency : Currency.getAvailableCurrencies()) {
      if (price.contains(currency.getSymbol()) || price.contains(currency.getSymbol(Locale.getDefault()))) {
        try {
          JSONObject jObject = new JSONObject(skuDetails.toString());
          jObject.put("price_currency_code", currency.getCurrencyCode());
          return jObject.toString();
        } catch (Exception e) {
          return skuDetails.toString();
        }
      }
    }
    return skuDetails.toString();
  }

  /**
   * Listener callbacks in this class are all posted through here.
   */
  private void runOnGLThread(Runnable runnable) {
    glThread.run(runnable);
  }

  private void runOnUiThread(Runnable runnable) {
    activity.runOnUiThread(runnable);
  }

  public void buy(final String publicKey, final String inAppId,
      final String developerPayload, final InAppPaymentListener listener) {
    // If not ready, the first runnable repeats this buy after setup and the second reports
    // BILLING_UNAVAILABLE, ordinal 0.
    if (!isServiceReady(publicKey, new Runnable() {
      @Override
      public void run() {
        buy(publicKey, inAppId, developerPayload, listener);
      }
    }, new Runnable() {
      @Override
      public void run() {
        listener.onFailure("Billing is not supported", BillingErrorCode.BILLING_UNAVAILABLE.ordinal());
      }
    })) {
      return;
    }

    // The item type comes from cached details. An id that is not cached is fetched first, and buy
    // is re-entered from the details callback; an id the store has no details for is unavailable.
    final SkuDetails details = detailsMap.get(inAppId);
    if (details == null) {
      details(publicKey, Collections.singletonList(inAppId), new InAppDetailsListener() {
        @Override
        public void onSuccess(String[] details, String[] signedDataAndSigns) {
          // A one-id query yields a two-slot array, and details() fills slots only for ids that
          // have details, so a null first slot means the store knows nothing of this id.
          if (details[0] == null) {
            listener.onFailure("Unknown in-app: " + inAppId, BillingErrorCode.IN_APP_UNAVAILABLE.ordinal());
            return;
          }
          // The details are now cached, so this second buy reaches the purchase flow.
          buy(publicKey, inAppId, developerPayload, listener);
        }

        @Override
        public void onFailure(String message, int errorCode) {
          listener.onFailure(message, errorCode);
        }
      });
      return;
    }

    // The purchase flow starts on the UI thread with the cached item type; its result and the
    // in-progress failure are both posted to the GL thread.
    runOnUiThread(new Runnable() {
      public void run() {
        final String inAppType = details.getType();
        try {
          helper.launchPurchaseFlow(activity, inAppId, inAppType, null, RC_REQUEST,
                  new OnIabPurchaseFinishedListener() {
                    @Override
                    public void onIabPurchaseFinished(final IabResult result, final Purchase purchase) {
                      if (result.isSuccess()) {
                        Log.d("appcore", "Purchase successfully finished:" + purchase);

                        runOnGLThread(new Runnable() {
                          @Override
                          public void run() {
                            listener.onSuccess(purchase.getSku(), purchase.getSignature(), purchase.getOriginalJson());
                          }
                        });
                      } else {
                        runOnGLThread(new Runnable() {
                          @Override
                          public void run() {
                            String failure = String.format("Purchase failed: Status code: %s, message: %s",
                                    result.getResponse(), result.getMessage());
                            listener.onFailure(failure, getCode(result).ordinal());
                          }
                        });
                      }
                    }
                  }, developerPayload);
        } catch (IabAsyncInProgressException e) {
          // If the helper throws instead of starting the flow, the failure is reported as UNKNOWN,
          // ordinal 4.
          final String message = e.getMessage();
          runOnGLThread(new Runnable() {
            @Override
            public void run() {
              String failure = String.format("Purchase failed: {%s}", message);
              listener.onFailure(failure, BillingErrorCode.UNKNOWN.ordinal());
            }
          });
        }
      }
    });
  }

  public void details(final String publicKey, final List<String> inAppIds,
                      final InAppDetailsListener listener) {
    // Same gating as buy: queued until setup, or BILLING_UNAVAILABLE.
    if (!isServiceReady(publicKey, new Runnable() {
      @Override
      public void run() {
        details(publicKey, inAppIds, listener);
      }
    }, new Runnable() {
      @Override
      public void run() {
        listener.onFailure("Billing is not supported", BillingErrorCode.BILLING_UNAVAILABLE.ordinal());
      }
    })) {
      return;
    }

    runOnUiThread(new Runnable() {
      public void run() {
        try {
          // The same id list is passed for both id arguments of the query.
          helper.queryInventoryAsync(true, inAppIds, inAppIds, new QueryInventoryFinishedListener() {
            @Override
            public void onQueryInventoryFinished(IabResult result, final Inventory inv) {
              if (result.isSuccess()) {
                Log.d("appcore", "Query inventory was successfully finished.");

                // Two slots per requested id, packed from the front as id then details text; ids
                // without details are skipped, leaving nulls at the end. E.g. ids a, b, c with b
                // missing give a, A, c, C, null, null.
                final String[] detailsArray = new String[inAppIds.size() * 2];
                int count = 0;
                for (String inAppId : inAppIds) {
                  if (inv.hasDetails(inAppId)) {
                    SkuDetails skuDetails = inv.getSkuDetails(inAppId);
                    // This cache is what lets buy and getSubscriptions work on these ids later.
                    detailsMap.put(inAppId, skuDetails);
                    detailsArray[count * 2] = inAppId;
                    detailsArray[count * 2 + 1] = missingCurrencyWorkaround(skuDetails);
                    count++;
                  }
                }

                List<Purchase> purchases = inv.getAllPurchases();
                // Three slots per purchase the inventory returns, with no filter by requested id:
                // sku, signature, original JSON; two purchases make six entries.
                final String[] purchasesArray = new String[purchases.size() * 3];
                count = 0;
                for (int i = 0; i < purchases.size(); i++) {
                  Purchase purchase = purchases.get(i);
                  purchasesArray[count * 3] = purchase.getSku();
                  purchasesArray[count * 3 + 1] = purchase.getSignature();
                  purchasesArray[count * 3 + 2] = purchase.getOriginalJson();

                  Log.d("appcore", "Non consumed purchase: " + purchase + "\n Result: " + result + " Signature: " + purchase.getSignature());

                  ++count;
                }

                runOnGLThread(new Runnable() {
                  @Override
                  public void run() {
                    listener.onSuccess(detailsArray, purchasesArray);
                  }
                });

              } else {
               final String failure = String.format("InApps details retrieving failed: Status code: %s, message: %s",
                        result.getResponse(), result.getMessage());
               runOnGLThread(new Runnable() {
                  @Override
                  public void run() {
                  listener.onFailure(failure, getCode(result).ordinal());
                  }
                });
              }
            }
          });
        } catch (IabAsyncInProgressException e) {
          final String message = e.getMessage();
          runOnGLThread(new Runnable() {
            @Override
            public void run() {
            String failure =String.format("Querying in-app details failed: %s", message);
            listener.onFailure(failure, BillingErrorCode.UNKNOWN.ordinal());
            }
          });
        }
      }
    });
  }

  public void getSubscriptions(final String publicKey, final SubscriptionsListener listener) {
    if (!isServiceReady(publicKey, new Runnable() {
      @Override
      public void run() {
        getSubscriptions(publicKey, listener);
      }
    }, new Runnable() {
      @Override
      public void run() {
        listener.onFailure("Billing is not supported", BillingErrorCode.BILLING_UNAVAILABLE.ordinal());
      }
    })) {
      return;
    }

    // Queries only ids cached by earlier details() calls, copied so the query sees them as of this
    // call; with no earlier details() the list is empty.
    final List<String> inApps = new ArrayList<String>(detailsMap.keySet());
    runOnUiThread(new Runnable() {
      public void run() {
        try {
          helper.queryInventoryAsync(true, inApps, inApps, new QueryInventoryFinishedListener() {
            @Override
            public void onQueryInventoryFinished(IabResult result, final Inventory inv) {
              if (result.isSuccess()) {
                Log.d("appcore", "Query subscriptions was successfully finished.");
                Map<String, String> subscriptions = new HashMap<String, String>();
                // Owned subscription ids without inventory details are left out of the result map.
                for (String inApp : inv.getAllOwnedSkus("subs")) {
                  if (inv.hasDetails(inApp)) {
                    subscriptions.put(inApp, inv.getSkuDetails(inApp).toString());
                  }
                }
                final Map<String, String> finalSubscriptions = subscriptions;
                runOnGLThread(new Runnable() {
                  @Override
                  public void run() {
                    listener.onSuccess(finalSubscriptions);
                  }
                });
              } else {
                final String failure = String.format("InApps details retrieving failed: Status code: %s, message: %s",
                        result.getResponse(), result.getMessage());
                runOnGLThread(new Runnable() {
                  @Override
                  public void run() {
                    listener.onFailure(failure, getCode(result).ordinal());
                  }
                });
              }
            }
          });
        } catch (IabAsyncInProgressException e) {
          final String message = e.getMessage();
          runOnGLThread(new Runnable() {
            @Override
            public void run() {
              String failure =String.format("Query subscriptions details failed: %s", message);
              listener.onFailure(failure, BillingErrorCode.UNKNOWN.ordinal());
            }
          });
        }
      }
    });
  }

  public void restore(final String publicKey, final String inApp,
      final InAppRestoreListener listener) {
    if (!isServiceReady(publicKey, new Runnable() {
      @Override
      public void run() {
        restore(publicKey, inApp, listener);
      }
    }, new Runnable() {
      @Override
      public void run() {
        listener.onFailure("Billing is not supported", BillingErrorCode.BILLING_UNAVAILABLE.ordinal());
      }
    })) {
      return;
    }

    runOnUiThread(new Runnable() {
      public void run() {
        try {
          // Both id lists are null here, unlike details(); the purchase for inApp is then looked
          // up in the returned inventory.
          helper.queryInventoryAsync(true, null, null, new QueryInventoryFinishedListener() {
            @Override
            public void onQueryInventoryFinished(IabResult result, Inventory inv) {
              if (result.isSuccess()) {
                Purchase purchase = inv.getPurchase(inApp);
                // Success is reported without consuming when the id has no purchase or the
                // purchase is a subscription.
                if (purchase == null || isSubscription(purchase)) {
                  // Nothing to consume.
                  runOnGLThread(new Runnable() {
                    @Override
                    public void run() {
                      listener.onSuccess();
                    }
                  });
                  return;
                }

                Log.d("appcore", "Got purchase for consume:" + purchase);

                try {
                  // Consuming starts from inside the query callback; only its outcome decides
                  // success or failure.
                  helper.consumeAsync(purchase, new OnConsumeFinishedListener() {
                    @Override
                    public void onConsumeFinished(Purchase purchase, final IabResult result) {
                      if (result.isSuccess()) {
                        runOnGLThread(new Runnable() {
                          @Override
                          public void run() {
                            listener.onSuccess();
                          }
                        });
                      } else {
                        runOnGLThread(new Runnable() {
                          @Override
                          public void run() {
                            String failure = String.format("Consuming error: Status code: %s, message: %s",
                                    result.getResponse(), result.getMessage());
                            listener.onFailure(failure, getCode(result).ordinal());
                          }
                        });
                      }
                    }
                  });
                } catch (IabAsyncInProgressException e) {
                  // If the helper throws instead of consuming, UNKNOWN is reported with the
                  // message.
                  final String message = e.getMessage();
                  runOnGLThread(new Runnable() {
                    @Override
                    public void run() {
                      String failure = String.format("Consuming error: %s", message);
                      listener.onFailure(failure, BillingErrorCode.UNKNOWN.ordinal());
                    }
                  });
                }
              } else {
                final String failure = String.format("Restore failed: Status code: %s, message: %s",
                        result.getResponse(), result.getMessage());
                // Unlike the other query failures, this one is also logged as an error.
                Log.e("appcore", failure);
                runOnGLThread(new Runnable() {
                  @Override
                  public void run() {
                    listener.onFailure(failure, getCode(result).ordinal());
                  }
                });
              }
            }
          });
        } catch (IabAsyncInProgressException e) {
          final String message = e.getMessage();
          runOnGLThread(new Runnable() {
            @Override
            public void run() {
              String failure = String.format("Querying inventory failed: %s", message);
              listener.onFailure(failure, BillingErrorCode.UNKNOWN.ordinal());
            }
          });
        }
      }
    });
  }
}
