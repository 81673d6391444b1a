/*
 * Describes the phone's current map to the watch under the id "mapFragment". It listens to the map
 * settings stream and reports a modification only when the setting string names a country or
 * online-layer change; all other settings changes are ignored. toByteArray builds JSON holding a
 * map id made from the online layer id and the country, plus fixed validity and refresh intervals.
 */
package com.normetia.viewranger.wearable.model;

import com.normetia.viewranger.map.VRMapView;
import com.normetia.viewranger.settings.MapSettings;
import com.normetia.viewranger.utilsandroid.VRLogger;

import org.json.JSONException;
import org.json.JSONObject;

import rx.functions.Action1;

public class WearMapFragmentModel extends VRModel {

    public WearMapFragmentModel() {
        super("mapFragment");

        MapSettings.getInstance().getSettingsObservable()
                .subscribe(new Action1<String>() {
                    @Override
                    public void call(String s) {
                        // Null setting strings are skipped, and any string with neither marker
                        // causes no emission.
                        if (s == null) {
                            return;
                        }

                        if (s.contains("Country: ")) {
                            VRLogger.logw("WMM", "call map change setting");
                            mModificationSubject.onNext(WearMapFragmentModel.this);
                        }
                        else if (s.contains("Map Online Layer: ")) {
                            VRLogger.logw("WMM", "call map change setting");
                            mModificationSubject.onNext(WearMapFragmentModel.this);
                        }
                    }
                });
    }

    @Override
    public byte[] toByteArray() {
        try {
            JSONObject json = new JSONObject();
            json.put("modelId", getModelId());

            // "unknown" is kept when no map view exists. Otherwise a layer id of 12 and a country
            // value of 44 give "o:12;c:44"; the int cast drops any fraction from the country
            // value.
            String mapId = "unknown";
            VRMapView vrMapView = VRMapView.getVRMapView();
            if (vrMapView != null) {
                mapId = "o:" + vrMapView.getOnlineMapLayerId() + ";c:" + (int) MapSettings.getInstance().getCountry();
            }
            VRLogger.logw("WMM", "put mapid " + mapId);
            json.put("mapid", mapId);

            // Millisecond values: 10 * 60 * 1000 = 600000 (10 minutes), ambient 20 minutes, and
            // update_after 10 seconds.
            json.put("valid", 10 * 60 * 1000);
            json.put("valid_ambient", 20 * 60 * 1000);

            json.put("update_after", 10 * 1000);

            // getBytes uses the platform default charset.
            return json.toString().getBytes();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Reached only after a JSONException, so ModelSender sends nothing.
        return null;
    }
}
