package com.ellelin.mobile.api.notifications;

/**
 * Answer to a remote notifications registration: the push token, or a failure.
 */
public interface RemoteRegistrationListener {

	void onFail();

	void onSuccess(String tokenId);
}
