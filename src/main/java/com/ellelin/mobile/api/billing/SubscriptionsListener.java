/*
 * Callback contract that reports either a failure with a message and a code, or a map of
 * subscriptions.
 */
package com.ellelin.mobile.api.billing;

import java.util.Map;

public interface SubscriptionsListener {
    void onFailure(String error, int code);

    void onSuccess(Map<String, String> subscriptions);
}
