/*
 * Builds a sectioned list of online map layers in which each distinct subscription type becomes
 * one section, headed by a SubscriptionGroupModel for that type's first layer. The constructor and
 * reloadMaps fetch layers from OnlineMaps.getOnlineMaps and hand them, on the main thread, to
 * update, which clears and refills the collection and then emits on mGotDataSubject.
 * getGlobalModificationObservable merges that signal with debounced OnlineMaps modifications, and
 * each of those modifications triggers reloadMaps. Layers of some countries are not listed one by
 * one: getCombinedLayer fetches map options asynchronously and adds CombinedSubscriptionModel rows
 * to the section when they arrive, which can be after the section was added.
 */
package com.normetia.viewranger.ui.maps.data;

import com.normetia.viewranger.map_new.data.MapModel;
import com.normetia.viewranger.map_new.data.MapsModel;
import com.normetia.viewranger.map_new.mapinfo.MapInfo;
import com.normetia.viewranger.map_new.mapinfo.MapOptions;
import com.normetia.viewranger.map_new.mapinfo.OnlineMapInfo;
import com.normetia.viewranger.map_new.mapinfo.OnlineMaps;
import com.normetia.viewranger.models.ObservableCollectionCollection;
import com.normetia.viewranger.models.ObservableCollectionWithHeader;
import com.normetia.viewranger.models.ObservableModel;
import com.normetia.viewranger.models.SimpleObservableCollection;

import java.util.Collection;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.TimeUnit;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.functions.Func1;
import rx.subjects.PublishSubject;

/**
 * Groups online map layers by subscription type, one section per type, headed by that type's first
 * map. The whole list is rebuilt on each load, and isLoading stays true until the first result
 * or error arrives.
 */
public class SubscriptionOnlineMapsCollection extends ObservableCollectionCollection {

    private boolean mLoading = false;
    /**
     * Emits null after each rebuild and after a failed first load; it is merged into the global
     * modification stream so observers refresh.
     */
    private PublishSubject<Object> mGotDataSubject = PublishSubject.create();

    public SubscriptionOnlineMapsCollection() {
        super();

        // Set before subscribing, so isLoading already reports true while the first fetch is
        // pending.
        mLoading = true;
        OnlineMaps.getOnlineMaps().observeOn(AndroidSchedulers.mainThread()).subscribe(new Action1<Collection<OnlineMapInfo>>() {
            @Override
            public void call(final Collection<OnlineMapInfo> onlineMapInfos) {
                SubscriptionOnlineMapsCollection.this.update(onlineMapInfos);
            }
        }, new Action1<Throwable>() {
            @Override
            public void call(Throwable throwable) {
                mLoading = false;
                throwable.printStackTrace();
                // Signals even on failure, so observers stop waiting and then see isLoading as
                // false.
                mGotDataSubject.onNext(null);
            }
        });
    }


    /**
     * Runs as a side effect of the debounced modification stream. Unlike the constructor, errors
     * here are only logged; mLoading is not changed and no signal is emitted.
     */
    protected void reloadMaps() {
        OnlineMaps.getOnlineMaps().observeOn(AndroidSchedulers.mainThread()).subscribe(new Action1<Collection<OnlineMapInfo>>() {
            @Override
            public void call(final Collection<OnlineMapInfo> onlineMapInfos) {
                SubscriptionOnlineMapsCollection.this.update(onlineMapInfos);
            }
        }, new Action1<Throwable>() {
            @Override
            public void call(Throwable throwable) {
                throwable.printStackTrace();
            }
        });
    }

    /**
     * Clears before the null check, so a null input leaves the collection empty and emits no
     * signal.
     */
    synchronized private void update(Collection<OnlineMapInfo> onlineMapCollection) {
        mLoading = false;
        this.clear();

        if (onlineMapCollection == null) return;

        // The TreeSet removes duplicate types and sorts them, so sections come out in String
        // order, for example "a" before "b", whatever the input order. Layers with a null type are
        // left out entirely.
        Set<String> subscriptionTypes = new TreeSet<>();

        for (OnlineMapInfo onlineMap : onlineMapCollection) {
            String subType = onlineMap.getSubscriptionType();
            if (subType == null) continue;
            subscriptionTypes.add(onlineMap.getSubscriptionType());
        }

        // Maps of a country other than 0 or 17 are replaced by a single combined layer per subscription
        for (String subType : subscriptionTypes) {
            // One inner collection per type; the full input is rescanned for each type, so the
            // work grows with types times layers.
            SimpleObservableCollection test = new SimpleObservableCollection();
            OnlineMapInfo firstMapInGroup = null;
            // Only the first layer of the group that falls under the combined rule calls
            // getCombinedLayer, and that call uses that layer's country. Later such layers in the
            // group add nothing, even if their country differs.
            boolean hasGB = false;
            for (OnlineMapInfo onlineMap : onlineMapCollection) {

                if (onlineMap.getSubscriptionType() == null || !onlineMap.getSubscriptionType().equals(subType)) continue;

                if (firstMapInGroup == null)  {
                    firstMapInGroup = onlineMap;
                }

                if (onlineMap.getCountry() != (short) 0 && onlineMap.getCountry() != (short) 17) {
                    if (!hasGB) {
                        short country;
                        country = onlineMap.getCountry();
                        getCombinedLayer(test, country);
                        hasGB = true;
                    }
                } else {
                    test.add(onlineMap);
                }

            }
            if (firstMapInGroup != null) {
                ObservableCollectionWithHeader item = new ObservableCollectionWithHeader(test);
                item.setHeader(new SubscriptionGroupModel(firstMapInGroup));
                this.add(item);
            }
        }
        // Emitted only after the whole rebuild, not after each section.
        mGotDataSubject.onNext(null);
    }

    @Override
    public boolean isLoading() {
        return mLoading;
    }

    @Override
    protected Observable<Object> getGlobalModificationObservable() {
        // The 500 ms debounce collapses a burst of modification events into one reload. The map
        // step returns null as the event value, and the reload itself is a side effect.
        return OnlineMaps.getModificationObservable()
                .debounce(500, TimeUnit.MILLISECONDS)
                .map(new Func1<Object, Object>() {
                    @Override
                    public Object call(Object o) {
                        reloadMaps();
                        return null;
                    }
                })
                .mergeWith(mGotDataSubject);
    }

    /**
     * Subscribes to map options and, for each MapModel whose country matches, builds one
     * CombinedSubscriptionModel from its PNG or JPG layers that have a numeric scale, then adds it
     * to the given collection. Id, preview and supplier URL keep the first value set. Descriptions
     * are joined, but a layer with scale 200000 or more is skipped once a description exists.
     * Example: scales 50000 "A", 250000 "B", 25000 "C" give "A & C"; if the 250000 layer comes
     * first, the result is "B & A & C".
     */
    private void getCombinedLayer(final SimpleObservableCollection test, final short country) {
        MapOptions.getMapOptions(false, false).observeOn(AndroidSchedulers.mainThread()).subscribe(new Action1<MapsModel>() {
            @Override
            public void call(MapsModel maps) {
                if (maps != null && maps.getMaps() != null) {

                    for (MapModel map : maps.getMaps()) {
                        if (map.getCountry() == country) {
                            CombinedSubscriptionModel model = new CombinedSubscriptionModel(map.getName(), map.getCountry());
                            for (OnlineMapInfo onlineMap : map.getLayers()) {
                                // getType must be non-null here, because equals is called on it.
                                if (onlineMap.getType().equals("PNG") || onlineMap.getType().equals("JPG")) {
                                    if (onlineMap.getNumScale() != null) {
                                        model.setLayerID(onlineMap.getId());
                                        model.setPreview(onlineMap.getPreview());
                                        model.setSupplierUrl(onlineMap.getIconURL());

                                        if (onlineMap.getNumScale() >= 200000 && model.getDesc() != null) continue;
                                        model.setDesc(onlineMap.getDesc());

                                    }
                                }
                            }
                            // Added even when no layer qualified; the model then has a null id and
                            // getIdAsInt returns -1.
                            test.add(model);
                        }
                    }
                }
            }
        }, new Action1<Throwable>() {
            @Override
            public void call(Throwable throwable) {
                throwable.printStackTrace();
            }
        });
    }


    /**
     * Section header. Its modification stream is the representative map's stream, so the header
     * refreshes when that layer changes.
     */
    public static class SubscriptionGroupModel implements ObservableModel {
        OnlineMapInfo mRepresentativeMap;

        public SubscriptionGroupModel(OnlineMapInfo presentativeMap) {
            mRepresentativeMap = presentativeMap;
        }

        @Override
        public Observable<Object> getModificationObservable() {
            return mRepresentativeMap.getModificationObservable();
        }

        public OnlineMapInfo getRepresentativeMap() {
            return mRepresentativeMap;
        }
    }

    /**
     * Non-static, so each instance is bound to its enclosing collection. The id, preview and
     * supplier setters keep only the first call's value; getModificationObservable returns null.
     */
    public class CombinedSubscriptionModel implements MapInfo {

        private String countryID;
        private String name;
        private String layerID;
        private String previewUrl;
        private String supplierUrl;
        private String description;

        /**
         * The country is stored as its decimal string, for example 17 becomes "17".
         */
        public CombinedSubscriptionModel(String mapName, int country) {
            this.countryID = String.valueOf(country);
            this.name = mapName;
        }

        @Override
        public String getName() {
            return this.name;
        }

        @Override
        public String getId() {
            return this.layerID;
        }

        public void setLayerID(String id) {
            if (layerID == null) {
                this.layerID = id;
            }
        }

        @Override
        public String getCountryId() {
            return this.countryID;
        }

        public void setPreview(String p) {
            if (previewUrl == null) {
                this.previewUrl = p;
            }
        }

        public void setSupplierUrl(String url) {
            if (supplierUrl == null) {
                this.supplierUrl = url;
            }
        }

        /**
         * The first call stores desc as given. Later calls append " & " plus desc, and a null desc
         * leaves the text unchanged. Example: "A", then null, then "C" gives "A & C". If the first
         * call passes null, the next call's value is stored as is.
         */
        public void setDesc(String desc) {
            if (description == null) {
                this.description = desc;
            } else {
                StringBuilder desc2 = new StringBuilder();
                desc2.append(this.description);
                if (desc != null) {
                    desc2.append(" & ");
                    desc2.append(desc);
                }
                this.description = desc2.toString();
            }
        }

        public String getDesc() {
            return description;
        }

        public String getPreview() {
            return previewUrl;
        }

        /**
         * Returns -1 when there is no id or the id is not a decimal integer: "42" gives 42, and
         * "12a" gives -1.
         */
        public int getIdAsInt() {
            if (layerID == null) {
                return -1;
            }
            try {
                return Integer.parseInt(this.layerID );
            } catch (NumberFormatException e) {
                return -1;
            }
        }

        @Override
        public Observable<Object> getModificationObservable() {
            return null;
        }
    }
}
