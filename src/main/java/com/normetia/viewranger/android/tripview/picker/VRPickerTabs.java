/*
 * Builds the picker's tab list for a container type and creates each tab's view lazily. A
 * VRPickerOneTab holds a title, its type groups and a TabViewGetter, and its own getTabView calls
 * that getter once and then returns the same view until clearView. getTabInfos decides which tabs
 * appear: TripView gets dials, text and graphs in that order, MapDisplay gets text followed by a
 * button tab, and any other type gets only text.
 */
package com.normetia.viewranger.android.tripview.picker;

import android.content.Context;
import android.view.View;

import com.normetia.viewranger.android.R;
import com.normetia.viewranger.android.VRBitmapCache;
import com.normetia.viewranger.ui.tripfields.fields.VRTripFieldView;

import java.util.ArrayList;
import java.util.List;

class VRPickerTabs {
    public interface TabViewGetter {
        /**
         * Factory for a tab's page view; the arguments are passed through to the created view.
         */
        View getTabView(Context context, VRTripViewPickerListener listener, VRBitmapCache bitmapCache, Runnable toClose);
    }

    public static class VRPickerOneTab implements TabViewGetter {
        private String mTitle = null;
        private TabViewGetter mTabViewGetter = null;
        /**
         * Null until the first request, and null again after clearView.
         */
        private View mLastView = null;
        /**
         * Starts empty; setItems ignores null, so this list is never set to null here.
         */
        private List<VRTripViewPicker.VRTypesGroup> mItems = new ArrayList<>();

        public String getTitle() {
            return mTitle;
        }

        public void setTitle(String title) {
            mTitle = title;
        }

        public void setTabViewGetter(TabViewGetter giver) {
            mTabViewGetter = giver;
        }

        @Override
        public View getTabView(Context context, VRTripViewPickerListener listener, VRBitmapCache bitmapCache, Runnable toClose) {
            if (mLastView == null) {
                // Builds only on the first call; later calls return the cached view even when
                // given other arguments.
                mLastView = mTabViewGetter.getTabView(context, listener, bitmapCache, toClose);
            }
            return mLastView;
        }

        public void clearView() {
            mLastView = null;
        }

        public void setItems(List<VRTripViewPicker.VRTypesGroup> items) {
            if (items != null) mItems = items;
        }

        public List<VRTripViewPicker.VRTypesGroup> getItems() {
            return mItems;
        }

        /**
         * True when any of this tab's type groups contains the id; an empty list gives false.
         */
        public boolean hasTypeId(int typeId) {
            if (mItems == null) {
                return false;
            }
            for (int i = 0; i < mItems.size(); i++) {
                if (mItems.get(i).hasItemWithId(typeId)) {
                    return true;
                }
            }
            return false;
        }
    }

    public static List<VRPickerOneTab> getTabInfos(Context context, VRTripFieldView.ContainerType containerType) {
        List<VRPickerOneTab> all = new ArrayList<>();
        if (containerType == VRTripFieldView.ContainerType.TripView) {
            final VRPickerOneTab tab = new VRPickerOneTab();
            // Items are loaded now, while the view is built from them only when the pager first
            // asks.
            tab.setItems(VRTripViewPicker.getTripViewDials(context));
            all.add(tab);
            tab.setTitle(context.getString(R.string.trackview_heading_dials));
            tab.setTabViewGetter(new TabViewGetter() {
                @Override
                public View getTabView(Context context, VRTripViewPickerListener listener, VRBitmapCache bitmapCache, Runnable toClose) {
                    VRTripViewPickerTabView view = new VRTripViewPickerTabView(context, listener, bitmapCache, toClose);
                    // Reads tab.getItems() at build time, so a view rebuilt after clearView
                    // reflects items set later through setItems.
                    view.setFields(VRTripViewPicker.getPickerItemsFromTypeGroups(tab.getItems()));
                    return view;
                }
            });
        }


        {
            // Added for every container type; the surrounding block only scopes this local tab.
            final VRPickerOneTab tab = new VRPickerOneTab();
            tab.setItems(VRTripViewPicker.getTripViewTextFields(context, containerType));
            all.add(tab);
            tab.setTitle(context.getString(R.string.trackview_heading_text));
            tab.setTabViewGetter(new TabViewGetter() {
                @Override
                public View getTabView(Context context, VRTripViewPickerListener listener, VRBitmapCache bitmapCache, Runnable toClose) {
                    VRTripViewPickerTabView view = new VRTripViewPickerTabView(context, listener, bitmapCache, toClose);
                    view.setFields(VRTripViewPicker.getPickerItemsFromTypeGroups(tab.getItems()));
                    return view;
                }
            });
        }


        if (containerType == VRTripFieldView.ContainerType.TripView) {
            final VRPickerOneTab tab = new VRPickerOneTab();
            tab.setItems(VRTripViewPicker.getTripViewGraphs(context));
            all.add(tab);
            tab.setTitle(context.getString(R.string.trackview_heading_graphs));
            tab.setTabViewGetter(new TabViewGetter() {
                @Override
                public View getTabView(Context context, VRTripViewPickerListener listener, VRBitmapCache bitmapCache, Runnable toClose) {
                    VRTripViewPickerTabView view = new VRTripViewPickerTabView(context, listener, bitmapCache, toClose);
                    view.setFields(VRTripViewPicker.getPickerItemsFromTypeGroups(tab.getItems()));
                    return view;
                }
            });
        }

        if (containerType == VRTripFieldView.ContainerType.MapDisplay)
            {
            final VRPickerOneTab tab = new VRPickerOneTab();
            tab.setItems(VRTripViewPicker.getTripViewMoreFields(context));
            all.add(tab);
            // Only MapDisplay gets this last tab, titled from the button_button string.
            tab.setTitle(context.getString(R.string.button_button));
            tab.setTabViewGetter(new TabViewGetter() {
                @Override
                public View getTabView(Context context, VRTripViewPickerListener listener, VRBitmapCache bitmapCache, Runnable toClose) {
                    VRTripViewPickerTabView view = new VRTripViewPickerTabView(context, listener, bitmapCache, toClose);
                    view.setFields(VRTripViewPicker.getPickerItemsFromTypeGroups(tab.getItems()));
                    return view;
                }
            });
        }

        // The list order is the page order, because the pager adapter indexes pages by list
        // position.
        return all;
    }

}
