/*
 * Static predicates and defaults keyed by an integer trip-field type id. They decide which types
 * need target speed adjustment, refresh on an interval or navigation, which placeholder string
 * stands for an invalid value, whether a speed shows a decimal, and whether a type is locked. No
 * state is held, so calls can come in any order.
 */
package com.normetia.viewranger.ui.tripfields;

import com.normetia.viewranger.ui.tripfields.fields.VRTripFieldView;

/**
 * Utility functions to be used by classes that use and modify various VRTripField extensions views.
 *
 */
public class VRTripFieldUtils
{
    public static boolean requiresTargetSpeedAdjustment(final int iFieldType) {
        // The two ranges join, so this is true exactly for ids 42 through 45 inclusive.
        return ((iFieldType >= 42 &&
                iFieldType <= 43) ||
                (iFieldType >= 44 &&
                iFieldType <= 45)
        );
    }

    public static boolean requiresRefreshOnInterval(final int iFieldType) {
        return (iFieldType == 15 ||
                iFieldType == 17 ||
                iFieldType == 16 ||
                iFieldType == 40
        );
    }

    public static boolean requiresNavigation(final int id) {
        return (id >= 22 &&
                id <= 33);
    }

    /**
     * MapTitleBar and MapDisplay containers get zero-filled placeholders; any other container,
     * null included, gets dashes. Example: id 15 gives "00:00:00" in MapDisplay and "--:--:--"
     * elsewhere.
     */
    public static String getInvalidValueStringForType(final int id, final VRTripFieldView.ContainerType containerType) {
        boolean isTripViewType = (containerType == VRTripFieldView.ContainerType.MapTitleBar ||
                containerType == VRTripFieldView.ContainerType.MapDisplay);
        String defaultString = isTripViewType ? "00" : "--";
        String defaultTimeString = isTripViewType ? "00:00:00" : "--:--:--";

        switch (id) {
            case 14:
            case 18:
            case 19:
            case 20:
            case 21:
            case 25:
            case 29:
                return defaultString;
            case 8:
            case 11:
            case 13:
                return "0.0";
            case 52:
            case 53:
            case 54:
                return "-";
            case 15:
            case 16:
            case 17:
            case 26:
            case 27:
            case 30:
            case 31:
                return defaultTimeString;
            // Ids in no case get the same result as the first group.
            default:
                break;
        }
        return defaultString;
    }

    public static boolean showDecimalForSpeed(double speed) {
        // The bound is exclusive: 2.29 returns true, 2.3 returns false.
        return (speed < 2.3);
    }

    /**
     * Only type 38 is locked; every other value returns false.
     */
    public static boolean fieldTypeCannotBeChanged(int iFieldType) {
        boolean cannotChange = false;
        switch (iFieldType) {
            case 38:
                cannotChange = true;
                break;
        }
        return cannotChange;
    }
}
