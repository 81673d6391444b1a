/*
 * Exposes the ids of all saved online maps as an observable list, wrapping each id in a lazy
 * handle that asks the SavedOnlineMaps store for the full map info only when requested. The id
 * list is replaced as a whole on the main thread by update(), which is run from inside the
 * modification observable whenever the store reports a change. After each replacement an event is
 * pushed on the collection's own subject so observers can read size() and get() again. Until the
 * first reload finishes, the collection reports zero items.
 */
package com.normetia.viewranger.ui.maps.data;

import android.app.Activity;

import com.normetia.viewranger.map_new.mapinfo.SavedOnlineMapInfo;
import com.normetia.viewranger.map_new.mapinfo.SavedOnlineMaps;
import com.normetia.viewranger.models.DelayedObservableModel;
import com.normetia.viewranger.models.ObservableCollection;
import com.normetia.viewranger.ui.dialog.UnknownErrorDetailsDialog;

import gnu.trove.list.array.TLongArrayList;

import rx.Observable;
import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Func1;
import rx.subjects.PublishSubject;

public class SavedOnlineMapsCollection implements ObservableCollection<SavedOnlineMapsCollection.DelayedSavedOnlineMap> {

    /**
     * Snapshot of map ids from the last successful reload; stays null until then and is swapped
     * wholesale rather than edited in place.
     */
    TLongArrayList mModelIds;
    /**
     * Emits a null item after each reload; it is the only event that reaches subscribers of
     * getModificationObservable.
     */
    PublishSubject<Object> mModificationSubject = PublishSubject.create();
    Activity mActivity;

    public static class DelayedSavedOnlineMap implements DelayedObservableModel<SavedOnlineMapInfo> {

        private long mId;

        public DelayedSavedOnlineMap(long mId) {
            this.mId = mId;

        }

        @Override
        public Observable<SavedOnlineMapInfo> getModel() {
            // The store lookup happens on each call, so a handle holds nothing but the id.
            return SavedOnlineMaps.getInstance().getById(mId);
        }

        @Override
        public rx.Observable<Object> getModificationObservable() {
            return null;
        }
    }

    /**
     * The id list is stored before the subject fires, because listeners woken by the signal read
     * mModelIds straight away.
     */
    private void update() {
        rx.Observable<TLongArrayList> idsOfAllSavedOnlineMaps = SavedOnlineMaps.getInstance().getIdsOfAllSavedOnlineMaps();
        idsOfAllSavedOnlineMaps.observeOn(AndroidSchedulers.mainThread()).subscribe(new Subscriber<TLongArrayList>() {
            @Override
            public void onCompleted() {

            }

            @Override
            public void onError(Throwable e) {
                UnknownErrorDetailsDialog.show(mActivity, e);
            }

            @Override
            public void onNext(TLongArrayList ids) {
                mModelIds = ids;
                mModificationSubject.onNext(null);
            }
        });
    }

    @Override
    public int size() {
        if(mModelIds == null) {
            return 0;
        }
        return mModelIds.size();
    }

    @Override
    public DelayedSavedOnlineMap get(int i) {
        // The index refers to the current snapshot; a reload between size() and get() can change
        // which id sits at i.
        return new DelayedSavedOnlineMap(mModelIds.get(i));
    }

    @Override
    public rx.Observable<Object> getModificationObservable() {
        // Store modifications trigger a reload of the ids; the events themselves are filtered out
        return mModificationSubject.mergeWith(SavedOnlineMaps.getInstance().getModifiedObservable().filter(new Func1<Boolean, Boolean>() {
            @Override
            public Boolean call(Boolean bool) {
                // update() is called only from here, so ids are fetched only while something
                // subscribes to this observable, and each store event per subscriber starts a
                // fresh fetch.
                update();
                return false;
            }
        }));    }

    @Override
    public boolean isLoading() {
        return false;
    }
}
