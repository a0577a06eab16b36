/*
 * Shows games for picking up to three, keeping picks in a three-slot list where each slot holds a
 * game id or null. Each row's title, skill name, icon and theme colour come from the shared
 * GamesModel map, keyed by the id as text, and from GameDataManager. Taps on unlocked games fill
 * or free a slot, and deselectGameAt frees a slot by its index; both refresh the affected row and
 * pass the game id and the live slot list to GameClickListner.
 */
package com.briberex.kettlemind.multiplayer.adapters;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.briberex.kettlemind.R;
import com.briberex.kettlemind.constants.Constants;
import com.briberex.kettlemind.data_handlers.GameDataManager;
import com.briberex.kettlemind.utils.ColorUtils;
import com.briberex.kettlemind.utils.ImageUtils;
import com.briberex.kettlemind.utils.ThemeUtils;
import com.briberex.kettlemind.workout.GamesModel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SelectorRecyclerAdapter extends RecyclerView.Adapter<SelectorRecyclerAdapter.GamesViewHolder>{
    private static final String TAG = "SelectorGamesRecyclerAd";

    private Context context;
    private GameClickListner clicklistner;

    /**
     * Row order; each entry is a game id. Kept as the reference passed in, not copied.
     */
    private List<Integer> gamesList = new ArrayList<>();

    /**
     * Three slots from initList; removing a game leaves slot order as it is, so the other ids
     * never shift.
     */
    private List<Integer> selectedList = new ArrayList<>();

    /**
     * Keyed by a game id as text, for example id 7 under "7"; every id in gamesList needs an entry
     * here, since binding reads it without a null check.
     */
    private Map<String, GamesModel> gamesModel = new HashMap<>();

    public SelectorRecyclerAdapter(Context context, Map<String, GamesModel> gamesModel, List<Integer> gamesList, GameClickListner clicklistner) {
        this.context=context;
        this.gamesModel=gamesModel;
        this.gamesList=gamesList;
        this.clicklistner=clicklistner;
         initList();
    }

    /**
     * Three nulls set the selection limit, because onClick only fills an existing null slot and
     * never adds one.
     */
    private void initList() {
        selectedList.clear();
        selectedList.add(null);
        selectedList.add(null);
        selectedList.add(null);
    }

    @Override
    public GamesViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_selectiongame,parent,false);
        return new GamesViewHolder(view,clicklistner);
    }

    @Override
    public void onBindViewHolder(final SelectorRecyclerAdapter.GamesViewHolder holder, final int position) {
        String gameKey = String.valueOf(gamesList.get(position));
        // The section key is the game's skill_id as text, looked up in GameDataManager's section
        // map to get the skill title.
        String sectionkey = String.valueOf(gamesModel.get(gameKey).skill_id);

        holder.mTextGameTitle.setText(gamesModel.get(gameKey).game_title);
        holder.mTextSkillTitle.setText(GameDataManager.getInstance().getSections_map(context).get(sectionkey).title);

        // The memory cache is skipped and no transform is applied; the placeholder is the game's
        // icon from Constants.gamesIcons, keyed by game_id.
        RequestOptions requestOptions = new RequestOptions().skipMemoryCache(true)
                .placeholder(Constants.gamesIcons.get(gamesModel.get(gameKey).game_id))
                .dontTransform();

        Glide.with(context)
                .load(ImageUtils.getImagePng(gamesModel.get(gameKey).game_icon, context))
                .apply(requestOptions)
                .into(holder.mImageGameIcon);

        // The theme lookup may throw; the catch still sets the selection overlay, so a picked game
        // shows as picked even without its colour.
        try {
            String gameThemeName= GameDataManager.getInstance().getGameThemeName(gamesList.get(position),context);

            int color = ThemeUtils.getThemeColorPrimary(context, gameThemeName);

            holder.mTextSkillTitle.setTextColor(color);
            // The overlay uses the theme colour passed through ColorUtils.adjustAlpha with factor
            // 0.6f.
            holder.mSelectedView.setBackgroundColor(ColorUtils.adjustAlpha(color, 0.6f));

            // INVISIBLE rather than GONE keeps the row's layout size unchanged when the overlay
            // hides.
            if (selectedList.contains(gamesList.get(position))){
                holder.mSelectedView.setVisibility(View.VISIBLE);
            }
            else {
                    holder.mSelectedView.setVisibility(View.INVISIBLE);
            }
        } catch (Exception e) {
            e.printStackTrace();
            holder.mSelectedView.setVisibility(selectedList.contains(gamesList.get(position)) ? View.VISIBLE : View.INVISIBLE);
        }
    }

    @Override
    public int getItemCount() {
        return gamesList.size();
    }

    /**
     * position is a slot index from 0 to 2, not a row position, and an index outside that throws
     * from selectedList.get. Example: with slots [4, null, 9], deselectGameAt(2) empties slot 2 to
     * give [4, null, null] and refreshes the row whose gamesList entry is 9. An empty slot, or an
     * id missing from gamesList or gamesModel, does nothing.
     */
    public void deselectGameAt(Integer position) {

        Integer game_id = selectedList.get(position);
        if (game_id!=null && gamesList.contains(game_id) && gamesModel.containsKey(String.valueOf(game_id)) && selectedList.contains(game_id)){
            int index = gamesList.indexOf(game_id);
            int slot=  selectedList.indexOf(game_id);
            selectedList.set(slot,null);
            notifyItemChanged(index);
            // Like onClick, this passes the game id.
            clicklistner.onGameSelected(game_id,selectedList);
        }
    }

    class GamesViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener{
        ImageView mImageGameIcon, mSelectedImageView;
        TextView mTextGameTitle, mTextSkillTitle;
        FrameLayout mSelectionItem;
        LinearLayout mSelectedView;
        GameClickListner clicklistner;

        public GamesViewHolder(View itemView, GameClickListner clicklistner) {
            super(itemView);
            mImageGameIcon = itemView.findViewById(R.id.image_game_icons);
            mTextGameTitle = itemView.findViewById(R.id.text_game_title);
            mTextSkillTitle = itemView.findViewById(R.id.text_skill_title);
            mSelectedView = itemView.findViewById(R.id.image_game_lock);
            mSelectionItem= itemView.findViewById(R.id.selectionitem);
            mSelectedImageView = itemView.findViewById(R.id.imageview_lock);

            this.clicklistner=clicklistner;

            mSelectionItem.setOnClickListener(this);
        }

        @Override
        public void onClick(View view){
            Log.d(TAG, "onClick: "+getAdapterPosition());
            // A row tapped while the list updates has no position yet.
            if (getAdapterPosition() == RecyclerView.NO_POSITION) return;
            // Locked games ignore taps entirely: there is no slot change, refresh or callback.
            if (!gamesModel.get(String.valueOf(gamesList.get(getAdapterPosition()))).is_locked) {
                if (!selectedList.contains(gamesList.get(getAdapterPosition()))) {
                    // The first empty slot takes the game. Example: [4, null, 9] and a tap on 12
                    // gives [4, 12, 9]; with all three slots full nothing is added, yet the row is
                    // still refreshed and the listener still called.
                    for (int i = 0; i < selectedList.size(); i++) {
                        if (selectedList.get(i) == null) {
                            selectedList.set(i, gamesList.get(getAdapterPosition()));
                            break;
                        }
                    }
                } else {
                    // Freeing a slot leaves the others in place, so removing 12 from [4, 12, 9]
                    // gives [4, null, 9].
                    int index = selectedList.indexOf(gamesList.get(getAdapterPosition()));
                    selectedList.set(index, null);
                }
                notifyItemChanged(getAdapterPosition());
                // Passes selectedList itself, so the listener sees the same list this adapter
                // keeps changing.
                clicklistner.onGameSelected(gamesModel.get(String.valueOf(gamesList.get(getAdapterPosition()))).game_id, selectedList);
            }
        }
    }

    /**
     * Called after each tap on an unlocked game and each deselection that empties a slot, with
     * that game's id and the current slot list, nulls included.
     */
    public interface GameClickListner{
        void onGameSelected(int game_id, List<Integer> mGames_list);

    }
}
