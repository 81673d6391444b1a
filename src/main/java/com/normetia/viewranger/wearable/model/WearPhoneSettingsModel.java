/*
 * Mirrors phone-side settings to the watch under the id "phone_settings". Every emission from the
 * user settings stream or the map settings stream counts as a modification, with no filtering of
 * the setting string. toByteArray takes a fresh snapshot of units, coordinate types, alarm and
 * track thresholds, debug flags and the username into one JSON message. Unlike the other models it
 * writes no valid or update_after keys.
 */
package com.normetia.viewranger.wearable.model;

import com.normetia.viewranger.CancelIndicator;
import com.normetia.viewranger.network.UserIdentity;
import com.normetia.viewranger.settings.DebugSettings;
import com.normetia.viewranger.settings.MapSettings;
import com.normetia.viewranger.settings.UserSettings;

import org.json.JSONException;
import org.json.JSONObject;

import rx.functions.Action1;

public class WearPhoneSettingsModel extends VRModel {

    /**
     * Each toByteArray call cancels the previous indicator and replaces it with a new one.
     */
    private CancelIndicator mCancel = null;

    public WearPhoneSettingsModel() {
        super("phone_settings");

        UserSettings.getInstance().getSettingsObservable()
                .subscribe(new Action1<String>() {
                    @Override
                    public void call(String s) {
                        // Fires on any user setting change, including a null string, unlike the
                        // filtered map fragment model.
                        mModificationSubject.onNext(WearPhoneSettingsModel.this);
                    }
                });
        MapSettings.getInstance().getSettingsObservable()
                .subscribe(new Action1<String>() {
                    @Override
                    public void call(String s) {
                        // Map settings changes are forwarded the same way, so one change can lead
                        // to a send here and in the map fragment model.
                        mModificationSubject.onNext(WearPhoneSettingsModel.this);
                    }
                });

        mModificationSubject.onNext(this); // init values
    }


    @Override
    public byte[] toByteArray() {
        if (mCancel != null) mCancel.cancel();
        mCancel = new CancelIndicator();

        try {
            JSONObject json = new JSONObject();
            json.put("modelId", getModelId());

            json.put("length_unit", UserSettings.getInstance().getLengthType());
            json.put("coordinate_type", UserSettings.getInstance().getCoordinateType());
            // Takes the override coordinate type when one is set, otherwise the country, as the
            // getter's name states.
            json.put("nationalgrid", MapSettings.getInstance().getOverrideCountryCoordTypeOrCountry());
            json.put("debug_enforce_gps", DebugSettings.getInstance().getWearForceGPS());
            json.put("debug_debug_ui", DebugSettings.getInstance().getWearShowDebugUI());
            json.put("route_arrival_distance", UserSettings.getInstance().getArrivalAlarmDistance());
            json.put("route_achieval_distance", UserSettings.getInstance().getRouteAchievalDistance());
            json.put("off_route_distance", UserSettings.getInstance().getOffRouteAlarmDistance());
            // If getUsername returns null, org.json removes the key instead of writing a null.
            json.put("user_identity_username", UserIdentity.getInstance().getUsername());
            json.put("track_minimum_time", UserSettings.getInstance().getTrackMinimumTime());
            json.put("track_minimum_distance", UserSettings.getInstance().getTrackMinimumDistance());
            json.put("track_split_time", UserSettings.getInstance().getTrackSplitTime());

            return json.toString().getBytes();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Reached only after a JSONException; ModelSender sends nothing for a null result.
        return null;
    }

}
