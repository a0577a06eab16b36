/*
 * Shows the professions listed in the bundled profession_info.json asset and opens ResultsActivity
 * for the one tapped. onCreateView clears profModelArrayList and then calls getJsonfromAssets,
 * which loads the asset text into data through convertStreamToString and hands it to json. json
 * parses the "profession_data" array into ProfessionModel entries. Only after that is the list
 * wrapped by ProfessionListviewAdapter, and the item click reads the same list by position.
 * Because of this, the adapter rows and the data sent to ResultsActivity come from one list.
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

public class ProfessionFragment extends Fragment {

    private ListView mListviewProf;
    /**
     * Asset text set by getJsonfromAssets just before json parses it; it stays null if the asset
     * fails to open.
     */
    String data;
    /**
     * Filled in place and shared with the adapter, so rows and clicks index the same entries.
     */
    ArrayList<ProfessionModel> profModelArrayList = new ArrayList<>();

    public ProfessionFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_profession, container, false);

        mListviewProf = view.findViewById(R.id.listViewProfession);

        // This fills profModelArrayList before the adapter wraps it, and the adapter shares that
        // same list rather than a copy. It is emptied first, so a view made again by the same
        // fragment does not list every profession twice.
        profModelArrayList.clear();
        getJsonfromAssets();

        ProfessionListviewAdapter professionListviewAdapter = new ProfessionListviewAdapter(getActivity(), profModelArrayList);
        mListviewProf.setAdapter(professionListviewAdapter);

        mListviewProf.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                //Intent to Results Activity
                //pass your prof data

                Intent profIntent = new Intent(getActivity(), ResultsActivity.class);
                // Unlike the age list, the profession text is passed unchanged as the "compare"
                // extra, and it becomes the label of the compare button in ResultsActivity.
                profIntent.putExtra("compare", profModelArrayList.get(position).profession_data);
                startActivity(profIntent);
            }
        });


        return view;
    }

    private void getJsonfromAssets(){
        try {
            // An IOException here skips json, so the list stays empty and the ListView shows no
            // rows.
            InputStream inputStream = getActivity().getAssets().open("profession_info.json");
            data = convertStreamToString(inputStream);
            json();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds one string with '\n' after each line; lines "x" and "y" give "x\ny\n". A failed read
     * still returns the part read before it, and the finally block closes the stream whether
     * reading succeeded or not.
     */
    private String convertStreamToString(InputStream is){

        BufferedReader reader = new BufferedReader(new InputStreamReader(is));
        StringBuilder sb = new StringBuilder();
        String line = null;

        try {
            while ((line = reader.readLine()) != null){
                sb.append(line).append('\n');
            }
            // This runs only after readLine has returned null, so it always prints null for line.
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
     * Reads data as a JSON object, takes the "profession_data" array, and adds one ProfessionModel
     * per element in order. A JSONException is logged rather than thrown, so any entries added
     * before the failing element stay in the list.
     */
    public void json(){

        try {
            JSONObject jsonObject = new JSONObject(data);
            JSONArray jsonArray = jsonObject.getJSONArray("profession_data");

            for (int i = 0; i < jsonArray.length(); i++){
                String prof = jsonArray.getString(i);
                ProfessionModel profModel = new ProfessionModel();
                profModel.profession_data = prof;
                profModelArrayList.add(profModel);

                System.out.println("/////////////////////////// profession : " + prof);

            }
            System.out.println("/////////////////////////// profession size : " + profModelArrayList.size() );
        } catch (JSONException e) {
            Log.e("json", "Json parsing error: " + e.getMessage());
        }
    }
}
