/*
 * A loading row: a preference that cannot be selected or persisted, whose bound row gets a centred
 * ProgressBar added in code.
 */
package com.normetia.viewranger.ui.settings.items.network;

import android.content.Context;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import androidx.preference.Preference;
import androidx.preference.PreferenceViewHolder;

/**
 * A row with a progress spinner, shown in place of settings that are being loaded from the server.
 */
public class SpinnerPreference extends Preference {

    public SpinnerPreference(Context context) {
        super(context);
        setSelectable(false);
        setPersistent(false);
    }

    @Override
    public void onBindViewHolder(PreferenceViewHolder holder) {
        super.onBindViewHolder(holder);
        ViewGroup row = (ViewGroup) holder.itemView;
        // RecyclerView reuses row views, so a row may already hold the spinner from an earlier
        // bind. The class object used as a tag marks it, and this check keeps a rebind from adding
        // a second one.
        if (row.findViewWithTag(SpinnerPreference.class) == null) {
            ProgressBar spinner = new ProgressBar(getContext());
            spinner.setTag(SpinnerPreference.class);
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER);
            FrameLayout frame = new FrameLayout(getContext());
            frame.addView(spinner, params);
            // MATCH_PARENT width lets the frame centre the spinner across the whole row.
            row.addView(frame, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        }
    }
}
