/*
 * Manages Google sign-in for Play Games on one BaseActivity and exposes the resulting account,
 * user info and signed-in flag to the other social classes. signIn tries a silent sign-in and
 * falls back to the interactive sign-in screen, whose result returns through the lifecycle
 * listener registered in the constructor. Every path ends in handleSignInResult, which fetches the
 * current player, fills mUserInfo and calls onSignInSucceed or onSingInFailed. Those two feed the
 * internal listeners, which update mIsSignedIn and forward to the external sign-in and status
 * listeners on the rendering thread.
 */
package com.ellelin.mobile.api.social;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.Player;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.ellelin.mobile.android.BaseActivity;
import com.ellelin.mobile.android.CompactActivityLifecycleListener;
import com.ellelin.mobile.utils.RenderingThreadRunner;

import java.util.HashMap;
import java.util.Map;

public final class GooglePlayServicesHelper  {
    private final static String TAG = "GPSHelper";
    /**
     * Request code for the interactive sign-in intent, matched again in onActivityResult.
     */
    private final static int RC_SIGN_IN = 900001;
    private final static int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;

    private final BaseActivity mContext;

    private GoogleSignInClient mGoogleSignInClient = null;
    /**
     * Set by handleSignInResult before the player fetch and cleared on failure; Achievements and
     * Leaderboards read it to build their clients.
     */
    private GoogleSignInAccount mCurrentSignInAccount = null;
    /**
     * Changed only by mStatusListener.onChanged, so it turns true once the player fetch succeeds,
     * not when the account arrives.
     */
    private boolean mIsSignedIn = false;

    /**
     * Caller of the pending signIn; each internal sign-in callback notifies it at most once and
     * then clears it, and signOut also drops it.
     */
    private SignInListener mExternalSignInListener = null;
    private StatusListener mExternalStatusListener = null;

    /**
     * Shared user info cache, rebuilt by getInfo on each successful sign-in and cleared on failure
     * or sign-out; outside callers only get copies.
     */
    private final Map<String, String> mUserInfo = new HashMap<>();

    /**
     * Forwards sign-in outcomes to the external listener on the rendering thread and then clears
     * it, so one signIn call yields at most one callback.
     */
    private final SignInListener mSignInListener = new SignInListener() {
        @Override
        public void onFail() {
            new RenderingThreadRunner().run(new Runnable() {
                @Override
                public void run() {
                    if(mExternalSignInListener != null) {
                        mExternalSignInListener.onFail();
                        mExternalSignInListener = null;
                    }
                }
            });
        }

        @Override
        public void onInteractionRequired() {
            new RenderingThreadRunner().run(new Runnable() {
                @Override
                public void run() {
                    if(mExternalSignInListener != null) {
                        mExternalSignInListener.onInteractionRequired();
                        mExternalSignInListener = null;
                    }
                }
            });
        }

        @Override
        public void onSuccess(final Map<String, String> info) {
            // Copied before the hop, as the status listener does, because a sign-out or failure
            // clears mUserInfo before the rendering thread runs.
            final Map<String, String> infoCopy = new HashMap<>(info);
            new RenderingThreadRunner().run(new Runnable() {
                @Override
                public void run() {
                    if(mExternalSignInListener != null) {
                        mExternalSignInListener.onSuccess(infoCopy);
                        mExternalSignInListener = null;
                    }
                }
            });
        }
    };

    private final StatusListener mStatusListener = new StatusListener() {
        @Override
        public void onChanged(final boolean isSignedIn, final String id, final Map<String, String> userInfo) {
            // Updated at once on the calling thread. The runnable below reports the argument, so
            // each change reaches the listener with its own state.
            mIsSignedIn = isSignedIn;

            if (mExternalStatusListener != null) {
                final Map<String, String> infoCopy = new HashMap<>(userInfo);

                new RenderingThreadRunner().run(new Runnable() {
                    @Override
                    public void run() {
                        mExternalStatusListener.onChanged(isSignedIn, id, infoCopy);
                    }
                });
            }
        }
    };


    public GooglePlayServicesHelper(final BaseActivity activity) {
        mContext = activity;

        // The web client id is looked up by resource name; if that string resource is missing,
        // getIdentifier returns 0 and getString throws Resources.NotFoundException.
        int resId = mContext.getResources().getIdentifier("gpg_webclient_id", "string", mContext.getPackageName());
        String webClientId = mContext.getString(resId);

        // Requests an id token for that client, the games scope, the profile and the id, which
        // getInfo later reads from the account.
        GoogleSignInOptions signInOptions = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_GAMES_SIGN_IN).requestIdToken(webClientId).requestScopes(Games.SCOPE_GAMES).requestProfile().requestId().build();
        mGoogleSignInClient = GoogleSignIn.getClient(mContext, signInOptions);
        mContext.addListener(new CompactActivityLifecycleListener() {
            @Override
            public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
                final boolean isSignInIntent = requestCode == RC_SIGN_IN;
                Log.d(TAG, "requestCode = "+ requestCode+", resultCode = "+resultCode);
                if (requestCode == RC_SIGN_IN) {
                    // A cancelled or failed interactive sign-in yields a failed task, which
                    // handleSignInResult turns into onSingInFailed.
                    Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(data);
                    handleSignInResult(task);
                } else if (requestCode == 4) {
                    if (Activity.RESULT_OK == resultCode) {
                        silentSignIn();
                    } else {
                        handleSignInResult(null);
                    }
                    return true;
                }
                return isSignInIntent;
            }
        });
    }

    /**
     * Returns true only when Play services report SUCCESS. A user-resolvable problem shows the
     * platform's error dialog on the UI thread, any other status is only logged, and both cases
     * return false.
     */
    private boolean checkPlayServices() {
        final GoogleApiAvailability apiAvailability = GoogleApiAvailability.getInstance();
        final int resultCode = apiAvailability.isGooglePlayServicesAvailable(mContext);
        if (resultCode != ConnectionResult.SUCCESS) {
            if (apiAvailability.isUserResolvableError(resultCode)) {
                mContext.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        apiAvailability.getErrorDialog(mContext, resultCode, PLAY_SERVICES_RESOLUTION_REQUEST).show();
                    }
                });
            } else {
                Log.i(TAG, "This device is not supported.");
            }
            return false;
        }
        return true;
    }

    /**
     * Refills the shared mUserInfo and returns that same map, not a copy. A NullPointerException
     * from any getter, such as a missing photo URL, stops the filling and keeps only the keys
     * already put; values that are null without throwing are stored as null.
     */
    private Map<String, String> getInfo(GoogleSignInAccount acc, Player player) {
        mUserInfo.clear();
        try {
            mUserInfo.put("player_id", player.getPlayerId());
            mUserInfo.put("player_title", player.getTitle());
            mUserInfo.put("player_name", player.getName());
            mUserInfo.put("player_display_name", player.getDisplayName());

            mUserInfo.put("id", acc.getId());
            mUserInfo.put("idToken", acc.getIdToken());
            mUserInfo.put("display_name", acc.getDisplayName());
            mUserInfo.put("given_name", acc.getGivenName());
            mUserInfo.put("family_name", acc.getFamilyName());
            mUserInfo.put("photo_url", acc.getPhotoUrl().toString());
            mUserInfo.put("server_auth", acc.getServerAuthCode());
        }
        catch (NullPointerException e) {
            e.printStackTrace();
        }
        return mUserInfo;
    }

    public GoogleSignInAccount getSignInAccount() {
        return mCurrentSignInAccount;
    }

    public Map<String, String> getUserInfo() {
        // Returns a copy, so Profile and other callers cannot change the cache and are unaffected
        // by a later clear.
        return new HashMap<>(mUserInfo);
    }

    public boolean isSignedIn() {
        return mIsSignedIn;
    }

    private void handleSignInResult(Task<GoogleSignInAccount> completedTask) {
        if (completedTask == null) {
            onSingInFailed();
            return;
        }

        try {
            // Passing ApiException.class makes getResult rethrow a sign-in failure as that type,
            // so its status code can be logged below.
            mCurrentSignInAccount = completedTask.getResult(ApiException.class);

            // Sign-in only counts as done once the current player has been fetched; both listeners
            // are tied to the activity, and a failed fetch is treated as a failed sign-in.
            Games.getPlayersClient(mContext, mCurrentSignInAccount).getCurrentPlayer().addOnSuccessListener(mContext,  new OnSuccessListener<Player>() {
                @Override
                public void onSuccess(Player player) {
                    Map<String, String> userInfo = getInfo(mCurrentSignInAccount, player);
                    onSignInSucceed(userInfo);
                }
            }).addOnFailureListener(mContext, new OnFailureListener() {
                @Override
                public void onFailure(Exception e) {
                    onSingInFailed();
                }
            });
        } catch (ApiException e) {
            Log.w(TAG, "signInResult:failed code=" + e.getStatusCode());
            onSingInFailed();
        }
    }

    /**
     * The sign-in listener is notified first, then the status listener sets mIsSignedIn and
     * reports the account id taken from the info map.
     */
    private void onSignInSucceed(Map<String, String> userInfo) {
        mSignInListener.onSuccess(userInfo);
        mStatusListener.onChanged(true, userInfo.get("id"), userInfo);
    }

    /**
     * Signs the client out, drops the account and reports failure. The status listener gets the
     * previous id and info and copies them before its hop, so the cache is cleared only
     * afterwards; this order matters.
     */
    private void onSingInFailed() {
        mGoogleSignInClient.signOut();
        mCurrentSignInAccount = null;

        mSignInListener.onFail();
        mStatusListener.onChanged(false, mUserInfo.get("id"), mUserInfo);

        mUserInfo.clear();
    }

    public void setStatusListener (StatusListener listener) {
        mExternalStatusListener = listener;
    }

    /**
     * If Play services are unavailable, the listener gets onFail directly on this thread, without
     * the rendering-thread hop, and any current session is signed out.
     */
    public void signIn(SignInListener listener) {
        if(!checkPlayServices()) {
            listener.onFail();
            signOut();
            return;
        }
        mExternalSignInListener = listener;
        Task<GoogleSignInAccount> task = mGoogleSignInClient.silentSignIn();
        // A silent sign-in that has already succeeded is handled at once. A task that has already
        // failed still reaches the failure listener below, because listeners added to a completed
        // task still run.
        if (task.isSuccessful()) {
            handleSignInResult(task);
        } else {
            // Silent sign-in not done yet; fall back to the interactive sign-in if it fails
            task.addOnSuccessListener(mContext, new OnSuccessListener<GoogleSignInAccount>() {
                @Override
                public void onSuccess(GoogleSignInAccount account) {
                    handleSignInResult(task);
                }
            }).addOnFailureListener(mContext, new OnFailureListener() {
                @Override
                public void onFailure(Exception e) {
                    Intent signInIntent = mGoogleSignInClient.getSignInIntent();
                    // The result returns through the constructor's onActivityResult under
                    // RC_SIGN_IN.
                    mContext.startActivityForResult(signInIntent, RC_SIGN_IN);
                }
            });
        }
    }

    public void signOut() {
        // Does nothing while signed out, so a pending sign-in listener is kept in that case.
        if (!isSignedIn()) {
            return;
        }

        mGoogleSignInClient.signOut()
                .addOnCompleteListener(mContext,  new OnCompleteListener<Void>() {
                    @Override
                    public void onComplete(Task<Void> task) {
                        // Runs whether or not the sign-out task succeeded: it reports signed out
                        // with the last id, drops any pending sign-in listener, and then clears
                        // the cache.
                        mStatusListener.onChanged(false, mUserInfo.get("id"), mUserInfo);
                        mExternalSignInListener = null;
                        mUserInfo.clear();
                    }
                });
    }

    /**
     * Called after request code 4 returns RESULT_OK; the completed task goes through
     * handleSignInResult whether it succeeded or not.
     */
    protected void silentSignIn() {
        mGoogleSignInClient.silentSignIn()
                .addOnCompleteListener(mContext, new OnCompleteListener<GoogleSignInAccount>() {
                    @Override
                    public void onComplete(Task<GoogleSignInAccount> task) {
                        handleSignInResult(task);
                    }
                });
    }
}
