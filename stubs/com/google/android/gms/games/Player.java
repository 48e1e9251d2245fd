/*
 * Stand-in for Play Games' Player: the profile of a Play Games player. Only test code makes one.
 */
package com.google.android.gms.games;

public final class Player {
    private final String playerId;
    private final String title;
    private final String name;
    private final String displayName;

    Player(String playerId, String title, String name, String displayName) {
        this.playerId = playerId;
        this.title = title;
        this.name = name;
        this.displayName = displayName;
    }

    public String getPlayerId() {
        return playerId;
    }

    public String getTitle() {
        return title;
    }

    public String getName() {
        return name;
    }

    public String getDisplayName() {
        return displayName;
    }
}
