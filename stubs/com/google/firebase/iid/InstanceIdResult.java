/*
 * Stand-in for Firebase Instance ID's InstanceIdResult: the registration token.
 * Only the members the app calls.
 */
package com.google.firebase.iid;

public interface InstanceIdResult {
    String getToken();
}
