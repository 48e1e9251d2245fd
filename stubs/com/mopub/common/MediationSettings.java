/*
 * Stand-in for the MoPub SDK's marker type of per-network mediation settings.
 */
package com.mopub.common;

public interface MediationSettings {
}
