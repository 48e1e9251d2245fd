/*
 * Stand-in for Firebase Instance ID's result type (obfuscated as a_2): the registration token.
 * Only the members the app calls.
 */
package com.google.firebase.iid;

public interface a_2 {
    String getToken();
}
