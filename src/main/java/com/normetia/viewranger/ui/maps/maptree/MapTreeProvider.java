package com.normetia.viewranger.ui.maps.maptree;

import com.normetia.viewranger.android.VRApplication;
import com.normetia.viewranger.content.VRMapSearchController;
import com.normetia.viewranger.content.VRMapSearchItem;
import com.normetia.viewranger.map.VRMapPart;
import com.normetia.viewranger.map_new.mapinfo.MapInfo;
import com.normetia.viewranger.network.UserIdentity;
import com.normetia.viewranger.network.api.CacheService;
import com.normetia.viewranger.network.api.PremiumMapsService;
import com.normetia.viewranger.network.api.models.maps.PremiumMapApiModel;
import com.normetia.viewranger.settings.AppSettings;
import com.normetia.viewranger.utils.MiscUtils;
import com.normetia.viewranger.utils.TranslationUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;
import java.util.concurrent.TimeUnit;

import rx.Observable;
import rx.functions.Action1;
import rx.functions.Func1;
import rx.subjects.PublishSubject;

public class MapTreeProvider {
    private static MapTreeProvider sInstance;

    private PublishSubject<Object> mLocalMatchingChangedSubject = PublishSubject.create();

    /**
     * Held weakly, so the tree can be collected once no caller holds it; the next get() then
     * reloads it.
     */
    private WeakReference<PremiumMapApiModel> mCachedTree = null;
    private boolean mLoadedFromNetwork = false;
    private boolean mLoadedFromApiCache = false;

    private MapTreeProvider() {
        // Debouncing by 500 ms turns a burst of local map changes into one rematch. The rematch
        // runs only while the tree is still in memory.
        VRApplication.getApp().getMapController().getLocalMapsUpdatedObservable().debounce(500, TimeUnit.MILLISECONDS).subscribe(new Action1<Void>() {
            @Override
            public void call(Void aVoid) {
                if (mCachedTree != null) {
                    PremiumMapApiModel tree = mCachedTree.get();
                    if (tree != null) {
                        matchLocal(tree);
                    }
                }
            }
        });

        UserIdentity.getInstance().getLoginObservable().subscribe(new Action1<Void>() {
            @Override
            public void call(Void aVoid) {
                // The result is dropped; the load's map step still merges and stores the tree for
                // the new user.
                loadFromCache(true).subscribe();
            }
        });
    }

    public static MapTreeProvider getInstance() {
        if (sInstance != null) {
            return sInstance;
        } else {
            return sInstance = new MapTreeProvider();
        }
    }

    public Observable<PremiumMapApiModel> get(boolean allowServerCall) {
        PremiumMapApiModel tree = getFromMemory();
        // Serve from memory when server calls are not allowed, or when this tree already came from
        // the API cache or the network. Otherwise reload, which also refreshes from the network.
        if (tree != null && (!allowServerCall || mLoadedFromApiCache || mLoadedFromNetwork)) {
            return Observable.just(tree);
        } else {
            return loadFromCache(true);
        }
    }

    private Observable<PremiumMapApiModel> loadFromNetwork() {
        if (UserIdentity.getInstance().isUserLoggedIn() && MiscUtils.isNetworkConnected()) {
            return PremiumMapsService.getService().getMyMaps(CacheService.CacheMode.NETWORK_ONLY).map(new Func1<PremiumMapApiModel, PremiumMapApiModel>() {
                @Override
                public PremiumMapApiModel call(PremiumMapApiModel newTree) {
                    if (newTree != null) {
                        AppSettings.getInstance().setPremiumMapListUpdateFlag(false);

                        newTree = merge(newTree);

                        matchLocal(newTree);
                        // Both flags are set, so later get() calls reuse this tree without a
                        // server call.
                        mCachedTree = new WeakReference<>(newTree);
                        mLoadedFromNetwork = true;
                        mLoadedFromApiCache = true;

                        return newTree;
                    } else {
                        return null;
                    }
                }
            });
        } else {
            // When logged out or offline, listeners are still notified and null is emitted.
            mLocalMatchingChangedSubject.onNext(null);
            return Observable.just(null);
        }
    }

    private Observable<PremiumMapApiModel> loadFromCache(boolean updateFromNetwork) {
        Observable<PremiumMapApiModel> observable;
        if (UserIdentity.getInstance().isUserLoggedIn()) {
            CacheService.CacheMode mode = updateFromNetwork ? CacheService.CacheMode.CACHE_THEN_NETWORK_THEN_CACHE
                    : CacheService.CacheMode.CACHE_ONLY;

            observable = PremiumMapsService.getService().getMyMaps(mode);
        } else {
            observable = Observable.just(null);
        }

        // Errors become null, which the map step below turns into an empty tree.
        return observable.onErrorReturn(new Func1<Throwable, PremiumMapApiModel>() {
            @Override
            public PremiumMapApiModel call(Throwable throwable) {
                System.out.println(throwable.getMessage());
                return null;
            }
        }).map(new Func1<PremiumMapApiModel, PremiumMapApiModel>() {
            @Override
            public PremiumMapApiModel call(PremiumMapApiModel newTree) {
                if (newTree != null) {
                    AppSettings.getInstance().setPremiumMapListUpdateFlag(false);

                    newTree = merge(newTree);
                    mLoadedFromApiCache = true;
                } else {
                    // An empty tree still goes through matching, so maps on the device appear even
                    // without server data.
                    newTree = new PremiumMapApiModel();
                }

                matchLocal(newTree);

                // Replace the held tree only on the first load, when the weak reference was
                // emptied, or when the held tree did not come from the network. A tree installed
                // by loadFromNetwork is never displaced by a cache result while it is still
                // reachable.
                if (mCachedTree == null //localCached == null is obviously the first load, so use it
                        || mCachedTree.get() == null //the weak reference was empty, so assign our new copy even if its somewhat old
                        || (mCachedTree != null && !mLoadedFromNetwork) //we have local cached and the current one was not loaded from network, so use it too
                        ) {
                    mCachedTree = new WeakReference<>(newTree);
                    mLoadedFromNetwork = false;
                }

                return newTree;
            }
        });
    }

    private PremiumMapApiModel getFromMemory() {
        PremiumMapApiModel model = (mCachedTree != null ? mCachedTree.get() : null);

        if (model == null) {
            // Once the tree has been collected, the network flag is reset so the next
            // loadFromCache is allowed to install its result.
            mLoadedFromNetwork = false;
        }

        return model;
    }

    public Observable<PremiumMapApiModel> updateFromNetwork() {
        Observable<PremiumMapApiModel> networkCall = loadFromNetwork();
        // cache() makes the internal subscription below and the caller's subscription share one
        // request. The internal subscribe starts the request even if the caller never subscribes.
        // Errors are swallowed only for that internal subscriber; the caller still receives them.
        networkCall = networkCall.cache();

        networkCall.onErrorReturn(new Func1<Throwable, PremiumMapApiModel>() {
            @Override
            public PremiumMapApiModel call(Throwable throwable) {
                return null; //Just swallow any errors
            }
        }).subscribe();

        return networkCall;
    }

    /**
     * Only the referent is dropped; getFromMemory resets the network flag on the next read.
     */
    public void clearCache() {
        if (mCachedTree != null) {
            mCachedTree.clear();
        }
    }

    /**
     * Merges the fetched tree into the tree already in memory and returns the in-memory one, so
     * local file matching done earlier survives. With nothing in memory, the fetched tree is held
     * and returned unchanged.
     */
    private PremiumMapApiModel merge(PremiumMapApiModel newTree) {
        PremiumMapApiModel localCached = mCachedTree != null ? mCachedTree.get() : null;

        if (localCached == null) { //no local copy so use whatever we have
            mCachedTree = new WeakReference<>(newTree);
            return newTree;
        }

        //find out which countries are missing from newTree but present in localCached
        Set<Integer> countryIdsMissing = new HashSet<>();

        ArrayList<PremiumMapApiModel.CategoryItem> oldCategories = localCached.getCategories();
        if (oldCategories != null) {
            // Locks the same list object other threads lock while iterating it.
            synchronized (oldCategories) {
                for (PremiumMapApiModel.CategoryItem oldCategory : oldCategories) {
                    countryIdsMissing.add(oldCategory.countryId);
                }
            }
        }

        // Categories without a category id are skipped before their country is cleared from the
        // missing set. A country whose fetched categories all lack an id is therefore deleted.
        for (PremiumMapApiModel.CategoryItem newCategory : newTree.getCategories()) {
            if (newCategory.categoryId == null) {
                continue;
            }

            if (newCategory.countryId != null) {
                countryIdsMissing.remove(newCategory.countryId);
            }

            PremiumMapApiModel.CategoryItem localCategory = localCached.getCategory(newCategory.categoryId);

            if (localCategory == null) {
                localCached.addCategory(newCategory);
            } else {
                //We dont need to move contents, either sub-categories or maps...
                merge(localCategory, newCategory);

                //...but we need title e.g. if language has changed...
                localCategory.setTitle(newCategory.getTitle());
            }
        }

        //remove missing countries from our local copy
        for (Integer id : countryIdsMissing) {
            // Every country seen in memory but not in the fetched tree is deleted. For example,
            // held countries {1, 2, 3} and fetched countries {1, 3} delete the entry for 2. The
            // country id is what is passed here.
            localCached.deleteCategory(id);
        }

        return localCached;
    }

    /**
     * Recursive merge of one category. New subcategories and maps are added by reference; existing
     * ones keep their local state.
     */
    private void merge(PremiumMapApiModel.CategoryItem localCachedCategory, PremiumMapApiModel.CategoryItem newTreeCategory) {
        if (newTreeCategory.getSubCategories() != null && !newTreeCategory.getSubCategories().isEmpty()) {
            for (PremiumMapApiModel.CategoryItem newTreeSubCategory : newTreeCategory.getSubCategories()) {
                Integer categoryId = newTreeSubCategory.categoryId;

                if (categoryId == null) {
                    continue;
                }

                PremiumMapApiModel.CategoryItem localCachedSubCategory = localCachedCategory.getSubCategory(categoryId);
                //Add the sub-category if we have no local copy, otherwise merge into the local copy
                if (localCachedSubCategory == null) {
                    localCachedCategory.addSubCategory(newTreeSubCategory);
                } else {
                    merge(localCachedSubCategory, newTreeSubCategory);
                    //We dont need to move contents, either sub-categories or maps...
                    //...but we need title e.g. if language has changed...
                    localCachedSubCategory.setTitle(newTreeSubCategory.getTitle());
                }
            }
        }

        //Add new maps but merge if changed
        if (newTreeCategory.getMaps() != null && !newTreeCategory.getMaps().isEmpty()) {
            List<PremiumMapApiModel.AvailableMapInfo> maps = newTreeCategory.getMaps();

            synchronized (maps) {
                for (PremiumMapApiModel.AvailableMapInfo newTreeMap : maps) {
                    if (newTreeMap == null) {
                        return;
                    }

                    Integer registryId = newTreeMap.registryId;
                    // Fetched entries marked as illegal immigrants are never merged in.
                    if (registryId == null || newTreeMap.isIllegalImmigrant) {
                        continue;
                    }

                    PremiumMapApiModel.AvailableMapInfo localMap = localCachedCategory.getMap(registryId.intValue());
                    //Look for illegal immigrant map to which we must link
                    if (localMap == null) {
                        // A device-only entry for the same map is linked instead of adding a
                        // duplicate. The copied fields, including registryId and the flag, turn it
                        // into a regular entry while keeping its local state.
                        localMap = localCachedCategory.findIllegalImmigrant(newTreeMap);
                    }
                    if (localMap == null) {
                        localCachedCategory.addMap(newTreeMap);
                    } else {
                        //We don't need to replace all map contents.
                        localMap.description = newTreeMap.description;
                        localMap.previewUrl = newTreeMap.previewUrl;
                        localMap.coverageUrl = newTreeMap.coverageUrl;
                        localMap.registryId = newTreeMap.registryId;
                        localMap.isIllegalImmigrant = newTreeMap.isIllegalImmigrant;
                        localMap.note = newTreeMap.note;
                        localMap.name = newTreeMap.name;
                    }
                }
            }
        }

        //remove maps from local merged... if no longer exists
        if (localCachedCategory.getMaps() != null && !localCachedCategory.getMaps().isEmpty()) {
            List<PremiumMapApiModel.AvailableMapInfo> maps = localCachedCategory.getMaps();

            synchronized (maps) {
                Iterator<PremiumMapApiModel.AvailableMapInfo> iterator = maps.iterator();

                while (iterator.hasNext()) {
                    PremiumMapApiModel.AvailableMapInfo localMap = iterator.next();

                    // Illegal-immigrant entries exist only on the device, so their absence from
                    // the fetched tree never removes them.
                    if (localMap.isIllegalImmigrant) {
                        continue;
                    }

                    //See if we have it in newTree
                    PremiumMapApiModel.AvailableMapInfo newTreeMap = null;

                    if (localMap.registryId != null) {
                        newTreeMap = newTreeCategory.getMap(localMap.registryId.intValue());
                    }

                    if (newTreeMap == null) {
                        // Falls back to the hash id when there is no registry id or no fetched
                        // entry carries it.
                        newTreeMap = newTreeCategory.getMap(localMap.getHashId());
                    }

                    //We don't have the map in newTree, so it is removed
                    if (newTreeMap == null) {
                        iterator.remove();
                    }
                }
            }
        }

        //Add new MapTilesInfo but merge if changed
        if (newTreeCategory.getMapTiles() != null && !newTreeCategory.getMapTiles().isEmpty()) {
            Collection<PremiumMapApiModel.MapTilesInfo> mapTiles = newTreeCategory.getMapTiles();

            for (PremiumMapApiModel.MapTilesInfo newTreeMapTiles : mapTiles) {
                // Tile collections are keyed by country and scale. Only the server-side fields are
                // refreshed, so the downloaded filenames are kept.
                PremiumMapApiModel.MapTilesInfo localTiles = localCachedCategory.getMapTile(newTreeMapTiles.countryId, newTreeMapTiles.scale);

                if (localTiles == null) {
                    localCachedCategory.addMapTile(newTreeMapTiles);
                } else {
                    //Don't replace local filename
                    localTiles.previewUrl = newTreeMapTiles.previewUrl;
                    localTiles.copyrightIcon = newTreeMapTiles.copyrightIcon;
                    localTiles.setName(newTreeMapTiles.getName());
                    localTiles.layerId = newTreeMapTiles.layerId;
                }
            }
        }
    }

    /**
     * Serialised because it runs from the debounced local-maps callback and from the load
     * callbacks, all mutating the same tree.
     */
    private synchronized void matchLocal(PremiumMapApiModel tree) {
        // A fresh matcher per run, since all its maps and sets hold per-run state.
        LocalMapsMatcher matcher = new LocalMapsMatcher(tree);
        matcher.match();
    }

    public Observable<Object> getLocalMatchingChangedObservable() {
        return mLocalMatchingChangedSubject.asObservable();
    }

    /**
     * Links tree entries to map files on the device and adds device-only maps and tile collections
     * to the tree. Each step removes what it matched from the unmatched sets.
     */
    private class LocalMapsMatcher {
        PremiumMapApiModel mMapTree;
        HashMap<String, VRMapPart> localMapsByFileName = new HashMap<>();
        HashMap<Integer, ArrayList<VRMapPart>> localMapsByRegistryId = new HashMap<>();
        HashMap<String, ArrayList<VRMapPart>> localMapsByHashId = new HashMap<>();
        HashMap<String, ArrayList<VRMapPart>> localMapsByHashIdWithoutScale = new HashMap<>();
        Set<String> unmatchedLocalMaps = new HashSet<>();
        Set<String> illegalLocalMaps = new HashSet<>();
        HashMap<String, VRMapPart> unmatchedMapTileCollections = new HashMap<>();
        HashMap<String, String> unmatchedLocalMapTiles = new HashMap<>();
        Set<MapInfo> currentMaps = new HashSet<>();
        HashMap<String, MapInfo> localMapToCurrentMap = new HashMap<>();

        public LocalMapsMatcher(PremiumMapApiModel tree) {
            mMapTree = tree;
        }

        /**
         * Order matters: prepare builds the indexes and unmatched sets that the other two steps
         * consume.
         */
        public void match() {
            prepare();
            matchMaps();
            matchTileCollections();
        }

        private void prepare() {
            List<VRMapPart> localPremiumMaps = VRApplication.getApp().getMapController().getPremiumMapList();

            if (localPremiumMaps == null) {
                return;
            }

            synchronized (localPremiumMaps) {
                for (VRMapPart vrMapPart : localPremiumMaps) {

                    if (vrMapPart.isHybridOnlineMap()) { //We have a generated tile layer, dont match it
                        continue;
                    }

                    if (vrMapPart.isMapTile()) {
                        //Collection hash id: concatenation of country and scale
                        String collectionId = (int) vrMapPart.getCountry() + ":" + vrMapPart.getScale() + "000";
                        //First collect partial information
                        unmatchedLocalMapTiles.put(vrMapPart.getFilename(), collectionId);

                        // The first tile seen stands for its whole collection.
                        if (!unmatchedMapTileCollections.containsKey(collectionId)) {
                            unmatchedMapTileCollections.put(collectionId, vrMapPart);
                        }
                    } else {
                        unmatchedLocalMaps.add(vrMapPart.getFilename());
                        localMapsByFileName.put(vrMapPart.getFilename(), vrMapPart);

                        // Parts with a registry id are indexed only by that id. The others are
                        // indexed by hash id both with and without scale.
                        if (vrMapPart.getRegistryId() != null) {
                            ArrayList<VRMapPart> maps = localMapsByRegistryId.get(vrMapPart.getRegistryId());
                            if (maps == null) {
                                maps = new ArrayList<>();
                                localMapsByRegistryId.put(vrMapPart.getRegistryId(), maps);
                            }
                            maps.add(vrMapPart);
                        } else {
                            String hash = vrMapPart.getHashId(true);
                            ArrayList<VRMapPart> maps = localMapsByHashId.get(hash);
                            if (maps == null) {
                                maps = new ArrayList<>();
                                localMapsByHashId.put(hash, maps);
                            }
                            maps.add(vrMapPart);

                            hash = vrMapPart.getHashId(false);
                            maps = localMapsByHashIdWithoutScale.get(hash);
                            if (maps == null) {
                                maps = new ArrayList<>();
                                localMapsByHashIdWithoutScale.put(hash, maps);
                            }
                            maps.add(vrMapPart);
                        }
                    }
                }
            }

            if (mMapTree.getCategories() != null) {
                for (PremiumMapApiModel.CategoryItem category : mMapTree.getCategories()) {
                    getAvailableMapsMap(category, currentMaps);
                }
            }

            //Forget about maps that don't exist any more
            removeMatchingForDisappearedMaps();

            // Files already linked to a tree entry are no longer unmatched. Illegal-immigrant
            // links are also remembered as upgradable.
            for (MapInfo map : currentMaps) {
                String filename = null;
                boolean isIllegalImmigrant = false;

                if (map instanceof PremiumMapApiModel.AvailableMapInfo) {
                    PremiumMapApiModel.AvailableMapInfo apiMap = (PremiumMapApiModel.AvailableMapInfo) map;
                    isIllegalImmigrant = apiMap.isIllegalImmigrant;
                    filename = apiMap.getLocalFileName();
                }

                if (map instanceof PremiumMapApiModel.MapZipEntry) {
                    PremiumMapApiModel.MapZipEntry mapEntry = (PremiumMapApiModel.MapZipEntry) map;

                    filename = mapEntry.getLocalFileName();
                }

                if (filename != null) {
                    unmatchedLocalMaps.remove(filename);
                    if (isIllegalImmigrant) { //We now want to upgrade this map
                        //keep it in the matched list to be overwritten by regular match if such maps exists
                        illegalLocalMaps.add(filename);
                    }

                    localMapToCurrentMap.put(filename, map); //To be used in cases where we no longer need it, e.g. when upgrading legal map
                }
            }
        }

        /**
         * Pick one part from the candidates. An unmatched file wins and is claimed. Otherwise,
         * unless preventUpgrading, a file still held by an illegal-immigrant entry is taken over:
         * that entry is removed from the tree so the caller's regular entry owns the file.
         */
        private VRMapPart getBestLocalMap(Collection<VRMapPart> mapParts, boolean preventUpgrading) {
            if (mapParts != null && !mapParts.isEmpty()) {
                VRMapPart matchingButIllegal = null;
                for (VRMapPart mapPart : mapParts) {
                    String filename = mapPart.getFilename();

                    //We have local map that we didn't see before, that will be our match
                    if (unmatchedLocalMaps.contains(filename)) {
                        // Claim the file so no other tree entry can match it in this run.
                        unmatchedLocalMaps.remove(filename);
                        return mapPart;
                    }

                    //In case we dont have a unmatched one, remeber one that is already matched but illegal, we might want to upgrade it
                    if (illegalLocalMaps.contains(filename)) {
                        matchingButIllegal = mapPart;
                    }
                }

                if (matchingButIllegal != null && !preventUpgrading) { //We have a matching map currently in use, but it is illegal now, and tree already has a map to replace it with: forget about old map and use new map
                    MapInfo currentMapInfo = localMapToCurrentMap.get(matchingButIllegal.getFilename());

                    if (currentMapInfo != null && currentMapInfo instanceof PremiumMapApiModel.AvailableMapInfo) {
                        illegalLocalMaps.remove(matchingButIllegal.getFilename());
                        PremiumMapApiModel.AvailableMapInfo currentMap = (PremiumMapApiModel.AvailableMapInfo) currentMapInfo;
                        mMapTree.removeMapRecursively(currentMap);
                        localMapToCurrentMap.remove(matchingButIllegal.getFilename());
                        return matchingButIllegal;
                    }
                }
            }

            return null;
        }

        /**
         * Lookup order is registry id, then hash id with scale, then hash id without scale; the
         * first tier that yields a part wins. Tiers whose key is null are skipped.
         */
        private VRMapPart getBestLocalMap(Integer registryId, String hashId, String hashIdWithoutScale, boolean preventUpgrading) {
            List<VRMapPart> possibleMaps;
            VRMapPart bestMap;

            if (registryId != null) { //Each map with registry id is by itself unique
                possibleMaps = localMapsByRegistryId.get(registryId);

                if (possibleMaps != null && !possibleMaps.isEmpty()) {
                    bestMap = getBestLocalMap(possibleMaps, preventUpgrading);

                    if (bestMap != null) {
                        return bestMap;
                    }
                }
            }

            //If if did not match by id... try to find by hash id (name + scale)
            if (hashId != null) {
                possibleMaps = localMapsByHashId.get(hashId);

                bestMap = getBestLocalMap(possibleMaps, preventUpgrading);

                if (bestMap != null) {
                    return bestMap;
                }
            }

            //As a last resort, find local maps by hash id, ignoring scale (mixed scale maps e.g.)
            if (hashIdWithoutScale != null) {
                possibleMaps = localMapsByHashIdWithoutScale.get(hashIdWithoutScale);

                bestMap = getBestLocalMap(possibleMaps, preventUpgrading);

                if (bestMap != null) {
                    return bestMap;
                }
            }

            return null;
        }

        /**
         * Clears links to files no longer on the device and notifies once per changed entry.
         * Illegal-immigrant entries then have no reason to exist, so they leave the tree and the
         * current set.
         */
        private void removeMatchingForDisappearedMaps() {
            Iterator<MapInfo> iMap = currentMaps.iterator();

            while (iMap.hasNext()) {
                boolean notify = false;
                MapInfo mapInfo = iMap.next();

                if (mapInfo instanceof PremiumMapApiModel.AvailableMapInfo) {
                    PremiumMapApiModel.AvailableMapInfo availableMapInfo = (PremiumMapApiModel.AvailableMapInfo) mapInfo;

                    String filename = availableMapInfo.getLocalFileName();

                    if (filename != null && !localMapsByFileName.containsKey(filename)) { //Matched map is missing at our local maps... remove it
                        notify = true;
                        availableMapInfo.setLocalFileName(null);

                        //If this is illegal map... illegal maps exist only on device
                        if (availableMapInfo.isIllegalImmigrant) {
                            mMapTree.removeMapRecursively(availableMapInfo);
                            iMap.remove();
                        }
                    }
                }

                if (mapInfo instanceof PremiumMapApiModel.MapZipEntry) {
                    PremiumMapApiModel.MapZipEntry mapZipEntry = (PremiumMapApiModel.MapZipEntry) mapInfo;
                    PremiumMapApiModel.AvailableMapInfo parentMap = mapZipEntry.parentMap;
                    String filename = mapZipEntry.getLocalFileName();

                    // A zip entry whose file is gone also unlinks its parent map.
                    if (parentMap != null && filename != null && !localMapsByFileName.containsKey(filename)) {
                        notify = true;
                        mapZipEntry.setLocalFilename(null);
                        parentMap.setLocalFileName(null);
                    }
                }

                if (notify) {
                    mLocalMatchingChangedSubject.onNext(null);
                }
            }
        }

        private void matchMaps() {
            if (mMapTree == null) {
                return;
            }

            //Find already matched maps and remove them from local maps
            for (MapInfo mapInfo : currentMaps) {
                // Entries typed "ZIP" are not matched here; their zip entries are matched in the
                // branch below.
                if (mapInfo instanceof PremiumMapApiModel.AvailableMapInfo && !((PremiumMapApiModel.AvailableMapInfo) mapInfo).dataType.equals("ZIP")) {
                    PremiumMapApiModel.AvailableMapInfo map = (PremiumMapApiModel.AvailableMapInfo) mapInfo;

                    VRMapPart localMap = null;

                    if (map.getLocalFileName() != null) {
                        localMap = localMapsByFileName.get(map.getLocalFileName());
                    }

                    //If we don't have a fixed filename, we will try to find filename with same registry id or name + scale
                    if (localMap == null) {
                        // Passing isIllegalImmigrant as preventUpgrading means an
                        // illegal-immigrant entry never takes over a file held by another
                        // illegal-immigrant entry.
                        localMap = getBestLocalMap(map.registryId, map.getHashId(), null, map.isIllegalImmigrant);
                    }

                    if (localMap != null) {
                        // Notify only when the setter reports a change.
                        if (map.setLocalFileName(localMap.getFilename())) {
                            mLocalMatchingChangedSubject.onNext(null);
                        }
                    }
                }

                if (mapInfo instanceof PremiumMapApiModel.MapZipEntry) {
                    PremiumMapApiModel.MapZipEntry entry = (PremiumMapApiModel.MapZipEntry) mapInfo;
                    PremiumMapApiModel.AvailableMapInfo parent = entry.parentMap;

                    if (parent != null) {
                        VRMapPart localMap = null;

                        if (entry.getLocalFileName() != null) {
                            localMap = localMapsByFileName.get(entry.getLocalFileName());
                        }

                        // A null mixedScale counts as false. Mixed-scale parents are looked up
                        // only by the hash without scale, others only by the hash with scale.
                        boolean mixedScale = parent.mixedScale != null && parent.mixedScale;

                        if (localMap == null) {
                            //If we don't have a fixed filename, we will try to find filename with same registry id or name + scale
                            localMap = getBestLocalMap(entry.registryId, mixedScale ? null : parent.getHashId(entry.internalName, true),
                                    mixedScale ? parent.getHashId(entry.internalName, false) : null, false);
                        }

                        if (localMap != null) {
                            if (entry.setLocalFilename(localMap.getFilename())) {
                                mLocalMatchingChangedSubject.onNext(null);
                            }
                        }
                    }
                }
            }

            //Local maps that didn't get matched, will be added as new categories
            for (String filename : unmatchedLocalMaps) {
                VRMapPart localMap = localMapsByFileName.get(filename);

                if (localMap == null) {
                    continue;
                }

                PremiumMapApiModel.CategoryItem category = mMapTree.getCategoryForCountry(localMap.getCountry());

                if (category == null) { //Create new category for this map
                    category = new PremiumMapApiModel.CategoryItem();
                    // A created category uses the country id as its category id too.
                    category.categoryId = category.countryId = (int) localMap.getCountry();
                    category.maps = new ArrayList<>();
                    category.setTitle(TranslationUtils.getNameOfCountry(localMap.getCountry()));

                    mMapTree.addCategory(category);
                }

                if (category != null) {
                    category.addMap(new PremiumMapApiModel.AvailableMapInfo(localMap));
                }
            }
        }

        private void matchTileCollections() {
            HashMap<String, PremiumMapApiModel.MapTilesInfo> remoteUnmatched = new HashMap<>();

            //Find remote collections, and remove matching local collections
            if (mMapTree.getCategories() != null) {
                for (PremiumMapApiModel.CategoryItem categoryItem : mMapTree.getCategories()) {
                    if (categoryItem.getMapTiles() != null) {
                        for (PremiumMapApiModel.MapTilesInfo mapTilesInfo : categoryItem.getMapTiles()) {
                            remoteUnmatched.put(mapTilesInfo.getHashId(), mapTilesInfo);
                        }
                    }
                }
            }

            //Do the matching between remote and unmatched collections
            for (Map.Entry<String, PremiumMapApiModel.MapTilesInfo> entry : remoteUnmatched.entrySet()) {
                String collectionId = entry.getKey();
                PremiumMapApiModel.MapTilesInfo tilesInfo = entry.getValue();

                // Collections present in the tree are no longer left to be added.
                unmatchedMapTileCollections.remove(collectionId);

                List<String> localFilenames = tilesInfo.getLocalFilenames();

                if (localFilenames == null) { //wasn't downloaded
                    continue;
                }

                List<String> missingMaps = null; //Not null list means something has changed and we need to update the list and notify

                //Remove downloaded tiles that not exist anymore
                synchronized (localFilenames) {
                    for (String filename : localFilenames) {
                        // Removing the filename leaves only tiles that belong to no known
                        // collection for the final loop.
                        String downloadedCollection = unmatchedLocalMapTiles.remove(filename);

                        if (downloadedCollection == null) { //We have a downloaded tile that doesn't exist as local map
                            if (missingMaps == null) {
                                missingMaps = new ArrayList<>();
                            }
                            // Missing names are gathered first and removed after the loop, since
                            // the list cannot be changed while it is being iterated.
                            missingMaps.add(filename); //Remember the missing ... its now safe to remove it as we are no longer iterating the list
                        }
                    }
                }

                if (missingMaps != null && !missingMaps.isEmpty()) { //We were missing some maps..
                    tilesInfo.removeLocalFileNames(missingMaps);

                    // Notify only when the collection has no downloaded tiles left.
                    if (!tilesInfo.hasLocalFilenames()) { //We have no downloaded tiles anymore, update UI
                        mLocalMatchingChangedSubject.onNext(null);
                    }
                }
            }

            //Remaining collections are downloaded, but not in MapTree - add new
            for (Map.Entry<String, VRMapPart> remaining : unmatchedMapTileCollections.entrySet()) {
                VRMapPart vrMapPart = remaining.getValue();

                // Stays 0 when the cached search list has no "VRC" entry at this scale. If several
                // entries match, the last one wins.
                int registryId = 0;
                final HashMap<Short, Vector<VRMapSearchItem>> availableMaps = VRMapSearchController.getAvailableMapListCached();
                if (availableMaps != null && !availableMaps.isEmpty()) {
                    final Vector<VRMapSearchItem> countryMaps = availableMaps.get(vrMapPart.getCountry());

                    if (countryMaps != null && !countryMaps.isEmpty()) {
                        for (VRMapSearchItem countryMap : countryMaps) {
                            // Local scales are in thousands, so 25 compares with 25000.
                            if (countryMap.getScale() == vrMapPart.getScale() * 1000 && countryMap.getType().equals("VRC")) {
                                registryId = countryMap.getIntId();
                            }
                        }
                    }
                }

                PremiumMapApiModel.MapTilesInfo tilesInfo = new PremiumMapApiModel.MapTilesInfo(vrMapPart.getCountry(), vrMapPart.getScale() * 1000, registryId);

                mMapTree.addTileInfo(tilesInfo);
                // Registered so that the last loop can attach the remaining tiles to this new
                // collection.
                remoteUnmatched.put(tilesInfo.getHashId(), tilesInfo); //one more is added, so this we can add missing files
            }

            //Add missing local tiles to collections
            for (Map.Entry<String, String> entry : unmatchedLocalMapTiles.entrySet()) {
                PremiumMapApiModel.MapTilesInfo collection = remoteUnmatched.get(entry.getValue());

                if (collection != null) {
                    boolean wasEmpty = !collection.hasLocalFilenames(); //So we can notify once when the content changed from empty to not empty state

                    //We might add the local tile to the same collection multiple times, we don't have any problem with that
                    collection.addLocalFileName(entry.getKey());

                    if (wasEmpty) {
                        mLocalMatchingChangedSubject.onNext(null);
                    }
                }
            }
        }


        /**
         * Collects the available maps of a category and its children into the given set
         *
         * @param categoryItem The category to find the maps from
         * @param map          The set the found maps are added to
         */
        private void getAvailableMapsMap(PremiumMapApiModel.CategoryItem categoryItem, Set<MapInfo> map) {
            if (categoryItem == null) {
                return;
            }

            //Get maps from a category
            if (categoryItem.maps != null) {
                synchronized (categoryItem.maps) {
                    for (PremiumMapApiModel.AvailableMapInfo availableMap : categoryItem.maps) {
                        if (availableMap == null) {
                            continue;
                        }
                        //Set the parent category
                        availableMap.setParentCategory(categoryItem);

                        // Maps with zip content contribute their zip entries instead of
                        // themselves, each linked to the parent map and category.
                        getAvailableMapsMap(availableMap, map);
                    }
                }
            }

            //Check for children categories
            if (categoryItem.children != null) {
                for (PremiumMapApiModel.CategoryItem child : categoryItem.children) {
                    //Process each child category
                    getAvailableMapsMap(child, map);
                }
            }
        }

        private void getAvailableMapsMap(PremiumMapApiModel.AvailableMapInfo availableMapInfo, Set<MapInfo> map) {
            if (availableMapInfo.zipContent != null) {
                for (PremiumMapApiModel.MapZipEntry zipEntry : availableMapInfo.zipContent) {
                    map.add(zipEntry);

                    zipEntry.parentMap = availableMapInfo;

                    if (availableMapInfo.parentCategory != null) {
                        zipEntry.parentCategory = availableMapInfo.parentCategory;
                    }
                }
            } else {
                map.add(availableMapInfo);
            }

            //Multipart maps take missing data from their parent map
            if (availableMapInfo.multiParts != null) {
                for (PremiumMapApiModel.AvailableMapInfo mapPart : availableMapInfo.multiParts) {
                    // Parts are filled from the parent map before they are collected.
                    mapPart.addMissingMultipartMapData(availableMapInfo);
                    getAvailableMapsMap(mapPart, map);
                }
            }
        }
    }
}
