package com.normetia.viewranger.map;

import android.content.Context;

import com.normetia.viewranger.VRIntegerPoint;
import com.normetia.util.VRRectangle;
import com.normetia.viewranger.android.VRApplication;
import com.normetia.viewranger.content.VRMapSearchController;
import com.normetia.viewranger.content.VRMapSearchItem;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

/**
 * This is a record for a particular area and online map that we wish to download
 * for use offline.
 */
public class VROnlineMapSelection
{
    private int mLayerId = 0;
    private String mName = null;
    private boolean mIsDownloadedFlag = false;
    private String mPreCachePresetName = null;
    private boolean mCheckedForPrecacheMatch = false;

    /**
     * Minimum map zoom for this selection.
     */
    private int m_minZoomLayer;

    /**
     * Maximum map zoom for this selection.
     */
    private int m_maxZoomLayer;

    /**
     * One or more grid rectangles selected
     */
    private Vector<VRRectangle> m_regionRectList;

    /**
     * Union of all rectangles in the list. containsPoint uses it as a quick reject before checking
     * each rectangle.
     */
    private VRRectangle m_regionBounds;

    /**
     * Constructor
     * @param layerId Id of the online map layer this selection belongs to
     */
    public VROnlineMapSelection(int layerId)
    {
        mLayerId = layerId;
        m_minZoomLayer = 0;
        m_maxZoomLayer = 0;
        m_regionRectList = new Vector<VRRectangle>();
        m_regionBounds = new VRRectangle();
    }

    public void setName(String name)
    {
        mName = name;
    }

    public String getName()
    {
        return mName;
    }

    public int getMinZoom()
    {
        return m_minZoomLayer;
    }

    public int getMaxZoom()
    {
        return m_maxZoomLayer;
    }

    public int getOnlineMapLayerId()
    {
        return mLayerId;
    }

    public String getPreCachePresetName()
    {
        // Takes the preset whose minimum and maximum zoom both equal this selection's zoom range;
        // if several match, the last one wins. The search repeats on every call until a name is
        // found.
        if(!mCheckedForPrecacheMatch && mPreCachePresetName == null)
        {
            // Look for a preset matching this selection's zoom range
            Vector<VRMapSearchItem.OnlineLayerPreCacheSetting> preCacheList =
                        VRMapSearchController.getPreCacheLayersForOnlineMap(mLayerId);
            if(preCacheList != null)
            {
                for(int i=0; i<preCacheList.size(); i++)
                {
                    VRMapSearchItem.OnlineLayerPreCacheSetting preCache = preCacheList.elementAt(i);
                    if(preCache != null &&
                            preCache.maximumZoom == m_maxZoomLayer
                            && preCache.minimumZoom == m_minZoomLayer)
                    {
                        mPreCachePresetName = preCache.name;
                    }
                }

            }
        }
        return mPreCachePresetName;
    }

    public VRRectangle getRegionBounds()
    {
        return m_regionBounds;
    }

    /**
     * Allows overriding of the default loading of regions, through existing rectangles
     * @param rectList
     */
    public void setRegionRectList(Vector<VRRectangle> rectList)
    {
        // The list is stored as given, and the bounds are not recomputed from it, so callers
        // should set both together.
        m_regionRectList = rectList;
    }

    public void setRegionBounds(VRRectangle bounds)
    {
        m_regionBounds = bounds;
    }

    /**
     * Allows the overriding of the zoom layer selections
     * @param minZoomLayer
     * @param maxZoomLayer
     */
    public void setSelectionZoomLayers(int minZoomLayer, int maxZoomLayer)
    {
        m_minZoomLayer = minZoomLayer;
        m_maxZoomLayer = maxZoomLayer;
    }

    /**
     * Add an additional rectangle to the region selection
     * @param regionRect
     */
    public void addSelectionRect(VRRectangle regionRect)
    {
        // Null or empty rectangles are ignored.
        if ((regionRect == null) || (regionRect.isRectEmpty()))
        {
            return;
        }

        if (m_regionRectList == null)
        {
            m_regionRectList = new Vector<VRRectangle>();
        }
        m_regionRectList.add(regionRect);

        if (m_regionBounds == null)
        {
            m_regionBounds = new VRRectangle();
        }

        // Zero bounds mean no rectangle has been added yet, so the first rectangle becomes the
        // bounds. Later ones widen it through two opposite corners.
        if (m_regionBounds.isRectZero())
        {
            m_regionBounds.setRect(regionRect);
        }
        else
        {
            m_regionBounds.expandToContain(regionRect.left, regionRect.top);
            m_regionBounds.expandToContain(regionRect.right, regionRect.bottom);
        }
    }

    public int getSelectionGridRectangleCount()
    {
        return (m_regionRectList == null) ? 0 : m_regionRectList.size();
    }

    /**
     * 
     * @return True if the map selection's tiles have all been downloaded
     *          and installed for offline use.
     */
    public boolean isDownloaded()
    {
        return mIsDownloadedFlag;
    }

    public void setIsDownloaded(boolean isDownloaded)
    {
        mIsDownloadedFlag = isDownloaded;
    }

    public Vector<VRRectangle> getSelectionGridRectangles()
    {
        return m_regionRectList;
    }

    /**
     *
     * @param ptX
     * @param ptY
     * @return True if the online map selection contains the point.
     */
    public boolean containsPoint(int ptX, int ptY)
    {
        // With no bounds or no list, no point is inside.
        if ((m_regionBounds == null) || (m_regionRectList == null))
        {
            return false;
        }

        // Bounds check first
        if (!m_regionBounds.isPointInRect(ptX, ptY))
        {
            return false;
        }

        // Then check the rectangle list
        final int count = m_regionRectList.size();
        for (int i=0; i<count; i++)
        {
            if (m_regionRectList.elementAt(i).isPointInRect(ptX, ptY))
            {
                return true;
            }
        }

        return false;
    }

    /**
     *
     * @param zoomLevel The zoom level to count tiles at
     * @param numRectangles Unique rectangles or a double value if accounting for duplicates
     * @return Returns the total number of tiles at a given zoom level for this particular download
     */
    private double getTilesAtZoom(int zoomLevel, double numRectangles)
    {
        // Returns 0 outside the zoom range. For example, minimum zoom 10 and zoom 12 give 16 tiles
        // per rectangle, so 3 rectangles give 48.
        double totalTilesAtZ = 0;
        if(zoomLevel < getMinZoom() || zoomLevel > getMaxZoom())
        {
            return totalTilesAtZ;
        }

        // Each zoom level above the minimum quadruples the tiles per rectangle
        int minZoomLevel = getMinZoom();
        totalTilesAtZ  = (int)Math.pow(4, (zoomLevel - minZoomLevel));
        totalTilesAtZ = totalTilesAtZ * numRectangles;

        return(totalTilesAtZ);
    }

    /**
     * Returns the number of tiles at the maximum zoom needed for one rectangle
     * of the minimum zoom
     */
    public int getTilesAtMaxZoomLeverForOneRectangle()
    {
        // For example, minimum zoom 8 and maximum zoom 11 give 4^3 = 64 tiles.
        int totalTilesAtMaxZoom  = (int)Math.pow( 4, (getMaxZoom() - getMinZoom()) );
        return totalTilesAtMaxZoom;
    }
    
    /**
     * Gets the Tile count needed at a give zoom level for the online content.
     * Rectangles whose centre also lies in another selection of the same layer
     * are counted as a share divided between those selections.
     * @param zoomLevel To check for download down to
     * @param downloadedMaps - The list of other map selections.
     * @return
     */
    public double getAdjustedTileCountAtZoomLevel(int zoomLevel, ArrayList<VROnlineMapSelection> downloadedMaps)
    {
        // A null list is treated as having no other selections.
        if(downloadedMaps == null)
        {
            downloadedMaps = new ArrayList<VROnlineMapSelection>(1);
        }

        // We could have unique rectangles and duplicate rectangles
        VROnlineMapSelectionManager.VRUniqueDuplicateCount rectangles = new VROnlineMapSelectionManager.VRUniqueDuplicateCount();
        Vector<VRRectangle> l = this.getSelectionGridRectangles();
        List<VRRectangle> rectList = new ArrayList<VRRectangle>(l == null ? 0:l.size());
        if(l != null)
        {
            rectList.addAll(l);
        }

        // Check each selected rectangle for duplicates in the other maps
        VRIntegerPoint intpoint = new VRIntegerPoint();
        for(VRRectangle rect: rectList)
        {
            // Find any matches
            int timesDuplicated = 0;
            for(VROnlineMapSelection one : downloadedMaps)
            {
                // if same map type and rectangle content contains intpoint
                if(one != this && one.getOnlineMapLayerId() == this.getOnlineMapLayerId())
                {
                    intpoint = rect.getCenterPoint();
                    if(one.containsPoint(intpoint.x, intpoint.y))
                    {
                        timesDuplicated++;
                    }
                }
            }
            if(timesDuplicated == 0)
            {
                rectangles.unique++;
            }
            else
            {
                // A rectangle whose centre lies in k other selections adds 1/k. For example, two
                // others add 0.5.
                rectangles.duplicates += (double)1/ (double)timesDuplicated;
            }
        }

        // Now calculate the result
        double adjustedTotal = 0;
        adjustedTotal += getTilesAtZoom(zoomLevel, rectangles.unique);
        adjustedTotal += getTilesAtZoom(zoomLevel, rectangles.duplicates);

        return(adjustedTotal);
    }

    /**
     * Expired means the matching online map now allows no pre-cache tiles. An unknown layer or a
     * missing map list gives false.
     */
    public boolean isLicenceExpired(Context con)
    {
        VROnlineMapSelectionManager mgr = VROnlineMapSelectionManager.getInstance();
        Vector<VRMapSearchItem> onlineMaps = VRMapSearchController.getAvailableOnlineMaps();
        if(mgr == null || this == null || onlineMaps == null)
        {
            return(false);
        }
        int mapLayerId = this.getOnlineMapLayerId();
        for(int i=0; onlineMaps != null && i<onlineMaps.size(); i++)
        {
            VRMapSearchItem item = onlineMaps.elementAt(i);
            if (item.getIntId() == mapLayerId)
            {
                if(onlineMaps.elementAt(i).getMaximumPreCacheTiles() > 0)
                {
                    return(false); // we are good
                }
                return(true); // no pre-cache tiles allowed, so the licence has expired
            }
        }

        return(false);
    }

    /**
     * Returns the upgrade store page only when the matching map allows no pre-cache tiles;
     * otherwise returns null.
     */
    public String getUrlOnStore(Context con)
    {
        VROnlineMapSelectionManager mgr = VROnlineMapSelectionManager.getInstance();
        Vector<VRMapSearchItem> onlineMaps = VRMapSearchController.getAvailableOnlineMaps();
        if(mgr == null || this == null || onlineMaps == null)
        {
            return(null);
        }
        int mapLayerId = this.getOnlineMapLayerId();
        for(int i=0; onlineMaps != null && i<onlineMaps.size(); i++)
        {
            VRMapSearchItem item = onlineMaps.elementAt(i);
            if (item.getIntId() == mapLayerId)
            {
                if(onlineMaps.elementAt(i).getMaximumPreCacheTiles() > 0)
                {
                    return(null); // we are good
                }
                else
                {
                    return(onlineMaps.elementAt(i).getTotalTilesAtMaxZoomUpgradeStorePage()); // licence expired, so point to the upgrade page
                }
            }
        }
        return(null);
    }
}
