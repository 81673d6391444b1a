/*
 * Decides whether the virtual eye can start at the user's location and reports any problems as a
 * list of tags. checkforErrors first waits for one usable coordinate from getGPS, or for a
 * position set through enforcePosition. With no coordinate it emits ["gps"]. Otherwise it asks the
 * height and label providers to store every tile within VEMainActivity.RADIUS of that point and
 * emits "height" and/or "labels" for the kinds that failed, or an empty list. LoadingMessages
 * separately supplies timed status texts for the loading screen.
 */
package com.normetia.viewranger.virtualEye.loading;

import androidx.core.util.Pair;

import com.normetia.util.VRGPSPosition;
import com.normetia.viewranger.CancelIndicator;
import com.normetia.viewranger.VRCoordinate;
import com.normetia.viewranger.VRCoordinateRect;
import com.normetia.viewranger.android.R;
import com.normetia.viewranger.android.VRApplication;
import com.normetia.viewranger.heightmap.HeightProvider;
import com.normetia.viewranger.labels.LabelProvider;
import com.normetia.viewranger.location.LocationProviderRequest;
import com.normetia.viewranger.location.VRGPSHolder;
import com.normetia.viewranger.location.VRLocationProvider;
import com.normetia.viewranger.tiles.DataTileStatus;
import com.normetia.viewranger.virtualEye.main.VEMainActivity;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Func1;

public class VELoadingChecker {

    /**
     * Set once checkforErrors has obtained a coordinate.
     */
    private boolean mReceivedGPS;

    /**
     * When set, it replaces GPS in both getGPS and checkforErrors.
     */
    private VRCoordinate mEnforceCoordinate = null;

    public VELoadingChecker() {

    }

    /**
     * The enforced position is read twice: getGPS checks it when this method is called, and the
     * callback checks it again when a coordinate arrives. Setting it later therefore still changes
     * the checked point, but not the source being waited on.
     */
    public Observable<List<String>> checkforErrors(final CancelIndicator cancelIndicator){
        return getGPS(VRApplication.getGps()).flatMap(new Func1<VRCoordinate, Observable<List<String>>>(){

            @Override
            public Observable<List<String>> call(VRCoordinate location) {

                // no usable position: report a gps error
                if(location == null){
                    List<String> stringList = new ArrayList<>(1);
                    stringList.add("gps");
                    return Observable.just(stringList);
                }else{
                    // we have received gps
                    mReceivedGPS = true;
                    VRCoordinate c = mEnforceCoordinate != null ? mEnforceCoordinate : location;

                    // check for other errors
                    return checkForErrors(c, VEMainActivity.RADIUS, cancelIndicator);
                }
            }
        });
    }

    /**
     * Passing null returns later calls to live GPS.
     */
    public void enforcePosition(VRCoordinate coordinate){
        mEnforceCoordinate = coordinate;
    }

    private Observable<List<String>> checkForErrors(VRCoordinate c, int radius, CancelIndicator cancelIndicator){

        // Both tile checks cover this same area, built from the point and radius.
        final VRCoordinateRect rect = VRCoordinateRect.fromCenterAndRadius(c, radius);
        // One list is shared by both branches: each map adds its own tag and returns the list, so
        // the branch that finishes last emits the list holding both results, and last() passes on
        // only that emission. The tags appear in completion order. Each branch emits one item once
        // its tile stream ends or fails.
        final List<String> errorStrings = new ArrayList<>();

        return
                checkHeightTiles(rect, cancelIndicator)
                        .onErrorReturn(new Func1<Throwable, Boolean>() {
                            @Override
                            public Boolean call(Throwable throwable) {
                                return false;
                            }
                        })

                        .map(new Func1<Boolean, List<String>>() {
                            @Override
                            public List<String> call(Boolean valid) {
                                if(!valid) errorStrings.add("height");
                                return errorStrings;
                            }
                        })
                        .mergeWith(
                                checkLabelTiles(rect, cancelIndicator).onErrorReturn(new Func1<Throwable, Boolean>() {
                                    @Override
                                    public Boolean call(Throwable throwable) {
                                        return false;
                                    }
                                }).map(new Func1<Boolean, List<String>>() {
                                    @Override
                                    public List<String> call(Boolean valid) {
                                        if(!valid) errorStrings.add("labels");
                                        return errorStrings;
                                    }
                                })

                        ).last();
    }

    // return true if all requested height tiles are loaded and false otherwise
    private Observable<Boolean> checkHeightTiles(VRCoordinateRect rect, CancelIndicator cancelIndicator){
        // Maps each progress pair to whether its status succeeded and keeps only failures. Once
        // the stream completes, lastOrDefault emits false if any tile reported error or
        // unavailable, and true if none did. Example: three statuses where only the second is
        // error leave one false, so false is emitted.
        return HeightProvider.getInstance()
                .ensureTilesAreStored(rect, cancelIndicator)
                .map(new Func1<Pair<DataTileStatus, Double>, Boolean>() {
                    @Override
                    public Boolean call(Pair<DataTileStatus, Double> dataTileStatusDoublePair) {
                        final DataTileStatus status = dataTileStatusDoublePair.first;
                        return !(status == DataTileStatus.error || status == DataTileStatus.unavailable);
                    }
                })
                // we are looking for any error, so we only interested in that things that are failed to load
                .filter(new Func1<Boolean, Boolean>() {
                    @Override
                    public Boolean call(Boolean aBoolean) {
                        // we are interested only in failed things
                        return !aBoolean;
                    }
                }).lastOrDefault(true);
    }

    // return true if all requested label tiles are loaded and false otherwise
    private Observable<Boolean> checkLabelTiles(VRCoordinateRect rect, CancelIndicator cancelIndicator){
        // Same reduction as checkHeightTiles, applied to the label provider's tiles.
        return LabelProvider.getInstance()
                .ensureTilesAreStored(rect, cancelIndicator)
                .map(new Func1<Pair<DataTileStatus, Double>, Boolean>() {
                    @Override
                    public Boolean call(Pair<DataTileStatus, Double> stringDoublePair) {
                        final DataTileStatus status = stringDoublePair.first;
                        return !(status == DataTileStatus.error || status == DataTileStatus.unavailable);
                    }
                })
                // we are looking for any error, so we only interested in that things that are failed to load
                .filter(new Func1<Boolean, Boolean>() {
                    @Override
                    public Boolean call(Boolean aBoolean) {
                        // we are interested only in failed things
                        return !aBoolean;
                    }
                }).lastOrDefault(true);

    }

    public Observable<VRCoordinate> getGPS(VRGPSHolder gps){
        // An enforced position is emitted after one second without consulting GPS.
        if(mEnforceCoordinate != null){
            return Observable.just(mEnforceCoordinate).delay(1000, TimeUnit.MILLISECONDS);
        }else{
            // The most recent stored position is tried first, then live updates. The filter drops
            // nulls, invalid fixes and fixes not accurate enough for the virtual eye, and
            // firstOrDefault takes the first fix that passes and ends the subscription.
            return Observable.just(VRLocationProvider.getGpsInstance(VRApplication.getAppContext()).getRecentGpsPosition(-1))
                    .mergeWith(VRLocationProvider.getGpsInstance(VRApplication.getAppContext()).getGpsLocationObservable(new LocationProviderRequest(1000)))
                    .filter(new Func1<VRGPSPosition, Boolean>() {
                        @Override
                        public Boolean call(VRGPSPosition location) {
                            return location != null && location.isValid() && location.isAccurateForVirtualEye(false);
                        }
                    })
                    .onErrorReturn(new Func1<Throwable, VRGPSPosition>() {
                        @Override
                        public VRGPSPosition call(Throwable throwable) {
                            // null item is placed if the Observable (GPS) returns an error
                            return null;
                        }
                    })
                    .firstOrDefault(null)
                    .map(new Func1<VRGPSPosition, VRCoordinate>() {
                        @Override
                        public VRCoordinate call(VRGPSPosition vrgpsPosition) {
                            // if vrgpsPosition is null (error occured in gps observable) then return null of the map otherwise return the coordinate
                            return vrgpsPosition == null ? null : vrgpsPosition.getCoordinate();
                        }
                    })
                    .observeOn(AndroidSchedulers.mainThread());
        }
    }

    // Emits the messages shown one after another during the initial load
    public Observable<String> LoadingMessages(){
        // Each delay shifts everything merged before it, so the texts arrive in reverse code
        // order: locating_you at 3 s, loading_views at 6 s, downloading_data at 9 s and
        // skyline_loading at 15 s (6 + 3 + 3 + 3). The strings are read when this method is
        // called.
        return  Observable.just(VRApplication.getAppContext().getString(R.string.virtualeye_main_skyline_loading)).delay(6, TimeUnit.SECONDS)
                .mergeWith(Observable.just(VRApplication.getAppContext().getString(R.string.virtualeye_main_downloading_data)))
                .delay(3, TimeUnit.SECONDS)
                .mergeWith(Observable.just(VRApplication.getAppContext().getString(R.string.virtualeye_main_loading_views)))
                .delay(3, TimeUnit.SECONDS)
                .mergeWith(Observable.just(VRApplication.getAppContext().getString(R.string.virtualeye_main_locating_you)))
                .delay(3, TimeUnit.SECONDS)
                .observeOn(AndroidSchedulers.mainThread());

    }

}
