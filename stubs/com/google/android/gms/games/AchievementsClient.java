/*
 * Stand-in for Play Games' AchievementsClient. It keeps the achievements the calls built: the
 * steps of incremented ones and the ids of unlocked ones, and loads them back. Its screen's intent
 * fails with status 4 (sign-in required) while the account has no player.
 */
package com.google.android.gms.games;

import android.content.Intent;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.games.achievement.Achievement;
import com.google.android.gms.games.achievement.AchievementBuffer;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class AchievementsClient {
    static final Map<String, Integer> steps = new LinkedHashMap<>();
    static final Set<String> unlocked = new LinkedHashSet<>();

    AchievementsClient() {
    }

    public Task<Intent> getAchievementsIntent() {
        return Games.player == null ? Tasks.<Intent>forException(new ApiException(4))
                : Tasks.forResult(new Intent("com.google.android.gms.games.VIEW_ACHIEVEMENTS"));
    }

    /**
     * Lists only ids this stub was told of, where the library loads every achievement of the game;
     * an id both unlocked and incremented comes back as incremental.
     */
    public Task<AnnotatedData<AchievementBuffer>> load(boolean forceReload) {
        List<Achievement> achievements = new ArrayList<>();
        synchronized (AchievementsClient.class) {
            for (String id : unlocked) {
                if (!steps.containsKey(id)) {
                    achievements.add(achievement(id, Achievement.TYPE_STANDARD, 0));
                }
            }
            for (Map.Entry<String, Integer> entry : steps.entrySet()) {
                achievements.add(achievement(entry.getKey(), Achievement.TYPE_INCREMENTAL, entry.getValue()));
            }
        }
        return Tasks.forResult(new AnnotatedData<>(new AchievementBuffer(achievements)));
    }

    public void incrementImmediate(String id, int numSteps) {
        synchronized (AchievementsClient.class) {
            Integer current = steps.get(id);
            // Steps grow without a cap and never unlock, unlike the library.
            steps.put(id, (current == null ? 0 : current) + numSteps);
        }
    }

    public void unlock(String id) {
        synchronized (AchievementsClient.class) {
            unlocked.add(id);
        }
    }

    private static Achievement achievement(final String id, final int type, final int currentSteps) {
        return new Achievement() {
            @Override
            public String getAchievementId() {
                return id;
            }

            @Override
            public int getType() {
                return type;
            }

            @Override
            public int getCurrentSteps() {
                return currentSteps;
            }
        };
    }
}
