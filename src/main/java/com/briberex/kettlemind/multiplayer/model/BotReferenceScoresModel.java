package com.briberex.kettlemind.multiplayer.model;

/**
 * The user's reference scores for one game, handed to the bot so that its score for that game is
 * close to the user's level: the average of the recent scores, and the best and lowest scores.
 * A value of 0 means it is not known.
 */
public class BotReferenceScoresModel {

    /**
     * Unset fields read 0, which means not known, so a real score of 0 cannot be told from a
     * missing one.
     */
    private int recentAvg;
    private int bestScore;
    private int lowestScore;

    public BotReferenceScoresModel() {
    }

    public int getRecentAvg() {
        return recentAvg;
    }

    public void setRecentAvg(int recentAvg) {
        this.recentAvg = recentAvg;
    }

    public int getBestScore() {
        return bestScore;
    }

    public void setBestScore(int bestScore) {
        this.bestScore = bestScore;
    }

    public int getLowestScore() {
        return lowestScore;
    }

    public void setLowestScore(int lowestScore) {
        this.lowestScore = lowestScore;
    }
}
