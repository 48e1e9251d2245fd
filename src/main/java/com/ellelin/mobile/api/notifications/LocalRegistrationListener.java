package com.ellelin.mobile.api.notifications;

/**
 * Answer to a local notifications registration.
 */
public interface LocalRegistrationListener {

	void onFail();

	void onSuccess();
}
