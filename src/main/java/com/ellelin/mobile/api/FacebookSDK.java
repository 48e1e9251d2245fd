/*
 * Bridges the Facebook SDK to the host activity and caches the signed-in user's profile. The
 * constructor registers this object for the activity's lifecycle callbacks and starts the SDK.
 * onCreate must run next: it installs the callback manager, the login callback and the profile
 * tracker, then reports the current profile. Profile changes fill the cached id, names and token,
 * notify profile listeners on the rendering thread, and start a picture download that fills the
 * picture bytes later. Login results come through onActivityResult into onSuccess, onCancel or
 * onError, which each notify the pending login listener once. initStatisticsLogger must run before
 * statisticsEmmit.
 */
package com.ellelin.mobile.api;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.Profile;
import com.facebook.ProfileTracker;
import com.facebook.appevents.AppEventsLogger;
import com.facebook.internal.ImageDownloader;
import com.facebook.internal.ImageRequest;
import com.facebook.internal.ImageResponse;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.ellelin.mobile.AndroidLog;
import com.ellelin.mobile.android.ActivityLifecycleListener;
import com.ellelin.mobile.android.AndroidModules;
import com.ellelin.mobile.android.BaseActivity;
import com.ellelin.mobile.android.Log;
import com.ellelin.mobile.android.NativeApp;
import com.ellelin.mobile.utils.RenderingThreadRunner;

import java.io.ByteArrayOutputStream;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Currency;
import java.util.List;

public class FacebookSDK implements ActivityLifecycleListener, FacebookCallback<LoginResult> {
    private final Log log = AndroidLog.forClass(FacebookSDK.class);
    private String                        accessToken;
    private String                        id;
    private String                        firstName;
    private String                        lastName;
    private byte[]                        picture;
    private ProfileTracker                profileTracker;
    private CallbackManager               callbackManager;
    /**
     * Holds the listener of the one login still waiting for a result, or null. It is written by
     * login and logout and by runnables on the rendering thread, and read in the SDK callbacks.
     */
    private volatile LoginListener        loginListener;
    private final BaseActivity            context;
    private final List<String>            permissions;
    /**
     * A plain list that is changed by add and remove and walked in profileChanged on the rendering
     * thread.
     */
    private final List<ProfileListener>   profileListeners = new ArrayList<>();
    /**
     * Width and height in pixels requested for the profile picture.
     */
    private static final int              PICTURE_SIZE     = 100;
    private AppEventsLogger               statisticsLogger;

    /**
     * The context must be a BaseActivity, because of the cast, and this object stays registered on
     * it as a lifecycle listener.
     */
    public FacebookSDK(final List<String> permissions) {
        this.context = (BaseActivity) AndroidModules.ContextProvider.getContext();
        this.permissions = permissions;
        this.context.addListener(this);
        FacebookSdk.setAutoInitEnabled(true);
        FacebookSdk.fullyInitialize();
    } 
    /**
     * A non-null profile refreshes the cached fields and starts a picture download; a null profile
     * clears every cached field, including the picture and the token.
     */
    private void onProfileChanged(final Profile profile, final boolean allowCachedRedirects) {
        log.debug("Profile changed.");
        
        if (profile != null) {
            final Uri url = profile.getProfilePictureUri(PICTURE_SIZE, PICTURE_SIZE);
            log.debug("User pic uri: {}", url);
            
            final ImageRequest.Builder builder = 
                new ImageRequest.Builder(context, url);
            final ImageRequest.Callback callback = new ImageRequest.Callback() {
                @Override
                public void onCompleted(ImageResponse response) {
                    log.debug("Profile picture downloaded");
                    final Bitmap bitmap = response.getBitmap();
                    // A failed download leaves no bitmap, so the picture is set to null rather
                    // than keeping an older image.
                    if (bitmap != null) {
                        final ByteArrayOutputStream stream = new ByteArrayOutputStream();
                        bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
                        picture = stream.toByteArray();
                        log.debug("Got picture bitmap of {} bytes (png)", picture.length);
                    } else {
                        picture = null;
                    }
                }
            };
            final ImageRequest request = builder
                .setAllowCachedRedirects(allowCachedRedirects)
                .setCallerTag(this)
                .setCallback(callback)
                .build();
            ImageDownloader.downloadAsync(request);
            // Listeners are told about the change before the download finishes, so
            // getProfilePicture may still return null or the previous picture at that moment, and
            // finishing the download sends no further notice.
            updateUserProfile(profile);
        }
        else {
            log.debug("Profile is null.");
            clearProfile();
        }
    }
    
    private void profileChanged() {
        final RenderingThreadRunner runner = new RenderingThreadRunner();
        runner.run(new Runnable() { 
            @Override
            public void run() {
                // Runs later on the rendering thread and reads the list size on each pass, so it
                // sees the listeners registered at run time, not at scheduling time.
                for (int i = 0; i < profileListeners.size(); ++i) {
                    profileListeners.get(i).onChanged();
                }
            }
        });
    }
    
    private void updateUserProfile(final Profile profile) {
        final AccessToken token = AccessToken.getCurrentAccessToken();
        id = profile.getId();
        firstName = profile.getFirstName();
        lastName = profile.getLastName();
        // When there is no current token, the previous accessToken value is kept.
        if (token != null)
            accessToken = token.getToken();
        log.info("User profile[id={}, firstName={}, lastName={}",
            id, firstName, lastName);
        profileChanged();
    }
    public void addListener(final ProfileListener listener) {
        profileListeners.add(listener);
    }
    public void clearProfile() {
        log.debug("Clearing user profile.");
        id = null;
        firstName = null;
        lastName = null;
        accessToken = null;
        picture = null;
        profileChanged();
    }
    public String getAccessToken() {
        return accessToken;
    }
    public String getFirstName() {
        return firstName;
    }
    public String getId() {
        return id;
    }
    public String getLastName() {
        return lastName;
    }
    public byte[] getProfilePicture() {
        return picture;
    }
    public void initStatisticsLogger(final String appId) {
        statisticsLogger = AppEventsLogger.newLogger(context, appId);
    }
    public boolean isLoggedIn() {
        final AccessToken token = AccessToken.getCurrentAccessToken();
        // A token whose permission set is empty counts as logged out.
        return token != null && !token.getPermissions().isEmpty();
    }
    public void login(final LoginListener listener) {
        if (!isLoggedIn()) {
            log.info("Not logged in. Will do login.");
            // A login that is still pending is failed first, so each listener gets exactly one
            // result before it is replaced.
            if (loginListener != null) {
                loginListener.onFail();
            }
            loginListener = listener;
            LoginManager.getInstance().logInWithReadPermissions(
                context, permissions);
        }
        else {
            log.info("Already logged in. Do nothing");
        }
    }
    /**
     * Fails any pending login and drops its listener even when no one is logged in; the SDK logout
     * runs only for a logged-in user.
     */
    public void logout() {
        if (loginListener != null) {
            loginListener.onFail();
        }
        loginListener = null;
        if (isLoggedIn()) {
            LoginManager.getInstance().logOut();
        }
    }
    @Override
    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        // callbackManager is created only in onCreate, so onCreate must have run before any
        // activity result arrives.
        return callbackManager.onActivityResult(requestCode, resultCode, data);
    }
    @Override
    public void onCancel() {
        // Cancel and error both report onFail on the rendering thread and clear the pending
        // listener, unless a new login has replaced it by then.
        final LoginListener listener = loginListener;
        final RenderingThreadRunner runner = new RenderingThreadRunner();
        runner.run(new Runnable() {
            @Override
            public void run() {
                if (loginListener != listener) {
                    return;
                }
                if (loginListener != null) {
                    loginListener.onFail();
                }
                loginListener = null;
            }
        });
    }
    @Override
    public void onCreate() {
        try {
            // The SDK is set up here only when it is not yet initialized, so an earlier setup is
            // left as it is.
            if(!FacebookSdk.isInitialized()) {
                FacebookSdk.setApplicationId("YOUR_FACEBOOK_APP_ID");
                FacebookSdk.sdkInitialize(context);
            }
            
            callbackManager = CallbackManager.Factory.create();
            LoginManager.getInstance().registerCallback(callbackManager, this);
            profileTracker = new ProfileTracker() {
                @Override
                protected void onCurrentProfileChanged(Profile oldProfile, Profile currentProfile) {
                    onProfileChanged(currentProfile, false);
                }
            };
            
            // Report the current profile right away instead of waiting for the tracker
            log.info("onCreate", "Sending profile changed manualy. Current profile: {}", 
                Profile.getCurrentProfile());
            // For example, a user who is already signed in at start gets their fields and picture
            // filled right away, with no wait for the tracker to fire.
            onProfileChanged(Profile.getCurrentProfile(), false);
            
            if (isLoggedIn()) {
                AccessToken.refreshCurrentAccessTokenAsync();
            }
        }
        catch (Exception e) {
            // Any setup failure is only reported to the server log, which leaves the remaining
            // steps undone.
            NativeApp.serverLogWarning(e.getMessage(), Arrays.toString(e.getStackTrace()));
        }
    }
    @Override
    public void onDestroy() {
        // The tracker exists only when onCreate got that far.
        if (profileTracker != null)
            profileTracker.stopTracking();
    }
    @Override
    public void onError(final FacebookException error) {
        final LoginListener listener = loginListener;
        final RenderingThreadRunner runner = new RenderingThreadRunner();
        runner.run(new Runnable() {
            @Override
            public void run() {
                if (loginListener != listener) {
                    return;
                }
                if (loginListener != null) {
                    loginListener.onFail();
                }
                loginListener = null;
            }
        });
    }
    @Override
    public void onPause() {
    }
    @Override
    public void onResume() {
    }
    public void removeListener(final ProfileListener listener) {
        profileListeners.remove(listener);
    }
    public void setAdvertiserIDCollectionEnabled(final boolean advertiserIDCollectionEnabled) {
        FacebookSdk.setAdvertiserIDCollectionEnabled(advertiserIDCollectionEnabled);	
    }
    public void setAutoLogAppEventsEnabled(boolean autoLogAppEventsEnabled) {
    	FacebookSdk.setAutoLogAppEventsEnabled(autoLogAppEventsEnabled);
    }
    // parameters hold alternating keys and values
    public void statisticsEmmit(final String eventName, final String[] parameters) {
        // Nothing is logged while automatic app event logging is off.
        boolean autoLogAppEventsEnabled = FacebookSdk.getAutoLogAppEventsEnabled();
	    if (autoLogAppEventsEnabled) {
            Bundle params = new Bundle();
            // parameters must have an even length; an odd length makes the read of parameters[i+1]
            // go past the end.
            for (int i = 0; i< parameters.length; i+=2) {
                params.putString(parameters[i], parameters[i+1]);
            }
            // Any event name ending in "transaction" is logged as a purchase and uses only the
            // "price" and "currency" values. For example, {"price","4.99","currency","USD"} logs
            // 4.99 USD. A missing price or currency, or an unknown currency code, throws.
            if (eventName.endsWith("transaction")) {	
                String priceStr = params.getString("price");
                String currencyStr = params.getString("currency");

                statisticsLogger.logPurchase(
                    BigDecimal.valueOf(Double.valueOf(priceStr)),
                    Currency.getInstance(currencyStr)
                );
            }
            else {
                statisticsLogger.logEvent(eventName, params);				
            }
        }
    }
    @Override
    public void onStart() { }
    @Override
    public void onStop() { }
    

    @Override
    public void onSuccess(final LoginResult result) {
        // Takes the listener as it is now, so that a login started before the runnable runs is not
        // answered with this result. For example, if login A's success is queued and login B then
        // sets a new listener, the check below finds a different listener and returns without
        // calling either one.
        final LoginListener listener = loginListener;
        final RenderingThreadRunner runner = new RenderingThreadRunner();
        runner.run(new Runnable() {
            @Override
            public void run() {
                if (loginListener != listener) {
                    return;
                }
                if (loginListener != null) {
                    loginListener.onSuccess();
                }
                loginListener = null;
            }
        });
    }
}
