/*
 * Stand-in for the store's in-app billing service interface (version 3), which the store app
 * serves through a bound service. Only the calls the billing helper makes.
 */
package com.android.vending.billing;

import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;

public interface IInAppBillingService {
    int isBillingSupported(int apiVersion, String packageName, String type) throws RemoteException;

    /** skusBundle holds the ids under ITEM_ID_LIST; the answer their details under DETAILS_LIST. */
    Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle)
            throws RemoteException;

    /** The answer holds the PendingIntent of the payment sheet under BUY_INTENT. */
    Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type,
                        String developerPayload) throws RemoteException;

    Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken)
            throws RemoteException;

    int consumePurchase(int apiVersion, String packageName, String purchaseToken)
            throws RemoteException;

    final class Stub {
        private Stub() {
        }

        /**
         * There is no store process here: whatever binder the binding hands over, the store
         * stand-in itself answers.
         */
        public static IInAppBillingService asInterface(IBinder binder) {
            return InAppBillingService.INSTANCE;
        }
    }
}
