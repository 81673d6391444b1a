/*
 * Shows the initial-sync step. A checkbox loaded from UserSettings decides whether tracks are
 * downloaded; Submit saves that choice and starts a SyncAsyncTask, and Skip moves on without
 * syncing or saving. The flow advances through AccountActivity.userFinishedSync, called directly
 * on skip or when no user is logged in, and otherwise from the task's finish callback.
 */
package com.normetia.viewranger.ui.account;

import android.content.res.Configuration;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;

import com.normetia.viewranger.android.R;
import com.normetia.viewranger.network.UserIdentity;
import com.normetia.viewranger.settings.UserSettings;
import com.normetia.viewranger.ui.misc.SyncAsyncTask;

/**
 * Lets the user choose whether tracks are downloaded when syncing, then runs the initial sync
 * (or skips it).
 */
public class AccountSyncFragment extends AccountFragment {

    /**
     * Mirrors UserSettings.syncDownloadTracks. It is written back only on submit, so skipping
     * leaves the stored setting unchanged.
     */
    private CheckBox mDownloadTracksCheckbox;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mView = inflater.inflate(R.layout.fragment_account_sync, container, false);

        mDownloadTracksCheckbox = mView.findViewById(R.id.routes_checkbox);

        // We shouldn't be loading indefinitely here.
        hideProgress();

        mView.findViewById(R.id.submit_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submitClicked();
            }
        });

        mView.findViewById(R.id.skip_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Guarded because the click may arrive after the fragment has been detached.
                if (getActivity() != null) {
                    ((AccountActivity) getActivity()).userFinishedSync();
                }
            }
        });

        // The checkbox is filled from settings before the layout is applied.
        loadCurrent();
        applyConfiguration(null);

        return mView;
    }

    private void loadCurrent() {
        boolean shouldDownloadTracks = UserSettings.getInstance().syncDownloadTracks();
        mDownloadTracksCheckbox.setChecked(shouldDownloadTracks);
    }

    private void submitClicked() {
        // The sync branch runs when a user is logged in or when getActivity() returns null;
        // otherwise the flow finishes at once without syncing.
        if (UserIdentity.getInstance().isUserLoggedIn() || getActivity() == null) {
            boolean shouldDownloadTracks = mDownloadTracksCheckbox.isChecked();
            // The choice is saved before the task is created and started.
            UserSettings.getInstance().setSyncDownloadTracks(shouldDownloadTracks);

            SyncAsyncTask asyncTask = new SyncAsyncTask(getActivity(), 0);
            // When the sync ends, the finish callback advances the flow only if the fragment is
            // still attached.
            asyncTask.setRunOnFinish(new Runnable() {
                @Override
                public void run() {
                    if (getActivity() != null) {
                        ((AccountActivity) getActivity()).userFinishedSync();
                    }
                }
            });
            // execute takes varargs; a one-element array holding null is passed as its only
            // parameter.
            asyncTask.execute(new Object[]{null});
        } else {
            // There's no user to sync for.
            ((AccountActivity) getActivity()).userFinishedSync();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        applyConfiguration(newConfig);
        super.onConfigurationChanged(newConfig);
    }

    private void applyConfiguration(Configuration config) {
        View contentView = mView.findViewById(R.id.content);
        wrapViewBasedOnOrientation(contentView, 0);
    }
}
