/*
 * Stand-in for the MoPub mediation adapter's configuration class of Tapjoy; the app uses only its
 * name, as the key of the network's configuration.
 */
package com.mopub.mobileads;

public class TapjoyAdapterConfiguration {
}
