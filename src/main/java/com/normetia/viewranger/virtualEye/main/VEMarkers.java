/*
 * Keeps the map objects near the user for the virtual eye view, and the subset of them that passes
 * a label filter chain. setUserPos must run first, because it sets the bounds rectangle and the
 * position that pruning, loading and filtering use. update() prunes the candidate collection, then
 * merges the POI, label, navigation waypoint and buddy loaders, each followed by updateVisible.
 * updateVisible queues changed candidates on a WorkQueue, and four computation-thread workers
 * drain it, moving objects into or out of the visible list. Subscribers to getUpdatedObservable
 * get a null item whenever a worker adds visible objects.
 */
package com.normetia.viewranger.virtualEye.main;

import com.normetia.viewranger.CancelIndicator;
import com.normetia.viewranger.VRCoordinate;
import com.normetia.viewranger.VRCoordinateRect;
import com.normetia.viewranger.buddybeacon.BuddyManager;
import com.normetia.viewranger.labels.LabelProvider;
import com.normetia.viewranger.mapobjects.INavigableWaypoints;
import com.normetia.viewranger.navigation.INavigator;
import com.normetia.viewranger.navigation.NavigatorController;
import com.normetia.viewranger.navigation.VRRouteNavigator;
import com.normetia.viewranger.overlay.VRBaseObject;
import com.normetia.viewranger.overlay.VRBuddy;
import com.normetia.viewranger.overlay.VRMapAnnotation;
import com.normetia.viewranger.overlay.VRRoute;
import com.normetia.viewranger.overlay.VRUserMarkerPoint;
import com.normetia.viewranger.overlay.storage.POIStorage;
import com.normetia.viewranger.ui.utils.VRSchedulers;
import com.normetia.viewranger.virtualEye.main.filter.LabelFilterChain;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executor;
import java.util.concurrent.TimeUnit;

import rx.Observable;
import rx.Subscriber;
import rx.functions.Func1;
import rx.schedulers.Schedulers;
import rx.subjects.PublishSubject;

public class VEMarkers {

    private VRCoordinateRect mBounds = null;
    private VRCoordinate mUserPos = null;

    private boolean mLoadLabels = true;
    /**
     * Maps a label type to whether it is wanted; a type missing from the map, or a null map, keeps
     * its labels.
     */
    private HashMap<Integer, Boolean> mLoadLabelTypes = new HashMap<Integer, Boolean>();
    private boolean mLoadPOIs = true;
    private boolean mLoadBuddys = true;

    /**
     * Candidate objects inside the current bounds. Loaders write it and workers read it from
     * several threads, hence a concurrent queue; it accepts duplicates, so additions check
     * contains first.
     */
    private final Collection<VRBaseObject> mAllObjects = new ConcurrentLinkedQueue<VRBaseObject>();
    /**
     * Objects that passed the filter chain. getVisibleObjects hands out this live list, and doWork
     * casts it to CopyOnWriteArrayList for addAllAbsent, so its type must stay.
     */
    private final List<VRBaseObject> mVisibleObjects = new CopyOnWriteArrayList<VRBaseObject>();

    /**
     * The waypoint last chosen by loadImportantRouteWaypoints, compared in
     * isNavigationTargetReloadNecessary.
     */
    private VRBaseObject mNavigationTarget = null;

    /**
     * Per-object record of the last check; weak keys let entries go once an object is no longer
     * referenced elsewhere.
     */
    private final WeakHashMap<VRBaseObject, UpdateStatus> mUpdateStatus = new WeakHashMap<VRBaseObject, VEMarkers.UpdateStatus>();

    private LabelFilterChain mFilterChain = null;
    private WorkQueue mWorkQueue = new WorkQueue();

    /**
     * Stores the position and builds the bounds from two points at 1.5 times lookDistance, in
     * directions of 255 and 45 degrees; a lookDistance of 1000 puts both points 1500 from the
     * user.
     */
    public void setUserPos(VRCoordinate pos, double lookDistance) {
        mUserPos = pos;
        final double left = Math.toRadians(255);
        final double right = Math.toRadians(45);
        double distance = lookDistance * 1.5;

        final VRCoordinate leftPos = mUserPos.getPointInDirectionRadians(left, distance);
        final VRCoordinate rightPos = mUserPos.getPointInDirectionRadians(right, distance);
        mBounds = new VRCoordinateRect(leftPos, rightPos);
    }

    public void setFilterChain(LabelFilterChain filter) {
        mFilterChain = filter;
    }

    public void setWhatToLoad(boolean loadLabels, HashMap<Integer, Boolean> loadLabelTypes,
            boolean loadPOIs, boolean loadBuddys) {
        mLoadLabels = loadLabels;
        mLoadLabelTypes = loadLabelTypes;
        mLoadPOIs = loadPOIs;
        mLoadBuddys = loadBuddys;
    }

    public Collection<VRBaseObject> getVisibleObjects() {
        return mVisibleObjects;
    }

    public Observable<Object> update() {
        List<Observable<Object>> chain = new ArrayList<Observable<Object>>();
        Func1<Object, Observable<Object>> updateVisibleFunc = new Func1<Object, Observable<Object>>() {

            public Observable<Object> call(Object o) {
                return updateVisible();
            }
        };
        if (mLoadPOIs) {
            chain.add(loadPois().flatMap(updateVisibleFunc));
        }
        if (mLoadLabels) {
            chain.add(loadLabels(mLoadLabelTypes).flatMap(updateVisibleFunc));
        }
        // Waypoints load whatever the flags say, so a navigation target is added even with POIs
        // switched off.
        Observable<Object> navigationWaypoints = loadImportantRouteWaypoints();
        chain.add(navigationWaypoints.flatMap(updateVisibleFunc));

        if (mLoadBuddys) {
            chain.add(loadBuddys().flatMap(updateVisibleFunc));
        }
        Observable<Object> prepareChain = removeUnwantedObjects();
        Observable<Object> mergedChain = Observable.merge(chain);
        // concatWith subscribes to the merged loaders only after the prune completes, so pruning
        // finishes before any loader starts; inside the merge the loaders run concurrently.
        Observable<Object> fullChain = prepareChain.concatWith(mergedChain);
        return fullChain;
    }

    /**
     * Reloads only the navigation target and then re-evaluates visibility, skipping the prune step
     * and the other loaders.
     */
    public Observable<Object> updateNaviWaypoint() {
        Func1<Object, Observable<Object>> updateVisibleFunc = new Func1<Object, Observable<Object>>() {

            public Observable<Object> call(Object o) {
                return updateVisible();
            }
        };
        Observable<Object> navigationWaypoints = loadImportantRouteWaypoints();
        return navigationWaypoints.flatMap(updateVisibleFunc);
    }
    /**
     * Emits a single null on a computation thread after dropping candidates outside the bounds
     * (all of them while no bounds are set) or from a source that is switched off.
     */
    private Observable<Object> removeUnwantedObjects() {
        return Observable.create(new Observable.OnSubscribe<Void>() {
            public void call(Subscriber<? super Void> subscriber) {
                List<VRBaseObject> toBeRemoved = new ArrayList<VRBaseObject>();
                //remove obsolete objects
                for (VRBaseObject obj : mAllObjects) {
                    if (mBounds == null || !mBounds.contains(obj.getCoordinate())) {
                        toBeRemoved.add(obj);
                    }
                }

                //remove unwanted objects
                for (VRBaseObject obj : mAllObjects) {
                    if (obj instanceof VRMapAnnotation) {
                        if (!mLoadLabels) {
                            toBeRemoved.add(obj);
                        } else if (mLoadLabelTypes != null && mLoadLabelTypes.get(((VRMapAnnotation)obj).getType()) != null
                                    && mLoadLabelTypes.get(((VRMapAnnotation)obj).getType()) == false) {
                                toBeRemoved.add(obj);
                            }
                    }

                    // Only markers without a route count as POIs here; route markers are handled
                    // by loadImportantRouteWaypoints.
                    if (!mLoadPOIs && obj instanceof VRUserMarkerPoint) {
                        if (((VRUserMarkerPoint) obj).getRoute() == null) {
                            toBeRemoved.add(obj);
                        }
                    }
                    if (!mLoadBuddys) {
                        if (obj instanceof VRBuddy) {
                            toBeRemoved.add(obj);
                        }
                    }

                }

                // One object may be listed by both loops; removeAll copes with the repeat.
                if (!toBeRemoved.isEmpty()) {
                    mAllObjects.removeAll(toBeRemoved);
                }

                subscriber.onNext(null);
                subscriber.onCompleted();

            }
        }).cast(Object.class).subscribeOn(Schedulers.computation());
    }

    /**
     * Each null emitted below triggers one mWorkQueue.run, so a pass that removed visible objects
     * starts two runs.
     */
    private Observable<Object> updateVisible() {
        Observable<Object> prepareChain = Observable.create(new Observable.OnSubscribe<Object>() {
            public void call(Subscriber<? super Object> subscriber) {
                //remove visible objects that are no longer part of all objects
                List<VRBaseObject> toBeRemoved = null;
                // Visible objects that left mAllObjects are dropped directly, without waiting for
                // the filter chain.
                for (VRBaseObject obj : mVisibleObjects) {
                    if (!mAllObjects.contains(obj)) {
                        if (toBeRemoved == null) {
                            toBeRemoved = new ArrayList<VRBaseObject>();
                        }
                        toBeRemoved.add(obj);
                    }
                }

                if (toBeRemoved != null) {
                    mVisibleObjects.removeAll(toBeRemoved);
                    subscriber.onNext(null);
                }

                //add not yet updated objects to work queue
                for (VRBaseObject obj : mVisibleObjects) {
                    mWorkQueue.addIfNecessary(obj);
                }
                for (VRBaseObject obj : mAllObjects) {
                    mWorkQueue.addIfNecessary(obj);
                }

                subscriber.onNext(null);
                subscriber.onCompleted();
            }
        });

        final Observable<Object> concatWith = prepareChain.flatMap(new Func1<Object, Observable<Object>>() {
            public Observable<Object> call(Object o) {
                return mWorkQueue.run(null);
            }
        });

        return concatWith;
    }

    /**
     * The loader receives the shared candidate collection together with the bounds.
     */
    private Observable<Object> loadPois() {
        Observable<Collection<VRBaseObject>> observable = POIStorage.getInstance().loadPoisInBounds(mBounds, mAllObjects);
        return observable.cast(Object.class);
    }

    private Observable<Object> loadLabels(HashMap<Integer, Boolean> typesToShow) {
        return LabelProvider.getInstance().addLabels(mAllObjects, mBounds, typesToShow, null).cast(Object.class);
    }

    /**
     * Runs on the subscribing thread and adds each buddy that is switched on, has a valid
     * location, lies in the bounds and is not yet a candidate.
     */
    private Observable<Object> loadBuddys() {
        return Observable.create(new Observable.OnSubscribe<Object>() {
            public void call(Subscriber<? super Object> subscriber) {
                Collection<VRBuddy> buddyList = BuddyManager.getInstance().getBuddyList();
                if (buddyList != null) {
                    for (VRBuddy obj : buddyList) {
                        if (obj.isOn() && obj.isLocationValid() && mBounds.contains(obj.getCoordinate())
                                &&!mAllObjects.contains(obj)) {
                            mAllObjects.add(obj);
                        }
                    }
                }
                subscriber.onNext(null);
                subscriber.onCompleted();
            }
        });
    }

    /**
     * The target is the next interesting target of a route navigator, otherwise the controller's
     * current navigation object, and none when not navigating.
     */
    private Observable<Object> loadImportantRouteWaypoints() {
        return Observable.create(new Observable.OnSubscribe<Object>() {
            public void call(Subscriber<? super Object> subscriber) {
                VRBaseObject target = null;

                NavigatorController navigatorController = NavigatorController.getInstance();

                if (navigatorController.isNavigating()) {
                    INavigator navigator = navigatorController.getCurrentNavigator();
                    if (navigator instanceof VRRouteNavigator) {
                        VRRouteNavigator routeNavigator = (VRRouteNavigator) navigator;
                        target = routeNavigator.getNextInterestingTarget();
                    } else {
                        target = navigatorController.getCurrentNaviObject();
                    }
                }

                boolean targetIsAdded = false;
                // Removes every route-bound marker except the target itself, compared by identity,
                // so only the target stays among route-bound markers; the ConcurrentLinkedQueue
                // iterator supports remove.
                Iterator<VRBaseObject> itMarks = mAllObjects.iterator();
                while (itMarks.hasNext()) {
                    VRBaseObject obj = itMarks.next();
                    if (obj instanceof VRUserMarkerPoint) {
                        VRUserMarkerPoint markerPoint = (VRUserMarkerPoint) obj;
                        if (markerPoint.getRoute() != null) {
                            if (target != null && target == markerPoint) {
                                targetIsAdded = true;
                            } else {
                                itMarks.remove();
                            }
                        }
                    }
                }
                mNavigationTarget = target;
                // The target is added only when the scan above did not find it.
                if (target != null && !targetIsAdded && !mAllObjects.contains(target)) {
                    mAllObjects.add(mNavigationTarget);
                }
                subscriber.onNext(null);
                subscriber.onCompleted();
            }
        });
    }

    /**
     * True when the stored target differs, by identity, from what navigation now points at. With
     * no navigation or no navigation object, a reload is needed only to clear a stored target; for
     * a route, the comparison uses the navigator's next interesting target.
     */
    public boolean isNavigationTargetReloadNecessary() {
        NavigatorController navigatorController = NavigatorController.getInstance();
        VRBaseObject target = navigatorController.getCurrentNaviObject();
        if (!navigatorController.isNavigating() || target == null) {
            return mNavigationTarget != null;
        } else {
            INavigator currentNavigator = navigatorController.getCurrentNavigator();
            if (target instanceof VRRoute) {
                return mNavigationTarget == null || mNavigationTarget != currentNavigator.getNextInterestingTarget();

            } else {
                return mNavigationTarget == null || mNavigationTarget != target;
            }
        }
    }

    public Observable<Object> getUpdatedObservable() {
        return mWorkQueue.getAddedObservable();
    }


    /**
     * Deque of objects awaiting a filter check, shared by up to four concurrent workers and
     * guarded by synchronizing on the deque itself.
     */
    private class WorkQueue {
        private final ArrayDeque<VRBaseObject> mWorkQueue;
        private PublishSubject<Object> mAddedSubject;

        private WorkQueue() {

            Executor executor =
                new VRSchedulers.NamedThreadPoolExecutor(1, 5, TimeUnit.SECONDS, "VEMarkers");

            Schedulers.from(executor);
            mWorkQueue = new ArrayDeque<VRBaseObject>();
            mAddedSubject = PublishSubject.create();
        }

        /**
         * Workers poll from the back, so labels put at the front are checked after all other
         * objects, in the order they were added: label A, then label B, then marker M gives [B, A,
         * M] and the order M, A, B.
         */
        private void add(VRBaseObject obj) {
            synchronized (mWorkQueue) {
                if (obj instanceof VRMapAnnotation) {
                    mWorkQueue.addFirst(obj);
                } else {
                    mWorkQueue.addLast(obj);
                }
            }
        }

        /**
         * Skips objects already queued or flagged as updating; a new status has no position, so an
         * object is always queued the first time. After that it is queued again only when the user
         * has moved more than 15 since its last check: at 10 away it is skipped, at 20 it is
         * queued.
         */
        public void addIfNecessary(VRBaseObject obj) {
            synchronized (mWorkQueue) {
                if (mWorkQueue.contains(obj)) {
                    //no duplicates
                    return;
                }
            }

            UpdateStatus status;
            synchronized (mUpdateStatus) {
                status = mUpdateStatus.get(obj);
                if (status == null) {
                    status = new UpdateStatus(null);
                }
                mUpdateStatus.put(obj, status);
            }

            if (status.updating) {
                return;
            }
            //don't update on every change, but only considerable changes, i.e. more than 15m
            if (status.userPosition == null || status.userPosition.distanceTo(mUserPos) > 15) {
                add(obj);
            }
        }

        public Observable<Object> getAddedObservable() {
            return mAddedSubject.asObservable();
        }

        /**
         * Starts four doWork workers on computation threads over the same deque; lastOrDefault
         * makes the result emit one null after all four have finished.
         */
        public Observable<Object> run(final CancelIndicator cancelIndicator) {
            List<CancelIndicator> x = new ArrayList<CancelIndicator>();
            for (int i = 0; i < 4; i++) {
                x.add(cancelIndicator);
            }
            return Observable.from(x).flatMap(new Func1<CancelIndicator, Observable<Object>>() {
                public Observable<Object> call(CancelIndicator cI) {
                    return Observable.just(cI).subscribeOn(Schedulers.computation()).map(new Func1<CancelIndicator, Object>() {
                        public Object call(CancelIndicator cancelIndicator) {
                            doWork(cancelIndicator);
                            return null;
                        }
                    });
                }

            }).lastOrDefault(null);
        }

        /**
         * Gathers additions and removals locally and applies them once the deque is empty or the
         * indicator reports cancellation.
         */
        private void doWork(CancelIndicator cancelIndicator) {
            List<VRBaseObject> addedObjs = null;
            List<VRBaseObject> removedObjs = null;

            boolean queueIsEmpty = false;
            do {
                VRBaseObject obj;
                synchronized (mWorkQueue) {
                    obj = mWorkQueue.pollLast();
                }

                // The position is read once per object, so the filter and the recorded status use
                // the same value even if setUserPos runs meanwhile; without a position the filter
                // cannot be evaluated, so the worker stops.
                VRCoordinate pos = mUserPos;

                if (pos == null) {
                    //skip this request, since it is not usable
                    return;
                }

                if (obj != null) {
                    //apply the filter chain at the current user position
                    boolean isFiletered = mFilterChain.isFiltered(pos, obj);
                    UpdateStatus status;
                    synchronized (mUpdateStatus) {
                        status = mUpdateStatus.get(obj);
                    }
                    // Recording the position here is what lets addIfNecessary skip this object
                    // until the user moves more than 15.
                    if (status != null) {
                        status.updating = false;
                        status.userPosition = pos;
                        status.updateTime = System.currentTimeMillis();
                    }

                    if (isFiletered) {
                        //remove filtered objects
                        if (removedObjs == null) {
                            removedObjs = new ArrayList<VRBaseObject>();
                        }
                        removedObjs.add(obj);

                    } else {
                        //add not yet added objects
                        if (!mVisibleObjects.contains(obj)) {
                            if (addedObjs == null) {
                                addedObjs = new ArrayList<VRBaseObject>();
                            }
                            addedObjs.add(obj);
                        }
                    }
                } else {
                    queueIsEmpty = true;
                }
            } while (!queueIsEmpty && !(cancelIndicator != null && cancelIndicator.isCancelled()));

            // Removals are applied before additions. addAllAbsent adds each object at most once
            // even when several workers report it, and the subject fires only when something was
            // added.
            if (removedObjs != null) {
                mVisibleObjects.removeAll(removedObjs);
            }

            if (addedObjs != null) {
                ((CopyOnWriteArrayList<VRBaseObject>) mVisibleObjects).addAllAbsent(addedObjs);
                mAddedSubject.onNext(null);
            }


        }
    }
    /**
     * Per-object record of when, and from which user position, the filter chain last ran for it.
     */
    private static class UpdateStatus {
        VRCoordinate userPosition = null;
        long updateTime;
        boolean updating = false;

        public UpdateStatus(VRCoordinate userPosition) {
            this.userPosition = userPosition;
            updateTime = System.currentTimeMillis();
        }

    }
}
