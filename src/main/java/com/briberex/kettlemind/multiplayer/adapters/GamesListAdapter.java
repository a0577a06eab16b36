/*
 * Shows a list of multiplayer games in one of two row styles, chosen once by the mode passed to
 * the constructor: pending rows with a round score, and completed rows with a win, loss or tie
 * line. Rows come from a private copy of the given PendingGamesDoc list, which updateData replaces
 * whole and then redraws. getItemViewType returns the mode for every position, so
 * onCreateViewHolder and onBindViewHolder agree on one holder type throughout. A tap on a row's
 * touch area reports the game's id and local flag to the registered ItemClickListener, then clears
 * that game's notify flag.
 */
package com.briberex.kettlemind.multiplayer.adapters;

import android.content.Context;
import android.graphics.Typeface;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.briberex.kettlemind.R;
import com.briberex.kettlemind.multiplayer.model.PendingGamesDoc;

import java.util.ArrayList;

public class GamesListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private Context context;
    public static final int MODE_PENDING = 1;
    public static final int MODE_COMPLETED = 3;
    /**
     * Fixed for the adapter's life; only MODE_PENDING and MODE_COMPLETED have a binding case in
     * onBindViewHolder.
     */
    private int MODE;
    /**
     * The adapter's own list; the constructor and updateData copy entries in, so adding to or
     * removing from the caller's list is not seen until updateData runs again.
     */
    private ArrayList<PendingGamesDoc> items = new ArrayList<>();
    /**
     * Optional; both holders check it for null before reporting a tap.
     */
    public ItemClickListener mClickListener;

    public GamesListAdapter(Context context, ArrayList<PendingGamesDoc> mItems, int MODE) {
        this.context = context;
        items.addAll(mItems);
        this.MODE = MODE;
    }

    public void setClickListener(ItemClickListener itemClickListener) {
        this.mClickListener = itemClickListener;
    }

    /**
     * Replaces every row and redraws the whole list, since no per-item change is worked out.
     */
    public void updateData(ArrayList<PendingGamesDoc> mItems) {
        items.clear();
        items.addAll(mItems);
        notifyDataSetChanged();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // viewType is always MODE here, because getItemViewType returns it for each position.
        if(viewType==MODE_COMPLETED){
            View completedItemView = LayoutInflater.from(context).inflate(R.layout.item_completed,parent,false);
            return new CompletedViewHolder(completedItemView);

        } else{
            View pendingItemView = LayoutInflater.from(context).inflate(R.layout.item_your_turn,parent,false);
            return new PendingViewHolder(pendingItemView);

        }
    }

    @Override
    public int getItemViewType(int position) {
        return MODE;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        switch (holder.getItemViewType()) {

            case MODE_PENDING:
                {
                    // The score line is shown only when all three round counts are non-null, and
                    // cleared otherwise so a recycled holder never keeps the previous row's text.
                    // Example: 3 of 5 rounds against 2 of 5 shows "Yours: 3/5 Theirs: 2/5".
                    if (items.get(position).getTotalRounds()!=null && items.get(position).getOpponentRound()!=null && items.get(position).getYourRound()!=null) {
                        int totalRounds = items.get(position).getTotalRounds();
                        String scoreTitle = "Yours: " + items.get(position).getYourRound() + "/" + totalRounds + " Theirs: " + items.get(position).getOpponentRound() + "/" + totalRounds;
                        ((PendingViewHolder) holder).mRoundState.setText(scoreTitle);
                    } else {
                        ((PendingViewHolder) holder).mRoundState.setText("");
                    }
                    // The dot is set in both directions because holders are reused across rows.
                    if(items.get(position).isNotify()){
                        ((PendingViewHolder) holder).mNotify.setVisibility(View.VISIBLE);
                    } else{
                        ((PendingViewHolder) holder).mNotify.setVisibility(View.GONE);
                    }
                    String url = items.get(position).getOpponentUrl();
                    loadImageWithGlide(url,((PendingViewHolder) holder).mPlayerImage);
                    ((PendingViewHolder) holder).mPlayerName.setText(items.get(position).getOpponentName());

                }
                break;
            case MODE_COMPLETED:
                bindCompletedItem((CompletedViewHolder)holder,position);
                break;
        }
    }

    private void bindCompletedItem(CompletedViewHolder holder,int position){
        // The outcome comes from comparing the two scores, and the margin is the higher score
        // minus the lower. Example: 12 against 9 gives "You won by 3 Points " with "You won" in
        // green and the 3 bold at 1.1 times size.
        if(items.get(position).getYourScore()>items.get(position).getOpponentScore()) {

            SpannableStringBuilder playerText = new SpannableStringBuilder("You won");
            SpannableStringBuilder scoreText = new SpannableStringBuilder(String.valueOf(items.get(position).getYourScore()-items.get(position).getOpponentScore()));


            playerText.setSpan(new ForegroundColorSpan(context.getResources().getColor(R.color.green_won)),0,playerText.length()
                    , Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            scoreText.setSpan(new RelativeSizeSpan(1.1f), 0, scoreText.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            scoreText.setSpan(new StyleSpan(Typeface.BOLD),0,scoreText.length(),Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

            // concat keeps the spans of each piece, so the colour, size and bold survive in the
            // joined text.
            CharSequence mPlayerState = TextUtils.concat(playerText," by ", scoreText," Points ");
            holder.mPlayerWonState.setText(mPlayerState);
        } else if(items.get(position).getYourScore()<items.get(position).getOpponentScore()){
            SpannableStringBuilder playerText = new SpannableStringBuilder("You lost");
            SpannableStringBuilder scoreText = new SpannableStringBuilder(String.valueOf(items.get(position).getOpponentScore()-items.get(position).getYourScore()));

            playerText.setSpan(new ForegroundColorSpan(context.getResources().getColor(R.color.red_lost)),0,playerText.length()
                    ,Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            scoreText.setSpan(new RelativeSizeSpan(1.1f),0, scoreText.length(),Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            scoreText.setSpan(new StyleSpan(Typeface.BOLD),0,scoreText.length(),Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);


            CharSequence mPlayerState = TextUtils.concat(playerText," by ",scoreText," Points ");
            holder.mPlayerWonState.setText(mPlayerState);
        } else{

            // A tie has no margin, so only the coloured label is set.
            SpannableStringBuilder playerText = new SpannableStringBuilder("Its a tie.");
            playerText.setSpan(new ForegroundColorSpan(context.getResources().getColor(R.color.game_tie)),0,playerText.length()
                    , Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            holder.mPlayerWonState.setText(playerText);
        }

        // Set in both directions for the same reason as in pending rows: holders are reused.
        if(items.get(position).isNotify()){
            holder.mNotify.setVisibility(View.VISIBLE);
        } else{
            holder.mNotify.setVisibility(View.GONE);
        }

        SpannableStringBuilder opponentName = new SpannableStringBuilder("against " + items.get(position).getOpponentName());
        holder.mPlayerOpponent.setText(opponentName);


        loadImageWithGlide(items.get(position).getOpponentUrl(),holder.mPlayerImage);
    }

    /**
     * Each opponent picture is cropped to a circle, with ic_user shown until the image loads.
     */
    private void loadImageWithGlide(String url, ImageView imageView){
        RequestOptions requestOptions;
        requestOptions = new RequestOptions().circleCrop().placeholder(R.drawable.ic_user);
        Glide.with(context).load(url).apply(requestOptions).into(imageView);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * Row for an unfinished game; only touch_layout listens for taps, not the whole item view.
     */
    public class PendingViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener{
        TextView mPlayerName,mRoundState;
        ImageView mImagebuttonPlay,mPlayerImage;
        LinearLayout touchlayout;
        View mNotify;
        public PendingViewHolder(View itemView) {
            super(itemView);
            mPlayerName = itemView.findViewById(R.id.playername);
            mRoundState = itemView.findViewById(R.id.roundstate);
            mImagebuttonPlay = itemView.findViewById(R.id.imagebutton_play);
            touchlayout = itemView.findViewById(R.id.touch_layout);
            mPlayerImage = itemView.findViewById(R.id.playerimage);
            mNotify = itemView.findViewById(R.id.notify);
            touchlayout.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            // A row tapped before the list is laid out again has no position yet.
            if(mClickListener!=null && getAdapterPosition()!=RecyclerView.NO_POSITION){
                // Reports before clearing notify; the flag changes only in the list, so the dot's
                // visibility updates when this row is next bound.
                mClickListener.onItemClick(v,getAdapterPosition(),items.get(getAdapterPosition()).id,items.get(getAdapterPosition()).isLocalGame());
                items.get(getAdapterPosition()).setNotify(false);
            }
        }
    }

    /**
     * Row for a finished game, tapped through touch_layout like the pending row.
     */
    public class CompletedViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        private TextView  mPlayerWonState, mPlayerOpponent;
        private ImageView mPlayerImage;
        private TextView mViewMore;
        private View mNotify;
        LinearLayout touchlayout;

        public CompletedViewHolder(View view) {
            super(view);
            mPlayerWonState = view.findViewById(R.id.tv_player_state);
            mPlayerOpponent = view.findViewById(R.id.tv_player_opponent);
            mPlayerImage = view.findViewById(R.id.playerimage);
            mViewMore = view.findViewById(R.id.tv_viewMore);
            mNotify = view.findViewById(R.id.notify);
            touchlayout = view.findViewById(R.id.touch_layout);
            touchlayout.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            if (mClickListener != null && getAdapterPosition() != RecyclerView.NO_POSITION){
                mClickListener.onItemClick(view,getAdapterPosition(),items.get(getAdapterPosition()).id,items.get(getAdapterPosition()).isLocalGame());
                items.get(getAdapterPosition()).setNotify(false);
            }
        }
    }

    /**
     * Receives the tapped view, its adapter position, the game's id and whether it is a local
     * game.
     */
    public interface ItemClickListener {
        void onItemClick(View view, int position,String id,boolean localgame);
    }
}
