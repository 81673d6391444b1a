/*
 * Restricts an online layer to a saved region, using the region's layer id to build the base
 * provider. Steps are clamped further into the region's own min/max range. Before loading, tiles
 * outside every saved selection are dropped, unless the batch has at most 150 tiles and a fast
 * network is connected, in which case all of them load. Tiles that still reach addTile while lying
 * outside every selection are redrawn as light grey before going to the drawer.
 */
package com.normetia.viewranger.map_new.providers;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;

import com.normetia.viewranger.CancelIndicator;
import com.normetia.viewranger.map_new.OnlineMapTile;
import com.normetia.viewranger.map_new.mapinfo.SavedOnlineMapInfo;
import com.normetia.viewranger.ui.utils.VRSchedulers;
import com.normetia.viewranger.utils.MiscUtils;

import java.util.ArrayList;
import java.util.List;

import rx.Observable;
import rx.functions.Func1;

public class SavedOnlineRegionTileProvider extends OnlineTileProvider
{

    /**
     * Region whose layer id, step range and selections drive this provider.
     */
    SavedOnlineMapInfo mRegion;
    /**
     * Selections tested with containsIJ; a tile counts as saved if any selection contains it.
     */
    ArrayList<SavedOnlineMapInfo.Selection> mMapSelections = null;

    public SavedOnlineRegionTileProvider(SavedOnlineMapInfo region)
    {
        super(region.getLayerId());

        mRegion = region;
        mMapSelections = region.getSelections();
    }

    @Override
    public int getStepForZoom(int zoom)
    {
        // The base result is clamped into the region's range; the minimum is applied last, so it
        // wins if the range is inverted.
        int step = super.getStepForZoom(zoom);
        if (step > mRegion.getMaxStep())
            step = mRegion.getMaxStep();
        if (step < mRegion.getMinStep())
            step = mRegion.getMinStep();

        return step;
    }

    @Override
    protected Observable<Boolean> loadTiles(List<OnlineMapTile> tilesToLoad, final CancelIndicator cancelIndicator)
    {
        return Observable.just(tilesToLoad)
            .observeOn(VRSchedulers.cpu())
            .map(new Func1<List<OnlineMapTile>, List<OnlineMapTile>>()
            {
                @Override
                public List<OnlineMapTile> call(List<OnlineMapTile> list)
                {
                    // Both conditions are needed: 200 tiles are filtered even on a fast network,
                    // and 10 tiles are filtered on a slow one.
                    if (list.size() <= 150 && MiscUtils.isFastNetworkConnected())
                    {
                        // If there are few tiles and a fast connection, just download everything.
                        return list;
                    }
                    else
                    {
                        ArrayList<OnlineMapTile> listOfTiles = new ArrayList<OnlineMapTile>(list.size());

                        for (OnlineMapTile mapTile : list)
                        {
                            boolean contains = false;
                            // ORs across all selections; with an empty selection list no tile
                            // matches and the batch is emptied.
                            for (SavedOnlineMapInfo.Selection selection : mMapSelections)
                            {
                                contains |= selection.containsIJ(mapTile.getX(), mapTile.getY(), mapTile.getStep());
                            }

                            if (contains)
                                listOfTiles.add(mapTile);
                        }

                        return listOfTiles;
                    }
                }
            })
            .flatMap(new Func1<List<OnlineMapTile>, Observable<Boolean>>()
            {
                @Override
                public Observable<Boolean> call(List<OnlineMapTile> list)
                {
                    // Calls the base pipeline, so cancellation, cache and network handling stay
                    // there, while addTile still resolves to this class's override.
                    return SavedOnlineRegionTileProvider.super.loadTiles(list, cancelIndicator);
                }
            });

    }

    @Override
    protected void addTile(OnlineMapTile mapTile)
    {
        boolean contains = false;

        for (SavedOnlineMapInfo.Selection selection : mMapSelections)
        {
            contains |= selection.containsIJ(mapTile.getX(), mapTile.getY(), mapTile.getStep());
        }

        if (!contains)
        {
            // Make it grey.
            Bitmap originalBitmap = mapTile.getBitmap();
            // RGB_565 has no alpha channel, so the greyed copy is fully opaque.
            Bitmap targetBitmap = Bitmap.createBitmap(originalBitmap.getWidth(), originalBitmap.getHeight(), Bitmap.Config.RGB_565);

            Canvas c = new Canvas(targetBitmap);

            Paint paint = new Paint();

            ColorMatrix cm = new ColorMatrix();
            // postConcat makes the saturation step run first, then lighten maps each grey level g
            // to 0.3g + 180, so black becomes 180 and white clamps at 255.
            cm.setSaturation(0);

            ColorMatrix lighten = new ColorMatrix(new float[]{
                0.3f, 0, 0, 0, 180,
                0, 0.3f, 0, 0, 180,
                0, 0, 0.3f, 0, 180,
                0, 0, 0, 1, 0,
                0, 0, 0, 0, 1});

            cm.postConcat(lighten);

            ColorMatrixColorFilter f = new ColorMatrixColorFilter(cm);
            paint.setColorFilter(f);

            c.drawBitmap(originalBitmap, 0, 0, paint);

            // The tile keeps the greyed copy in place of its downloaded bitmap.
            mapTile.setBitmap(targetBitmap);
        }

        mMapDrawer.addTile(mapTile);
    }
}
