/*
 * Runs sync modules in order on one background thread and reports each finished module. Each
 * request checks login and network first. It then maps every id to a new module, runs that
 * module's sync, and emits the id on a shared subject. The returned observable is cached and
 * started at once, so callers may subscribe late or not at all.
 */
package com.normetia.viewranger.sync;

import com.normetia.viewranger.network.UserIdentity;
import com.normetia.viewranger.sync.poi.POIsSyncModule;
import com.normetia.viewranger.sync.savedRegion.SavedOnlineMapsSyncModule;
import com.normetia.viewranger.utils.MiscUtils;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import rx.Observable;
import rx.Scheduler;
import rx.exceptions.OnErrorThrowable;
import rx.functions.Func1;
import rx.schedulers.Schedulers;
import rx.subjects.PublishSubject;

public class SyncManager
{
    /**
     * Core size 0, at most one thread and an unbounded queue mean that sync jobs wait in line and
     * run one at a time, and the thread ends after 10 idle seconds.
     */
    private static Scheduler                   syncScheduler       = Schedulers.from(new ThreadPoolExecutor(0, 1, 10, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>()));
    /**
     * A PublishSubject does not replay, so only subscribers present at the time see a module id.
     */
    private static PublishSubject<Integer>     mSyncFinishedSubject       = PublishSubject.create();

    public static Observable<Boolean> syncEverything()
    {
        // 1 = saved online maps, 2 = POIs
        return syncModules(true, 1, 2);
    }

    public static Observable<Boolean> syncModules(int... moduleIds)
    {
        return syncModules(true, moduleIds);
    }

    /**
     * With no login there is nothing to sync, so it reports success; with no network it reports
     * failure. Neither case emits on the finished subject.
     */
    public static Observable<Boolean> syncModules(final boolean download, final int... modules)
    {
        if (!UserIdentity.getInstance().isUserLoggedIn())
        {
            return Observable.just(true);
        }

        if (!MiscUtils.isNetworkConnected())
        {
            return Observable.just(false);
        }

        // observeOn moves the loop onto syncScheduler, and cache() runs it once and replays the
        // same result or error to every subscriber.
        final Observable<Boolean> observable = Observable.just(null).observeOn(syncScheduler).map(new Func1<Object, Boolean>()
        {
            @Override
            public Boolean call(Object o)
            {
                boolean success = true;

                // An unknown id counts as a failure but still emits; a module that throws ends the
                // loop, so later modules neither run nor emit.
                for (int tableId: modules)
                {
                    final SyncManagerModule module = getModule(tableId);
                    if (module != null)
                    {
                        boolean moduleSuccess;
                        try
                        {
                            moduleSuccess = module.sync(download);
                        }
                        catch (Exception e)
                        {
                            throw OnErrorThrowable.from(e);
                        }

                        if (!moduleSuccess)
                        {
                            success = false;
                        }
                    }
                    else
                    {
                        success = false;
                    }

                    mSyncFinishedSubject.onNext(tableId);
                }

                return success;
            }
        }).cache();

        // This subscription starts the sync right away and prints any error; callers of the
        // returned observable still receive that error.
        observable.onErrorReturn(new Func1<Throwable, Boolean>()
        {
            @Override
            public Boolean call(Throwable throwable)
            {
                throwable.printStackTrace();
                return null;
            }
        }).subscribe();

        return observable;
    }

    /**
     * A new instance on each call means the lock in SyncManagerModule.sync never spans two
     * requests; they are kept in order by syncScheduler.
     */
    private static SyncManagerModule getModule(int tableId)
    {
        switch (tableId)
        {
            case 1:
                return new SavedOnlineMapsSyncModule();
            case 2:
                return new POIsSyncModule();
        }
        return null;
    }

    public static Observable<Integer> getSyncFinishedObservable()
    {
        return mSyncFinishedSubject.asObservable();
    }

    public static Observable<Integer> getSyncFinishedObservable(final int tableId)
    {
        return getSyncFinishedObservable().filter(new Func1<Integer, Boolean>()
        {
            @Override
            public Boolean call(Integer table)
            {
                if (table == tableId)
                {
                    return true;
                }
                return false;
            }
        });
    }
}
