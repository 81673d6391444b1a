package com.normetia.viewranger.android.route_storage;

import com.normetia.viewranger.JsonSerialization;
import com.normetia.viewranger.android.utils.UntetherUtils;
import com.normetia.viewranger.wearcommunication.requests.map.MapDetails;
import com.google.gson.Gson;
import com.google.gson.stream.JsonReader;

import java.io.File;
import java.io.FileReader;

import rx.Observable;
import rx.Subscriber;
import rx.schedulers.Schedulers;

/**
 * Map persisted on internal storage
 */
public class PersistedMap {

    /**
     * Return map for given routeId, blocking
     * @param routeId Id of route to retrieve map for
     * @return MapDetails if found, otherwise null
     */
    public static MapDetails mapForRouteBlocking( String routeId ){
        // Reads map.json from the route's folder. A missing file, or any read or parse failure,
        // gives null instead of an exception.
        Gson j = JsonSerialization.getGson();
        File routeDir = UntetherUtils.getRouteFolder( routeId );
        File mapFile = new File( routeDir, "map.json" );

        if (! mapFile.exists() )
            return null;

        try{
            return j.fromJson(new JsonReader(new FileReader(mapFile)), MapDetails.class);
        } catch (Exception e){
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Return observable which returns null or MapDetails associated with a route saved to storage
     * @param routeId ID of route to retrieve map for
     */
    public static Observable<MapDetails> getMapForRoute( String routeId ) {
        // Emits exactly one item, which may be null, then completes. The file read runs on the io
        // scheduler.
        return Observable.create(new Observable.OnSubscribe<MapDetails>() {

            @Override
            public void call(Subscriber<? super MapDetails> subscriber) {
                subscriber.onNext( mapForRouteBlocking( routeId ));
                subscriber.onCompleted();
            }
        }).subscribeOn(Schedulers.io());
    }
}
