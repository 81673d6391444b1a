package com.normetia.viewranger.android.overlay;

import com.normetia.viewranger.VRJobsExecutor;
import com.normetia.viewranger.network.compatibility.AsyncRequest;
import com.normetia.viewranger.network.compatibility.VRWebServiceResponse;
import com.normetia.viewranger.network.compatibility.http.HttpBaseService;
import com.normetia.viewranger.network.compatibility.http.HttpObjectService;
import com.normetia.viewranger.overlay.VRRouteCategory;
import com.normetia.viewranger.settings.UserSettings;
import com.normetia.viewranger.storage.VRAppFolder;
import com.normetia.viewranger.storage.VRAppFolderManager;

import org.osito.androidpromise.deferred.Deferred;
import org.osito.androidpromise.deferred.Promise;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.Future;

import rx.Observable;
import rx.subjects.AsyncSubject;

/**
 * Loads the list of route categories and keeps it in memory.
 * The list is read from a cache file, and downloaded from the server when the
 * file yields nothing or the last update is older than one week.
 */

public class VRRouteCategoriesMgr {

    private static VRRouteCategoriesMgr sInstance;
    /**
     * Volatile so a list set on a download thread is seen by other threads. The list is never
     * changed here, only replaced.
     */
    private volatile List<VRRouteCategory> mList = null;
    private VRJobsExecutor mLoader = new VRJobsExecutor(1);

    /**
     * Created lazily; the lock ensures a single instance when first calls race.
     */
    public static VRRouteCategoriesMgr getInstance() {
        if (sInstance != null) {
            return sInstance;
        }

        synchronized (VRRouteCategoriesMgr.class) {
            if (sInstance == null) {
                sInstance = new VRRouteCategoriesMgr();
            }
            return sInstance;
        }
    }

    /**
     * Gives out a copy of mList, since callers might modify the list they receive
     * @return a copy of mList
     */
    private List<VRRouteCategory> getListCopy(){
        // Copies only the list. The categories inside are the same objects.
        List<VRRouteCategory> routeCategoryList = new ArrayList<>();
        List<VRRouteCategory> list = mList;
        if (list != null) {
            routeCategoryList.addAll(list);
        }
        return routeCategoryList;
    }

    /**
     * Note: The list passed down is a new list copy each time
     * @param onComplete : VRRouteCategoriesReceiver
     */
    public void getCategories(final VRRouteCategoriesReceiver onComplete) {
        // With no list yet, the load runs as a job on mLoader and the receiver is called from
        // there. Otherwise it is called at once on the caller's thread.
        if (mList == null) {
            mLoader.addJob(new Runnable() {
                @Override
                public void run() {
                    loadCategories(onComplete,true);
                }
            });
        }
        else{
            onComplete.gotCategoriesInTheBackground(getListCopy());
        }
    }

    /**
     * A convenience to get the category object with a particular id
     * @param id id of the category you want to retrieve
     * @param onResult receives the category, or null if none was found
     */
    public void getCategoryForId(final int id, final VRRouteCategoryReceiver onResult){
        if (onResult==null){
            return;
        }

        // Runs on the calling thread, so a file read or a download start happens there when
        // nothing is loaded. No copy is taken because the list is only searched.
        loadCategories(new VRRouteCategoriesMgr.VRRouteCategoriesReceiver() {
            @Override
            public void gotCategoriesInTheBackground(List<VRRouteCategory> list) {

                VRRouteCategory desiredCategory = null;
                if (list != null) {
                    try {
                        Iterator<VRRouteCategory> iterator = list.iterator();
                        while (iterator.hasNext()) {
                            VRRouteCategory cat = iterator.next();
                            if (cat.getId() == id) {
                                desiredCategory = cat;
                                break;
                            }
                        }
                    } catch (Exception ignored) {
                    }
                }
                onResult.categoryFoundInBackground(desiredCategory);
            }
        }, false);
    }

    /**
     * Observable implementation of the same
     * @param id RouteCategoryId of the category you want to retrieve
     * @return an observable emitting the category, or null if none was found
     */
    public Observable<VRRouteCategory> getCategoryForId(final int id){
        // AsyncSubject emits only the last item and only at completion, so late subscribers still
        // get the category, even a null one.
        final AsyncSubject<VRRouteCategory> deferred = AsyncSubject.create();

        getCategoryForId(id, new VRRouteCategoryReceiver() {
            @Override
            public void categoryFoundInBackground(VRRouteCategory category) {
                deferred.onNext(category);
                deferred.onCompleted();
            }
        });

        return deferred.asObservable();
    }

    /**
     * Promise implementation of the same
     * @param id RouteCategoryId of the category you want to retrieve
     * @return a promise of the category, resolved with null if none was found
     */
    public Promise<VRRouteCategory> getCategoryForIdAsPromise(final int id){
        final Deferred<VRRouteCategory> deferred = Deferred.newDeferred();

        getCategoryForId(id, new VRRouteCategoryReceiver() {
            @Override
            public void categoryFoundInBackground(VRRouteCategory category) {
                deferred.resolve(category);
            }
        });

        return deferred;
    }

    /**
     * if mList has something that we have so far, use these
     * otherwise pick up the list from the cache file,
     * and download a fresh copy if there is none or it was updated more than one week ago
     */

    private void loadCategories(final VRRouteCategoriesReceiver onComplete, final boolean needsCopy) {
        if (mList != null) {
            onComplete.gotCategoriesInTheBackground(needsCopy ? getListCopy() : mList);
        }
        else{
            loadCategoriesFromFile();
            long lastModified = UserSettings.getInstance().getDateTrackCategoriesUpdated();
            // 1000 * 60 * 60 * 24 * 7 = 604,800,000 ms, one week. A stale list read from the file
            // stays in mList while the download runs, and the receiver is called only after the
            // download.
            boolean needsDownload = mList == null || System.currentTimeMillis() - lastModified > 1000L * 60 * 60 * 24 * 7;

            if (needsDownload) {
                loadCategoriesFromWeb(onComplete,needsCopy);
            } else {
                if (onComplete != null) {
                    onComplete.gotCategoriesInTheBackground(needsCopy ? getListCopy() :  mList);
                }
            }
        }
    }

    private String getFilePath() {
        VRAppFolder appFolder = VRAppFolderManager.getMainDefault();
        if (appFolder == null) {
            return null;
        }
        return appFolder.getTrackCategoriesListCacheFilePath();
    }

    private void loadCategoriesFromFile() {
        // 43: route categories list response
        VRWebServiceResponse response =
                HttpBaseService.parseFile(getFilePath(), 43);
        if (response != null && !response.isError()) {
            List<VRRouteCategory> loaded = response.getRouteCategories();
            // An empty list counts as nothing, so mList stays null and a download follows.
            if (loaded != null && !loaded.isEmpty()) {
                mList = loaded;
            }
        }
    }

    /**
     * @param onComplete {@link VRRouteCategoriesReceiver} : receives the list once loaded
     * @param needsCopy : Give a copy or send the mList directly
     */
    private void loadCategoriesFromWeb(final VRRouteCategoriesReceiver onComplete, final boolean needsCopy) {
        String filePath = getFilePath();
        // Without an app folder, the request is not told to store the result in a file.
        boolean useFilePathAsResult = filePath != null;
        Future<VRWebServiceResponse> futureResponse =
                HttpObjectService.getInstance().makeRouteCategoriesRequest(useFilePathAsResult, filePath);
        new AsyncRequest(futureResponse, new AsyncRequest.WebCallResultHandler() {
            @Override
            public void onResultFromBackThread(VRWebServiceResponse response) {
                // On error or an empty list, mList and the update date are left as they were. The
                // receiver is still called with whatever mList holds, which may be empty or null.
                if (!response.isError()) {
                    List<VRRouteCategory> loaded = response.getRouteCategories();
                    if (loaded != null && !loaded.isEmpty()) {
                        mList = loaded;
                        UserSettings.getInstance().setDateTrackCategoriesUpdated(
                                System.currentTimeMillis());
                    }
                }

                if (onComplete != null) {
                    onComplete.gotCategoriesInTheBackground(needsCopy ? getListCopy() :mList);
                }
            }
        }).start();
    }

    public interface VRRouteCategoriesReceiver {
        void gotCategoriesInTheBackground(List<VRRouteCategory> list);
    }

    public interface VRRouteCategoryReceiver{
        void categoryFoundInBackground(VRRouteCategory category);
    }
}
