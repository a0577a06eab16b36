package com.briberex.kettlemind.data_handlers;

/**
 * Progress of a user in one game: scores, play stats merged at sync, the engine's tracking blob
 * and the number of attempts.
 */
public class UserGameDataModel {

    int game_id;
    int attempts;
    String tracking_data;
    /**
     * Scores and stats start non-null for a new entry, so callers can read them without a null
     * check.
     */
    UserGameScoreModel game_scores = new UserGameScoreModel();
    UserGameStatsModel game_stats = new UserGameStatsModel();

    public UserGameScoreModel getGame_scores() {
        return game_scores;
    }
}
