// Stand-in for the game library's JNI entry points (the native cocos2d-x game library is not built
// here). It plays nothing: it records what it was asked, in static fields a run can read, and makes
// a multiplayer round's data from its inputs. Game over is the engine's call
// (Cocos2DAppActivity.onGameOver), which this stand-in never makes.
package com.briberex.kettlemind;

import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class NativeCalls {

    private static final String TAG = "NativeCalls";

    /** Last value given to enableGameSounds. */
    public static volatile boolean soundsEnabled;

    /** Arguments of the last startGame call (lastStartedGameId 0: none yet). */
    public static volatile int lastStartedGameId;
    public static volatile int lastStartedSectionId;
    public static volatile String lastStartedTitle;
    public static volatile boolean lastStartedMultiplayer;

    private NativeCalls() {
    }

    public static void enableGameSounds(boolean enabled) {
        soundsEnabled = enabled;
        Log.d(TAG, "enableGameSounds: " + enabled);
    }

    public static void startGame(int gameId, int sectionId, String title, boolean isMultiplayer) {
        lastStartedSectionId = sectionId;
        lastStartedTitle = title;
        lastStartedMultiplayer = isMultiplayer;
        lastStartedGameId = gameId;
        Log.d(TAG, "startGame: " + gameId + " section " + sectionId + " \"" + title + "\" multiplayer " + isMultiplayer);
    }

    /**
     * The data one multiplayer round is played with; both players get the same string back through
     * Cocos2DAppActivity.getCurrentRoundGameData. Made from the round's game id and average score.
     */
    public static String retrieveMultiplayerGameData(int gameId, String averageScore) {
        try {
            JSONObject data = new JSONObject();
            data.put("gameId", gameId);
            data.put("averageScore", averageScore);
            return data.toString();
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }
}
