/*
 * Describes one place search result: a location string, a coords string, a code and a zoom level.
 * getCoordinates splits coords at the first "|" into two doubles. Equality compares only coords
 * and location, so results that differ just in code or zoom count as equal. The modification
 * subject is transient and is recreated lazily on first use.
 */
package com.normetia.viewranger.network.api.models;

import android.util.Pair;

import com.normetia.viewranger.models.ObservableModel;
import com.normetia.viewranger.utils.MiscUtils;

import java.io.Serializable;

import rx.Observable;
import rx.subjects.PublishSubject;

public class PlacesSearchModel implements Serializable, ObservableModel {
    private String location;
    private String coords; // two coordinates separated by "|"
    private String code;
    private int zoom;

    /**
     * Transient, so Java serialization skips it and a deserialised instance starts with null here;
     * getModificationSubject fills it in.
     */
    private transient PublishSubject<Object> modificationSubject = PublishSubject.create();

    public String getLocationString() {
        return location;
    }

    /**
     * For example, "51.5|-0.12" gives (51.5, -0.12) in the order the values appear. coords must be
     * non-null, contain "|" and hold a number on each side, or parsing throws.
     */
    public Pair<Double, Double> getCoordinates() {
        return new Pair<>(Double.valueOf(coords.substring(0, coords.indexOf("|"))), Double.valueOf(coords.substring(coords.indexOf("|") + 1, coords.length())));
    }

    @Override
    public Observable<Object> getModificationObservable() {
        return getModificationSubject().asObservable();
    }

    private PublishSubject<Object> getModificationSubject() {
        if (modificationSubject == null) {
            modificationSubject = PublishSubject.create();
        }
        return modificationSubject;
    }

    /**
     * Anything that is not a PlacesSearchModel, null included, is unequal.
     */
    @Override
    public boolean equals(Object object) {
        PlacesSearchModel that = null;
        if (object instanceof PlacesSearchModel) {
            that = (PlacesSearchModel) object;
        }
        if (that == null) {
            return false;
        }
        if (!MiscUtils.equals(this.coords, that.coords)) {
            return false;
        }

        if (!MiscUtils.equals(this.location, that.location)) {
            return false;
        }

        return true;
    }

    public int getZoom() {
        return zoom;
    }

    public String getCode() {
        return code;
    }
}
