/*
 * Keeps one two-player game in the shared multiplayerGame field and lets the user create, load,
 * score and close it, either online in Firestore or on the device in ObjectBox. Every load path
 * replaces multiplayerGame and then calls onGameDataLoaded, which rebuilds the user and opponent
 * PlayerDataHelper views from it and notifies the MultiplayerGameListener, so the helpers are
 * stale until that call runs. Online writes go through Firestore batches or transactions that
 * touch the game document plus one summary document per player under Users/<uid>/MultiplayerGames.
 * Local writes go to ObjectBox boxes. Bot opponents are scheduled through WorkManager, and results
 * and errors reach callers only through listener callbacks.
 */
package com.briberex.kettlemind.multiplayer.data;

import android.content.Context;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.work.Constraints;
import androidx.work.Data;
import androidx.work.ExistingWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import com.google.android.gms.tasks.Continuation;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.firestore.DocumentReference;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.EventListener;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.FirebaseFirestoreException;
import com.google.firebase.firestore.ListenerRegistration;
import com.google.firebase.firestore.Transaction;
import com.google.firebase.firestore.WriteBatch;
import com.google.firebase.functions.FirebaseFunctions;
import com.google.firebase.functions.HttpsCallableResult;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.briberex.kettlemind.data_handlers.GameDataManager;
import com.briberex.kettlemind.data_handlers.GameScoreStatsDataProvider;
import com.briberex.kettlemind.data_handlers.UserFriendModel;
import com.briberex.kettlemind.data_handlers.UserGameDataModel;
import com.briberex.kettlemind.data_handlers.UserGameScoreModel;
import com.briberex.kettlemind.multiplayer.BotBackgroundJob;
import com.briberex.kettlemind.multiplayer.model.BotReferenceScoresModel;
import com.briberex.kettlemind.multiplayer.model.MultiplayerGameModel;
import com.briberex.kettlemind.multiplayer.model.MultiplayerGameModel_;
import com.briberex.kettlemind.multiplayer.model.MultiplayerRoundModel;
import com.briberex.kettlemind.multiplayer.model.OpponentDetailsModel;
import com.briberex.kettlemind.multiplayer.model.PendingGamesDoc;

import io.objectbox.Box;
import io.objectbox.BoxStore;
import io.objectbox.reactive.DataObserver;
import io.objectbox.reactive.DataSubscriptionList;

import java.lang.reflect.Type;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import javax.annotation.Nullable;

import org.json.JSONObject;

public class MultiplayerGameDataManager {

    private static final String TAG = "MultiplayerGameDataMana";
    public static final String STR_NULL = "NULL";
    public static final String MULT_CURRENTGAME = "currentRound";
    public static final String MULT_DATA = "gameData";
    public static final String MULT_DRAW = "draw";
    /**
     * The string constants below are the keys and values used for game fields, player slots,
     * states and winners; player slots are always named by MULT_PLAYER1 or MULT_PLAYER2.
     */
    public static final String MULT_GAMEID = "gameID";
    public static final String MULT_LAST_MODIFIED = "last_modified";
    public static final String MULT_OPPONENT = "opponentName";
    public static final String MULT_OPPONENTID = "opponentId";
    public static final String MULT_OPPONENTURL = "opponentUrl";
    public static final String MULT_OPPSSCORE = "opponentScore";
    public static final String MULT_P1SCORE = "p1Score";
    public static final String MULT_P1URL = "p1Url";
    public static final String MULT_P2SCORE = "p2Score";
    public static final String MULT_P2URL = "p2Url";
    public static final String MULT_PLAYER1 = "player1";
    public static final String MULT_PLAYER1ID = "player1_ID";
    public static final String MULT_PLAYER2 = "player2";
    public static final String MULT_PLAYER2ID = "player2_ID";
    public static final int MULT_ROUND1 = 1;
    public static final int MULT_ROUND2 = 2;
    public static final int MULT_ROUND3 = 3;
    public static final String MULT_ROUNDS = "multiplayerRounds";
    public static final String MULT_STATE = "state";
    /**
     * Bot games are created in the closed state and friend games in the open state; updateRound
     * moves a game to completed, and updateDataOnGames moves it to closed.
     */
    public static final String MULT_STATE_CLOSED = "closed";
    public static final String MULT_STATE_COMPLETED = "completed";
    public static final String MULT_STATE_OPEN = "open";
    public static final String MULT_STATE_READY = "ready";
    public static final String MULT_TURN = "turn";
    public static final String MULT_TURN_OPPONENTS = "opponentsturn";
    public static final String MULT_TURN_YOUR = "yourturn";
    public static final String MULT_WINNER = "winner";
    public static final String MULT_YOURSCORE = "yourScore";

    /**
     * UNKOWN_ERROR is reported for device store failures, INTERNET_ERROR for failed Firestore or
     * callable-function calls, and INVALIDDOC_ERROR when a Firestore game document does not exist.
     */
    public enum ERRORS {UNKOWN_ERROR, INTERNET_ERROR, INVALIDDOC_ERROR}

    /**
     * The game this manager works on. Each load or write path replaces it, and most accessors
     * dereference it, so a load must have finished before they are called.
     */
    private MultiplayerGameModel multiplayerGame = new MultiplayerGameModel();
    private FirebaseFirestore db = FirebaseFirestore.getInstance();

    /**
     * Set by getMultiplayerSnapshot and detached by removeFirestorelistener.
     */
    private ListenerRegistration gameListener;
    /**
     * Holds the ObjectBox query subscription made by getLocalMultiplayerGameWithListener, so that
     * it can be cancelled as a group.
     */
    private DataSubscriptionList localListener = new DataSubscriptionList();

    private MultiplayerGameListener listener = null;
    /**
     * Set by updateDataOnGames and told whether that batch write succeeded.
     */
    private MultiplayerUpdateGamesDataListener listenerUpdateGames = null;
    /**
     * These first helpers are built against the default model with the user taken as player1.
     * onGameDataLoaded and updateGameData replace them once the real sides are known.
     */
    private PlayerDataHelper playerDataHelper = new PlayerDataHelper(multiplayerGame, MULT_PLAYER1);
    private PlayerDataHelper opponentDataHelper = new PlayerDataHelper(multiplayerGame, MULT_PLAYER2);

    /**
     * The same uid is used for every bot opponent, so the bot's id alone does not tell bot games
     * apart.
     */
    private static String botId = "multiplayerBot";
    /**
     * Display names for bot opponents; getRandomBot picks one uniformly at random.
     */
    private static String[] botNames = {"Divit", "Grace", "Vihaan", "Ella", "Aarav", "Tamsin Velcroft", "Wilson", "Vanya", "Leah", "Divyansh",
            "Toby", "Adam", "Dylan", "Kennedy", "Lola", "Zachary", "Elizabeth", "Emily", "Lyla", "Charles", "Molly", "Noreen Ashdale", "Nancy",
            "Nathan", "Prisha", "Olivia", "Eshan", "Isaac", "Charvi", "Luna", "Shreyas", "Corin Mayfield", "SaiTej", "Petra Lindqvane", "Samantha",
            "Jack", "Abigail", "Pranay", "Eva", "Ahana", "Ethan", "Kiara", "Leon", "Gabriel", "Rohan", "Maribel Thornquist", "Evelyn", "Khushi",
            "Sofia", "Rachit", "Darshit", "Blake", "Iris", "Reuben", "Tommy", "Yashvi", "Elsie", "Owen Hartridge", "Drishya", "Saanvi", "Nitya",
            "Vedika", "Navya", "Theo", "Bhavya", "Harvey", "Hunter", "Aria", "Jackson", "Emma", "Vritika", "Orla", "Shlok", "Layla", "Matthew",
            "Mishti", "Mahika", "Aayush", "Logan", "Priyansh", "Tara", "Anaya", "Ellis", "Catherine", "Felix", "Sarah", "Anika", "Lucy", "Jiya",
            "Robyn", "Lily", "Harikiran", "Bhavin", "Selma Brightwood", "Aditi", "Tanya", "Hrishita", "Julia", "Michael", "Noor Calloway", "Darcy",
            "Greta Fennimore", "Kashvi", "Jesse", "Nishith", "Liam", "Taylor", "Matilda", "Amelia", "Anvi", "Aisha", "Rory", "Chloe", "Tyler",
            "Ines Varlow", "Finley", "Victoria", "Riya", "Poppy", "Sophia", "Mitul", "Kaia Rendwick", "Anna", "Gracie", "George", "Aarush",
            "Benjamin", "Darcie", "Arlo", "Eleanor", "Stanley", "Joseph", "Lewis", "Reggie", "Ryan", "Dhruv", "Vivaan", "Ollie", "Harley",
            "Luke", "Madhup", "Ralph", "Mila", "Indranil", "Inaaya", "Alexa", "Anthony", "Oliver", "Mia", "Helen", "Millie", "Wren Halloway",
            "Vaibhav", "Parinaaz", "Harry", "Rosie", "Devansh", "Ezra", "Ranbir", "Hannah", "Yakshit", "Zara", "Advika", "Edith", "Indrajit",
            "Akarsh", "Jacob", "Faiyaz", "Riley", "Harper", "Clara", "Aurora", "Roman", "Bobby", "Martha", "Caleb", "Himmat", "Jones",
            "Austin", "Luca", "Leo", "Clark", "Louis", "Eliza", "Ava", "Ira", "Maria", "Charlie", "Henry", "Freya", "Vardaniya", "Ronnie",
            "Archie", "Myra", "Dexter", "Jayesh", "Jenson", "Harriet", "Emilia", "Elliot", "Jayden", "Alexander", "Lucas", "Phoebe", "Ada Merriweather",
            "Megan", "William", "Samaira", "Kai", "Lakshit", "Teddy", "Albert", "Willow", "Siya", "Maya", "Elijah", "Lina Ostrow", "Shray",
            "Johnson", "Finn", "Daniel", "Gurkiran", "Uthkarsh", "Hallie", "Georgia", "Melissa", "Christopher", "Beth Carrowby", "James", "Jaxon",
            "Claire", "Edward", "Isabelle", "Mohammed", "Samuel", "Alex", "Max", "Sophie", "Mason", "Maisie", "Samar", "Sahil", "Alice", "Jivika",
            "Hiran", "Bonnie", "Jessica", "Jake", "Daisy", "Noah", "Albie", "Thomas", "Evie", "Alfie", "Tushar", "Williams", "Theodore", "Sana",
            "Erin", "Shanaya", "Amelie", "Esme", "Jane", "Aradhya", "Shaan", "Frederick", "Ivy", "Freddie", "Pari", "Joshua", "Reyansh", "Jude",
            "Caroline", "Lakshay", "Louie", "Aniruddh", "Neerav", "Alisha", "Joanna", "Mabel Quarry", "Ellie", "Keya", "Chirag", "Arnav",
            "Kavya", "Bella", "Kiaan", "Ibrahim", "Harrison", "Isla", "Hugo", "Pihu", "Holly", "Hansh", "Sienna", "Neysa", "Arthur", "Aaryahi",
            "Advik", "Adah"};

    /**
     * Leaves no game loaded. getGameAsString then returns null, and the other accessors need a
     * load first.
     */
    public MultiplayerGameDataManager() {
        multiplayerGame = null;
    }

    public MultiplayerGameDataManager(MultiplayerGameListener listener) {
        this.listener = listener;

    }

    /**
     * The game is parsed at once. No listener is set yet, so only the helpers are rebuilt and no
     * callback fires.
     */
    public MultiplayerGameDataManager(String dbID, String activeMultiPlayerGame) {
        loadGameFromString(activeMultiPlayerGame, dbID);
    }

    public void setCustomObjectListener(MultiplayerGameListener listener) {
        this.listener = listener;
    }

    /**
     * Detaches both the Firestore snapshot listener and the ObjectBox subscriptions, so that later
     * changes stop reloading the game.
     */
    public void removeFirestorelistener() {
        if (gameListener != null) gameListener.remove();
        if (localListener != null) localListener.cancel();

    }

    /**
     * Pending async results still update the fields after this, but nobody is notified.
     */
    public void removeListener() {
        if (listener != null) listener = null;

    }

    /**
     * The helpers must be rebuilt before the callback so the listener reads scores from the
     * current model. For a local game the user is always player1.
     */
    private void onGameDataLoaded() {

        playerDataHelper = new PlayerDataHelper(this.multiplayerGame, this.isUserPlayer1() ? MULT_PLAYER1 : MULT_PLAYER2);
        opponentDataHelper = new PlayerDataHelper(this.multiplayerGame, this.isUserPlayer1() ? MULT_PLAYER2 : MULT_PLAYER1);
        if (listener != null) {
            listener.onGameDataLoaded();
        }
    }

    /**
     * This and the forwarding helpers below do nothing when no listener is set.
     */
    private void onGameDataLoadFailed(ERRORS err) {
        if (listener != null) {
            listener.onGameDataLoadFailed(err);
        }
    }

    private void unableToCreateGame() {
        if (listener != null) {
            listener.unableToCreateGame();
        }
    }

    private void onOpponentIdFound(String opponent_id) {
        if (listener != null) {
            listener.onOpponentIdFound(opponent_id);
        }
    }

    private void onFailedToGetOpponentId() {
        if (listener != null) {
            listener.onFailedToGetOpponentId();
        }
    }

    /**
     * Returns null when nobody is signed in. In that case isUserPlayer1 is false for an online
     * game, and the user is seen from the player2 side.
     */
    private String getAuthUserID() {
        if (FirebaseAuth.getInstance().getCurrentUser() != null) {
            return FirebaseAuth.getInstance().getCurrentUser().getUid();
        } else {
            return null;
        }
    }

    public PlayerDataHelper getUserObject() {
        return this.playerDataHelper;
    }

    public PlayerDataHelper getOpponentObject() {
        return this.opponentDataHelper;
    }

    public String getGameID() {
        return multiplayerGame.id;
    }

    /**
     * On a local game the device user always holds the player1 slot and the bot holds player2,
     * which matches how updateUserMultiplayerGame and updateBotMultiplayerGame pick slots.
     */
    public boolean isUserPlayer1() {
        if (!multiplayerGame.isLocalGame()) {
            return multiplayerGame.getPlayer1_ID().equals(getAuthUserID());
        } else {
            return true;
        }
    }

    public boolean isBotGame() {
        return multiplayerGame.isWithBot();
    }

    public boolean isMatchCompleted() {
        return multiplayerGame.getState().equals(MULT_STATE_COMPLETED);
    }

    public boolean isLocalGame() {
        return multiplayerGame.isLocalGame();
    }

    public boolean isMatchOpen() {
        return multiplayerGame.getState().equals(MULT_STATE_OPEN);
    }

    public HashMap<String, MultiplayerRoundModel> getRoundsInList() {
        return multiplayerGame.getMultiplayerRounds();
    }

    /**
     * Compares the user's current round with the number of rounds. With three rounds, a current
     * round of 3 still allows play and 4 does not.
     */
    public boolean canUserPlay() {
        Log.d(TAG, "canUserPlay: getUserCurrentRound " + this.getUserCurrentRound() + "getMultiplayerRounds " + multiplayerGame.getMultiplayerRounds().size());
        return (this.getUserCurrentRound() <= multiplayerGame.getMultiplayerRounds().size());
    }

    public Integer getUserCurrentRound() {
        return this.getUserObject().getCurrentRound();
    }

    /**
     * Maps a slot key to the user's or the opponent's helper, depending on which slot the user
     * holds. Any other key gives 0.
     */
    public Integer getPlayerCurrentRound(String playerId) {
        if ((playerId.equals(MULT_PLAYER1) && isUserPlayer1()) || (playerId.equals(MULT_PLAYER2) && !isUserPlayer1())) {
            return this.getUserObject().getCurrentRound();
        } else if ((playerId.equals(MULT_PLAYER1) && !isUserPlayer1()) || (playerId.equals(MULT_PLAYER2) && isUserPlayer1())) {
            return this.getOpponentObject().getCurrentRound();
        } else {
            return 0;
        }
    }

    public String getUserCurrentRoundStr() {
        return String.valueOf(this.getUserCurrentRound());
    }

    /**
     * Scans the rounds in map order and returns the stored game data of the first round whose game
     * id matches, ignoring case. Returns null when no round matches.
     */
    public String getCurrentRoundGameData(String selectedGameID) {
        HashMap<String, MultiplayerRoundModel> gamesList = getRoundsInList();
        Iterator it = gamesList.keySet().iterator();
        while (it.hasNext()) {
            String key = String.valueOf(it.next());
            MultiplayerRoundModel model = gamesList.get(key);
            if (model.getGameID().equalsIgnoreCase(selectedGameID)) {
                return model.getGameData();
            }
        }
        return null;
    }

    /**
     * Uses the same lookup as getCurrentRoundGameData, but returns the round's average score as
     * text, or "0" when no round matches.
     */
    public String getCurrentRoundAverage(String selectedGameID) {
        HashMap<String, MultiplayerRoundModel> gamesList = getRoundsInList();
        Iterator it = gamesList.keySet().iterator();
        while (it.hasNext()) {
            String key = String.valueOf(it.next());
            MultiplayerRoundModel model = gamesList.get(key);
            if (model.getGameID().equalsIgnoreCase(selectedGameID)) {
                return String.valueOf(model.getAverageScore());
            }
        }
        return "0";
    }

    /**
     * A null uid never counts as a player.
     */
    public boolean isAPlayer(String uid) {
        return (uid != null && uid.equals(multiplayerGame.getPlayer1_ID())) || (uid != null && uid.equals(multiplayerGame.getPlayer2_ID()));
    }


    /**
     * The id is not part of the JSON, so it is attached from dbID after parsing. Any exception,
     * including malformed JSON, is only logged, and the listener gets no failure callback.
     */
    public void loadGameFromString(String multiGameData, String dbID) {
        try {
            Gson gson = new Gson();
            Type MultiplayerGameModelType = new TypeToken<MultiplayerGameModel>() {
            }.getType();
            multiplayerGame = gson.fromJson(multiGameData, MultiplayerGameModelType);
            multiplayerGame = multiplayerGame.withId(dbID);
            onGameDataLoaded();
        } catch (Exception ex) {
            Log.e(TAG, "ErrorLoadingTheGame", ex);
        }
    }

    /**
     * Takes the id from the document id. Unlike the public loaders it does not call
     * onGameDataLoaded; callers do that once they have finished with the model.
     */
    private void loadGameFromSnapshot(DocumentSnapshot documentSnapshot) {
        multiplayerGame = documentSnapshot.toObject(MultiplayerGameModel.class).withId(documentSnapshot.getId());
    }

    /**
     * Gives the JSON form that loadGameFromString reads back.
     */
    public String getGameAsString() {
        Gson gson = new Gson();
        return multiplayerGame != null ? gson.toJson(multiplayerGame) : null;
    }

    /**
     * Subscribes to the local game so that every stored change to it
     * reloads the game data
     **/
    public void getLocalMultiplayerGameWithListener(String gameID, BoxStore localData) {
        // Cancelling first makes a repeat call replace the old subscription instead of adding a
        // second observer.
        localListener.cancel();
        Box<MultiplayerGameModel> multiplayerGameBox = localData.boxFor(MultiplayerGameModel.class);
        if (localListener.getActiveSubscriptionCount() == 0) {
            // gameID must be a numeric ObjectBox id, otherwise Long.parseLong throws here. The
            // observer gets the current result on subscribing and again after each change to
            // matching records.
            multiplayerGameBox.query().equal(MultiplayerGameModel_.dbID, Long.parseLong(gameID)).build()
                    .subscribe(localListener).observer(new DataObserver<List<MultiplayerGameModel>>() {
                @Override
                public void onData(@NonNull List<MultiplayerGameModel> data) {
                    // No matching record means the game is not on the device, which is reported as
                    // UNKOWN_ERROR.
                    if (data.isEmpty()) {
                        Log.d(TAG, "onData: ISEMPTY");
                        onGameDataLoadFailed(ERRORS.UNKOWN_ERROR);
                    } else {
                        // Only the first match is used, and the string id is attached again so
                        // that later writes can find the record.
                        multiplayerGame = data.get(0).withId(gameID);
                        onGameDataLoaded();
                        Log.d(TAG, "onData: " + data.size());
                    }
                }
            });
        }

    }

    /**
     * Reads the local game once and gives its state at the time it was called
     **/
    public void getLocalMultiplayerGame(String gameID, BoxStore localData) {
        Box<MultiplayerGameModel> multiplayerGameBox = localData.boxFor(MultiplayerGameModel.class);
        // Box.get returns null for an unknown id, and that case goes to the failure branch.
        multiplayerGame = multiplayerGameBox.get(Long.parseLong(gameID));
        if (multiplayerGame != null) {
            onGameDataLoaded();
        } else {
            onGameDataLoadFailed(ERRORS.UNKOWN_ERROR);
        }
    }

    /**
     * Listens to the game document in Firestore and reloads the game on every change
     **/
    public void getMultiplayerSnapshot(String gameId) {
        // The registration is kept so removeFirestorelistener can detach it. Each document change
        // fires onEvent again and reloads the whole model.
        gameListener = db.document("MultiplayerGames/" + gameId).addSnapshotListener(new EventListener<DocumentSnapshot>() {
            @Override
            public void onEvent(@Nullable DocumentSnapshot snapshot, @Nullable FirebaseFirestoreException e) {
                // An error event carries no snapshot; it is reported once, as INTERNET_ERROR.
                if (e != null) {
                    onGameDataLoadFailed(ERRORS.INTERNET_ERROR);
                    Log.e(TAG, "onEvent: " + gameId + " ", e);
                    return;
                }
                // A missing document is reported as INVALIDDOC_ERROR, but the listener stays
                // attached and reloads if the document appears later.
                if (snapshot != null && snapshot.exists()) {
                    loadGameFromSnapshot(snapshot);
                    onGameDataLoaded();
                } else {
                    onGameDataLoadFailed(ERRORS.INVALIDDOC_ERROR);
                    Log.d(TAG, "No such document");
                }
            }
        });
    }

    /**
     * Reads the document once. It has three outcomes: loaded, missing (INVALIDDOC_ERROR), or a
     * failed read (INTERNET_ERROR).
     */
    public void getMultiplayerGame(String gameID) {
        db.document("MultiplayerGames/" + gameID).get().addOnCompleteListener(new OnCompleteListener<DocumentSnapshot>() {
            @Override
            public void onComplete(@NonNull Task<DocumentSnapshot> task) {
                if (task.isSuccessful()) {
                    DocumentSnapshot document = task.getResult();
                    if (document != null && document.exists()) {
                        loadGameFromSnapshot(document);
                        onGameDataLoaded();
                        Log.d(TAG, "DocumentSnapshot data: " + task.getResult().getData());
                    } else {
                        onGameDataLoadFailed(ERRORS.INVALIDDOC_ERROR);
                        Log.d(TAG, "No such document");
                    }
                } else {
                    onGameDataLoadFailed(ERRORS.INTERNET_ERROR);
                    Log.d(TAG, "get failed with ", task.getException());
                }
            }
        });
    }

    /**
     * Builds a new game with the current user and the opponent, plus a summary document for each
     * side, then writes it online or on the device as saveDB chooses. player1Doc is filled with
     * the opponent's details and player2Doc with the current user's details.
     */
    private void createNewFriendGame(OpponentDetailsModel opponentDetailsModel, boolean saveDB, GameScoreStatsDataProvider statsDataProvider) {
        String player2ID = GameDataManager.getInstance().getUserID();
        String player2Name = GameDataManager.getInstance().getUserFullName();
        String player2photo = GameDataManager.getInstance().getUserPhotoUrl();
        // A signed-out user is named "You". That name only reaches a saved game when saveDB is
        // true, because the online path rejects a null user id below.
        if (player2ID == null) {
            player2Name = "You";
        }
        String matchState = opponentDetailsModel.isWithBot() ? MULT_STATE_CLOSED : MULT_STATE_OPEN;
        String[] gameIDs = opponentDetailsModel.getGameIDs();
        long[] roundAverages = new long[gameIDs.length];
        int i = 0;
        for (String gameID : gameIDs) {
            // Each round's average is the mean of the user's latest score for that game and the
            // opponent's figure, in integer arithmetic. For example, 70 and 85 give 155 / 2 = 77.
            // getGamesAverages must have at least as many entries as gameIDs. This loop runs
            // before the validation below.
            roundAverages[i] = (statsDataProvider.getLatestGameScore(Integer.parseInt(gameID)) + opponentDetailsModel.getGamesAverages()[i]) / 2;
            i++;
        }

        // The opponent's id and name are always required. The user's id and name are required only
        // for online games.
        if (opponentDetailsModel.getFriendID() == null || opponentDetailsModel.getFriendName() == null ||
                (!saveDB && (player2Name == null || player2ID == null))) {
            unableToCreateGame();
        } else {
            MultiplayerGameModel multiGame = new MultiplayerGameModel(gameIDs, player2Name, opponentDetailsModel.getFriendName(), player2ID, opponentDetailsModel.getFriendID(), player2photo, opponentDetailsModel.getFriendUrl());
            multiGame.setWithBot(opponentDetailsModel.isWithBot());
            multiGame.initializeRoundAverages(roundAverages);
            multiGame.setState(matchState);
            PendingGamesDoc player1Doc = new PendingGamesDoc(opponentDetailsModel.getFriendName(), opponentDetailsModel.getFriendID(), opponentDetailsModel.getFriendUrl(), gameIDs.length, matchState, 0L, 0L, opponentDetailsModel.isWithBot(), true);
            PendingGamesDoc player2Doc = new PendingGamesDoc(player2Name, player2ID, player2photo, gameIDs.length, matchState, 0L, 0L, opponentDetailsModel.isWithBot(), false);
            // Asks Firestore for a fresh random document id without writing anything. Local games
            // are keyed by the id ObjectBox assigns on put.
            String multiGameID = db.collection("MultiplayerGames").document().getId();
            if (!saveDB) {
                writeToFirestore(multiGame, multiGameID, player1Doc, player2Doc);
            } else {
                writeToLocalData(multiGame, multiGameID, player1Doc, player2Doc);
            }
        }
    }

    /**
     * The game is complete only once both players have a score for every round. Totals are then
     * compared as integers and the winner is stored as a slot key or as draw. For example, if the
     * user holds player2 and has 150 against 140, the winner is player2. Before completion, the
     * state is left unchanged.
     */
    private void updateRound() {
        if (this.getRoundsInList().size() == this.getUserObject().getUserScores().size() && this.getRoundsInList().size() == this.getOpponentObject().getUserScores().size()) {
            //TERMINATING CONDITION
            multiplayerGame.setState(MULT_STATE_COMPLETED);
            if (Integer.parseInt(playerDataHelper.getUserScoreTotal()) == Integer.parseInt(opponentDataHelper.getUserScoreTotal())) {
                multiplayerGame.setWinner(MULT_DRAW);
            } else if (Integer.parseInt(playerDataHelper.getUserScoreTotal()) > Integer.parseInt(opponentDataHelper.getUserScoreTotal())) {
                if (isUserPlayer1()) {
                    multiplayerGame.setWinner(MULT_PLAYER1);
                } else {
                    multiplayerGame.setWinner(MULT_PLAYER2);
                }
            } else {
                if (isUserPlayer1()) {
                    multiplayerGame.setWinner(MULT_PLAYER2);
                } else {
                    multiplayerGame.setWinner(MULT_PLAYER1);
                }
            }
        }
    }

    /**
     * Online, the slot comes from the signed-in uid; locally, the user always writes player1.
     */
    public void updateUserMultiplayerGame(int totalScore) {
        if (!multiplayerGame.isLocalGame()) {
            this.updateMultiplayerGame(totalScore, !isUserPlayer1() ? MULT_PLAYER2 : MULT_PLAYER1, multiplayerGame.id);
            Log.d(TAG, "updateUserMultiplayerGame: ");
        } else {
            Log.d(TAG, "updateUserMultiplayerGame: SAVE THIS " + totalScore);
            this.updateLocalMultiplayerGame(totalScore, MULT_PLAYER1, multiplayerGame.id);
        }
    }

    /**
     * The bot takes whichever slot the user does not hold. isLocal must agree with the game's own
     * local flag, the game must be a bot game, and the opponent must still have unscored rounds.
     * Any other case throws, so callers must check first.
     */
    public void updateBotMultiplayerGame(int totalScore, String multiPlayerGameID, boolean isLocal) {
        Log.d(TAG, "updateBotMultiplayerGame: ");
        if (!isLocal && !multiplayerGame.isLocalGame() && multiplayerGame.isWithBot() && getOpponentObject().getUserScores().size() < getRoundsInList().size()) {
            this.updateMultiplayerGame(totalScore, !isUserPlayer1() ? MULT_PLAYER1 : MULT_PLAYER2, multiPlayerGameID);
        } else if (isLocal && multiplayerGame.isLocalGame() && multiplayerGame.isWithBot() && getOpponentObject().getUserScores().size() < getRoundsInList().size()) {
            this.updateLocalMultiplayerGame(totalScore, MULT_PLAYER2, multiPlayerGameID);
        } else {
            throw new RuntimeException("updateBotMultiplayerGame : Failed condition check");
        }
    }

    /**
     * Puts the score into the first round, in order "1" to n, whose score is empty for this
     * player. The round keys must therefore be consecutive numbers starting at 1. For example,
     * with three rounds where player1 has scored rounds 1 and 2, the score goes into round "3". If
     * every round is already filled for this player, it throws.
     */
    private void updateGameData(int totalScore, String player) {
        //Get all Games in gamelist
        String currentRoundID = "";
        int allRoundsCount = this.getRoundsInList().size();
        for (int i = 1; i <= allRoundsCount; ++i) {
            currentRoundID = String.valueOf(i);
            if (this.getRoundsInList().get(currentRoundID).getP1Score() == null && player.equals(MULT_PLAYER1)) {
                this.getRoundsInList().get(currentRoundID).setP1Score(String.valueOf(totalScore));
                break;
            } else if (this.getRoundsInList().get(currentRoundID).getP2Score() == null && player.equals(MULT_PLAYER2)) {
                this.getRoundsInList().get(currentRoundID).setP2Score(String.valueOf(totalScore));
                break;
            } else if (allRoundsCount == i) {
                throw new RuntimeException("Unable continue game.");
            }
        }
        Log.d(TAG, "updateGameData: currentRound" + currentRoundID);
        // The helpers are rebuilt from the changed rounds before updateRound reads their score
        // counts and totals.
        playerDataHelper = new PlayerDataHelper(multiplayerGame, isUserPlayer1() ? MULT_PLAYER1 : MULT_PLAYER2);
        opponentDataHelper = new PlayerDataHelper(multiplayerGame, isUserPlayer1() ? MULT_PLAYER2 : MULT_PLAYER1);
        this.updateRound();
    }

    /**
     * A bot gets the shared bot uid, a random name, the bot flag and no photo.
     */
    public static UserFriendModel getRandomBot() {
        UserFriendModel randomBot = new UserFriendModel();
        Random r = new Random();
        randomBot.setUid(botId);
        randomBot.setName(botNames[r.nextInt(botNames.length)]);
        randomBot.setBot(true);
        return randomBot;
    }

    /**
     * gameIDs is a comma-separated list of numeric game ids. The opponent averages are the user's
     * own latest scores, so each round average becomes (x + x) / 2 = x.
     */
    public void createBotGame(UserFriendModel bot, String gameIDs, boolean saveDB, Context activity) {
        GameScoreStatsDataProvider statsDataProvider = GameDataManager.getInstance().getStatsDataProvider(activity);
        OpponentDetailsModel model = new OpponentDetailsModel();
        model.setFriendID(bot.getUid());
        model.setFriendName(bot.getName());
        model.setFriendUrl(bot.getPhotoUrl());
        model.setWithBot(bot.isBot());
        model.setGameIDs(gameIDs.split(","));
        String[] gameIDsL = model.getGameIDs();
        long[] roundAverages = new long[gameIDsL.length];
        int i = 0;
        for (String gameID : gameIDsL) {
            roundAverages[i] = statsDataProvider.getLatestGameScore(Integer.parseInt(gameID));
            i++;
        }
        model.setGamesAverages(roundAverages);
        createNewFriendGame(model, saveDB, statsDataProvider);
    }

    /**
     * Asks the get_opponent_details callable function for the opponent's data for the given game
     * ids. The function's result is passed on as JSON text to build an online game.
     */
    public void firebaseFunctionCreateNewGameOpponent(String opponent_id, String gameID, Context activity) {
        GameScoreStatsDataProvider statsDataProvider = GameDataManager.getInstance().getStatsDataProvider(activity);
        FirebaseFunctions functions = FirebaseFunctions.getInstance();
        JSONObject callData = new JSONObject();
        try {
            callData.put("Opponent", opponent_id);
            callData.put("gameIDs", gameID);
        } catch (Exception e) {
            Log.e(TAG, "firebaseFunctionCreateNewGameOpponent: ", e);
            return;
        }
        functions.getHttpsCallable("get_opponent_details")
                .call(callData.toString())
                .continueWith(new Continuation<HttpsCallableResult, String>() {
                    @Override
                    public String then(@NonNull Task<HttpsCallableResult> task) throws Exception {
                        String result = null;
                        // On success the result data's string form is parsed and the game is
                        // created. A failed call is reported as INTERNET_ERROR.
                        if (task.isSuccessful()) {
                            result = task.getResult().getData().toString();
                            processOpponentDetails(result, statsDataProvider);
                            Log.d(TAG, "firebaseFunctionsCall then: " + result);
                        } else {
                            Log.e(TAG, "firebaseFunctionsCall then: ", task.getException());
                            onGameDataLoadFailed(ERRORS.INTERNET_ERROR);
                        }
                        return result;
                    }
                });
    }

    /**
     * Any exception from parsing, or thrown while building the game before its async write, is
     * reported as unableToCreateGame.
     */
    private void processOpponentDetails(String result, GameScoreStatsDataProvider statsDataProvider) {
        try {
            Gson gson = new Gson();
            Type OpponentDetailsModelType = new TypeToken<OpponentDetailsModel>() {
            }.getType();
            OpponentDetailsModel details = gson.fromJson(result, OpponentDetailsModelType);
            createNewFriendGame(details, false, statsDataProvider);
        } catch (Exception ex) {
            unableToCreateGame();
            Log.e(TAG, "processOpponentDetails: ", ex);
        }
    }

    /**
     * Asks the listener to start the bot when the game is a bot game, is not complete, and the
     * opponent has fewer scores than there are rounds. It is called only after a successful online
     * score update.
     */
    private void isBotTurn() {
        if (multiplayerGame.isWithBot() && !this.isMatchCompleted() && listener != null) {
            if (this.getRoundsInList().size() > getOpponentObject().getUserScores().size()) {
                listener.launchBot(multiplayerGame.id);
            }
        }

    }

    /**
     * Builds a JSON map from game id to reference scores for the bot, taken from the user's stored
     * game data. Each entry holds the average of the last three recent scores and the highest and
     * lowest top scores. Games with no recent scores are skipped.
     */
    private String composeReferenceScoresForBot() {
        Map<String, BotReferenceScoresModel> referenceScores = new HashMap<>();
        Gson gson = new Gson();
        Type type = new TypeToken<Map<String, UserGameDataModel>>() {
        }.getType();
        Map<String, UserGameDataModel> userGameData = gson.fromJson(GameDataManager.getInstance().getUserGameData(), type);
        for (String gameID : userGameData.keySet()) {
            UserGameScoreModel gameScoreModel = userGameData.get(gameID).getGame_scores();
            if (gameID == null || gameScoreModel.getGame_recent_scores() == null ||
                    gameScoreModel.getGame_recent_scores().size() == 0) {
                continue;
            }
            BotReferenceScoresModel referenceScoresVal = new BotReferenceScoresModel();
            try {
                List<Integer> topScores = gameScoreModel.getTop_scores();
                // The cast drops any fraction of the average.
                int recentAvg = (int) gameScoreModel.getRecentAverage(3);
                referenceScoresVal.setRecentAvg(recentAvg);
                if (!topScores.isEmpty()) {
                    int maxVal = Collections.max(topScores);
                    referenceScoresVal.setBestScore(maxVal);
                }
                if (!topScores.isEmpty()) {
                    int minVal = Collections.min(topScores);
                    referenceScoresVal.setLowestScore(minVal);
                }
            } catch (Exception ex) {
                Log.e(TAG, "composeReferenceScoresForBot: ", ex);
            }
            referenceScores.put(gameID, referenceScoresVal);
        }
        Log.e(TAG, "composeReferenceScoresForbot: " + gson.toJson(referenceScores));
        return gson.toJson(referenceScores);
    }

    /**
     * Work is named by the game id, as in launchBot, so this cancels that game's pending bot run.
     */
    public void cancelBotJob(Context context, String gameID) {
        WorkManager.getInstance(context).cancelUniqueWork(gameID);
    }

    /**
     * The reference scores are computed now, when the work is queued, not when the bot runs.
     */
    public void launchBot(Context context, String gameID, boolean isLocal) {
        Data inputData = new Data.Builder()
                .putString("GameData", composeReferenceScoresForBot())
                .putBoolean("MULISLOCAL_BL", isLocal)
                .putString("gameID", gameID)
                .build();

        // The bot job waits for a network connection and starts no sooner than one minute after
        // being queued.
        Constraints constrains = new Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build();

        OneTimeWorkRequest workRequest = new OneTimeWorkRequest.Builder(BotBackgroundJob.class)
                .setInputData(inputData)
                .setConstraints(constrains)
                .setInitialDelay(1, TimeUnit.MINUTES)
                .build();
        // With REPLACE, launching again for the same game drops the pending request and restarts
        // the delay, so each game has at most one queued bot job.
        WorkManager.getInstance(context).enqueueUniqueWork(gameID, ExistingWorkPolicy.REPLACE, workRequest);
    }

    /** Stores each round's game data on the game and closes it for both players **/
    public void updateDataOnGames(HashMap<String, String> gamesData, MultiplayerUpdateGamesDataListener updateGamesDataListener) {
        listenerUpdateGames = updateGamesDataListener;
        String multiGameID = this.multiplayerGame != null ? this.multiplayerGame.id : null;
        if (multiGameID != null && this.multiplayerGame != null && this.multiplayerGame.getPlayer1_ID() != null && this.multiplayerGame.getPlayer2_ID() != null) {
            HashMap<String, MultiplayerRoundModel> rounds = this.multiplayerGame.getMultiplayerRounds();
            for (String roundId : rounds.keySet()) {
                String gameId = rounds.get(roundId).getGameID();
                // Each round receives the data stored under its game id. A round whose id is
                // missing from gamesData gets null.
                this.multiplayerGame.getMultiplayerRounds().get(roundId).setGameData(gamesData.get(gameId));
                Log.d(TAG, "updateDataOnGames: " + gamesData.get(gameId));
            }
            multiplayerGame.setState(MULT_STATE_CLOSED);
            DocumentReference multiGame = db.collection("MultiplayerGames").document(multiGameID);
            // last_modified is cleared before each Firestore write of the model, as in the other
            // write paths.
            multiplayerGame.setLast_modified(null);
            //MULTIGAME REFERENCES
            DocumentReference player1Doc = db.document("Users/" + multiplayerGame.getPlayer1_ID() + "/MultiplayerGames/" + multiGameID);
            DocumentReference player2Doc = db.document("Users/" + multiplayerGame.getPlayer2_ID() + "/MultiplayerGames/" + multiGameID);
            // The batch commits all three writes or none. The player documents are updated, not
            // set, so they must already exist.
            WriteBatch batch = db.batch();
            batch.set(multiGame, multiplayerGame);

            //FRIENDGAME REFERENCES
            batch.update(player1Doc, MULT_STATE, MULT_STATE_CLOSED);
            batch.update(player2Doc, MULT_STATE, MULT_STATE_CLOSED);

            batch.commit().addOnSuccessListener(new OnSuccessListener<Void>() {
                @Override
                public void onSuccess(Void aVoid) {
                    listenerUpdateGames.onGameDataSet();
                }
            }).addOnFailureListener(new OnFailureListener() {
                @Override
                public void onFailure(@NonNull Exception e) {
                    listenerUpdateGames.onGameDataSetFailed();
                    Log.d(TAG, "onFailure: game creation failed");
                }
            });
        } else {
            updateGamesDataListener.onGameDataSetFailed();
        }
    }

    /**
     * Applies a score to a local game inside one ObjectBox transaction and updates the stored
     * summary document to match. The BoxStore comes from the listener, so with no listener nothing
     * is saved and UNKOWN_ERROR is reported.
     */
    private void updateLocalMultiplayerGame(int totalScore, String player, String multiplayerGameID) {
        BoxStore objectBoxStore = (listener != null) ? listener.fetchBoxStore() : null;
        if (objectBoxStore == null) {
            this.onGameDataLoadFailed(ERRORS.UNKOWN_ERROR);
            return;
        }
        final Box<MultiplayerGameModel> multiplayerGameBox = objectBoxStore.boxFor(MultiplayerGameModel.class);
        final Box<PendingGamesDoc> pendingGamesDocBox = objectBoxStore.boxFor(PendingGamesDoc.class);

        try {
            objectBoxStore.callInTx(new Callable<Object>() {
                @Override
                public Object call() throws Exception {
                    // The game and its summary share one numeric id, which writeToLocalData sets
                    // up.
                    PendingGamesDoc doc = pendingGamesDocBox.get(Long.parseLong(multiplayerGameID));
                    // The game is reloaded from the box, so the score is applied to the stored
                    // copy rather than to the in-memory one.
                    multiplayerGame = multiplayerGameBox.get(Long.parseLong(multiplayerGameID)).withId(multiplayerGameID);
                    updateGameData(totalScore, player);
                    if (player.equals(MULT_PLAYER1)) {
                        // Running totals on the summary: for example, a yourScore of 120 plus 45
                        // becomes 165, and the round count goes up by one. Player2 scores go to
                        // the opponent fields instead.
                        doc.setYourScore(doc.getYourScore() + totalScore);
                        doc.setState(multiplayerGame.getState());
                        doc.setYourRound(doc.getYourRound() + 1);
                    } else {
                        doc.setOpponentScore(doc.getOpponentScore() + totalScore);
                        doc.setState(multiplayerGame.getState());
                        doc.setOpponentRound(doc.getOpponentRound() + 1);
                    }
                    multiplayerGameBox.put(multiplayerGame);
                    pendingGamesDocBox.put(doc);

                    // The listener is notified from inside the transaction callback, before
                    // callInTx returns.
                    onGameDataLoaded();
                    return null;
                }
            });
        } catch (Exception ex) {
            this.onGameDataLoadFailed(ERRORS.UNKOWN_ERROR);
            Log.e(TAG, "updateLocalMultiplayerGame: ", ex);
        }
    }

    /**
     * Applies a score to an online game in a Firestore transaction. The transaction function may
     * run more than once, and each run reloads the game from the snapshot, so the score is always
     * applied to the current server copy.
     */
    private void updateMultiplayerGame(int totalScore, String player, String multiplayerGameID) {
        Log.d(TAG, "updateMultiplayerGame: ");
        final DocumentReference gameref = db.collection("MultiplayerGames").document(multiplayerGameID);
        db.runTransaction(new Transaction.Function<Void>() {
            @Override
            public Void apply(Transaction transaction) throws FirebaseFirestoreException {
                DocumentSnapshot snapshot = transaction.get(gameref);
                // If the game document is missing, the transaction fails and the failure listener
                // reports INTERNET_ERROR.
                loadGameFromSnapshot(snapshot);
                updateGameData(totalScore, player);
                Map<String, Object> player1UserDoc;
                Map<String, Object> player2UserDoc;
                DocumentReference player1Doc = db.document("Users/" + multiplayerGame.getPlayer1_ID() + "/MultiplayerGames/" + multiplayerGameID);
                DocumentReference player2Doc = db.document("Users/" + multiplayerGame.getPlayer2_ID() + "/MultiplayerGames/" + multiplayerGameID);
                if (multiplayerGame != null && multiplayerGame.id != null) {
                    // Each side's summary is built by its own helper, with the other helper passed
                    // in, and then filed under the matching player's path.
                    if (isUserPlayer1()) {
                        player1UserDoc = playerDataHelper.getUserrGameDoc(opponentDataHelper);
                        player2UserDoc = opponentDataHelper.getUserrGameDoc(playerDataHelper);
                    } else {
                        player1UserDoc = opponentDataHelper.getUserrGameDoc(playerDataHelper);
                        player2UserDoc = playerDataHelper.getUserrGameDoc(opponentDataHelper);
                    }
                    // If either summary is null, the transaction writes nothing, yet the success
                    // callbacks still run.
                    if (player1UserDoc != null && player2UserDoc != null) {
                        multiplayerGame.setLast_modified(null);
                        transaction.set(gameref, multiplayerGame);
                        transaction.update(player1Doc, player1UserDoc);
                        transaction.update(player2Doc, player2UserDoc);
                    }
                    return null;
                } else {
                    throw new RuntimeException("failed transaction");
                }
            }
        }).addOnSuccessListener(new OnSuccessListener<Void>() {
            @Override
            public void onSuccess(Void aVoid) {
                Log.d(TAG, "onSuccess: ");
                // The bot check runs before the listener is told about the new data.
                isBotTurn();
                onGameDataLoaded();

            }
        }).addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(@NonNull Exception e) {
                Log.d(TAG, "onFailure: ");
                onGameDataLoadFailed(ERRORS.INTERNET_ERROR);
                Log.e(TAG, "onFailure: ", e);
            }
        });
    }

    /**
     * Saves a new game on the device. Only the player1 summary is stored, and it is marked local.
     * The game's local flag makes isUserPlayer1 treat the user as player1.
     */
    private void writeToLocalData(MultiplayerGameModel multiGame, String multiGameID, PendingGamesDoc player1Doc, PendingGamesDoc player2Doc) {
        Gson gson = new Gson();
        Log.d(TAG, "writeToLocalData:multiGame " + gson.toJson(multiGame));
        Log.d(TAG, "writeToLocalData:player1Doc " + gson.toJson(player1Doc));
        BoxStore objectBoxStore = (listener != null) ? listener.fetchBoxStore() : null;
        if (objectBoxStore == null) {
            Log.d(TAG, "writeToLocalData: BOXSTORE NOT FOUND");
            this.unableToCreateGame();
            return;
        }
        player1Doc.setLocalGame(true);
        multiGame.setLocalGame(true);
        try {
            final Box<MultiplayerGameModel> multiplayerGameBox = objectBoxStore.boxFor(MultiplayerGameModel.class);
            final Box<PendingGamesDoc> pendingGamesDocBox = objectBoxStore.boxFor(PendingGamesDoc.class);
            // put returns the id ObjectBox assigns. The summary is given the same id so that both
            // records can later be fetched with one key.
            long dbID = multiplayerGameBox.put(multiGame);
            player1Doc.setDbID(dbID);
            pendingGamesDocBox.put(player1Doc);
            multiplayerGame = multiGame.withId(String.valueOf(dbID));
            onGameDataLoaded();

        } catch (Exception ex) {
            onGameDataLoadFailed(ERRORS.UNKOWN_ERROR);
            ex.printStackTrace();
        }
    }

    /**
     * Creates the game document and both summary documents in one atomic batch. multiplayerGame is
     * switched to the new game only after the commit succeeds.
     */
    private void writeToFirestore(MultiplayerGameModel multiGame, String multiGameID, PendingGamesDoc player1Doc, PendingGamesDoc player2Doc) {
        DocumentReference multiGameModelDocRef = db.collection("MultiplayerGames").document(multiGameID);
        multiGame.setLast_modified(null);
        DocumentReference player1DocRef = db.document("Users/" + multiGame.getPlayer1_ID() + "/MultiplayerGames/" + multiGameID);
        DocumentReference player2DocRef = db.document("Users/" + multiGame.getPlayer2_ID() + "/MultiplayerGames/" + multiGameID);
        WriteBatch batch = db.batch();
        batch.set(multiGameModelDocRef, multiGame);
        //FRIENDGAME REFERENCES
        batch.set(player1DocRef, player1Doc);
        batch.set(player2DocRef, player2Doc);

        batch.commit().addOnSuccessListener(new OnSuccessListener<Void>() {
            @Override
            public void onSuccess(Void aVoid) {
                Log.d(TAG, "onSuccess: new game created");
                multiplayerGame = multiGame.withId(multiGameID);
                onGameDataLoaded();

            }
        }).addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(@NonNull Exception e) {
                onGameDataLoadFailed(ERRORS.INTERNET_ERROR);
                Log.d(TAG, "onFailure: game creation failed");
            }
        });

    }

    /**
     * Looks up the uid stored for a Facebook id. A successful read of a missing document passes a
     * null uid to onOpponentIdFound.
     */
    public void getOpponentId(String facebookId) {
        db.collection("FacebookIdMap").document(facebookId).get().addOnCompleteListener(new OnCompleteListener<DocumentSnapshot>() {
            @Override
            public void onComplete(@NonNull Task<DocumentSnapshot> task) {
                if (task.isSuccessful()) {

                    onOpponentIdFound(task.getResult().getString("uid"));
                    Log.d(TAG, "onComplete: getOpponentID : " + String.valueOf(task.getResult()));
                } else {
                    onFailedToGetOpponentId();
                    Log.e(TAG, "onComplete: task failed getOpponentId : ", task.getException());
                }

            }
        });
    }

    /**
     * Callbacks for load, create and lookup results. fetchBoxStore supplies the device store for
     * local writes, and launchBot is asked to run the bot when it is the bot's turn.
     */
    public interface MultiplayerGameListener {
        void onGameDataLoaded();

        void onGameDataLoadFailed(ERRORS err);

        void unableToCreateGame();

        void onOpponentIdFound(String opponent_id);

        void onFailedToGetOpponentId();

        void launchBot(String gameID);

        BoxStore fetchBoxStore();
    }

    /**
     * Reports the result of the batch write made by updateDataOnGames.
     */
    public interface MultiplayerUpdateGamesDataListener {
        void onGameDataSet();

        void onGameDataSetFailed();
    }


}
