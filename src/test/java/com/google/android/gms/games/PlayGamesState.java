package com.google.android.gms.games;

import com.google.android.gms.auth.api.signin.SignedInAccount;

import java.util.Map;
import java.util.Set;

/** Test code only: signs an account and its player in on the stand-ins (none for a null id), and
 * reads what reached the games clients. */
public final class PlayGamesState {
    private PlayGamesState() {
    }

    public static void signIn(String id, String givenName, String familyName, String nickname) {
        SignedInAccount.set(id, givenName, familyName);
        Games.player = id == null ? null : new Player("player-" + id, "Novice", nickname, nickname);
        AchievementsClient.steps.clear();
        AchievementsClient.unlocked.clear();
        LeaderboardsClient.scores.clear();
    }

    public static Set<String> unlocked() {
        return AchievementsClient.unlocked;
    }

    public static Map<String, Long> scores() {
        return LeaderboardsClient.scores;
    }
}
