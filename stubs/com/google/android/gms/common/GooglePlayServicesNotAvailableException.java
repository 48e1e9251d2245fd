/*
 * Stand-in for Google Play services' GooglePlayServicesNotAvailableException: Play services are
 * missing. The stand-in services never throw it, as Play services are present.
 */
package com.google.android.gms.common;

public final class GooglePlayServicesNotAvailableException extends Exception {
}
