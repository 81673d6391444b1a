/*
 * Represents a user-saved area of an online map layer as a set of tile selections plus a zoom-step
 * range, backed by a DBSavedOnlineMapInfo row that holds all persisted state. The selection is
 * stored as a JSON string of i/j pairs, which getSelections parses into Selection objects. An
 * Editor works on a parsed copy until apply() writes the JSON, the derived bounds and the count
 * back to the row. Most setters emit on mModifiedSubject, and save hands the object to the
 * SavedOnlineMaps singleton. Tile totals for download progress are derived from the step range and
 * the selection count.
 */
package com.normetia.viewranger.map_new.mapinfo;

import com.normetia.viewranger.VRCoordinate;
import com.normetia.viewranger.VRCoordinateRect;
import com.normetia.viewranger.coord.VRIJCoordinate;
import com.normetia.viewranger.network.api.models.maps.SavedOnlineMapApiModel;
import com.normetia.viewranger.sync.ISynchronizable;

import java.util.ArrayList;
import java.util.List;

import nl.qbusict.cupboard.annotation.Ignore;
import nl.qbusict.cupboard.annotation.Index;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import rx.Observable;
import rx.subjects.PublishSubject;

public class SavedOnlineMapInfo implements ISynchronizable, MapInfo {


    /**
     * Holds every persisted value; the getters and setters below read and write it directly.
     */
    DBSavedOnlineMapInfo dbMapInfo;
    /**
     * Layer the tiles belong to; it is passed into each Selection rebuilt from the stored JSON and
     * into each new Editor.
     */
    OnlineMapInfo mOnlineMap;
    /**
     * Emits a null item after most changes, so subscribers learn only that something changed, not
     * what.
     */
    PublishSubject<Object> mModifiedSubject = PublishSubject.create();

    public SavedOnlineMapInfo(OnlineMapInfo onlineMap) {
        dbMapInfo = new DBSavedOnlineMapInfo();
        updateFromOnlineMap(onlineMap);
    }

    /**
     * Wraps an existing row and refreshes its layer fields from the given layer info.
     */
    protected SavedOnlineMapInfo(DBSavedOnlineMapInfo dbInfo, OnlineMapInfo onlineMap) {
        dbMapInfo = dbInfo;
        updateFromOnlineMap(onlineMap);
    }

    public SavedOnlineMapInfo(OnlineMapInfo onlineMap, SavedOnlineMapApiModel apiModel) {
        this(onlineMap);
        // Runs after the layer has been applied, so the parsed selections carry that layer.
        updateFromApiModel(apiModel);
    }

    /**
     * Builds the smallest rectangle covering every selected tile, with NaN seeding each edge so
     * the first tile sets it. Example: tiles spanning latitudes 50 to 51 and 51 to 52 give south
     * 50 and north 52. An empty list yields a rectangle with all four edges NaN.
     */
    private VRCoordinateRect calculateBounds(List<Selection> selections) {
        double nBoundSouth = Double.NaN;
        double nBoundNorth = Double.NaN;
        double nBoundEast = Double.NaN;
        double nBoundWest = Double.NaN;
        for (VRIJCoordinate coordinate : selections) {
            VRCoordinateRect tileCoords = coordinate.getTileBounds();

            if (Double.isNaN(nBoundSouth) || tileCoords.getSouthLatitude() < nBoundSouth) {
                nBoundSouth = tileCoords.getSouthLatitude();
            }
            if (Double.isNaN(nBoundWest) || tileCoords.getWestLongitude() < nBoundWest) {
                nBoundWest = tileCoords.getWestLongitude();
            }
            if (Double.isNaN(nBoundNorth) || tileCoords.getNorthLatitude() > nBoundNorth) {
                nBoundNorth = tileCoords.getNorthLatitude();
            }
            if (Double.isNaN(nBoundEast) || tileCoords.getEastLongitude() > nBoundEast) {
                nBoundEast = tileCoords.getEastLongitude();
            }

        }
        VRCoordinateRect result = new VRCoordinateRect(
                nBoundSouth,
                nBoundWest,
                nBoundNorth,
                nBoundEast
        );

        return result;

    }

    public Observable<Boolean> save(boolean updateSyncDate) {
        // Only a sync-driven save marks the row as locally changed and stamps the current time in
        // milliseconds; resetSyncLocallyModified clears the flag again.
        if (updateSyncDate) {
            dbMapInfo.syncLocallyModified = true;
            dbMapInfo.syncModDate = System.currentTimeMillis();
        }
        SavedOnlineMaps savedMaps = SavedOnlineMaps.getInstance();

        Observable<Boolean> observable = savedMaps.save(this, updateSyncDate);


        return observable;
    }

    public String getSelectionString() {
        return dbMapInfo.selection;
    }

    public ArrayList<Selection> getSelections() {
        ArrayList<Selection> selections = new ArrayList<Selection>();
        try {
            // A null selection string gives an empty list; a JSON error stops parsing and returns
            // the selections read before it.
            if (dbMapInfo.selection == null) return selections;
            JSONObject selection = new JSONObject(dbMapInfo.selection);
            JSONArray selectionRect = selection.getJSONArray("selection_rect");
            for (int i = 0; i < selectionRect.length(); i++) {
                JSONObject ij = selectionRect.getJSONObject(i);
                int ii = ij.getInt("i");
                int j = ij.getInt("j");

                // The stored JSON holds only i and j, so each Selection takes its step from the
                // current min step and its layer from mOnlineMap.
                selections.add(new Selection(ii,j, getMinStep(), mOnlineMap));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return selections;
    }

    public int getSelectionCount() {
        return dbMapInfo.selectionCount;
    }

    public VRCoordinateRect getBounds() {
        return new VRCoordinateRect(
                dbMapInfo.boundsSouth,
                dbMapInfo.boundsWest,
                dbMapInfo.boundsNorth,
                dbMapInfo.boundsEast
        );
    }

    public void setBounds(VRCoordinateRect coords) {
        dbMapInfo.boundsSouth = coords.getSouthLatitude();
        dbMapInfo.boundsNorth = coords.getNorthLatitude();
        dbMapInfo.boundsEast = coords.getEastLongitude();
        dbMapInfo.boundsWest = coords.getWestLongitude();
    }

    public void updateFromApiModel(SavedOnlineMapApiModel apiModel) {
        dbMapInfo.name = apiModel.getName();
        dbMapInfo.serverId = "" + apiModel.getArea_id();
        dbMapInfo.mapLayerId = apiModel.getMap_layer_id();
        dbMapInfo.maxStep = apiModel.getMax_zoom();
        dbMapInfo.minStep = apiModel.getMin_zoom();
        dbMapInfo.selection = apiModel.getArea_tiles();
        dbMapInfo.syncVersion = apiModel.getVersion_number();
        dbMapInfo.syncModDate = (long) (System.currentTimeMillis() - apiModel.getModified_time() * 1000L);

        // The selection string must be assigned first, because bounds and count are recomputed
        // from the newly stored JSON so that they match it.
        List<Selection> selections = getSelections();

        setBounds(calculateBounds(selections));

        dbMapInfo.selectionCount = selections.size();

        mModifiedSubject.onNext(null);
    }

    public void updateFromOnlineMap(OnlineMapInfo onlineMap) {
        mOnlineMap = onlineMap;
        dbMapInfo.mapLayerId = onlineMap.getIdAsInt();
        // Layer bounds are truncated to whole numbers by intValue before being stored.
        dbMapInfo.layerBoundsEast = mOnlineMap.getBounds().getEast().intValue();
        dbMapInfo.layerBoundsWest = mOnlineMap.getBounds().getWest().intValue();
        dbMapInfo.layerBoundsNorth = mOnlineMap.getBounds().getNorth().intValue();
        dbMapInfo.layerBoundsSouth = mOnlineMap.getBounds().getSouth().intValue();
        dbMapInfo.layerTileSizePx = mOnlineMap.getTileSize();
    }

    public int getDownloadedBitmapCount() {
        return dbMapInfo.bitmapsDownloaded;
    }

    public void setDownloadedBitmapCount(int count) {
        dbMapInfo.bitmapsDownloaded = count;
        mModifiedSubject.onNext(null);
    }

    public int getTotalBitmapCount() {
        return getTotalBitmapCount(getSelectionCount());
    }

    /**
     * Each step above the minimum quadruples the tiles per selection, so the total is the sum of
     * 4^(step-min) over the range, times the selection count. Example: min 10, max 12 and three
     * selections give (1+4+16)*3 = 63. A max below the min gives 0.
     */
    public int getTotalBitmapCount(int selectionAreaCount) {
        int result = 0;
        for (int zoom = getMinStep(); zoom <= getMaxStep(); zoom++) {
            result += (int) Math.pow(4, zoom - getMinStep()) * selectionAreaCount;
        }
        return result;
    }

    public int getTotalBitmapCountPerSelection(int step) {
        // Steps outside the saved range have no tiles.
        if (step < getMinStep() || step > getMaxStep()) return 0;
        return (int) Math.pow(4, step - getMinStep());
    }

    public int getTotalBitmapCountPerSelectionAtMaxStep() {
        return getTotalBitmapCountPerSelection(getMaxStep());
    }

    public double getDownloadedBitmapsFraction() {
        int totalBitmaps = getTotalBitmapCount();
        // Nothing to download counts as complete, which also avoids dividing by zero.
        if (totalBitmaps == 0) return 1.0;
        return ((double) getDownloadedBitmapCount()) / ((double) totalBitmaps);
    }

    public boolean getAreMoreOrLessAllBitmapsDownloaded() {
        // Example: 62 of 63 tiles is about 0.984 and does not pass, because the threshold needs at
        // least 99 percent.
        return getDownloadedBitmapsFraction() >= 0.99;
    }

    /**
     * Returns map name. Not necessarily fixed to layer name. Wraps name.
     */
    @Override
    public String getName() {
        return dbMapInfo.name;
    }

    /**
     * Sets map name. Not necessarily fixed to layer name. Wraps name.
     */
    public void setName(String name) {
        dbMapInfo.name = name;
        mModifiedSubject.onNext(null);
    }

    @Override
    public String getCountryId() {
        return null;
    }

    @Override
    public String getId() {
        // Null while the row has no _id; otherwise the id as decimal text.
        if (dbMapInfo._id == null) return null;
        return "" + dbMapInfo._id;
    }

    @Override
    public Observable<Object> getModificationObservable() {
        return mModifiedSubject.asObservable();
    }

    public int getLayerId() {
        return dbMapInfo.mapLayerId;
    }

    @Override
    public long getSyncModDate() {
        return dbMapInfo.syncModDate;
    }

    public void resetSyncLocallyModified() {
        dbMapInfo.syncLocallyModified = false;
    }

    @Override
    public boolean isSyncLocallyModified() {
        return dbMapInfo.syncLocallyModified;
    }

    public int getSyncVersionNumber() {
        return dbMapInfo.syncVersion;
    }

    public String getServerId() {
        return dbMapInfo.serverId;
    }

    public void setServerId(String serverId) {
        dbMapInfo.serverId = serverId;
        mModifiedSubject.onNext(null);
    }

    public int getMaxStep() {
        return dbMapInfo.maxStep;
    }

    public void setMaxStep(int step) {
        dbMapInfo.maxStep = step;
        mModifiedSubject.onNext(null);
    }

    public int getMinStep() {
        return dbMapInfo.minStep;
    }

    public void setMinStep(int step) {
        dbMapInfo.minStep = step;
        mModifiedSubject.onNext(null);
    }

    public void setSyncVersion(int version) {
        dbMapInfo.syncVersion = version;
        mModifiedSubject.onNext(null);
    }

    public int getAttemptedDownloads() {
        return dbMapInfo.attemptedDownloads;
    }

    public void setAttemptedDownloads(int count) {
        dbMapInfo.attemptedDownloads = count;
        mModifiedSubject.onNext(null);
    }

    /**
     * Editor is used to force use of apply()/save()
     */
    public Editor createEditor() {
        // Editor is an inner class, so when applied it writes into this object's row.
        return new Editor(mOnlineMap);
    }


    /**
     * Editor is used to force use of apply()/save()
     */
    public class Editor {
        OnlineMapInfo mOnlineMap;
        /**
         * Starts as a parsed copy of the stored selections, and changes stay here until apply()
         * serializes them. Each list access synchronizes on the list object.
         */
        ArrayList<Selection> mSelections = null;
        private Editor(OnlineMapInfo onlineMap) {
            mSelections = getSelections();
            mOnlineMap = onlineMap;
        }

        public OnlineMapInfo getOnlineMap() { return mOnlineMap; }

        public void addSelection(int i, int j) {
            // New selections take the current min step and the editor's layer.
            addSelection(new Selection(i, j, getMinStep(), mOnlineMap));
        }

        public void addSelection(Selection ijCoordinate) {
            // Duplicates are matched on i and j only, so adding an existing pair does nothing and
            // sends no change signal.
            if (containsSelection(ijCoordinate.getI(), ijCoordinate.getJ()))
                return;

            if (mSelections == null) mSelections = new ArrayList<>(1);
            synchronized (mSelections) {
                mSelections.add(ijCoordinate);
            }
            mModifiedSubject.onNext(null);
        }

        public void clearSelection() {
            if (mSelections != null) {
                synchronized (mSelections) {
                    mSelections.clear();
                }
            } else {
                mSelections = new ArrayList<>();
            }
            mModifiedSubject.onNext(null);
        }

        public int getSelectionCount() {
            synchronized (mSelections) {
                return mSelections.size();
            }
        }

        public ArrayList<Selection> getEditorSelections() {
            return mSelections;
        }

        public boolean containsSelection(int i, int j) {
            return findSelection(i, j) != null;
        }

        private Selection findSelection(int i, int j) {
            if (mSelections == null) return null;
            synchronized (mSelections) {
                for (Selection mSelection : mSelections) {
                    if (mSelection.getI() == i && mSelection.getJ() == j) return mSelection;
                }
            }
            return null;
        }

        private void serializeSelections() {
            try {
                JSONObject selection = new JSONObject();
                JSONArray selectionRect = new JSONArray();
                synchronized (mSelections) {
                    for (Selection sel : mSelections) {
                        selectionRect.put(sel.toJson());
                    }
                }
                selection.put("selection_rect", selectionRect);

                // A JSONException while building the JSON is swallowed and leaves the row
                // unchanged, since bounds, selection and count are written only after the JSON is
                // complete.
                VRCoordinateRect bounds = calculateBounds(mSelections);
                setBounds(bounds);

                dbMapInfo.selection = selection.toString();
                dbMapInfo.selectionCount = mSelections.size();
            } catch (JSONException e) {
            }
        }

        public void apply() {
            serializeSelections();
        }

        public Observable<Boolean> save(boolean updateSyncDate) {
            // apply() must run first so the row holds the edited selections before the outer save
            // passes it to SavedOnlineMaps.
            apply();
            return SavedOnlineMapInfo.this.save(updateSyncDate);
        }


        /**
         * Use only for display purposes, does not give exact result necessarily (calculated based on bounds center)
         */
        public VRCoordinate guessCenter() {
            ArrayList<Selection> selections = getEditorSelections();
            // With no selections, the center of an all-zero rectangle is returned; otherwise only
            // the first selection is used, however many exist.
            VRCoordinateRect coordinateRect = new VRCoordinateRect(0,0,0,0);

            if (selections != null) {
                synchronized (selections) {
                    if (!selections.isEmpty()) {
                        coordinateRect = VRCoordinateRect.fromCoordinates(selections.get(0));
                    }
                }
            }
            return coordinateRect.center();
        }
    }

    public static class Selection extends VRIJCoordinate {
        public Selection(int i, int j, int step, OnlineMapInfo map) {
            super(i, j, step, map);
        }

        /**
         * Only i and j are written, because step and layer are restored from the saved map when
         * read back; a JSONException yields null.
         */
        public JSONObject toJson() {

            try {
                JSONObject selection = new JSONObject();
                selection.put("i", getI());
                selection.put("j", getJ());
                return selection;
            } catch (JSONException e) {
                return null;
            }
        }
    }

    public static class DBSavedOnlineMapInfo {

        @Ignore
        public static int version = 4;

        /**
         * Cupboard uses _id as the row key; a null value means the object has not been stored yet.
         */
        protected Long _id = null;

        private String name;
        private String selection;
        private boolean syncLocallyModified;
        private long syncModDate;

        protected int syncVersion;

        private int mapLayerId;

        private int layerBoundsNorth;
        private int layerBoundsSouth;
        private int layerBoundsWest;
        private int layerBoundsEast;
        private int layerTileSizePx;

        /**
         * Degree bounds of the selected tiles, set from calculateBounds when selections come from
         * the API or from an Editor; unlike the layer bounds above, they keep fractions.
         */
        private double boundsNorth;
        private double boundsSouth;
        private double boundsWest;
        private double boundsEast;

        private int maxStep;
        private int minStep;

        private int bitmapsDownloaded;

        private int selectionCount;

        private int attemptedDownloads;

        /**
         * A unique index, so two rows cannot share a server id.
         */
        @Index(unique=true)
        public String serverId;

        public int getOnlineMapLayerId() {
            return mapLayerId;
        }
    }

}
