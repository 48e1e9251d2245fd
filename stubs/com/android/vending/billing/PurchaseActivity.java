/*
 * Stand-in for the store's payment sheet, started through the PendingIntent of getBuyIntent. It
 * ends at once with the store's outcome: cancelled by the user, unless test code made the user pay.
 */
package com.android.vending.billing;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class PurchaseActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent outcome = InAppBillingService.INSTANCE.pay(getIntent());
        setResult(outcome.getIntExtra("RESPONSE_CODE", 1) == 0 ? RESULT_OK : RESULT_CANCELED, outcome);
        finish();
    }
}
