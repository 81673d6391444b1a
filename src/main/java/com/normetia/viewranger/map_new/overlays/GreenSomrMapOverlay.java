/*
 * Shades, in half-transparent green, every tile at one fixed zoom step that is covered by a
 * selection in any saved map belonging to the current online map. drawTo paints the last computed
 * grid, then checks whether that grid or the calculation in flight already covers the visible
 * bounds; if neither does, it cancels the previous calculation and returns an Observable that
 * builds a new grid on a background scheduler. The first calculation after a reset only starts an
 * asynchronous load of the saved maps; when they arrive, the load clears the grid and asks for a
 * redraw, and the next draw calculates again. mGrid, mCalculating and mSomrs are read by drawTo
 * and written from those background callbacks.
 */
package com.normetia.viewranger.map_new.overlays;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.SparseArray;

import com.normetia.viewranger.CancelIndicator;
import com.normetia.viewranger.VRCoordinateRect;
import com.normetia.viewranger.VRDoublePoint;
import com.normetia.viewranger.coord.VRIJCoordinate;
import com.normetia.viewranger.map.ITileProvider;
import com.normetia.viewranger.map.MapDrawInfo;
import com.normetia.viewranger.map.MapDrawer;
import com.normetia.viewranger.map.MapView;
import com.normetia.viewranger.map.overlays.Overlay;
import com.normetia.viewranger.map_new.data.CacheDetailsModel;
import com.normetia.viewranger.map_new.mapinfo.OnlineMapInfo;
import com.normetia.viewranger.map_new.mapinfo.SavedOnlineMapInfo;
import com.normetia.viewranger.map_new.mapinfo.SavedOnlineMaps;
import com.normetia.viewranger.ui.utils.VRSchedulers;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import rx.Observable;
import rx.Subscriber;
import rx.functions.Action1;

public class GreenSomrMapOverlay extends Overlay {
    /**
     * Zoom step whose tiles are shaded: the minimum zoom of the map's best preset pre-cache item,
     * or -1 when there is none, in which case recalculateBlocking never builds a grid.
     */
    int somrMinStep;
    private OnlineMapInfo mMap;
    /**
     * Saved maps for the current online map; null until the load started by reload delivers them,
     * and set back to null by reset.
     */
    private List<SavedOnlineMapInfo> mSomrs;
    /**
     * Set when a load starts, not when it finishes, so each reset leads to only one load.
     */
    private boolean mInitialized;
    private GreenGrid mGrid;
    /**
     * Rect being calculated right now, or null; drawTo checks it so that it does not start a
     * second calculation for a view the running one already covers.
     */
    private VRCoordinateRect mCalculating;
    private CancelIndicator mCalculateCancel;
    private MapDrawer mMapDrawer;

    private static class GreenGrid {
        VRCoordinateRect calculatedRect;
        /**
         * Map-coordinate point of each selected tile, keyed by (i - offsetI) * height + (j -
         * offsetJ), which is unique for every tile inside the grid.
         */
        SparseArray<VRDoublePoint> selectionList;
        int offsetI;
        int offsetJ;
        int width;
        int height;
        /**
         * Easting distance between two neighbouring tile columns; drawTo uses it as both the width
         * and the height of each square.
         */
        float tileWidthMapUnits;
        VRIJCoordinate offset;
    }

    public GreenSomrMapOverlay(MapDrawer mapDrawer, OnlineMapInfo mi) {
        somrMinStep = -1;
        mSomrs = null;
        mInitialized = false;
        mGrid = null;
        mCalculating = null;
        mCalculateCancel = null;
        setMap(mi);
        mMapDrawer = mapDrawer;
    }

    public void setMapDrawer(MapDrawer md) {
        mMapDrawer = md;
        reset();
    }

    public void setMap(OnlineMapInfo mi) {
        mMap = mi;

        CacheDetailsModel bpc = mi.getBestPresetPreCacheItem();
        if (bpc != null) {
            somrMinStep = bpc.getZoomMin();
        } else {
            somrMinStep = -1;
        }
        reset();
    }

    private void reload() {
        mInitialized = true;
        // The callback replaces the saved maps, drops the old grid and asks for a redraw, so the
        // next drawTo finds no grid and starts a fresh calculation with the loaded data.
        SavedOnlineMaps.getInstance().getAllSavedOnlineMapsForOnlineMap(mMap.getIdAsInt())
                .subscribe(new Action1<List<SavedOnlineMapInfo>>() {
                    @Override
                    public void call(List<SavedOnlineMapInfo> savedOnlineMapInfos) {
                        mSomrs = savedOnlineMapInfos;
                        mGrid = null;
                        mMapDrawer.requestRedraw();
                    }
                });
    }

    private Observable<GreenGrid> recalculate(final VRCoordinateRect rect, final short country, final CancelIndicator cancel) {
        // The calculated area is the visible rect scaled by 1.2 in both directions, so a small pan
        // stays inside calculatedRect and does not start another calculation.
        final VRCoordinateRect calculateRect = rect.multiply(1.2, 1.2);
        mCalculating = calculateRect;

        return Observable.create(new Observable.OnSubscribe<GreenGrid>() {
            @Override
            public void call(Subscriber<? super GreenGrid> subscriber) {
                if (cancel.isCancelled()) {
                    mCalculating = null;
                    subscriber.onCompleted();
                    return;
                }

                GreenGrid gg = recalculateBlocking(calculateRect, country, cancel);

                // A cancelled run neither stores nor emits its result; a run that got null because
                // data was not ready still sets mGrid to null and emits that null.
                if (!cancel.isCancelled()) {
                    //Final result.
                    mGrid = gg;
                    subscriber.onNext(gg);
                }

                mCalculating = null;
                subscriber.onCompleted();
            }
        }).subscribeOn(VRSchedulers.heavyLiftingForUI());
    }

    private GreenGrid recalculateBlocking(final VRCoordinateRect rect, final short country, final CancelIndicator cancel) {
        if (cancel.isCancelled()) {
            return null;
        }

        // The first call only starts the load and returns no grid; the redraw requested when the
        // load finishes brings the next calculation.
        if (!mInitialized) {
            reload();
            return null;
        }

        if (somrMinStep == -1) {
            return null;
        }

        List<SavedOnlineMapInfo> somrs = mSomrs;
        if (somrs == null) {
            return null;
        }

        // The rect's corners are converted to tile indexes at somrMinStep; the south-west corner
        // gives the smallest i and j.
        VRIJCoordinate ptNE = new VRIJCoordinate(rect.getNorthEast(), somrMinStep, mMap);
        VRIJCoordinate ptSW = new VRIJCoordinate(rect.getSouthWest(), somrMinStep, mMap);

        GreenGrid gg = new GreenGrid();
        gg.calculatedRect = rect;
        gg.offsetI = ptSW.getI();
        gg.offsetJ = ptSW.getJ();
        gg.offset = ptSW;
        // Counts are inclusive: if the south-west tile has I 10 and the north-east tile has I 14,
        // the grid is 5 tiles wide.
        gg.width = ptNE.getI() - ptSW.getI() + 1;
        gg.height = ptNE.getJ() - ptSW.getJ() + 1;
        gg.selectionList = new SparseArray<>();

        List<SavedOnlineMapInfo> relevantSomrs = new ArrayList<>();

        // Only saved maps whose bounds meet the rect are scanned, so each selection is tested only
        // for maps that can touch the grid.
        for (SavedOnlineMapInfo somr : somrs) {
            if (rect.intersects(somr.getBounds())) {
                relevantSomrs.add(somr);
            }
        }

        if (cancel.isCancelled()) {
            return null;
        }

        // The tile one column east of the south-west tile gives the column width as the difference
        // of the two eastings.
        VRIJCoordinate ptSE = new VRIJCoordinate(gg.offsetI + 1, gg.offsetJ, somrMinStep, mMap);
        VRDoublePoint ptSF = gg.offset.getEN(country);
        gg.tileWidthMapUnits = (float) (ptSE.getEN(country).x - ptSF.x);

        for (SavedOnlineMapInfo somr : relevantSomrs) {
            if (cancel.isCancelled()) {
                return null;
            }

            Collection<SavedOnlineMapInfo.Selection> selections = somr.getSelections();
            if (selections == null) {
                continue;
            }

            for (SavedOnlineMapInfo.Selection s : selections) {
                if (cancel.isCancelled()) {
                    return null;
                }

                if (s == null) {
                    continue;
                }

                int i = s.getI();
                int j = s.getJ();

                // Selections outside the grid are dropped, which also keeps the key below width *
                // height.
                if (j < gg.offsetJ || i < gg.offsetI) {
                    continue;
                }

                if (j >= gg.offsetJ + gg.height || i >= gg.offsetI + gg.width) {
                    continue;
                }

                // Example: offsetI 10, offsetJ 20, height 5 and a selection at i 12, j 23 give key
                // 2 * 5 + 3 = 13.
                int k = ((i - gg.offsetI) * gg.height) + (j - gg.offsetJ);
                VRDoublePoint existingPoint = gg.selectionList.get(k);
                // When several saved maps select the same tile, the first one found keeps the key
                // and later ones are skipped.
                if (existingPoint == null) {//Use the first selection for a given point.
                    gg.selectionList.put(k, new VRIJCoordinate(i, j, somrMinStep, mMap).getEN(country));
                }
            }
        }

        return gg;
    }

    private void reset() {
        mSomrs = null;
        mGrid = null;
        mInitialized = false;
    }

    @Override
    protected void recalculateBounds() {
        //Do nothing
    }

    @Override
    public Observable<Object> drawTo(MapDrawer md, ITileProvider tileProvider, Canvas c, int w, int h, int l, float angle, @Deprecated float dx, float dy, float ds,
                                     MapDrawInfo di) {
        GreenGrid gGrid = mGrid;

        if (gGrid != null) {
            VRDoublePoint ptSF = gGrid.offset.getEN(tileProvider.getCountry());
            Paint p = new Paint();
            p.setStyle(Paint.Style.FILL);
            p.setColor(0xFF28AA6C);
            p.setAlpha(128);

            // Pixel width of one tile, equal to tileWidthMapUnits / mapUnitsPerPixel; for example
            // 500 map units at 2.5 units per pixel give 200 px.
            float tw = (float) (((ptSF.x + gGrid.tileWidthMapUnits - di.leftEasting) / di.mapUnitsPerPixel) - ((ptSF.x - di.leftEasting) / di.mapUnitsPerPixel));

            for (int i = 0; i < gGrid.selectionList.size(); i++) {
                VRDoublePoint p2D = gGrid.selectionList.valueAt(i);
                if (p2D != null) {
                    float tx = (float) ((p2D.x - di.leftEasting) / di.mapUnitsPerPixel);
                    // The canvas y axis runs opposite to northing, hence the minus sign; the
                    // square spans ty - tw to ty, so the stored point is its lower-left screen
                    // corner.
                    float ty = (float) -((p2D.y - di.bottomNorthing) / di.mapUnitsPerPixel);
                    c.drawRect(tx, ty - tw, tx + tw, ty, p);
                }
            }
        }

        VRCoordinateRect vr = mCalculating;

        // Nothing new is calculated while the stored grid or the calculation in flight already
        // contains the visible bounds.
        if ((gGrid != null && gGrid.calculatedRect.contains(di.visibleBounds)) || (vr != null && vr.contains(di.visibleBounds))) {
            return null;
        }

        // Only the newest calculation may publish a grid; cancelling the older one keeps it from
        // overwriting mGrid with an outdated area.
        if (mCalculateCancel != null) {
            mCalculateCancel.cancel();
        }

        mCalculateCancel = new CancelIndicator();
        return recalculate(di.visibleBounds, tileProvider.getCountry(), mCalculateCancel).cast(Object.class);
    }

    @Override
    public boolean hit(MapView mv, VRDoublePoint pos, int screenIdentifier) {
        return false;
    }
}
