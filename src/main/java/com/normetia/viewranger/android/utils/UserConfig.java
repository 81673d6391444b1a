/*
 * Reads and writes user settings as static accessors over the default shared preferences, which
 * are fetched lazily on first use. Each getter has a built-in default, and each setter stores
 * asynchronously with apply. loadFromPhone takes the phone settings model and asks every connected
 * node for it with a path that ends in the model id.
 */
package com.normetia.viewranger.android.utils;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.normetia.viewranger.android.VRApplication;
import com.normetia.viewranger.android.model.PhoneSettingsModel;
import com.normetia.viewranger.android.navigator.WearNavigatorProvider;
import com.google.android.gms.common.api.GoogleApiClient;

public class UserConfig {
  private static SharedPreferences sPrefs;

  /**
   * Set only by loadFromPhone.
   */
  private static PhoneSettingsModel mModel;

  public static void loadFromPhone(GoogleApiClient client) {
    mModel = PhoneSettingsModel.getInstance();
    // The message path is "/send_model_" followed by the model id, and it carries no payload.
    WearableUtils.sendMessageToEveryone(client, "/send_model_" + mModel.getModelId(), null);
  }

  public static SharedPreferences getUserPrefs() {
    if (sPrefs == null) {
      sPrefs = PreferenceManager.getDefaultSharedPreferences(VRApplication
          .getAppContext());
    }
    return sPrefs;
  }

  public static int getLengthUnit() {
    // Defaults to 0 when unset.
    return getUserPrefs().getInt("length_unit", 0);
  }

  public static void setLengthUnit(int unit) {
    getUserPrefs().edit().putInt("length_unit", unit).apply();
  }

  public static int getCoordinateType() {
    // Defaults to 101 when unset.
    return getUserPrefs().getInt("coordinate_type", 101);
  }

  public static void setCoordinateType(int coordinateType) {
    getUserPrefs().edit().putInt("coordinate_type", coordinateType).apply();
  }

  public static short getOverrideCountryCoordTypeOrCountry() {
    // Stored as a string. Short.decode accepts decimal, "0x" hex or leading-zero octal, so "0x1F"
    // gives 31 and "010" gives 8. Any value that does not parse gives 0.
    String value = getUserPrefs().getString("nationalgrid", "0");
    short result = 0;
    try {
      result = Short.decode(value);
    } catch (NumberFormatException ex) {
      //ok
    }
    return result;
  }

  public static void setOverrideCountryCoordTypeOrCountry(short value) {
    getUserPrefs().edit().putString("nationalgrid", String.valueOf(value)).apply();
  }

  public static double getRouteArrivalDistance() {
    // Stored as a float, so a double passed to the setter loses precision. Defaults to 50 when
    // unset.
    return getUserPrefs().getFloat("route_arrival_distance", 50f);
  }

  public static void setRouteArrivalDistance(double distanceInMetres) {
    getUserPrefs().edit().putFloat("route_arrival_distance", (float) distanceInMetres).apply();
  }

  public static double getRouteArrivalDistanceToUse() {
    // The larger of the two distances. An arrival distance of 15 with an achieval distance of 20
    // gives 20.
    return Math.max(getRouteArrivalDistance(), getRouteAchievalDistance());
  }

  public static double getRouteAchievalDistance() {
    return getUserPrefs().getFloat("route_achieval_distance", 20f);
  }

  public static void setRouteAchievalDistance(double distance) {
    getUserPrefs().edit().putFloat("route_achieval_distance", (float) distance).apply();
  }

  public static double getRouteAchievalDistanceToUse() {
    // Never below 20, so a stored 10 gives 20.
    return Math.max(getRouteAchievalDistance(), 20);
  }

  public static double getOffRouteDistance() {
    return getUserPrefs().getFloat("off_route_distance", 50f);
  }


  public static void setOffRouteDistance(double distanceInMetres) {
    getUserPrefs().edit().putFloat("off_route_distance", (float) distanceInMetres).apply();
    // Unlike the other setters, this one also makes the navigator reload its configuration.
    WearNavigatorProvider.getInstance().updateConfig();
  }

  public static void setIdentityUserName(String userName) {
    getUserPrefs().edit().putString("identity_username", userName).apply();
  }

  public static String getIdentityUserName(){
    // Null when unset. The crash reporter then sends a placeholder name instead.
    return getUserPrefs().getString("identity_username", null);
  }

  public static boolean getDebugEnforceGps() {
    return getUserPrefs().getBoolean("debug_enforce_gps", false);
  }

  public static void setDebugEnforceGps(boolean enforce) {
    getUserPrefs().edit().putBoolean("debug_enforce_gps", enforce).apply();
  }

  public static boolean getDebugUi() {
    return getUserPrefs().getBoolean("debug_debug_ui", false);
  }

  public static void setDebugUi(boolean enforce) {
    getUserPrefs().edit().putBoolean("debug_debug_ui", enforce).apply();
  }

}
