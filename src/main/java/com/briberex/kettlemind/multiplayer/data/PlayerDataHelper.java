package com.briberex.kettlemind.multiplayer.data;

import android.util.Log;

import com.google.firebase.Timestamp;
import com.briberex.kettlemind.multiplayer.model.MultiplayerGameModel;
import com.briberex.kettlemind.multiplayer.model.MultiplayerRoundModel;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * A view of one side of a game: slot "player1" or "player2". Gives that player's name, id and
 * photo, their score per round (keyed by the round's game id), their total, the first round they
 * have not played yet, and their summary document for Users/{uid}/MultiplayerGames/{id}.
 * Rounds are read in key order "1".."n". The game may have no rounds yet (empty model).
 */
public class PlayerDataHelper {

    private static final String TAG = "PlayerDataHelper";

    private MultiplayerGameModel game;
    private boolean isPlayer1;

    public PlayerDataHelper(MultiplayerGameModel game, String slot) {
        this.game = game;
        // Any slot other than MULT_PLAYER1, null included, is read as player 2.
        this.isPlayer1 = MultiplayerGameDataManager.MULT_PLAYER1.equals(slot);
    }

    /**
     * An empty map when there are no rounds, so callers can loop without null checks; otherwise
     * the game's own map.
     */
    private HashMap<String, MultiplayerRoundModel> getRounds() {
        if (game == null || game.getMultiplayerRounds() == null) {
            return new HashMap<>();
        }
        return game.getMultiplayerRounds();
    }

    private String getScore(MultiplayerRoundModel round) {
        if (round == null) {
            return null;
        }
        return isPlayer1 ? round.getP1Score() : round.getP2Score();
    }

    /**
     * The 1-based number of the first round this player has no score for, or the round count + 1
     * once every round is scored.
     */
    public Integer getCurrentRound() {
        HashMap<String, MultiplayerRoundModel> rounds = getRounds();
        // Reads keys "1" to size; a missing key gives a null round, which counts as unplayed. With
        // 3 rounds and rounds 1 and 2 scored this gives 3; with all scored, 4.
        for (int i = 1; i <= rounds.size(); i++) {
            if (getScore(rounds.get(String.valueOf(i))) == null) {
                return i;
            }
        }
        return rounds.size() + 1;
    }

    /**
     * The rounds this player has played: game id of the round -> score as a string.
     */
    public HashMap<String, String> getUserScores() {
        HashMap<String, String> scores = new HashMap<>();
        HashMap<String, MultiplayerRoundModel> rounds = getRounds();
        for (String key : rounds.keySet()) {
            MultiplayerRoundModel round = rounds.get(key);
            String score = getScore(round);
            if (score != null) {
                // Keyed by game id, so two rounds of the same game give one entry, counted once in
                // the totals and round counts.
                scores.put(round.getGameID(), score);
            }
        }
        return scores;
    }

    /**
     * Sum of this player's round scores, as a decimal string ("0" when nothing is played). A
     * score that is not a number counts as 0.
     */
    public String getUserScoreTotal() {
        return String.valueOf(getTotal());
    }

    private long getTotal() {
        long total = 0;
        for (String score : getUserScores().values()) {
            try {
                // Trimmed first, so " 120" adds 120; "12.5" is not a long and adds 0.
                total += Long.parseLong(score.trim());
            } catch (NumberFormatException e) {
                Log.e(TAG, "getUserScoreTotal: not a number " + score);
            }
        }
        return total;
    }

    /**
     * The fields of this player's summary document, seen from this player against opponent:
     * opponent's identity, both totals, rounds played by each, the game state and whose turn it
     * is. Returns null when there is no game or this player has no id, so nothing is written.
     */
    public Map<String, Object> getUserrGameDoc(PlayerDataHelper opponent) {
        if (game == null || getUserID() == null || opponent == null) {
            return null;
        }
        int totalRounds = getRounds().size();
        // Rounds played are the scored entries, not the current round number.
        int yourRound = getUserScores().size();
        int opponentRound = opponent.getUserScores().size();
        String state = game.getState();

        Map<String, Object> doc = new HashMap<>();
        doc.put(MultiplayerGameDataManager.MULT_OPPONENT, opponent.getUserName());
        doc.put(MultiplayerGameDataManager.MULT_OPPONENTID, opponent.getUserID());
        doc.put(MultiplayerGameDataManager.MULT_OPPONENTURL, opponent.getUserPicUrl());
        // Totals are stored as numbers, although round scores are strings.
        doc.put(MultiplayerGameDataManager.MULT_YOURSCORE, getTotal());
        doc.put(MultiplayerGameDataManager.MULT_OPPSSCORE, opponent.getTotal());
        doc.put("yourRound", yourRound);
        doc.put("opponentRound", opponentRound);
        doc.put("totalRounds", totalRounds);
        doc.put(MultiplayerGameDataManager.MULT_STATE, state);
        // The player still has rounds to play in an unfinished game: it is their turn.
        if (!MultiplayerGameDataManager.MULT_STATE_COMPLETED.equals(state) && yourRound < totalRounds) {
            doc.put(MultiplayerGameDataManager.MULT_TURN, MultiplayerGameDataManager.MULT_TURN_YOUR);
        } else {
            // Otherwise the opponent's turn: a completed game, or 5 of 5 rounds played by this
            // player, whatever the opponent has played.
            doc.put(MultiplayerGameDataManager.MULT_TURN, MultiplayerGameDataManager.MULT_TURN_OPPONENTS);
        }
        // Time from the device clock when the document is built.
        doc.put(MultiplayerGameDataManager.MULT_LAST_MODIFIED, new Timestamp(new Date()));
        return doc;
    }

    public String getUserPicUrl() {
        if (game == null) return null;
        return isPlayer1 ? game.getP1Url() : game.getP2Url();
    }

    public String getUserName() {
        if (game == null) return null;
        return isPlayer1 ? game.getPlayer1() : game.getPlayer2();
    }

    public String getUserID() {
        if (game == null) return null;
        return isPlayer1 ? game.getPlayer1_ID() : game.getPlayer2_ID();
    }
}
