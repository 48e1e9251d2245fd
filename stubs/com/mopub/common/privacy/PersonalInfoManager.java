/*
 * Stand-in for the MoPub SDK's GDPR consent manager. GDPR applies when the device's mobile network
 * is in the EEA, the UK or Switzerland (the real SDK asks its server, which locates the device);
 * the consent starts unknown and is kept as granted or revoked. Only the members the app calls.
 */
package com.mopub.common.privacy;

import android.content.Context;
import android.telephony.TelephonyManager;

import java.util.Locale;

public final class PersonalInfoManager {
    private static final String GDPR_COUNTRIES = " at be bg hr cy cz dk ee fi fr de gr hu ie it lv lt"
            + " lu mt nl pl pt ro sk si es se is li no gb ch ";

    private final boolean gdprApplies;
    private Boolean consent;

    public PersonalInfoManager(Context context) {
        TelephonyManager telephony = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        String country = telephony == null ? null : telephony.getNetworkCountryIso();
        gdprApplies = country != null && !country.isEmpty()
                && GDPR_COUNTRIES.contains(" " + country.toLowerCase(Locale.US) + " ");
    }

    public boolean shouldShowConsentDialog() {
        return gdprApplies && consent == null;
    }

    public void grantConsent() {
        consent = Boolean.TRUE;
    }

    public void revokeConsent() {
        consent = Boolean.FALSE;
    }
}
