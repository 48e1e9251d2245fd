/*
 * Wraps the Play Games leaderboards client for the helper's account, opening one leaderboard's
 * screen and submitting scores. Each call first checks the helper's account or signed-in flag and
 * otherwise does nothing.
 */
package com.ellelin.mobile.api.social;

import android.app.Activity;
import android.content.Intent;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.games.Games;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

public final class Leaderboards {
    private final Activity mContext;
    private final GooglePlayServicesHelper mHelper;

    public Leaderboards(final Activity context, final GooglePlayServicesHelper helper) {
        mContext = context;
        mHelper = helper;
    }

    /**
     * Checks only for a non-null account, not the signed-in flag, so it can run between the
     * account arriving and the player fetch completing.
     */
    public void display(final String leaderboard) {
        GoogleSignInAccount account = mHelper.getSignInAccount();
        if (account != null) {
            Games.getLeaderboardsClient(mContext, account).getLeaderboardIntent(leaderboard).addOnCompleteListener(mContext, new OnCompleteListener<Intent>() {
                @Override
                public void onComplete(Task<Intent> task) {
                    // A failed request, e.g. offline or with an expired sign-in, shows nothing.
                    Intent intent = task.isSuccessful() ? task.getResult() : null;
                    if (intent != null) {
                        // request code of the leaderboard UI
                        mContext.startActivityForResult(intent, 5);
                    }
                }
            });
        }
    }

    public void forceLoad() { }

    /**
     * Returns 0 for every leaderboard id.
     */
    public int getProgress(String leaderboard) {
        return 0;
    }

    public void submitScore(String leaderboard, int progress) {
        // Scores of 0 or below and calls made while signed out are dropped; the submit task is not
        // observed.
        if (progress > 0 && mHelper.isSignedIn()) {
            GoogleSignInAccount account = mHelper.getSignInAccount();
            Games.getLeaderboardsClient(mContext, account).submitScore(leaderboard, progress);
        }
    }
}
