/*
 * Builds the troubleshooting settings screen from an XML preference resource and attaches a click
 * handler to each entry. The handlers cover sending and clearing logs, track recovery, bulk
 * deletion of tracks or routes, cleanup of garbage tracks, bounds recalculation, reloading Virtual
 * Eye data and restoring purchases. Long-running work leaves the UI thread through an Rx pipeline
 * on the database scheduler, a shared executor or a new thread. Recovery reports completion with a
 * toast, while the delete and cleanup paths close a progress dialog. A hidden tap counter on the
 * log entry toggles the user debug flag in AppSettings and rebuilds the screen, which shows or
 * hides the debug entry.
 */
package com.normetia.viewranger.ui.settings.fragments;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Bundle;
import android.widget.Toast;

import androidx.preference.Preference;

import com.afollestad.materialdialogs.AlertDialogWrapper;
import com.afollestad.materialdialogs.MaterialDialog;
import com.normetia.viewranger.android.R;
import com.normetia.viewranger.overlay.VRObjectEditor;
import com.normetia.viewranger.overlay.VRRecordTrackController;
import com.normetia.viewranger.overlay.VRRecordTrackControllerKeeper;
import com.normetia.viewranger.overlay.VRTrack;
import com.normetia.viewranger.overlay.storage.TrackStorage;
import com.normetia.viewranger.settings.AppSettings;
import com.normetia.viewranger.ui.dialog.MaterialProgressDialog;
import com.normetia.viewranger.ui.dialog.ReloadVirtualEyeDataDialog;
import com.normetia.viewranger.ui.dialog.RestorePurchasesDialog;
import com.normetia.viewranger.ui.settings.BasePreferencesFragment;
import com.normetia.viewranger.ui.settings.dialogs.TroubleShootingDialogs;
import com.normetia.viewranger.ui.settings.user.UserDebugActivity;
import com.normetia.viewranger.ui.utils.VRSchedulers;
import com.normetia.viewranger.utils.VRExecutorProvider;
import com.normetia.viewranger.virtualEye.VECompatibilityCheck;

import rx.Observable;
import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;

public class TroubleshootPreferencesFragment extends BasePreferencesFragment {

    /**
     * Attaches an empty argument bundle so that getArguments() returns a non-null bundle for this
     * fragment.
     */
    public static TroubleshootPreferencesFragment newInstance() {
        Bundle arguments = new Bundle();
        TroubleshootPreferencesFragment preferencesFragment = new TroubleshootPreferencesFragment();
        preferencesFragment.setArguments(arguments);
        return preferencesFragment;
    }

    @Override
    public void createPreferences(Bundle bundle, String s) {
        // Passing null as the root key inflates the whole resource and replaces the current
        // screen. This is what lets the debug toggle below call this method again to rebuild every
        // entry and listener.
        setPreferencesFromResource(R.xml.preferences_trouble, null);

        findPreference("troubleshootLogActive").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            // The tap counter lives in this listener instance, so each rebuild of the screen
            // installs a fresh listener that starts at zero.
            public int userDebugCount = 0;

            @Override
            public boolean onPreferenceClick(Preference preference) {
                userDebugCount++;
                // Taps 1 to 5 only increment the counter. Tap 6 resets it to 0 and flips the flag,
                // so toggling back takes another six taps.
                if (userDebugCount >= 6) {
                    userDebugCount = 0;

                    AppSettings.getInstance().setUserDebugEnabled(!AppSettings.getInstance().isUserDebugEnabled());
                    Toast.makeText(getActivity(), "User debug enabled: " + AppSettings.getInstance().isUserDebugEnabled(), Toast.LENGTH_SHORT).show();
                    // Rebuilds the screen so the visibility check on the user debug entry below
                    // runs again with the new flag value.
                    createPreferences(null, null);
                }
                // Returning false does not mark the click as handled, so the preference's default
                // click handling still runs. Every listener in this method does the same.
                return false;
            }
        });
        // With debug off, the entry is hidden and gets no listener. With debug on, it opens the
        // user debug activity.
        if (!AppSettings.getInstance().isUserDebugEnabled())
            findPreference("preference_user_debug").setVisible(false);
        else
            findPreference("preference_user_debug").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    TroubleshootPreferencesFragment.this.startActivity(UserDebugActivity.createIntent(TroubleshootPreferencesFragment.this.getActivity()));
                    return false;
                }
            });

        findPreference("preference_log_send").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                // The runnable shows a done toast whenever sendLogs invokes it.
                TroubleShootingDialogs.sendLogs(getActivity(), new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(getActivity(), R.string.dialog_button_done, Toast.LENGTH_SHORT).show();
                    }
                });
                return false;
            }
        });

        findPreference("preference_log_clear").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                TroubleShootingDialogs.clearLogs(getActivity());
                return false;
            }
        });

        findPreference("preference_track_recover").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                // Asks for confirmation before recovering tracks. Cancel only closes the dialog,
                // because its listener is null.
                AlertDialogWrapper.Builder builder = new AlertDialogWrapper.Builder(getActivity());
                builder.setMessage(R.string.prefs_troubleshooting_tracks_recover);
                builder.setNegativeButton(getString(R.string.dialog_button_cancel), null);
                builder.setPositiveButton(getString(R.string.dialog_button_yes), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        TroubleshootPreferencesFragment.this.recoverTracks();
                    }
                });
                // If creating or showing the dialog throws, recovery runs at once without asking.
                try {
                    builder.create().show();
                } catch (Exception ex) {
                    recoverTracks();
                }
                return false;
            }
        });

        findPreference("preference_track_delete_all").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                // The flags select what is deleted: (true, false) targets tracks here, and (false,
                // true) below targets routes.
                deleteAllDialog(true, false);
                return false;
            }
        });

        // Deletes tracks that report themselves as garbage, keeping the track currently being
        // recorded.
        Preference tracksDeleteGarbageBut = findPreference("preference_track_clear_empty");
        tracksDeleteGarbageBut.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                tracksDeleteGarbage();
                return false;
            }
        });

        // Recalculates the stored bounds of all tracks while a progress dialog runs the operation.
        Preference tracksRecalculateBounds = findPreference("preference_track_recalculate_bounds");
        tracksRecalculateBounds.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                recalculateBounds(true);
                return false;
            }
        });

        findPreference("preference_routes_delete_all").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                deleteAllDialog(false, true);
                return false;
            }
        });


        findPreference("preference_skyline_sync").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                new ReloadVirtualEyeDataDialog(TroubleshootPreferencesFragment.this.getActivity()).show();
                return false;
            }
        });

        // The two Virtual Eye entries are hidden separately on devices where the feature is
        // unsupported. The null checks cover a resource that lacks either key.
        if (!VECompatibilityCheck.isVirtualEyeSupported(getActivity())) {
            Preference cameraFocus = findPreference("preference_skyline_camera_focus");
            if (cameraFocus != null)
                cameraFocus.setVisible(false);
        }

        if (!VECompatibilityCheck.isVirtualEyeSupported(getActivity())) {
            Preference useGyro = findPreference("preference_skyline_use_gyro");
            if (useGyro != null)
                useGyro.setVisible(false);
        }

        findPreference("preference_restore_transactions").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                new RestorePurchasesDialog(getActivity()).show();
                return false;
            }
        });
    }

    /**
     * Runs track recovery on the database scheduler and delivers one null item on the main thread.
     * That item only serves as a completion signal for the toast.
     */
    private void recoverTracks() {
        Observable.create(new Observable.OnSubscribe<Void>() {
            @Override
            public void call(Subscriber<? super Void> subscriber) {
                VRObjectEditor.recoverTracks();
                // Void carries no value, so null is the only item this observable emits before
                // completing.
                subscriber.onNext(null);
                subscriber.onCompleted();
            }
        }).subscribeOn(VRSchedulers.database())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<Void>() {
                    public void call(Void aVoid) {
                        // By the time recovery completes, the fragment may be detached or its
                        // activity finishing. In that case the toast is skipped rather than called
                        // with a missing activity.
                        if (getActivity() != null && !getActivity().isFinishing()) {
                            Toast.makeText(getActivity(), R.string.dialog_button_done, Toast.LENGTH_SHORT).show();
                        }
                    }
                });
    }

    /**
     * Shows a delete confirmation. When both flags are true, the tracks message is used; with
     * neither flag, the content is null. On confirmation, deletion runs on the medium-priority
     * executor behind a progress dialog.
     */
    private void deleteAllDialog(final boolean tracks, final boolean routes) {
        String content = null;
        if (tracks)
            content = getString(R.string.tracks_delete_all);
        else if (routes)
            content = getString(R.string.routes_delete_all_confirm);
        MaterialDialog.Builder builder = new MaterialDialog.Builder(getActivity());
        builder.content(content);
        builder.positiveText(R.string.dialog_button_delete);
        builder.negativeText(R.string.dialog_button_cancel);
        builder.callback(new MaterialDialog.ButtonCallback() {
            @Override
            public void onPositive(MaterialDialog dialog) {
                // Indeterminate progress dialog, dismissed from the worker once deletion returns.
                final MaterialProgressDialog progressDialog = MaterialProgressDialog.show(getActivity(), 0, R.string.maps_working_popup, true);
                // Captured now because the worker posts back to the UI thread later, when
                // getActivity() could already return null.
                final Activity activity = getActivity();

                Runnable r = new Runnable() {
                    @Override
                    public void run() {
                        // The flags are passed through unchanged, so this deletes routes, tracks
                        // or both according to the dialog's arguments.
                        VRObjectEditor.deleteAllObjectsByType(false, routes, tracks);

                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                progressDialog.dismiss();
                            }
                        });
                    }
                };
                VRExecutorProvider.getMediumPriorityExecutor().execute(r);
                // The record controller's track is deleted on the UI thread as soon as the
                // background deletion has been queued, not after it finishes.
                if (tracks)
                    VRRecordTrackControllerKeeper.getInstance().deleteTrack();
                super.onPositive(dialog);
            }
        });
        builder.show();
    }


    /**
     * Removes garbage tracks except the record track
     */
    private void tracksDeleteGarbage() {
        // The progress dialog and activity are taken on the UI thread before the worker starts.
        // The worker later dismisses the dialog through that activity.
        final MaterialProgressDialog progressDialog = MaterialProgressDialog.show(getActivity(), 0, R.string.maps_working_popup, true);
        final Activity activity = getActivity();

        new Thread(new Runnable() {
            @Override
            public void run() {
                long recordingTrackId = 0; // dont kill record track, regardless of it is garbage or not
                // The record track is recognised by the first time in its stats, read with a
                // blocking call. The key stays 0 when there is no controller or no record track.
                VRRecordTrackController recordController = VRRecordTrackControllerKeeper.getInstance(activity);
                if (recordController != null) {
                    VRTrack track = recordController.getRecordTrack();
                    if (track != null)
                        recordingTrackId = track.getStats().getFirstTimeBlocking();
                }

                // Blocks this worker thread until the storage observable emits its first list of
                // tracks.
                for (VRTrack track : TrackStorage.getInstance().loadAllTracks().toBlocking().first()) {
                    // Any stored track with a matching first time is skipped. With no record track
                    // the key is 0, so only tracks whose first time is 0 are skipped.
                    if (recordingTrackId == track.getStats().getFirstTimeBlocking())
                        continue; // so record track is not going to be deleted
                    if (track.isGarbage())
                        VRObjectEditor.delete(track);
                }
                // Dismissal must run on the UI thread, so it is posted through the activity
                // captured before the thread started.
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        progressDialog.dismiss();
                    }
                });
            }
        }).start();
    }

    /**
     * The flag is passed on to recalculateAllBounds; this fragment only ever passes true.
     */
    private void recalculateBounds(final boolean tracks) {
        Runnable operation = new Runnable() {
            @Override
            public void run() {
                VRObjectEditor.recalculateAllBounds(tracks);
            }
        };

        // runAndShow receives the operation with both remaining arguments set to null.
        MaterialProgressDialog.runAndShow(getActivity(), operation, null, null);
    }
}
