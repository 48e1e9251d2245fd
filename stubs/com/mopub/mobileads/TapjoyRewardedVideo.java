/*
 * Stand-in for the MoPub mediation adapter's rewarded video of Tapjoy; only its mediation
 * settings, which the app passes with each load.
 */
package com.mopub.mobileads;

import com.mopub.common.MediationSettings;

public class TapjoyRewardedVideo {
    public static final class TapjoyMediationSettings implements MediationSettings {
    }
}
