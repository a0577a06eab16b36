package com.briberex.kettlemind.multiplayer.model;

/**
 * One round of a multiplayer game: the game played, the puzzle data generated for it (so both
 * players get the same content), the target average that sets the difficulty, and each player's
 * score. A null score means that player has not played the round yet.
 */
public class MultiplayerRoundModel {

    private String gameID;
    private String gameData;
    /**
     * 0 until set.
     */
    private long averageScore;
    /**
     * Strings; null means not played. PlayerDataHelper parses them as whole numbers.
     */
    private String p1Score;
    private String p2Score;

    // Needed empty constructor for firestore and Gson.
    public MultiplayerRoundModel() {
    }

    /**
     * Leaves both scores null, so neither player has played the round.
     */
    public MultiplayerRoundModel(String gameID) {
        this.gameID = gameID;
    }

    /**
     * Same effect as setAverageScore.
     */
    public void initializeAverage(long averageScore) {
        this.averageScore = averageScore;
    }

    public String getGameID() {
        return gameID;
    }

    // Used by the Firestore mapper when the round is read back.
    public void setGameID(String gameID) {
        this.gameID = gameID;
    }

    public String getGameData() {
        return gameData;
    }

    public void setGameData(String gameData) {
        this.gameData = gameData;
    }

    public long getAverageScore() {
        return averageScore;
    }

    // Used by the Firestore mapper when the round is read back.
    public void setAverageScore(long averageScore) {
        this.averageScore = averageScore;
    }

    public String getP1Score() {
        return p1Score;
    }

    public void setP1Score(String p1Score) {
        this.p1Score = p1Score;
    }

    public String getP2Score() {
        return p2Score;
    }

    public void setP2Score(String p2Score) {
        this.p2Score = p2Score;
    }
}
