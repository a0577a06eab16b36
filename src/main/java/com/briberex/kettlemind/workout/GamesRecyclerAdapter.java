package com.briberex.kettlemind.workout;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.view.ViewCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.briberex.kettlemind.R;
import com.briberex.kettlemind.constants.Constants;

import java.util.LinkedHashMap;

/**
 * One horizontal row of games (a section's games_list, in order). Each item shows the game's icon
 * and title; a locked game shows a lock and, when the user has play credits for it, how many are
 * left. A tap reports the game's section, id and icon (for the shared-element transition).
 */
public class GamesRecyclerAdapter extends RecyclerView.Adapter<GamesRecyclerAdapter.GamesViewHolder> {
    private static final String TAG = "GamesRecyclerAdapter";
    /**
     * The item view pool is shared with the section rows (view type -1), so games use their own
     * type.
     */
    private static final int VIEW_TYPE_GAME = 1;

    private Context context;
    private LinkedHashMap<String, GamesModel> gamesModel;
    private int[] gameIds;
    private GameClickListner clickListner;
    private int itemColor;

    public GamesRecyclerAdapter(Context context, LinkedHashMap<String, GamesModel> gamesModel, int[] gameIds, GameClickListner clickListner, int itemColor) {
        this.context = context;
        this.gamesModel = gamesModel;
        // A null id list gives an empty row instead of failing in getItemCount.
        this.gameIds = gameIds != null ? gameIds : new int[0];
        this.clickListner = clickListner;
        this.itemColor = itemColor;
    }

    @Override
    public GamesViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // viewType is ignored: every item uses item_game.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_game, parent, false);
        return new GamesViewHolder(view);
    }

    @Override
    public void onBindViewHolder(GamesViewHolder holder, int position) {
        // The position indexes gameIds. The model may be absent from the map for a listed id.
        int gameId = gameIds[position];
        GamesModel model = gamesModel.get(String.valueOf(gameId));

        Integer icon = Constants.gamesIcons.get(gameId);
        // A game with no known icon shows the placeholder.
        holder.mImageGameIcon.setImageResource(icon != null ? icon : R.drawable.ic_game_placeholder);
        // One name per game, so a shared-element transition finds the icon of the game that was
        // tapped.
        ViewCompat.setTransitionName(holder.mImageGameIcon, "game_icon_" + gameId);

        // Holders are reused, so every view is reset here too. Otherwise a lock or a count from an
        // earlier game would remain.
        if (model == null) {
            holder.mTextGameTitle.setText("");
            holder.mImageLocked.setVisibility(View.GONE);
            holder.mTextPlaysLeft.setVisibility(View.GONE);
            holder.mImageGameIcon.setAlpha(1f);
            return;
        }
        holder.mTextGameTitle.setText(model.game_title);

        if (model.is_locked) {
            holder.mImageLocked.setVisibility(View.VISIBLE);
            holder.mImageLocked.setColorFilter(itemColor);
            // The count shows only for a positive number of credits, for example "3" plays left.
            // Zero or less shows the lock alone.
            if (model.plays_left > 0) {
                holder.mTextPlaysLeft.setVisibility(View.VISIBLE);
                holder.mTextPlaysLeft.setTextColor(itemColor);
                holder.mTextPlaysLeft.setText(context.getString(R.string.plays_left_format, model.plays_left));
            } else {
                holder.mTextPlaysLeft.setVisibility(View.GONE);
            }
            // Locked games are dimmed to half opacity. Every other branch restores full opacity.
            holder.mImageGameIcon.setAlpha(0.5f);
        } else {
            holder.mImageLocked.setVisibility(View.GONE);
            holder.mTextPlaysLeft.setVisibility(View.GONE);
            holder.mImageGameIcon.setAlpha(1f);
        }
    }

    @Override
    public int getItemCount() {
        return gameIds.length;
    }

    @Override
    public int getItemViewType(int position) {
        // One type for every position: the pool is shared with the section rows, which use type
        // -1.
        return VIEW_TYPE_GAME;
    }

    /**
     * Rebinds the item of the given game (e.g. after its play credits changed). Ids not in this
     * row are ignored.
     */
    public void updateGame(String gameId) {
        try {
            int id = Integer.parseInt(gameId);
            // No break: if an id appears twice in the row, both positions are rebound.
            for (int i = 0; i < gameIds.length; i++) {
                if (gameIds[i] == id) {
                    notifyItemChanged(i);
                }
            }
        } catch (NumberFormatException e) {
            // An id that is not a number is logged and ignored.
            Log.e(TAG, "updateGame: ", e);
        }
    }

    class GamesViewHolder extends RecyclerView.ViewHolder {
        ImageView mImageGameIcon, mImageLocked;
        TextView mTextGameTitle, mTextPlaysLeft;

        GamesViewHolder(View itemView) {
            super(itemView);
            mImageGameIcon = itemView.findViewById(R.id.image_game_icon);
            mImageLocked = itemView.findViewById(R.id.image_game_locked);
            mTextGameTitle = itemView.findViewById(R.id.text_game_name);
            mTextPlaysLeft = itemView.findViewById(R.id.text_game_plays_left);

            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The shared pool hands this holder to other rows: read the row it is bound to now.
                    GamesRecyclerAdapter adapter = (GamesRecyclerAdapter) getBindingAdapter();
                    int position = getBindingAdapterPosition();
                    // Taps during a layout change (NO_POSITION), on an unbound holder or with no
                    // listener do nothing.
                    if (adapter == null || position == RecyclerView.NO_POSITION || adapter.clickListner == null) return;
                    int gameId = adapter.gameIds[position];
                    GamesModel model = adapter.gamesModel.get(String.valueOf(gameId));
                    // The section comes from the game's skill_id, and is 0 when the game has no
                    // model.
                    int sectionId = model != null ? model.skill_id : 0;
                    adapter.clickListner.onGameSelected(sectionId, gameId, mImageGameIcon);
                }
            });
        }
    }

    public interface GameClickListner {
        void onGameSelected(int sectionId, int gameId, ImageView sharedImage);
    }
}
