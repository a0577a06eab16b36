/*
 * Shows the age groups listed in the bundled age_info.json asset and opens ResultsActivity for the
 * one tapped. onCreateView empties the shared list and calls getJsonfromAssets. That method reads
 * the asset into the data field through convertStreamToString and then calls json, which appends
 * one AgeModel per entry of the "age_data" array. Only after that does the adapter wrap the same
 * list, and the click listener reads from it by row position, so a row and the item it sends stay
 * matched.
 */
package com.briberex.kettlemind.stats;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import com.briberex.kettlemind.R;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AgeFragment extends Fragment {

    private ListView mListviewAge;
    /**
     * Raw text of the asset. getJsonfromAssets sets it and json reads it, so json must run after
     * it is set.
     */
    String data;
    /**
     * Shared by the adapter and the click listener; it is filled in place so both see the same
     * entries.
     */
    ArrayList<AgeModel> ageModelArrayList = new ArrayList<>();

    public AgeFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_age, container, false);

        //initViews
        mListviewAge = view.findViewById(R.id.listViewAge);

        // The list must be filled before the adapter is built, because the adapter is handed this
        // same list and is never told of later changes. It is emptied first, as a view made again
        // by the same fragment would otherwise list every age group twice.
        ageModelArrayList.clear();
        getJsonfromAssets();

        AgeListviewAdapter ageListviewAdapter = new AgeListviewAdapter(getActivity(), ageModelArrayList);
        mListviewAge.setAdapter(ageListviewAdapter);

        mListviewAge.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                //pass your compare data
                Intent intent = new Intent(getActivity(), ResultsActivity.class);
                // The label sent is the group text with " AGE GROUP" added; an entry "25-34" is
                // sent as "25-34 AGE GROUP", and ResultsActivity puts it on its compare button.
                intent.putExtra("compare", ageModelArrayList.get(position).age_data + " AGE GROUP");
                startActivity(intent);
            }
        });
        return view;
    }

    private void getJsonfromAssets(){
        try {
            // If the asset cannot be opened, the exception is printed, json is not called, and the
            // list stays empty, so the view shows no rows.
            InputStream inputStream = getActivity().getAssets().open("age_info.json");
            data = convertStreamToString(inputStream);
            json();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads the stream line by line and adds '\n' after each line, so lines "a" and "b" give
     * "a\nb\n". If a read fails, the text read so far is returned. The stream is closed in the
     * finally block on both paths.
     */
    private String convertStreamToString(InputStream is){

        BufferedReader reader = new BufferedReader(new InputStreamReader(is));
        StringBuilder sb = new StringBuilder();
        String line = null;

        try {
            while ((line = reader.readLine()) != null){
                sb.append(line).append('\n');
            }
            // Since the loop stops only when readLine returns null, line is null when this runs.
            System.out.println("////////////////////// line : " + line);
        } catch (IOException e){
            e.printStackTrace();
        } finally {
            try {
                is.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return sb.toString();
    }

    /**
     * Parses data as a JSON object and takes its "age_data" array, adding one model per element in
     * array order. If the text is not an object or the key is missing, the error is logged and the
     * list keeps only the entries added before the failure.
     */
    public void json(){

        try {
            JSONObject jsonObject = new JSONObject(data);
            JSONArray jsonArray = jsonObject.getJSONArray("age_data");

            for (int i = 0; i < jsonArray.length(); i++){
                String age = jsonArray.getString(i);
                AgeModel ageModel = new AgeModel();
                ageModel.age_data = age;
                ageModelArrayList.add(ageModel);

                System.out.println("/////////////////////////// age : " + age);

            }
            System.out.println("/////////////////////////// age size : " + ageModelArrayList.size() );
        } catch (JSONException e) {
            Log.e("json", "Json parsing error: " + e.getMessage());
        }
    }

}
