/*
 * Adapts the shared OldHeightMapController to the tile container interface, loading one area per
 * tile request on the disk scheduler. reset drops the controller's cached list of height files so
 * the next load rescans.
 */
package com.normetia.viewranger.heightmap.oldheightmap;

import com.normetia.viewranger.CancelIndicator;
import com.normetia.viewranger.VRDoublePoint;
import com.normetia.viewranger.heightmap.HeightTile;
import com.normetia.viewranger.tiles.ITilesContainer;
import com.normetia.viewranger.ui.utils.VRSchedulers;

import rx.Observable;
import rx.Subscriber;

public class OldHeighTilesContainer implements ITilesContainer {
    OldHeightMapController mOldController;

    public OldHeighTilesContainer() {
        mOldController = OldHeightMapController.getHeightMapController();
    }

    @Override
    public Observable<HeightTile> loadTile(final String name, final double maxLat, final double maxLng, final CancelIndicator cancelToken) {
        Observable<HeightTile> heightTileObservable = Observable.create(new Observable.OnSubscribe<HeightTile>() {
            @Override
            public void call(Subscriber<? super HeightTile> subscriber) {
                // A cancel seen before the load emits null and completes without touching the
                // controller.
                if (cancelToken != null && cancelToken.isCancelled()) {
                    subscriber.onNext(null);
                    subscriber.onCompleted();
                    return;
                }
                // The tile name is not used. The area runs from 0.01 degrees below the given point
                // to 0.21 degrees above it on both axes, so 50.0 gives 49.99 to 50.21. A null from
                // loadArea, meaning no usable file, is passed straight on.
                subscriber.onNext(mOldController.loadArea(maxLat, maxLng,
                        new VRDoublePoint(maxLat - 0.01, maxLng - 0.01), new VRDoublePoint(maxLat + 0.21, maxLng + 0.21)));
                subscriber.onCompleted();
            }
        }).subscribeOn(VRSchedulers.disk());

        return heightTileObservable;
    }

    @Override
    public void reset() {
        mOldController.resetData();
    }
}
