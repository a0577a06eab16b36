/*
 * Exercises multiplayer as a signed-up user: the game lists on Home's multiplayer tab, creating
 * games against a random bot or a friend, playing rounds in the engine, the bot's moves run by
 * WorkManager, and the results on the board. setUp installs a WorkManager whose executor runs work
 * on the calling thread, then signs up and keeps the user id. The seed helpers write a game
 * document and one summary for each player in a single Firestore batch. The doc and round helpers
 * read those back after idling the main looper so the tasks complete. playRound walks board,
 * intro, engine and game over, so tests chain it with botMoves to alternate the user's turns with
 * the bot's.
 */
package com.briberex.kettlemind.multiplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.work.Configuration;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.impl.WorkManagerImpl;
import androidx.work.impl.utils.taskexecutor.WorkManagerTaskExecutor;

import com.briberex.kettlemind.AppDriver;
import com.briberex.kettlemind.AuthSteps;
import com.briberex.kettlemind.Cocos2DAppActivity;
import com.briberex.kettlemind.HomeActivity;
import com.briberex.kettlemind.NativeCalls;
import com.briberex.kettlemind.R;
import com.briberex.kettlemind.data_handlers.GameDataManager;
import com.briberex.kettlemind.fcm.KMNotifActivity;
import com.briberex.kettlemind.multiplayer.model.MultiplayerGameModel;
import com.briberex.kettlemind.multiplayer.model.PendingGamesDoc;
import com.google.android.gms.tasks.Task;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.WriteBatch;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executor;

/** The multiplayer jobs, run as a signed-in user (games in the Firestore stand-in). */
@RunWith(RobolectricTestRunner.class)
public class MultiplayerJobsTest {

    /**
     * Used as the friend's user id in seeded games and friend lists; in games from seedFriendGame
     * the friend is player1.
     */
    private static final String FRIEND = "friend-grace";
    private Application app;
    private String uid;

    @Before
    public void setUp() throws Exception {
        AppDriver.freshProcess();
        app = RuntimeEnvironment.getApplication();
        // WorkManager as androidx.work.testing sets it up: in-memory database, work run at once.
        Executor now = new Executor() {
            @Override
            public void execute(Runnable command) {
                command.run();
            }
        };
        // Replaces the WorkManager singleton with one built on that executor; the final true
        // selects an in-memory database, so no work outlives a test.
        WorkManagerImpl.setDelegate(new WorkManagerImpl(app, new Configuration.Builder().setExecutor(now).build(),
                new WorkManagerTaskExecutor(now), true));
        AuthSteps.signUp("ada@example.com", "Ada", "Lovelace");
        // The multiplayer documents are keyed by this id, so the sign-up must have produced one.
        uid = GameDataManager.getInstance().getUserID();
        assertNotNull(uid);
    }

    private Activity multiplayerTab() {
        // A new Home is started on each call, so the list reflects documents written since the
        // previous call.
        Activity home = AppDriver.start(new Intent(app, HomeActivity.class));
        AppDriver.tap(home, R.id.navigation_multiplayer);
        return home;
    }

    private Intent continueIntent(String id) {
        // MODE_CONTINUE with a game id opens an existing game, and MULISLOCAL_BL false is the same
        // value the result dialog is expected to pass for this online game.
        return new Intent(app, MultiplayerGameActivity.class).putExtra("MODE", MultiplayerGameActivity.MODE_CONTINUE)
                .putExtra("MulGameID", id).putExtra("MULISLOCAL_BL", false);
    }

    /** A game against the bot, as the matching screen writes it (user: player1), with 2 rounds. */
    private String seedBotGame() {
        FirebaseFirestore db = FirebaseFirestore.getInstance();
        // document() with no path only makes a new random id; the documents are written under it
        // below.
        String id = db.collection("MultiplayerGames").document().getId();
        // The user is player1 and the bot player2, and games 11 and 12 are the two rounds.
        MultiplayerGameModel game = new MultiplayerGameModel(new String[]{"11", "12"}, "Ada Lovelace", "Toby", uid, "multiplayerBot", null, null);
        // One average per round, 100 each; the stored round data later shows these as
        // averageScore.
        game.initializeRoundAverages(new long[]{100, 100});
        game.setWithBot(true);
        game.setState("closed");
        // The batch commits the game and both players' summaries together, so a list never shows a
        // game whose document is missing.
        WriteBatch batch = db.batch();
        batch.set(db.document("MultiplayerGames/" + id), game);
        batch.set(db.document("Users/" + uid + "/MultiplayerGames/" + id), new PendingGamesDoc("Toby", "multiplayerBot", null, 2, "closed", 0L, 0L, true, true));
        batch.set(db.document("Users/multiplayerBot/MultiplayerGames/" + id), new PendingGamesDoc("Ada Lovelace", uid, null, 2, "closed", 0L, 0L, true, false));
        batch.commit();
        // Idling lets the commit finish before the id is returned.
        AppDriver.idle();
        return id;
    }

    /** The game a friend's app wrote when the friend challenged the user (friend: player1). */
    private String seedFriendGame(String state, String[] friendScores, String[] userScores) throws Exception {
        FirebaseFirestore db = FirebaseFirestore.getInstance();
        String id = db.collection("MultiplayerGames").document().getId();
        // Here the friend is player1 and the user player2, the reverse of seedBotGame, so the
        // user's round scores go into p2Score.
        MultiplayerGameModel game = new MultiplayerGameModel(new String[]{"11", "12"}, "Grace Hopper", "Ada Lovelace", FRIEND, uid, null, null);
        game.initializeRoundAverages(new long[]{100, 100});
        game.setState(state);
        // Rounds are keyed "1" and "2", and a null score leaves that round unplayed by that
        // player.
        for (int i = 0; i < 2; i++) {
            game.getMultiplayerRounds().get(String.valueOf(i + 1)).setP1Score(friendScores[i]);
            game.getMultiplayerRounds().get(String.valueOf(i + 1)).setP2Score(userScores[i]);
        }
        // Totals and round counts come from the non-null scores. Friend scores 90 and null with
        // user scores both null give the friend 90 over 1 round and the user 0 over 0, which Home
        // shows as Yours: 0/2 Theirs: 1/2.
        long friendTotal = 0, userTotal = 0;
        int friendRounds = 0, userRounds = 0;
        for (int i = 0; i < 2; i++) {
            if (friendScores[i] != null) { friendTotal += Long.parseLong(friendScores[i]); friendRounds++; }
            if (userScores[i] != null) { userTotal += Long.parseLong(userScores[i]); userRounds++; }
        }
        // Each summary holds its owner's total first and the opponent's second, so the two
        // documents mirror each other; only the last flag differs between them.
        PendingGamesDoc friendDoc = new PendingGamesDoc("Ada Lovelace", uid, null, 2, state, friendTotal, userTotal, false, true);
        PendingGamesDoc userDoc = new PendingGamesDoc("Grace Hopper", FRIEND, null, 2, state, userTotal, friendTotal, false, false);
        friendDoc.setYourRound(friendRounds);
        friendDoc.setOpponentRound(userRounds);
        userDoc.setYourRound(userRounds);
        userDoc.setOpponentRound(friendRounds);
        WriteBatch batch = db.batch();
        batch.set(db.document("MultiplayerGames/" + id), game);
        batch.set(db.document("Users/" + FRIEND + "/MultiplayerGames/" + id), friendDoc);
        batch.set(db.document("Users/" + uid + "/MultiplayerGames/" + id), userDoc);
        batch.commit();
        AppDriver.idle();
        return id;
    }

    private static Map<String, Object> doc(String path) throws Exception {
        Task<DocumentSnapshot> read = FirebaseFirestore.getInstance().document(path).get();
        AppDriver.idle();
        // The result is read only after idling, so the get has completed; a missing document gives
        // null rather than an empty map.
        DocumentSnapshot snapshot = read.getResult();
        return snapshot.exists() ? snapshot.getData() : null;
    }

    private static Map<String, Object> round(String gameId, String round) throws Exception {
        // Round maps sit inside the game document under multiplayerRounds, keyed by the round
        // number as a string.
        return (Map<String, Object>) ((Map<String, Object>) doc("MultiplayerGames/" + gameId).get("multiplayerRounds")).get(round);
    }

    private static void tapRow(RecyclerView list, int position, int id) {
        // The scroll comes first because findViewHolderForAdapterPosition returns null for a
        // position with no laid-out view.
        list.scrollToPosition(position);
        AppDriver.idle();
        list.findViewHolderForAdapterPosition(position).itemView.findViewById(id).performClick();
        AppDriver.idle();
    }

    /** From the board: round intro, the game in the engine, game over with this score, back on the board. */
    private Activity playRound(Activity board, int score) {
        // The board's continue button opens the round intro, whose button with the same id starts
        // the engine.
        AppDriver.tap(board, R.id.mulg_continuebtn);
        Activity intro = AppDriver.follow();
        assertTrue(intro instanceof MultiplayerGameIntroActivity);
        AppDriver.tap(intro, R.id.mulg_continuebtn);
        Activity game = AppDriver.follow();
        assertTrue(game instanceof Cocos2DAppActivity);
        ((Cocos2DAppActivity) game).onGameOver(score, NativeCalls.lastStartedGameId, NativeCalls.lastStartedSectionId);
        // This follow takes the game-over screen; the next one returns the board it leads back to.
        AppDriver.follow();
        return AppDriver.follow();
    }

    /** The minute passes and the network is there: WorkManager runs the bot's pending move. */
    private void botMoves(String gameId) throws Exception {
        // startWork skips the wait, but only work that is still enqueued should be forced, so the
        // state is checked first.
        List<WorkInfo> work = WorkManager.getInstance(app).getWorkInfosForUniqueWork(gameId).get();
        assertEquals(WorkInfo.State.ENQUEUED, work.get(0).getState());
        WorkManagerImpl.getInstance(app).startWork(work.get(0).getId().toString());
        AppDriver.idle();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** The texts of the dialog on screen. */
    private static List<String> dialogTexts() {
        // Reads the latest dialog's decor view, so its title, message and button texts are all
        // included.
        return AppDriver.visibleTexts(ShadowDialog.getLatestDialog().getWindow().getDecorView());
    }

    private static Activity board(Intent intent) {
        Activity board = AppDriver.start(intent);
        // Makes sure the board really opened before callers read its views.
        assertTrue(board instanceof MultiplayerGameActivity);
        return board;
    }

    @Test
    public void multiplayerTabListsWaitingAndCompletedGamesAndATapOpensTheBoard() throws Exception {
        // One waiting game in which the friend has played round 1, and one completed game the user
        // won 195 to 170, a margin of 25.
        String waiting = seedFriendGame("closed", new String[]{"90", null}, new String[]{null, null});
        seedFriendGame("completed", new String[]{"90", "80"}, new String[]{"100", "95"});
        Activity home = multiplayerTab();
        List<String> texts = AppDriver.visibleTexts(home);
        assertTrue(texts.toString(), texts.contains("Yours: 0/2 Theirs: 1/2"));
        assertTrue(texts.toString(), texts.contains("You won by 25 Points"));
        assertTrue(texts.contains("against Grace Hopper"));

        // Row 0 is the waiting game; tapping its touch layout must open it in continue mode.
        tapRow((RecyclerView) home.findViewById(R.id.recycler_pending_games), 0, R.id.touch_layout);
        Intent open = AppDriver.nextStarted();
        assertEquals(MultiplayerGameActivity.MODE_CONTINUE, open.getIntExtra("MODE", 0));
        assertEquals(waiting, open.getStringExtra("MulGameID"));
        Activity board = board(open);
        assertEquals("Ada Lovelace", text(board, R.id.mulg_p1name));
        assertEquals("Grace Hopper", text(board, R.id.mulg_p2name));
        // The user's name shows in the first name field even though the user is player2 in the
        // stored game, and round 1 is next because the user has played none.
        assertEquals("Start round 1", text(board, R.id.mulg_continuebtn));
    }

    @Test
    public void playingARandomOpponentCreatesTheGameWithTheChosenRounds() throws Exception {
        Activity home = multiplayerTab();
        AppDriver.tap(home, R.id.button_play_random);
        Activity matching = AppDriver.follow();
        assertTrue(matching instanceof PlayerTransitionActivity);
        // The matching screen steps on through several posted tasks, so the looper is idled three
        // times before the selector is followed.
        for (int i = 0; i < 3; i++) AppDriver.idle();
        Activity selector = AppDriver.follow();
        assertTrue(selector instanceof MultiplayerGamesSelectorActivity);
        String bot = text(selector, R.id.mulg_p2name);

        RecyclerView games = selector.findViewById(R.id.recycler_select_games);
        // The last item is a locked game, and picking it must disable the play button.
        tapRow(games, games.getAdapter().getItemCount() - 1, R.id.selectionitem);
        assertFalse("a locked game was picked", selector.findViewById(R.id.button_select_play).isEnabled());
        // After these taps play is enabled again, and the creation intent must carry exactly three
        // comma-separated game ids.
        for (int i = 0; i < 4; i++) tapRow(games, i, R.id.selectionitem);
        AppDriver.tap(selector, R.id.button_select_play);
        Intent create = AppDriver.nextStarted();
        assertEquals(3, create.getStringExtra("selectedmultiplayergames").split(",").length);
        // Starting the creation intent writes the game and then starts its board, whose id is read
        // from that next intent.
        AppDriver.start(create);
        Intent open = AppDriver.nextStarted();
        String id = open.getStringExtra("MulGameID");
        Activity board = board(open);

        Map<String, Object> game = doc("MultiplayerGames/" + id);
        // A random match is stored as a bot game: the user is player1, multiplayerBot is player2
        // and the state is closed.
        assertEquals(uid, game.get("player1_ID"));
        assertEquals("multiplayerBot", game.get("player2_ID"));
        assertEquals("closed", game.get("state"));
        assertEquals(bot, doc("Users/" + uid + "/MultiplayerGames/" + id).get("opponentName"));
        assertEquals("Ada Lovelace", doc("Users/multiplayerBot/MultiplayerGames/" + id).get("opponentName"));
        assertEquals(bot, text(board, R.id.mulg_p2name));
        assertEquals("Start round 1", text(board, R.id.mulg_continuebtn));
        // With three rounds, the board shows a third game card.
        assertTrue(board.findViewById(R.id.third_game_card).isShown());
    }

    @Test
    public void playingARoundOfAFriendGameStoresItsDataThenTheScoreAndTheTurn() throws Exception {
        String id = seedFriendGame("open", new String[]{null, null}, new String[]{null, null});
        // The user plays round 1 at 120 in a game the friend opened but has not yet played.
        Activity board = playRound(board(continueIntent(id)), 120);

        // Data for both rounds is written on the first play, as JSON holding the game id and the
        // average score.
        assertEquals("{\"gameId\":11,\"averageScore\":\"100\"}", round(id, "1").get("gameData"));
        assertEquals("{\"gameId\":12,\"averageScore\":\"100\"}", round(id, "2").get("gameData"));
        // The game's state goes from open to closed after this round.
        assertEquals("closed", doc("MultiplayerGames/" + id).get("state"));
        assertEquals("120", round(id, "1").get("p2Score"));
        Map<String, Object> mine = doc("Users/" + uid + "/MultiplayerGames/" + id);
        // The user's summary shows 120 over one round with turn set to yourturn, and the friend's
        // summary mirrors 120 as opponentScore.
        assertEquals(120L, ((Number) mine.get("yourScore")).longValue());
        assertEquals(1L, ((Number) mine.get("yourRound")).longValue());
        assertEquals("yourturn", mine.get("turn"));
        assertEquals(120L, ((Number) doc("Users/" + FRIEND + "/MultiplayerGames/" + id).get("opponentScore")).longValue());
        assertEquals("120", text(board, R.id.mulg_p1totalscore));
        assertEquals("Start round 2", text(board, R.id.mulg_continuebtn));
    }

    @Test
    public void roundDataThatCannotBeStoredTakesTheUserBackToTheBoard() throws Exception {
        // The friend's own list no longer holds the game, so storing the rounds' data fails.
        FirebaseFirestore db = FirebaseFirestore.getInstance();
        String id = db.collection("MultiplayerGames").document().getId();
        MultiplayerGameModel game = new MultiplayerGameModel(new String[]{"11", "12"}, "Grace Hopper", "Ada Lovelace", FRIEND, uid, null, null);
        game.initializeRoundAverages(new long[]{100, 100});
        game.setState("open");
        db.document("MultiplayerGames/" + id).set(game);
        db.document("Users/" + uid + "/MultiplayerGames/" + id).set(new PendingGamesDoc("Grace Hopper", FRIEND, null, 2, "open", 0L, 0L, false, false));
        // Continue on the board, then on the intro; the engine is reached before the failed write
        // is reported.
        AppDriver.tap(board(continueIntent(id)), R.id.mulg_continuebtn);
        AppDriver.tap(AppDriver.follow(), R.id.mulg_continuebtn);
        assertTrue(AppDriver.follow() instanceof Cocos2DAppActivity);

        // The failure shows this toast and starts the board again for the same game id.
        assertEquals("Failed to update data.", ShadowToast.getTextOfLatestToast());
        Intent back = AppDriver.nextStarted();
        assertNotNull(back);
        assertEquals(MultiplayerGameActivity.class.getName(), back.getComponent().getClassName());
        assertEquals(id, back.getStringExtra("MulGameID"));
    }

    @Test
    public void theBotAnswersEachRoundAndTheFinishedGameShowsTheWinner() throws Exception {
        // Three scores of 100 for each of games 11 and 12 give the bot reference scores for both
        // rounds.
        for (int score : new int[]{100, 100, 100}) {
            GameDataManager.getInstance().updateGameScore(app, 11, score);
            GameDataManager.getInstance().updateGameScore(app, 12, score);
        }
        String id = seedBotGame();
        Activity board = playRound(board(continueIntent(id)), 150);
        botMoves(id);
        // Every reference score is 100, so the bot's round 1 score is exactly 100.
        assertEquals("100", round(id, "1").get("p2Score"));
        board = playRound(board(continueIntent(id)), 150);
        // Home is opened on the multiplayer tab before the bot's last move, so its listener is
        // active when the game finishes.
        Activity home = multiplayerTab();
        botMoves(id);
        // Home's listener shows the result; its button opens this (online) game's board.
        assertTrue(dialogTexts().toString(), dialogTexts().contains(
                app.getString(R.string.multiplayer_result_notif_message, "Toby")));
        ShadowDialog.getLatestDialog().findViewById(R.id.bt_dialog_primary).performClick();
        // Taken from Home's own queue because the dialog's button starts the board from Home.
        Intent result = shadowOf(home).getNextStartedActivity();
        assertEquals(id, result.getStringExtra("MulGameID"));
        assertFalse(result.getBooleanExtra("MULISLOCAL_BL", true));

        Map<String, Object> game = doc("MultiplayerGames/" + id);
        assertEquals("completed", game.get("state"));
        // The user's 150 + 150 = 300 beats the bot's 100 + 100 = 200, so the winner is player1,
        // which is the user in a bot game.
        assertEquals("player1", game.get("winner"));
        assertEquals("opponentsturn", doc("Users/" + uid + "/MultiplayerGames/" + id).get("turn"));
        board = board(continueIntent(id));
        assertEquals(app.getString(R.string.you_won), text(board, R.id.match_result));
        assertEquals("300", text(board, R.id.mulg_p1totalscore));
        assertEquals("200", text(board, R.id.mulg_p2totalscore));
        assertTrue(AppDriver.visibleTexts(multiplayerTab()).contains("You won by 100 Points"));
    }

    @Test
    public void aFriendIsChallengedFromTheFriendsListAndTheMissingServerEndsInADialog() throws Exception {
        FirebaseFirestore db = FirebaseFirestore.getInstance();
        // Friends are stored under the user's Friends subcollection before the list opens.
        db.document("Users/" + uid + "/Friends/" + FRIEND).set(friend(FRIEND, "Grace Hopper"));
        db.document("Users/" + uid + "/Friends/friend-alan").set(friend("friend-alan", "Alan Turing"));
        Activity home = multiplayerTab();
        AppDriver.tap(home, R.id.button_play_friend);
        Activity friends = AppDriver.follow();
        assertTrue(friends instanceof PlayWithFriendActivity);
        List<String> texts = AppDriver.visibleTexts(friends);
        assertTrue(texts.toString(), texts.contains("Grace Hopper") && texts.contains("Alan Turing"));
        RecyclerView list = friends.findViewById(R.id.rv_friendsList);
        // Pull to refresh brings a friend added since the list was loaded.
        db.document("Users/" + uid + "/Friends/friend-kay").set(friend("friend-kay", "Kay Moore"));
        AppDriver.idle();
        // SwipeRefreshLayout keeps its refresh listener in the private field mListener, so it is
        // read by reflection and called to act as a pull-to-refresh.
        Field refresh = SwipeRefreshLayout.class.getDeclaredField("mListener");
        refresh.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) refresh.get(friends.findViewById(R.id.swipetorefreshfriends))).onRefresh();
        AppDriver.idle();
        assertEquals(3, list.getAdapter().getItemCount());
        EditText search = friends.findViewById(R.id.et_search_friend);
        // Filtering on "gra" leaves one friend; clearing the text brings back all three.
        search.setText("gra");
        assertEquals(1, list.getAdapter().getItemCount());
        search.setText("");
        assertEquals(3, list.getAdapter().getItemCount());
        // The filter is applied again, so the first child row is the friend to challenge.
        search.setText("gra");
        AppDriver.idle();

        list.getChildAt(0).performClick();
        Activity selector = AppDriver.follow();
        assertEquals("Grace Hopper", text(selector, R.id.mulg_p2name));
        tapRow((RecyclerView) selector.findViewById(R.id.recycler_select_games), 0, R.id.selectionitem);
        AppDriver.tap(selector, R.id.button_select_play);
        Activity creating = AppDriver.follow();
        assertTrue(creating instanceof PlayerTransitionActivity);
        // Creating the game must end in the no-internet dialog, with no further screen started.
        assertTrue(dialogTexts().contains(app.getString(R.string.utils_no_internet_title)));
        assertNull(AppDriver.nextStarted());

        // The connect button starts a screen for a result, with MODE set to 180 and forceFBLogin
        // set to true.
        AppDriver.tap(friends, R.id.connect_to_fb_button);
        Intent connect = shadowOf(friends).getNextStartedActivityForResult().intent;
        assertEquals(180, connect.getIntExtra("MODE", 0));
        assertTrue(connect.getBooleanExtra("forceFBLogin", false));
    }

    @Test
    public void challengingYourselfIsRefused() {
        // The opponent details carry the user's own id, so creation must be refused with an error
        // dialog and no screen started.
        Intent own = new Intent(app, PlayerTransitionActivity.class).putExtra("selectedmultiplayergames", "11")
                .putExtra("opponentDetails", new com.google.gson.Gson().toJson(friend(uid, "Ada Lovelace")));
        AppDriver.start(own);
        assertTrue(dialogTexts().contains(app.getString(R.string.unableto_create_game)));
        assertNull(AppDriver.nextStarted());
    }

    @Test
    public void rematchFromAFinishedBoardPicksGamesAgainstTheSameOpponent() throws Exception {
        String id = seedFriendGame("completed", new String[]{"90", "80"}, new String[]{"100", "95"});
        Activity board = board(continueIntent(id));
        AppDriver.tap(board, R.id.btn_rematch);
        Activity selector = AppDriver.follow();
        assertTrue(selector instanceof MultiplayerGamesSelectorActivity);
        // The selector receives the same opponent's details as JSON containing the friend's id.
        assertTrue(selector.getIntent().getStringExtra("opponentDetails").contains(FRIEND));
        assertEquals("Grace Hopper", text(selector, R.id.mulg_p2name));
    }

    @Test
    public void aMultiplayerNotificationOpensThatGamesBoard() throws Exception {
        String id = seedFriendGame("closed", new String[]{"90", null}, new String[]{null, null});
        AppDriver.start(new Intent(app, KMNotifActivity.class).putExtra("ModeInt", 1).putExtra("MulGameID", id)
                .putExtra("EXTRA_MULUSERID_STR", uid));
        Intent open = AppDriver.nextStarted();
        // The notification screen may start other screens first, so started intents are skipped
        // until the board's appears.
        while (open != null && !MultiplayerGameActivity.class.getName().equals(open.getComponent().getClassName())) {
            open = AppDriver.nextStarted();
        }
        Activity board = board(open);
        assertEquals("Grace Hopper", text(board, R.id.mulg_p2name));
        assertEquals("Start round 1", text(board, R.id.mulg_continuebtn));
    }

    @Test
    public void theLastRoundDecidesADrawOrALossAndTheBotScoresWithinTheUsersRange() throws Exception {
        // The friend has 90 + 80 = 170 and the user 100 with round 2 left; 70 brings the user to
        // 170, a draw.
        String draw = seedFriendGame("closed", new String[]{"90", "80"}, new String[]{"100", null});
        Activity board = playRound(board(continueIntent(draw)), 70);
        assertEquals("draw", doc("MultiplayerGames/" + draw).get("winner"));
        assertEquals(app.getString(R.string.tied), text(board, R.id.match_result));
        // Same setup, but 10 makes 110 against 170, a loss, and the friend's summary must also be
        // marked completed.
        String lost = seedFriendGame("closed", new String[]{"90", "80"}, new String[]{"100", null});
        board = playRound(board(continueIntent(lost)), 10);
        assertEquals("player1", doc("MultiplayerGames/" + lost).get("winner"));
        assertEquals(app.getString(R.string.you_lost), text(board, R.id.match_result));
        assertEquals("completed", doc("Users/" + FRIEND + "/MultiplayerGames/" + lost).get("state"));

        // Reference scores 80, 100, 120 for the first round's game, none for the second's.
        for (int score : new int[]{80, 100, 120}) GameDataManager.getInstance().updateGameScore(app, 11, score);
        // A fresh bot game in which the user scores 1 each round, so only the bot's scores are
        // under test.
        String bot = seedBotGame();
        playRound(board(continueIntent(bot)), 1);
        botMoves(bot);
        // Round 1 is game 11, whose stored scores run from 80 to 120, and the bot's score must
        // fall in that range.
        int first = Integer.parseInt((String) round(bot, "1").get("p2Score"));
        assertTrue("bot scored " + first, first >= 80 && first <= 120);
        playRound(board(continueIntent(bot)), 1);
        botMoves(bot);
        // Game 12 has no stored scores here, so the test accepts 70 to 130, a band around the
        // round's average of 100.
        int second = Integer.parseInt((String) round(bot, "2").get("p2Score"));
        assertTrue("bot scored " + second, second >= 70 && second <= 130);
    }

    @Test
    public void aContinuedGameThatCannotBeLoadedGoesBackHome() {
        // No document exists for this id, so the board must finish and start Home.
        Activity board = board(continueIntent("no-such-game"));
        assertTrue(board.isFinishing());
        assertEquals(HomeActivity.class.getName(), AppDriver.nextStarted().getComponent().getClassName());
    }

    @Test
    public void aRoundIntroWithoutItsGameShowsTheErrorInsteadOfCrashing() {
        // With this game id the intro shows the error dialog, and its negative button must finish
        // the screen.
        Activity intro = AppDriver.start(new Intent(app, MultiplayerGameIntroActivity.class)
                .putExtra("MulGameID", "g1").putExtra("GAMEID", 999));
        assertTrue(dialogTexts().contains(app.getString(R.string.unabletoopengame)));
        ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        AppDriver.idle();
        assertTrue(intro.isFinishing());
        // Launched with no extras, then left while the error shows.
        Activity bare = AppDriver.start(new Intent(app, MultiplayerGameIntroActivity.class));
        assertTrue(dialogTexts().contains(app.getString(R.string.unabletoopengame)));
        // Pausing, saving state and stopping while the error dialog shows must all complete
        // without throwing.
        AppDriver.controller(bare).pause().saveInstanceState(new Bundle()).stop();
    }

    @Test
    public void aGameListedWithoutRoundCountsDoesNotShowTheRoundsOfTheRowBefore() throws Exception {
        seedFriendGame("closed", new String[]{"90", null}, new String[]{null, null});
        Activity home = multiplayerTab();
        assertTrue(AppDriver.visibleTexts(home).contains("Yours: 0/2 Theirs: 1/2"));
        // A summary with only a name and a state and no round counts; its row must not reuse the
        // round text of the row bound before it.
        PendingGamesDoc noCounts = new PendingGamesDoc();
        noCounts.setOpponentName("Alan Turing");
        noCounts.setState("closed");
        FirebaseFirestore.getInstance().document("Users/" + uid + "/MultiplayerGames/g-alan").set(noCounts);
        // Pause and resume make Home reload its list with the new game.
        AppDriver.controller(home).pause().resume();
        AppDriver.idle();
        List<String> texts = AppDriver.visibleTexts(home);
        assertTrue(texts.toString(), texts.contains("Alan Turing"));
        // The round text must appear exactly once, for the seeded game only.
        assertEquals(texts.toString(), 1, Collections.frequency(texts, "Yours: 0/2 Theirs: 1/2"));
    }

    @Test
    public void aUserWithoutFriendsIsToldSoAndNotThatLoadingFailed() {
        AppDriver.tap(multiplayerTab(), R.id.button_play_friend);
        // With no friends stored, the friends screen must show the empty-list message, not the
        // loading error.
        List<String> texts = AppDriver.visibleTexts(AppDriver.follow());
        assertTrue(texts.toString(), texts.contains(app.getString(R.string.no_friend_msg)));
        assertFalse(texts.contains(app.getString(R.string.error_fetching_friends)));
    }

    @Test
    public void theMatchingScreenTurnedAsItFindsTheOpponentOpensTheGameSelectionOnce() {
        AppDriver.tap(multiplayerTab(), R.id.button_play_random);
        // The search for an opponent has run; the screen is turned while it steps to the one found.
        ActivityController<PlayerTransitionActivity> matching = Robolectric.buildActivity(PlayerTransitionActivity.class,
                AppDriver.nextStarted()).setup();
        matching.recreate();
        for (int i = 0; i < 3; i++) AppDriver.idle();
        int selectors = 0;
        // Drains every intent started on the application and counts the starts of the selector.
        for (Intent next; (next = shadowOf(app).getNextStartedActivity()) != null; ) {
            if (MultiplayerGamesSelectorActivity.class.getName().equals(next.getComponent().getClassName())) selectors++;
        }
        assertEquals(1, selectors);
    }

    private static com.briberex.kettlemind.data_handlers.UserFriendModel friend(String id, String name) {
        // Only uid and name are set; the other fields keep their defaults.
        com.briberex.kettlemind.data_handlers.UserFriendModel friend = new com.briberex.kettlemind.data_handlers.UserFriendModel();
        friend.setUid(id);
        friend.setName(name);
        return friend;
    }
}
