/*
 * Keeps a lazily built list of every old ".vrh" height file whose header parses. For a requested
 * lat/long box, it picks the file covering most of the box and asks OldHeightMapLoader to build a
 * tile. getList fills the cache on first use, and resetData clears it so the next request rescans
 * the folders. One shared instance is created on the first call to getHeightMapController.
 */
package com.normetia.viewranger.heightmap.oldheightmap;

import com.normetia.viewranger.VRDoublePoint;
import com.normetia.viewranger.VRRectangle;
import com.normetia.viewranger.coord.VRCoordConvertor;
import com.normetia.viewranger.heightmap.HeightTile;
import com.normetia.viewranger.storage.VRAppFolder;
import com.normetia.viewranger.storage.VRAppFolderManager;

import java.io.File;
import java.util.Vector;

public class OldHeightMapController {
    private static OldHeightMapController mInstance;
    private Vector<OldHeightMap> my_list = null;
    private OldHeightMapLoader mOldHeightMapLader = new OldHeightMapLoader(this);

    public static OldHeightMapController getHeightMapController() {
        if (mInstance == null) {
            mInstance = new OldHeightMapController();
        }
        return mInstance;
    }
    private OldHeightMapController() { }

    public void resetData() {
        my_list = null;
    }

    Vector<OldHeightMap>   getList()
    {
        if( my_list == null )
            readHeightFileHeaders();
        return my_list;
    }

    /**
     * Scans for ".vrh" files outside the premium map subpaths and adds each one whose header
     * reads. The list is stored in my_list before it is filled, and the count of added files is
     * returned.
     */
    private int				 readHeightFileHeaders( )
    {
        Vector<OldHeightMap> local_list = my_list;

        if( local_list == null )
        {
            local_list = new Vector<OldHeightMap>();
            my_list = local_list;
        }
        int count = 0;

        VRAppFolderManager fileManager = VRAppFolderManager.getInstance( );

        final File[] ar = fileManager.findAllFilesOfType(".vrh",
                VRAppFolder.subpathsToExcludeForPremiumMapFiles());

        for( int xx = 0; xx < ar.length; ++xx )
        {
            OldHeightMap map = new OldHeightMap( );

            if( map.readHeader( ar[xx].getAbsolutePath() ) )
            {
                local_list.add( map );
                count ++;
            }
        }

        return count;
    }

    protected HeightTile		 loadArea( double startLat, double startLng,
                                                        com.normetia.viewranger.VRDoublePoint min_corner,
                                                        com.normetia.viewranger.VRDoublePoint max_corner)
    {
        getList();
        // An empty list means there are no height files, so there is nothing to load.
        if (my_list != null && my_list.size() == 0) {
            return null; //no files = no data
        }

        if( my_list == null )
            readHeightFileHeaders( );

        int start_x = 0, end_x = 0;
        int start_y = 0, end_y = 0;

        int step = 0;
        // -32768 stays in place as long as no file has been chosen.
        short country = -32768;
        VRRectangle bestRect = null;

        // intersection between the requested area and a height file's area
        VRRectangle intersection = new VRRectangle();

        // area covered by a height file
        VRRectangle rect = new VRRectangle();

        if (my_list != null) {
            double maxIntersection = 0.0;

            for ( int xx = 0; xx < my_list.size(); ++xx)
            {
                OldHeightMap map = my_list.elementAt( xx );

                VRRectangle vect = new VRRectangle();

                // The corners are converted to eastings and northings in each file's own country
                // grid, so the box is recomputed for every file before it is compared with that
                // file's header bounds.
                VRDoublePoint tl = VRCoordConvertor.getConvertor().convertLatLongToEN(min_corner.x, min_corner.y, VRCoordConvertor.getConvertor().getCoordSystem(map.my_country));
                VRDoublePoint br = VRCoordConvertor.getConvertor().convertLatLongToEN(max_corner.x, max_corner.y, VRCoordConvertor.getConvertor().getCoordSystem(map.my_country));

                // Taking the floor of the minimum and the ceiling of the maximum gives an integer
                // box that fully contains both converted corners.
                vect.left = (int)Math.floor( Math.min(tl.x, br.x) );
                vect.right = (int)Math.ceil( Math.max(tl.x, br.x) );
                vect.top = (int)Math.floor( Math.min(tl.y, br.y) );
                vect.bottom = (int)Math.ceil( Math.max(tl.y, br.y) );

                rect.setRect( map.my_start_x, map.my_end_y, map.my_end_x, map.my_start_y );

                if( intersection.setToIntersectRect( rect, vect ) )
                {
                    double cur_rect_area = intersection.getArea();
                    // The first intersecting file wins, and a later file replaces it only with a
                    // larger overlap. On equal overlap, the file with the smaller step, which is
                    // the finer grid, wins.
                    if( (step == 0) || cur_rect_area > maxIntersection ||
                            ( (cur_rect_area == maxIntersection) && (map.my_step < step) ))
                    {
                        step = map.my_step;
                        maxIntersection = cur_rect_area;
                        bestRect = vect;
                        country = map.my_country;
                    }
                }
            }
        }

        if( bestRect != null && step != 0 && country != -32768)
        {
            // Snaps the box outward to the step grid with one step of margin: left 1234 and right
            // 1789 with step 50 become 1150 and 1800.
            bestRect.left = (bestRect.left / step - 1) * step;
            bestRect.top  = (bestRect.top / step - 1) * step;
            bestRect.right= (bestRect.right / step + 1) * step;
            bestRect.bottom=(bestRect.bottom / step + 1) * step;

            start_x = bestRect.left;
            end_x = bestRect.right;
            start_y = bestRect.top;
            end_y = bestRect.bottom;

            // The loader gets the snapped origin, its width and height, the step, the chosen
            // file's country and the start lat/long.
            return mOldHeightMapLader.load(start_x, start_y, end_x - start_x, end_y - start_y, step, country, startLat, startLng);
        }
        else
        {
            return null;
        }
    }
}
