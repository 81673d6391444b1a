/*
 * Picks the list-item view holder that draws a given model class, so a CollectionAdapter can build
 * rows for a mixed list of online maps, saved maps, group titles, premium map folders, files and
 * subscriptions. Each call builds a new holder from the given context and parent, and the factory
 * keeps no state of its own.
 */
package com.normetia.viewranger.ui.maps.maptree;

import android.content.Context;
import android.view.ViewGroup;

import com.normetia.viewranger.android.R;
import com.normetia.viewranger.map_new.mapinfo.OnlineMapInfo;
import com.normetia.viewranger.map_new.mapinfo.SavedOnlineMapInfo;
import com.normetia.viewranger.models.TitleModel;
import com.normetia.viewranger.network.api.models.maps.PremiumMapApiModel;
import com.normetia.viewranger.network.api.models.maps.SavedOnlineMapApiModel;
import com.normetia.viewranger.ui.maps.data.PremiumMapsCollection;
import com.normetia.viewranger.ui.maps.data.SavedOnlineMapsCollection.DelayedSavedOnlineMap;
import com.normetia.viewranger.ui.maps.data.SubscriptionOnlineMapsCollection;
import com.normetia.viewranger.ui.maps.views.listitems.AbstractModelView;
import com.normetia.viewranger.ui.maps.views.listitems.AvailablePremiumMapListItemView;
import com.normetia.viewranger.ui.maps.views.listitems.AvailablePremiumMapZipEntryListItemView;
import com.normetia.viewranger.ui.maps.views.listitems.CombinedSubscriptionListItemView;
import com.normetia.viewranger.ui.maps.views.listitems.MapFolderView;
import com.normetia.viewranger.ui.maps.views.listitems.MapTilesListItemView;
import com.normetia.viewranger.ui.maps.views.listitems.OnlineMapListItemView;
import com.normetia.viewranger.ui.maps.views.listitems.SavedOnlineMapItemView;
import com.normetia.viewranger.ui.maps.views.listitems.SubscriptionGroupTitleView;
import com.normetia.viewranger.ui.maps.views.listitems.TitleView;
import com.normetia.viewranger.utils.CollectionAdapter;

public class MapsDefaultViewFactory implements CollectionAdapter.ViewFactory {

    @Override
    public AbstractModelView getModelView(Class modeClass, Context context, ViewGroup parentView) {
        AbstractModelView modelView = null;
        if (modeClass == OnlineMapInfo.class) {
            modelView = new OnlineMapListItemView(context, parentView);
        } else if (modeClass == SavedOnlineMapInfo.class) {
            modelView = new SavedOnlineMapItemView(context, parentView);
        } else if (modeClass == SavedOnlineMapApiModel.class) {
            modelView = new SavedOnlineMapItemView(context, parentView);
        } else if (modeClass == DelayedSavedOnlineMap.class) {
            modelView = new SavedOnlineMapItemView(context, parentView);
        } else if (modeClass == TitleModel.class) {
            // Group titles reuse the generic TitleView with the maps group-title layout rather
            // than a view class of their own.
            modelView = new TitleView(context, parentView, R.layout.listitem_maps_group_title, false);
        } else if (modeClass == PremiumMapsCollection.FolderModel.class) {
            modelView = new MapFolderView(context, parentView);
        } else if (modeClass == PremiumMapApiModel.AvailableMapInfo.class) {
            modelView = new AvailablePremiumMapListItemView(context, parentView);
        } else if (modeClass == PremiumMapApiModel.MapZipEntry.class) {
            modelView = new AvailablePremiumMapZipEntryListItemView(context, parentView);
        } else if (modeClass == SubscriptionOnlineMapsCollection.SubscriptionGroupModel.class) {
            modelView = new SubscriptionGroupTitleView(context, parentView);
        } else if (modeClass == PremiumMapApiModel.MapTilesInfo.class) {
            modelView = new MapTilesListItemView(context, parentView);
        } else if (modeClass == SubscriptionOnlineMapsCollection.CombinedSubscriptionModel.class) {
            modelView = new CombinedSubscriptionListItemView(context, parentView);
        }

        // Null when the class matches none of the branches, so the caller has to cope with a
        // missing view for an unknown model type.
        return modelView;
    }
}
