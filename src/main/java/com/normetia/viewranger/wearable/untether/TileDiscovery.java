/*
 * Turns a route's waypoints into integer tile coordinates at a given step of an ITileProvider.
 * Route tiles come from rasterising the straight lines between consecutive waypoints; that set can
 * then be widened by a distance in metres or a screen-sized block around each tile, or lifted to
 * the next coarser step. Intermediate sets stay unique in a two-level SparseArray keyed by x then
 * y, and lists are deduplicated by their x,y pair, so returned lists have no fixed order.
 */
package com.normetia.viewranger.wearable.untether;

import android.util.SparseArray;

import com.normetia.viewranger.VRCoordinate;
import com.normetia.viewranger.VRDoublePoint;
import com.normetia.viewranger.VRIntegerPoint;
import com.normetia.viewranger.map.ITileProvider;
import com.normetia.viewranger.mapobjects.RouteWaypoint;

import java.util.ArrayList;
import java.util.HashMap;

public class TileDiscovery
{
    private ITileProvider provider;
    private final ArrayList<RouteWaypoint> waypoints;

    public TileDiscovery(ArrayList<RouteWaypoint> waypoints, ITileProvider provider)
    {
        this.waypoints = waypoints;
        this.provider = provider;
    }

    /**
     * With fewer than two waypoints there is no segment and the result is empty; adjacent segments
     * share an endpoint tile, which removeDoubles drops.
     */
    public ArrayList<VRIntegerPoint> findTiles(int step)
    {
        ArrayList<VRIntegerPoint> tiles = new ArrayList<>();
        for (int i = 0; i < waypoints.size() - 1; i++)
        {
            VRIntegerPoint p1 = provider.toTileCoordinates(waypoints.get(i).getCoordinate(), step).asIntegerPoint();
            VRIntegerPoint p2 = provider.toTileCoordinates(waypoints.get(i + 1).getCoordinate(), step).asIntegerPoint();
            line(tiles, p1, p2);
        }
        return removeDoubles(tiles);
    }

    /**
     * The result holds the route tiles themselves plus every tile within inMeters of any of them,
     * one entry per x,y.
     */
    public ArrayList<VRIntegerPoint> findCorridor(ArrayList<VRIntegerPoint> routeTiles, int inMeters, int step)
    {
        SparseArray<SparseArray<VRIntegerPoint>> tileMap = new SparseArray<>();
        for (VRIntegerPoint p : routeTiles)
        {
            addTile(tileMap, p);
        }
        for (VRIntegerPoint p : routeTiles)
        {
            addNearby(tileMap, p, inMeters, step);
        }
        ArrayList<VRIntegerPoint> unRolledList = new ArrayList<>();
        for (int i = 0; i < tileMap.size(); i++)
        {
            int x = tileMap.keyAt(i);
            for (int j = 0; j < tileMap.get(x).size(); j++)
            {
                int y = tileMap.get(x).keyAt(j);
                unRolledList.add(tileMap.get(x).get(y));
            }
        }
        unRolledList = removeDoubles(unRolledList);
        return unRolledList;
    }

    /**
     * Half the screen in tiles is taken on each side. Example: 256 px tiles, 360 by 325 screen
     * gives 0.703 and 0.635, so tile (10,10) rounds to a block from (9,9) to (11,11), nine tiles.
     */
    public ArrayList<VRIntegerPoint> findScreen(ArrayList<VRIntegerPoint> routeTiles, int screenWidth, int screenHeight, int step)
    {
        ArrayList<VRIntegerPoint> tiles = new ArrayList<>();
        for (VRIntegerPoint routeTile : routeTiles)
        {
            float tileSize = provider.getTileSizePx(step);
            float x = (screenWidth / tileSize) / 2;
            float y = (screenHeight / tileSize) / 2;
            VRIntegerPoint pStart = new VRIntegerPoint(Math.round(routeTile.x - x), Math.round(routeTile.y - y));
            VRIntegerPoint pEnd = new VRIntegerPoint(Math.round(routeTile.x + x), Math.round(routeTile.y + y));
            for (int i = pStart.x; i <= pEnd.x; i++)
            {
                for (int j = pStart.y; j <= pEnd.y; j++)
                {
                    tiles.add(new VRIntegerPoint(i, j));
                }
            }
        }
        return removeDoubles(tiles);
    }

    /**
     * Radius in tiles is inMeters over the tile length at the tile's latitude; 800 m over 400 m
     * tiles gives 2, so the 360 one-degree samples touch columns x-2 to x+2, and each column is
     * then filled between its lowest and highest sampled y to make a solid disc.
     */
    private void addNearby(SparseArray<SparseArray<VRIntegerPoint>> tileMap, VRIntegerPoint vrIntegerPoint, int inMeters, int step)
    {
        //loop through a circle and set tiles to rows, then fill in every tile in each row between the largest and smallest y for that x
        //when done, add this through addTile(), to keep everything unique
        SparseArray<SparseArray<VRIntegerPoint>> newTiles = new SparseArray<>();

        VRCoordinate middle = provider.coordinateFromTileCoordinate(vrIntegerPoint.x, vrIntegerPoint.y, step);
        double tileLengthInMeters = provider.getTileSizeMeters(middle.getLatitude(), step);
        //loop through the circle around the tile, one degree at a time
        for (int direction = 0; direction < 360; direction++)
        {
            double x = vrIntegerPoint.x + Math.sin(direction * (Math.PI / 180)) * (inMeters / tileLengthInMeters);
            double y = vrIntegerPoint.y + Math.cos(direction * (Math.PI / 180)) * (inMeters / tileLengthInMeters);
            addTile(newTiles, new VRIntegerPoint((int) Math.round(x), (int) Math.round(y)));
        }

        for (int i = 0; i < newTiles.size(); i++)
        {
            //for X, get smalest & largest Y
            int x = newTiles.keyAt(i);
            int smallestY = Integer.MAX_VALUE;
            int largestY = 0;
            for (int j = 0; j < newTiles.get(x).size(); j++)
            {
                int currentY = newTiles.get(x).keyAt(j);
                smallestY = Math.min(smallestY, currentY);
                largestY = Math.max(largestY, currentY);
            }

            //loop from smallest value to largest value and place in array
            for (int currentY = smallestY; currentY < largestY; currentY++)
            {
                // Only new y keys under an existing x are added, so the outer size and indices of
                // newTiles stay stable while this loop runs.
                addTile(newTiles, new VRIntegerPoint(x, currentY));
            }
        }

        //add all new tiles to tileMap
        for (int i = 0; i < newTiles.size(); i++)
        {
            int x = newTiles.keyAt(i);
            for (int j = 0; j < newTiles.get(x).size(); j++)
            {
                int y = newTiles.get(x).keyAt(j);
                addTile(tileMap, newTiles.get(x).get(y));
            }
        }
    }

    /**
     * A repeated x,y replaces the stored point, so each cell is held once; SparseArray.append with
     * a key not above the last falls back to an ordered insert.
     */
    private void addTile(SparseArray<SparseArray<VRIntegerPoint>> tileLookup, VRIntegerPoint vrIntegerPoint)
    {
        //add all tiles to a lookup with X as map and Y as index
        if (tileLookup.indexOfKey(vrIntegerPoint.x) < 0)
            tileLookup.append(vrIntegerPoint.x, new SparseArray<VRIntegerPoint>());
        tileLookup.get(vrIntegerPoint.x).put(vrIntegerPoint.y, vrIntegerPoint);
    }

    /**
     * Bresenham-style rasterisation stepping along the longer axis, both ends included. Example
     * (0,0) to (4,1): dx 4, dy 1, error grows by 2 per x step and passes 4 at x 3, giving
     * (0,0),(1,0),(2,0),(3,1),(4,1).
     */
    private ArrayList<VRIntegerPoint> line(ArrayList<VRIntegerPoint> tiles, VRIntegerPoint p1, VRIntegerPoint p2)
    {
        int x1 = (int) Math.floor(p1.x);
        int x2 = (int) Math.floor(p2.x);
        int y1 = (int) Math.floor(p1.y);
        int y2 = (int) Math.floor(p2.y);
        int dx, dy, xe, ye, x, y, dx2, dy2, xDirection, yDirection;
        int error;

        dx = Math.abs(x2 - x1);
        dy = Math.abs(y2 - y1);

        xDirection = x1 < x2 ? 1 : -1;
        yDirection = y1 < y2 ? 1 : -1;

        // mostly horizontal: step along x
        if (dx >= dy)
        {
            xe = dx;
            dx2 = 2 * dx;
            dy2 = 2 * dy;
            x = x1;
            y = y1;
            error = 0;

            while (true)
            {
                tiles.add(new VRIntegerPoint(x, y));
                if (x == x2)
                    break;
                x += xDirection;
                error += dy2;

                if (error > xe)
                {
                    y += yDirection;
                    error -= dx2;
                }
            }
        }

        // mostly vertical: step along y
        else
        {
            ye = dy;
            dx2 = 2 * dx;
            dy2 = 2 * dy;
            x = x1;
            y = y1;
            error = 0;

            while (true)
            {
                tiles.add(new VRIntegerPoint(x, y));
                if (y == y2)
                    break;
                y += yDirection;
                error += dx2;

                if (error > ye)
                {
                    x += xDirection;
                    error -= dy2;
                }
            }
        }
        return tiles;
    }

    /**
     * Finds the tiles of the next upper step that cover the given tiles
     */
    public ArrayList<VRIntegerPoint> findCovering(ArrayList<VRIntegerPoint> routePoints, int step)
    {
        SparseArray<SparseArray<VRIntegerPoint>> upperTiles = new SparseArray<>();
        int upperStep = provider.getUpperStep(step);

        for (VRIntegerPoint routePoint : routePoints)
        {
            VRDoublePoint point = routePoint.asDoublePoint();
            // Mapping the tile centre instead of its corner keeps the point inside the tile, away
            // from a border shared with a neighbouring coarser tile.
            point.offset(0.5, 0.5);
            VRCoordinate coord = provider.coordinateFromTileCoordinate(point.x, point.y, step);
            VRDoublePoint doublePoint = provider.toTileCoordinates(coord, upperStep);
            addTile(upperTiles, doublePoint.asIntegerPoint());
        }

        ArrayList<VRIntegerPoint> unRolledList = new ArrayList<>();
        for (int i = 0; i < upperTiles.size(); i++)
        {
            int x = upperTiles.keyAt(i);
            for (int j = 0; j < upperTiles.get(x).size(); j++)
            {
                int y = upperTiles.get(x).keyAt(j);
                unRolledList.add(upperTiles.get(x).get(y));
            }
        }

        return removeDoubles(unRolledList);
    }

    /**
     * Later duplicates replace earlier ones, and the returned order follows the HashMap, not the
     * input.
     */
    public ArrayList<VRIntegerPoint> removeDoubles(ArrayList<VRIntegerPoint> tileList)
    {
        HashMap<String, VRIntegerPoint> points = new HashMap<>();
        for (VRIntegerPoint p : tileList)
        {
            points.put(p.x + "," + p.y, p);
        }
        return new ArrayList<>(points.values());
    }
}
