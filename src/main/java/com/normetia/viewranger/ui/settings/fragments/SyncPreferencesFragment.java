/*
 * Settings screen with one action that resets sync state once the user confirms. Clicking the
 * reset row opens a Cancel/Yes dialog, and Yes calls resetServerSyncInBackground, which wraps the
 * reset in an Observable on the disk scheduler and passes it to MaterialProgressDialog.runAndShow.
 * The reset clears the objects' sync times and sets the last server sync time to 0.
 */
package com.normetia.viewranger.ui.settings.fragments;

import android.content.DialogInterface;
import android.os.Bundle;

import androidx.preference.Preference;

import com.afollestad.materialdialogs.AlertDialogWrapper;
import com.normetia.viewranger.android.R;
import com.normetia.viewranger.overlay.VRObjectEditor;
import com.normetia.viewranger.settings.AppSettings;
import com.normetia.viewranger.ui.dialog.MaterialProgressDialog;
import com.normetia.viewranger.ui.settings.BasePreferencesFragment;
import com.normetia.viewranger.ui.utils.VRSchedulers;

import rx.Observable;
import rx.Subscriber;

public class SyncPreferencesFragment extends BasePreferencesFragment {
    /**
     * The arguments Bundle is empty and nothing here reads it.
     */
    public static SyncPreferencesFragment newInstance() {
        Bundle bundle = new Bundle();

        SyncPreferencesFragment fragment = new SyncPreferencesFragment();
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void createPreferences(Bundle savedInstanceState, String rootKey) {
        setPreferencesFromResource(R.xml.preferences_sync, null);
        findPreference("preference_reset_sync").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            public boolean onPreferenceClick(Preference pref) {
                AlertDialogWrapper.Builder builder = new AlertDialogWrapper.Builder(getActivity());
                builder.setMessage(R.string.prefs_sync_resetSync_confirm);
                // A null listener means Cancel only dismisses the dialog and nothing is reset.
                builder.setNegativeButton(getString(R.string.dialog_button_cancel), null);
                builder.setPositiveButton(getString(R.string.dialog_button_yes), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        resetServerSyncInBackground();
                    }
                });
                builder.create().show();

                // Returning false leaves the click unconsumed; the reset itself happens only
                // through the dialog's Yes button.
                return false;
            }
        });
    }

    private void resetServerSyncInBackground() {
        // The reset does not run when the Observable is built, only once something subscribes to
        // it, and then on the disk scheduler because of subscribeOn. It emits a single null and
        // completes, so only completion matters to whoever observes it.
        Observable<Void> observable = Observable.create(new Observable.OnSubscribe<Void>() {
            @Override
            public void call(Subscriber<? super Void> subscriber) {
                VRObjectEditor.resetObjectSyncTimes();
                // A last server sync time of 0 comes after resetting each object's sync time, so
                // both are cleared together.
                AppSettings.getInstance().setLastServerSyncTime(0L, true);
                subscriber.onNext(null);
                subscriber.onCompleted();
            }
        })
        .subscribeOn(VRSchedulers.disk());

        MaterialProgressDialog.runAndShow(
                getActivity(),
                observable,
                null,
                null
        );
    }
}
