/*
 * Static helpers that move the app to a map or start downloads. They pick the installed part of a
 * multipart map nearest the current map centre, start a premium map download dialog, and open the
 * main screen on a chosen premium map. They also open the tile-download wizard, either on a known
 * map or after first downloading a country's overview map. Each navigation helper builds the same
 * reroute intent: MainActivity on Tab.Map, switched to the map's premium file. It then adds bounds
 * or wizard extras before starting it. Installed maps are looked up through the application's map
 * controller.
 */
package com.normetia.viewranger.ui.maps;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

import com.normetia.viewranger.VRCoordinate;
import com.normetia.viewranger.android.VRApplication;
import com.normetia.viewranger.map.VRMapPart;
import com.normetia.viewranger.map.VRMapView;
import com.normetia.viewranger.network.api.models.maps.PremiumMapApiModel;
import com.normetia.viewranger.network.compatibility.http.HttpDownloadService;
import com.normetia.viewranger.ui.dialog.maps.DownloadPremiumMapDialog;
import com.normetia.viewranger.ui.main.MainActivity;
import com.normetia.viewranger.ui.main.map.MainMap;
import com.normetia.viewranger.ui.main.tabs.map.MapTabFragment;

import java.util.List;

public class MapsUtils {
    /**
     * Returns the local filename of the part whose bounds centre is closest to the map view's
     * centre, e.g. parts at 300 and 120 give the 120 one. Parts without a local filename, or
     * unknown to the map controller, are skipped. With no map view the result is null, and with no
     * centre it is the last part in the list that has a local filename.
     */
    public static String multipartMapNearest(PremiumMapApiModel.AvailableMapInfo info) {
        VRMapView mapView = VRMapView.getVRMapView();
        VRCoordinate centerCoordinate = null;
        double nearestDistance = 0;
        String filename = null;
        if (mapView != null) {
            centerCoordinate = mapView.getCenterCoordinate();
            if (info.multiParts != null && centerCoordinate != null) {
                for (PremiumMapApiModel.AvailableMapInfo child : info.multiParts) {
                    if (child.getLocalFileName() != null) {
                        // The controller lookup blocks, so the caller waits for each part in turn.
                        VRMapPart map = VRApplication.getApp().getMapController().getMapByFilenameBlocking(child.getLocalFileName());
                        if (map == null) {
                            continue;
                        }
                        double distance = centerCoordinate.distanceTo(map.getCoordinateBounds().center());
                        // nearestDistance 0 marks that no part has been chosen yet, so the first
                        // measured part always wins initially.
                        if (nearestDistance == 0
                                || nearestDistance > distance) {
                            nearestDistance = distance;
                            filename = child.getLocalFileName();
                        }
                    }
                }
            } else if (info.multiParts != null && centerCoordinate == null) {
                for (PremiumMapApiModel.AvailableMapInfo child : info.multiParts) {
                    if (child.getLocalFileName() != null) {
                        filename = child.getLocalFileName();
                    }
                }
            }
        }
        return filename;
    }

    /**
     * A null map does nothing; otherwise the main screen opens on the map with auto scaling to
     * bounds turned off and no bounds extra.
     */
    public static void selectMap(VRMapPart map, Context context) {
        if (map == null) {
            return;
        }

        Intent rerouteIntent = MainActivity.createIntent(context);
        MainActivity.IntentBuilder.switchTab(rerouteIntent, MainActivity.Tab.Map);
        MainMap.IntentBuilder.switchToPremium(rerouteIntent, map.getFilename(), false, false);
        MainMap.IntentBuilder.autoScaleToBounds(rerouteIntent, false);

        context.startActivity(rerouteIntent);
    }


    /**
     * A null context returns silently. When the dialog reports that it cannot download, a toast
     * names the map and its country id instead of showing the dialog.
     */
    public static void downloadMap(PremiumMapApiModel.AvailableMapInfo mapInfo, Context context) {
        if(context == null) {
            return;
        }

        DownloadPremiumMapDialog downloadDialog = new DownloadPremiumMapDialog(context, mapInfo);

        if (downloadDialog.canDownload()) {
            downloadDialog.showDetailsAndAllowDownloading();
        } else {
            String vrinfo = "Map is not downloadable: "+ mapInfo.getNameToDisplay()+ " (country id: " + mapInfo.countryId + ")";
            Toast.makeText(context, vrinfo, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Stops silently at any missing step: no info or no local filenames, no nearest filename, or
     * no installed map for it. The coordinate is null when there is no map view and is passed on
     * as is. Otherwise it shows the map's bounds grown to at least 0.2 by 0.2 and opens the tile
     * wizard at the map's own scale.
     */
    public static void loadMoreVRCTiles(PremiumMapApiModel.MapTilesInfo info, Activity activity) {
        if (info == null || !info.hasLocalFilenames()) {
            return;
        }

        VRMapView mapView = VRMapView.getVRMapView();
        VRCoordinate coordinate = mapView != null
                ? mapView.getCenterCoordinate() : null;

        String filename = info.getNearestLocalFilename(coordinate);
        if (filename == null) {
            return;
        }

        VRMapPart map = VRApplication.getApp().getMapController().getMapByFilenameBlocking(filename);
        if (map == null) {
            return;
        }

        Intent rerouteIntent = MainActivity.createIntent(activity);
        MainActivity.IntentBuilder.switchTab(rerouteIntent, MainActivity.Tab.Map);
        MainMap.IntentBuilder.switchToPremium(rerouteIntent, map.getFilename(), false, false);

        MainMap.IntentBuilder.showBounds(rerouteIntent,
                map.getCoordinateBounds().expandToMinSize(0.2, 0.2));
        MapTabFragment.IntentBuilder.showVRCMapTilesWizard(rerouteIntent,
                map.getFilename(), map.getScale());

        activity.startActivity(rerouteIntent);
    }

    /**
     * Uses an installed overview map of the given country, choosing the one with the smallest
     * scale value, e.g. scales 250000 and 50000 pick 50000. Only when none is installed does it
     * download an overview first, with the success message hidden. It then opens the grid from the
     * success callback, and a failed download does nothing further.
     */
    public static void openVrcDownloadGridAndDownloadOverview(final Activity activity, short country, final int tileScale) {
        List<VRMapPart> maps = VRApplication.getApp().getMapController().getPremiumMapList();
        VRMapPart map = null;
        if (maps != null) {
            for (VRMapPart mapPart : maps) {
                if (mapPart.getCountry() == country && mapPart.isOverviewMap()) {
                    if (map == null || map.getScale() > mapPart.getScale()) {
                        map = mapPart;
                    }
                }
            }
        }

        if (map == null) {
            // download overview.
            String contentUrl = HttpDownloadService.getInstance().getDownloadStartRequestUrl(
                    country, -1, null, null, 2, null, true);
            final DownloadPremiumMapDialog dialog = new DownloadPremiumMapDialog(activity, contentUrl, 2);
            dialog.setShowSuccess(false);
            dialog.download();

            dialog.setOnSuccessRunnable(new Runnable() {
                @Override
                public void run() {
                    // The grid opens on the map the dialog just downloaded, with the tile scale
                    // the caller asked for.
                    final VRMapPart map = dialog.getDownloadedMap();
                    openVrcDownloadGrid(activity, map, tileScale);
                }
            });
            dialog.setOnErrorRunnable(new Runnable() {
                @Override
                public void run() {
                }
            });

        } else {
            openVrcDownloadGrid(activity, map, tileScale);
        }
    }

    /**
     * Same reroute as loadMoreVRCTiles, except that the wizard uses the caller's tileScale rather
     * than the map's scale; map must be non-null.
     */
    private static void openVrcDownloadGrid(Activity activity, VRMapPart map, int tileScale) {
        Intent rerouteIntent = MainActivity.createIntent(activity);
        MainActivity.IntentBuilder.switchTab(rerouteIntent, MainActivity.Tab.Map);
        MainMap.IntentBuilder.switchToPremium(rerouteIntent, map.getFilename(), false, false);
        MainMap.IntentBuilder.showBounds(rerouteIntent,
                map.getCoordinateBounds().expandToMinSize(0.2, 0.2));
        MapTabFragment.IntentBuilder.showVRCMapTilesWizard(rerouteIntent,
                map.getFilename(), tileScale);

        activity.startActivity(rerouteIntent);
    }
}
