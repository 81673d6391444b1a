package com.normetia.viewranger.wearable.model;

import android.os.Handler;
import android.os.Looper;

import com.normetia.viewranger.VRCoordinate;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Observer;

import rx.Observable;
import rx.subjects.PublishSubject;

/**
 * Base for state mirrored to the wearable. Subclasses emit on mModificationSubject and ModelSender
 * serialises them with toByteArray.
 */
public abstract class VRModel extends java.util.Observable {

    /**
     * A PublishSubject does not replay, so emissions made before anyone subscribes are lost.
     */
    protected PublishSubject<VRModel> mModificationSubject = PublishSubject.create();
    protected String mModelId;

    public VRModel(String modelId) {
        mModelId = modelId;
    }

    public String getModelId() {
        return mModelId;
    }

    /**
     * Null means "nothing to send" to ModelSender.
     */
    public byte[] toByteArray() { return null; }

    public void message(byte[] data) { }

    public Observable<VRModel> getModificationObservable() {
        return mModificationSubject.asObservable();
    }

    public void notifyDataModified() {
        mModificationSubject.onNext(this);
    }

    public void delObserver(Observer observer) {
        deleteObserver(observer);
    }

    /**
     * Observers registered with addObserver get the name of the changed field.
     */
    public void notifyObservers(String what) {
        setChanged();
        super.notifyObservers(what);
    }

    private long mOutdatedTimerDelay = -1;
    private Handler mOutdatedHandler = null;
    private final Runnable mOutdatedCheck = new Runnable() {
        @Override
        public void run() {
            onDataOutdated(true);
        }
    };

    /**
     * onDataOutdated(true) runs on the main thread once no entry has been refreshed for the given
     * time; -1 turns the check off.
     */
    protected void setOutdatedTimer(long milliseconds) {
        mOutdatedTimerDelay = milliseconds;
        entryRefreshed();
    }

    protected void entryRefreshed() {
        if (mOutdatedHandler == null) {
            mOutdatedHandler = new Handler(Looper.getMainLooper());
        }
        mOutdatedHandler.removeCallbacks(mOutdatedCheck);
        if (mOutdatedTimerDelay >= 0) {
            mOutdatedHandler.postDelayed(mOutdatedCheck, mOutdatedTimerDelay);
        }
    }

    protected void onDataOutdated(boolean outdated) {
    }

    public JSONObject coordinateToJson(VRCoordinate coordinate) {
        JSONObject o = new JSONObject();
        try {
            o.put("lat", coordinate.getLatitude());
            o.put("lon", coordinate.getLongitude());
        } catch (JSONException e) {
            e.printStackTrace();
            // Callers get null when either coordinate cannot be stored.
            o = null;
        }
        return o;
    }
}
