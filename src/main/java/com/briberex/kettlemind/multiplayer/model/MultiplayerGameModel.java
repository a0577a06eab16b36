/*
 * Holds one multiplayer game as a single object that is mapped both to a Firestore document,
 * through its bean getters and setters, and to a local ObjectBox entity. The round-based
 * constructor builds a map of rounds keyed "1" to "n" and marks the game "open".
 * initializeRoundAverages can later push one average into each of those rounds through the same
 * keys. Accessors marked @Exclude keep the local id and the local-game flag out of Firestore, and
 * the nested converter lets ObjectBox store the rounds map as a single JSON string.
 */
package com.briberex.kettlemind.multiplayer.model;

import com.google.firebase.Timestamp;
import com.google.firebase.firestore.Exclude;
import com.google.firebase.firestore.ServerTimestamp;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import io.objectbox.annotation.Convert;
import io.objectbox.annotation.Entity;
import io.objectbox.annotation.Id;
import io.objectbox.converter.PropertyConverter;

import java.util.HashMap;

@Entity
public class MultiplayerGameModel extends DocumentID {

    /**
     * ObjectBox generates this id on the first put because it is not marked assignable. It never
     * reaches Firestore, since both of its accessors are excluded.
     */
    @Id
    private long dbID;
    private boolean isLocalGame;
    private String state;
    private String player1;
    private String player2;
    private String player1_ID;
    private String player2_ID;
    private String p1Url;
    private String p2Url;
    private String winner;
    private boolean isWithBot;
    /**
     * ObjectBox cannot store a map directly, so RoundsConverter writes it as one JSON string
     * column. Firestore sees the same field as a nested map with string keys.
     */
    @Convert(converter = RoundsConverter.class, dbType = String.class)
    private HashMap<String, MultiplayerRoundModel> multiplayerRounds;
    /**
     * Firestore fills this with the server time when it is null on write. Locally, the converter
     * shared with PendingGamesDoc stores it as epoch milliseconds.
     */
    @ServerTimestamp
    @Convert(converter = PendingGamesDoc.TimeStampConverter.class, dbType = Long.class)
    private Timestamp created_on;
    @ServerTimestamp
    @Convert(converter = PendingGamesDoc.TimeStampConverter.class, dbType = Long.class)
    private Timestamp last_modified;

    // Needed empty constructor for firestore besides marking getters/setters.
    public MultiplayerGameModel() {
        this.isWithBot = false;
    }

    /**
     * Leaves winner unset and isWithBot false, and starts the state as "open". rounds must not be
     * null, because its length is read.
     */
    public MultiplayerGameModel(String[] rounds, String player1, String player2, String player1_ID, String player2_ID, String p1_Url, String p2_Url) {
        initializeMultiplayerRounds(rounds);
        this.player1 = player1;
        this.player2 = player2;
        this.p1Url = p1_Url;
        this.p2Url = p2_Url;
        this.player1_ID = player1_ID;
        this.player2_ID = player2_ID;
        this.state = "open";
    }

    /**
     * Keys are one-based strings, so rounds {"a","b"} gives "1" -> round a and "2" -> round b. Any
     * earlier map is replaced.
     */
    private void initializeMultiplayerRounds(String[] rounds) {
        multiplayerRounds = new HashMap<>();
        for (int i = 1; i <= rounds.length; i++) {
            MultiplayerRoundModel multiplayerRoundModel = new MultiplayerRoundModel(rounds[i-1]);
            multiplayerRounds.put(String.valueOf(i), multiplayerRoundModel);
        }
    }

    /**
     * Index i-1 of averages feeds round key "i", so averages needs at least as many entries as
     * there are rounds. Only keys "1" to size() are visited, so a map holding keys {"1","3"}
     * updates round 1 only. A null map leaves everything unchanged.
     */
    @Exclude
    public void initializeRoundAverages(long[] averages) {
        if (multiplayerRounds != null) {
            for (int i = 1; i <= multiplayerRounds.size(); i++) {
                if (multiplayerRounds.get(String.valueOf(i)) != null) {
                    multiplayerRounds.get(String.valueOf(i)).initializeAverage(averages[i-1]);
                }
            }
        }
    }

    public String getState() {
        return state;
    }

    public void setState(String state) {
        this.state = state;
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

    public String getPlayer1() {
        return player1;
    }

    public void setPlayer1(String player1) {
        this.player1 = player1;
    }

    public String getPlayer2() {
        return player2;
    }

    public void setPlayer2(String player2) {
        this.player2 = player2;
    }

    public String getPlayer1_ID() {
        return player1_ID;
    }

    public void setPlayer1_ID(String player1_ID) {
        this.player1_ID = player1_ID;
    }

    public String getPlayer2_ID() {
        return player2_ID;
    }

    public void setPlayer2_ID(String player2_ID) {
        this.player2_ID = player2_ID;
    }

    public String getP1Url() {
        return p1Url;
    }

    public void setP1Url(String p1Url) {
        this.p1Url = p1Url;
    }

    public String getP2Url() {
        return p2Url;
    }

    public void setP2Url(String p2Url) {
        this.p2Url = p2Url;
    }

    public String getWinner() {
        return winner;
    }

    public void setWinner(String winner) {
        this.winner = winner;
    }

    public HashMap<String, MultiplayerRoundModel> getMultiplayerRounds() {
        return multiplayerRounds;
    }

    public void setMultiplayerRounds(HashMap<String, MultiplayerRoundModel> multiplayerRounds) {
        this.multiplayerRounds = multiplayerRounds;
    }

    public Timestamp getCreated_on() {
        return created_on;
    }

    public void setCreated_on(Timestamp created_on) {
        this.created_on = created_on;
    }

    public Timestamp getLast_modified() { return last_modified; }

    public void setLast_modified(Timestamp last_modified) { this.last_modified = last_modified; }

    public boolean isWithBot() {
        return isWithBot;
    }

    public void setWithBot(boolean isWithBot) {
        this.isWithBot = isWithBot;
    }

    /**
     * Converts through Gson and keeps null as null in both directions. The TypeToken carries the
     * generic map type that erasure would otherwise drop, so values come back as
     * MultiplayerRoundModel objects rather than plain maps.
     */
    public static class RoundsConverter implements PropertyConverter<HashMap<String, MultiplayerRoundModel>, String> {
        @Override
        public HashMap<String, MultiplayerRoundModel> convertToEntityProperty(String databaseValue) {
            if (databaseValue == null) {
                return null;
            } else {
                return new Gson().fromJson(databaseValue, new TypeToken<HashMap<String, MultiplayerRoundModel>>(){}.getType());
            }
        }

        @Override
        public String convertToDatabaseValue(HashMap<String, MultiplayerRoundModel> entityProperty) {
            if (entityProperty == null) {
                return null;
            } else {
                return new Gson().toJson(entityProperty);
            }
        }
    }
}
