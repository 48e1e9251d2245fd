package com.android.vending.billing;

/** Test code only: makes the store stand-in's user pay (null: the user cancels). */
public final class StorePayer {
    private StorePayer() {
    }

    public static void set(InAppBillingService.Payer payer) {
        InAppBillingService.payer = payer;
    }
}
