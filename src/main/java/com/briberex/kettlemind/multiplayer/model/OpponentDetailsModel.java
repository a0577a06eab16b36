package com.briberex.kettlemind.multiplayer.model;

/**
 * The opponent of a new game and the games chosen for it: who the opponent is, whether it is the
 * bot, and the opponent's average score for each chosen game (same order as gameIDs). It is parsed
 * from the get_opponent_details function's answer, or filled in directly for bot games.
 */
public class OpponentDetailsModel {

    private String friendID;
    private String friendName;
    private String friendUrl;
    private boolean withBot;
    /**
     * Parallel with gameIDs: gamesAverages[i] belongs to gameIDs[i]. Both stay null until set.
     */
    private String[] gameIDs;
    private long[] gamesAverages;

    public OpponentDetailsModel() {
    }

    public String getFriendID() {
        return friendID;
    }

    public void setFriendID(String friendID) {
        this.friendID = friendID;
    }

    public String getFriendName() {
        return friendName;
    }

    public void setFriendName(String friendName) {
        this.friendName = friendName;
    }

    public String getFriendUrl() {
        return friendUrl;
    }

    public void setFriendUrl(String friendUrl) {
        this.friendUrl = friendUrl;
    }

    public boolean isWithBot() {
        return withBot;
    }

    public void setWithBot(boolean withBot) {
        this.withBot = withBot;
    }

    public String[] getGameIDs() {
        return gameIDs;
    }

    /**
     * Kept as passed, not copied, so later changes by the caller show here.
     */
    public void setGameIDs(String[] gameIDs) {
        this.gameIDs = gameIDs;
    }

    public long[] getGamesAverages() {
        return gamesAverages;
    }

    public void setGamesAverages(long[] gamesAverages) {
        this.gamesAverages = gamesAverages;
    }
}
