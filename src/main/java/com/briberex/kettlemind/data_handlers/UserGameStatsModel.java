package com.briberex.kettlemind.data_handlers;

import java.util.LinkedHashMap;

/**
 * Play statistics of one game: starts, completes, quits, time played, and completes per Unix day
 * (key: TimeUtil.getUnixDayNumber()).
 */
public class UserGameStatsModel {

    int total_starts;
    int total_completes;
    int total_quits;
    long total_duration_sec;
    long last_played_sec;
    /**
     * LinkedHashMap keeps the days in the order they were added, not sorted by day number.
     */
    LinkedHashMap<Long, Integer> daily_game_completes = new LinkedHashMap<>();

    public LinkedHashMap<Long, Integer> getDailyGameCompletesLinkedHashMap() {
        return daily_game_completes;
    }

    public int getTotal_completes() {
        return total_completes;
    }
}
