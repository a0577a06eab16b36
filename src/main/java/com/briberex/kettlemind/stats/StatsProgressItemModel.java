package com.briberex.kettlemind.stats;

/**
 * One row of the stats progress lists: a skill (skill rows) or a game of a skill (game rows), with
 * its score from 0 to 100, the level label for that score and the name of the theme style whose
 * accent colour paints the row.
 */
public class StatsProgressItemModel {

    private int skill_id;
    private int game_id;
    private String title;
    private int score;
    private String level;
    private String themeName;

    /**
     * All values are fixed here; there are no setters. The 0 to 100 range of score is not checked.
     */
    public StatsProgressItemModel(int skill_id, int game_id, String title, int score, String level, String themeName) {
        this.skill_id = skill_id;
        this.game_id = game_id;
        this.title = title;
        this.score = score;
        this.level = level;
        this.themeName = themeName;
    }

    public int getSkill_id() {
        return skill_id;
    }

    public int getGame_id() {
        return game_id;
    }

    public String getTitle() {
        return title;
    }

    public int getScore() {
        return score;
    }

    public String getLevel() {
        return level;
    }

    public String getThemeName() {
        return themeName;
    }
}
