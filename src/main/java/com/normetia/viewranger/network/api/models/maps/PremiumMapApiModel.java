/*
 * Holds a deserialized tree of premium map data. The root keeps top-level categories in an
 * embedded list; each category holds sub-categories, maps and tile layers, and a map can hold
 * multipart child maps and zip entries. Lookups walk the tree depth-first and return the first
 * match. Mutations signal observers through lazily created PublishSubjects, and these, the parent
 * links and the local filenames are transient, so they are absent after deserialization. Local
 * file state ties server entries to map parts on the device, which are resolved through the
 * application's map controller.
 */
package com.normetia.viewranger.network.api.models.maps;

import com.normetia.viewranger.VRCoordinate;
import com.normetia.viewranger.android.VRApplication;
import com.normetia.viewranger.map.VRMapPart;
import com.normetia.viewranger.map_new.mapinfo.MapInfo;
import com.normetia.viewranger.models.DelayedObservableModel;
import com.normetia.viewranger.models.ObservableCollection;
import com.normetia.viewranger.models.ObservableModel;
import com.normetia.viewranger.network.api.models.Pagination;
import com.normetia.viewranger.utils.TranslationUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.TimeUnit;

import rx.Observable;
import rx.functions.Func1;
import rx.subjects.PublishSubject;

/**
 * Root object of the tree. Top-level walks lock the category list itself, so they do not
 * interleave with adds and removes made through this class.
 */
public class PremiumMapApiModel implements Serializable, ObservableModel {

    @SuppressWarnings("unused")
    private Integer total_items;
    @SuppressWarnings("unused")
    private Pagination _links;
    /**
     * Initialized so that addCategory works on a new instance. A deserializer can still leave it
     * null, which is why the readers test for null first.
     */
    private Embedded _embedded = new Embedded();
    /**
     * Not serialized, so it is null after deserialization; getModificationSubject creates it on
     * first use.
     */
    private transient PublishSubject<Object> mModificationSubject = null;

    //region Categories
    public ArrayList<CategoryItem> getCategories() {
        // Returns the live list, not a copy. Callers that iterate it should lock on it the way the
        // methods below do.
        if (_embedded == null) return null;
        return _embedded.my_maps;
    }

    /**
     * Find the category object for a server category id
     */
    public CategoryItem
    getCategory(int category_id) {
        if (_embedded == null || _embedded.my_maps == null) return null;
        // Searches top-level categories only; findSubCategory also searches nested ones.
        synchronized (_embedded.my_maps) {
            for (CategoryItem ci : _embedded.my_maps) {
                // categoryId is an Integer. The null test avoids an unboxing exception, and
                // comparing with an int unboxes it, so values are compared rather than references.
                if (ci.categoryId != null && ci.categoryId == category_id) return ci;
            }
        }
        return null;
    }

    /**
     * Delete the category from the premium map model. No action performed against the server
     *
     * @return true if category was deleted
     */
    public boolean deleteCategory(int category_id) {
        // The lookup takes and releases its own lock before the lock below is taken again for the
        // removal.
        CategoryItem toDelete = getCategory(category_id);
        if (toDelete == null) return false;
        if (_embedded == null || _embedded.my_maps == null) return false;
        synchronized (_embedded.my_maps) {
            // CategoryItem does not override equals here, so remove matches this exact instance.
            boolean removed = _embedded.my_maps.remove(toDelete);
            if (removed) {
                // Emits null as a bare "changed" signal; subscribers receive no payload and must
                // re-read the model.
                getModificationSubject().onNext(null);
            }
            return removed;
        }
    }

    public void
    addCategory(CategoryItem category) {
        // The list is created on the first add.
        if (_embedded.my_maps == null) {
            _embedded.my_maps = new ArrayList<>();
        }
        synchronized (_embedded.my_maps) {
            _embedded.my_maps.add(category);
        }
        // The notification is sent after the lock is released.
        getModificationSubject().onNext(null);
    }

    /**
     * Removes the given map from all categories of the model.
     * No server deletion is performed
     *
     * @return true if the map was removed anywhere
     */
    public boolean removeMapRecursively(AvailableMapInfo map_to_delete) {
        if (_embedded == null || _embedded.my_maps == null) return false;
        synchronized (_embedded.my_maps) {
            boolean removed = false;
            // The loop does not stop at the first hit. Every category is visited, so a map held in
            // several places is removed from each of them.
            for (CategoryItem ci : _embedded.my_maps) {
                if (ci.removeMapRecursively(map_to_delete)) {
                    removed = true;
                }
            }
            return removed;
        }
    }
    //endregion Categories

    //region ObservableModel
    @Override
    public Observable<Object> getModificationObservable() {
        // asObservable hides the subject, so subscribers cannot push events into it.
        return getModificationSubject().asObservable();
    }

    private PublishSubject<Object> getModificationSubject() {
        if (mModificationSubject == null) {
            mModificationSubject = PublishSubject.create();
        }
        return mModificationSubject;
    }

    /**
     * Merges the root's stream with those of all categories at every depth. The list is built
     * once, at call time, so categories added later are not part of the returned stream.
     */
    public Observable<Object> getModificationObservableRecursively() {
        List<Observable<Object>> list = getModificationObservablesRecursively(null);
        return Observable.merge(list);
    }

    private List<Observable<Object>> getModificationObservablesRecursively(List<Observable<Object>> list) {
        if (list == null) {
            list = new ArrayList<>();
        }
        // The root comes first; then each top-level category appends itself and its children
        // depth-first. For example, a root with categories A (child A1) and B gives [root, A, A1,
        // B].
        list.add(getModificationObservable());
        if (_embedded != null && _embedded.my_maps != null) {
            synchronized (_embedded.my_maps) {
                for (CategoryItem ci : _embedded.my_maps) {
                    ci.getModificationObservablesRecursively(list);
                }
            }
        }
        return list;
    }
    //endregion

    /**
     * Finds a category in the model with the given {@code category_id}
     *
     * @return The category, or null it can not be found
     */
    public CategoryItem
    findSubCategory(int category_id) {
        if (_embedded == null || _embedded.my_maps == null) return null;
        synchronized (_embedded.my_maps) {
            for (CategoryItem cat : _embedded.my_maps) {
                // CategoryItem.findSubCategory tests the category itself before its children, so
                // top-level ids match too. The first match in depth-first order wins.
                CategoryItem ret_cat = cat.findSubCategory(category_id);
                if (ret_cat != null) return ret_cat;
            }
        }
        return null;
    }

    /**
     * Get the category for a particular country
     */
    public CategoryItem getCategoryForCountry(int countryId) {
        // Checks top-level categories only. addTileInfo relies on this to decide whether a new
        // country category is needed.
        if (_embedded == null || _embedded.my_maps == null) return null;
        synchronized (_embedded.my_maps) {
            for (CategoryItem ci : _embedded.my_maps) {
                if (ci.countryId != null && ci.countryId == countryId) return ci;
            }
        }
        return null;
    }

    /**
     * best_id is either "registry:<id>" or a hash id, as built by AvailableMapInfo.getBestId.
     */
    public AvailableMapInfo
    findMap(String best_id) {
        if (_embedded == null || _embedded.my_maps == null) return null;
        synchronized (_embedded.my_maps) {
            for (CategoryItem cat : _embedded.my_maps) {
                AvailableMapInfo ret_map = cat.findMap(best_id);
                if (ret_map != null) return ret_map;
            }
        }
        return null;
    }

    /**
     * Layer ids are compared only on maps listed directly in categories; multipart children are
     * not searched.
     */
    public AvailableMapInfo
    findMapByLayerId(int layerId) {
        if (_embedded == null || _embedded.my_maps == null) return null;
        synchronized (_embedded.my_maps) {
            for (CategoryItem cat : _embedded.my_maps) {
                AvailableMapInfo ret_map = cat.findMapByLayerId(layerId);
                if (ret_map != null) return ret_map;
            }
        }
        return null;
    }

    public AvailableMapInfo
    findMapByFileName(String filename) {
        if (_embedded == null || _embedded.my_maps == null) return null;
        synchronized (_embedded.my_maps) {
            for (CategoryItem cat : _embedded.my_maps) {
                AvailableMapInfo ret_map = cat.findMapByFileName(filename);
                if (ret_map != null) return ret_map;
            }
        }
        return null;
    }

    /**
     * Each category's getMapTile checks only its own tile list, so only tile layers stored
     * directly in top-level categories are found.
     */
    public MapTilesInfo
    findMapTile(int country_id, int scale) {
        if (_embedded == null || _embedded.my_maps == null) return null;
        synchronized (_embedded.my_maps) {
            for (CategoryItem cat : _embedded.my_maps) {
                MapTilesInfo ret = cat.getMapTile(country_id, scale);
                if (ret != null) return ret;
            }
        }
        return null;
    }

    /**
     * Adds the {@code tile_info} to the model, under the category of its country
     */
    public void
    addTileInfo(MapTilesInfo tile_info) {
        //create category if not yet exists
        CategoryItem category = getCategoryForCountry(tile_info.countryId);
        // No category exists for this country, so one is created and registered. addCategory fires
        // the root's change signal.
        if (category == null) {
            category = new CategoryItem();
            category.countryId = tile_info.countryId;
            // Because categoryId matches countryId, getCategory(countryId) also finds this
            // category.
            category.categoryId = category.countryId;//just make it unique :)
            // The country id is narrowed to a short before the country name is looked up.
            category.setTitle(TranslationUtils.getNameOfCountry(category.countryId.shortValue()));
            addCategory(category);
        }
        // Appends without checking for an existing layer with the same country and scale.
        // addMapTile sends no notification.
        category.addMapTile(tile_info);
    }

    /**
     * Return total number of maps and tiles in model. Use flags to control options
     *
     * @param get_sub_maps True means also count within sub categories
     * @param local_only True means only count objects with localFileNames set
     * @param include_maps True means include maps in result
     * @param include_tiles True means include tiles in result
     * @return The number of matching objects in the model
     */
    public int
    getCount(boolean get_sub_maps, boolean local_only, boolean include_maps, boolean include_tiles) {
        int count = 0;

        if (_embedded == null || _embedded.my_maps == null) return 0;
        synchronized (_embedded.my_maps) {
            for (CategoryItem cat : _embedded.my_maps) {
                // Each category applies the same flags; get_sub_maps decides whether it recurses
                // into its children.
                count += cat.getCount(get_sub_maps, local_only, include_maps, include_tiles);
            }
        }
        return count;
    }

    /**
     * Describes one map, either from the server or, through the VRMapPart constructor, from a file
     * found on the device.
     */
    public static class
    AvailableMapInfo implements Serializable, MapInfo {

        /**
         * Display name; getNameToDisplay prefers it over internalName.
         */
        public String name;
        /**
         * Child maps of a multipart map. Their parentMap is set by addMissingMultipartMapData.
         */
        public ArrayList<AvailableMapInfo> multiParts;
        public ArrayList<MapZipEntry> zipContent;
        public String dataType;
        public Integer registryId;

        private Integer serialNumber;
        /**
         * Used by getName and as the second part of the hash id.
         */
        @SuppressWarnings("FieldCanBeLocal")
        private String internalName;
        public String filesize;
        public Integer countryId;
        public Integer scale;
        public String description;
        public Integer layerId;
        @SuppressWarnings("unused")
        public Boolean mixedScale;
        public String previewUrl;
        public String copyrightIcon;
        @SuppressWarnings("unused")
        public String coverageUrl;
        public String note;

        //region Local state
        public Integer multiPartId = null;
        /**
         * Set only by the VRMapPart constructor; findIllegalImmigrant considers only entries with
         * this flag.
         */
        public boolean isIllegalImmigrant = false;
        /**
         * Parent links are not serialized. They stay null after deserialization until
         * addMissingMultipartMapData or setParentCategory sets them.
         */
        public transient AvailableMapInfo parentMap = null;
        public transient CategoryItem parentCategory = null;
        /**
         * Transient, so after deserialization every map reads as not stored locally until
         * setLocalFileName is called again.
         */
        private transient String localFileName;
        private transient PublishSubject<Object> mModificationSubject = null;
        //endregion

        /**
         * Constructor of an illegal immigrant: wraps a locally found map part.
         */
        public AvailableMapInfo(VRMapPart illegalImmigrant) {
            serialNumber = illegalImmigrant.mSerialNumberPrefix;
            internalName = illegalImmigrant.getTitle();
            countryId = (int)illegalImmigrant.getCountry();
            // Multiplies the part's scale by 1000; for example, a part scale of 50 is stored as
            // 50000.
            scale = illegalImmigrant.getScale()*1000;
            // The data type is fixed to "VRC", so getName's ZIP branch never applies to these
            // entries.
            dataType = "VRC";
            // String concatenation turns the size into text; for example, 1048576 becomes
            // "1048576".
            filesize = "" + illegalImmigrant.getFileSize();
            localFileName = illegalImmigrant.getFilename();
            isIllegalImmigrant = true;
            if (illegalImmigrant.getScaleLabel() != null) {
                note = illegalImmigrant.getScaleLabel();
            }
        }

        @Override
        public String getName() {
            // Only when internalName is null or empty and the type is ZIP does the name come from
            // the single zip entry. With zero or several entries, internalName (possibly empty) is
            // returned.
            if ((internalName == null || internalName.isEmpty()) && dataType.equals("ZIP")) {
                // single zip entry inside a zipped file
                if (zipContent != null && zipContent.size() == 1) {
                    return zipContent.get(0).internalName;
                }
            }
            return internalName;
        }

        public String getNameToDisplay() {
            if (name != null) return name;
            return internalName;
        }

        public boolean setLocalFileName(String filename) {
            // Taken together, the three clauses mean "the values differ, where two nulls count as
            // equal". An unchanged value returns false and emits nothing.
            if ((localFileName != null && filename == null) ||
                    (localFileName == null && filename != null) ||
                    (localFileName != null && filename != null && !localFileName.equals(filename))) {
                localFileName = filename;
                getModificationSubject().onNext(null);
                // The parent multipart map is also signalled, so observers of the parent see a
                // child's download state change.
                if (parentMap != null) parentMap.getModificationSubject().onNext(null);
                return true;
            }
            return false;
        }

        @SuppressWarnings("unused")
        public String getLocalFileName() {
            return localFileName;
        }

        @Override
        public String getId() {
            // String concatenation yields the text "null" when registryId is null.
            return "" + registryId;
        }

        @Override
        public String getCountryId() {
            return String.valueOf(countryId);
        }

        @Override
        public Observable<Object> getModificationObservable() {
            // The map part is resolved synchronously when this method is called. When it is found,
            // its own change stream is merged in, so changes to the file on the device also reach
            // subscribers.
            if (localFileName != null) {
                VRMapPart mp = VRApplication.getApp().getMapController().getMapByFilenameBlocking(getLocalFileName());
                if (mp != null) {
                    return getModificationSubject()
                            .mergeWith(mp.getModificationObservable());
                } else {
                    return getModificationSubject().asObservable();
                }
            } else {
                return getModificationSubject().asObservable();
            }
        }

        private PublishSubject<Object> getModificationSubject() {
            if (mModificationSubject == null) {
                mModificationSubject = PublishSubject.create();
            }
            return mModificationSubject;
        }

        public String getHashId() {
            // For example, serial 12, internal name "Lakes", country 44 and scale 50000 give
            // "12:Lakes:44:50000". Any null field prints as "null".
            return serialNumber + ":" + internalName + ":" + countryId + ":" + scale;
        }

        /**
         * Version of {@link #getHashId()} that takes the name as a parameter
         * and appends the scale only if {@code includeScale} is set.
         */
        public String getHashId(final String name, final boolean includeScale) {
            // With includeScale false, the same example gives "12:Lakes:44"; the caller's name
            // replaces internalName.
            String hashid = "";
            hashid += serialNumber;
            hashid += ":" + name;
            hashid += ":" + countryId;
            if (includeScale) {
                hashid += ":" + scale;
            }
            return hashid;
        }

        /**
         * id must not be null. It matches either the bare registry id, such as "123" (not
         * "registry:123"), or the full hash id including scale.
         */
        public boolean matchesId(String id) {
            // The stored value must equal the whole of id. This is a plain string comparison.
            if (registryId != null && id.equals("" + registryId)) {
                return true;
            } else if (id.equals(getHashId())) {
                return true;
            }
            return false;
        }

        public String getBestId() {
            // The "registry:" prefix keeps registry ids apart from hash ids. For example,
            // registryId 123 gives "registry:123".
            if (registryId != null) {
                return "registry:" + registryId;
            } else {
                return getHashId();
            }
        }

        public boolean hasLocallyStoredZipEntries(){
            // A null zip list means nothing is stored; otherwise the first entry with a local file
            // answers true.
            if(zipContent == null) return false;
            for(MapZipEntry entry : zipContent){
                if(entry.localFileName != null) return true;
            }
            return false;
        }

        public boolean hasLocallyStoredMultipartChildMaps() {
            if (multiParts == null) {
                return false;
            }
            // Only one level is inspected: each direct child counts if it has its own file or a
            // stored zip entry.
            for (AvailableMapInfo child : multiParts) {
                if (child.localFileName != null) {
                    return true;
                }
                if (child.hasLocallyStoredZipEntries()) {
                    return true;
                }
            }
            return false;
        }

        public AvailableMapInfo findMap(String best_id) {
            // Checks itself first, then each multipart child recursively, returning the first
            // match in depth-first order.
            if (getBestId().equals(best_id)) return this;
            if (multiParts != null) {
                for (AvailableMapInfo multipart : multiParts) {
                    AvailableMapInfo ret_map = multipart.findMap(best_id);
                    if (ret_map != null) return ret_map;
                }
            }
            return null;
        }

        public AvailableMapInfo
        findMapByFileName(String filename) {
            // Same traversal as findMap, but it matches the local filename; maps without a local
            // file never match.
            if (getLocalFileName() != null && getLocalFileName().equals(filename)) return this;
            if (multiParts != null) {
                for (AvailableMapInfo multipart : multiParts) {
                    AvailableMapInfo ret_map = multipart.findMapByFileName(filename);
                    if (ret_map != null) return ret_map;
                }
            }
            return null;
        }

        /**
         * Sometimes some of the multiparts have missing vital data. In this case take it
         * from the parent map
         */
        public void
        addMissingMultipartMapData(AvailableMapInfo mapInfo) {
            // Setting parentMap here is what lets setLocalFileName on a child also signal the
            // parent. Only missing fields are filled, and values the child already has are kept.
            parentMap = mapInfo;
            if (scale == null) scale = mapInfo.scale;
            if (countryId == null) countryId = mapInfo.countryId;
            if (serialNumber == null) serialNumber = mapInfo.serialNumber;
            if (previewUrl == null) previewUrl = mapInfo.previewUrl;
        }

        public void
        setParentCategory(CategoryItem category) {
            // Plain assignment; no change signal is sent.
            parentCategory = category;
        }
    }

    public static class
    MapZipEntry implements Serializable, MapInfo {
        public Integer registryId;
        public String internalName;
        @SuppressWarnings("FieldCanBeLocal")
        public transient CategoryItem parentCategory;
        public transient AvailableMapInfo parentMap;
        private transient String localFileName;
        /**
         * Package-private and created lazily by getModificationSubject.
         */
        transient PublishSubject<Object> mModificationSubject = null;

        @Override
        public String getName() {
            return internalName;
        }

        public String getLocalFileName() {
            return localFileName;
        }

        public boolean setLocalFilename(String filename) {
            if ((localFileName != null && filename == null) ||
                    (localFileName == null && filename != null) ||
                    (localFileName != null && filename != null && !localFileName.equals(filename))) {
                localFileName = filename;
                // When the zip holds exactly one entry, the parent map's local filename follows
                // the entry's, so the parent itself reads as stored locally and sends its own
                // signal from setLocalFileName.
                if (parentMap != null && parentMap.zipContent != null && parentMap.zipContent.size() == 1) {
                    parentMap.setLocalFileName(filename);
                }
                // The entry, its map and its category are all signalled, so observers at each
                // level of the tree see the change.
                getModificationSubject().onNext(null);//notify map part
                if (parentMap != null) {
                    parentMap.getModificationSubject().onNext(null);//notify availble map
                }
                if (parentCategory != null) {
                    parentCategory.getModificationSubject().onNext(null);//notify the category
                }
                return true;
            }
            return false;
        }

        @Override
        public String getId() {
            return "" + registryId;
        }

        @Override
        public String getCountryId() {
            // Delegates to the parent map, so parentMap must be set before this is called.
            return parentMap.getCountryId();
        }

        @Override
        public Observable<Object> getModificationObservable() {
            if (parentMap != null) {
                // The parent's stream may itself include the stream of the map part on the device,
                // so a change to that file reaches observers of the entry as well.
                return getModificationSubject().asObservable()
                        .mergeWith(parentMap.getModificationObservable());
            } else {
                return getModificationSubject().asObservable();
            }
        }

        private PublishSubject<Object> getModificationSubject() {
            if (mModificationSubject == null) {
                mModificationSubject = PublishSubject.create();
            }
            return mModificationSubject;
        }
    }

    public static class
    MapTilesInfo implements Serializable, MapInfo, ObservableCollection<DelayedMapTileItem> {
        /**
         * Leaves name and the ids unset; the other constructor fills them.
         */
        public MapTilesInfo() {
        }

        private transient PublishSubject<Object> mModificationSubject;
        public int countryId;
        public int scale;
        public int layerId;
        public String description;
        public String previewUrl;
        public String copyrightIcon;
        private String name; //e.g. "Great Britain map tiles"

        String coverageUrl;

        public MapTilesInfo(int countryId, int scale, int layerId) {
            this.countryId = countryId;
            this.scale = scale;
            this.layerId = layerId;
            // The name is the country's name followed by " map tiles"; the id is narrowed to a
            // short before the lookup.
            this.name = TranslationUtils.getNameOfCountry((short) countryId) + " map tiles";
        }

        @Override
        public String getName() {
            return name;
        }

        public void setName(String name) {
            // Same change test as setLocalFileName: it notifies only when the value actually
            // differs, treating two nulls as equal.
            if ((this.name == null && name != null) ||
                    (this.name != null && name == null) ||
                    (this.name != null && name != null && !this.name.equals(name))) {
                this.name = name;
                getModificationSubject().onNext(null);
            }
        }

        @Override
        public String getId() {
            // For example, layer 3, country 44 and scale 25000 give "3:44:25000".
            return "" + layerId + ":" + countryId + ":" + scale;
        }

        @Override
        public String getCountryId() {
            return String.valueOf(countryId);
        }

        public void
        addLocalFileName(String filename) {
            // There is no duplicate check, so adding the same filename twice makes it count twice
            // in size().
            if (localFileNames == null) {
                localFileNames = new ArrayList<>();
            }
            synchronized (localFileNames) {
                localFileNames.add(filename);
            }
            getModificationSubject().onNext(null);
        }

        public void
        removeLocalFileName(String filename) {
            if (localFileNames == null) {
                return;
            }
            synchronized (localFileNames) {
                // List.remove drops only the first occurrence of the filename.
                boolean removed = localFileNames.remove(filename);
                if (removed) {
                    getModificationSubject().onNext(null);
                }
            }
        }

        public void
        removeLocalFileNames(Collection<String> filenames) {
            if (localFileNames == null) {
                return;
            }
            // A batch removal sends at most one notification, after the lock is released.
            boolean anyRemoved = false;
            synchronized (localFileNames) {
                for (String fname : filenames) {
                    boolean removed = localFileNames.remove(fname);
                    if (removed) {
                        anyRemoved = true;
                    }
                }
            }
            if (anyRemoved) {
                getModificationSubject().onNext(null);
            }
        }


        /**
         * List of local filenames that belong to this map tile layer
         */
        private transient ArrayList<String> localFileNames;

        public List<String>
        getLocalFilenames() {
            // Returns the live list, or null.
            return localFileNames;
        }

        public boolean
        hasLocalFilename(String filename) {
            if (localFileNames == null) {
                return false;
            }
            synchronized (localFileNames) {
                return localFileNames.contains(filename);
            }
        }

        public boolean
        hasLocalFilenames() {
            // Reads the list without taking its lock.
            return localFileNames != null && !localFileNames.isEmpty();
        }

        public String getNearestLocalFilename(VRCoordinate origin) {
            // Without an origin there is nothing to measure from, so the first filename is
            // returned, or null if the list is empty.
            if (localFileNames == null || origin == null) {
                if (localFileNames != null && !localFileNames.isEmpty()) {
                    return localFileNames.get(0);
                }
                return null;
            }
            String ret = null;
            double nearest = Double.NaN;
            synchronized (localFileNames) {
                for (String localFilename : localFileNames) {
                    // Each lookup blocks. Files that no longer resolve to a map part are skipped,
                    // so the result can be null even when the list has names.
                    VRMapPart mapPart = VRApplication.getApp().getMapController().getMapByFilenameBlocking(localFilename);
                    if (mapPart == null) {
                        continue;
                    }
                    double dist = origin.distanceTo(mapPart.getCoordinateBounds().center());
                    // NaN marks "none found yet", so the first resolvable part is always taken and
                    // later ones replace it only if they are strictly closer. For example,
                    // distances 8 then 3 pick the second; distances 3 then 3 keep the first.
                    if (Double.isNaN(nearest) || nearest > dist) {
                        ret = localFilename;
                        nearest = dist;
                    }
                }
            }
            return ret;
        }

        public String getHashId() {
            // Unlike getId, this omits the layer; for example, country 44 and scale 25000 give
            // "44:25000".
            return "" + countryId + ":" + scale;
        }


        @Override
        public Observable<Object> getModificationObservable() {
            // Merges explicit changes with the controller's local-maps-updated events. The
            // debounce waits for 5000 ms of quiet after a burst of updates and then runs the
            // filter once.
            return getModificationSubject().asObservable()
                    .mergeWith(
                            VRApplication.getApp().getMapController().getLocalMapsUpdatedObservable()
                                    .debounce(5000, TimeUnit.MILLISECONDS)
                                    .filter(new Func1<Void, Boolean>() {
                                        @Override
                                        public Boolean call(Void aVoid) {
                                            // The filter passes an event only when at least one of
                                            // this layer's filenames no longer resolves to a map
                                            // part, which signals that a local tile file has gone.
                                            if (localFileNames == null) {
                                                return false;
                                            }
                                            boolean nullExists = false;
                                            synchronized (localFileNames) {
                                                for (String localFilename : localFileNames) {
                                                    if (VRApplication.getApp().getMapController().getMapByFilenameBlocking(localFilename) == null) {
                                                        nullExists = true;
                                                    }
                                                }
                                            }
                                            return nullExists;
                                        }
                                    }).cast(Object.class)
                    ).map(new Func1<Object, Object>() {
                        @Override
                        public Object call(Object o) {
                            return o;
                        }
                    });
        }

        private PublishSubject<Object> getModificationSubject() {
            if (mModificationSubject == null) {
                mModificationSubject = PublishSubject.create();
            }
            return mModificationSubject;
        }

        @Override
        public int size() {
            // Reports an empty collection while no filename has been added.
            if (localFileNames == null) {
                return 0;
            }
            return localFileNames.size();
        }

        @Override
        public DelayedMapTileItem get(int index) {
            // Builds a new wrapper on each call; index must be below size().
            return new DelayedMapTileItem(localFileNames.get(index), this);
        }

        @Override
        public boolean isLoading() {
            // Always reports that loading is finished.
            return false;
        }
    }

    /**
     * Defers turning a local tile filename into an AvailableMapInfo until getModel is called.
     */
    public static class DelayedMapTileItem implements DelayedObservableModel<AvailableMapInfo> {
        private String mFilename;
        private MapTilesInfo mParentCollection;

        public DelayedMapTileItem(String filename, MapTilesInfo parentCollection) {
            mFilename = filename;
            mParentCollection = parentCollection;
        }

        @Override
        public Observable<AvailableMapInfo> getModel() {
            // Looks up the map part at call time, blocking until the lookup returns.
            VRMapPart mapPart = VRApplication.getApp().getMapController().getMapByFilenameBlocking(mFilename);
            if (mapPart == null) {
                // Emits a single null item when the file is not known to the map controller.
                return Observable.just(null);
            }
            AvailableMapInfo mapinfo = new AvailableMapInfo(mapPart);
            mapinfo.previewUrl = mParentCollection.previewUrl;
            mapinfo.copyrightIcon = mParentCollection.copyrightIcon;
            return Observable.just(mapinfo);
        }

        @Override
        public Observable<Object> getModificationObservable() {
            return null;
        }
    }

    public static class
    CategoryItem implements Serializable, ObservableModel {
        public ArrayList<CategoryItem> children; // sub categories
        public ArrayList<AvailableMapInfo> maps;
        public ArrayList<MapTilesInfo> tiles;
        public Integer categoryId;
        public Integer countryId;
        /**
         * Holds the title; it is exposed through getTitle and setTitle.
         */
        private String category;//title of category

        private transient PublishSubject<Object> mModificationSubject = null;

        public String getTitle() {
            return category;
        }

        public void setTitle(String category) {
            // Unlike setName, this notifies even when the title is unchanged.
            this.category = category;
            getModificationSubject().onNext(null);
        }

        @Override
        public Observable<Object> getModificationObservable() {
            return getModificationSubject().asObservable();
        }

        public Observable<Object> getModificationObservableRecursively() {
            List<Observable<Object>> list = getModificationObservablesRecursively(null);
            // Covers this category and all its descendants. Like the root version, the list is
            // fixed at call time.
            return Observable.merge(list);
        }

        private List<Observable<Object>> getModificationObservablesRecursively(List<Observable<Object>> list) {
            if (list == null) {
                list = new ArrayList<>();
            }
            // Appends this category first, then each child's subtree, in depth-first order.
            list.add(getModificationObservable());
            if (children != null) {
                for (CategoryItem ci : children) {
                    ci.getModificationObservablesRecursively(list);
                }
            }
            return list;
        }

        private PublishSubject<Object> getModificationSubject() {
            if (mModificationSubject == null) {
                mModificationSubject = PublishSubject.create();
            }
            return mModificationSubject;
        }

        public ArrayList<CategoryItem> getSubCategories() {
            return children;
        }

        /**
         * Direct children only; findSubCategory searches deeper.
         */
        public CategoryItem getSubCategory(int categoryId) {
            if(children == null) return null;
            for(CategoryItem child : children){
                if(child.categoryId != null && child.categoryId == categoryId) return child;
            }
            return null;
        }

        public void addSubCategory(CategoryItem subCategory) {
            if (children == null) {
                children = new ArrayList<>();
            }
            // Neither locked nor checked for duplicates.
            children.add(subCategory);
            getModificationSubject().onNext(null);
        }

        public Integer getCategoryId() {
            return categoryId;
        }

        public CategoryItem
        findSubCategory(int category_id) {
            // Tests itself before its children, so the search includes the category it is called
            // on.
            if (categoryId != null && category_id == categoryId) return this;
            if (children == null) return null;
            for (PremiumMapApiModel.CategoryItem cat : children) {
                PremiumMapApiModel.CategoryItem ret = cat.findSubCategory(category_id);
                if (ret != null) return ret;
            }
            return null;
        }

        public List<PremiumMapApiModel.AvailableMapInfo>
        getMaps() {
            return maps;
        }

        /**
         * Appends into the caller's list, or into a new one when null is passed. The order is this
         * category's maps, then each child's, depth-first.
         */
        public List<PremiumMapApiModel.AvailableMapInfo>
        getMapsRecursively(List<PremiumMapApiModel.AvailableMapInfo> maps) {
            if (maps == null) {
                maps = new ArrayList<>();
            }
            if (this.maps != null) {
                synchronized (this.maps) {
                    maps.addAll(this.maps);
                }
            }
            if (children != null) {
                for (CategoryItem ci : children) {
                    ci.getMapsRecursively(maps);
                }
            }
            return maps;
        }

        public void
        addMap(PremiumMapApiModel.AvailableMapInfo available_map_info) {
            // Null maps are ignored, so no null is ever added through this method.
            if (available_map_info == null) return;
            if (maps == null) {
                maps = new ArrayList<PremiumMapApiModel.AvailableMapInfo>();
            }
            synchronized (maps) {
                maps.add(available_map_info);
            }
            getModificationSubject().onNext(null);
        }

        /**
         * @return true if map was removed
         */
        public boolean
        removeMap(PremiumMapApiModel.AvailableMapInfo map_to_remove) {
            if (maps == null) {
                return false;
            }
            boolean removed = false;
            synchronized (maps) {
                // The removal happens under the list's lock; the notification is sent after the
                // lock is released.
                removed = maps.remove(map_to_remove);
            }
            if (removed) {
                getModificationSubject().onNext(null);
            }
            return removed;
        }

        public boolean
        removeMapRecursively(final PremiumMapApiModel.AvailableMapInfo map_to_remove) {
            //see if we can remove from this category
            boolean removed = removeMap(map_to_remove);
            //now go though kids looking to remove
            if (children != null) {
                synchronized (children) {
                    for (CategoryItem ci : children) {
                        if (ci.removeMapRecursively(map_to_remove)) {
                            removed = true;
                        }
                    }
                }
            }
            return removed;
        }

        public AvailableMapInfo getMap(int registryId) {
            if(this.maps == null) return null;
            synchronized (this.maps){
                for(AvailableMapInfo map : maps){
                    // Unboxes only after the null test, comparing registry id values.
                    if(map.registryId != null && map.registryId == registryId) return map;
                }
            }
            return null;
        }

        public AvailableMapInfo getMap(String hashid){
            if(this.maps == null) return null;
            synchronized (this.maps){
                for(AvailableMapInfo map : maps){
                    // Only maps that have a registry id are compared against the hash id.
                    if(map.registryId != null && map.getHashId().equals(hashid)) return map;
                }
            }
            return null;
        }

        public AvailableMapInfo
        findMap(String best_id) {
            if (maps != null) {
                synchronized (maps) {
                    for (AvailableMapInfo map : maps) {
                        // Each map is matched on its best id. When it does not match and has
                        // multipart children, map.findMap searches them (and re-tests the map
                        // itself) before the next map is checked.
                        if (map.getBestId().equals(best_id)) {
                            return map;
                        } else if (map.multiParts != null) {
                            AvailableMapInfo ret_map = map.findMap(best_id);
                            if (ret_map != null) return ret_map;
                        }
                    }
                }
            }
            if (children != null) {
                // Sub-categories are searched only after all of this category's own maps.
                for (CategoryItem cat : children) {
                    AvailableMapInfo ret_map = cat.findMap(best_id);
                    if (ret_map != null) return ret_map;
                }
            }
            return null;
        }

        public AvailableMapInfo
        findMapByLayerId(int layerId) {
            if (maps != null) {
                synchronized (maps) {
                    for (AvailableMapInfo map : maps) {
                        // Compares layer ids of direct maps only, then of sub-categories;
                        // multipart children are not checked.
                        if (map.layerId != null && map.layerId == layerId) {
                            return map;
                        }
                    }
                }
            }
            if (children != null) {
                for (CategoryItem cat : children) {
                    AvailableMapInfo ret_map = cat.findMapByLayerId(layerId);
                    if (ret_map != null) return ret_map;
                }
            }
            return null;
        }

        public AvailableMapInfo
        findMapByFileName(String filename) {
            if (maps != null) {
                synchronized (maps) {
                    for (AvailableMapInfo map : maps) {
                        // Maps without a local file are skipped, but their multipart children are
                        // still searched.
                        if (map.getLocalFileName() != null && map.getLocalFileName().equals(filename)) {
                            return map;
                        } else if (map.multiParts != null) {
                            AvailableMapInfo ret_map = map.findMapByFileName(filename);
                            if (ret_map != null) return ret_map;
                        }
                    }
                }
            }
            if (children != null) {
                for (CategoryItem cat : children) {
                    AvailableMapInfo ret_map = cat.findMapByFileName(filename);
                    if (ret_map != null) return ret_map;
                }
            }
            return null;
        }


        // Finds a map info object that has the same registry id as the parameter.
        // If not found it checks the illegal immigrants of this category for one whose
        // local filename or hash id matches the parameter's.
        // Returns matching object or null
        public AvailableMapInfo
        findIllegalImmigrant(AvailableMapInfo detectedMapInfo) {

            // Tries the registry id first, against any map in this category, not only illegal
            // immigrants.
            if (detectedMapInfo.registryId != null) {
                PremiumMapApiModel.AvailableMapInfo clientMap = getMap(detectedMapInfo.registryId.intValue());

                if (clientMap != null) {
                    return clientMap;
                }
            }

            //couldn't find match by registry id, so trying a different method...
            if (maps == null) {
                return null;
            }

            // The detected map's hash id is computed once, outside the loop.
            String detected_h_id = detectedMapInfo.getHashId();

            synchronized (maps) {

                for (AvailableMapInfo map : maps) {

                    if (!map.isIllegalImmigrant) {
                        continue;
                    }

                    // A shared local filename is tested before the hash id; both must be non-null
                    // to match.
                    if (detectedMapInfo.getLocalFileName() != null && map.getLocalFileName() != null &&
                            detectedMapInfo.getLocalFileName().equals(map.getLocalFileName())) {
                        return map;
                    }

                    String map_h_id = map.getHashId();
                    // The hash id includes serial, name, country and scale, so all four must
                    // agree.
                    if (map_h_id.equals(detected_h_id)) {
                        return map;
                    }
                }
            }

            return null;

        }

        /**
         * Get the number of maps in this category
         * @param get_sub_maps True means also count within sub categories
         * @param local_only True means only count objects with localFileNames set
         * @param include_maps True means include maps in result
         * @param include_tiles True means include tiles in result
         * @return The number of matching objects in this category
         */
        public int
        getCount(boolean get_sub_maps, boolean local_only, boolean include_maps, boolean include_tiles) {
            // Maps that have at least one locally stored zip entry are counted per zip entry
            // rather than once. For example, a map with 3 entries, 2 of them downloaded, adds 2
            // with local_only and 3 without it.
            int count = 0;

            if (include_maps && maps != null) {
                synchronized (maps) {
                    for (AvailableMapInfo map : maps) {
                        if(map == null) {
                            continue;
                        }else if (map.hasLocallyStoredZipEntries()) {
                            // hasLocallyStoredZipEntries has just confirmed that zipContent is not
                            // null.
                            for (MapZipEntry zip_entry : map.zipContent) {
                                if(local_only && zip_entry.getLocalFileName() == null){
                                    continue;
                                }
                                count++;
                            }
                        }else {
                            // With local_only, a map counts when it, or one of its direct
                            // multipart children (or their zip entries), is stored locally.
                            if(local_only && map.getLocalFileName() == null && !map.hasLocallyStoredMultipartChildMaps()){
                                continue;
                            }
                            count++;
                        }
                    }
                }
            }
            if (include_tiles && tiles != null) {
                synchronized (tiles) {
                    for (MapTilesInfo tile : tiles) {
                        // Each tile layer counts once, however many local files it has; with
                        // local_only it needs at least one.
                        if(!local_only || tile.hasLocalFilenames()){
                            count++;
                        }
                    }
                }
            }

            if (get_sub_maps && children != null) {
                for (CategoryItem cat : children) {
                    // The same flags are passed down, so get_sub_maps applies at every depth.
                    count += cat.getCount(get_sub_maps, local_only, include_maps, include_tiles);
                }
            }
            return count;
        }

        public List<MapTilesInfo>
        getMapTiles() {
            return tiles;
        }

        public MapTilesInfo
        getMapTile(int location_id, int scale) {
            if (tiles == null) return null;
            for (MapTilesInfo info : tiles) {
                if ((info.scale == scale) && (info.countryId == location_id)) {
                    return info;
                }
            }
            return null;
        }

        public void
        addMapTile(MapTilesInfo tiles_info) {
            // Not locked, and no change signal is sent.
            if (tiles == null) tiles = new ArrayList<MapTilesInfo>();
            tiles.add(tiles_info);
        }
    }

    static class
    Embedded implements Serializable {
        private ArrayList<CategoryItem> my_maps;
    }

}
