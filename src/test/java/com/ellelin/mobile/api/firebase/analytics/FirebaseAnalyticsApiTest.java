/*
 * Checks analytics logging through the static FirebaseAnalyticsApi and through
 * FirebaseAnalyticsSdk directly, reading events back from LoggedEvents.all() as name and Bundle
 * pairs; both refuse to log before init, and parameters come as a flat key, value array.
 */
package com.ellelin.mobile.api.firebase.analytics;

import android.os.Bundle;
import android.util.Pair;

import com.fenvavel.atlantis.GameStart;
import com.google.firebase.analytics.LoggedEvents;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

@RunWith(RobolectricTestRunner.class)
public class FirebaseAnalyticsApiTest {
    private static Bundle last(List<Pair<String, Bundle>> events) {
        return events.get(events.size() - 1).second;
    }

    @Test
    public void logEventAfterInitLogsPriceAsDouble() throws Exception {
        // Before init the static API throws NullPointerException.
        GameStart.start();
        try {
            FirebaseAnalyticsApi.logEvent("purchase", new String[0]);
            fail();
        } catch (NullPointerException expected) {
        }
        FirebaseAnalyticsApi.init();
        FirebaseAnalyticsApi.logEvent("purchase", new String[] {"price", "1.5", "item", "sword"});
        List<Pair<String, Bundle>> events = LoggedEvents.all();
        assertEquals("purchase", events.get(events.size() - 1).first);
        // "price" is stored as a Double, while "item" stays a String.
        assertEquals(1.5, last(events).get("price"));
        assertEquals("sword", last(events).get("item"));
    }

    @Test
    public void parametersAreParsedByKey() throws Exception {
        FirebaseAnalyticsSdk sdk = new FirebaseAnalyticsSdk(GameStart.start());
        try {
            sdk.logEvent("level_up", null);
            fail();
        } catch (IllegalStateException expected) {
        }
        sdk.init();
        // Fetched once and read after later calls, so the list reflects events logged after it was
        // taken.
        List<Pair<String, Bundle>> events = LoggedEvents.all();
        sdk.logEvent("level_up", null);
        assertTrue(last(events).isEmpty());
        sdk.logEvent("level_up", new String[] {"value", "-2", "level", "4"});
        // "value" is parsed to a double, "-2" to -2.0, but "level" stays the text "4".
        assertEquals(-2.0, last(events).get("value"));
        assertEquals("4", last(events).get("level"));
        int logged = events.size();
        // A non-numeric value and a key with no value both throw, and neither logs anything.
        for (String[] bad : new String[][] {{"value", "many"}, {"level"}}) {
            try {
                sdk.logEvent("level_up", bad);
                fail();
            } catch (RuntimeException expected) {
            }
        }
        assertEquals(logged, events.size());
    }
}
