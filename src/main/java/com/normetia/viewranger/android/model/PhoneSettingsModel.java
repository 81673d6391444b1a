/*
 * Holds the shared "phone_settings" model, created once and registered with VRModelKeeper for
 * incoming messages. Each merged update is copied into the static UserConfig settings.
 */
package com.normetia.viewranger.android.model;

import com.normetia.viewranger.android.utils.UserConfig;

import org.json.JSONObject;

public class PhoneSettingsModel extends VRKeyValueModel {

    private static PhoneSettingsModel sInstance;

    public PhoneSettingsModel() {
        super("phone_settings");
    }

    public static PhoneSettingsModel getInstance() {
        if (sInstance == null) {
            sInstance = new PhoneSettingsModel();
            VRModelKeeper.putSyncedDataModel("phone_settings", sInstance);
        }
        return sInstance;
    }

    @Override
    public void updateEverything(JSONObject data) {
        // The superclass merge must run first so the getters below read the new values.
        super.updateEverything(data);
        UserConfig.setLengthUnit(getLengthUnit());
        UserConfig.setCoordinateType(getCoordinateType());
        UserConfig.setOverrideCountryCoordTypeOrCountry(getOverrideCountryCoordTypeOrCountry());
        UserConfig.setDebugEnforceGps(getBoolean("debug_enforce_gps", false));
        UserConfig.setDebugUi(getBoolean("debug_debug_ui", false));
        // org.json's optDouble gives NaN when the key is absent, and that NaN is passed on as is.
        UserConfig.setRouteArrivalDistance(getDouble("route_arrival_distance"));
        UserConfig.setRouteAchievalDistance(getDouble("route_achieval_distance"));
        UserConfig.setOffRouteDistance(getDouble("off_route_distance"));
        UserConfig.setIdentityUserName(getString("user_identity_username"));
    }

    public int getLengthUnit() {
        return getInt("length_unit", 0);
    }

    public int getCoordinateType() {
        // Falls back to 101 when the key is absent.
        return getInt("coordinate_type", 101);
    }

    public short getOverrideCountryCoordTypeOrCountry() {
        String s = getString("nationalgrid", "0");
        short n = 0;
        try {
            // Short.decode also accepts hex and octal forms, so "0x1F" gives 31 and "12" gives 12;
            // text that does not parse, or is out of short range, leaves 0.
            n = Short.decode(s);
        } catch (NumberFormatException e) {
        }
        return n;
    }
}
