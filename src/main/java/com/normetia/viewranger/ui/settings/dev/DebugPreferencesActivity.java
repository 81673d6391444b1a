/*
 * Lists every key and value in one SharedPreferences file and lets a developer delete single
 * entries or all of them. The launching intent's "type" extra picks the file, and onCreate takes a
 * sorted copy of its keys once. The adapter shows keys by position and reads their values live
 * from the preferences. Deleting one entry removes it from the file and from the key list, then
 * refreshes.
 */
package com.normetia.viewranger.ui.settings.dev;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.normetia.viewranger.android.R;
import com.normetia.viewranger.ui.BaseActivity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Set;

public class DebugPreferencesActivity extends BaseActivity {
    /**
     * Chosen in onCreate from the intent's type; the menu and adapter read through it.
     */
    private SharedPreferences preferences = null;
    private RecyclerView recyclerView;
    /**
     * Sorted copy of the keys taken in onCreate; row positions index into it.
     */
    private ArrayList<String> keys;
    private PreferencesAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_debug_preferences);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDefaultDisplayHomeAsUpEnabled(true);

        recyclerView = findViewById(R.id.recycler_view);

        RecyclerView.LayoutManager lm;
        lm = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(lm);

        adapter = new PreferencesAdapter();

        // 0 = default (user), 1 = app, 2 = map, 3 = subscription preferences
        int type = getIntent().getExtras().getInt("type", 0);
        // Any type other than 1, 2 or 3 falls through to the default preferences file.
        if(type == 1){
            preferences = getSharedPreferences("VRAppPrefs", Context.MODE_PRIVATE);
        } else if(type == 2){
            preferences = getSharedPreferences("VRMapPrefs", Context.MODE_PRIVATE);
        } else if(type == 3){
            preferences = getSharedPreferences("VRSubPrefs", Context.MODE_PRIVATE);
        } else{
            preferences = PreferenceManager.getDefaultSharedPreferences(this);
        }

        Set<String> keysSet = preferences.getAll().keySet();
        keys = new ArrayList<>(keysSet);
        // Sorting gives alphabetical, stable row order, since the key set from getAll has no
        // defined order.
        Collections.sort(keys);
        recyclerView.setAdapter(adapter);
        adapter.notifyDataSetChanged();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.menu_debug_preferences, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;
            case R.id.debug_menu_preferences_reset:
                // Each key is removed with its own editor and an asynchronous apply.
                Set<String> keys = preferences.getAll().keySet();
                for (String key : keys) {
                    preferences.edit().remove(key).apply();
                }
                adapter.notifyDataSetChanged();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    private class PreferencesAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = DebugPreferencesActivity.this.getLayoutInflater().inflate(android.R.layout.simple_list_item_2, null);
            return new ViewHolder(view);
        }

        @Override
        public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position) {
            // The row shows the key at this position; its value is fetched fresh from the file,
            // and a null value leaves text2 as it was.
            final String key = (String) keys.toArray()[position];
            final Object val = preferences.getAll().get(key);
            ((TextView) (holder.itemView.findViewById(android.R.id.text1))).setText(key);
            if(val != null){
                ((TextView) (holder.itemView.findViewById(android.R.id.text2))).setText(val.toString());
            }

            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(holder.itemView.getContext());
                    builder.setTitle("Delete");
                    // The dialog shows "key : value" and deletes only when OK is pressed.
                    builder.setMessage(key + " : " + val.toString());
                    builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            // commit writes synchronously before the key leaves the list, so the
                            // refresh that follows reads a file without it.
                            preferences.edit().remove(key).commit();
                            keys.remove(key);
                            adapter.notifyDataSetChanged();
                        }
                    });
                    builder.show();
                }
            });

        }

        @Override
        public int getItemCount() {
            // The count comes from the live file rather than the keys list; a single delete
            // shrinks both by one.
            return preferences.getAll().size();
        }
    }

    /**
     * Plain holder; views are looked up by id on every bind.
     */
    private class ViewHolder extends RecyclerView.ViewHolder {

        public ViewHolder(View view) {
            super(view);
        }
    }
}
