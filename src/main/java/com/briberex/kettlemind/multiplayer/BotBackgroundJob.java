package com.briberex.kettlemind.multiplayer;

import android.content.Context;
import android.os.Looper;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.google.firebase.auth.FirebaseAuth;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.briberex.kettlemind.KettleMindApplication;
import com.briberex.kettlemind.multiplayer.data.MultiplayerGameDataManager;
import com.briberex.kettlemind.multiplayer.model.BotReferenceScoresModel;
import com.briberex.kettlemind.multiplayer.model.MultiplayerRoundModel;

import io.objectbox.BoxStore;

import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * The bot's move, scheduled by MultiplayerGameDataManager.launchBot. Loads the game (Firestore or
 * the local box), plays the bot's next rounds until it has played as many rounds as the user (at
 * least one), each with a score drawn around the user's own reference scores for that round's
 * game, and writes each score through MultiplayerGameDataManager, which completes the game with a
 * winner or a draw once every round has both scores. The registered BotGameListener then hears of
 * the result or of the move.
 *
 * Input data: "gameID" (String), "MULISLOCAL_BL" (boolean), "GameData" (JSON map game id ->
 * BotReferenceScoresModel).
 */
public class BotBackgroundJob extends Worker {

    private static final String TAG = "BotBackgroundJob";
    // How long a background run waits for the store to answer.
    private static final long WAIT_SECONDS = 60;

    /**
     * This is shared by every job, and the last caller of setListener wins. When it is null,
     * results and moves go unreported.
     */
    private static BotGameListener listener;

    private MultiplayerGameDataManager dataManager;
    private Map<String, BotReferenceScoresModel> referenceScores = new HashMap<>();
    private final Random random = new Random();
    private String gameID;
    private boolean isLocal;
    /**
     * The first pass plays at least one round even when the user is not ahead. Notifications are
     * sent only after this job has played.
     */
    private boolean firstMove = true;
    private boolean failed = false;
    // A local move is stored synchronously and reports back before the update call returns; the
    // next move is then played after that call, not inside the store's transaction.
    private boolean inUpdate = false;
    private boolean moveRequested = false;
    /**
     * Released once by finish. doWork waits on it when it runs on a worker thread.
     */
    private final CountDownLatch done = new CountDownLatch(1);

    public BotBackgroundJob(@NonNull Context context, @NonNull WorkerParameters workerParams) {
        super(context, workerParams);
    }

    public static void setListener(BotGameListener botGameListener) {
        listener = botGameListener;
    }

    @NonNull
    @Override
    public Result doWork() {
        gameID = getInputData().getString("gameID");
        isLocal = getInputData().getBoolean("MULISLOCAL_BL", false);
        String gameData = getInputData().getString("GameData");
        if (gameID == null) {
            return Result.failure();
        }
        try {
            Type type = new TypeToken<Map<String, BotReferenceScoresModel>>() {
            }.getType();
            // Missing or malformed GameData leaves the reference scores empty. pickScore then
            // falls back to the round's average.
            Map<String, BotReferenceScoresModel> parsed = new Gson().fromJson(gameData, type);
            if (parsed != null) referenceScores = parsed;
        } catch (Exception e) {
            Log.e(TAG, "doWork: bad GameData", e);
        }

        dataManager = new MultiplayerGameDataManager(new MultiplayerGameDataManager.MultiplayerGameListener() {
            @Override
            public void onGameDataLoaded() {
                onGameState();
            }

            @Override
            public void onGameDataLoadFailed(MultiplayerGameDataManager.ERRORS err) {
                Log.e(TAG, "onGameDataLoadFailed: " + err);
                finish(true);
            }

            @Override
            public void unableToCreateGame() {
            }

            @Override
            public void onOpponentIdFound(String opponent_id) {
            }

            @Override
            public void onFailedToGetOpponentId() {
            }

            @Override
            public void launchBot(String id) {
                // This job plays every round it owes before finishing.
            }

            @Override
            public BoxStore fetchBoxStore() {
                return getBoxStore();
            }
        });

        try {
            if (isLocal) {
                BoxStore boxStore = getBoxStore();
                if (boxStore == null) {
                    return Result.failure();
                }
                dataManager.getLocalMultiplayerGame(gameID, boxStore);
            } else {
                dataManager.getMultiplayerGame(gameID);
            }
        } catch (Exception e) {
            Log.e(TAG, "doWork: ", e);
            // The latch is released here, so the wait below returns at once with a failure.
            finish(true);
        }

        // A worker thread waits for the store's answers; on the main thread (synchronous
        // executors) the answers arrive later through the main looper, so nothing is awaited.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            try {
                if (!done.await(WAIT_SECONDS, TimeUnit.SECONDS)) {
                    Log.e(TAG, "doWork: timed out for " + gameID);
                    // Retry lets WorkManager run the whole move again later.
                    return Result.retry();
                }
            } catch (InterruptedException e) {
                return Result.retry();
            }
            return failed ? Result.failure() : Result.success();
        }
        return failed ? Result.failure() : Result.success();
    }

    private BoxStore getBoxStore() {
        try {
            return KettleMindApplication.getInstance().getBoxStore();
        } catch (Exception e) {
            Log.e(TAG, "getBoxStore: ", e);
            return null;
        }
    }

    private String botSlot() {
        // The bot always sits in the slot the user does not hold.
        return dataManager.isUserPlayer1() ? MultiplayerGameDataManager.MULT_PLAYER2 : MultiplayerGameDataManager.MULT_PLAYER1;
    }

    /**
     * Called after the first load and after every bot score is stored.
     */
    private void onGameState() {
        // Once finished, later answers from the store are ignored.
        if (done.getCount() == 0) return;
        try {
            // An online game is read from the signed-in user's side: without that user the bot's
            // slot is unknown, so nothing is played.
            if (!dataManager.isBotGame() || (!isLocal && (FirebaseAuth.getInstance().getCurrentUser() == null
                    || !dataManager.isAPlayer(FirebaseAuth.getInstance().getCurrentUser().getUid())))) {
                finish(true);
                return;
            }
            if (dataManager.isMatchCompleted()) {
                // A match that is already complete at first load reports nothing, because this job
                // made no move.
                if (!firstMove) notifyResult();
                finish(false);
                return;
            }
            int rounds = dataManager.getRoundsInList().size();
            int botPlayed = dataManager.getOpponentObject().getUserScores().size();
            int userPlayed = dataManager.getUserObject().getUserScores().size();
            // Example: 3 rounds, user played 2, bot played 1, so the bot owes a round. On the
            // first pass with 0 and 0, it owes one because firstMove is set.
            boolean owesRound = botPlayed < rounds && (firstMove || botPlayed < userPlayed);
            if (owesRound) {
                // During a local update the answer comes back inside the store call. The move is
                // only flagged here and played by the loop in playNextRound.
                if (inUpdate) {
                    moveRequested = true;
                } else {
                    playNextRound();
                }
            } else {
                if (!firstMove) notifyMove();
                finish(false);
            }
        } catch (Exception e) {
            Log.e(TAG, "onGameState: ", e);
            finish(true);
        }
    }

    private void playNextRound() {
        do {
            moveRequested = false;
            Integer round = dataManager.getPlayerCurrentRound(botSlot());
            MultiplayerRoundModel roundModel = dataManager.getRoundsInList().get(String.valueOf(round));
            // With no round for the bot's current round number, there is nothing to play.
            if (roundModel == null) {
                finish(true);
                return;
            }
            int score = pickScore(referenceScores.get(roundModel.getGameID()), roundModel.getAverageScore());
            Log.d(TAG, "playNextRound: round " + round + " game " + roundModel.getGameID() + " score " + score);
            // Cleared before the update, so the answer it triggers counts as coming after a move.
            firstMove = false;
            inUpdate = true;
            try {
                dataManager.updateBotMultiplayerGame(score, gameID, isLocal);
            } finally {
                inUpdate = false;
            }
        } while (moveRequested && done.getCount() > 0);
    }

    /**
     * A score between the user's lowest and best scores for the game, most often near their recent
     * average. Without reference scores the round's average score stands in, give or take 30 %.
     */
    private int pickScore(BotReferenceScoresModel reference, long roundAverage) {
        int base = 0;
        int low = 0;
        int high = 0;
        if (reference != null) {
            base = reference.getRecentAvg();
            low = reference.getLowestScore();
            high = reference.getBestScore();
        }
        if (base <= 0) base = (int) Math.max(0, roundAverage);
        // A low score above the base is replaced as well. Example without reference scores, base
        // 100: low 70, high 130.
        if (low <= 0 || low > base) low = (int) (base * 0.7f);
        if (high <= 0 || high < base) high = (int) Math.ceil(base * 1.3f);
        // The mean of two uniform draws peaks in the middle of the range.
        float spread = (random.nextFloat() + random.nextFloat()) / 2f;
        int score;
        // Example with low 70, base 100, high 130: spread 0.25 gives 85, and spread 0.75 gives
        // 115.
        if (spread < 0.5f) {
            score = Math.round(low + (base - low) * spread * 2f);
        } else {
            score = Math.round(base + (high - base) * (spread - 0.5f) * 2f);
        }
        return Math.max(0, score);
    }

    private void notifyResult() {
        String opponentName = dataManager.getOpponentObject().getUserName();
        String id = dataManager.getGameID() != null ? dataManager.getGameID() : gameID;
        if (listener != null) {
            listener.onGameResult(id, opponentName);
        }
    }

    private void notifyMove() {
        String id = dataManager.getGameID() != null ? dataManager.getGameID() : gameID;
        if (listener != null) {
            listener.onGameInitiated(id, dataManager.getOpponentObject().getUserName());
        }
    }

    private void finish(boolean isFailure) {
        if (done.getCount() == 0) return;
        // Only the first call to finish sets the outcome.
        failed = isFailure;
        if (dataManager != null) {
            // Removed so the data manager stops calling back into a finished job.
            dataManager.removeListener();
        }
        done.countDown();
    }

    public interface BotGameListener {
        void onGameResult(String mulGame, String opponentName);

        void onGameInitiated(String mulGame, String opponentName);
    }
}
