/*
 * Checks the support SDK wrapper against the Support and Core classes, whose static fields are
 * read and reset by reflection: the setup values, the user, each screen shown with its properties,
 * tags and options, the counts, and the delegate. Two shadows replace the native methods that
 * would reach the engine, so every engine call lands in one shared list as "pointer event ..."
 * text. Engine-bound callbacks are checked only after waiting on the GL thread.
 */
package com.ellelin.mobile.helpshift;

import com.fenvavel.atlantis.MainActivity;
import com.helpshift.Core;
import com.helpshift.delegate.AuthenticationFailureReason;
import com.helpshift.support.Support;
import com.fenvavel.atlantis.GameStart;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowStatFs;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.util.ReflectionHelpers.getStaticField;
import static org.robolectric.util.ReflectionHelpers.setStaticField;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {HelpShiftSDKTest.Events.class, HelpShiftSDKTest.Counts.class})
public class HelpShiftSDKTest {
    // Shared by both shadows; static, so start clears it before each test.
    static final List<String> engine = new CopyOnWriteArrayList<>();
    private List<String> shown;
    private HelpShiftSDK sdk;

    // Replaces each native callback of the delegate with one that records the pointer and its
    // arguments.
    @Implements(NativeHelpShiftDelegate.class)
    public static class Events {
        @Implementation
        protected void NativesessionBegan(long ptr) {
            engine.add(ptr + " sessionBegan");
        }

        @Implementation
        protected void NativesessionEnded(long ptr) {
            engine.add(ptr + " sessionEnded");
        }

        @Implementation
        protected void NativenewConversationStarted(long ptr, String message) {
            engine.add(ptr + " started " + message);
        }

        @Implementation
        protected void NativeuserRepliedToConversation(long ptr, String message) {
            engine.add(ptr + " replied " + message);
        }

        @Implementation
        protected void NativeconversationEnded(long ptr) {
            engine.add(ptr + " conversationEnded");
        }

        @Implementation
        protected void NativedidReceiveNotificationCount(long ptr, int count) {
            engine.add(ptr + " notifications " + count);
        }

        @Implementation
        protected void NativeuserCompletedCustomerSatisfactionSurvey(long ptr, int rating, String feedback) {
            engine.add(ptr + " survey " + rating + " " + feedback);
        }
    }

    // Replaces the two count callbacks, so the answers to askCounts show up in the engine list.
    @Implements(HelpShiftSDK.class)
    public static class Counts {
        @Implementation
        protected void if_conversation_active_callback(long pointer, boolean isActive) {
            engine.add(pointer + " active " + isActive);
        }

        @Implementation
        protected void unread_messages_count_callback(long pointer, int count) {
            engine.add(pointer + " unread " + count);
        }
    }

    /** Starts the game, as the engine does before it makes its HelpShiftSDK. */
    @Before
    public void start() {
        ShadowStatFs.registerStats(RuntimeEnvironment.getApplication().getApplicationInfo().sourceDir,
            262144, 131072, 131072);
        Robolectric.buildActivity(MainActivity.class).setup();
        // shown holds one string per support screen opened; it and the delegate are static, so
        // both are reset before each test.
        shown = getStaticField(Support.class, "shown");
        shown.clear();
        setStaticField(Support.class, "delegate", null);
        engine.clear();
        sdk = new HelpShiftSDK();
    }

    private static void glSync() throws InterruptedException {
        GameStart.awaitGlThread();
    }

    // Both requests answer through the engine callbacks; waiting on the GL thread makes their
    // entries present, unread count first.
    private void askCounts(long pointer) throws InterruptedException {
        sdk.requestUnreadMessagesCount(pointer);
        sdk.checkIfConversationActive(pointer);
        glSync();
    }

    @Test
    public void setupUserScreensCountsAndEvents() throws Exception {
        sdk.setup("acme.helpshift.com", "acme_platform_1", "key1");
        // setup takes the domain, app id and key, while the check reads them back as key, domain
        // and app id.
        assertEquals("key1 acme.helpshift.com acme_platform_1", getStaticField(Core.class, "apiKey") + " "
            + getStaticField(Core.class, "domainName") + " " + getStaticField(Core.class, "appId"));
        sdk.setUserIdentifier("u1", "Ann", "ann@example.com");
        // The user prints as identifier, name and the email in angle brackets.
        assertEquals("u1 Ann <ann@example.com>", getStaticField(Core.class, "user").toString());
        sdk.showSupportActivity();
        assertEquals(Arrays.asList("conversation: {} tags [], search false, contact us null"), shown);

        // The first pair of answers uses the starting values, 0 unread and no active conversation;
        // after the static fields change, the second pair and the getters give 2 and true.
        askCounts(1);
        setStaticField(Support.class, "notificationCount", 2);
        setStaticField(Support.class, "conversationActive", true);
        askCounts(2);
        assertEquals(2, sdk.getNotificationCount());
        assertTrue(sdk.hasActiveConversation());

        // The delegate is handed to Support, which the test then fires directly; every event
        // carries pointer 9.
        sdk.setDelegate(new NativeHelpShiftDelegate(9));
        Support.Delegate desk = getStaticField(Support.class, "delegate");
        desk.sessionBegan();
        desk.newConversationStarted("hi");
        desk.userRepliedToConversation("more");
        desk.didReceiveNotification(3);
        // Authentication failure has no entry in the expected engine list.
        desk.authenticationFailed(null, AuthenticationFailureReason.REASON_INVALID_AUTH_TOKEN);
        desk.conversationEnded();
        desk.userCompletedCustomerSatisfactionSurvey(5, "good");
        desk.sessionEnded();
        glSync();
        assertEquals(Arrays.asList("1 unread 0", "1 active false", "2 unread 2", "2 active true",
            "9 sessionBegan", "9 started hi", "9 replied more", "9 notifications 3", "9 conversationEnded",
            "9 survey 5 good", "9 sessionEnded"), engine);
    }

    @Test
    public void setupWithAnEmptyCredentialRegistersNoDelegate() {
        // With an empty key, setup leaves no delegate registered with Support.
        sdk.setup("acme.helpshift.com", "acme_platform_1", "");
        assertNull(getStaticField(Support.class, "delegate"));
    }

    @Test
    public void eachScreenGetsTheCurrentPropertiesTagsAndOptions() {
        // The string value for "level" replaces the int one, and the date passes through as its
        // text.
        sdk.addUserIntProperty("level", 3);
        sdk.addUserStringProperty("level", "high");
        sdk.addUserBooleanProperty("payer", true);
        sdk.addUserDateProperty("since", "2020-01-02");
        sdk.setTags(new String[] {"vip", "eu"});
        // Tags accumulate: the second list is appended after the first, giving [vip, eu, vip], and
        // every later screen keeps them.
        sdk.setTags(new String[] {"vip"});
        sdk.showFAQ();
        // Clearing empties the properties for later screens but leaves the tags.
        sdk.clearProperties();
        sdk.setShowSearchOnNewConversation(true);
        // Only the last contact-us value before a screen counts: 4 shows as 1 on the next screen,
        // 1 as 2 and 0 as 0, while the first screen, before any call, shows null.
        sdk.setEnableContactUs(3);
        sdk.setEnableContactUs(4);
        sdk.showFAQSection("12");
        sdk.setEnableContactUs(1);
        sdk.showSingleFAQ("34");
        sdk.setEnableContactUs(0);
        sdk.showSingleFAQ("56");
        assertEquals(Arrays.asList(
            "FAQs: {level=high, payer=true, since=2020-01-02} tags [vip, eu, vip], search false, contact us null",
            "FAQ section 12: {} tags [vip, eu, vip], search true, contact us 1",
            "FAQ 34: {} tags [vip, eu, vip], search true, contact us 2",
            "FAQ 56: {} tags [vip, eu, vip], search true, contact us 0"), shown);
    }
}
