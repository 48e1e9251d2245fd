package com.ellelin.mobile.api;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import com.ellelin.mobile.android.AndroidModules;
import com.ellelin.mobile.android.BaseActivity;

import java.util.Arrays;

/**
 * Static front for one shared FacebookSDK. Call init first: every method except the two setters
 * dereferences sdk directly.
 */
public final class AndroidFacebookApi {
	private static FacebookSDK sdk;
	private static AndroidFacebookApi instance;
	private AndroidFacebookApi() { }

	/**
	 * Adds profile listener.
	 * 
	 * @param listener
	 *            Listener.
	 */
	public static void addListener(final ProfileListener listener) {
		sdk.addListener(listener);
	}


	/**
	 * Check can we open facebook page via facebook app or browser
	 * 
	 * @param scheme
	 *            name of uri scheme, conventionally 'http' or 'https'
	 * @param facebookUrl
	 *            facebook page url
	 */
	public static boolean canVisitFacebook(final String scheme, final String facebookUrl) {
        final Intent intent = new Intent(Intent.ACTION_VIEW);
        // Both checks share one intent. If the app check succeeds, the browser check is skipped.
        // Otherwise the browser check overwrites the intent's data.
        return canVisitFacebookThroughApp(intent, facebookUrl) || canVisitFacebookThroughBrowser(intent, scheme, facebookUrl);
	}

    private static boolean canVisitFacebookThroughApp(final Intent intent, final String facebookUrl) {
        final String facebookPage = facebookUrl.replace("www.facebook.com/", "");
        intent.setData(Uri.parse("fb://page/" + facebookPage));
        // With flags 0, resolveActivity returns null when no installed activity handles the
        // intent.
        ResolveInfo res = context().getPackageManager().resolveActivity(intent, 0);
        return (res != null);
    }

    private static boolean canVisitFacebookThroughBrowser(final Intent intent, final String scheme, final String facebookUrl) {
        String facebookFullUrl = scheme + "://" + facebookUrl;
        intent.setData(Uri.parse(facebookFullUrl));
        ResolveInfo res = context().getPackageManager().resolveActivity(intent, 0);
        return (res != null);
    }

    private static Context context() {
        // The context provider must hand back a BaseActivity, or this cast throws
        // ClassCastException.
        return (BaseActivity) AndroidModules.ContextProvider.getContext();
    }

    /**
	 * Access token of the user.
	 * 
	 * @return Access token.
	 */
	public static String getAccessToken() {
		return sdk.getAccessToken();
	}

	/**
	 * First name of the user.
	 * 
	 * @return First name.
	 */
	public static String getFirstName() {
		return sdk.getFirstName();
	}

	/**
	 * Identifier of the user.
	 * 
	 * @return Identifier.
	 */
	public static String getId() {
		return sdk.getId();
	}
	

	/**
	 * Last name of the user.
	 * 
	 * @return Last name.
	 */
	public static String getLastName() {
		return sdk.getLastName();
	}

	/**
	 * Profile picture as a <code>byte</code> array in PNG format.
	 * 
	 * @return Array of the <code>byte</code> data.
	 */
	public static byte[] getProfilePicture() {
		return sdk.getProfilePicture();
	}

	/**
	 * Initializes SDK.
	 * 
	 * @param appID
	 *			application identifier, passed on to the statistics logger
	 */
	public static void init(final String appID) {
		// Later calls do nothing, so an appID passed after the first call is ignored.
		if (instance == null) { 
			instance = new AndroidFacebookApi();
			sdk = new FacebookSDK(Arrays.asList("public_profile"));
			// onCreate is called here directly. It registers the login callback and reports the
			// current profile, and both must happen before login or onActivityResult are used.
			sdk.onCreate();
			sdk.initStatisticsLogger(appID);
		}
	}

	/**
	 * Checks if the user is logged-in.
	 * 
	 * @return <code>true</code> if the user is logged-in.
	 */
	public static boolean isLoggedIn() {
		return sdk.isLoggedIn();
	}

	/**
	 * Logins.
	 * 
	 * @param listener
	 *            Listener.
	 */
	public static void login(final LoginListener listener) {
		sdk.login(listener);
	}

	/**
	 * Logouts.
	 */
	public static void logout() {
		sdk.logout();
	}

	/**
	 * Removes profile listener.
	 * 
	 * @param listener
	 *            Listener.
	 */
	public static void removeListener(final ProfileListener listener) {
		sdk.removeListener(listener);
	}

    /**
     * Enables or disables collection of the Advertiser ID by the Facebook SDK.
     * Does nothing before the SDK is initialized.
     *
     * @param advertiserIDCollectionEnabled
     *          The new setting to determine whether the SDK can collect the Advertiser ID.
     */
    public static void setAdvertiserIDCollectionEnabled(final boolean advertiserIDCollectionEnabled) {
        if (sdk != null) {
            sdk.setAdvertiserIDCollectionEnabled(advertiserIDCollectionEnabled);
        }
    }

    /**
     * Turns automatic logging of app events on or off.
     * Does nothing before the SDK is initialized.
     */
    public static void setAutoLogAppEventsEnabled(final boolean autoLogAppEventsEnabled) {
        if (sdk != null) {
            sdk.setAutoLogAppEventsEnabled(autoLogAppEventsEnabled);
        }
    }

    /**
     * Open page in facebook app or browser
     *
     * @param scheme
     *            name of uri scheme, conventionally 'http' or 'https'
     * @param facebookUrl
     *            facebook fan page url
     */
    public static void visitFacebook(final String scheme, final String facebookUrl) {
        final Intent intent = new Intent(Intent.ACTION_VIEW);
        // The app URI is tried first, so the app is preferred over the browser. The intent started
        // carries whichever URI resolved. If neither resolves, nothing is started.
        if (canVisitFacebookThroughApp(intent, facebookUrl) ||
                canVisitFacebookThroughBrowser(intent, scheme, facebookUrl)) {
            // context() is an Activity, so starting an activity from it needs no new-task flag.
            context().startActivity(intent);
        }
    }
}
