package com.normetia.viewranger.ui.settings.items;

import android.content.Context;
import android.util.AttributeSet;

import com.normetia.viewranger.android.tripview.picker.VRTripViewPicker;
import com.normetia.viewranger.android.tripview.picker.VRTripViewPickerItem;
import com.normetia.viewranger.ui.tripfields.fields.VRTripFieldView;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists the trip fields available to the map bottom sheet, flattened group by group. Each group
 * title is added as its own entry with value "-5", which the dialog treats as a header that cannot
 * be selected.
 */
public class TrackStatsConfigListPreference extends UserSettingsListPreference {

    private OnStatsTypeSelected listener;
    List<VRTripViewPicker.VRTypesGroup> statsGroups = new ArrayList<>();

    public TrackStatsConfigListPreference(Context context, AttributeSet attrs) {
        super(context, attrs);

        final ArrayList<String> listItems = new ArrayList<>();
        final ArrayList<String> values = new ArrayList<>();

        statsGroups = VRTripViewPicker.getTripViewTextFields(context, VRTripFieldView.ContainerType.MapBottomSheet);

        // Title and value are added in pairs, so entries and entry values stay index-aligned.
        for (int i = 0; i < statsGroups.size(); i++) {
            List<VRTripViewPickerItem> statsGroupChildren = statsGroups.get(i).asPickerItemList();
            for (int j = 0; j < statsGroupChildren.size(); j++) {
                if (statsGroupChildren.get(j).isTitle()){
                    listItems.add(statsGroupChildren.get(j).getText());
                    values.add(String.valueOf(-5));
                }
                else {
                    listItems.add(statsGroupChildren.get(j).getText());
                    values.add(String.valueOf(statsGroupChildren.get(j).getTypeId()));
                }
            }
        }


        setEntries(listItems.toArray(new String[listItems.size()]));
        setEntryValues(values.toArray(new String[values.size()]));
    }

    /**
     * The summary is the field's title string. The value and summary are updated only if the
     * listener returns true. setStatsTypeListener must have been called first.
     */
    public void onStatsSelected(int statsTypeId) {
        String title = getContext().getString(VRTripViewPicker.titleResourceForFieldType(statsTypeId, true));
        if (listener.selected(title, statsTypeId)) {
            if (statsGroups != null) {
                setValue(String.valueOf(statsTypeId));
                setSummary(title);
            }
        }

    }

    public void setStatsTypeListener(OnStatsTypeSelected listener) {
        this.listener = listener;
    }

    public interface OnStatsTypeSelected {

        /**
         * Called when statstype is selected.
         *
         * @param title  String full title of the preference
         * @param typeId vrtripfieldcontainer statsType id
         * @return true if value may be persisted. That is, if it is not 'weird', e.g. it's not empty
         * (and you still want to save, e.g. if in progress). If false then listener must manually
         * update values
         */
        boolean selected(String title, int  typeId);
    }


}
