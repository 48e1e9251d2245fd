package com.ellelin.mobile.helpshift;

/**
 * The Helpshift events HelpShiftSDK forwards to the delegate given to setDelegate.
 */
public interface HelpShiftDelegate {
    void conversationEnded();

    void didReceiveNotification(int newMessagesCount);

    void newConversationStarted(String newConversationMessage);

    void sessionBegan();

    void sessionEnded();

    void userCompletedCustomerSatisfactionSurvey(int rating, String feedback);

    void userRepliedToConversation(String newMessage);
}
