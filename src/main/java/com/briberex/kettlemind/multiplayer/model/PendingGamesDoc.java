/*
 * Holds one player's summary of a pending game: the opponent, both scores, the round counters,
 * whose turn it is, the state and the time of the last change. Like the game model, it is mapped
 * both to Firestore and to an ObjectBox entity. @Exclude keeps the local id, the local-game flag,
 * currentRound and notify out of Firestore. compareTo orders summaries by last_modified, oldest
 * first. The nested TimeStampConverter turns Timestamps into epoch milliseconds for ObjectBox, and
 * the game model reuses it for its own time fields.
 */
package com.briberex.kettlemind.multiplayer.model;

import com.google.firebase.Timestamp;
import com.google.firebase.firestore.Exclude;
import com.google.firebase.firestore.ServerTimestamp;

import io.objectbox.annotation.Convert;
import io.objectbox.annotation.Entity;
import io.objectbox.annotation.Id;
import io.objectbox.converter.PropertyConverter;

import java.util.Date;

@Entity
public class PendingGamesDoc extends DocumentID implements Comparable<PendingGamesDoc> {
    /**
     * Because the id is assignable, ObjectBox keeps whatever id the caller sets instead of
     * generating one, so the caller supplies it.
     */
    @Id(assignable = true)
    private long dbID;
    private boolean isLocalGame;
    private String opponentName;
    private String opponentId;
    private String opponentUrl;
    private String state;
    private String turn;
    private Integer totalRounds;
    private long yourScore;
    private long opponentScore;
    private Integer currentRound;
    private Integer yourRound;
    private Integer opponentRound;
    /**
     * Excluded from Firestore on the field and on its accessors, but it is still an ObjectBox
     * property, so it lives only in the local copy.
     */
    @Exclude
    private boolean notify;
    private boolean isWithBot;
    private boolean isPlayer1;
    /**
     * Firestore sets this from the server time when it is null on write. ObjectBox stores it as
     * milliseconds, and it is the only value compareTo looks at.
     */
    @ServerTimestamp
    @Convert(converter = TimeStampConverter.class, dbType = Long.class)
    private Timestamp last_modified;

    /**
     * Sorts ascending by last_modified, with a null time placed before any set time. For example,
     * docs at 10:00, null and 09:00 sort as null, 09:00, 10:00. Two nulls compare equal.
     */
    @Override
    @Exclude
    public int compareTo(PendingGamesDoc o) {
        if (this.last_modified == null) {
            if (o.getLast_modified() == null) {
                return 0;
            } else {
                return -1;
            }
        } else {
            return (o.getLast_modified() == null)? 1: this.last_modified.compareTo(o.last_modified);
        }
    }

    // Needed empty constructor for firestore besides marking getters/setters.
    public PendingGamesDoc() {
        this.isWithBot = false;
    }

    /**
     * turn starts null and both round counters start at 0. currentRound, dbID and isLocalGame stay
     * unset, and totalRounds may be passed as null.
     */
    public PendingGamesDoc(String opponentName, String opponentId, String opponentUrl, Integer totalRounds, String state, long yourScore, long opponentScore, boolean isWithBot, boolean isPlayer1) {
        this.totalRounds = totalRounds;
        this.opponentName = opponentName;
        this.opponentId = opponentId;
        this.opponentUrl = opponentUrl;
        this.state = state;
        this.turn = null;
        this.yourScore = yourScore;
        this.opponentScore = opponentScore;
        this.isWithBot = isWithBot;
        this.yourRound = 0;
        this.opponentRound = 0;
        this.isPlayer1 = isPlayer1;
    }

    @Exclude
    public long getDbID() { return dbID; }

    @Exclude
    public void setDbID(long dbID) { this.dbID = dbID; }

    @Exclude
    public boolean isLocalGame() {
        return  isLocalGame;
    }

    @Exclude
    public void setLocalGame(boolean isLocalGame) {
        this.isLocalGame = isLocalGame;
    }

    @Exclude
    public Integer getCurrentRound() {
        return currentRound;
    }

    @Exclude
    public void setCurrentRound(Integer currentRound) {
        this.currentRound = currentRound;
    }

    public Timestamp getLast_modified() { return last_modified; }

    public void setLast_modified(Timestamp last_modified) { this.last_modified = last_modified; }

    public String getOpponentName() {
        return opponentName;
    }

    public void setOpponentName(String opponentName) {
        this.opponentName = opponentName;
    }

    public String getOpponentId() {
        return opponentId;
    }

    public void setOpponentId(String opponentId) {
        this.opponentId = opponentId;
    }

    public String getOpponentUrl() {
        return opponentUrl;
    }

    public void setOpponentUrl(String opponentUrl) {
        this.opponentUrl = opponentUrl;
    }

    public String getState() {
        return state;
    }

    public void setState(String state) {
        this.state = state;
    }

    public String getTurn() {
        return turn;
    }

    public void setTurn(String turn) {
        this.turn = turn;
    }

    public long getYourScore() {
        return yourScore;
    }

    public void setYourScore(long yourScore) {
        this.yourScore = yourScore;
    }

    public long getOpponentScore() {
        return opponentScore;
    }

    public void setOpponentScore(long opponentScore) {
        this.opponentScore = opponentScore;
    }

    /**
     * Firestore derives property names from these bean accessors, so this flag is stored under
     * withBot and isPlayer1 under player1.
     */
    public boolean isWithBot() {
        return isWithBot;
    }

    public void setWithBot(boolean isWithBot) {
        this.isWithBot = isWithBot;
    }

    public Integer getTotalRounds() {
        return totalRounds;
    }

    public void setTotalRounds(Integer totalRounds) {
        this.totalRounds = totalRounds;
    }

    public Integer getYourRound() {
        return yourRound;
    }

    public void setYourRound(Integer yourRound) {
        this.yourRound = yourRound;
    }

    public Integer getOpponentRound() {
        return opponentRound;
    }

    public void setOpponentRound(Integer opponentRound) {
        this.opponentRound = opponentRound;
    }


    /**
     * Converts Timestamps to epoch milliseconds and back. A null in either direction becomes the
     * current time rather than staying null. As a result, a missing value behaves as "now" rather
     * than sorting first in compareTo.
     */
    public static class TimeStampConverter implements PropertyConverter<Timestamp, Long> {

        @Override
        public Timestamp convertToEntityProperty(Long databaseValue) {
            if (databaseValue == null) {
                return new Timestamp(new Date());
            } else {
                // Milliseconds are kept, so docs saved within the same second still sort apart.
                return new Timestamp(new Date(databaseValue));
            }
        }

        @Override
        public Long convertToDatabaseValue(Timestamp entityProperty) {
            // A null Timestamp is saved as the moment of the local write, not as an empty column.
            if (entityProperty == null) {
                return new Date().getTime();
            } else {
                return entityProperty.toDate().getTime();
            }
        }
    }


    @Exclude
    public boolean isNotify() {
        return notify;
    }

    @Exclude
    public void setNotify(boolean notify) {
        this.notify = notify;
    }


    public boolean isPlayer1() {
        return isPlayer1;
    }

    public void setPlayer1(boolean player1) {
        isPlayer1 = player1;
    }

}
