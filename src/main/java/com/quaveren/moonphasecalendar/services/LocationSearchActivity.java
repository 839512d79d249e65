/*
 * Activity that records a chosen location in LocationFragment.savedLocationJson and then closes. A
 * search action takes the first element of the results array in SearchApi's last response; a view
 * action takes the intent's data string. Both onCreate and onNewIntent pass their intent to
 * handleIntent, so a new search reaching a running instance is handled the same way.
 */
package com.quaveren.moonphasecalendar.services;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.quaveren.moonphasecalendar.R;

import alarm.ui.LocationFragment;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class LocationSearchActivity extends AppCompatActivity {

    private ListView resultsList;

    private void handleIntent(Intent intent) {

        if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
            ArrayList<String> results = new ArrayList<>();
            try {
                // Concatenation turns a null lastResponse into the text "null", which fails to
                // parse and is only logged.
                String s = "" + SearchApi.lastResponse;
                JSONArray response = (new JSONObject(s)).getJSONArray("results");
                String json = "";
                try {
                    // An empty results array leaves json empty, and that empty string is still
                    // saved.
                    json = response.get(0).toString();
                } catch (Exception e) {
                    Log.e("quaveRenCodeLSA", "" + e.getMessage());
                }
                LocationFragment.savedLocationJson = json;
                // finish only asks for the activity to close; the lines below still run.
                finish(); // return after the first retrieved result
            } catch (Exception e) {
                Log.e("quaveRenCodeLSA", "" + e.getMessage());
            }
            ArrayAdapter<String> adapter = new ArrayAdapter<>(this,
                    android.R.layout.simple_dropdown_item_1line, results);
            resultsList.setAdapter(adapter);

        } else if (Intent.ACTION_VIEW.equals(intent.getAction())) {
            // On a view action the data string is saved as the location JSON.
            LocationFragment.savedLocationJson = intent.getDataString();
            finish();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_location_search);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        resultsList = findViewById(R.id.listView);

        handleIntent(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        handleIntent(intent);
    }

}
