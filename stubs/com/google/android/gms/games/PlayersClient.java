/*
 * Stand-in for Play Games' PlayersClient: answers with the account's player, or fails with status
 * 4 (sign-in required) while there is none.
 */
package com.google.android.gms.games;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class PlayersClient {
    PlayersClient() {
    }

    public Task<Player> getCurrentPlayer() {
        Player current = Games.player;
        return current != null ? Tasks.forResult(current) : Tasks.<Player>forException(new ApiException(4));
    }
}
