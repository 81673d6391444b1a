package com.normetia.viewranger.content;

import com.normetia.viewranger.VRMapDocument;
import com.normetia.viewranger.map.VRMapController;
import com.normetia.viewranger.map.VRMapPart;

import java.util.List;

public class VRMapPromptUtils
{
    /**
     * True only for a logged-in user who has not opted out, when no map has a positive registry id and at
     * most two are licensed. Loads maps at the saved scale first if none are loaded.
     */
    public static boolean shouldInitPrompt( VRMapController mapController )
    {
        boolean should_init = false;
        if( mapController != null && VRMapDocument.getDocument().getUserLoggedIn() && !VRMapDocument.getDocument().getMapPromptDontShowAgain() )
        {
            if(!mapController.hasLoadedMaps()){
                mapController.loadMapsBlocking(VRMapDocument.getDocument().getSavedChosenMapScale());
            }
            // List of all maps
            final List<VRMapPart> l = mapController.getPremiumMapList();
            // If we have other significant maps do not show
            boolean only_trivial_maps = true;
            int licensed_maps = 0;
            for( VRMapPart one : l )
            {
                // Any map with a positive registry id stops the scan and suppresses the prompt.
                if( one.getRegistryId() == null || one.getRegistryId() <= 0 )
                {
                    if( one.isLicensed() )
                    {
                        licensed_maps++;
                    }
                    continue;
                }
                else
                {
                    only_trivial_maps = false;
                    break;
                }
            }

            // Show prompt if at most two maps are licensed
            if( only_trivial_maps && licensed_maps <= 2 )
            {
                should_init = true;
            }
        }
        return should_init;
    }

    /**
     * Returns the filename of the first overview map for the country code. Returns null if none is
     * found or the controller is null. May load maps as a side effect.
     */
    public static String getFilePathForPreviewMap( VRMapController mapController, short country_code )
    {
        String filePath = null;
        if( mapController != null )
        {
            if(!mapController.hasLoadedMaps()){
                mapController.loadMapsBlocking(VRMapDocument.getDocument().getSavedChosenMapScale());
            }


            // List of all maps
            final List<VRMapPart> l = mapController.getPremiumMapList();

            // Find overview map for required country
            for( VRMapPart one : l )
            {
                if( one.getCountry() == country_code &&
                    one.isOverviewMap() )
                {
                    filePath = one.getFilename();
                    break;
                }
            }
        }
        return filePath;
    }
}
