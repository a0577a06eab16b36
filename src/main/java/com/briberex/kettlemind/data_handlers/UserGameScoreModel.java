package com.briberex.kettlemind.data_handlers;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Scores of one game for one user. game_recent_scores and game_score_times are parallel lists,
 * newest first: the score and the time (ms) it was recorded. top_scores holds the best scores,
 * highest first.
 */
public class UserGameScoreModel {

    /**
     * Caps: beyond 500 recent scores the oldest are dropped; beyond 10 top scores the lowest are
     * dropped.
     */
    static final int MAX_RECENT = 500;
    static final int MAX_TOP = 10;

    List<Integer> game_recent_scores = new ArrayList<>();
    List<Long> game_score_times = new ArrayList<>();
    List<Integer> top_scores = new ArrayList<>();

    public List<Integer> getGame_recent_scores() {
        return game_recent_scores;
    }

    public List<Integer> getTop_scores() {
        return top_scores;
    }

    /**
     * Average of the n most recent scores (fewer if fewer were recorded), 0 with no score.
     */
    public double getRecentAverage(int n) {
        // Stored data may lack the lists or have unequal lengths, so they are repaired before
        // reading.
        ensureLists();
        // An n of 0 or less gives count <= 0, and so an average of 0.
        int count = Math.min(n, game_recent_scores.size());
        if (count <= 0) {
            return 0;
        }
        // The sum is a long so that adding up to 500 int scores cannot overflow.
        long sum = 0;
        for (int i = 0; i < count; i++) {
            sum += game_recent_scores.get(i);
        }
        // Example: with recent scores [8, 6, 4] and n = 2, the result is (8 + 6) / 2 = 7.0.
        return (double) sum / count;
    }

    /**
     * Records one score at the given time, keeping the lists newest first and the top list sorted.
     */
    void addScore(int score, long timeMillis) {
        ensureLists();
        int index = 0;
        // The new score goes before the first entry that is not newer than it. A score with the
        // same time as an existing one goes in front of it, and an older time is placed further
        // down rather than at the head.
        while (index < game_score_times.size() && game_score_times.get(index) > timeMillis) {
            index++;
        }
        game_recent_scores.add(index, score);
        game_score_times.add(index, timeMillis);
        // Both lists are trimmed together from the tail, which holds the oldest entries, so they
        // stay parallel.
        while (game_recent_scores.size() > MAX_RECENT) {
            game_recent_scores.remove(game_recent_scores.size() - 1);
            game_score_times.remove(game_score_times.size() - 1);
        }
        top_scores.add(score);
        // Duplicate scores are kept, so the same score can fill several of the top places.
        Collections.sort(top_scores, Collections.<Integer>reverseOrder());
        while (top_scores.size() > MAX_TOP) {
            top_scores.remove(top_scores.size() - 1);
        }
    }

    /**
     * Lists read from older data or Firestore may be missing or of unequal length; this makes them
     * usable.
     */
    void ensureLists() {
        if (game_recent_scores == null) game_recent_scores = new ArrayList<>();
        if (game_score_times == null) game_score_times = new ArrayList<>();
        if (top_scores == null) top_scores = new ArrayList<>();
        // Missing times are padded with 0, which sorts as the oldest; extra times are dropped from
        // the end.
        while (game_score_times.size() < game_recent_scores.size()) {
            game_score_times.add(0L);
        }
        while (game_score_times.size() > game_recent_scores.size()) {
            game_score_times.remove(game_score_times.size() - 1);
        }
    }
}
