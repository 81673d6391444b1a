/*
 * Holds a three-word address lookup result: words, language, coordinates, a bounding square,
 * nearest place, map, an error and suggestions of the same type. getCoordinate converts the
 * coordinates into a VRLatLonCoordinate, or returns null if they are absent. The modification
 * observable is null, so callers must handle a missing stream.
 */
package com.normetia.viewranger.network.api.models;

import com.normetia.viewranger.VRLatLonCoordinate;
import com.normetia.viewranger.models.ObservableModel;

import rx.Observable;

public class What3WordsModel implements ObservableModel {
    public String language;
    public String words;
    public What3WordsCoordinatesModel coordinates;
    public What3WordsSquareModel square;
    public String nearestPlace;
    public String map;
    public What3WordsModel[] suggestions;

    public What3WordsError error;

    //helper
    public VRLatLonCoordinate getCoordinate() {
        if (coordinates == null) {
            return null;
        }
        // lng maps to the longitude argument of VRLatLonCoordinate.
        return new VRLatLonCoordinate(coordinates.lat, coordinates.lng);
    }

    @Override
    public Observable<Object> getModificationObservable() {
        return null;
    }

    public static class What3WordsError {
        public String code;
        public String message;
    }

    public static class What3WordsSquareModel {
        public What3WordsCoordinatesModel southwest;
        public What3WordsCoordinatesModel northeast;

    }

    public static class What3WordsCoordinatesModel {
        public double lat;
        public double lng;
    }

}
