/*
 * Wraps the Play Games achievements client for the account held by GooglePlayServicesHelper. It
 * opens the achievements screen, unlocks and increments achievements, and keeps a local map of
 * current steps. Each call first reads the helper's account or signed-in flag and does nothing
 * without it. forceLoad fills the step map asynchronously, so getProgress only sees values after a
 * load has completed.
 */
package com.ellelin.mobile.api.social;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.games.AnnotatedData;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.achievement.Achievement;
import com.google.android.gms.games.achievement.AchievementBuffer;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

import java.util.HashMap;
import java.util.Map;

public final class Achievements {
    private final Activity mContext;
    private final GooglePlayServicesHelper mHelper;
    /**
     * Current steps per achievement id, filled only by forceLoad and only for incremental
     * achievements; increment and unlock do not change it, so reads show the last loaded value.
     */
    private final Map<String, Integer> progress = new HashMap<>();

    public Achievements(final Activity context, final GooglePlayServicesHelper helper) {
        mContext = context;
        mHelper = helper;
    }

    public void display() {
        GoogleSignInAccount account = mHelper.getSignInAccount();
        if (account != null) {
            Games.getAchievementsClient(mContext, account).getAchievementsIntent().addOnCompleteListener(mContext, new OnCompleteListener<Intent>() {
                @Override
                public void onComplete(Task<Intent> task) {
                    // A failed request, e.g. offline or with an expired sign-in, shows nothing.
                    Intent intent = task.isSuccessful() ? task.getResult() : null;
                    if (intent != null) {
                        // request code of the achievements UI
                        mContext.startActivityForResult(intent, 6);
                    }
                }
            });
        }
    }

    public void forceLoad() {
        GoogleSignInAccount account = mHelper.getSignInAccount();
        if (account != null) {
            // load(false) lets the client answer from its cache rather than forcing a server
            // reload, and the listener is tied to the activity.
            Games.getAchievementsClient(mContext, account).load(false).addOnCompleteListener(mContext, new OnCompleteListener<AnnotatedData<AchievementBuffer>>() {
                @Override
                public void onComplete(Task<AnnotatedData<AchievementBuffer>> task) {
                    try {
                        // getResult throws if the load failed; the catch below turns that into a
                        // log line and leaves the map as it was.
                        AchievementBuffer buffer = task.getResult().get();
                        if (buffer == null) {
                            return;
                        }
                        for (Achievement achievement : buffer) {
                            int achievementType = achievement.getType();
                            if (achievementType == Achievement.TYPE_INCREMENTAL) {
                                progress.put(achievement.getAchievementId(), achievement.getCurrentSteps());
                            }
                        }

                        // The buffer must be released once the ids and steps have been copied into
                        // the map.
                        buffer.release();
                    } catch (Exception e) {
                        Log.d("getAchievementsClient", "failed to load achievements: " + e.getLocalizedMessage());
                    }
                }
            });
        }
    }

    public int getProgress(String achievement, int maxProgress) {
        Integer result = progress.get(achievement);
        // Unknown ids, non-incremental ids and ids not yet loaded all give 0; for example, every
        // id reads 0 until the first load completes.
        return result == null ? 0 : result;
    }

    public void increment(String achievement, int progress, int maxProgress) {
        // Non-positive steps and calls made while signed out are dropped; incrementImmediate sends
        // the increment at once, and its task result is not observed.
        if (progress > 0 && mHelper.isSignedIn()) {
            GoogleSignInAccount account = mHelper.getSignInAccount();
            Games.getAchievementsClient(mContext, account).incrementImmediate(achievement, progress);
        }
    }

    public void unlock(String achievement) {
        if (mHelper.isSignedIn()) {
            GoogleSignInAccount account = mHelper.getSignInAccount();
            Games.getAchievementsClient(mContext, account).unlock(achievement);
        }
    }
}
