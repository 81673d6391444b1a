/*
 * Client-side handle for one request: it wraps the payload in a DataPackage with a fresh id and
 * exposes the single reply as an Observable. RequestHandler feeds either the reply through
 * processResponse or a send failure through onNotAbleToSend into the same PublishSubject.
 */
package com.normetia.viewranger.wearcommunication;

import java.io.IOException;
import java.io.Serializable;
import java.util.concurrent.TimeUnit;

import rx.Observable;
import rx.functions.Action1;
import rx.subjects.PublishSubject;

public class WearRequest<T extends Serializable, K extends Serializable> {

    public static enum Status { UNSENT, QUEUED, WAITING, COMPLETED, ERROR, TIMEOUT };

    /**
     * A PublishSubject replays nothing, so getObservable must be subscribed before the reply or
     * error arrives, or it is missed.
     */
    private PublishSubject<K>   mObservable = PublishSubject.create();
    private DataPackage         mDataPackage;
    private int                 mTimeout = 30;  // 30 seconds
    private RequestHandler      mRequestHandler;

    public WearRequest(String uri, T payload) {
        mDataPackage = new DataPackage(uri, payload);
    }

    public DataPackage getPackage() {
        return mDataPackage;
    }

    public void processResponse(DataPackage<K> response) {
        mObservable.onNext(response.getPayload());
        mObservable.onCompleted();
    }

    public Observable<K> getObservable() {
        Observable<K> obs = mObservable.asObservable();
        // A timeout of 0 or less turns the timeout off; with the default 30, no reply within 30
        // seconds of subscribing raises an error.
        if (mTimeout > 0) {
            obs = obs.timeout(mTimeout, TimeUnit.SECONDS);
            // Any error, including the IOException from a failed send, removes the request from
            // the handler's pending map. This relies on setRequestHandler having run, which
            // sendRequestTo does.
            obs = obs.doOnError(new Action1<Throwable>() {
                @Override
                public void call(Throwable throwable) {
                    mRequestHandler.timedOutRequest(WearRequest.this);
                }
            });
        }
        return obs;
    }

    public String getId() {
        return mDataPackage.getId();
    }

    // The status is not tracked.
    public void setStatus(Status status) {
    }

    public void setRequestHandler(RequestHandler handler) {
        mRequestHandler = handler;
    }

    public void onNotAbleToSend() {
        mObservable.onError(new IOException());
    }

    public void setTimeout(int timeout) {
        mTimeout = timeout;
    }
}
