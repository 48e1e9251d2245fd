/*
 * Stand-in for the MoPub mediation adapter's rewarded video of Vungle; only its mediation settings
 * and their builder, which the app uses to build the settings passed with each load.
 */
package com.mopub.mobileads;

import com.mopub.common.MediationSettings;

public class VungleRewardedVideo {
    public static final class VungleMediationSettings implements MediationSettings {
        private VungleMediationSettings() {
        }

        public static final class Builder {
            public VungleMediationSettings build() {
                return new VungleMediationSettings();
            }
        }
    }
}
