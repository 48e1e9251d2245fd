/*
 * Stand-in for the AppsFlyer ad revenue SDK's network types: the one the app adds.
 */
package com.appsflyer.adrevenue.adnetworks;

public enum AppsFlyerAdRevenueWrapperType {
    MOPUB
}
