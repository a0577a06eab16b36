/*
 * Shows the user's friends from the shared FriendsDataHelper singleton, with search filtering,
 * pull to refresh and a tap that starts a multiplayer game with the chosen friend. onCreate copies
 * the helper's current list into the `friends` list that the adapter displays, then registers a
 * listener through setListener. The listener's callbacks refill that same list from the helper and
 * use setView to choose between the list and the empty layout. The search watcher rewrites the
 * same list with the helper's filterList results. onDestroy releases sounds, detaches the adapter
 * and removes the listener from the helper.
 */
package com.briberex.kettlemind.multiplayer;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.button.MaterialButton;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.gson.Gson;
import com.briberex.kettlemind.HomeActivity;
import com.briberex.kettlemind.R;
import com.briberex.kettlemind.auth.AuthenticationActivity;
import com.briberex.kettlemind.data_handlers.UserFriendModel;
import com.briberex.kettlemind.multiplayer.adapters.PlayWithFriendAdapter;
import com.briberex.kettlemind.multiplayer.data.FriendsDataHelper;
import com.briberex.kettlemind.preferences.AppPreferences;
import com.briberex.kettlemind.utils.LoginUtils;
import com.briberex.kettlemind.utils.SoundUtils;

import java.util.ArrayList;

public class PlayWithFriendActivity extends AppCompatActivity implements View.OnClickListener {

    private static final String TAG = "PlayWithFriendActivity";

    /**
     * Request code passed to startActivityForResult when onClick opens the authentication screen.
     */
    private static final int RC_AUTH = 467;

    private ActionBar mActionBar;
    private ImageView mBack;
    private TextView mPlayWithTitle;
    private LinearLayout mFriendList;
    private RecyclerView mFriendListRecycler;
    private EditText mSearchFriend;
    private LinearLayout mNotConnected;
    private LinearLayout mNotConnectedSmall;

    SoundUtils soundUtils;
    private TextView mMessage;
    private TextView mMessageSmall;
    private Button fbConnectButton1;
    private MaterialButton fbConnectButton2;
    private ProgressBar mHorizontalProgress;
    private TextView mEmptySearchResult;
    private Button inviteFriends;
    private SwipeRefreshLayout swipeRefresh;
    /**
     * The one list the adapter is built with. onCreate, the listener callbacks and the search
     * watcher all clear and refill it in place rather than replacing it, then pass it to
     * updateData.
     */
    private ArrayList<UserFriendModel> friends = new ArrayList<>();


    private PlayWithFriendAdapter playWithFriendAdapter;

    private LinearLayoutManager linearLayoutManager;

    private FirebaseAnalytics mFirebaseAnalytics;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTheme(R.style.Theme_App_Noactionbar);
        setContentView(R.layout.activity_play_with_friend);

        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);

        soundUtils = new SoundUtils(this);

        mBack = findViewById(R.id.iv_playwith_back);
        mPlayWithTitle = findViewById(R.id.toolbar_title_playwith);
        mBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (soundUtils != null) {
                    soundUtils.playBackSound();
                }
                finish();
            }
        });
        mPlayWithTitle.setText(R.string.playwith_friend);

        mFriendList = findViewById(R.id.ll_friendlist);
        mNotConnected = findViewById(R.id.ll_emptyList);
        mFriendListRecycler = findViewById(R.id.rv_friendsList);
        mSearchFriend = findViewById(R.id.et_search_friend);
        mMessage = findViewById(R.id.playwfriend_message);
        mMessageSmall = findViewById(R.id.mini_message);
        fbConnectButton1 = findViewById(R.id.button_facebook);
        fbConnectButton2 = findViewById(R.id.connect_to_fb_button);
        mHorizontalProgress = findViewById(R.id.horizontal_progressbar);
        mEmptySearchResult = findViewById(R.id.no_search_results);
        inviteFriends = findViewById(R.id.button_invite_friends);
        swipeRefresh = findViewById(R.id.swipetorefreshfriends);
        mNotConnectedSmall = findViewById(R.id.connect_to_fb);


        // Seeds the list from the helper's cached data so the adapter starts with whatever the
        // helper already holds before any callback arrives.
        friends.addAll(FriendsDataHelper.getInstance().getFriendsList());

        // Only this connect button gets the listener here; fbConnectButton1 is wired in
        // showNotConnected.
        fbConnectButton2.setOnClickListener(this);
        linearLayoutManager = new LinearLayoutManager(this);
        mFriendListRecycler.setLayoutManager(linearLayoutManager);
        playWithFriendAdapter = new PlayWithFriendAdapter(this, friends);

        mFriendListRecycler.setAdapter(playWithFriendAdapter);

        // Only shows the progress bar. It stays up until a listener callback reaches setView,
        // which hides it through showList or showNoFriend.
        checkEmpty();

        // From here on, helper callbacks drive the list contents and which layout is visible.
        setListener();

        inviteFriends.setOnClickListener(this);

        swipeRefresh.setColorSchemeColors(getResources().getColor(R.color.km_primary));

        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Only asks the helper to reload. The spinner is stopped later by a listener
                // callback through delayedRefreshDismiss, or by onPause.
                FriendsDataHelper.getInstance().forceRefreshData();
            }
        });

        playWithFriendAdapter.setClickListener(new PlayWithFriendAdapter.ItemClickListener() {
            @Override
            public void onItemClick(View view, UserFriendModel model) {

                if (LoginUtils.isOnline(PlayWithFriendActivity.this)) {
                    Intent intent = new Intent(PlayWithFriendActivity.this, MultiplayerGamesSelectorActivity.class);
                    // The tapped friend travels as a JSON string under the "opponentDetails" key,
                    // so the receiving screen must read that key and parse a compatible model.
                    String opponentDetails = new Gson().toJson(model);
                    intent.putExtra("opponentDetails", opponentDetails);
                    startActivity(intent);
                } else {
                    Toast.makeText(PlayWithFriendActivity.this, R.string.unable_to_connect, Toast.LENGTH_SHORT).show();
                }

            }
        });


        initSearchBox();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Stops the spinner when leaving the screen, so a refresh whose callback has not yet
        // arrived does not keep spinning.
        swipeRefresh.setRefreshing(false);
    }

    @Override
    protected void onResume() {
        super.onResume();

        mFirebaseAnalytics.setCurrentScreen(this,
                "Multiplayer Friends List ", /* class override */null);

        // While preferences hold a non-null redirect notification, every resume sends the user to
        // HomeActivity and closes this screen.
        if (AppPreferences.getInstance().getRedirectNotification() != null) {
            gotoHomeActivity();
        }


    }


    private void gotoHomeActivity() {
        Intent intent = new Intent(PlayWithFriendActivity.this, HomeActivity.class);
        intent.putExtra("FROM_COCOS_GPERFORMANCE", true);
        // REORDER_TO_FRONT brings an existing HomeActivity instance forward instead of stacking a
        // new one on top.
        intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        startActivity(intent);
        finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (soundUtils != null) {
            soundUtils.soundRelease();
            soundUtils = null;
        }

        if (mFriendListRecycler != null) {
            // Detaches the adapter so the recycler lets go of it and its item views when the
            // screen is destroyed.
            mFriendListRecycler.setAdapter(null);
        }
        // The helper outlives this screen, so it must not keep calling back into it.
        FriendsDataHelper.getInstance().removeListener();
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        // Both connect buttons share this path, so the sound, the online check and the login
        // intent stay identical for each.
        if (id == R.id.button_facebook || id == R.id.connect_to_fb_button) {
            if (soundUtils != null) {
                soundUtils.playClickSound();
            }
            if (LoginUtils.isOnline(PlayWithFriendActivity.this)) {
                Intent intent = new Intent(PlayWithFriendActivity.this, AuthenticationActivity.class);
                // MODE_LOGIN, "sourceScreen" and "forceFBLogin" are read by AuthenticationActivity;
                // keep the keys and values in step with it.
                intent.putExtra("MODE", AuthenticationActivity.MODE_LOGIN);
                intent.putExtra("sourceScreen", "multiplayer");
                intent.putExtra("forceFBLogin", true);
                startActivityForResult(intent, RC_AUTH);
            } else {
                Toast.makeText(PlayWithFriendActivity.this, R.string.unable_to_connect, Toast.LENGTH_SHORT).show();
            }
        }
    }

    private void setListener() {
        FriendsDataHelper.getInstance().setCustomObjectListener(new FriendsDataHelper.FriendsDataListener() {
            @Override
            public void onDataLoaded() {
                // The spinner is cleared one second after the callback rather than at once (see
                // delayedRefreshDismiss).
                delayedRefreshDismiss();
                // Callbacks carry no data. The list is re-read from the helper, which already
                // holds the loaded result.
                friends.clear();
                friends.addAll(FriendsDataHelper.getInstance().getFriendsList());
                setView();
                // A list that loaded empty is no failure: the user has no friends yet.
                if (friends.isEmpty()) mMessage.setText(R.string.no_friend_msg);

                // refreshing recycler view
                playWithFriendAdapter.updateData(friends);

            }

            @Override
            public void onFailed() {
                // A failed refresh still refills from the helper, so a list the helper kept from
                // earlier stays on screen. Only an empty list gets the error text, through
                // setView.
                delayedRefreshDismiss();
                // show failure message
                friends.clear();
                friends.addAll(FriendsDataHelper.getInstance().getFriendsList());
                setView();
                playWithFriendAdapter.updateData(friends);
            }

            @Override
            public void unableToRefresh() {
                // Only stops the spinner. The list and the visible layout stay as they were.
                delayedRefreshDismiss();
            }
        });

    }

    private void checkEmpty() {
        mHorizontalProgress.setVisibility(View.VISIBLE);
    }

    private void delayedRefreshDismiss() {
        // The no-argument Handler binds to the looper of the thread that calls this, and the
        // runnable runs 1000 ms later on that thread.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // The field may be null by the time the delayed runnable runs, so it is checked
                // before use.
                if (swipeRefresh != null) {
                    swipeRefresh.setRefreshing(false);
                }
            }
        }, 1000);
    }

    /**
     * Shows the list when it holds friends; otherwise the empty-list layout with the fetch-error
     * text (the message set by showNoFriend is overwritten straight away; onDataLoaded sets it
     * back for a list that loaded empty).
     */
    private void setView() {

        if (!friends.isEmpty()) {
            showList();
            return;
        }
        showNoFriend();
        mMessage.setText(R.string.error_fetching_friends);

    }

    private void showList() {
        mHorizontalProgress.setVisibility(View.GONE);
        mNotConnected.setVisibility(View.GONE);
        mNotConnectedSmall.setVisibility(View.GONE);
        mFriendList.setVisibility(View.VISIBLE);
        mSearchFriend.setEnabled(true);
    }

    private void showSmallCardMessage() {
        mNotConnectedSmall.setVisibility(View.VISIBLE);
    }

    private void showNoFriend() {
        mHorizontalProgress.setVisibility(View.GONE);
        mFriendList.setVisibility(View.GONE);
        mNotConnected.setVisibility(View.VISIBLE);
        mSearchFriend.setEnabled(false);
        mMessage.setText(R.string.no_friend_msg);
        fbConnectButton1.setVisibility(View.GONE);
    }

    private void showNotConnected() {
        mHorizontalProgress.setVisibility(View.GONE);
        mFriendList.setVisibility(View.GONE);
        mNotConnected.setVisibility(View.VISIBLE);
        mSearchFriend.setEnabled(false);
        mMessage.setText(R.string.not_connected_msg);
        fbConnectButton1.setVisibility(View.VISIBLE);
        fbConnectButton1.setOnClickListener(this);
    }

    private void initSearchBox() {


        mSearchFriend.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Hidden first, so the notice shows again only when this particular filter result
                // is empty.
                mEmptySearchResult.setVisibility(View.GONE);
                friends.clear();
                // Each keystroke replaces the list with the helper's result for the whole current
                // text. For example, typing "a" and then "b" filters on "ab", not on the previous
                // result.
                friends.addAll(FriendsDataHelper.getInstance().filterList(String.valueOf(s)));
                // A non-empty query with no matches shows the notice. An empty box never shows it,
                // even when the helper returns nothing.
                if (friends.isEmpty() && s.length() != 0) {
                    mEmptySearchResult.setVisibility(View.VISIBLE);
                }
                playWithFriendAdapter.updateData(friends);
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        mSearchFriend.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent keyEvent) {
                InputMethodManager inputMethodManager = (InputMethodManager) v.getContext()
                        .getSystemService(Context.INPUT_METHOD_SERVICE);
                // Any editor action, such as the keyboard's done or search key, hides the soft
                // keyboard and drops focus from the box.
                inputMethodManager.hideSoftInputFromWindow(v.getWindowToken(), 0);
                v.clearFocus();
                // Returning false leaves the action unconsumed, so the default handling for the
                // key still runs.
                return false;
            }
        });

    }

}
