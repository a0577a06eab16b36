/*
 * Shows one row per section, in the sections map's iteration order, each row holding a horizontal
 * list of that section's games drawn by a GamesRecyclerAdapter. Rows share one recycled-view pool,
 * so game item views can move between rows. Touch handling splits drags by angle. Near-horizontal
 * drags stop the parent list from intercepting, so the row scrolls sideways, and near-vertical
 * ones hand the gesture back to the parent. updateSection rebinds a single row with a payload,
 * which updates one game inside it instead of rebuilding the row.
 */
package com.briberex.kettlemind.workout;

import android.content.Context;
import android.graphics.Point;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SnapHelper;

import com.briberex.kettlemind.R;
import com.briberex.kettlemind.utils.ThemeUtils;
import com.wdullaer.materialdatetimepicker.GravitySnapHelper;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class SectionsRecyclerAdapter extends RecyclerView.Adapter {

    private List<String> skillArrayList = new ArrayList<>();
    private LinkedHashMap<String, GamesModel> gamesModel = new LinkedHashMap<>();
    private LinkedHashMap<String, SectionsModel> sectionsModel = new LinkedHashMap<>();
    private GamesRecyclerAdapter.GameClickListner clickListner;
    private Context context;
    RecyclerView.RecycledViewPool mSharedPool;
    public String TAG = "Section_Recycler";
    private GameClickListener mGameClickListener;

    /**
     * Last touch points for the row list's item touch listener (mLastX, mLastY) and the row view's
     * own touch listener (mLastXB, mLastYB). They are adapter fields, so all rows share them.
     */
    private float mLastX;
    private float mLastY;
    private float mLastYB;
    private float mLastXB;
    RecyclerView recyclerViewParent;

    public interface GameClickListener {
        void onGameCategoryClick(int position, int skill_id, String skill_name);
    }


    public SectionsRecyclerAdapter(RecyclerView parent, Context context, LinkedHashMap<String, GamesModel> gamesModel, LinkedHashMap<String, SectionsModel> sectionsModel,
                                   GamesRecyclerAdapter.GameClickListner listner, GameClickListener gameClickListener, RecyclerView.RecycledViewPool sharedPool) {
        this.sectionsModel = sectionsModel;
        this.gamesModel = gamesModel;
        this.context = context;
        clickListner = listner;
        this.mGameClickListener = gameClickListener;
        mSharedPool = sharedPool;
        generateSkilllistArray();
        recyclerViewParent = parent;

    }

    /**
     * Copies the keys once, in map order, so position n maps to the n-th section. getItemCount
     * reads the map's size, so the two agree only while the map is unchanged.
     */
    private void generateSkilllistArray() {
        Log.d(TAG, "OrderManager: recycler keyset" + sectionsModel.keySet().toString());

        skillArrayList.clear();
        for (Map.Entry<String, SectionsModel> entry : sectionsModel.entrySet()) {
            skillArrayList.add(entry.getKey());
        }
    }


    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_games_section, parent, false);

        // Replaces the LinearLayoutManager set in the view holder constructor with one that
        // refuses vertical scrolling, so the row only scrolls sideways.
        CustomLinearLayoutManager customLinearLayoutManager = new CustomLinearLayoutManager(context, RecyclerView.HORIZONTAL, false);
        SectionsViewHolder viewHolder = new SectionsViewHolder(view, this.mGameClickListener);
        viewHolder.mRecyclerGames.setLayoutManager(customLinearLayoutManager);
        viewHolder.mRecyclerGames.setNestedScrollingEnabled(false);
        // One pool for all rows lets game views scrolled out of one row be reused by another.
        viewHolder.mRecyclerGames.setRecycledViewPool(mSharedPool);

        // Each row gets its own snap helper and its own touch handler, once, when it is created.
        SnapHelper snapHelper = new GravitySnapHelper(Gravity.START);
        // When a fling ends, snaps the row so a game item lines up at its start edge.
        snapHelper.attachToRecyclerView(viewHolder.mRecyclerGames);
        handleTouches(viewHolder.mRecyclerGames);

        return viewHolder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position, List payloads) {

        // An empty payload list means a full bind, and super routes it to the two-argument
        // onBindViewHolder. Otherwise the first payload is read as a game id and passed to the
        // row's GamesRecyclerAdapter. If that throws, for example when the row has no such adapter
        // yet, the row falls back to a full bind.
        if (payloads.isEmpty()) {
            super.onBindViewHolder(holder, position, payloads);
        } else {
            try {
                Log.d(TAG, "onBindViewHolder: " + payloads.get(0).toString());
                ((GamesRecyclerAdapter) ((SectionsViewHolder) holder).mRecyclerGames.getAdapter()).updateGame(payloads.get(0).toString());
            } catch (Exception e) {
                Log.e(TAG, "onBindViewHolder: ", e);
                super.onBindViewHolder(holder, position, payloads);
            }
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Finds the section at this position through skillArrayList and derives the row colour
        // from its theme_noaction value.
        int itemColor = ThemeUtils.getThemeColorPrimary(context, sectionsModel.get(skillArrayList.get(position)).theme_noaction);

        addThemeColor((SectionsViewHolder) holder, position, sectionsModel.get(skillArrayList.get(position)).title, itemColor);
    }

    private void addThemeColor(SectionsViewHolder holder, int position, String title, int itemColor) {
        Log.d(TAG, "addThemeColor: ");
        holder.mTextSectionTitle.setText(title);
        holder.mTextSectionTitle.setTextColor(itemColor);
        holder.mImageSectionCounts.setColorFilter(itemColor);
        holder.mGameCount.setContentDescription("Game Count");
        holder.mGameCount.setText(String.valueOf(sectionsModel.get(skillArrayList.get(position)).games_list.length));
        holder.mGameCount.setTextColor(itemColor);

        // A new adapter is made on every full bind, so the row starts from the current gamesModel
        // and the section's games_list.
        GamesRecyclerAdapter adapter = new GamesRecyclerAdapter(context, gamesModel, sectionsModel.get(skillArrayList.get(position)).games_list, clickListner, itemColor);

        holder.mRecyclerGames.setAdapter(adapter);
    }


    @Override
    public int getItemCount() {
        return sectionsModel.size();
    }

    @Override
    public int getItemViewType(int position) {
        // A single view type serves every row.
        return -1;
    }

    class SectionsViewHolder extends RecyclerView.ViewHolder {
        /**
         * Held weakly, so the holder does not on its own keep the click listener alive.
         */
        private WeakReference<GameClickListener> listenerRef;
        private Map<String, GamesModel> gamesModel = new HashMap<>();

        TextView mTextSectionTitle, mGameCount;
        RecyclerView mRecyclerGames;
        ImageView mImageSectionCounts;
        RelativeLayout mGameCategory;

        LinearLayoutManager layoutManager;

        GameClickListener gameClickListener;

        CardView mCardSection;

        SectionsViewHolder(View view, GameClickListener listener) {
            super(view);
            listenerRef = new WeakReference<>(listener);

            mTextSectionTitle = view.findViewById(R.id.text_section_title);
            mImageSectionCounts = view.findViewById(R.id.image_section_counts);
            mGameCount = view.findViewById(R.id.game_count);
            mRecyclerGames = view.findViewById(R.id.recycler_games);

            layoutManager = new LinearLayoutManager(context, RecyclerView.HORIZONTAL, false);
            mRecyclerGames.setLayoutManager(layoutManager);
            mRecyclerGames.setNestedScrollingEnabled(false);

            layoutManager.setSmoothScrollbarEnabled(true);


            mCardSection = view.findViewById(R.id.card_games_section);
            mGameCategory = view.findViewById(R.id.linearGameCategory);


            gameClickListener = listener;
            mGameCategory.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The listener is held weakly; if it has been collected, get() returns null.
                    // getAdapterPosition() is -1 during a layout change, so such a tap is ignored.
                    if (getAdapterPosition() == RecyclerView.NO_POSITION) return;
                    // Reports the tapped row's position along with the skill_id and title of the
                    // section at that position.
                    listenerRef.get().onGameCategoryClick(getAdapterPosition(),
                            sectionsModel.get(skillArrayList.get(getAdapterPosition())).skill_id,
                            sectionsModel.get(skillArrayList.get(getAdapterPosition())).title);
                }
            });


            view.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    switch (event.getAction()) {
                        case MotionEvent.ACTION_DOWN:
                            // eatTouch is an adapter field shared by all rows. It is true only
                            // after a move, so the row view consumes moves and lets down, up and
                            // cancel through.
                            eatTouch = false;
                            mLastXB = event.getX();
                            mLastYB = event.getY();
                            recyclerViewParent.requestDisallowInterceptTouchEvent(false);
                            break;
                        case MotionEvent.ACTION_UP:
                            eatTouch = false;
                            mGameCategory.clearFocus();
                            recyclerViewParent.requestDisallowInterceptTouchEvent(false);
                            break;
                        case MotionEvent.ACTION_MOVE:
                            eatTouch = true;
                            double angle = getAngle(new Point((int) event.getX(), (int) event.getY()), new Point((int) mLastXB, (int) mLastYB));
                            // mostly horizontal movement: keep the parent from intercepting
                            if (angle < 25 || angle > 335 || (angle > 155 && angle < 205)) {
                                recyclerViewParent.requestDisallowInterceptTouchEvent(true);
                            }
                            break;
                        case MotionEvent.ACTION_CANCEL:
                            eatTouch = false;
                            mGameCategory.clearFocus();
                            recyclerViewParent.requestDisallowInterceptTouchEvent(false);
                            break;
                    }
                    return eatTouch;
                }
            });
        }
    }

    private boolean eatTouch;

    /**
     * Added once per row in onCreateViewHolder. A down claims the gesture from the parent. Each
     * move that is not mostly vertical moves the reference point, so the angle is measured step by
     * step, and a mostly vertical step releases the gesture to the parent. Returning false leaves
     * the row's own scrolling untouched.
     */
    private void handleTouches(RecyclerView view) {

        view.addOnItemTouchListener(new RecyclerView.OnItemTouchListener() {
            @Override
            public boolean onInterceptTouchEvent(RecyclerView rv, MotionEvent e) {
                switch (e.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        mLastX = e.getX();
                        mLastY = e.getY();
                        recyclerViewParent.requestDisallowInterceptTouchEvent(true);
                        break;
                    case MotionEvent.ACTION_MOVE:
                        double angle = getAngle(new Point((int) e.getX(), (int) e.getY()), new Point((int) mLastX, (int) mLastY));
                        // mostly vertical movement: let the parent scroll
                        if ((angle > 55 && angle < 125) || (angle > 235 && angle < 305)) {
                            recyclerViewParent.requestDisallowInterceptTouchEvent(false);
                        } else {
                            mLastX = e.getX();
                            mLastY = e.getY();
                        }
                        break;
                    case MotionEvent.ACTION_UP:
                        recyclerViewParent.requestDisallowInterceptTouchEvent(false);
                        break;
                    case MotionEvent.ACTION_CANCEL:
                        recyclerViewParent.requestDisallowInterceptTouchEvent(false);
                        break;
                }
                return false;
            }

            @Override
            public void onTouchEvent(RecyclerView rv, MotionEvent e) {

            }

            @Override
            public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {

            }
        });
    }

    /**
     * Rebinds only the row whose key equals sectionId, passing payloadStr so the payload branch of
     * onBindViewHolder updates one game. An unknown id does nothing.
     */
    public void updateSection(String sectionId, String payloadStr) {
        Log.e(TAG, "updateSection: " + sectionId);
        if (skillArrayList.contains(sectionId))
            notifyItemChanged(skillArrayList.indexOf(sectionId), payloadStr);
    }

    /**
     * Gives the direction of travel from p2 to p1 in degrees, with screen y growing downward:
     * right is 360, down 90, left 180 and up 270, so results fall in (0, 360]. Example: 10 right
     * and 10 down gives atan2(-10, 10), which is -45 degrees and is returned as 45.
     */
    public double getAngle(Point p1, Point p2) {
        double rad = Math.atan2(-(p1.y - p2.y), p1.x - p2.x);
        return Math.toDegrees(rad < 0 ? Math.abs(rad) : (Math.PI * 2) - rad);
    }

    public class CustomLinearLayoutManager extends LinearLayoutManager {


        public CustomLinearLayoutManager(Context context, int orientation, boolean reverseLayout) {
            super(context, orientation, reverseLayout);
        }

        @Override
        public boolean canScrollVertically() {
            return false;
        }

    }
}
