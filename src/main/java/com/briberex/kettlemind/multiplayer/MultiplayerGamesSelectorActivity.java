/*
 * Lets the user pick the games of a new challenge against one opponent and passes them on.
 * onCreate reads the opponent JSON from the intent or the saved state and closes on bad data. It
 * then draws both players and fills a three-column grid from the games map, in the order
 * OrderManager gives. The adapter reports each change of the selection through onGameSelected,
 * which copies it into selectedGames; updateSlots then draws the three slot images and enables
 * Play. startChallenge turns the selection into a comma-separated list and starts
 * PlayerTransitionActivity.
 */
package com.briberex.kettlemind.multiplayer;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.briberex.kettlemind.FreeTrialManager;
import com.briberex.kettlemind.R;
import com.briberex.kettlemind.data_handlers.GameDataManager;
import com.briberex.kettlemind.data_handlers.UserFriendModel;
import com.briberex.kettlemind.data_handlers.VideoCountDataManager;
import com.briberex.kettlemind.multiplayer.adapters.SelectorRecyclerAdapter;
import com.briberex.kettlemind.utils.ImageUtils;
import com.briberex.kettlemind.utils.LoginUtils;
import com.briberex.kettlemind.utils.SoundUtils;
import com.briberex.kettlemind.workout.GamesModel;
import com.briberex.kettlemind.workout.OrderManager;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * Picks the games of a challenge against the opponent passed in "opponentDetails" (UserFriendModel
 * JSON): up to three games, one per slot, from the games list with today's locks (locked games
 * refuse the tap). Tapping a filled slot empties it. "Play" hands the picked game ids (comma
 * separated, slot order) and the opponent to PlayerTransitionActivity, which creates the game.
 */
public class MultiplayerGamesSelectorActivity extends AppCompatActivity implements SelectorRecyclerAdapter.GameClickListner {

    private static final String TAG = "MultiplayerGamesSelecto";

    /**
     * Kept as raw JSON so it can be saved on recreation and passed on unchanged in startChallenge.
     */
    private String opponentDetails;
    private LinkedHashMap<String, GamesModel> gamesMap;
    private SelectorRecyclerAdapter adapter;
    private ImageView[] slotViews;
    private Button playButton;
    /**
     * A copy of the adapter's selection in slot order; index i fills slot i.
     */
    private List<Integer> selectedGames = new ArrayList<>();
    private SoundUtils soundUtils;
    private FirebaseAnalytics mFirebaseAnalytics;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before setContentView so that it styles the inflated layout.
        setTheme(R.style.Theme_App_Noactionbar);
        setContentView(R.layout.activity_multiplayer_games_selector);
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
        soundUtils = new SoundUtils(this);

        // Only the opponent is saved, so after recreation the selection starts empty.
        Bundle extras = savedInstanceState != null ? savedInstanceState : getIntent().getExtras();
        if (extras != null) {
            opponentDetails = extras.getString("opponentDetails", null);
        }

        Toolbar toolbar = findViewById(R.id.toolbar_mulgame);
        setSupportActionBar(toolbar);
        ActionBar ab = getSupportActionBar();
        if (ab != null) {
            ab.setTitle(R.string.select_games);
        }
        toolbar.setNavigationIcon(R.drawable.ic_arrow_back);
        toolbar.setNavigationContentDescription(R.string.back);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (soundUtils != null) soundUtils.playBackSound();
                finish();
            }
        });

        UserFriendModel opponent = null;
        try {
            Type type = new TypeToken<UserFriendModel>() {
            }.getType();
            // Gson returns null for a null string, so a missing extra ends up on the same path as
            // an unreadable one.
            opponent = new Gson().fromJson(opponentDetails, type);
        } catch (Exception e) {
            Log.e(TAG, "onCreate: ", e);
        }
        if (opponent == null) {
            Toast.makeText(this, R.string.invalid_data, Toast.LENGTH_SHORT).show();
            finish();
            return;
        }
        showPlayers(opponent);

        slotViews = new ImageView[]{findViewById(R.id.selected_game_1), findViewById(R.id.selected_game_2), findViewById(R.id.selected_game_3)};
        for (int i = 0; i < slotViews.length; i++) {
            // The slot index is captured per listener, so each image clears its own position
            // through the adapter.
            final int slot = i;
            slotViews[i].setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (adapter != null) adapter.deselectGameAt(slot);
                }
            });
        }

        playButton = findViewById(R.id.button_select_play);
        // Disabled until updateSlots finds at least one filled slot.
        playButton.setEnabled(false);
        playButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (soundUtils != null) soundUtils.playClickSound();
                startChallenge();
            }
        });

        // Locks are those of today's order, as on the training screen.
        OrderManager orderManager = new OrderManager(new VideoCountDataManager(GameDataManager.getInstance().getUserID()),
                FreeTrialManager.isFreeTrialPeriod(), GameDataManager.getInstance().isProSubscription(),
                GameDataManager.getInstance().getGames_map(this), GameDataManager.getInstance().getSections_map(this));
        // When the ordered map is null, the plain games map is used as it is.
        gamesMap = orderManager.getOrderedGamesMap();
        if (gamesMap == null) gamesMap = GameDataManager.getInstance().getGames_map(this);
        List<Integer> gamesList = new ArrayList<>();
        // The grid lists game ids in the map's iteration order.
        for (String key : gamesMap.keySet()) {
            gamesList.add(gamesMap.get(key).game_id);
        }

        RecyclerView recyclerView = findViewById(R.id.recycler_select_games);
        recyclerView.setLayoutManager(new GridLayoutManager(this, 3));
        adapter = new SelectorRecyclerAdapter(this, gamesMap, gamesList, this);
        recyclerView.setAdapter(adapter);
        // Draws the three empty slots and leaves Play disabled before anything is selected.
        updateSlots();
    }

    @Override
    protected void onResume() {
        super.onResume();
        mFirebaseAnalytics.setCurrentScreen(this, "Multiplayer Game Selection ", null);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("opponentDetails", opponentDetails);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (soundUtils != null) {
            soundUtils.soundRelease();
            soundUtils = null;
        }
    }

    private void showPlayers(UserFriendModel opponent) {
        ImageView p1Pic = findViewById(R.id.mulg_p1profilepic);
        ImageView p2Pic = findViewById(R.id.mulg_p2profilepic);
        TextView p1Name = findViewById(R.id.mulg_p1name);
        TextView p2Name = findViewById(R.id.mulg_p2name);
        if (GameDataManager.getInstance().getUserID() != null) {
            p1Name.setText(GameDataManager.getInstance().getUserFullName());
        } else {
            p1Name.setText(R.string._you);
        }
        p2Name.setText(opponent.getName());
        RequestOptions options = new RequestOptions().circleCrop().placeholder(R.drawable.ic_user);
        Glide.with(getApplicationContext()).load(GameDataManager.getInstance().getUserPhotoUrl()).apply(options).into(p1Pic);
        Glide.with(getApplicationContext()).load(opponent.getPhotoUrl()).apply(options).into(p2Pic);
    }

    @Override
    public void onGameSelected(int game_id, List<Integer> mGames_list) {
        if (soundUtils != null) soundUtils.playClickSound();
        // Copied so that later changes to the adapter's own list do not show up in selectedGames
        // before its next report.
        selectedGames = new ArrayList<>(mGames_list);
        updateSlots();
    }

    private void updateSlots() {
        boolean any = false;
        for (int i = 0; i < slotViews.length; i++) {
            // Slots past the end of the selection, or holding an id missing from gamesMap, show
            // the empty image and do not count. Example: a selection of two known games fills
            // slots one and two, empties slot three and enables Play.
            Integer gameId = i < selectedGames.size() ? selectedGames.get(i) : null;
            GamesModel model = gameId != null ? gamesMap.get(String.valueOf(gameId)) : null;
            if (model != null) {
                any = true;
                slotViews[i].setImageDrawable(ImageUtils.getImagePng(model.game_icon, this));
            } else {
                slotViews[i].setImageResource(R.drawable.mp_empty_slot);
            }
        }
        playButton.setEnabled(any);
    }

    private void startChallenge() {
        StringBuilder games = new StringBuilder();
        for (Integer gameId : selectedGames) {
            // Null ids are skipped, and commas go only between ids, so 12, 7 and 31 give
            // "12,7,31".
            if (gameId == null) continue;
            if (games.length() > 0) games.append(",");
            games.append(gameId);
        }
        // An empty selection starts nothing.
        if (games.length() == 0) return;
        // Creating the challenge needs a connection; when offline, the screen stays open and shows
        // a message.
        if (!LoginUtils.isOnline(this)) {
            Toast.makeText(this, R.string.unable_to_connect, Toast.LENGTH_SHORT).show();
            return;
        }
        Intent intent = new Intent(this, PlayerTransitionActivity.class);
        intent.putExtra("selectedmultiplayergames", games.toString());
        intent.putExtra("opponentDetails", opponentDetails);
        startActivity(intent);
        // Closing this screen means that back from the next screen skips the selector.
        finish();
    }
}
