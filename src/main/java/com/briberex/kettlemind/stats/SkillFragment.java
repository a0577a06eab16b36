/*
 * Shows one progress row per skill in a RecyclerView and offers a button that opens
 * CompareSkillsActivity. onCreate sets up analytics and click sounds, and onAttach takes the host
 * as a TrainingFragment.FragmentInterface used to show the action bar. onCreateView gets the skill
 * scores from GameDataManager's stats provider, and updateUI binds them through
 * StatsProgressAdapter in skills mode. That adapter calls back into mClick, which plays a sound
 * and selects a tab in the host's stats TabLayout. onDestroyView detaches the adapter.
 */
package com.briberex.kettlemind.stats;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.tabs.TabLayout;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.briberex.kettlemind.R;
import com.briberex.kettlemind.data_handlers.GameDataManager;
import com.briberex.kettlemind.data_handlers.GameScoreStatsDataProvider;
import com.briberex.kettlemind.utils.SoundUtils;
import com.briberex.kettlemind.workout.TrainingFragment;

/**
 * A simple {@link Fragment} subclass.
 */
public class SkillFragment extends Fragment implements StatsProgressAdapter.ClickListener {

    /**
     * Stays null if the host does not implement the interface, since the ClassCastException is
     * only logged; onResume checks for null before using it.
     */
    private TrainingFragment.FragmentInterface actionbarListener;
    private FirebaseAnalytics mFirebaseAnalytics;
    private static final String TAG = "SkillFragment";
    SoundUtils soundUtils;
    private RecyclerView mRecyclerSkill;

    public SkillFragment() {

        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(getActivity());
        soundUtils = new SoundUtils(getActivity());
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            actionbarListener = ((TrainingFragment.FragmentInterface) context);
        } catch (ClassCastException e) {
            Log.e(TAG, "onAttach: ", e);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Each time the fragment resumes, it reports the "Stats Overall " screen to analytics and
        // asks the host to show action bar 0.
        mFirebaseAnalytics.setCurrentScreen(getActivity(), "Stats Overall ", null);
        if (actionbarListener != null) {
            actionbarListener.showActionBar(0);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_skill, null, false);
        mRecyclerSkill = view.findViewById(R.id.recycler_skill);
        view.findViewById(R.id.button_compare_skills).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(getActivity(), CompareSkillsActivity.class));
            }
        });
        // Scores are read again each time the view is created, so returning to this tab shows
        // current data.
        updateUI(GameDataManager.getInstance().getStatsDataProvider(getContext()));
        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Clearing the adapter means the RecyclerView no longer keeps the adapter and its bound
        // rows after the view is gone.
        if (mRecyclerSkill != null) {
            mRecyclerSkill.setAdapter(null);
        }
    }

    private void updateUI(GameScoreStatsDataProvider dataProvider) {
        mRecyclerSkill.setNestedScrollingEnabled(false);
        mRecyclerSkill.setLayoutManager(new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false));
        // MODE_SKILLS makes row taps report skill ids, and this fragment is the click listener.
        StatsProgressAdapter adapter = new StatsProgressAdapter(getActivity(), dataProvider.getAllSkillsBScoreArray(), StatsProgressAdapter.MODE_SKILLS, this);

        mRecyclerSkill.setAdapter(adapter);
    }

    @Override
    public void mClick(View view, String gameName, int id, int position) {
        Log.e("Sounds", "skill mClick: sound ");
        if (soundUtils != null) {
            soundUtils.playClickSound();
        }

        TabLayout tabLayout = getActivity().findViewById(R.id.tabs_stats);
        // Tabs are offset by one from rows, so the row at position 0 selects tab 1 and the row at
        // position 2 selects tab 3.
        tabLayout.getTabAt(position + 1).select();
    }
}
