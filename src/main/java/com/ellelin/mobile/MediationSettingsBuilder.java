/*
 * Gathers rewarded-video mediation settings in call order and turns them into the array form build
 * returns. Each call appends a new object, so repeats add duplicates; adColony then tapJoy gives a
 * two-element array in that order, and no calls give an empty array.
 */
package com.ellelin.mobile;

import com.mopub.common.MediationSettings;
import com.mopub.mobileads.AdColonyRewardedVideo;
import com.mopub.mobileads.TapjoyRewardedVideo;
import com.mopub.mobileads.VungleRewardedVideo;

import java.util.ArrayList;
import java.util.List;

public final class MediationSettingsBuilder {

    List<MediationSettings> settings = new ArrayList<>();

    public MediationSettingsBuilder adColony() {
        settings.add(new AdColonyRewardedVideo.AdColonyGlobalMediationSettings());
        return this;
    }

    public MediationSettingsBuilder vungle() {
        settings.add(new VungleRewardedVideo.VungleMediationSettings.Builder().build());
        return this;
    }

    public MediationSettingsBuilder tapJoy() {
        settings.add(new TapjoyRewardedVideo.TapjoyMediationSettings());
        return this;
    }

    public MediationSettings[] build() {
        MediationSettings[] array = new MediationSettings[settings.size()];
        for (int i = 0; i < settings.size(); i++) {
            array[i] = settings.get(i);
        }
        return array;
    }
}
