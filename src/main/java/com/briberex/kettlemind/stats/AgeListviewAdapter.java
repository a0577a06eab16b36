/*
 * Feeds a list widget one row per AgeModel. The count and items come straight from the given list,
 * and item ids are the positions. getView reuses a recycled row when one is passed in, otherwise
 * it inflates age_list_row, then writes the model's age_data into textviewAge.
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

/**
 * Shows each AgeModel's age_data as one row, backed by the list it is given rather than a copy.
 */
public class AgeListviewAdapter extends BaseAdapter {

    Context context;
    ArrayList<AgeModel> ageModelArrayList = new ArrayList<>();

    public AgeListviewAdapter(Context context, ArrayList<AgeModel> ageModelArrayList) {
        this.context = context;
        this.ageModelArrayList = ageModelArrayList;
    }

    @Override
    public int getCount() {
        return ageModelArrayList.size();
    }

    @Override
    public Object getItem(int position) {
        return ageModelArrayList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are the row positions, so an item's id changes if the list is reordered.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View rowView = convertView;
        // convertView is null when no recycled row is available; inflating with attachToRoot false
        // leaves adding the row to the parent list.
        if (rowView == null) {
            rowView = LayoutInflater.from(parent.getContext()).inflate(R.layout.age_list_row, parent, false);
        }
        ((TextView) rowView.findViewById(R.id.textviewAge))
                .setText(ageModelArrayList.get(position).age_data);

        return rowView;
    }
}
