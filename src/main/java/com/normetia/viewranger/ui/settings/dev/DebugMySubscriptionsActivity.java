/*
 * Lists the user's subscriptions with their expiry dates and lets a developer change an expiry on
 * the test subscription server. MapPromptOptionsManager supplies the data: onCreate loads it once
 * into maps. After each date change the activity sends an HTTP GET to the server, refreshes
 * subscriptions through the manager, then reloads maps from the manager's result. The adapter
 * reads maps directly, so each change to it is followed by notifyDataSetChanged on the main
 * thread.
 */
package com.normetia.viewranger.ui.settings.dev;

import android.app.DatePickerDialog;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.normetia.viewranger.android.R;
import com.normetia.viewranger.network.api.models.subscriptions.MySubscriptionModel;
import com.normetia.viewranger.network.compatibility.http.HttpService;
import com.normetia.viewranger.ui.BaseActivity;
import com.normetia.viewranger.ui.subscription_prompt.MapPromptOptionsManager;
import com.normetia.viewranger.ui.utils.VRSchedulers;

import java.util.ArrayList;
import java.util.Calendar;

import rx.Observable;
import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;

public class DebugMySubscriptionsActivity extends BaseActivity {
    private RecyclerView recyclerView;
    /**
     * Backing list for the adapter; both places that write it observe on
     * AndroidSchedulers.mainThread(), so it is only changed on the main thread.
     */
    private ArrayList<MySubscriptionModel> maps = new ArrayList<MySubscriptionModel>();
    private MyMapsAdapter adapter;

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

        adapter = new MyMapsAdapter();
        recyclerView.setAdapter(adapter);

        // Each emitted list is appended to maps rather than replacing it, then the rows are
        // redrawn.
        MapPromptOptionsManager.getInstance().updateMySubscriptions()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<ArrayList<MySubscriptionModel>>() {
                    @Override
                    public void call(ArrayList<MySubscriptionModel> myMapsModels) {
                        maps.addAll(myMapsModels);
                        adapter.notifyDataSetChanged();
                    }
                });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater();
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                break;
            case R.id.debug_menu_preferences_reset:
                break;
        }
        return super.onOptionsItemSelected(item);
    }


    private class MyMapsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // Two-line platform row: text1 holds the subscription name, text2 the valid-to date
            // string.
            View view = DebugMySubscriptionsActivity.this.getLayoutInflater().inflate(android.R.layout.simple_list_item_2, null);
            return new ViewHolder(view);
        }

        @Override
        public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {
            final MySubscriptionModel map = maps.get(position);
            ((TextView)(holder.itemView.findViewById(android.R.id.text1))).setText(map.getSubscription().name);
            ((TextView)(holder.itemView.findViewById(android.R.id.text2))).setText(map.validTo.date);

            // Expired names are red, others green (0,170,0); both branches set a colour because
            // recycled rows would otherwise keep the previous row's colour.
            if(map.expired){
                ((TextView)(holder.itemView.findViewById(android.R.id.text1))).setTextColor(Color.RED);
            }else{
                ((TextView)(holder.itemView.findViewById(android.R.id.text1))).setTextColor(Color.rgb(0,170,0));
            }

            // Tapping a row opens the date picker for that row's subscription.
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    setDate(map);
                }
            });

        }

        @Override
        public int getItemCount() {
            return maps.size();
        }
    }

    /**
     * Opens a date picker preset to today; the chosen day is paired with the current hour and
     * minute, with seconds fixed at 00, and passed to update.
     */
    public void setDate(final MySubscriptionModel sub){
        final Calendar c = Calendar.getInstance();
        int mYear = c.get(Calendar.YEAR);
        int mMonth = c.get(Calendar.MONTH);
        int mDay = c.get(Calendar.DAY_OF_MONTH);

        DatePickerDialog datePickerDialog = new DatePickerDialog(this,new DatePickerDialog.OnDateSetListener() {

            @Override
            public void onDateSet(DatePicker view, int year,
                                  int monthOfYear, int dayOfMonth) {
                // DatePicker months are zero-based, hence the +1. Fields are not zero-padded:
                // monthOfYear 2 and dayOfMonth 5 give "-3-5" after the year, and 9:07 gives
                // "9:7:00".
                update(sub ,year + "-"+ (monthOfYear + 1) + "-" + dayOfMonth ,
                       c.get(Calendar.HOUR_OF_DAY)+":"+c.get(Calendar.MINUTE) + ":00");
            }

        }, mYear, mMonth, mDay);
        datePickerDialog.show();
    }

    /**
     * The server GET runs first, then the subscription refresh, both on the network scheduler;
     * concatWith starts the refresh only after the GET completes. Exceptions from the GET are
     * printed and swallowed, so the refresh still runs.
     */
    private void update(final MySubscriptionModel sub , final String date , final String time ){
        Observable.create(new Observable.OnSubscribe<Object>() {
            @Override
            public void call(Subscriber<? super Object> subscriber) {
                try {
                    // Date and time are joined by an encoded space (%20) inside the expires query
                    // parameter.
                    String URL_TO_UPDATE = "http://testing.subscriptions.example/admin/updateSubTime.php?id="+ sub.id +"&expires="+date+"%20"+time;
                    HttpService.getInstance().doURLGet(URL_TO_UPDATE, -1);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // Completing without emitting lets concat move on to the refresh.
                subscriber.onCompleted();
            }
        }).concatWith(MapPromptOptionsManager.getInstance().updateMySubscriptions().cast(Object.class))
                .subscribeOn(VRSchedulers.network())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<Object>() {
                    // Runs once per item the refresh emits; it ignores o, rereads the manager's
                    // list by blocking on its first value, and replaces maps wholesale.
                    @Override
                    public void call(Object o) {
                        maps.clear();
                        maps.addAll(MapPromptOptionsManager.getInstance().getMySubscriptions().toBlocking().first());
                        adapter.notifyDataSetChanged();
                    }
                });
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
