/*
 * Shows the storage-permission step of the account flow and reports the result through
 * AccountActivity.userFinishedStoragePermission: false for skip or refusal, true once
 * write-storage permission is granted. The content is wrapped for orientation at creation and
 * again on each configuration change.
 */
package com.normetia.viewranger.ui.account;

import android.Manifest;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.normetia.viewranger.android.R;
import com.normetia.viewranger.ui.dialog.FeatureNeedsPermissionDialog;

/**
 * Asks the user to grant the storage permission during account setup, or to skip it.
 */
public class AccountStoragePermissionFragment extends AccountFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mView = inflater.inflate(R.layout.fragment_account_storage_permission, container, false);

        // Skipping is reported the same way as a refused permission.
        mView.findViewById(R.id.skip_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((AccountActivity) getActivity()).userFinishedStoragePermission(false);
            }
        });

        mView.findViewById(R.id.button_grant_permission).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The first callback runs when the permission is granted, the second when it is not.
                FeatureNeedsPermissionDialog.showOrRun(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE, new Runnable() {
                    @Override
                    public void run() {
                        ((AccountActivity)getActivity()).userFinishedStoragePermission(true);
                    }
                }, new Runnable() {
                    @Override
                    public void run() {
                        ((AccountActivity)getActivity()).userFinishedStoragePermission(false);
                    }
                });
            }
        });

        // applyConfiguration never reads its Configuration argument, so null is passed at
        // creation.
        applyConfiguration(null);

        return mView;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // The layout is applied before the base class handles the new configuration.
        applyConfiguration(newConfig);
        super.onConfigurationChanged(newConfig);
    }

    private void applyConfiguration(Configuration config) {
        View contentView = mView.findViewById(R.id.content);
        wrapViewBasedOnOrientation(contentView,0);
    }
}
