/*
 * Receives the outcome of one sign-in request: failure, interaction needed, or success with user
 * info.
 */
package com.ellelin.mobile.api.social;

import java.util.Map;

public interface SignInListener {
    void onFail();
    void onInteractionRequired();
    void onSuccess(final Map<String, String> info);
}
