/*
 * Shows a skill's stats tab: a line chart of the skill's score over a selectable period and a list
 * of the skill's games with their scores. Tapping a game, or receiving a game-stats link bundle,
 * opens a dialog with the same kind of chart for that game, its recent and top scores, and a play
 * button. Both the tab and the dialog use initChart because their layouts share the chart and
 * selector view ids; GameScoreStatsDataProvider supplies every number shown. The play button
 * either starts the game activity or, when the game is locked, shows a reward-video dialog from
 * RewardVideoGlobalListner. onCreateView must set skill_id, mycontext and the stats provider
 * before initChart runs.
 */
package com.briberex.kettlemind.stats;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.DashPathEffect;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.text.SpannableString;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.view.ContextThemeWrapper;
import androidx.core.content.ContextCompat;
import androidx.core.view.ViewCompat;
import androidx.core.widget.NestedScrollView;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.components.AxisBase;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.formatter.IAxisValueFormatter;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;
import com.github.mikephil.charting.utils.Utils;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.briberex.kettlemind.Cocos2DAppActivity;
import com.briberex.kettlemind.DynamicLinkHandlingActivity;
import com.briberex.kettlemind.FreeTrialManager;
import com.briberex.kettlemind.R;
import com.briberex.kettlemind.constants.Constants;
import com.briberex.kettlemind.data_handlers.GameDataManager;
import com.briberex.kettlemind.data_handlers.GameScoreStatsDataProvider;
import com.briberex.kettlemind.data_handlers.RewardVideoGlobalListner;
import com.briberex.kettlemind.data_handlers.VideoCountDataManager;
import com.briberex.kettlemind.utils.AnimateUtils;
import com.briberex.kettlemind.utils.GraphMarkerView;
import com.briberex.kettlemind.utils.SoundUtils;
import com.briberex.kettlemind.utils.ThemeUtils;
import com.briberex.kettlemind.workout.OrderManager;
import com.briberex.kettlemind.workout.TrainingFragment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class TabsFragment extends Fragment implements StatsProgressAdapter.ClickListener {

    private static final String TAG = "TabsFragment";
    private RecyclerView mRecyclerGameLists;
    Dialog gamePerformanceDialog;
    Button mGamePlayButton;
    /**
     * Tab position of this skill, passed to actionbarListener.checkForDeliverables to fetch any
     * pending bundle meant for this tab.
     */
    private int mSkillPosition = 0;
    private String mSkillTitle = "";
    /**
     * Skill whose chart and game list are shown; it also selects the theme in onCreateView and is
     * sent to the game activity as SECTIONID.
     */
    int skill_id;
    private LinearLayout ll_layout;
    private FirebaseAnalytics mFirebaseAnalytics;
    /**
     * Context themed for the current skill; every view, dialog and themed colour in this fragment
     * is built from it, so it must be set before initChart or a dialog runs.
     */
    private Context mycontext;
    GameScoreStatsDataProvider gameScoreStatsDataProvider;
    private TrainingFragment.FragmentInterface actionbarListener;
    VideoCountDataManager videoCountDataManager;
    OrderManager orderManager;
    RewardVideoGlobalListner rewardVideoGlobalListner;
    SoundUtils soundUtils;
    /**
     * Label count for the chart's y-axis; the y labels are hidden, so it sets how many grid lines
     * appear.
     */
    int yCountDiv = 4;
    /**
     * Resource id 0 passed to setBackgroundResource clears a view's background, which is how a
     * range selector is marked unselected.
     */
    int nullRes = 0;
    private boolean isFreeTrial = false;
    private boolean isProSubscription = false;
    /**
     * Title of the last game tapped in the list; onResume uses it in place of the skill title when
     * it is set.
     */
    String title;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Analytics is created only when the fragment is attached to an activity, so every later
        // use checks for null.
        super.onCreate(savedInstanceState);
        if (getActivity() != null) {
            mFirebaseAnalytics = FirebaseAnalytics.getInstance(getActivity());
        }
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // Saved state is read first and the arguments after it, so fresh arguments win over
        // restored values when both exist.
        if (savedInstanceState != null) {
            skill_id = savedInstanceState.getInt("skill_id");
            mSkillTitle = savedInstanceState.getString("title", mSkillTitle);
            mSkillPosition = savedInstanceState.getInt("position", mSkillPosition);
        }

        if (getArguments() != null) {
            mSkillTitle = getArguments().getString("title");
            skill_id = getArguments().getInt("skill_id");
            mSkillPosition = getArguments().getInt("position");
        }

        // The skill's no-action-bar theme is wrapped around the activity and the inflater is
        // cloned with it, so every view in this tab takes the skill's colours.
        Context cloneContext = new ContextThemeWrapper(getActivity(),
                Constants.skillNoActionBarTheme.get(skill_id));
        inflater = inflater.cloneInContext(cloneContext);
        mycontext = cloneContext;

        // Trial and subscription status are read here and passed into OrderManager, which decides
        // whether games count as locked.
        isFreeTrial = FreeTrialManager.isFreeTrialPeriod();
        isProSubscription = GameDataManager.getInstance().isProSubscription();

        View view = inflater.inflate(com.briberex.kettlemind.R.layout.fragment_tabs,
                container, false);
        NestedScrollView rl_layout = view.findViewById(R.id.nested_layout);
        soundUtils = new SoundUtils(getActivity());
        // The stats provider must exist before initChart on the next lines, since the chart and
        // rank text read from it.
        gameScoreStatsDataProvider = GameDataManager.getInstance().getStatsDataProvider(getContext());
        ll_layout = view.findViewById(R.id.ll_layout);
        initChart(rl_layout, skill_id, mSkillTitle, false);
        videoCountDataManager = new VideoCountDataManager(GameDataManager.getInstance().getUserID());
        orderManager = new OrderManager(videoCountDataManager, isFreeTrial, isProSubscription, GameDataManager.getInstance().getGames_map(getContext()), GameDataManager.getInstance().getSections_map(getContext()));

        mRecyclerGameLists = view.findViewById(R.id.recycler_game_lists);
        mRecyclerGameLists.setLayoutManager(new LinearLayoutManager(mycontext, LinearLayoutManager.VERTICAL, false));
        // Nested scrolling is off because the list sits inside a NestedScrollView, which scrolls
        // the whole page instead.
        mRecyclerGameLists.setNestedScrollingEnabled(false);

        loadStats();
        if(!isFreeTrial || !isProSubscription)
            setAdsListener("Stats "+mSkillTitle);
        // A bundle from the arguments, or from the host for this tab position, can open a game's
        // dialog straight away.
        checkArguments(getArguments());
        if(actionbarListener!=null)
            checkArguments(actionbarListener.checkForDeliverables(mSkillPosition));
        return view;
    }

    /**
     * Opens a game's performance dialog when the bundle is a game-stats link for a defined game; a
     * null bundle does nothing, and a missing id or type reads as 0.
     */
    public void checkArguments(Bundle bundle) {
        if(bundle == null)
            return;
        int id = bundle.getInt("id");
        int type = bundle.getInt("type",0);
        if (type == DynamicLinkHandlingActivity.LINK_TYPE.GAMESTATS.ordinal() &&
                GameDataManager.getInstance().isGameDefined(getContext(),id)) {
            String gameTitle = GameDataManager.getInstance().getGameTitle(id, getContext());
            gamePerformanceDialog(gameTitle, id);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host may not implement the interface; the cast failure is only logged,
        // actionbarListener stays null, and every use of it checks for null.
        try {
            actionbarListener = (TrainingFragment.FragmentInterface) context;

        } catch (ClassCastException e) {
            Log.e(TAG, "onAttach: ", e);
        }
    }

    @Override
    public void onPause() {
        if(rewardVideoGlobalListner!=null)
            rewardVideoGlobalListner.AdPause(getActivity());
        super.onPause();

    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The three values read back in onCreateView when no arguments override them.
        outState.putInt("skill_id", skill_id);
        outState.putInt("position", mSkillPosition);
        outState.putString("title", mSkillTitle);
    }

    @Override
    public void onDestroy() {
        if(rewardVideoGlobalListner!=null)
            rewardVideoGlobalListner.AdDestroy(getActivity());
        super.onDestroy();
        // soundUtils is set to null after release so the click handlers' null checks skip playing
        // sounds.
        if(soundUtils!=null){
            soundUtils.soundRelease();
            soundUtils = null;
        }

    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if(mRecyclerGameLists!=null) {
            // Detaching the adapter here lets the list's views go when the fragment's view is
            // destroyed.
            mRecyclerGameLists.setAdapter(null);
        }

    }

    private void loadStats() {
        // Builds the list from the games' B scores for this skill in games mode; taps come back to
        // mClick through this fragment.
        StatsProgressAdapter statsProgressAdapter = new StatsProgressAdapter(mycontext, gameScoreStatsDataProvider.getAllGamesBScoreForSkill(skill_id),StatsProgressAdapter.MODE_GAMES, this);
        mRecyclerGameLists.setAdapter(statsProgressAdapter);
    }

    @Override
    public void mClick(View v, String title, int game_id,int position) {
        if(soundUtils!=null)
            soundUtils.playClickSound();
        Log.e("Sounds", "tabs mClick: sound " );
        this.title = title;
        Log.d("GamePerformance", "above if condition");
        // A new dialog opens only when none is showing, so repeated taps do not stack dialogs;
        // after a close the field is null, and after the play path it is dismissed, so either case
        // passes.
        if (gamePerformanceDialog == null || !gamePerformanceDialog.isShowing()) {
            Log.d("GamePerformance", "calling function");
            gamePerformanceDialog(title,game_id);
            if(!isFreeTrial || !isProSubscription)
                setAdsListener("Stats " + title);
        }
    }

    //****************************************************Game Perfrmance Dialog*********************************
    public void gamePerformanceDialog(String screenTitle, int game_id) {
        // Builds a new dialog each call for a defined game and shows it before filling it in; ids
        // the provider does not know are ignored.
        Log.d("GamePerformance", "in function");
        if(!GameDataManager.getInstance().isGameDefined(getContext(),game_id)) {
            Log.d("GamePerformance", "game is not defined");
            return;
        }
        gamePerformanceDialog = new Dialog(mycontext, R.style.GameDialog);
        gamePerformanceDialog.setContentView(R.layout.game_performance_dialog);
        gamePerformanceDialog.show();

        // Analytics is fetched again here because this method can run from checkArguments during
        // onCreateView.
        if (getActivity() != null) {
            mFirebaseAnalytics = FirebaseAnalytics.getInstance(getActivity());
        }
        RelativeLayout rl_layout = gamePerformanceDialog.findViewById(R.id.ll_layout);
        NestedScrollView rl_nest_layout = gamePerformanceDialog.findViewById(R.id.nested_layout);
        LinearLayout linearLayout = gamePerformanceDialog.findViewById(R.id.linear_toolbar);
        ImageView game_perf_close = gamePerformanceDialog.findViewById(R.id.game_perf_close);
        mGamePlayButton = gamePerformanceDialog.findViewById(R.id.button_play_now);
        ViewCompat.setElevation(linearLayout, 4);
        game_perf_close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(soundUtils!=null)
                    soundUtils.playBackSound();
                // The field is cleared so mClick sees no open dialog.
                gamePerformanceDialog.dismiss();
                gamePerformanceDialog = null;

            }
        });

        // The dialog's layout reuses the chart, selector and title ids, so initChart fills it with
        // game data when the flag is true.
        initChart(rl_nest_layout, game_id, screenTitle, true);
        loadLists(rl_nest_layout,game_id);
        if(mFirebaseAnalytics!=null)
            mFirebaseAnalytics.setCurrentScreen(getActivity(), "Stats  "+screenTitle, null);



        mGamePlayButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(soundUtils!=null)
                    soundUtils.playClickSound();
                // The game counts as locked only when its video count is 0 or below and its
                // ordered model is flagged is_locked. The lookup assumes orderManager has an entry
                // for every defined game id.
                if (videoCountDataManager.getCountForGame(String.valueOf(game_id)) <= 0 &&
                        orderManager.getOrderedGamesMap().get(String.valueOf(game_id)).is_locked) {

                    // The dialog stays open on this path; a locked selection is logged and a
                    // reward-video dialog is shown only if the listener returns one.
                    logGameSelection(true, game_id);
                    Log.d("dialog", "in tab fragment");
                    Log.d("GamePerformance", "locked game");
                    Dialog dialog = RewardVideoGlobalListner.getInstance().showDialogNew(getActivity(), game_id, skill_id,soundUtils,"gameStats");
                    if (dialog != null)
                        dialog.show();
                } else {
                    // Unlocked path: the dialog is closed before the game activity starts, without
                    // its how-to-play screen.
                    gamePerformanceDialog.dismiss();
                    Log.d("GamePerformance", "unlock game");
                    logGameSelection(false, game_id);
                    startCocosActivity(false, game_id);
                }
            }
        });

    }

    @Override
    public void onResume() {
        if(rewardVideoGlobalListner!=null)
            rewardVideoGlobalListner.AdResume(getActivity());
        super.onResume();
        FirebaseAnalytics.getInstance(getActivity()).setCurrentScreen(getActivity(), "Stats "+mSkillTitle, null);
        // Trial status, subscription status, video counts and OrderManager are rebuilt on every
        // resume. The play button reads these fields at click time, so lock checks use state from
        // after any pause.
        isFreeTrial = FreeTrialManager.isFreeTrialPeriod();
        isProSubscription = GameDataManager.getInstance().isProSubscription();
        videoCountDataManager = new VideoCountDataManager(GameDataManager.getInstance().getUserID());
        orderManager = new OrderManager(videoCountDataManager, isFreeTrial, isProSubscription, GameDataManager.getInstance().getGames_map(getContext()), GameDataManager.getInstance().getSections_map(getContext()));
        if(!isFreeTrial || !isProSubscription){
            if(title!=null)
                setAdsListener(title);
            else
                setAdsListener("Stats "+mSkillTitle);
        }

        if(rewardVideoGlobalListner!=null)
            rewardVideoGlobalListner.refreshRewardedVideos();
        if(actionbarListener!=null) {
            // Asks the host to show this skill's action bar each time the tab becomes visible.
            actionbarListener.showActionBar(skill_id);
        }
    }

    /**
     * Fetches skill or game scores for the given number of weeks and draws them. The label count
     * equals the number of scores. Any exception from drawing, such as an empty score list
     * reaching Collections.max, is caught and printed, so the rest of the chart set-up is skipped.
     */
    private void loadDataForGraph(int noOfWeeks,int unique_id,String screenTitle,LineChart mGraph,boolean isGamePerformace) {
        List<Integer> scores;
        if (!isGamePerformace) {
            scores = gameScoreStatsDataProvider.getSkillStatsForNWeeks(unique_id, noOfWeeks);
        } else
            scores = gameScoreStatsDataProvider.getGameStatsForNWeeks(unique_id, noOfWeeks);
        int count = scores.size();
        String[] xLabels = createXLabels(noOfWeeks);
        try {
            updateGraphUI(mGraph, scores, xLabels, screenTitle, count, yCountDiv);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Fills a stats page, either the tab or a dialog, with a title, rank text, a chart and four
     * range selectors. It starts on the one-week range and draws it at once.
     */
    private void initChart(final NestedScrollView rl_nested_layout, final int unique_id, final String screenTitle,final boolean isGamePerformace) {
        final TextView onemonth = rl_nested_layout.findViewById(R.id.tv_onemonth_select);
        final TextView threemonth = rl_nested_layout.findViewById(R.id.tv_threemonth_select);
        final TextView sixmonth = rl_nested_layout.findViewById(R.id.tv_sixmonth_select);
        final TextView oneweek = rl_nested_layout.findViewById(R.id.tv_oneweek_select);
        final TextView game_name = rl_nested_layout.findViewById(R.id.tv_title);
        final TextView rank_title =rl_nested_layout.findViewById(R.id.skill_rank_text);
        final LineChart mGraph = rl_nested_layout.findViewById(R.id.graph_overtime);
        LinearLayout linear_rounded = rl_nested_layout.findViewById(R.id.ll_rounded_back);
        LinearLayout linear_half_layout = rl_nested_layout.findViewById(R.id.ll_linear_half_background);
        game_name.setText(screenTitle);

        // The rank text comes from the game's level in a dialog and the skill's level in the tab.
        if(isGamePerformace)
            rank_title.setText(gameScoreStatsDataProvider.getLevelForGame(unique_id));
        else
            rank_title.setText(gameScoreStatsDataProvider.getLevelForSkill(unique_id));
        linear_half_layout.setBackgroundColor(ThemeUtils.getThemeColorPrimary(mycontext));
        linear_rounded.setBackground(ContextCompat.getDrawable(mycontext, R.drawable.skill_performance_bytime_select));

        // One week starts selected: white text on the highlight drawable, matching the initial
        // one-week chart drawn at the end.
        final Drawable oneweekselectdrawable = getResources().getDrawable(R.drawable.skill_performance_dates);

        oneweek.setTextColor(getResources().getColor(R.color.color_white));
        oneweek.setBackground(oneweekselectdrawable);

        // Each selector acts only while it has no background, that is, while unselected. It then
        // clears the other three, highlights itself and redraws with its week count: 1, 4, 12 or
        // 24.
        sixmonth.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // This selector sets its text colour before the check, so tapping it while
                // selected repaints white text and changes nothing else.
                sixmonth.setTextColor(getResources().getColor(R.color.color_white));
                if (sixmonth.getBackground() == null) {
                    hideRes(oneweek, onemonth,threemonth);
                    selectGraphView(sixmonth);
                    runSlideAnimation(24, unique_id, screenTitle, mGraph, isGamePerformace);
                }
            }
        });


        threemonth.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (threemonth.getBackground() == null) {
                    threemonth.setTextColor(getResources().getColor(R.color.color_white));
                    hideRes(oneweek, onemonth,sixmonth);
                    selectGraphView(threemonth);
                    runSlideAnimation(12, unique_id, screenTitle, mGraph, isGamePerformace);
                }
            }
        });

        onemonth.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (onemonth.getBackground() == null) {
                    onemonth.setTextColor(getResources().getColor(R.color.color_white));
                    hideRes(oneweek, threemonth,sixmonth);
                    selectGraphView(onemonth);
                    runSlideAnimation(4, unique_id, screenTitle, mGraph, isGamePerformace);
                }
            }
        });

        oneweek.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (oneweek.getBackground() == null){
                    oneweek.setTextColor(getResources().getColor(R.color.color_white));
                    hideRes(onemonth, threemonth,sixmonth);
                    selectGraphView(oneweek);
                    runSlideAnimation(1, unique_id, screenTitle, mGraph, isGamePerformace);
                }
            }
        });
        loadDataForGraph(1,unique_id,screenTitle,mGraph,isGamePerformace);
    }

    /**
     * The data for the new range is loaded when the slide animation reports its start, so the
     * chart redraws as it slides in.
     */
    private void runSlideAnimation(final int restType, final int unique_id, final String screenTitle,final LineChart mGraph,final boolean isGamePerformace) {
        Animation animation = AnimateUtils.startFromLeftToRight(mycontext, mGraph);
        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation arg0) {
                loadDataForGraph(restType,unique_id,screenTitle,mGraph,isGamePerformace);
            }

            @Override
            public void onAnimationRepeat(Animation arg0) {
            }

            @Override
            public void onAnimationEnd(Animation arg0) {
            }
        });
    }

    /**
     * Clears the backgrounds of the three given selectors and dims their text; a null background
     * is what the click handlers test for.
     */
    private void hideRes(TextView oneweek, TextView onemonth,TextView sixmonth) {

        oneweek.setBackgroundResource(nullRes);
        oneweek.setTextColor(getResources().getColor(R.color.color_white_50));
        onemonth.setBackgroundResource(nullRes);
        onemonth.setTextColor(getResources().getColor(R.color.color_white_50));
        sixmonth.setBackgroundResource(nullRes);
        sixmonth.setTextColor(getResources().getColor(R.color.color_white_50));

    }

    /**
     * Marks one selector as chosen with white text and the highlight drawable; a non-null
     * background makes its click handler do nothing until it is cleared again.
     */
    private void selectGraphView(TextView view) {

        final Drawable oneweekselectdrawable = getResources().getDrawable(R.drawable.skill_performance_dates);
        view.setTextColor(getResources().getColor(R.color.color_white));
        view.setBackground(oneweekselectdrawable);
    }

    /**
     * Builds x-axis labels that count down to Now. For 1 week they are 6d to 1d then Now, 7
     * labels. For 4 weeks they are 3w, 2w, 1w, Now. Any other count uses months from noOfWeeks/4
     * minus 1: 12 gives 2m, 1m, Now and 24 gives 5m down to 1m, then Now.
     */
    public String[] createXLabels(int noOfWeeks) {
        String concatdate = "";
        if (noOfWeeks == 1) {
            for (int date = 6; date > 0; date--) {
                concatdate = concatdate.concat(date + "d" + ",");
            }
            concatdate = concatdate.concat("Now");
        } else if (noOfWeeks == 4) {
            for (int week = noOfWeeks - 1; week > 0; week--) {
                concatdate = concatdate.concat(week + "w" + ",");
            }
            concatdate = concatdate.concat("Now");
        } else {
            for (int month = (noOfWeeks / 4) - 1; month > 0; month--) {
                concatdate = concatdate.concat(month + "m" + ",");
            }
            concatdate = concatdate.concat("Now");

        }
        // Each piece is joined with a trailing comma before the final Now, so the split leaves no
        // empty label.
        return concatdate.split(",");
    }

    /**
     * Asks for up to four recent and four top scores for the game and writes them into four fixed
     * slots each.
     */
    private void loadLists(View root,int game_id) {
        List<Integer> recent = new ArrayList<>();
        final List<Integer> top = new ArrayList<>();
        recent.addAll(gameScoreStatsDataProvider.getRecentScores(4, game_id));
        top.addAll(gameScoreStatsDataProvider.getTopScores(4,game_id));
        TextView[] recentScoreTViews = {root.findViewById(R.id.recentlist_1),
                root.findViewById(R.id.recentlist_2),
                root.findViewById(R.id.recentlist_3),
                root.findViewById(R.id.recentlist_4)};
        TextView[] topScoreTViews = {root.findViewById(R.id.toplist_1),
                root.findViewById(R.id.toplist_2),
                root.findViewById(R.id.toplist_3),
                root.findViewById(R.id.toplist_4)};
        // Slots past the end of a list show the placeholder string; with two recent scores, slots
        // 3 and 4 show it.
        for (int i = 0; i < 4; i++) {
            if (i < recent.size()) {
                recentScoreTViews[i].setText(String.valueOf(recent.get(i)));
            } else
                recentScoreTViews[i].setText(R.string.empty_field_3char);
            if (i < top.size()) {
                SpannableString topScores = new SpannableString(String.valueOf(top.get(i)));
                topScoreTViews[i].setText(topScores);

            } else
                topScoreTViews[i].setText(R.string.empty_field_3char);

        }
    }




    /**
     * Styles the chart, then loads the scores through setData; each score's x value is its index,
     * which the label formatter maps to xLabels.
     */
    private void updateGraphUI(LineChart mChart, List<Integer> yScores, final String[] xLabels, String desceription, int xCountDiv, int yCountDiv) {
        mChart.getDescription().setEnabled(false);

        GraphMarkerView mv = new GraphMarkerView(mycontext, R.layout.graph_custom_marker_view,R.drawable.ic_graph_marker_new_select);
        TextView tv_content = mv.findViewById(R.id.tvContent);
        tv_content.setTextColor(ThemeUtils.getThemeColorAccent(mycontext));
        mv.setChartView(mChart);
        mChart.setMarker(mv);
        mChart.setTouchEnabled(true);
        // Drag and scale are off, so touch only moves the marker view set above.
        mChart.setDragEnabled(false);
        mChart.setScaleEnabled(false);


        mChart.setDrawBorders(false);
        mChart.animateXY(getResources().getInteger(R.integer.km_skill_graph_animate_x),getResources().getInteger(R.integer.km_skill_graph_animate_y));

        XAxis xAxis = mChart.getXAxis();
        xAxis.setDrawLabels(true);
        xAxis.setEnabled(true);
        xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
        xAxis.setTextColor(getResources().getColor(R.color.color_white));
        xAxis.setGridColor(getResources().getColor(R.color.color_white_20));
        xAxis.setDrawAxisLine(true);
        xAxis.setAxisLineColor(ContextCompat.getColor(mycontext, R.color.color_white));
        // Clearing the formatter first means a range whose score count does not match its labels
        // falls back to the library's default numeric labels instead of keeping an earlier range's
        // labels.
        xAxis.setValueFormatter(null);
        // Forces exactly one x label per score; with 7 scores the axis shows 7 labels.
        xAxis.setLabelCount(xCountDiv, true);

        YAxis leftAxis = mChart.getAxisLeft();
        leftAxis.removeAllLimitLines();
        // The y-axis runs from 0 to the highest score plus 20, so a top score of 80 gives a top of
        // 100 and leaves room above the line; Collections.max throws on an empty list.
        leftAxis.setAxisMaximum(getMax(yScores) + 10 + 10);
        leftAxis.setAxisMinimum(0f);
        leftAxis.setLabelCount(yCountDiv);
        leftAxis.setDrawLabels(false);

        leftAxis.setEnabled(true);

        leftAxis.setGridColor(getResources().getColor(R.color.color_white_20));
        leftAxis.setDrawAxisLine(false);
        leftAxis.setAxisLineColor(ContextCompat.getColor(mycontext, R.color.color_white));
        mChart.getLegend().setEnabled(false);

        mChart.getAxisLeft().setDrawGridLines(true);
        mChart.getAxisRight().setEnabled(false);
        setData(mChart, yScores, desceription);
        // Text labels are used only when there is one score per label, such as 7 scores for the
        // one-week range.
        if (yScores.size() == xLabels.length) {
            xAxis.setValueFormatter(new IAxisValueFormatter() {
                @Override
                public String getFormattedValue(float value, AxisBase axis) {
                    // The float x value is truncated to an index; values at or past the label
                    // count print as plain integers.
                    if ((int) value < xLabels.length)
                        return xLabels[(int) value];
                    else return String.valueOf((int) value);
                }

                @Override
                public int getDecimalDigits() {
                    return 0;
                }
            });
        }


        mChart.highlightValue(30.0f, 0);

        for (ILineDataSet set : mChart.getData().getDataSets()) {
            LineDataSet lineDataSet = (LineDataSet) set;
            lineDataSet.setMode(lineDataSet.getMode() == LineDataSet.Mode.LINEAR
                    ? LineDataSet.Mode.LINEAR
                    : LineDataSet.Mode.LINEAR);
        }
        mChart.invalidate();
    }

    /**
     * Turns the scores into entries at x = 0, 1, 2 and so on; scores 10 and 30 become (0, 10) and
     * (1, 30).
     */
    private void setData(LineChart mChart, List<Integer> valuesDates, String description) {
        ArrayList<Entry> valueSet = new ArrayList<>();
        for (int i = 0; i < valuesDates.size(); i++) {
            valueSet.add(new Entry(i, valuesDates.get(i)));
        }

        LineDataSet set1;
        // When the chart already has a data set, as after a range change, its values are replaced
        // and the chart is told to recalculate, keeping the existing styling.
        if (mChart.getData() != null &&
                mChart.getData().getDataSetCount() > 0) {
            set1 = (LineDataSet) mChart.getData().getDataSetByIndex(0);
            set1.setValues(valueSet);
            mChart.getData().notifyDataChanged();
            mChart.notifyDataSetChanged();
        } else {
            // create a dataset
            set1 = new LineDataSet(valueSet, "");

            set1.enableDashedHighlightLine(10f, 5f, 0f);
            set1.setColor(getResources().getColor(R.color.color_white));
            set1.setLineWidth(1f);
            set1.setDrawCircleHole(false);
            set1.setValueTextSize(9f);
            set1.setDrawFilled(true);
            set1.setFormLineWidth(1f);
            set1.setFormLineDashEffect(new DashPathEffect(new float[] { 10f, 5f }, 0));
            set1.setFormSize(15.f);
            set1.setDrawValues(false);
            set1.setDrawCircles(false);

            // Drawable fills are used on API 18 and later; older devices get a flat fill colour
            // instead.
            if (Utils.getSDKInt() >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                Drawable drawable = ContextCompat.getDrawable(mycontext, R.drawable.graph_bg);
                set1.setFillDrawable(drawable);
            } else {
                set1.setFillColor(ContextCompat.getColor(mycontext, R.color.graph_back_gradient_25));
            }

            ArrayList<ILineDataSet> dataSets = new ArrayList<>();
            dataSets.add(set1); // add the data sets

            LineData data = new LineData(dataSets);
            mChart.setData(data);


        }
    }

    public int getMax(List<Integer> score) {
        return Collections.max(score);
    }

    //*************************Launching the game********************************************************************
    private void startCocosActivity(boolean showHtp, int id) {
            // Starts the game activity for this game and skill as single player, with the
            // how-to-play flag from the caller; REORDER_TO_FRONT brings an existing instance of
            // the activity forward if one is in the task.
            Intent intent =new Intent(getActivity(),Cocos2DAppActivity.class);
            intent.putExtra("GAMEID", id);
            intent.putExtra("SECTIONID", skill_id);
            intent.putExtra("IsMultiplayer", false);
            intent.putExtra("EXTRA_SHOWHTP_BL", showHtp);
            intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            intent.putExtra("FROM_GAME_CATEGORY", false);
            startActivity(intent);
    }

    private void logGameSelection(boolean isLocked, int gameId) {
        // Records whether a locked or unlocked game was chosen from this screen; nothing is logged
        // if analytics was never created.
        Bundle bundle = new Bundle();
        bundle.putString("status", isLocked ? "locked" : "unlocked");
        bundle.putString("source", "gameStats");
        bundle.putString("game_id", String.valueOf(gameId) );
        if(mFirebaseAnalytics!=null)
            mFirebaseAnalytics.logEvent("games_selection", bundle);
    }

    private void setAdsListener(String screenTitle){
    }
}
