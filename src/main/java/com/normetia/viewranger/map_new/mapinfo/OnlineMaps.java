/*
 * Keeps a process-wide catalogue of online map layers, parsed from a maps XML document, and hands
 * it out through RxJava observables. setMapsXML fills two static caches: an id lookup and a list
 * in document order. It then signals sModificationSubject. The getters read those caches. When the
 * list is empty or a refresh is forced, they first wait for VRMapSearchController.updateMapList
 * and then return whatever the list holds. Tile providers are chosen per layer from the cached
 * info. resetCache clears both caches, so the next read goes back through the update path.
 */
package com.normetia.viewranger.map_new.mapinfo;

import com.normetia.viewranger.content.VRMapSearchController;
import com.normetia.viewranger.content.VRMapSearchItem;
import com.normetia.viewranger.map.ITileProvider;
import com.normetia.viewranger.map_new.data.MapModel;
import com.normetia.viewranger.map_new.data.MapsModel;
import com.normetia.viewranger.map_new.providers.HybridTileProvider;
import com.normetia.viewranger.map_new.providers.OnlineTileProvider;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Vector;

import org.simpleframework.xml.Serializer;
import org.simpleframework.xml.core.Persister;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Func1;
import rx.subjects.PublishSubject;

public class OnlineMaps {

    /**
     * sCache and sOrderedCache are replaced together by setMapsXML and cleared together by
     * resetCache, and both hold the same layer objects.
     */
    private static HashMap<Integer,OnlineMapInfo> sCache = null;
    private static ArrayList<OnlineMapInfo> sOrderedCache = null;
    private static PublishSubject<Object> sModificationSubject = PublishSubject.create();

    public static Observable<ArrayList<OnlineMapInfo>> getOnlineMaps() {
        return getOnlineMaps(false);
    }

    public static Observable<ArrayList<OnlineMapInfo>> getOnlineMapsForSubscriptionType(final String subscription_type) {
        // Layers with a null subscription type never match, even when subscription_type is null,
        // and the cached list order is kept.
        return getOnlineMaps().map(new Func1<ArrayList<OnlineMapInfo>, ArrayList<OnlineMapInfo>>() {
            @Override
            public ArrayList<OnlineMapInfo> call(ArrayList<OnlineMapInfo> onlineMapInfos) {
                ArrayList<OnlineMapInfo> filteredMaps = new ArrayList<>();
                for (OnlineMapInfo mapInfo : onlineMapInfos) {
                    if (mapInfo.getSubscriptionType() != null) {
                        if (mapInfo.getSubscriptionType().equals(subscription_type)) {
                            filteredMaps.add(mapInfo);
                        }
                    }
                }
                return filteredMaps;
            }
        });
    }

    public static Observable<ArrayList<OnlineMapInfo>> getOnlineMaps(boolean forceRefresh) {
        // An empty cached list is treated like no list, so a document that yielded no layers
        // triggers the update call on every read.
        if (sOrderedCache != null && !sOrderedCache.isEmpty() && !forceRefresh) {
            return Observable.just(sOrderedCache);
        }

        // The emitted search-item map is ignored; the result is the static list as it stands when
        // the update emits, which is null if nothing has filled it by then.
        return VRMapSearchController.updateMapList(forceRefresh, false).map(new Func1<HashMap<Short, Vector<VRMapSearchItem>>, ArrayList<OnlineMapInfo>>() {
            @Override
            public ArrayList<OnlineMapInfo> call(HashMap<Short, Vector<VRMapSearchItem>> shortVectorHashMap) {
                return sOrderedCache;
            }
        });
    }

    public static Observable<OnlineMapInfo> getOnlineMap(final int layerId) {
        // With no id map, the lookup scans the list from getOnlineMaps and emits null when no
        // layer has the id; with a map, it emits sCache.get(layerId), which is also null for an
        // unknown id.
        if (sCache == null || sCache.isEmpty()) {

            return getOnlineMaps().map(new Func1<Collection<OnlineMapInfo>, OnlineMapInfo>() {
                @Override
                public OnlineMapInfo call(Collection<OnlineMapInfo> onlineMapInfos) {
                    if (onlineMapInfos == null) {
                        return null;
                    }

                    for (OnlineMapInfo onlineMapInfo : onlineMapInfos) {
                        if (onlineMapInfo.getIdAsInt() == layerId) {
                            return onlineMapInfo;
                        }
                    }
                    return null;
                }
            });
        } else {
            return Observable.just(sCache.get(layerId));
        }
    }

    public static Observable<ITileProvider> getTileProviderForMap(OnlineMapInfo info) {
        // Layers that can join a hybrid map get a provider built asynchronously by
        // HybridTileProvider; any other layer gets an OnlineTileProvider keyed by its integer id
        // at once.
        if (info.canBePartOfHybridMap()) {
            return HybridTileProvider.create(info).cast(ITileProvider.class); // casting is necessary if we want to specify parent interface as result.
        } else {
            return Observable.just(new OnlineTileProvider(info.getIdAsInt())).cast(ITileProvider.class);
        }
    }

    public static Observable<ITileProvider> getTileProviderForLayerId(final int layerId) {
        return OnlineMaps.getOnlineMap(layerId).flatMap(new Func1<OnlineMapInfo, Observable<ITileProvider>>() {
            @Override
            public Observable<ITileProvider> call(OnlineMapInfo onlineMapInfo) {
                return getTileProviderForMap(onlineMapInfo);
            }
        });
    }

    /**
     * A parse failure returns 0 and leaves both caches and listeners untouched.
     */
    public static int setMapsXML(String xmlContents) {
        MapsModel mapModel = parseXML(xmlContents);
        if (mapModel == null) {
            return 0;
        }

        int newCount = 0; // 1 count per MapModel, not per MapInfo...

        HashMap<Integer,OnlineMapInfo> mapsById = new HashMap<Integer,OnlineMapInfo>();

        // re-emit as HashMap, looking for particular type (contained in country attribute)
        ArrayList<OnlineMapInfo> mapsOrdered = new ArrayList<OnlineMapInfo>();
        for (MapModel map : mapModel.getMaps()) {
            Integer country = map.getCountry();
            String mapName = map.getName();

            List<OnlineMapInfo> children = map.getLayers();

            if (children == null) continue;

            for (OnlineMapInfo child : children) {

                // Layers of a map with a null country are skipped. Country 0 takes every layer
                // without stamping a country, while any other country keeps only "PNG" layers and
                // stamps the country on each. Example: a country-0 map with two layers, a
                // country-5 map with one PNG and one JPG layer, and a null-country map with one
                // layer give three cached layers and a return of 3.
                if (country != null) {
                    if (country == 0)
                    { // all maps.
                        // A repeated layer id overwrites the earlier entry in the id map but
                        // appears twice in the ordered list.
                        mapsById.put(child.getIdAsInt(), child);
                        mapsOrdered.add(child);
                        continue;
                    } else if ("PNG".equals(child.getType())) {
                        child.setCountry(country.shortValue());
                        mapsById.put(child.getIdAsInt(), child);
                        mapsOrdered.add(child);
                    }
                }
            }
            // Counted for every map with a non-null layer list, even when the filter kept none of
            // its layers.
            newCount++;
        }

        // Both caches are swapped in before the signal, so listeners that read them see the new
        // data.
        sCache = mapsById;
        sOrderedCache = mapsOrdered;


        sModificationSubject.onNext(null);

        return newCount;
    }

    public static ArrayList<OnlineMapInfo> getCached() {
        return sOrderedCache;
    }

    /**
     * Scans the list rather than the id map, so with duplicate ids it returns the first
     * occurrence, where sCache holds the last.
     */
    public static OnlineMapInfo getCachedLayer(int id) {
        if (sOrderedCache == null) return null;
        for (OnlineMapInfo child : sOrderedCache) {
            if (child.getIdAsInt() == id) {
                return child;
            }
        }
        return null;
    }

    private static MapsModel parseXML(String maps_list) {
        try {
            Serializer serializer = new Persister();
            // The final false turns off Simple XML strict mode, so elements and attributes without
            // a matching field are ignored instead of failing the parse.
            MapsModel result = serializer.read(MapsModel.class, maps_list, false);
            return result;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    public static void resetCache() {
        // Listeners on the modification observable are not signalled here.
        sOrderedCache = null;
        sCache = null;
    }

    public static Observable<Object> getModificationObservable() {
        return sModificationSubject.asObservable();
    }

    public static Observable<ArrayList<OnlineMapInfo>> reloadFromNetwork() {
        // Forces the update path and delivers on the Android main thread. Any error becomes a
        // single null emission, and cache() runs the upstream once and replays the result to later
        // subscribers.
        Observable<ArrayList<OnlineMapInfo>> obs = getOnlineMaps(true).observeOn(AndroidSchedulers.mainThread()).onErrorReturn(new Func1<Throwable, ArrayList<OnlineMapInfo>>() {
            @Override
            public ArrayList<OnlineMapInfo> call(Throwable throwable) {
                return null;
            }
        }).cache();

        obs.onErrorReturn(new Func1<Throwable, ArrayList<OnlineMapInfo>>() {
            @Override
            public ArrayList<OnlineMapInfo> call(Throwable throwable) {
                return null;
            }
        });

        return obs;
    }
}
