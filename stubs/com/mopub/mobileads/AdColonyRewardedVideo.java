/*
 * Stand-in for the MoPub mediation adapter's rewarded video of AdColony; only its global
 * mediation settings, which the app passes with each load.
 */
package com.mopub.mobileads;

import com.mopub.common.MediationSettings;

public class AdColonyRewardedVideo {
    public static final class AdColonyGlobalMediationSettings implements MediationSettings {
    }
}
