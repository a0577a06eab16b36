/*
 * Fills the Multiplayer tab with the user's games. onResume calls loadGames, which reads the game
 * summaries from Firestore when a user id is known and from the local box otherwise; both paths
 * end in showGames. showGames sorts the list, splits it by state between the pending and completed
 * adapters, and shows or hides each section and the empty message. Taps on either list come back
 * through onItemClick, guarded by isLaunching, and open the match screen; the two buttons open the
 * bot matching screen or the friends screen.
 */
package com.briberex.kettlemind.multiplayer;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.QuerySnapshot;
import com.google.gson.Gson;
import com.briberex.kettlemind.KettleMindApplication;
import com.briberex.kettlemind.R;
import com.briberex.kettlemind.data_handlers.GameDataManager;
import com.briberex.kettlemind.multiplayer.adapters.GamesListAdapter;
import com.briberex.kettlemind.multiplayer.data.MultiplayerGameDataManager;
import com.briberex.kettlemind.multiplayer.model.PendingGamesDoc;
import com.briberex.kettlemind.utils.SoundUtils;
import com.briberex.kettlemind.workout.TrainingFragment;

import io.objectbox.BoxStore;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The Multiplayer tab: the user's unfinished games and completed games (from Firestore
 * Users/{uid}/MultiplayerGames when signed in, from the local box when signed out), newest first.
 * A tap opens the game board; the buttons start a game against a random opponent (the bot) or
 * open the friends list.
 */
public class MultiplayerFragment extends Fragment implements GamesListAdapter.ItemClickListener {

    private static final String TAG = "MultiplayerFragment";

    /**
     * Cast from the host activity in onAttach; it stays null when the host does not implement the
     * interface, and onResume checks for that.
     */
    private TrainingFragment.FragmentInterface actionbarListener;
    private FirebaseAnalytics mFirebaseAnalytics;
    private SoundUtils soundUtils;

    private RecyclerView mPendingRecycler;
    private RecyclerView mCompletedRecycler;
    private TextView mPendingTitle;
    private TextView mCompletedTitle;
    private TextView mNoGames;
    private ProgressBar mProgress;
    private GamesListAdapter pendingAdapter;
    private GamesListAdapter completedAdapter;
    // Set while a game screen is being opened, so repeated taps open it once.
    private boolean isLaunching = false;

    public MultiplayerFragment() {
        // Required empty public constructor
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        try {
            // A host of another type only loses the hiding of the action bar; the failed cast is
            // logged, not thrown.
            actionbarListener = (TrainingFragment.FragmentInterface) context;
        } catch (ClassCastException e) {
            Log.e(TAG, "onAttach: ", e);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(getActivity());
        soundUtils = new SoundUtils(getActivity());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_multiplayer, container, false);
        mPendingRecycler = view.findViewById(R.id.recycler_pending_games);
        mCompletedRecycler = view.findViewById(R.id.recycler_completed_games);
        mPendingTitle = view.findViewById(R.id.text_pending_title);
        mCompletedTitle = view.findViewById(R.id.text_completed_title);
        mNoGames = view.findViewById(R.id.text_no_games);
        mProgress = view.findViewById(R.id.progress_games);
        Button playRandom = view.findViewById(R.id.button_play_random);
        Button playFriend = view.findViewById(R.id.button_play_friend);

        // Nested scrolling is turned off for both lists, so they take no part in nested scrolling
        // with the surrounding layout.
        mPendingRecycler.setNestedScrollingEnabled(false);
        mPendingRecycler.setLayoutManager(new LinearLayoutManager(getActivity()));
        // Both adapters start empty and are refilled through updateData. The mode tells each
        // adapter which kind of list it draws, and both report taps to this fragment.
        pendingAdapter = new GamesListAdapter(getActivity(), new ArrayList<PendingGamesDoc>(), GamesListAdapter.MODE_PENDING);
        pendingAdapter.setClickListener(this);
        mPendingRecycler.setAdapter(pendingAdapter);

        mCompletedRecycler.setNestedScrollingEnabled(false);
        mCompletedRecycler.setLayoutManager(new LinearLayoutManager(getActivity()));
        completedAdapter = new GamesListAdapter(getActivity(), new ArrayList<PendingGamesDoc>(), GamesListAdapter.MODE_COMPLETED);
        completedAdapter.setClickListener(this);
        mCompletedRecycler.setAdapter(completedAdapter);

        playRandom.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (soundUtils != null) soundUtils.playClickSound();
                playRandomOpponent();
            }
        });
        playFriend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (soundUtils != null) soundUtils.playClickSound();
                startActivity(new Intent(getActivity(), PlayWithFriendActivity.class));
            }
        });
        // This empty first pass hides both sections and the progress bar and shows the no-games
        // text until loadGames answers.
        showGames(new ArrayList<PendingGamesDoc>());
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Cleared here so that taps work again after returning from a game screen opened by
        // onItemClick.
        isLaunching = false;
        if (actionbarListener != null) {
            actionbarListener.hideActionBar();
        }
        mFirebaseAnalytics.setCurrentScreen(getActivity(), "Multiplayer Home ", null);
        // Reloading on every resume shows rounds played or matches finished on other screens.
        loadGames();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The adapters are detached and the recycler fields set to null; showGames checks
        // mPendingRecycler, so a Firestore answer that arrives after the view is gone is dropped.
        if (mPendingRecycler != null) mPendingRecycler.setAdapter(null);
        if (mCompletedRecycler != null) mCompletedRecycler.setAdapter(null);
        mPendingRecycler = null;
        mCompletedRecycler = null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (soundUtils != null) {
            soundUtils.soundRelease();
            soundUtils = null;
        }
    }

    /**
     * The bot is met through the matching screen; a signed-out user's game is kept on the device.
     */
    private void playRandomOpponent() {
        Intent intent = new Intent(getActivity(), PlayerTransitionActivity.class);
        // A known user id means an online match with the bot; without one, the matching screen
        // gets the local mode.
        intent.putExtra("MODE", GameDataManager.getInstance().getUserID() != null
                ? PlayerTransitionActivity.BOT_SELECTION : PlayerTransitionActivity.LOCAL_BOT_SELECTION);
        // The opponent is passed as the JSON of the bot returned by getRandomBot.
        intent.putExtra("opponentDetails", new Gson().toJson(MultiplayerGameDataManager.getRandomBot()));
        startActivity(intent);
    }

    private void loadGames() {
        String uid = GameDataManager.getInstance().getUserID();
        if (uid != null) {
            loadOnlineGames(uid);
        } else {
            loadLocalGames();
        }
    }

    private void loadOnlineGames(String uid) {
        // The progress bar shows only while Firestore answers; showGames hides it on success and
        // on failure.
        mProgress.setVisibility(View.VISIBLE);
        mNoGames.setVisibility(View.GONE);
        FirebaseFirestore.getInstance().collection("Users/" + uid + "/MultiplayerGames").get()
                .addOnSuccessListener(new OnSuccessListener<QuerySnapshot>() {
                    @Override
                    public void onSuccess(QuerySnapshot snapshots) {
                        ArrayList<PendingGamesDoc> games = new ArrayList<>();
                        if (snapshots != null) {
                            for (DocumentSnapshot document : snapshots.getDocuments()) {
                                try {
                                    PendingGamesDoc doc = document.toObject(PendingGamesDoc.class);
                                    // withId attaches the Firestore document id to the summary. A
                                    // document that fails to convert is logged and skipped, and
                                    // the rest are still shown.
                                    if (doc != null) games.add(doc.<PendingGamesDoc>withId(document.getId()));
                                } catch (Exception e) {
                                    Log.e(TAG, "loadOnlineGames: bad game document " + document.getId(), e);
                                }
                            }
                        }
                        showGames(games);
                    }
                }).addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(@NonNull Exception e) {
                Log.e(TAG, "loadOnlineGames: ", e);
                // On failure an empty list is shown, so the spinner goes away and the no-games
                // text appears.
                showGames(new ArrayList<PendingGamesDoc>());
            }
        });
    }

    private void loadLocalGames() {
        ArrayList<PendingGamesDoc> games = new ArrayList<>();
        try {
            // Local reading is synchronous on the calling thread; a missing box or an error gives
            // an empty list.
            BoxStore boxStore = KettleMindApplication.getInstance().getBoxStore();
            if (boxStore != null) {
                List<PendingGamesDoc> docs = boxStore.boxFor(PendingGamesDoc.class).getAll();
                for (PendingGamesDoc doc : docs) {
                    // The local summary shares its id with the local game.
                    doc.setLocalGame(true);
                    games.add(doc.<PendingGamesDoc>withId(String.valueOf(doc.getDbID())));
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "loadLocalGames: ", e);
        }
        showGames(games);
    }

    private void showGames(ArrayList<PendingGamesDoc> games) {
        // Nothing is drawn once the fragment is detached or its view is destroyed.
        if (!isAdded() || mPendingRecycler == null) return;
        ArrayList<PendingGamesDoc> pending = new ArrayList<>();
        ArrayList<PendingGamesDoc> completed = new ArrayList<>();
        // Newest first.
        Collections.sort(games, Collections.<PendingGamesDoc>reverseOrder());
        for (PendingGamesDoc doc : games) {
            // Any state other than MULT_STATE_COMPLETED, including null, counts as pending.
            // Example: three games with one completed give two pending rows and one completed row,
            // both titles show, and the no-games text is hidden.
            if (MultiplayerGameDataManager.MULT_STATE_COMPLETED.equals(doc.getState())) {
                completed.add(doc);
            } else {
                pending.add(doc);
            }
        }
        pendingAdapter.updateData(pending);
        completedAdapter.updateData(completed);
        mProgress.setVisibility(View.GONE);
        mPendingTitle.setVisibility(pending.isEmpty() ? View.GONE : View.VISIBLE);
        mPendingRecycler.setVisibility(pending.isEmpty() ? View.GONE : View.VISIBLE);
        mCompletedTitle.setVisibility(completed.isEmpty() ? View.GONE : View.VISIBLE);
        mCompletedRecycler.setVisibility(completed.isEmpty() ? View.GONE : View.VISIBLE);
        // The no-games text depends on the whole list, so it shows only when both sections are
        // empty.
        mNoGames.setVisibility(games.isEmpty() ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onItemClick(View view, int position, String id, boolean localgame) {
        // isLaunching blocks further taps until onResume runs again; a null id or a detached
        // fragment opens nothing.
        if (isLaunching || id == null || getActivity() == null) return;
        isLaunching = true;
        if (soundUtils != null) soundUtils.playClickSound();
        Intent intent = new Intent(getActivity(), MultiplayerGameActivity.class);
        // MODE_CONTINUE makes the match screen load the match by id rather than from a passed
        // string.
        intent.putExtra("MODE", MultiplayerGameActivity.MODE_CONTINUE);
        intent.putExtra("MulGameID", id);
        intent.putExtra("MULISLOCAL_BL", localgame);
        startActivity(intent);
    }
}
