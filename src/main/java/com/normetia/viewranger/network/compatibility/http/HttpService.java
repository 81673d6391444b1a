/*
 * Offers two general requests built on HttpBaseService.doGet: a URL check exposed as a cached
 * Observable that starts at once, and a GET for any URL and request id whose Future comes from the
 * shared HttpExecutor.
 */
package com.normetia.viewranger.network.compatibility.http;

import com.normetia.viewranger.network.compatibility.VRWebServiceResponse;
import com.normetia.viewranger.ui.utils.VRSchedulers;

import java.util.concurrent.Callable;
import java.util.concurrent.Future;

import rx.Observable;
import rx.Subscriber;
import rx.functions.Func1;

public class HttpService extends HttpBaseService {
    private static HttpService sharedInstance;

    public static HttpService getInstance(){
        if(sharedInstance == null){
            sharedInstance = new HttpService();
        }
        return sharedInstance;
    }

    /**
     * Runs the GET on the network scheduler and shares it. cache() keeps the single result, so the
     * subscribe below and any later subscriber see the same response without a second request.
     */
    public Observable<VRWebServiceResponse> makeBoolURLCheckRequest(final String url){
        Observable<VRWebServiceResponse> response = Observable.create(new Observable.OnSubscribe<VRWebServiceResponse>() {
            @Override
            public void call(Subscriber<? super VRWebServiceResponse> subscriber) {
                VRWebServiceResponse vrResponse = doGet(url, 41);
                subscriber.onNext(vrResponse);
                subscriber.onCompleted();
            }
        }).subscribeOn(VRSchedulers.network()).cache();//Subsequent subscribes will receive cached response instead

        //Run it immediately
        response.onErrorReturn(new Func1<Throwable, VRWebServiceResponse>() {
            @Override
            public VRWebServiceResponse call(Throwable throwable) {
                // This early subscription maps an error to null, so starting the request never
                // raises an unhandled error; subscribers to the returned Observable still get the
                // original error from the cache.
                return null;
            }
        }).subscribe();

        return response;
    }



    /**
     * Wraps doGet for any URL and request id in a Callable on HttpExecutor and returns its Future.
     */
    public Future<VRWebServiceResponse> doURLGet(final String url, final int requestId){
        Callable<VRWebServiceResponse> statCallable = new Callable<VRWebServiceResponse>() {
            @Override
            public VRWebServiceResponse call() throws Exception {
                return doGet(url, requestId);
            }
        };
        return HttpExecutor.get().submit(statCallable);
    }
}
