/*
 * Supplies the field picker for trip views, its grouped item lists and the title string for each
 * field type. Each `getTripView…` builder fills `VRTypesGroup` objects with items whose labels
 * come from `titleResourceForFieldType`. Some text-field items depend on the host container and on
 * whether the device has a barometer. `getPickerItemsFromTypeGroups` then sorts the groups and
 * their items and flattens them into one list, with a title item before each group's fields.
 * `show` opens the picker view inside a transparent activity and hands it the listener and
 * container type.
 */
package com.normetia.viewranger.android.tripview.picker;

import android.content.Context;
import android.view.View;

import com.normetia.viewranger.android.R;
import com.normetia.viewranger.android.VRActivity;
import com.normetia.viewranger.android.VRTransparentActivity;
import com.normetia.viewranger.android.VRViewsTempStorage;
import com.normetia.viewranger.location.AltitudeProvider;
import com.normetia.viewranger.ui.tripfields.fields.VRTripFieldView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class VRTripViewPicker {

    /**
     * A titled bucket of picker items; the title is kept as a title-flagged item so the flattened
     * list can hold headers and fields in one sequence.
     */
    public static class VRTypesGroup implements Comparable<VRTypesGroup> {

        // Title item -- displayed as text and used to sort groups
        private VRTripViewPickerItem mTitle = new VRTripViewPickerItem("");

        // Field items of this group
        private List<VRTripViewPickerItem> mItems = new ArrayList<>();

        //add an item with an explicit display text
        public void addItem(int type, String text) {
            // Items added with explicit text never show the calibrate button, whatever their type.
            mItems.add(new VRTripViewPickerItem(type, text, false));
        }

        //add an internationalised item
        public void addItem(Context context, int type) {
        	//string resource for the given field type
        	int titleResourceId = VRTripViewPicker.titleResourceForFieldType(type);
        	
            // The calibrate flag depends only on the type: `showCalibrate` is true for 58 alone.
            mItems.add(new VRTripViewPickerItem(type, context.getString(titleResourceId), VRTripViewPicker.showCalibrate(type)));
        }

        //sets the title of the group
        public void setTitle(Context context, int stringResourceId) {
            // Only replaces the text of the existing title item; a group never given a title keeps
            // "" and so sorts ahead of every titled group.
            mTitle.setText(context.getString(stringResourceId));
        }

        //compares two groups by their title
        @Override
        public int compareTo(VRTypesGroup obj) {
            // Null titles count as "", so two untitled groups compare equal instead of throwing.
            String text = mTitle.getText();
            if (text == null) text = "";
            String textc = obj.mTitle.getText();
            if (textc == null) textc = "";
            // `String.compareTo` is case-sensitive by UTF-16 value: for "Speed" against
            // "altitude", 'S' is 83 and 'a' is 97, so "Speed" sorts first.
            return text.compareTo(textc);
        }

        //sorts the items by their text
        public void sortItems() {
            // Sorts in place through the item `compareTo`, which orders by display text.
            Collections.sort(mItems);
        }

        //returns the title item followed by the field items
        public List<VRTripViewPickerItem> asPickerItemList() {
            // Builds a new list on each call with the title first, so every group's header comes
            // before its fields.
            List<VRTripViewPickerItem> result = new ArrayList<>();
            result.add(mTitle);
            result.addAll(mItems);
            return result;
        }

        //whether the group contains an item with the given typeId
        public boolean hasItemWithId(int typeId) {
            // Linear scan that returns true on the first match; an empty group yields false.
            try {
                for (VRTripViewPickerItem item : mItems) {
                    if (item.getTypeId() == typeId) return true;
                }
            } catch (Exception e) {
            }
            return false;
        }
    }

    /**
     * Shows the trip view field picker.
     */
    public static void show(final Context context, final VRTripFieldView.ContainerType containerType, final VRTripViewPickerListener listener) {
        // The view is built from the `VRActivity` passed to `getView`, not from the caller's
        // context, so it is attached to the transparent activity.
        VRTransparentActivity.showView(context, new VRViewsTempStorage.VRInitAndGetView() {
            @Override
            public View getView(VRActivity activity) {
                return new VRTripViewPickerView(activity, listener, containerType);
            }
        });
    }

    /**
     * gets items ready for: More fields
     */
    public static List<VRTypesGroup> getTripViewMoreFields(final Context context) {
        // One group only, holding type 49 under the configurable-fields title.
        List<VRTypesGroup> result = new ArrayList<>();

        {
            VRTypesGroup group = new VRTypesGroup();
            result.add(group);
            group.setTitle(context, R.string.trackview_configurable_title);
            group.addItem(context, 49);
        }

        return result;
    }

    /**
     * gets items ready for: text fields; some are only offered in the trip view container
     */
    public static List<VRTypesGroup> getTripViewTextFields(final Context context, final VRTripFieldView.ContainerType container)
    {
        List<VRTypesGroup> result = new ArrayList<>();

        // Any container other than `TripView`, null included, drops the trip-view-only items
        // below.
        boolean containerTypeTripView = (container == VRTripFieldView.ContainerType.TripView);

        {
            VRTypesGroup group = new VRTypesGroup();
            result.add(group);
            group.setTitle(context, R.string.trackview_distance_title);
            group.addItem(context, 14);
        }

        {
            VRTypesGroup group = new VRTypesGroup();
            result.add(group);
            group.setTitle(context, R.string.trackview_speed_title);
            group.addItem(context, 8);
            group.addItem(context, 13);
            group.addItem(context, 11);
            // Trip view only
            if (containerTypeTripView) {
                // Added only for the trip view container; other containers get three speed items.
                group.addItem(context, 12);
            }
        }

        {
            VRTypesGroup group = new VRTypesGroup();
            result.add(group);
            group.setTitle(context, R.string.trackview_altitude_title);
            group.addItem(context, 10);
            group.addItem(context, 48);
            group.addItem(context, 18);
            group.addItem(context, 19);
            group.addItem(context, 20);
            group.addItem(context, 21);

            // Types 56, 57 and 58 are offered only when the device reports a barometer, so the
            // calibrate button can appear only on such devices.
            if(AltitudeProvider.hasBarometer(context))
            {
                group.addItem(context, 56);
                group.addItem(context, 57);
                group.addItem(context, 58);
            }
        }

        // Trip view only
        if (containerTypeTripView) {
            VRTypesGroup group = new VRTypesGroup();
            result.add(group);
            group.setTitle(context, R.string.trackview_location);
            // The whole location group is skipped outside the trip view, so the result then has
            // one group fewer.
            group.addItem(context, 7);
        }

        {
            VRTypesGroup group = new VRTypesGroup();
            result.add(group);
            group.setTitle(context, R.string.trackStats_duration);
            group.addItem(context, 15);
            // Trip view only
            if (containerTypeTripView) {
                // Items are added in any order here; `getPickerItemsFromTypeGroups` re-sorts them
                // by text before display.
                group.addItem(context, 40);
            }
            group.addItem(context, 16);
            group.addItem(context, 17);
            // Trip view only
            if (containerTypeTripView) {
                group.addItem(context, 4);
            }
        }

        {
            VRTypesGroup group = new VRTypesGroup();
            result.add(group);
            group.setTitle(context, R.string.trackview_navigation_title);
            group.addItem(context, 9);
            group.addItem(context, 25);
            group.addItem(context, 29);

            // Type 32 gets a full text string here, while `titleResourceForFieldType` maps 32 to
            // the `_abbr` resource, so the picker label differs from that lookup.
            group.addItem(32, context.getString(R.string.trackview_navigation_XTE));

            group.addItem(context, 23);
            // Trip view only
            if (containerTypeTripView) {
                group.addItem(context, 24);
                group.addItem(context, 26);
                group.addItem(context, 27);
                group.addItem(context, 28);
                group.addItem(context, 30);

                // Same as type 32: the explicit `trackview_vmg` text replaces the `_abbr` resource
                // that the lookup would give for 33.
                group.addItem(33, context.getString(R.string.trackview_vmg));
                group.addItem(context, 31);
            }
        }

        return result;
    }


    /**
     * Dials are not filtered by container or sensor, so every caller gets the same three groups.
     */
    public static List<VRTypesGroup> getTripViewDials(final Context context) {
        List<VRTypesGroup> result = new ArrayList<>();

        {
            VRTypesGroup group = new VRTypesGroup();
            result.add(group);
            group.setTitle(context, R.string.trackview_time_title);
            group.addItem(context, 3);
            group.addItem(context, 41);
        }

        {
            VRTypesGroup group = new VRTypesGroup();
            result.add(group);
            group.setTitle(context, R.string.trackview_navigation_title);
            group.addItem(context, 2);
            group.addItem(context, 22);
        }

        {
            VRTypesGroup group = new VRTypesGroup();
            result.add(group);
            group.setTitle(context, R.string.trackview_speed_title);
            group.addItem(context, 42);
            group.addItem(context, 43);
            group.addItem(context, 44);
            group.addItem(context, 45);
        }

        return result;
    }

    /**
     * Graph groups likewise use fixed contents: two altitude types, one speed type and one
     * distance type.
     */
    public static List<VRTypesGroup> getTripViewGraphs(final Context context) {
        List<VRTypesGroup> result = new ArrayList<>();

        {
            VRTypesGroup group = new VRTypesGroup();
            result.add(group);
            group.setTitle(context, R.string.trackview_altitude_title);
            group.addItem(context, 34);
            group.addItem(context, 35);
        }

        {
            VRTypesGroup group = new VRTypesGroup();
            result.add(group);
            group.setTitle(context, R.string.trackview_speed_title);
            group.addItem(context, 36);
        }

        {
            VRTypesGroup group = new VRTypesGroup();
            result.add(group);
            group.setTitle(context, R.string.trackview_distance_title);
            group.addItem(context, 37);
        }

        return result;
    }

    /**
     * Flatten a list into a <code>List&lt;VRTripViewPickerItem&gt;</code>. Each
     * sub-list is prepended with a <code>VRTripViewPickerItem</code> title item.
     */
    public static List<VRTripViewPickerItem> getPickerItemsFromTypeGroups(final List<VRTypesGroup> typeGroupList) {
        // Takes groups from any builder above; an empty input list gives an empty result.
        List<VRTripViewPickerItem> result = new ArrayList<>();
        for (VRTypesGroup group : typeGroupList) {
            // Items are sorted before the groups so each group's fields appear alphabetically
            // under its title.
            group.sortItems();
        }
        // Sorts the caller's list in place, so the passed list is reordered by title as a side
        // effect.
        Collections.sort(typeGroupList);
        for (VRTypesGroup group : typeGroupList) {
            result.addAll(group.asPickerItemList());
        }
        return result;
    }

	/**
	 * Does not check if the field type is meaningful.
	 */
	public static int titleResourceForFieldType(final int fieldType)
	{
        // Delegates with `barometric` set to false, which only matters for types 57 and 58.
        return titleResourceForFieldType(fieldType, false);
	}

    public static boolean showCalibrate (final int fieldType) {
        // Only type 58 shows the calibrate button.
        return fieldType == 58;
    }

    /***
     * gets string resource based on field type
     */
    public static int titleResourceForFieldType(final int fieldType, final boolean barometric)
    {
        // Any type not matched below, such as 51, returns `generic_empty`.
        int titleResourceId = R.string.generic_empty;
        if (fieldType == 2)
            titleResourceId = R.string.trackview_navigation_compass;
        else if (fieldType == 22)
            titleResourceId = R.string.trackview_navigation_arrow;
        else if (fieldType == 36)
            titleResourceId = R.string.trackview_speed_display;
        else if (fieldType == 34)
            titleResourceId = R.string.trackview_altitude_title;
        else if (fieldType == 35)
            titleResourceId = R.string.trackview_altitude_GPSaltitude;
        else if (fieldType == 37)
            titleResourceId = R.string.trackview_distance_trip;
        else if (fieldType == 40)
            titleResourceId = R.string.trackview_timeOfDay;
        else if (fieldType == 24)
            titleResourceId = R.string.trackview_final_dest;
        else if (fieldType == 7)
            titleResourceId = R.string.trackview_gps_position;
        else if (fieldType == 4)
            titleResourceId = R.string.trackview_sunset;
        else if (fieldType == 8)
            titleResourceId = R.string.trackview_speed_title;
        else if (fieldType == 9)
            titleResourceId = R.string.trackview_navigation_heading;
        else if (fieldType == 10)
            titleResourceId = R.string.trackview_altitude_GPSaltitude;
        else if (fieldType == 11)
            titleResourceId = R.string.trackview_speed_average;
        else if (fieldType == 12)
            titleResourceId = R.string.trackview_speed_moving_average;
        else if (fieldType == 13)
            titleResourceId = R.string.trackview_speed_maximum;
        else if (fieldType == 14)
            titleResourceId = R.string.generic_distance;
        else if (fieldType == 15)
            titleResourceId = R.string.trackview_time_title;
        else if (fieldType == 16)
            titleResourceId = R.string.trackview_time_moving;
        else if (fieldType == 17)
            titleResourceId = R.string.trackview_time_stationary;
        else if (fieldType == 18)
            titleResourceId = R.string.trackview_altitude_gain;
        else if (fieldType == 19)
            titleResourceId = R.string.trackview_altitude_loss;
        else if (fieldType == 20)
            titleResourceId = R.string.trackview_altitude_maxAltitude;
        else if (fieldType == 21)
            titleResourceId = R.string.trackview_altitude_minAltitude;
        else if (fieldType == 23)
            titleResourceId = R.string.trackview_navigation_bearing;
        else if (fieldType == 25)
            titleResourceId = R.string.trackview_navigation_finalDist;
        else if (fieldType == 26)
            titleResourceId = R.string.trackview_navigation_eta;
        else if (fieldType == 27)
            titleResourceId = R.string.trackview_final_eta;
        else if (fieldType == 28)
            titleResourceId = R.string.trackview_next_waypoint;
        else if (fieldType == 29)
            titleResourceId = R.string.trackview_navigation_distanceToWaypoint;
        else if (fieldType == 30)
            titleResourceId = R.string.trackview_next_eta;
        else if (fieldType == 31)
            titleResourceId = R.string.trackview_next_ete;
        else if (fieldType == 32)
            titleResourceId = R.string.trackview_navigation_XTE_abbr;
        else if (fieldType == 33)
            titleResourceId = R.string.trackview_vmg_abbr;
        else if (fieldType == 38)
            titleResourceId = R.string.trackRecording_sectionTitle;
        else if (fieldType == 39)
            titleResourceId = R.string.trackview_GPSaccuracy;
        else if (fieldType == 3)
            titleResourceId = R.string.trackview_timeOfDay;
        else if (fieldType == 41)
            titleResourceId = R.string.trackview_time_trip;
        else if (fieldType == 42)
            titleResourceId = R.string.trackview_speed_display;
        else if (fieldType == 43)
            titleResourceId = R.string.trackview_speed_pace;
        else if (fieldType == 44)
            titleResourceId = R.string.trackview_speed_average;
        else if (fieldType == 45)
            titleResourceId = R.string.trackview_speed_moving_average;
        else if (fieldType == 46)
            titleResourceId = R.string.trackview_altitude_display;
        else if (fieldType == 47)
            titleResourceId = R.string.trackview_altitude_GPSaltitude;
        else if (fieldType == 49)
            titleResourceId = R.string.tripview_shortcut;
        else if (fieldType == 48)
            titleResourceId = R.string.trackview_altitude_mapAltitude;
        else if (fieldType == 49)
            titleResourceId = R.string.tripview_shortcut;
        else if (fieldType == 50)
            titleResourceId = R.string.q_graph_hr;
        else if (fieldType == 52)
            titleResourceId = R.string.R_Q_HEART_RATE_MAX;
        else if (fieldType == 53)
            titleResourceId = R.string.R_Q_HEART_RATE_MIN;
        else if (fieldType == 54)
            titleResourceId = R.string.R_Q_AV_HEART_RATE_HDR;
        else if (fieldType == 55)
            titleResourceId = R.string.q_graph_hr;
        else if (fieldType == 56)
            titleResourceId = R.string.trackview_barometer_display;
        else if (fieldType == 57)
        {
            int string;
            // The flag picks between a shared barometric label and a GPS-calibrated one; type 58
            // below uses the same barometric label but a map-calibrated alternative.
            if(barometric)
                string = R.string.trackview_barometric_elevation_display;
            else
                string = R.string.trackview_barometer_elevation_gps_calibrated;
            titleResourceId = string;
        }
        else if(fieldType == 58)
        {
            int string;
            if(barometric)
                string = R.string.trackview_barometric_elevation_display;
            else
                string = R.string.trackview_barometer_elevation_map_calibrated;
            titleResourceId = string;
        }

        // Several types share a resource: 3 and 40 both give `trackview_timeOfDay`, and 10, 35 and
        // 47 all give the GPS altitude string.
        return titleResourceId;
    }

}
