/*
 * Keeps a recent-maps history in shared preferences as a JSON array, oldest first. Each entry is
 * typed either online, with a layer id, or premium, with a filename. Adding an entry drops any
 * equal older entry, keeps only the last 50 previous entries and appends the new one. Reading
 * resolves every entry to a MapInfo asynchronously and restores newest-first order. It then puts
 * the current map first and thins the list so each country keeps one map and country-less maps are
 * unique by id. Every read and write parses or rewrites the whole stored string.
 */
package com.normetia.viewranger.map_new;

import android.content.Context;
import android.content.SharedPreferences;

import com.normetia.viewranger.VRCoordinate;
import com.normetia.viewranger.android.VRApplication;
import com.normetia.viewranger.map.VRMapPart;
import com.normetia.viewranger.map.VRMapView;
import com.normetia.viewranger.map_new.mapinfo.MapInfo;
import com.normetia.viewranger.map_new.mapinfo.OnlineMapInfo;
import com.normetia.viewranger.map_new.mapinfo.OnlineMaps;
import com.normetia.viewranger.ui.utils.VRSchedulers;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import rx.Observable;
import rx.functions.Func1;

public class MapHistory {

    /**
     * Records an online layer; a JSONException is only printed, and the history is then left
     * unchanged.
     */
    public static void addOnlineMap(int layerId) {
        try {
            JSONObject entry = new JSONObject();
            entry.put("type", "online");
            entry.put("layerid", layerId);
            addEntry(entry);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public static void addPremiumMap(String filename) {
        try {
            JSONObject entry = new JSONObject();
            entry.put("type", "premium");
            entry.put("filename", filename);
            addEntry(entry);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Only OnlineMapInfo and VRMapPart instances are recorded; any other MapInfo is silently
     * ignored.
     */
    public static void addMap(MapInfo mapInfo) {
        if (mapInfo instanceof OnlineMapInfo) {
            addOnlineMap(((OnlineMapInfo) mapInfo).getIdAsInt());
        }
        if (mapInfo instanceof VRMapPart) {
            addPremiumMap(((VRMapPart) mapInfo).getFilename());
        }
    }

    /**
     * Finds the map under the current view centre, or null when no map view exists, and then loads
     * the history on the CPU scheduler with that centre as the user position.
     */
    public static Observable<Collection<MapInfo>> getHistoryForMapOptionsMenu() {

        VRCoordinate userPos = null;
        Observable<MapInfo> curentMapObservable;
        VRMapView mapView = VRMapView.getVRMapView();
        if (mapView != null) {
            userPos = mapView.getCenterCoordinate();
            curentMapObservable = mapView.getMapController().getCurentMap(userPos, true, false);
        } else {
            // Observable.just(null) still emits once, so the flatMap below runs with a null
            // current map and a null user position.
            curentMapObservable = Observable.just(null);
        }
        final VRCoordinate finalUserPos = userPos;
        return curentMapObservable.observeOn(VRSchedulers.cpu()).flatMap(new Func1<MapInfo, Observable<Collection<MapInfo>>>() {
            @Override
            public Observable<Collection<MapInfo>> call(final MapInfo currentMap) {

                return getHistory(finalUserPos, currentMap).map(new Func1<Collection<MapInfo>, Collection<MapInfo>>() {
                    @Override
                    public Collection<MapInfo> call(Collection<MapInfo> mapInfos) {
                        if (mapInfos.isEmpty() && currentMap != null) {
                            mapInfos.add(currentMap);
                            addMap(currentMap);
                        }
                        return mapInfos;
                    }
                });
            }
        });
    }

    /**
     * Resolves each stored entry to a MapInfo and returns them newest first, with the current map
     * at the front, after filterDuplicates has culled them.
     */
    public static Observable<Collection<MapInfo>> getHistory(final VRCoordinate userPos, MapInfo currentMap) {

        JSONArray rawHistory = getRawHistory();

        // One lookup observable per well-formed entry; entries of an unknown type or with missing
        // keys are skipped with a printed exception.
        List<Observable<MapInfo>> mapObservables = new ArrayList<Observable<MapInfo>>(rawHistory.length());
        for(int i = 0; i < rawHistory.length(); i++) {
            try{
                JSONObject entry = rawHistory.getJSONObject(i);
                Observable<MapInfo> mapObservable = null;
                if (entry.getString("type").equals("premium")) {
                    String filename = entry.getString("filename");
                    mapObservable = VRApplication.getApp().getMapController().getMapByFilename(filename).cast(MapInfo.class);
                } else if (entry.getString("type").equals("online")) {
                    mapObservable = OnlineMaps.getOnlineMap(entry.getInt("layerid")).cast(MapInfo.class);
                }
                if (mapObservable != null) {
                    mapObservables.add(mapObservable);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        // merge gives no ordering between the lookups, and toList waits for all of them, so the
        // step below rebuilds history order by matching each raw entry against the results.
        return Observable.merge(mapObservables).toList().observeOn(VRSchedulers.cpu()).map(new Func1<List<MapInfo>, Collection<MapInfo>>() {
            @Override
            public Collection<MapInfo> call(List<MapInfo> mapInfos) {
                List<MapInfo> ret = new ArrayList<MapInfo>();
                // Walking the raw array backwards turns oldest-first storage into newest-first; an
                // entry whose lookup produced no matching MapInfo is dropped.
                for(int i = rawHistory.length() -1; i >= 0;i--) {
                    try {
                        JSONObject entry = rawHistory.getJSONObject(i);
                        MapInfo entryMapInfo = null;
                        for(MapInfo mapInfo : mapInfos){
                            // Premium filenames are matched ignoring case here, while equals()
                            // compares them case-sensitively.
                            if (entry.getString("type").equals("premium") && (mapInfo instanceof VRMapPart) && ((VRMapPart) mapInfo).getFilename().equalsIgnoreCase(entry.getString("filename"))) {
                                entryMapInfo = mapInfo;
                            } else if (entry.getString("type").equals("online") && (mapInfo instanceof OnlineMapInfo) && ((OnlineMapInfo) mapInfo).getIdAsInt() == entry.getInt("layerid")){
                                entryMapInfo = mapInfo;
                            }
                            if (entryMapInfo != null) {
                                //Found it
                                break;
                            }
                        }
                        if (entryMapInfo != null) {
                            ret.add(entryMapInfo);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                // The current map goes first unless it is already the newest entry; a second copy
                // further down is normally culled by filterDuplicates through a matching country
                // or id.
                if (currentMap != null && (ret.isEmpty() || !ret.iterator().next().equals(currentMap))) {
                    ret.add(0, currentMap);
                }

                return filterDuplicates(ret, userPos);
            }
        });
    }

    /**
     * Keeps the first map per country in input order and replaces it in place only with a
     * preferred later map. A map part gives way to an online map, an overview part to a
     * non-overview part, and a non-overview part to another non-overview part whose bounds lie
     * closer to userPos. An online map is never replaced. Maps whose country id is 0 or below, or
     * 17, are kept unless an earlier map has the same non-null id.
     */
    private static Collection<MapInfo> filterDuplicates(Collection<MapInfo> customSort, VRCoordinate userPos) {

        List<MapInfo> ret = new ArrayList<MapInfo>();
        for(MapInfo newMapInfo: customSort) {
            if (newMapInfo == null) {
                continue;
            }

            //Only allow one map per country
            if (Integer.valueOf(newMapInfo.getCountryId()) > 0 && Integer.valueOf(newMapInfo.getCountryId()) != 17){
                boolean sameCountry = false;
                // index tracks where the same-country map sits, so a swap overwrites that slot and
                // the list order is kept.
                int index = 0;
                MapInfo currentMapInfo = null;
                for (MapInfo mapInfo : ret) {
                    if (mapInfo.getCountryId().equals(newMapInfo.getCountryId())) {
                        sameCountry = true;
                        currentMapInfo = mapInfo;
                        break;
                    } else {
                        ++index;
                    }
                }
                boolean doSwap = false;

                if (!sameCountry) {
                    ret.add(newMapInfo);
                } else {
                    if (currentMapInfo instanceof OnlineMapInfo && (newMapInfo instanceof  VRMapPart || newMapInfo instanceof OnlineMapInfo)) {
                        //Never change from an online map to anything else
                    } else if (currentMapInfo instanceof VRMapPart && newMapInfo instanceof OnlineMapInfo) {
                        doSwap = true;
                    } else if (currentMapInfo instanceof VRMapPart && newMapInfo instanceof VRMapPart) {
                        VRMapPart currentMapPart = (VRMapPart)currentMapInfo;
                        VRMapPart newMapPart = (VRMapPart)newMapInfo;

                        if (currentMapPart.isOverviewMap() && !newMapPart.isOverviewMap()) {
                            //Swap from an overview map to a non overview map
                            doSwap = true;
                        } else if (currentMapPart.isOverviewMap()){
                            //Never swap from an overview map to another overview map
                        } else {
                            //Swap to a non overview map that is closer to the user
                            if (!newMapPart.isOverviewMap() && userPos != null) {
                                // For example, if the user is 2 units from the new part's bounds
                                // and 10 from the kept part's, the new part takes the kept part's
                                // slot; equal distances keep the earlier map.
                                if ((newMapPart.getCoordinateBounds().distanceTo(userPos) < currentMapPart.getCoordinateBounds().distanceTo(userPos))) {
                                    doSwap = true;
                                }
                            }
                        }
                    }

                    if (doSwap) {
                        ret.set(index, newMapInfo);
                    }
                }

            } else {
                //No country so need to cull duplicates by id
                boolean sameId = false;
                for(MapInfo mapInfo: ret){
                    // A map with a null id never counts as a duplicate, so it is always kept.
                    if (mapInfo.getId() != null && newMapInfo.getId() != null && mapInfo.getId().equals(newMapInfo.getId())) {
                        sameId = true;
                        break;
                    }
                }
                if (!sameId) {
                    ret.add(newMapInfo);
                }

            }
        }

        return ret;
    }

    /**
     * Returns the most recent online map, optionally only one that can save a custom region
     */
    public static Observable<OnlineMapInfo> getMostRecentOnlineMap(final boolean onlySaveable) {
        // Null arguments mean no current map is prepended and the distance rule never swaps. The
        // loop then returns the newest online map after culling, or null when none qualifies.
        Observable<Collection<MapInfo>> historyObservable = getHistory(null, null);
        return historyObservable.map(new Func1<Collection<MapInfo>, OnlineMapInfo>() {
            @Override
            public OnlineMapInfo call(Collection<MapInfo> mapInfos) {

                if (mapInfos == null) {
                    return null;
                }
                for(MapInfo mapInfo: mapInfos){
                    if (mapInfo instanceof OnlineMapInfo) {
                        OnlineMapInfo onlineMapInfo = (OnlineMapInfo)mapInfo;
                        if (!onlySaveable || onlineMapInfo.canSaveRegion()) {
                            return (OnlineMapInfo)mapInfo;
                        }
                    }
                }

                return null;
            }
        });
    }

    /**
     * The new entry always ends up last, which getHistory reads as the newest.
     */
    private static void addEntry(JSONObject jsonObject) {
        JSONArray jsonArray = getRawHistory();
        JSONArray cleanedUp = cleanup(jsonArray, jsonObject);
        cleanedUp.put(jsonObject);
        saveRawHistory(cleanedUp);
    }

    private static JSONArray cleanup(JSONArray jsonArray, JSONObject newEntry){
        JSONArray newJsonArray = new JSONArray();

        // Only the last 50 existing entries are carried over; with 60 stored, copying starts at
        // index 10, and with the new entry appended the array holds at most 51.
        for(int i = Math.max(jsonArray.length() - 50, 0); i < jsonArray.length(); i++) {
            try {
                JSONObject entry = jsonArray.getJSONObject(i);
                // Dropping entries equal to the new one means re-adding a map moves it to the end
                // rather than storing it twice.
                boolean equal = equals(entry, newEntry);
                if (!equal) {
                    newJsonArray.put(jsonArray.get(i));
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return newJsonArray;
    }

    /**
     * Entries match by type, plus a case-sensitive filename for premium or the layer id for
     * online. Unknown types, missing keys and parse errors all count as unequal.
     */
    private static boolean equals(JSONObject lhs, JSONObject rhs){
        if (lhs == null && rhs == null) {
            return true;
        }
        if (lhs == null || rhs == null) {
            return false;
        }
        try {
            if (!lhs.getString("type").equals(rhs.getString("type"))) {
                return false;
            }
            if (lhs.getString("type").equals("premium")) {
                return lhs.getString("filename").equals(rhs.getString("filename"));
            } else if (lhs.getString("type").equals("online")) {
                return lhs.getInt("layerid") == rhs.getInt("layerid");
            }

        } catch (JSONException e) {

        }
        return false;
    }

    /**
     * A missing or unparseable preference yields an empty array, so callers never get null.
     */
    private static JSONArray getRawHistory(){
        String string = getPrefs().getString("history", null);
        if (string != null) {
            try {
                JSONArray array = new JSONArray(string);
                return array;
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return new JSONArray();
    }

    private static void saveRawHistory(JSONArray jsonArray) {
        // apply() updates the in-memory preferences at once and writes to disk in the background,
        // so a following getRawHistory already sees this value.
        getPrefs().edit().putString("history", jsonArray.toString()).apply();
    }

    private static SharedPreferences getPrefs(){
        return VRApplication.getAppContext().getSharedPreferences("maphistory", Context.MODE_PRIVATE);
    }
}
