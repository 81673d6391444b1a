/*
 * Shows the status of buddy beacon position reporting as one line of text. While the preference is
 * attached, it subscribes to BuddyManager's send events, samples them once per second and redraws
 * on the main thread. Binding stores the message view and draws the status immediately, and
 * detaching cancels the subscription.
 */
package com.normetia.viewranger.ui.settings.items;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import androidx.preference.Preference;
import androidx.preference.PreferenceViewHolder;

import com.normetia.viewranger.android.R;
import com.normetia.viewranger.buddybeacon.BuddyManager;

import java.text.DateFormat;
import java.util.Date;
import java.util.concurrent.TimeUnit;

import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;

public class BuddyStatusPreference extends Preference {
    TextView textView = null;
    Subscription subscription = null;

    private void init () {
        setLayoutResource(R.layout.preference_buddy_status);
        setVisible(true);
    }
    public BuddyStatusPreference(Context context) {
        super(context);
        init();
    }

    public BuddyStatusPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    @Override
    public void onBindViewHolder(PreferenceViewHolder holder) {
        super.onBindViewHolder(holder);
        // textView stays null until the first bind, so updates that arrive earlier are skipped by
        // the null check in updateBuddyBeacon.
        textView = (TextView)holder.itemView.findViewById(R.id.message);
        updateBuddyBeacon();
    }

    @Override
    public void onAttached() {
        super.onAttached();
        subscribe();
    }

    @Override
    public void onDetached() {
        super.onDetached();
        if (subscription != null)
            subscription.unsubscribe();
    }

    private void subscribe() {
        // Any earlier subscription is cancelled first, so attaching again does not leave two
        // subscriptions running.
        if (subscription != null)
            subscription.unsubscribe();
        // The cast lets a plain Object be prepended, so the text refreshes as soon as the
        // subscription starts. sample then passes at most one event per 1000 ms window.
        subscription = BuddyManager.getInstance().getBuddySendObservable().cast(Object.class)
                .sample(1000, TimeUnit.MILLISECONDS)
                .startWith(new Object())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<Object>() {
                    @Override
                    public void call(Object o) {
                        updateBuddyBeacon();
                    }
                });
    }

    private void updateBuddyBeacon() {
        if (textView == null) {
            return;
        }
        BuddyManager buddyManager = BuddyManager.getInstance();
        // There are three outcomes. The text is "-" when periodic reporting is off. It is the
        // no-time message when reporting is on but the last success time is 0 or less. Otherwise
        // it is the label followed by that time in the device's time format.
        if (buddyManager.isPeriodicReportingPosition()) {
            long lastPeriodicRequestSucceededTime = buddyManager.lastPeriodicRequestSucceededTime();
            if (lastPeriodicRequestSucceededTime > 0) {
                Date date = new Date(lastPeriodicRequestSucceededTime);
                DateFormat df = android.text.format.DateFormat.getTimeFormat(getContext());
                String s = getContext().getString(R.string.BuddyBeacon_onLasttime) + " " + df.format(date);
                textView.setText(s);
            } else {
                textView.setText(R.string.BuddyBeacon_onNotime);
            }
        } else {
            textView.setText("-");
        }
    }
}
