/*
 * Asks to remove a downloaded tile collection from the device, showing the tile count and the
 * total size on disk, then deletes the matching tile parts. The MapInfo passed in is cast to the
 * premium map tile info type, whose local file names drive both the size and the deletion. Each
 * file name is looked up with a blocking call in the map controller, so those lookups run on the
 * calling thread both while the dialog is built and when deletion is confirmed.
 */
package com.normetia.viewranger.ui.dialog;

import android.app.Activity;
import android.text.format.Formatter;

import com.afollestad.materialdialogs.MaterialDialog;
import com.normetia.viewranger.android.R;
import com.normetia.viewranger.android.VRApplication;
import com.normetia.viewranger.map.VRMapPart;
import com.normetia.viewranger.map_new.mapinfo.MapInfo;
import com.normetia.viewranger.network.api.models.maps.PremiumMapApiModel;

import java.util.ArrayList;
import java.util.List;

public class DeleteTileDialog {
    public static void show(final Activity activity,final MapInfo map ,final Runnable runOnDeletion ){


        PremiumMapApiModel.MapTilesInfo mapTilesInfo = (PremiumMapApiModel.MapTilesInfo) map;
        int numTiles = mapTilesInfo.size();

        // Chooses singular or plural text by tile count, and the next line replaces %d with the
        // count, so 5 tiles puts "5" into the plural text.
        String message = (numTiles == 1 ?
                activity.getString( R.string.my_maps_remove_one_tile_in_tilecollection_from_device_alert_text ) :
                activity.getString( R.string.my_maps_remove_all_tiles_in_tilecollection_from_device_alert_text ));
        message = message.replace( "%d", numTiles + "" );

        // Total bytes of the parts that were found, turned into a readable size string on the next
        // line.
        long filesize = getFileSize(map);
        String filesizeStr = Formatter.formatFileSize(activity.getApplicationContext(), filesize );
        String deleteContent = activity.getString(R.string.my_map_details_tile_delete_dialog_content);
        String tilesSizeString = activity.getString(R.string.my_map_details_tile_delete_dialog_content_tiles_size);
        // The %@ placeholder is replaced literally with the formatted size, and the size line is
        // appended below the delete message.
        tilesSizeString = tilesSizeString.replace("%@", filesizeStr);
        deleteContent = deleteContent + "\n" + tilesSizeString;

        MaterialDialog.Builder b = new MaterialDialog.Builder( activity );
        b.title(message);
        b.content(deleteContent);
        b.positiveText( R.string.my_maps_remove_this_map_from_device_remove_button_text );
        b.negativeText( R.string.dialog_button_cancel);

        b.callback( new MaterialDialog.ButtonCallback() {
            @Override
            public void onPositive(MaterialDialog dialog) {
                super.onPositive(dialog);

                PremiumMapApiModel.MapTilesInfo mapTilesInfo = (PremiumMapApiModel.MapTilesInfo) map;

                List<String> localFilenames = mapTilesInfo.getLocalFilenames();

                // With no local file names nothing is deleted and the follow-up is skipped.
                if(localFilenames == null)
                    return;

                for (String filename : localFilenames) {
                    VRMapPart mapPart = VRApplication.getApp().getMapController().getMapByFilenameBlocking(filename);
                    // A part is deleted only if it exists, is a tile, has the collection scale
                    // divided by 1000 as its scale, and has the same country. For example, a
                    // collection scale of 25000 matches parts of scale 25.
                    if(mapPart != null && mapPart.isMapTile()
                            && mapPart.getScale() == mapTilesInfo.scale/1000
                            && mapPart.getCountry() == mapTilesInfo.countryId)
                        VRApplication.getApp().getMapController().deleteMap(mapPart);
                }

                // Runs after the loop, even when no part matched.
                if( runOnDeletion != null)
                    runOnDeletion.run();
            }
        });

        b.show();
    }

    /**
     * Adds up the file size of the part found for each local file name, skipping names that have
     * no part. A null list gives 0.
     */
    private static long getFileSize(MapInfo map)
    {
        ArrayList<String> errorStrings = new ArrayList<>();

        PremiumMapApiModel.MapTilesInfo mapTilesInfo = (PremiumMapApiModel.MapTilesInfo) map;
        List<String> localFilenames = mapTilesInfo.getLocalFilenames();

        long filesize = 0;
        if (localFilenames == null)
            return filesize;
        for (String filename : localFilenames) {
            //check if map exists
            VRMapPart mapPart = VRApplication.getApp().getMapController().getMapByFilenameBlocking(filename);
            if(mapPart == null)
                continue;

            filesize += mapPart.getFileSize();
        }
        return filesize;
    }
}
