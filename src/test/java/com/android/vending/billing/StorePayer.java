package com.android.vending.billing;

/** Test code only: makes the store stand-in's user pay (null: the user cancels). */
public final class StorePayer {
    private StorePayer() {
    }

    public static void set(InAppBillingService.Payer payer) {
        InAppBillingService.payer = payer;
    }

    /** The store itself: while a test holds its lock, a running inventory query can't finish. */
    public static Object store() {
        return InAppBillingService.INSTANCE;
    }
}
