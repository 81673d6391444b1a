/*
 * Fetches the maps XML, parses it into a MapsModel held in a static cache, and serves that cache
 * to callers as an Observable. getMapOptions goes through the cache-then-network service unless
 * quickLoad is set and a model already exists. Each fetched document is also handed to OnlineMaps
 * before parsing. A successful parse replaces the cache and emits on the modification subject,
 * while resetCache clears it so the next call fetches again.
 */
package com.normetia.viewranger.map_new.mapinfo;

import com.normetia.viewranger.map_new.data.MapsModel;
import com.normetia.viewranger.network.api.CacheService;
import com.normetia.viewranger.network.api.MapsService;

import org.simpleframework.xml.Serializer;
import org.simpleframework.xml.core.Persister;

import rx.Observable;
import rx.functions.Func1;
import rx.subjects.PublishSubject;

/**
 * Provides the list of available maps for purchase.
 */

public class MapOptions {

    /**
     * Receives a null item after every successful parse.
     */
    private static PublishSubject<Object> sModificationSubject = PublishSubject.create();

    /**
     * Last successfully parsed model, shared by all callers; null until the first parse or after
     * resetCache.
     */
    private static MapsModel sOrderedCache = null;

    public static Observable<MapsModel> getMapOptions(boolean quickLoad, boolean keepDetailsInMem) {

        if (sOrderedCache == null || quickLoad == false) {

            CacheService.CacheMode cacheMode = CacheService.CacheMode.ANY_CACHE_THEN_NETWORK;

            return MapsService.getInstance().getMapsXml(cacheMode).map(new Func1<String, MapsModel>() {
                @Override
                public MapsModel call(String maps) {
                    OnlineMaps.setMapsXML(maps);
                    setMapOptionsDetail(maps);
                    // If parsing failed, this still emits the previous cache, or null when there
                    // was none.
                    return sOrderedCache;
                }
            });
        } else {
            return Observable.just(sOrderedCache);
        }
    }

    public static void setMapOptionsDetail(String xmlData) {
        if (xmlData == null) {
            return;
        }

        MapsModel newCache = parseXML(xmlData);

        if (newCache == null) {
            return;
        }

        sOrderedCache = newCache;

        // Emitted only after the cache has been swapped, so a listener reading the cache sees the
        // new model.
        sModificationSubject.onNext(null);
    }

    private static MapsModel parseXML(String xmlData) {
        Serializer serializer = new Persister();

        MapsModel maps = null;

        try{
            // The false argument turns off strict mode, so XML content with no matching field is
            // ignored. Any failure is only logged and yields null, which leaves the cached model
            // untouched.
            maps = serializer.read(MapsModel.class, xmlData, false);

        }catch(Exception e){
            e.printStackTrace();
        }

        return maps;
    }

    public static void resetCache(){
        sOrderedCache = null;
    }

}
