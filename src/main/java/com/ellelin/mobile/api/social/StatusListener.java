/*
 * Notified of each sign-in state change with the account id and user info.
 */
package com.ellelin.mobile.api.social;

import java.util.Map;

public interface StatusListener {
    void onChanged(final boolean isSignedIn, final String id, final Map<String, String> userInfo);
}
