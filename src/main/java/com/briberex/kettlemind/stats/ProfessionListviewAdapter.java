/*
 * Feeds a ListView one row per ProfessionModel, showing its profession_data text. It keeps the
 * caller's list itself rather than a copy, so the count and rows follow that list as it stands
 * each time the ListView asks.
 */
package com.briberex.kettlemind.stats;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.briberex.kettlemind.R;

import java.util.ArrayList;

public class ProfessionListviewAdapter extends BaseAdapter {

    Context context;
    /**
     * The empty list made here is replaced by the caller's list in the constructor.
     */
    ArrayList<ProfessionModel> professionModelArrayList = new ArrayList<>();
    public ProfessionListviewAdapter(Context context, ArrayList<ProfessionModel> professionModelArrayList) {
        this.context = context;
        this.professionModelArrayList = professionModelArrayList;
    }

    @Override
    public int getCount() {
        return professionModelArrayList.size();
    }

    @Override
    public Object getItem(int position) {
        return professionModelArrayList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The row position is used as the item id.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View rowView;
        // A new row is inflated on every call rather than reusing convertView. It is inflated
        // against parent without attaching, so it takes layout params from the ListView.
        rowView = LayoutInflater.from(parent.getContext()).inflate(R.layout.profession_list_row, parent, false);
        ((TextView)rowView.findViewById(R.id.textviewProfession))
                .setText(professionModelArrayList.get(position).profession_data);

        return rowView;
    }
}
