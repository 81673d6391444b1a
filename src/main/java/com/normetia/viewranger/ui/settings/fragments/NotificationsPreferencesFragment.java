/*
 * Builds the push notification settings from the server each time they load. loadSettings clears
 * the screen down to a spinner row, gets the device id, fetches the list for it, and on the main
 * thread either fills the screen with unsaved check boxes or swaps in the retry row. Each toggle
 * posts only the changed key through saveSetting. A failed post reverts that box and replaces the
 * screen with the retry row, whose tap runs loadSettings again from scratch.
 */
package com.normetia.viewranger.ui.settings.fragments;

import android.os.Bundle;

import androidx.preference.CheckBoxPreference;
import androidx.preference.Preference;

import com.normetia.viewranger.android.R;
import com.normetia.viewranger.network.api.PushNotificationsService;
import com.normetia.viewranger.network.api.models.settings.NotificationModel;
import com.normetia.viewranger.network.api.models.settings.SettingResponse;
import com.normetia.viewranger.ui.settings.BasePreferencesFragment;
import com.normetia.viewranger.ui.settings.items.network.ErrorNoConnectionPreference;
import com.normetia.viewranger.ui.settings.items.network.SpinnerPreference;
import com.normetia.viewranger.ui.utils.DeviceIdUtils;

import java.util.ArrayList;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.functions.Func1;

/**
 * Push notification settings: one check box for each kind of notification the server offers for
 * this device (GET /notifications), each change sent back at once (POST /notifications). A spinner
 * shows while loading, and a retry item after a network failure.
 */
public class NotificationsPreferencesFragment extends BasePreferencesFragment {

    /**
     * Built once in createPreferences and added again each time an error is shown; its retry()
     * reloads the whole list.
     */
    private ErrorNoConnectionPreference mErrorPreference;

    public static NotificationsPreferencesFragment newInstance() {
        Bundle args = new Bundle();
        NotificationsPreferencesFragment fragment = new NotificationsPreferencesFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void createPreferences(Bundle savedInstanceState, String rootKey) {
        // loadSettings empties the screen straight after this, so any items from this resource are
        // replaced by the spinner.
        setPreferencesFromResource(R.xml.preferences_notifications, rootKey);
        mErrorPreference = new ErrorNoConnectionPreference(getActivity()) {
            @Override
            protected void retry() {
                loadSettings();
            }
        };
        loadSettings();
    }

    private void loadSettings() {
        // Clearing first means a reload starts from the spinner alone, not beside old check boxes
        // or the error row.
        getPreferenceScreen().removeAll();
        getPreferenceScreen().addPreference(new SpinnerPreference(getActivity()));

        // Both the read and the write are keyed by the device id. flatMap chains the request onto
        // the id lookup, so a failure in either step reaches the same error handler.
        DeviceIdUtils.getOrGenerateDeviceId()
                .flatMap(new Func1<String, Observable<ArrayList<NotificationModel>>>() {
                    @Override
                    public Observable<ArrayList<NotificationModel>> call(String deviceId) {
                        return PushNotificationsService.getInstance().getSettings(deviceId);
                    }
                })
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<ArrayList<NotificationModel>>() {
                    @Override
                    public void call(ArrayList<NotificationModel> notifications) {
                        showSettings(notifications);
                    }
                }, new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {
                        // Any failure of the id lookup or of the request swaps the screen to the
                        // retry row.
                        throwable.printStackTrace();
                        showError();
                    }
                });
    }

    private void showError() {
        // The answer can arrive after the fragment has left its activity, when getActivity() is
        // null; the result is then dropped.
        if (getActivity() == null) {
            return;
        }
        getPreferenceScreen().removeAll();
        getPreferenceScreen().addPreference(mErrorPreference);
    }

    private void showSettings(ArrayList<NotificationModel> notifications) {
        if (getActivity() == null) {
            return;
        }
        getPreferenceScreen().removeAll();
        // A null list leaves the screen empty, with neither the spinner nor the error row.
        if (notifications == null) {
            return;
        }
        for (final NotificationModel notification : notifications) {
            final CheckBoxPreference preference = new CheckBoxPreference(getActivity());
            // The checked state lives on the server rather than in shared preferences, and it is
            // read again on every load.
            preference.setPersistent(false);
            // saveSetting sends this key back, so it names the setting in the POST.
            preference.setKey(notification.getKey());
            preference.setTitle(notification.getTitle());
            preference.setSummary(notification.getDescription());
            preference.setSingleLineTitle(false);
            preference.setChecked(notification.isEnabled());
            preference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference pref, Object newValue) {
                    // Returning true shows the new state at once, before the server answers;
                    // saveSetting undoes it if the post fails.
                    saveSetting(preference, (Boolean) newValue);
                    return true;
                }
            });
            getPreferenceScreen().addPreference(preference);
        }
    }

    /**
     * A failed save puts the check box back and shows the retry item.
     */
    private void saveSetting(final CheckBoxPreference preference, final boolean value) {
        DeviceIdUtils.getOrGenerateDeviceId()
                .flatMap(new Func1<String, Observable<SettingResponse>>() {
                    @Override
                    public Observable<SettingResponse> call(String deviceId) {
                        // The key is read from the preference when the call runs; value is the new
                        // state, so unticking a box sends false.
                        return PushNotificationsService.getInstance().setSetting(deviceId, preference.getKey(), value);
                    }
                })
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<SettingResponse>() {
                    @Override
                    public void call(SettingResponse settingResponse) {
                    }
                }, new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {
                        throwable.printStackTrace();
                        // !value restores the state from before the tap. setChecked does not call
                        // the change listener, so this sends no second request.
                        preference.setChecked(!value);
                        // The retry row replaces every check box, so a retry fetches the whole
                        // list again.
                        showError();
                    }
                });
    }
}
