/*
 * Stand-in for Helpshift's Support. There is no support desk behind it: each FAQ or conversation
 * screen asked for is kept in shown with its config, the delegate is kept to receive the desk's
 * events, and no conversation is active and nothing is unread until a test says so.
 */
package com.helpshift.support;

import android.app.Activity;

import com.helpshift.HelpshiftUser;
import com.helpshift.delegate.AuthenticationFailureReason;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public final class Support {
    public interface Delegate {
        void sessionBegan();

        void sessionEnded();

        void newConversationStarted(String newConversationMessage);

        void conversationEnded();

        void userRepliedToConversation(String newMessage);

        void userCompletedCustomerSatisfactionSurvey(int rating, String feedback);

        void displayAttachmentFile(File attachmentFile);

        void didReceiveNotification(int newMessagesCount);

        void authenticationFailed(HelpshiftUser user, AuthenticationFailureReason reason);
    }

    private static final List<String> shown = new ArrayList<>();
    private static Delegate delegate;
    private static boolean conversationActive;
    private static int notificationCount;

    private Support() {
    }

    public static void setDelegate(Delegate delegate) {
        Support.delegate = delegate;
    }

    public static boolean isConversationActive() {
        return conversationActive;
    }

    public static int getNotificationCount() {
        return notificationCount;
    }

    public static void showFAQs(Activity activity, ApiConfig config) {
        show("FAQs", config);
    }

    public static void showFAQSection(Activity activity, String sectionPublishId, ApiConfig config) {
        show("FAQ section " + sectionPublishId, config);
    }

    public static void showSingleFAQ(Activity activity, String questionPublishId, ApiConfig config) {
        show("FAQ " + questionPublishId, config);
    }

    public static void showConversation(Activity activity, ApiConfig config) {
        show("conversation", config);
    }

    private static synchronized void show(String screen, ApiConfig config) {
        shown.add(screen + ": " + config);
    }
}
