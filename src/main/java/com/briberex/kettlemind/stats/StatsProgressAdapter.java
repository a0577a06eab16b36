/*
 * Binds StatsProgressItemModel entries to rows showing a small graph image and a progress bar
 * tinted with the item's theme accent. Each row also shows its title, its score in that accent
 * colour, and its level text. Each row's holder forwards taps to a ClickListener with the title,
 * an id chosen by MODE, and the adapter position. The caller's list is kept as is, so the row
 * count follows it.
 */
package com.briberex.kettlemind.stats;

import android.content.Context;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.briberex.kettlemind.R;
import com.briberex.kettlemind.constants.Constants;
import com.briberex.kettlemind.utils.ProgressBarDrawable;
import com.briberex.kettlemind.utils.ThemeUtils;

import java.util.ArrayList;

public class StatsProgressAdapter extends RecyclerView.Adapter<StatsProgressAdapter.SkillProgressViewHolder> {
    /**
     * Chooses which id a tap reports: MODE_GAMES reports the game id, and any other value reports
     * the skill id.
     */
    private int MODE;
    private ClickListener clickListener;

    public interface ClickListener {
        /**
         * Called with the tapped row view, the item's title, the id chosen by MODE, and the
         * adapter position at the moment of the tap.
         */
        void mClick(View view, String gameName, int id, int position);
    }

    public static final int MODE_GAMES = 0;
    public static final int MODE_SKILLS = 1;
    private static final String TAG = "StatsProgressAdapter";

    private Context mContext;

    ArrayList<StatsProgressItemModel> dataList;


    public StatsProgressAdapter(Context mContext, ArrayList<StatsProgressItemModel> data, int MODE, ClickListener clickListener) {
        this.MODE = MODE;
        this.mContext = mContext;
        this.clickListener = clickListener;
        this.dataList = data;
    }

    @Override
    public SkillProgressViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view;
        view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_skill_progress, parent, false);
        return new SkillProgressViewHolder(view, clickListener);
    }

    @Override
    public void onBindViewHolder(SkillProgressViewHolder holder, int position) {
        // A new drawable is made for each bind, so every row carries its own theme's accent colour
        // rather than sharing one drawable.
        ProgressBarDrawable progressBarDrawable = new ProgressBarDrawable(5, ThemeUtils.getThemeColorAccent(mContext, dataList.get(position).getThemeName()));
        // The item's skill id is used as a key in Constants.statsGraphSmall to pick the image
        // resource for the row.
        holder.mFocusSmallGraph.setImageResource(Constants.statsGraphSmall.get(dataList.get(position).getSkill_id()));
        holder.mProgressSkill.setProgressDrawable(progressBarDrawable);
        holder.mProgressSkill.setProgress(dataList.get(position).getScore());

        String score = String.valueOf(dataList.get(position).getScore());

        // The span covers the whole score text, so a score of 73 shows "73" entirely in the accent
        // colour.
        SpannableString spanScore = new SpannableString(score);
        spanScore.setSpan(new ForegroundColorSpan(ThemeUtils.getThemeColorAccent(mContext, dataList.get(position).getThemeName())),
                0, spanScore.length(), 0);

        // The title is followed by " : ", so a row reads like "Memory : " in textTitle with the
        // coloured score beside it in textTitle2.
        holder.textTitle.setText(TextUtils.concat(dataList.get(position).getTitle(), " : "));
        holder.textTitle2.setText(spanScore);

        holder.textStatus.setText(dataList.get(position).getLevel());


    }

    @Override
    public int getItemCount() {
        return dataList.size();
    }

    /**
     * It is an inner, non-static class so its click handler can read the adapter's MODE and
     * dataList.
     */
    class SkillProgressViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        private ImageView mFocusSmallGraph;
        private TextView textTitle;
        private TextView textTitle2;
        private TextView textStatus;
        private ProgressBar mProgressSkill;
        ClickListener clickListener;


        public SkillProgressViewHolder(View itemView, ClickListener clickListener) {
            super(itemView);

            textTitle = itemView.findViewById(R.id.text_title);
            textTitle2 = itemView.findViewById(R.id.text_title2);
            textStatus = itemView.findViewById(R.id.text_status);
            mProgressSkill = itemView.findViewById(R.id.progress_skill);
            mFocusSmallGraph = itemView.findViewById(R.id.focus_small);
            this.clickListener = clickListener;
            // The whole row view takes the tap, not only its text or image.
            itemView.setOnClickListener(this);

        }

        @Override
        public void onClick(View view) {

            // getAdapterPosition() may be NO_POSITION during layout changes; such a tap is ignored.
            // Any MODE other than MODE_GAMES is treated as skills.
            if (getAdapterPosition() == RecyclerView.NO_POSITION) return;
            int id = MODE == StatsProgressAdapter.MODE_GAMES ? dataList.get(getAdapterPosition()).getGame_id() : dataList.get(getAdapterPosition()).getSkill_id();
            // The position passed here is what SkillFragment uses to pick a tab, so it must be the
            // current adapter position and not the one from bind time.
            clickListener.mClick(view, dataList.get(getAdapterPosition()).getTitle(), id, getAdapterPosition());
        }

    }
}
