/*
 * Exercises AndroidBillingApi after MainActivity has started, against the store service classes on
 * the test classpath. StorePayer decides what the payment sheet does: with none set it cancels,
 * and with a Payer it pays and signs the purchase data with that Payer's key, which the API checks
 * against KEY. Each native listener's callbacks go through shadows that call got, which queues one
 * text line; next pumps the main looper until a line arrives, so tests read answers one at a time
 * and in order. runPaymentSheet plays Android's side of the purchase flow.
 */
package com.ellelin.mobile.api.billing;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.os.Looper;

import com.android.vending.billing.InAppBillingService;
import com.android.vending.billing.StorePayer;
import com.android.vending.billing.PurchaseActivity;
import com.fenvavel.atlantis.MainActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.fakes.RoboIntentSender;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowStatFs;

import java.lang.reflect.Field;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.Signature;
import java.util.Arrays;
import java.util.Base64;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Billing as the engine calls it, after MainActivity has started. The shadows record, in order,
 * what reached the engine's listeners, marking anything that arrived off the GL thread.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {BillingTest.Details.class, BillingTest.Payment.class, BillingTest.Restore.class,
        BillingTest.Subscriptions.class})
public class BillingTest {
    // Callbacks can come from the GL thread or others while the test thread waits; the blocking
    // queue lets next poll with a timeout.
    private static final LinkedBlockingQueue<String> engine = new LinkedBlockingQueue<>();
    // STORE's public key, X.509 encoded then Base64, becomes KEY, the store key every request
    // passes; OTHER signs purchases the API must reject.
    private static final KeyPair STORE = keyPair();
    private static final KeyPair OTHER = keyPair();
    private static final String KEY = Base64.getEncoder().encodeToString(STORE.getPublic().getEncoded());
    // The code the engine gets for generic failures here: a purchase signed with the wrong key, or
    // a request arriving while another is running.
    private static final int UNKNOWN = BillingErrorCode.UNKNOWN.ordinal();

    private Activity activity;

    @Before
    public void startApp() throws Exception {
        // Registers 262144 blocks, 131072 free and 131072 available, for the APK's directory
        // before MainActivity starts.
        ApplicationInfo ai = RuntimeEnvironment.getApplication().getPackageManager()
                .getApplicationInfo(RuntimeEnvironment.getApplication().getPackageName(), 0);
        ShadowStatFs.registerStats(ai.sourceDir, 262144, 131072, 131072);
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // A new process starts without the billing SDK and with an unpaid store.
        Field sdk = AndroidBillingApi.class.getDeclaredField("sdk");
        sdk.setAccessible(true);
        sdk.set(null, null);
        StorePayer.set(null);
        // Cleared last, so no answer from startup or an earlier test is read as this test's.
        engine.clear();
    }

    @Test
    public void engineGetsDetailsPaymentRestoreSubscriptionsAndPrice() throws Exception {
        // The unknown SKU sits between two known ones.
        AndroidBillingApi.details(KEY, new String[] {"crystals_small", "no_such_item", "premium_month"},
                new NativeInAppDetailsListener(1));
        // Each known product comes back as its SKU followed by its JSON, with the price in micros
        // (1990000 for 1.99); the unknown product shows up only as two trailing nulls, and "owned
        // 0" means no purchase strings came back.
        String details = next();
        assertTrue(details, details.startsWith("details [crystals_small, {")
                && details.contains("\"price_amount_micros\":1990000")
                && details.contains(", premium_month, {\"") && details.endsWith(", null, null] owned 0"));

        AndroidBillingApi.makePayment(KEY, "crystals_small", "payload", new NativeInAppPaymentListener(2));
        // No Payer is set, so the sheet cancels and the payment fails with USER_CANCELED's
        // ordinal.
        runPaymentSheet();
        assertEquals("payment failed " + BillingErrorCode.USER_CANCELED.ordinal(), next());

        // Restoring a product that is not owned still answers ok.
        AndroidBillingApi.restorePayment(KEY, "crystals_small", new NativeInAppRestoreListener(3));
        assertEquals("restore ok", next());
        AndroidBillingApi.getSubscriptions(KEY, new NativeSubscriptionsListener(4));
        assertEquals("subscriptions []", next());
        // 1990000 micros is 1.99 units, formatted in US dollars for the "en" locale.
        assertEquals("$1.99", AndroidBillingApi.formatPrice(1990000, "USD", "en"));
    }

    @Test
    public void detailsListenersMatchByPointerOnly() {
        // Equality and hash depend only on the pointer: two listeners for pointer 1 hash alike,
        // and neither null nor the string "1" equals one.
        NativeInAppDetailsListener one = new NativeInAppDetailsListener(1);
        assertEquals(one.hashCode(), new NativeInAppDetailsListener(1).hashCode());
        assertFalse(one.equals(null) || one.equals("1"));
    }

    @Test
    public void withoutTheStoreServiceRequestsAreAnsweredUnavailable() throws Exception {
        // Binding to the billing service action fails, and the details request gets
        // BILLING_UNAVAILABLE's ordinal.
        shadowOf(RuntimeEnvironment.getApplication())
                .declareActionUnbindable("com.android.vending.billing.InAppBillingService.BIND");
        AndroidBillingApi.details(KEY, new String[] {"crystals_small"}, new NativeInAppDetailsListener(1));
        assertEquals("details failed " + BillingErrorCode.BILLING_UNAVAILABLE.ordinal(), next());
    }

    @Test
    public void buyingAProductTheStoreDoesNotKnowIsAnsweredUnavailable() throws Exception {
        // The store does not know this SKU, so the answer comes without any payment sheet being
        // opened.
        AndroidBillingApi.makePayment(KEY, "no_such_item", "", new NativeInAppPaymentListener(2));
        assertEquals("payment failed " + BillingErrorCode.IN_APP_UNAVAILABLE.ordinal(), next());
    }

    @Test
    public void aPurchaseSignedWithAnotherKeyIsRejected() throws Exception {
        // The sheet will pay, but the purchase data is signed with the wrong key.
        StorePayer.set(signedWith(OTHER.getPrivate()));
        AndroidBillingApi.details(KEY, new String[] {"crystals_large"}, new NativeInAppDetailsListener(1));
        // This details answer is only taken off the queue.
        next();
        AndroidBillingApi.makePayment(KEY, "crystals_large", "", new NativeInAppPaymentListener(2));
        runPaymentSheet();
        // The signature does not verify against KEY, so the engine hears UNKNOWN and the details
        // afterwards count no owned purchase.
        assertEquals("payment failed " + UNKNOWN, next());
        AndroidBillingApi.details(KEY, new String[] {"crystals_large"}, new NativeInAppDetailsListener(1));
        assertTrue(next().endsWith("owned 0"));
    }

    @Test
    public void aPaidPurchaseIsOwnedUntilRestoreConsumesIt() throws Exception {
        // Signed with STORE's key, so the payment verifies and reports its SKU.
        StorePayer.set(signedWith(STORE.getPrivate()));
        AndroidBillingApi.details(KEY, new String[] {"crystals_small"}, new NativeInAppDetailsListener(1));
        next();
        AndroidBillingApi.makePayment(KEY, "crystals_small", "", new NativeInAppPaymentListener(2));
        runPaymentSheet();
        assertEquals("payment ok crystals_small", next());
        AndroidBillingApi.details(KEY, new String[] {"crystals_small"}, new NativeInAppDetailsListener(1));
        // One purchase is now owned, three purchase strings.
        assertTrue(next().endsWith("owned 1"));

        // Restore consumes the purchase, and details count none owned again.
        AndroidBillingApi.restorePayment(KEY, "crystals_small", new NativeInAppRestoreListener(3));
        assertEquals("restore ok", next());
        AndroidBillingApi.details(KEY, new String[] {"crystals_small"}, new NativeInAppDetailsListener(1));
        assertTrue(next().endsWith("owned 0"));
    }

    @Test
    public void requestsWhileAnotherRunsAreAnswered() throws Exception {
        // Both arrive before setup has finished; the second finds the first one's query running,
        // which the held store keeps from finishing.
        synchronized (StorePayer.store()) {
            AndroidBillingApi.details(KEY, new String[] {"crystals_small"}, new NativeInAppDetailsListener(1));
            AndroidBillingApi.details(KEY, new String[] {"crystals_small"}, new NativeInAppDetailsListener(2));
            // The first request's query cannot finish while the store's monitor is held, so the
            // second is answered at once with UNKNOWN.
            assertEquals("details failed " + UNKNOWN, next());
        }
        // With the monitor released, the first request finishes and its answer is read only now.
        assertTrue(next().startsWith("details [crystals_small, {"));

        // The purchase flow is in progress until the payment sheet's result comes back.
        AndroidBillingApi.makePayment(KEY, "crystals_small", "", new NativeInAppPaymentListener(2));
        // Sent while the purchase flow waits for the sheet, so it fails with UNKNOWN straight
        // away.
        AndroidBillingApi.restorePayment(KEY, "crystals_small", new NativeInAppRestoreListener(3));
        assertEquals("restore failed " + UNKNOWN, next());
        // Only now does the sheet run; with no Payer it cancels.
        runPaymentSheet();
        assertEquals("payment failed " + BillingErrorCode.USER_CANCELED.ordinal(), next());
    }

    /** Android's part: runs the payment sheet the helper started and hands its result back. */
    private void runPaymentSheet() {
        // The API starts the sheet through startIntentSenderForResult; the last such request holds
        // its sender and request code.
        ShadowActivity.IntentSenderRequest request = shadowOf(activity).getLastIntentSenderRequest();
        // Unwraps the RoboIntentSender to the intent saved in its PendingIntent.
        Intent intent = shadowOf(((RoboIntentSender) request.intentSender).getPendingIntent()).getSavedIntent();
        // Creating PurchaseActivity from that intent makes it set its result, which depends on
        // StorePayer.
        ShadowActivity sheet = shadowOf(Robolectric.buildActivity(PurchaseActivity.class, intent).create().get());
        // The result goes back under the original request code, as Android would deliver it.
        shadowOf(activity).callOnActivityResult(request.requestCode, sheet.getResultCode(), sheet.getResultIntent());
    }

    /** The next thing that reached the engine, running the main looper while waiting. */
    private static String next() throws InterruptedException {
        // Up to 1000 polls of 10 ms, about ten seconds; each round idles the main looper first so
        // callbacks posted there get to run.
        for (int i = 0; i < 1000; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            String event = engine.poll(10, TimeUnit.MILLISECONDS);
            if (event != null) {
                return event;
            }
        }
        throw new AssertionError("Nothing reached the engine");
    }

    // A line from a thread whose name does not start with "GLThread" gets a prefix, so an
    // exact-text assertion fails when a callback lands on the wrong thread.
    static void got(String event) {
        engine.add((Thread.currentThread().getName().startsWith("GLThread") ? "" : "off GL thread: ") + event);
    }

    // 1024-bit RSA, made once per class; checked exceptions turn into AssertionError so static
    // initialisers can call it.
    private static KeyPair keyPair() {
        try {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
            generator.initialize(1024);
            return generator.generateKeyPair();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** Test code alone makes the store's user pay; the purchase data is signed with this key. */
    private static InAppBillingService.Payer signedWith(final PrivateKey key) {
        return new InAppBillingService.Payer() {
            @Override
            public String sign(String purchaseData) {
                try {
                    // SHA1withRSA over the UTF-8 bytes of the purchase data, returned Base64
                    // encoded.
                    Signature signature = Signature.getInstance("SHA1withRSA");
                    signature.initSign(key);
                    signature.update(purchaseData.getBytes("UTF-8"));
                    return Base64.getEncoder().encodeToString(signature.sign());
                } catch (Exception e) {
                    throw new AssertionError(e);
                }
            }
        };
    }

    @Implements(NativeInAppDetailsListener.class)
    public static class Details {
        @Implementation
        protected static void NativeonSuccess(long pointer, String[] details, String[] purchases) {
            // Purchases come as three strings each, so 3 strings count as "owned 1".
            got("details " + Arrays.toString(details) + " owned " + purchases.length / 3);
        }

        @Implementation
        protected static void NativeonFailure(long pointer, String message, int code) {
            got("details failed " + code);
        }
    }

    @Implements(NativeInAppPaymentListener.class)
    public static class Payment {
        @Implementation
        protected static void NativeonSuccess(long pointer, String sku, String signature, String data) {
            got("payment ok " + sku);
        }

        @Implementation
        protected static void NativeonFailure(long pointer, String message, int code) {
            got("payment failed " + code);
        }
    }

    @Implements(NativeInAppRestoreListener.class)
    public static class Restore {
        @Implementation
        protected static void NativeonSuccess(long pointer) {
            got("restore ok");
        }

        @Implementation
        protected static void NativeonFailure(long pointer, String message, int code) {
            got("restore failed " + code);
        }
    }

    @Implements(NativeSubscriptionsListener.class)
    public static class Subscriptions {
        @Implementation
        protected static void native_onSubscriptionsSuccess(long pointer, String[] subscriptions) {
            // An empty array prints as "subscriptions []".
            got("subscriptions " + Arrays.toString(subscriptions));
        }

        @Implementation
        protected static void native_onSubscriptionsFailure(long pointer, String message, int code) {
            got("subscriptions failed " + code);
        }
    }
}
