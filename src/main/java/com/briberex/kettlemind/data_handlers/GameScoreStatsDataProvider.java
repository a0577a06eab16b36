package com.briberex.kettlemind.data_handlers;

import android.content.Context;

import com.briberex.kettlemind.KettleMindApplication;
import com.briberex.kettlemind.R;
import com.briberex.kettlemind.stats.StatsProgressItemModel;
import com.briberex.kettlemind.workout.GamesModel;
import com.briberex.kettlemind.workout.SectionsModel;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * Score statistics computed from the recorded scores of the current user.
 * <ul>
 * <li>Game score (0-100): average of the last 5 scores as a percentage of the game's reference
 * score (catalog max_score), capped at 100.</li>
 * <li>Skill score: average game score of the skill's games that have been played.</li>
 * <li>Level: one of 5 labels, a step every 20 points.</li>
 * <li>N-week series: the score as it stood at the end of each step, oldest first: 7 days for 1
 * week, 4 weeks for 4 weeks, otherwise one point per 4 weeks (3 for 12, 6 for 24).</li>
 * </ul>
 */
public class GameScoreStatsDataProvider {

    /**
     * Number of most recent scores, taken at or before a given time, that form a game score.
     */
    private static final int SCORE_WINDOW = 5;
    private static final long DAY_MS = 24L * 60 * 60 * 1000;
    private static final long WEEK_MS = 7 * DAY_MS;

    private final Context context;
    private final String[] levels;
    private final LinkedHashMap<String, SectionsModel> sections;
    private final LinkedHashMap<String, GamesModel> games;

    GameScoreStatsDataProvider(Context context) {
        // A null context falls back to the application instance.
        this.context = context != null ? context : KettleMindApplication.getInstance();
        this.levels = this.context.getResources().getStringArray(R.array.data_levels);
        this.sections = GameDataManager.getInstance().getSections_map(this.context);
        this.games = GameDataManager.getInstance().getGames_map(this.context);
    }

    private UserGameScoreModel scores(int gameId) {
        UserGameScoreModel model = GameDataManager.getInstance().getScoresForGame(gameId);
        // An empty model stands in for a game with no record, so callers need no null checks.
        return model != null ? model : new UserGameScoreModel();
    }

    /** The latest score of the game, -1 when none was recorded. */
    public int getLastScore(int gameId) {
        List<Integer> recent = scores(gameId).game_recent_scores;
        // Index 0 is the newest score.
        return recent.isEmpty() ? -1 : recent.get(0);
    }

    /** The latest score of the game, 0 when none was recorded. */
    public int getLatestGameScore(int gameId) {
        return Math.max(0, getLastScore(gameId));
    }

    /** Up to count most recent scores, newest first (a new list). */
    public List<Integer> getRecentScores(int count, int gameId) {
        List<Integer> recent = scores(gameId).game_recent_scores;
        // A negative count gives an empty list, and a count above the size gives all scores.
        return new ArrayList<>(recent.subList(0, Math.min(Math.max(count, 0), recent.size())));
    }

    /** Up to count best scores, highest first (a new list). */
    public List<Integer> getTopScores(int count, int gameId) {
        List<Integer> top = scores(gameId).top_scores;
        return new ArrayList<>(top.subList(0, Math.min(Math.max(count, 0), top.size())));
    }

    public ArrayList<StatsProgressItemModel> getAllSkillsBScoreArray() {
        ArrayList<StatsProgressItemModel> list = new ArrayList<>();
        for (SectionsModel section : sections.values()) {
            // Long.MAX_VALUE as the time lets every recorded score count.
            int score = skillScoreAt(section, Long.MAX_VALUE);
            list.add(new StatsProgressItemModel(section.skill_id, 0, section.title, score, level(score),
                    section.theme_noaction));
        }
        return list;
    }

    public ArrayList<StatsProgressItemModel> getAllGamesBScoreForSkill(int skillId) {
        ArrayList<StatsProgressItemModel> list = new ArrayList<>();
        SectionsModel section = sections.get(String.valueOf(skillId));
        if (section == null) {
            return list;
        }
        for (int gameId : section.games_list) {
            GamesModel game = games.get(String.valueOf(gameId));
            if (game == null) continue;
            // A game never played shows as 0 here, not -1.
            int score = Math.max(0, gameScoreAt(gameId, Long.MAX_VALUE));
            list.add(new StatsProgressItemModel(skillId, gameId, game.game_title, score, level(score),
                    section.theme_noaction));
        }
        return list;
    }

    public List<Integer> getSkillStatsForNWeeks(int skillId, int weeks) {
        List<Integer> series = new ArrayList<>();
        SectionsModel section = sections.get(String.valueOf(skillId));
        for (long end : stepEnds(weeks)) {
            // An unknown skill still gives a full series, all zeros, of the same length.
            series.add(section == null ? 0 : skillScoreAt(section, end));
        }
        return series;
    }

    public List<Integer> getGameStatsForNWeeks(int gameId, int weeks) {
        List<Integer> series = new ArrayList<>();
        for (long end : stepEnds(weeks)) {
            series.add(Math.max(0, gameScoreAt(gameId, end)));
        }
        return series;
    }

    public String getLevelForGame(int gameId) {
        return level(Math.max(0, gameScoreAt(gameId, Long.MAX_VALUE)));
    }

    public String getLevelForSkill(int skillId) {
        SectionsModel section = sections.get(String.valueOf(skillId));
        return level(section == null ? 0 : skillScoreAt(section, Long.MAX_VALUE));
    }

    private String level(int score) {
        if (levels == null || levels.length == 0) {
            return "";
        }
        // With 5 levels, scores 0-20 give index 0, 21-40 give 1, and so on up to 81-100 giving 4.
        // Dividing by 101 keeps 100 in the last level, since 100*5/101 = 4.
        int index = Math.min(levels.length - 1, Math.max(0, score) * levels.length / 101);
        return levels[index];
    }

    /**
     * Game score from the scores recorded up to the given time; -1 when there were none.
     */
    private int gameScoreAt(int gameId, long timeMillis) {
        UserGameScoreModel model = scores(gameId);
        long sum = 0;
        int count = 0;
        // game_recent_scores and game_score_times are read as parallel lists, newest first, so the
        // times must be at least as long as the scores. Scores after timeMillis are skipped until
        // 5 earlier ones are found.
        for (int i = 0; i < model.game_recent_scores.size() && count < SCORE_WINDOW; i++) {
            if (model.game_score_times.get(i) <= timeMillis) {
                sum += model.game_recent_scores.get(i);
                count++;
            }
        }
        if (count == 0) {
            return -1;
        }
        double average = (double) sum / count;
        int max = GameDataManager.getInstance().getGameMaxScore(context, gameId);
        // An average of 40 against a max of 80 gives 50. The result is clamped to 0-100.
        return (int) Math.max(0, Math.min(100, Math.round(average * 100 / max)));
    }

    private int skillScoreAt(SectionsModel section, long timeMillis) {
        int sum = 0;
        int played = 0;
        for (int gameId : section.games_list) {
            int score = gameScoreAt(gameId, timeMillis);
            if (score >= 0) {
                sum += score;
                played++;
            }
        }
        // Only played games count. With 60, 80 and one unplayed game the result is 70, not 47.
        return played == 0 ? 0 : Math.round((float) sum / played);
    }

    /**
     * Step ends run oldest first and the last one is now. For 12 weeks there are 3 points: now-8w,
     * now-4w and now. 5-7 weeks give a single point, and 0 or fewer weeks give 7 days.
     */
    private static List<Long> stepEnds(int weeks) {
        long now = System.currentTimeMillis();
        int points;
        long step;
        if (weeks <= 1) {
            points = 7;
            step = DAY_MS;
        } else if (weeks <= 4) {
            points = weeks;
            step = WEEK_MS;
        } else {
            points = weeks / 4;
            step = 4 * WEEK_MS;
        }
        List<Long> ends = new ArrayList<>();
        for (int i = points - 1; i >= 0; i--) {
            ends.add(now - i * step);
        }
        return ends;
    }
}
