/*
 * Wraps the store's in-app billing service. startSetup binds to the service and records whether
 * billing works. launchPurchaseFlow opens the store's purchase screen, and handleActivityResult,
 * given the activity's result, finishes the purchase. queryInventoryAsync and consumeAsync make
 * their service calls on a new thread and post results through a main-looper Handler. The
 * synchronized flagStartAsync and flagEndAsync guard mAsyncInProgress so these three operations
 * never overlap, and every purchase is checked by verifyPurchase before it is reported.
 */
package com.ellelin.mobile.api.billing;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender.SendIntentException;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;

import org.json.JSONException;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.List;

/**
 * Talks to the store's in-app billing service (version 3 of its interface), which it binds to in
 * startSetup. One async operation (inventory query, purchase flow, consume) runs at a time; a
 * second one throws IabAsyncInProgressException. Results of queries and consumes are posted to the
 * main thread. A purchase counts only when its signature verifies against the public key.
 */
public class IabHelper {
  /**
   * Package-visible so that IabResult.isSuccess can compare against it.
   */
  static final int BILLING_RESPONSE_RESULT_OK = 0;
  private static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;
  /**
   * Negative codes are the helper's own failures, kept apart from the store's response codes.
   */
  private static final int IABHELPER_REMOTE_EXCEPTION = -1001;
  private static final int IABHELPER_BAD_RESPONSE = -1002;
  private static final int IABHELPER_VERIFICATION_FAILED = -1003;
  private static final int IABHELPER_SEND_INTENT_FAILED = -1004;
  private static final int IABHELPER_USER_CANCELLED = -1005;
  private static final int IABHELPER_UNKNOWN_PURCHASE_RESPONSE = -1006;

  private static final int API_VERSION = 3;
  private static final String ITEM_TYPE_INAPP = "inapp";
  private static final String ITEM_TYPE_SUBS = "subs";
  private static final String RESPONSE_CODE = "RESPONSE_CODE";
  private static final String RESPONSE_GET_SKU_DETAILS_LIST = "DETAILS_LIST";
  private static final String RESPONSE_BUY_INTENT = "BUY_INTENT";
  private static final String RESPONSE_INAPP_PURCHASE_DATA = "INAPP_PURCHASE_DATA";
  private static final String RESPONSE_INAPP_SIGNATURE = "INAPP_DATA_SIGNATURE";
  private static final String RESPONSE_INAPP_PURCHASE_DATA_LIST = "INAPP_PURCHASE_DATA_LIST";
  private static final String RESPONSE_INAPP_SIGNATURE_LIST = "INAPP_DATA_SIGNATURE_LIST";
  private static final String INAPP_CONTINUATION_TOKEN = "INAPP_CONTINUATION_TOKEN";
  private static final String GET_SKU_DETAILS_ITEM_LIST = "ITEM_ID_LIST";

  /**
   * The application context does the binding and supplies the package name, so the helper keeps no
   * reference to the Activity it was built from.
   */
  private final Context mContext;
  private final String mSignatureBase64;
  private boolean mDebugLog;
  private boolean mSetupDone;
  private boolean mDisposed;
  /**
   * Set and cleared only inside the synchronized flagStartAsync and flagEndAsync; mAsyncOperation
   * names the running operation for messages.
   */
  private boolean mAsyncInProgress;
  private String mAsyncOperation = "";
  /**
   * Null until the service connects, and again after a disconnect or dispose.
   */
  private IInAppBillingService mService;
  private ServiceConnection mServiceConn;
  /**
   * These three hold the purchase flow in progress, from launchPurchaseFlow until
   * handleActivityResult clears the listener.
   */
  private int mRequestCode;
  private String mPurchasingItemType;
  private OnIabPurchaseFinishedListener mPurchaseListener;

  public IabHelper(Context ctx, String base64PublicKey) {
    mContext = ctx.getApplicationContext();
    mSignatureBase64 = base64PublicKey;
  }

  public void enableDebugLogging(boolean enable) {
    mDebugLog = enable;
  }

  /**
   * Binds to the store's billing service and asks it whether in-app billing is supported. The
   * listener gets the answer, or BILLING_UNAVAILABLE when the service cannot be bound.
   */
  public void startSetup(final OnIabSetupFinishedListener listener) {
    logDebug("Starting in-app billing setup.");
    mServiceConn = new ServiceConnection() {
      @Override
      public void onServiceDisconnected(ComponentName name) {
        mService = null;
      }

      @Override
      public void onServiceConnected(ComponentName name, IBinder service) {
        // If dispose runs before the connection arrives, the service is never used and the
        // listener is never called.
        if (mDisposed) {
          return;
        }
        mService = IInAppBillingService.Stub.asInterface(service);
        int response;
        try {
          // Support is checked for one-time items only; a RemoteException becomes the helper's own
          // code so the listener still hears back.
          response = mService.isBillingSupported(API_VERSION, mContext.getPackageName(), ITEM_TYPE_INAPP);
        } catch (RemoteException e) {
          response = IABHELPER_REMOTE_EXCEPTION;
        }
        // Any code other than OK, including the remote-exception code, leaves setup not done.
        mSetupDone = response == BILLING_RESPONSE_RESULT_OK;
        listener.onIabSetupFinished(new IabResult(response,
            mSetupDone ? "Setup successful." : "Error checking for billing v3 support."));
      }
    };
    Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
    // Setting the package makes the intent explicit and binds only to the store's own service.
    serviceIntent.setPackage("com.android.vending");
    // When binding fails, the listener is called at once from inside startSetup; otherwise it is
    // called later from onServiceConnected.
    if (!mContext.bindService(serviceIntent, mServiceConn, Context.BIND_AUTO_CREATE)) {
      listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE,
          "Billing service unavailable on device."));
    }
  }

  /** True once setup found in-app billing supported, until dispose. */
  public boolean isBillingSupported() {
    return mSetupDone;
  }

  /**
   * Unbinds from the service. Refused while an async operation is in progress.
   */
  public synchronized void dispose() throws IabAsyncInProgressException {
    // Refusing here means a running worker thread or an open purchase screen does not lose its
    // service and listener partway through.
    if (mAsyncInProgress) {
      throw new IabAsyncInProgressException("Can't dispose because an async operation ("
          + mAsyncOperation + ") is in progress.");
    }
    logDebug("Disposing.");
    mSetupDone = false;
    if (mServiceConn != null) {
      mContext.unbindService(mServiceConn);
    }
    // mDisposed also stops worker threads that finish after this point from posting their results.
    mDisposed = true;
    mService = null;
    mServiceConn = null;
    mPurchaseListener = null;
  }

  /**
   * Asks the store for a purchase screen and starts it for a result. The purchase ends in
   * handleActivityResult, and counts as an async operation until then. oldSkus is not used: the
   * version 3 interface replaces no subscriptions.
   */
  public void launchPurchaseFlow(Activity act, String sku, String itemType, List<String> oldSkus,
      int requestCode, OnIabPurchaseFinishedListener listener, String extraData)
      throws IabAsyncInProgressException {
    // Throws before any service call when another operation is running, so the caller sees the
    // refusal synchronously.
    flagStartAsync("launchPurchaseFlow");
    try {
      logDebug("Constructing buy intent for " + sku + ", item type: " + itemType);
      Bundle buyIntentBundle = mService.getBuyIntent(API_VERSION, mContext.getPackageName(), sku,
          itemType, extraData);
      // A bundle without the code reads as 0 and is treated as OK.
      int response = buyIntentBundle.getInt(RESPONSE_CODE);
      if (response != BILLING_RESPONSE_RESULT_OK) {
        // The flag is cleared before the listener runs so the listener can start another
        // operation.
        flagEndAsync();
        listener.onIabPurchaseFinished(new IabResult(response, "Unable to buy item"), null);
        return;
      }
      PendingIntent pendingIntent = buyIntentBundle.getParcelable(RESPONSE_BUY_INTENT);
      // Stored only once the buy intent is ready; handleActivityResult matches the request code
      // and uses the item type to build the Purchase.
      mRequestCode = requestCode;
      mPurchaseListener = listener;
      mPurchasingItemType = itemType;
      // The purchase stays an async operation until the activity result arrives, so the activity
      // must forward its results to handleActivityResult.
      act.startIntentSenderForResult(pendingIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
    } catch (SendIntentException | RemoteException e) {
      // A failed launch and a failed service call both end the operation and report
      // SEND_INTENT_FAILED.
      flagEndAsync();
      mPurchaseListener = null;
      listener.onIabPurchaseFinished(new IabResult(IABHELPER_SEND_INTENT_FAILED,
          "Failed to start the purchase flow: " + e), null);
    }
  }

  /**
   * Ends the purchase flow with the purchase screen's result.
   *
   * @return false when the result is not for the purchase flow in progress.
   */
  public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
    OnIabPurchaseFinishedListener listener = mPurchaseListener;
    // No listener means no flow is in progress, so a caller can offer every activity result here
    // and pass on the ones that return false.
    if (requestCode != mRequestCode || listener == null) {
      return false;
    }
    // Clearing the listener before reporting makes a repeated result with the same request code
    // return false.
    mPurchaseListener = null;
    flagEndAsync();

    IabResult result;
    Purchase purchase = null;
    // Null data counts as a bad response, and data without a code reads as 0, which is OK.
    // Example: RESULT_OK with null data gives -1002, fails the first test and reaches the "Problem
    // purchasing item" branch with code -1002.
    int responseCode = data == null ? IABHELPER_BAD_RESPONSE : data.getIntExtra(RESPONSE_CODE, 0);
    if (resultCode == Activity.RESULT_OK && responseCode == BILLING_RESPONSE_RESULT_OK) {
      String purchaseData = data.getStringExtra(RESPONSE_INAPP_PURCHASE_DATA);
      String dataSignature = data.getStringExtra(RESPONSE_INAPP_SIGNATURE);
      try {
        if (verifyPurchase(purchaseData, dataSignature)) {
          // Building the Purchase parses the purchase data; a JSONException from it is caught
          // below as BAD_RESPONSE.
          purchase = new Purchase(mPurchasingItemType, purchaseData, dataSignature);
          result = new IabResult(BILLING_RESPONSE_RESULT_OK, "Success");
        } else {
          result = new IabResult(IABHELPER_VERIFICATION_FAILED, "Signature verification failed.");
        }
      } catch (JSONException e) {
        result = new IabResult(IABHELPER_BAD_RESPONSE, "Failed to parse purchase data.");
      }
    } else if (resultCode == Activity.RESULT_OK) {
      result = new IabResult(responseCode, "Problem purchasing item.");
    } else if (resultCode == Activity.RESULT_CANCELED) {
      result = new IabResult(IABHELPER_USER_CANCELLED, "User canceled.");
    } else {
      result = new IabResult(IABHELPER_UNKNOWN_PURCHASE_RESPONSE, "Unknown purchase response.");
    }
    logDebug("Purchase result: " + result.getResponse() + " " + result.getMessage());
    listener.onIabPurchaseFinished(result, purchase);
    return true;
  }

  /**
   * Queries the owned purchases of both item types and, when querySkuDetails is set, the details
   * of the owned ids and of the given ids, on a worker thread.
   */
  public void queryInventoryAsync(final boolean querySkuDetails, final List<String> itemSkus,
      final List<String> subsSkus, final QueryInventoryFinishedListener listener)
      throws IabAsyncInProgressException {
    // The Handler is created on the calling thread but bound to the main looper, so the listener
    // runs on the main thread whichever thread made the call.
    final Handler handler = new Handler(Looper.getMainLooper());
    // The flag is set before the thread starts, so a second call made right after this one throws
    // at once.
    flagStartAsync("refresh inventory");
    new Thread(new Runnable() {
      public void run() {
        IabResult result = new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful.");
        Inventory inv = null;
        try {
          // On failure inv stays null, and the listener gets the exception's result with a null
          // inventory.
          inv = queryInventory(querySkuDetails, itemSkus, subsSkus);
        } catch (IabException ex) {
          result = ex.getResult();
        }
        // The operation ends on the worker before posting, so the listener on the main thread may
        // start the next operation.
        flagEndAsync();
        final IabResult resultF = result;
        final Inventory invF = inv;
        // After dispose the result is dropped and the listener is never called.
        if (!mDisposed) {
          handler.post(new Runnable() {
            public void run() {
              listener.onQueryInventoryFinished(resultF, invF);
            }
          });
        }
      }
    }).start();
  }

  /**
   * Consumes an owned item on a worker thread, so that it can be bought again.
   */
  public void consumeAsync(final Purchase purchase, final OnConsumeFinishedListener listener)
      throws IabAsyncInProgressException {
    final Handler handler = new Handler(Looper.getMainLooper());
    flagStartAsync("consume");
    new Thread(new Runnable() {
      public void run() {
        IabResult result;
        try {
          // Consumes by the purchase token; the store's response code goes to the listener
          // unchanged.
          int response = mService.consumePurchase(API_VERSION, mContext.getPackageName(), purchase.mToken);
          result = new IabResult(response, response == BILLING_RESPONSE_RESULT_OK
              ? "Successful consume of sku " + purchase.getSku()
              : "Error consuming sku " + purchase.getSku());
        } catch (RemoteException e) {
          result = new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while consuming.");
        }
        flagEndAsync();
        final IabResult resultF = result;
        if (!mDisposed) {
          handler.post(new Runnable() {
            public void run() {
              listener.onConsumeFinished(purchase, resultF);
            }
          });
        }
      }
    }).start();
  }

  /**
   * Owned purchases are read before details because querySkuDetails adds the owned ids to the ids
   * it asks about. RemoteException and JSONException become IabException with the helper's codes.
   */
  private Inventory queryInventory(boolean querySkuDetails, List<String> itemSkus,
      List<String> subsSkus) throws IabException {
    Inventory inv = new Inventory();
    try {
      queryPurchases(inv, ITEM_TYPE_INAPP);
      queryPurchases(inv, ITEM_TYPE_SUBS);
      if (querySkuDetails) {
        querySkuDetails(inv, ITEM_TYPE_INAPP, itemSkus);
        querySkuDetails(inv, ITEM_TYPE_SUBS, subsSkus);
      }
    } catch (RemoteException e) {
      throw new IabException(IABHELPER_REMOTE_EXCEPTION, "Remote exception while refreshing inventory.", e);
    } catch (JSONException e) {
      throw new IabException(IABHELPER_BAD_RESPONSE, "Error parsing JSON response while refreshing inventory.", e);
    }
    return inv;
  }

  /** Adds the owned purchases of one type whose signatures verify; the others are left out. */
  private void queryPurchases(Inventory inv, String itemType) throws RemoteException, JSONException, IabException {
    String continueToken = null;
    // The store returns owned items in pages; a reply may hold a continuation token, and the loop
    // stops when the token is null or empty.
    do {
      Bundle owned = mService.getPurchases(API_VERSION, mContext.getPackageName(), itemType, continueToken);
      int response = owned.getInt(RESPONSE_CODE);
      if (response != BILLING_RESPONSE_RESULT_OK) {
        throw new IabException(response, "Error refreshing inventory (querying owned items).");
      }
      ArrayList<String> purchaseDataList = owned.getStringArrayList(RESPONSE_INAPP_PURCHASE_DATA_LIST);
      ArrayList<String> signatureList = owned.getStringArrayList(RESPONSE_INAPP_SIGNATURE_LIST);
      // The data and signature lists are index-aligned: entry i of one is signed by entry i of the
      // other.
      for (int i = 0; i < purchaseDataList.size(); ++i) {
        if (verifyPurchase(purchaseDataList.get(i), signatureList.get(i))) {
          inv.addPurchase(new Purchase(itemType, purchaseDataList.get(i), signatureList.get(i)));
        } else {
          Log.w("IabHelper", "Purchase signature verification failed. Not adding item.");
        }
      }
      continueToken = owned.getString(INAPP_CONTINUATION_TOKEN);
    } while (!TextUtils.isEmpty(continueToken));
  }

  /** Adds the details of the owned ids of one type and of the given ids. */
  private void querySkuDetails(Inventory inv, String itemType, List<String> moreSkus)
      throws RemoteException, JSONException, IabException {
    // Example: owned ids [a] and given ids [a, b] give the query list [a, b], because duplicates
    // are skipped.
    ArrayList<String> skus = new ArrayList<String>(inv.getAllOwnedSkus(itemType));
    if (moreSkus != null) {
      for (String sku : moreSkus) {
        if (!skus.contains(sku)) {
          skus.add(sku);
        }
      }
    }
    // With no ids at all, the service is not called and the inventory gets no details of this
    // type.
    if (skus.isEmpty()) {
      return;
    }
    Bundle query = new Bundle();
    query.putStringArrayList(GET_SKU_DETAILS_ITEM_LIST, skus);
    Bundle skuDetails = mService.getSkuDetails(API_VERSION, mContext.getPackageName(), itemType, query);
    // A reply without the details list is an error carrying the reply's response code.
    if (!skuDetails.containsKey(RESPONSE_GET_SKU_DETAILS_LIST)) {
      throw new IabException(skuDetails.getInt(RESPONSE_CODE), "Error querying sku details.");
    }
    for (String json : skuDetails.getStringArrayList(RESPONSE_GET_SKU_DETAILS_LIST)) {
      inv.addSkuDetails(new SkuDetails(itemType, json));
    }
  }

  /** Checks the store's SHA1withRSA signature of the purchase data against the public key. */
  private boolean verifyPurchase(String signedData, String signature) {
    // A null or empty data or signature fails without touching the key.
    if (TextUtils.isEmpty(signedData) || TextUtils.isEmpty(signature)) {
      return false;
    }
    try {
      // The key is decoded from its Base64 X.509 form on every call.
      PublicKey key = KeyFactory.getInstance("RSA")
          .generatePublic(new X509EncodedKeySpec(Base64.decode(mSignatureBase64, Base64.DEFAULT)));
      Signature sig = Signature.getInstance("SHA1withRSA");
      sig.initVerify(key);
      sig.update(signedData.getBytes("UTF-8"));
      return sig.verify(Base64.decode(signature, Base64.DEFAULT));
    } catch (Exception e) {
      Log.e("IabHelper", "Signature verification failed: " + e);
      return false;
    }
  }

  private synchronized void flagStartAsync(String operation) throws IabAsyncInProgressException {
    // The check and the set happen in one synchronized method, so two threads cannot both start an
    // operation.
    if (mAsyncInProgress) {
      throw new IabAsyncInProgressException("Can't start async operation (" + operation
          + ") because another async operation (" + mAsyncOperation + ") is in progress.");
    }
    mAsyncOperation = operation;
    mAsyncInProgress = true;
    logDebug("Starting async operation: " + operation);
  }

  private synchronized void flagEndAsync() {
    logDebug("Ending async operation: " + mAsyncOperation);
    mAsyncOperation = "";
    mAsyncInProgress = false;
  }

  private void logDebug(String msg) {
    if (mDebugLog) {
      Log.d("IabHelper", msg);
    }
  }

  /** Thrown when an async operation is started while another one is in progress. */
  public static class IabAsyncInProgressException extends Exception {
    public IabAsyncInProgressException(String message) {
      super(message);
    }
  }

  /**
   * Called once after startSetup: synchronously when binding fails, otherwise from the service
   * connection callback, and not at all if dispose runs first.
   */
  public interface OnIabSetupFinishedListener {
    void onIabSetupFinished(IabResult result);
  }

  /**
   * On failure inv is null.
   */
  public interface QueryInventoryFinishedListener {
    void onQueryInventoryFinished(IabResult result, Inventory inv);
  }

  /**
   * info is non-null only on success, after signature verification.
   */
  public interface OnIabPurchaseFinishedListener {
    void onIabPurchaseFinished(IabResult result, Purchase info);
  }

  /**
   * Runs on the main thread, and is not called if the helper was disposed.
   */
  public interface OnConsumeFinishedListener {
    void onConsumeFinished(Purchase purchase, IabResult result);
  }
}
