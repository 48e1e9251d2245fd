/*
 * Facade that builds one GooglePlayServicesHelper on the current activity and shares it with
 * Profile, Achievements and Leaderboards, then forwards each public call to one of them. The
 * signed-in flag, account and user info therefore come from that single helper for every feature.
 */
package com.ellelin.mobile.api.social;

import com.ellelin.mobile.android.AndroidModules;
import com.ellelin.mobile.android.BaseActivity;

import java.util.Map;

public final class PlayGamesServicesProvider {
    private final Achievements achievements;
    private final Leaderboards leaderboards;
    private final GooglePlayServicesHelper mHelper;
    private final Profile profile;

    public PlayGamesServicesProvider() {
        // The context provider must hold a BaseActivity, because the helper registers its
        // activity-result listener on it; any other context fails this cast with a
        // ClassCastException.
        final BaseActivity activity = (BaseActivity) AndroidModules.ContextProvider.getContext();
        mHelper = new GooglePlayServicesHelper(activity);

        profile = new Profile(mHelper);
        achievements = new Achievements(activity, mHelper);
        leaderboards = new Leaderboards(activity, mHelper);
    }

    public void displayAchievements() {
        achievements.display();
    }

    public void displayLeaderboards(final String leaderboard) {
        leaderboards.display(leaderboard);
    }

    public void forceLoadAchievements() {
        achievements.forceLoad();
    }

    public void forceLoadLeaderboards() {
        leaderboards.forceLoad();
    }

    public int getAchievementsProgress(String achievement, int maxProgress) {
        return achievements.getProgress(achievement, maxProgress);
    }

    public int getLeaderboardsProgress(String leaderboard) { return leaderboards.getProgress(leaderboard); }

    public String getProfileFirstName() { return profile.getFirstName(); }

    public String getProfileId() { return profile.getId(); }

    public String getProfileLastName() { return profile.getLastName(); }

    public String getProfileNickname() { return profile.getProfileNickname(); }

    public void incrementAchievements(final String achievement, int progress, int maxProgress) {
        achievements.increment(achievement, progress, maxProgress);
    }

    public boolean isSignedIn() { return mHelper.isSignedIn(); }

    public void setStatusListener(final StatusListener listener) {
        mHelper.setStatusListener(listener);
    }

    public void signIn(final SignInListener listener) {
        // Wraps the caller's listener in a new object that forwards all three callbacks unchanged;
        // the helper calls it on the rendering thread and releases it after the first callback.
        mHelper.signIn(new SignInListener() {
            @Override
            public void onFail() {
                listener.onFail();
            }

            @Override
            public void onInteractionRequired() {
                listener.onInteractionRequired();
            }

            @Override
            public void onSuccess(final Map<String, String> info) {
                listener.onSuccess(info);
            }
        });
    }

    public void signOut() {
        mHelper.signOut();
    }

    public void submitLeaderboardsScore(String leaderboard, int progress) {
        leaderboards.submitScore(leaderboard, progress);
    }

    public void unlockAchievements(String achievement) {
        achievements.unlock(achievement);
    }
}
