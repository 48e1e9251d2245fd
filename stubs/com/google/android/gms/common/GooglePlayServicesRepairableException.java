/*
 * Stand-in for Google Play services' GooglePlayServicesRepairableException: Play services need a
 * user action. The stand-in services never throw it, as Play services are present.
 */
package com.google.android.gms.common;

public final class GooglePlayServicesRepairableException extends Exception {
}
