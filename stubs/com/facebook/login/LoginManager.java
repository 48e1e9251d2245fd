/*
 * Stand-in for the Facebook SDK's LoginManager: a login opens the login dialog (FacebookActivity)
 * for a result, and the result, back through the caller's CallbackManager, sets the current token
 * and profile and reaches the registered callback. Log out clears both.
 */
package com.facebook.login;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookActivity;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.Profile;
import com.facebook.internal.CallbackManagerImpl;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;

public class LoginManager {
    /** The SDK's login request code (0xface). */
    private static final int REQUEST_CODE = 0xface;
    private static LoginManager instance;

    public static synchronized LoginManager getInstance() {
        if (instance == null) {
            instance = new LoginManager();
        }
        return instance;
    }

    /**
     * A CallbackManager not made by its Factory fails this cast with ClassCastException, where the
     * SDK throws FacebookException instead.
     */
    public void registerCallback(CallbackManager callbackManager,
                                 final FacebookCallback<LoginResult> callback) {
        ((CallbackManagerImpl) callbackManager).registerCallback(REQUEST_CODE,
            new CallbackManagerImpl.Callback() {
                @Override
                public boolean onActivityResult(int resultCode, Intent data) {
                    onLoginResult(resultCode, data, callback);
                    return true;
                }
            });
    }

    /**
     * The permissions are not checked here, while the SDK throws FacebookException when a publish
     * or manage permission is passed to a read login.
     */
    public void logInWithReadPermissions(Activity activity, Collection<String> permissions) {
        activity.startActivityForResult(new Intent(activity, FacebookActivity.class)
            .putStringArrayListExtra("permissions", new ArrayList<>(permissions)), REQUEST_CODE);
    }

    public void logOut() {
        AccessToken.setCurrentAccessToken(null);
        Profile.setCurrentProfile(null);
    }

    private void onLoginResult(int resultCode, Intent data, FacebookCallback<LoginResult> callback) {
        String[] account = data != null ? data.getStringArrayExtra("account") : null;
        if (resultCode == Activity.RESULT_CANCELED) {
            callback.onCancel();
        } else if (resultCode != Activity.RESULT_OK || account == null) {
            callback.onError(new FacebookException("Unexpected call to LoginManager.onActivityResult"));
        } else {
            AccessToken token = new AccessToken(account[0],
                new HashSet<>(data.getStringArrayListExtra("permissions")));
            AccessToken.setCurrentAccessToken(token);
            Profile.setCurrentProfile(new Profile(account[1], account[2], account[3],
                Uri.parse(account[4])));
            callback.onSuccess(new LoginResult(token));
        }
    }
}
