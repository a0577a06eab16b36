/*
 * Lists the user's friends by name and circular photo, and hands the tapped friend's
 * UserFriendModel to a registered ItemClickListener. Rows come from the adapter's own list, filled
 * from the constructor argument and replaced whole by updateData.
 */
package com.briberex.kettlemind.multiplayer.adapters;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.briberex.kettlemind.R;
import com.briberex.kettlemind.data_handlers.UserFriendModel;

import java.util.ArrayList;

public class PlayWithFriendAdapter extends RecyclerView.Adapter<PlayWithFriendAdapter.MyViewHolder> {

    private ItemClickListener mClickListener;
    private static final String TAG = "PlayWithFriendAdapter";
    private Context context;

    /**
     * The adapter's own copy; callers change rows only through updateData, which clears, refills
     * and redraws everything.
     */
    private ArrayList<UserFriendModel> items = new ArrayList<>();

    public PlayWithFriendAdapter(Context context, ArrayList<UserFriendModel> list){
        this.context=context;
        this.items.addAll(list);
    }

    public void setClickListener (ItemClickListener itemClickListener) {
        this.mClickListener = itemClickListener;
    }

    @NonNull
    @Override
    public MyViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        Log.e("play__", "onCreateViewHolder: "+ items.size() );
        View view = LayoutInflater.from(context).inflate(R.layout.item_play_friend, parent, false);
        return new MyViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull MyViewHolder holder, int position) {
       holder.mFriendName.setText(items.get(position).getName());
        // ic_user stays shown until the friend's photo loads, and the result is cropped to a
        // circle.
        RequestOptions requestOptions = new RequestOptions().circleCrop().placeholder(R.drawable.ic_user);
        Glide.with(context).load(items.get(position).getPhotoUrl()).apply(requestOptions).into(holder.mFriendImage);
    }

    public void updateData(ArrayList<UserFriendModel> items) {
        this.items.clear();
        this.items.addAll(items);
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    public class MyViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        TextView mFriendName;
        ImageView mFriendImage;

        public MyViewHolder(@NonNull View itemView) {
            super(itemView);
            mFriendName = itemView.findViewById(R.id.tv_friendName);
            mFriendImage = itemView.findViewById(R.id.playerimage);
            // The whole row is the tap target.
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
           // Reports only when a listener is set and the position lies inside the list; a row
           // tapped during an update has position -1 and is not reported.
           if(mClickListener!=null && items!=null && getAdapterPosition()>=0 && getAdapterPosition()<items.size()){
               mClickListener.onItemClick(v,items.get(getAdapterPosition()));
           } else{
               try {
                   items.get(getAdapterPosition());
               } catch (Exception e) {
                   Log.e(TAG, "onClick: ",e );
               }
           }
        }
    }
    /**
     * Gets the model itself rather than a position, so callers need not index any list.
     */
    public interface ItemClickListener{
        void onItemClick(View view, UserFriendModel friendModel);
    }
}
