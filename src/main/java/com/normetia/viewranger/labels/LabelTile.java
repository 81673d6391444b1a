/*
 * Reads labels from one tile's SQLite file, given the tile name and the path the tile was built
 * with. Each query opens the file read-only and runs one query joined to a translations table for
 * the device language. It maps each row to a VRMapAnnotation and closes the database again, so no
 * connection is kept between calls. A zero-length or missing file counts as an empty tile, and a
 * corrupt file is deleted.
 */
package com.normetia.viewranger.labels;

import android.database.Cursor;
import android.database.DatabaseErrorHandler;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteDatabaseCorruptException;
import android.database.sqlite.SQLiteException;
import android.text.TextUtils;

import com.normetia.viewranger.CancelIndicator;
import com.normetia.viewranger.VRCoordinateRect;
import com.normetia.viewranger.VRLatLonCoordinate;
import com.normetia.viewranger.overlay.VRBaseObject;
import com.normetia.viewranger.overlay.VRMapAnnotation;
import com.normetia.viewranger.settings.MapSettings;
import com.normetia.viewranger.tiles.IDataTile;
import com.normetia.viewranger.ui.utils.VRSchedulers;

import java.io.File;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Locale;
import java.util.Map;

import rx.Observable;
import rx.Subscriber;

public class LabelTile implements IDataTile {

    private String mName;
    private String mPath;

    public LabelTile(String name, String path) {
        mName = name;
        mPath = path;
    }

    /**
     * Runs the bounds query on the database scheduler and adds new rows to the caller's labels
     * collection in place before emitting it. Cancellation before opening and SQLiteException both
     * emit null instead, and an empty tile file emits the collection unchanged.
     */
    public Observable<Collection<VRBaseObject>> addLabelsInBounds(final Collection<VRBaseObject> labels, final VRCoordinateRect bounds, final HashMap<Integer, Boolean> loadTypes, final CancelIndicator cancel) {
        return Observable.create(new Observable.OnSubscribe<Collection<VRBaseObject>>() {
            @Override
            public void call(Subscriber<? super Collection<VRBaseObject>> subscriber) {
                if ((cancel != null) && cancel.isCancelled()) {
                    subscriber.onNext(null);
                    subscriber.onCompleted();
                    return;
                }
                SQLiteDatabase db = null;
                try {
                    db = openDatabase();
                    if (db == null) {
                        subscriber.onNext(labels);
                        subscriber.onCompleted();
                        return;
                    }

                    addLabelsInBoundsFromDb(labels, db, bounds, loadTypes, cancel);
                    subscriber.onNext(labels);
                    subscriber.onCompleted();
                } catch (SQLiteException e) {
                    subscriber.onNext(null);
                    subscriber.onCompleted();
                } finally {
                    if (db != null) db.close();
                }
            }
        }).subscribeOn(VRSchedulers.database());
    }

    /**
     * Emits the matching label, or null when cancelled, when the file is empty, when no row
     * matches or when anything throws. There is no subscribeOn, so the query runs on the
     * subscribing thread.
     */
    public Observable<VRMapAnnotation> getLabelById(final String labelId, final CancelIndicator cancel) {
        return Observable.create(new Observable.OnSubscribe<VRMapAnnotation>() {
            @Override
            public void call(Subscriber<? super VRMapAnnotation> subscriber) {
                if ((cancel != null) && cancel.isCancelled()) {
                    subscriber.onNext(null);
                    subscriber.onCompleted();
                    return;
                }
                SQLiteDatabase db = null;
                try {
                    db = openDatabase();
                    if (db != null) {
                        subscriber.onNext(getLabelByIdFromDb(db, labelId));
                        subscriber.onCompleted();
                    } else {
                        subscriber.onNext(null);
                        subscriber.onCompleted();
                    }
                } catch (Exception e) {
                    subscriber.onNext(null);
                    subscriber.onCompleted();
                } finally {
                    if (db != null) db.close();
                }

            }
        });
    }

    private SQLiteDatabase openDatabase() {
        // File.length() is 0 for a missing file as well as an empty one, so both mean no labels
        // and callers skip the query.
        if (new File(mPath).length() == 0 ) {
            return null;
        }
        // Opened read-only without localized collators; if SQLite reports corruption, the handler
        // deletes the tile file.
        SQLiteDatabase db = SQLiteDatabase.openDatabase(mPath, null, SQLiteDatabase.OPEN_READONLY | SQLiteDatabase.NO_LOCALIZED_COLLATORS, new DatabaseErrorHandler() {
            @Override
            public void onCorruption(SQLiteDatabase dbObj) {
                deleteTile();
            }
        });

        return db;
    }

    /**
     * Reports whether the tile file passes SQLite's integrity check. An empty or missing file
     * counts as okay, while a failed check or any exception gives false.
     */
    public boolean checkIfOkay() {
        SQLiteDatabase db = null;
        boolean result = false;
        try {
            db = openDatabase();
            if (db == null) return true;
            result = db.isDatabaseIntegrityOk();
            if (!result) {
                 return false;
            }
        } catch (Exception e) {
            return false;
        } finally {
            if (db != null) db.close();
        }

        return true;
    }

    private Collection<VRBaseObject> addLabelsInBoundsFromDb(Collection<VRBaseObject> aLabels, SQLiteDatabase db, VRCoordinateRect bounds, HashMap<Integer, Boolean> loadTypes, CancelIndicator cancel) {
        Cursor cursor = null;
        LinkedList<String> labelIds = new LinkedList<String>();

        // Server ids of labels already in the collection are quoted by sqlEscapeString and
        // comma-joined for the NOT IN list, so shown rows are not added twice. Labels that are not
        // VRMapAnnotation, or that have no server id, are left out.
        String tmpLabelIds = "";
        if ((aLabels != null) && (!aLabels.isEmpty())) {
            for (VRBaseObject xLabel : aLabels) {

                if (xLabel instanceof VRMapAnnotation) {
                    VRMapAnnotation dbLabel = (VRMapAnnotation) xLabel;
                    // ids are escaped as SQL string literals
                    if (dbLabel.getServerId() != null)
                        labelIds.add(DatabaseUtils.sqlEscapeString(dbLabel.getServerId()));
                }
            }
            if (!labelIds.isEmpty())
                tmpLabelIds = TextUtils.join(",", labelIds);
        }

        String tmpTypes = "";
        // Types mapped to false are excluded; for {1=true, 4=false, 7=false} the list is 4,7 in
        // HashMap iteration order. Types absent from the map are not filtered.
        if ((loadTypes != null) && (!loadTypes.isEmpty())) {
            StringBuilder types = new StringBuilder();
            for (Map.Entry<Integer, Boolean> entry : loadTypes.entrySet()) {
                if (!entry.getValue()) {
                    if (types.length() > 0) types.append(",");
                    types.append(entry.getKey());
                }
            }
            tmpTypes = types.toString();
        }


        if ((cancel != null) && cancel.isCancelled()) return aLabels;

        try {
            // Bounds are inclusive on all four sides and bound as decimal strings. The left join
            // keeps markers with no translation for the device language, leaving VValue null.
            cursor = db.rawQuery("SELECT Markers.Cname,Markers.Latitude,Markers.Longitude, Markers.Uuid, Markers.Type, Markers.Numfield, Markers.Numfield2, Markers.Numfield3, Translations.VValue FROM Markers LEFT JOIN Translations ON Markers.SourceId=Translations.SourceId AND Translations.LanguageCode= ? AND Translations.KKey='Name' COLLATE NOCASE WHERE Markers.Latitude >= ? AND Markers.Latitude <= ? AND Markers.Longitude >= ? AND Markers.Longitude <= ? AND Markers.Uuid NOT IN ( " + tmpLabelIds + " ) AND Markers.Type NOT IN ( " + tmpTypes + " )",
                    new String[]{Locale.getDefault().getLanguage(), "" + bounds.getSouthLatitude(), "" + bounds.getNorthLatitude(), "" + bounds.getWestLongitude(), "" + bounds.getEastLongitude()});

            if (cursor == null) {
                return aLabels;
            }

            if (!cursor.moveToFirst()) {
                return aLabels;
            }

            while (!cursor.isAfterLast()) {
                // Cancelling mid-scan returns the labels added so far.
                if ((cancel != null) && cancel.isCancelled()) return aLabels;
                cursor.getString(3);
                VRMapAnnotation label = cursorToLabel(cursor);
                aLabels.add(label);
                cursor.moveToNext();
            }
        } catch (SQLiteDatabaseCorruptException e) {
            deleteTile();
        } finally {
            if (cursor != null)
                cursor.close();
        }
        return aLabels;
    }

    /**
     * Failures are swallowed, so callers cannot tell whether the file is gone.
     */
    public void deleteTile() {
        try {
            File file = new File(mPath);
            file.delete();
        } catch (Exception e) {
        }
    }

    private VRMapAnnotation getLabelByIdFromDb(SQLiteDatabase db, String serverId) {

        VRMapAnnotation label = null;
        Cursor cursor = null;
        cursor = db.rawQuery("SELECT Markers.Cname,Markers.Latitude,Markers.Longitude, Markers.Uuid, Markers.Type, Markers.Numfield, Markers.Numfield2, Markers.Numfield3, Translations.VValue FROM Markers LEFT JOIN Translations ON Markers.SourceId=Translations.SourceId AND Translations.LanguageCode= ? AND Translations.KKey='name' COLLATE NOCASE WHERE Markers.Uuid = ?",
                new String[]{Locale.getDefault().getLanguage(), "" + serverId});
        if (cursor == null) {
            return null;
        }

        if (!cursor.moveToFirst()) {
            cursor.close();
            return null;
        }

        // If several rows share the id, the last row read is returned.
        while (!cursor.isAfterLast()) {
            label = cursorToLabel(cursor);
            cursor.moveToNext();
        }
        cursor.close();

        return label;
    }

    /**
     * Columns are read by position, so the indexes must follow the SELECT list order: 0 Cname, 1
     * Latitude, 2 Longitude, 3 Uuid, 4 Type, 5 to 7 Numfield values and 8 translated name.
     */
    private VRMapAnnotation cursorToLabel(Cursor cursor) {
        VRMapAnnotation label = new VRMapAnnotation();
        label.setCoordinate(new VRLatLonCoordinate(cursor.getDouble(1), cursor.getDouble(2)));
        // The grid coordinate type comes from the current map country setting, not from the tile.
        label.setGridPositionCoordType(MapSettings.getInstance().getCountry());
        label.setServerId(cursor.getString(3));
        label.setTileName(mName);
        label.setType(cursor.getInt(4)); // Type
        label.setProminenceField(0, cursor.getDouble(5)); // Numfield
        label.setProminenceField(1, cursor.getDouble(6)); // Numfield2
        label.setProminenceField(2, cursor.getDouble(7)); // Numfield3
        // The translated name wins, and Cname is the fallback when the join found no translation.
        String translatedName = cursor.getString(8);
        if (translatedName != null) label.setName(translatedName);
        else label.setName(cursor.getString(0));
        return label;
    }
}
