/*
 * Decides which games and sections appear first, and in what order. The constructor reads the
 * open-games count from Firebase Remote Config, copies the given maps, and fixes today's unlock
 * rotation through selectTodaysGames. That rotation is stored as JSON in AppPreferences and
 * rebuilt when the day number changes. It then builds the ordered maps through orderData:
 * manageGames fills orderedGamesMap first, and orderGames reads that map to sort each section's
 * game ids. After construction, refreshGame updates play counts in place and reports each changed
 * game to the registered listener.
 */
package com.briberex.kettlemind.workout;

import android.util.Log;

import com.google.common.primitives.Ints;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.briberex.kettlemind.data_handlers.VideoCountDataManager;
import com.briberex.kettlemind.preferences.AppPreferences;
import com.briberex.kettlemind.utils.TimeUtil;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;

public class OrderManager {
    private static final String TAG = "OrderManager";
    SectionRefreshedListener listener;
    private UnlockOrderModel unlockOrderModel;
    private static final int STARTINDEX = 0;

    public boolean isFreeTrial = false;
    /**
     * Static, so every construction overwrites it from the "open_games" config value and all
     * instances share the latest one. It caps how many ids selectThreeGamesFrom picks, so it must
     * be set before selectTodaysGames runs.
     */
    private static int TOTALGAMES = 3;
    public boolean isProSubscription = false;


    private LinkedHashMap<String, GamesModel> orderedGamesMap;
    private LinkedHashMap<String, GamesModel> unorderedGamesMap = new LinkedHashMap<>();

    private LinkedHashMap<String, SectionsModel> orderedSectionsMap;
    private LinkedHashMap<String, SectionsModel> unorderedSectionsMap = new LinkedHashMap<>();
    VideoCountDataManager videoCountDataManager;

    public void setSectionRefreshListener(SectionRefreshedListener listener) {
        this.listener = listener;
    }

    public OrderManager(VideoCountDataManager videoCountDataManager, boolean isFreeTrial, boolean isProSubscription, LinkedHashMap<String, GamesModel> gamesModel, LinkedHashMap<String, SectionsModel> sectionsModel) {
        this.isFreeTrial = isFreeTrial;
        this.isProSubscription = isProSubscription;
        FirebaseRemoteConfig firebaseRemoteConfig = FirebaseRemoteConfig.getInstance();
        TOTALGAMES = (int) firebaseRemoteConfig.getLong("open_games");
        this.videoCountDataManager = videoCountDataManager;
        // Both maps are filled before selectTodaysGames and orderData, since both look games and
        // sections up in them.
        this.unorderedGamesMap.putAll(gamesModel);
        this.unorderedSectionsMap.putAll(sectionsModel);
        selectTodaysGames();
        orderData();
    }

    public LinkedHashMap<String, GamesModel> getOrderedGamesMap() {
        return orderedGamesMap;
    }

    public LinkedHashMap<String, SectionsModel> getOrderedSectionsMap() {
        return orderedSectionsMap;
    }

    /**
     * Keeps the stored order when its day number is today's. Otherwise it picks a new set from the
     * rotation and saves it with today's day number. A stored value that fails to parse counts as
     * none, so selection restarts at index 0.
     */
    private void selectTodaysGames() {
        //step1. Get the order of games
        // List of games as string- read from firebase
        List<String> orderAsList = getOrderAsList();


        //step2. load the existing order for today
        try {
            if (AppPreferences.getInstance().getTodayOrder() != null) {
                Gson gson = new Gson();
                Type type_order = new TypeToken<UnlockOrderModel>() {
                }.getType();
                unlockOrderModel = gson.fromJson(AppPreferences.getInstance().getTodayOrder(), type_order);
            }
        } catch (Exception e) {
            Log.e(TAG, "Error loading data selectTodaysGames: ", e);
            unlockOrderModel = null;
        }
        //step3. if no order today
        if (unlockOrderModel == null) {
            // create new UnlockOrderModel
            unlockOrderModel = new UnlockOrderModel();
            // selectThreeGamesFrom-child
            selectThreeGamesFrom(orderAsList, STARTINDEX);

            // set the data in appPreference- UnlockOrderModel.getAsString(),
            AppPreferences.getInstance().setTodayOrder(unlockOrderModel.getAsString(TimeUtil.getUnixDayNumber()));
        } else if (unlockOrderModel.getOrderDate() != TimeUtil.getUnixDayNumber()) {
            //step4. if order there but not today
            //selectThreeGamesFrom- pass lastIndex from UnlockOrderModel.getOrderLastIndex()
            selectThreeGamesFrom(orderAsList, unlockOrderModel.getOrderLastIndex());
            // set the data in appPreference- UnlockOrderModel.getAsString(),
            AppPreferences.getInstance().setTodayOrder(unlockOrderModel.getAsString(TimeUtil.getUnixDayNumber()));

        }

    }


    /**
     * Compares each game's plays_left with the count now held by the given manager. Only games
     * whose count changed are updated and reported, with the game's skill_id as the section id and
     * the map key as the game id.
     */
    public void refreshGame(VideoCountDataManager videoCountDataManager) {
        this.videoCountDataManager = videoCountDataManager;

        for (String key : orderedGamesMap.keySet()) {
            GamesModel gamesModel = orderedGamesMap.get(key);

            if (gamesModel.plays_left != videoCountDataManager.getCountForGame(key)) {
                orderedGamesMap.get(key).plays_left = videoCountDataManager.getCountForGame(key);
                if (listener != null)
                    listener.onSectionRefreshed(String.valueOf(gamesModel.skill_id), key);
            }

        }
    }

    /**
     * Strips every brace and bracket from the "unlock_order" string and splits on commas, so
     * "[4,7,2]" gives "4", "7", "2". Entries are used as game map keys and parsed as ints, so they
     * must be bare numbers with no spaces.
     */
    private List<String> getOrderAsList() {
        String unlockOrder = FirebaseRemoteConfig.getInstance().getString("unlock_order").replace("{", "");
        unlockOrder = unlockOrder.replace("[", "");
        unlockOrder = unlockOrder.replace("]", "");
        unlockOrder = unlockOrder.replace("}", "");

        return Arrays.asList(unlockOrder.split(","));

    }

    /**
     * Scans the rotation from lastIndex for unlocked games until TOTALGAMES are found, then wraps
     * to the start up to where the scan began. An index at or past the end restarts at 0. Example
     * with order 4,7,2,9,5, TOTALGAMES 3, all unlocked and lastIndex 3: the first loop adds 9 and
     * 5 and ends at 5. The wrap then adds 4 and stops with j at 1, so ids 9,5,4 are saved with
     * next start index 1.
     */
    private void selectThreeGamesFrom(List<String> orderList, int lastIndex) {
        List<Integer> todaysorder = new ArrayList<>();
        int startIndex = 0;
        if (lastIndex < orderList.size())
            startIndex = lastIndex;
        int i = startIndex;
        for (; i < orderList.size() && todaysorder.size() < TOTALGAMES; i++) {
            if (!unorderedGamesMap.get(orderList.get(i)).is_locked) {
                todaysorder.add(Integer.parseInt(orderList.get(i)));
            }
        }
        if (todaysorder.size() < TOTALGAMES) {
            // wrap around to the start of the order, up to where the scan above began
            int j = 0;
            for (; j < startIndex && todaysorder.size() < TOTALGAMES; j++) {
                if (!unorderedGamesMap.get(orderList.get(j)).is_locked) {
                    todaysorder.add(Integer.parseInt(orderList.get(j)));
                }
            }
            i = j;
        }
        // When the wrap ran, i already holds j, so the saved index is where the wrap stopped.
        lastIndex = i;

        Log.d(TAG, "selectThreeGamesFrom: lastIndex:" + lastIndex);
        unlockOrderModel.setTodaysOrder(todaysorder, lastIndex);

    }

    /**
     * Rebuilds both ordered maps. manageGames has to run first because orderGames keeps only ids
     * found in orderedGamesMap.
     */
    private void orderData() {
        orderedGamesMap = new LinkedHashMap<>();
        orderedSectionsMap = new LinkedHashMap<>();
        // Order games and return todays order
        List<Integer> todaysOrder = manageGames();


        // sections containing a game from todays order come first
        for (String k : unorderedSectionsMap.keySet()) {
            Log.d("Section", k);
            SectionsModel sectionsModel = unorderedSectionsMap.get(k);
            Log.d("Section", sectionsModel.title);
            if (sectionsModel != null) {

                // A section with several matching games is put once per match. A LinkedHashMap
                // keeps a re-put key at its first position, and orderGames returns the same array
                // for an already ordered list, so the section still appears once.
                for (int gameId : sectionsModel.games_list) {
                    if (todaysOrder.contains(gameId)) {
                        sectionsModel.games_list = orderGames(sectionsModel);
                        orderedSectionsMap.put(k, sectionsModel);
                    }
                }
            }
        }
        //Other sections
        for (String k : unorderedSectionsMap.keySet()) {

            SectionsModel sectionsModel = unorderedSectionsMap.get(k);
            if (sectionsModel != null) {

                // Skipping keys already placed keeps the first pass's sections ahead and leaves
                // their game lists as already ordered.
                if (!orderedSectionsMap.containsKey(k)) {
                    sectionsModel.games_list = orderGames(sectionsModel);
                    orderedSectionsMap.put(k, sectionsModel);
                }
            }

        }
    }

    /**
     * Puts every unlocked game into orderedGamesMap ahead of the locked ones, keeping source order
     * within each group. It sets plays_left from videoCountDataManager as it goes. Returns the
     * unlocked ids as ints, which orderData uses as today's order.
     */
    private List<Integer> manageGames() {
        List<Integer> todaysOrder = new ArrayList<>();
        LinkedHashMap<String, GamesModel> unorderedGamesMap = new LinkedHashMap<>();

        // Unlocked games first, locked games after them
        for (String key : this.unorderedGamesMap.keySet()) {
            //Add all into the custom array
            GamesModel gamesModel = this.unorderedGamesMap.get(key);
            Log.d("Game", gamesModel.game_title);
            unorderedGamesMap.put(key, gamesModel);

        }
        for (String key : unorderedGamesMap.keySet()) {
            GamesModel gamesModel = unorderedGamesMap.get(key);
            if (gamesModel != null && !gamesModel.is_locked) {
                gamesModel.plays_left = videoCountDataManager.getCountForGame(key);

                orderedGamesMap.put(key, gamesModel);
                todaysOrder.add(Integer.parseInt(key));
            }

        }
        for (String key : unorderedGamesMap.keySet()) {
            GamesModel gamesModel = unorderedGamesMap.get(key);
            if (gamesModel != null && !orderedGamesMap.containsKey(key)) {
                gamesModel.plays_left = videoCountDataManager.getCountForGame(key);
                orderedGamesMap.put(key, gamesModel);
            }

        }
        return todaysOrder;
    }

    /**
     * Returns the section's ids with unlocked games first and the rest after, each group in the
     * section's own order. Ids absent from orderedGamesMap are dropped. Example: {3,5,8} with only
     * 5 unlocked and 8 absent gives {5,3}.
     */
    private int[] orderGames(SectionsModel model) {
        List<Integer> gameOrdered = new ArrayList<>();
        int[] gameListArry = model.games_list;
        // add already unlocked
        for (int i : gameListArry) {
            if (orderedGamesMap.containsKey(String.valueOf(i)) && !orderedGamesMap.get(String.valueOf(i)).is_locked) {
                gameOrdered.add(i);
            }
        }
        //add others which are missing
        for (int i : gameListArry) {
            if (orderedGamesMap.containsKey(String.valueOf(i)) && !gameOrdered.contains(i)) {
                gameOrdered.add(i);
            }
        }
        return Ints.toArray(gameOrdered);
    }

    /**
     * Called by refreshGame once for each game whose play count changed.
     */
    public interface SectionRefreshedListener {
        void onSectionRefreshed(String sectionId, String gameId);
    }
}
