package com.google.android.gms.games.leaderboard;

import android.content.Intent;

import com.google.android.gms.common.api.GoogleApiClient;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for Google Play Games' Leaderboards: the last submitted score of each leaderboard is
 * kept in memory, and the leaderboard screens are asked for with a plain intent the host may answer.
 * As with Play Games, each call needs a connected client.
 */
public class Leaderboards {
    static final String ACTION_VIEW_LEADERBOARDS = "com.google.android.gms.games.VIEW_LEADERBOARDS";
    static final String EXTRA_LEADERBOARD_ID = "com.google.android.gms.games.LEADERBOARD_ID";

    private final Map<String, Long> submittedScores = new HashMap<>();

    public void submitScore(GoogleApiClient apiClient, String leaderboardId, long score) {
        checkConnected(apiClient);
        submittedScores.put(leaderboardId, score);
    }

    /** The last score submitted to the leaderboard, or null if none was. */
    public Long getSubmittedScore(String leaderboardId) {
        return submittedScores.get(leaderboardId);
    }

    public Intent getLeaderboardIntent(GoogleApiClient apiClient, String leaderboardId) {
        checkConnected(apiClient);
        return new Intent(ACTION_VIEW_LEADERBOARDS).putExtra(EXTRA_LEADERBOARD_ID, leaderboardId);
    }

    public Intent getAllLeaderboardsIntent(GoogleApiClient apiClient) {
        checkConnected(apiClient);
        return new Intent(ACTION_VIEW_LEADERBOARDS);
    }

    private static void checkConnected(GoogleApiClient apiClient) {
        if (!apiClient.isConnected()) {
            throw new IllegalStateException("GoogleApiClient is not connected yet.");
        }
    }
}
