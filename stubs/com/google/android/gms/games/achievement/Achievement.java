/*
 * Stand-in for Play Games' Achievement: one achievement as loaded by the AchievementsClient.
 */
package com.google.android.gms.games.achievement;

public interface Achievement {
    int TYPE_STANDARD = 0;
    int TYPE_INCREMENTAL = 1;

    String getAchievementId();

    int getType();

    int getCurrentSteps();
}
