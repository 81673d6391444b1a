/*
 * Shows three distances from the user's current position, measured along a route: to the nearest
 * waypoint, to the first waypoint and to the route's last point. bindData starts three independent
 * asynchronous chains. Each chain resolves a target point and asks the route's stats for the
 * along-route length from the user's position to that point. It then switches to the main thread
 * and writes the formatted length into one of the three text views the constructor looked up. A
 * missing target or length travels down a chain as null and leaves that text view unchanged.
 */
package com.normetia.viewranger.ui.route_details_local.waypointstab;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.normetia.viewranger.VRCoordinate;
import com.normetia.viewranger.android.R;
import com.normetia.viewranger.android.VRApplication;
import com.normetia.viewranger.location.VRLocationProvider;
import com.normetia.viewranger.overlay.VRRoute;
import com.normetia.viewranger.overlay.VRUserMarkerPoint;
import com.normetia.viewranger.settings.MapSettings;
import com.normetia.viewranger.settings.UserSettings;
import com.normetia.viewranger.utilsandroid.DistanceFormatter;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.functions.Func1;

public class RouteWaypointStatsView extends LinearLayout {

    private TextView distanceToNearestText;
    private TextView distanceToStartText;
    private TextView distanceToEndText;

    /**
     * Inflates the caller-supplied layout into this vertical, full-width container; that layout
     * must contain TextViews with ids to_nearest, to_start and to_end, since the casts and the
     * later setText calls rely on them.
     */
    public RouteWaypointStatsView(Context context, int layoutId) {
        super(context);
        this.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        this.setOrientation(LinearLayout.VERTICAL);

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(layoutId, this, true);
        distanceToNearestText = (TextView) findViewById(R.id.to_nearest);
        distanceToStartText = (TextView) findViewById(R.id.to_start);
        distanceToEndText = (TextView) findViewById(R.id.to_end);
    }

    /**
     * Does nothing for a null route or when no recent coordinate is available; otherwise the three
     * rows are filled in whatever order their chains finish, and a row whose chain yields null
     * keeps its previous text.
     */
    public void bindData(final VRRoute route) {
        if (route == null) {
            return;
        }

        // This one coordinate is captured by all three chains, so every distance starts from the
        // same position read.
        VRCoordinate userPos = VRLocationProvider.getGpsInstance(VRApplication.getAppContext()).getRecentCoordinateOrMapPos(-1);

        if (userPos != null) {
            // The position goes through getEN for the country in the map settings and then to an
            // integer point, the form the nearest-waypoint search takes.
            route.getStats().findNearestWaypoint(userPos.getEN(MapSettings.getInstance().getCountry()).asIntegerPoint())
                    .flatMap(new Func1<Integer, Observable<VRUserMarkerPoint>>() {
                        @Override
                        public Observable<VRUserMarkerPoint> call(Integer integer) {
                            // A null index means no nearest waypoint was found; emitting null
                            // rather than an error lets the subscriber skip the update.
                            if (integer == null) {
                                return Observable.just(null);
                            }

                            // An index of 1 is replaced by 0, so when the nearest waypoint is the
                            // second one the distance shown is to the first waypoint instead.
                            if (integer == 1) {
                                integer = 0;
                            }
                            return route.getWaypointAsync(integer);

                        }
                    })
                    .flatMap(new Func1<VRUserMarkerPoint, Observable<Double>>() {
                        @Override
                        public Observable<Double> call(VRUserMarkerPoint point) {
                            if(point == null){
                                return Observable.just(null);
                            }
                            return route.getStats().getLengthFromPositionToWaypointAlongRoute(userPos, point, true);
                        }
                    })
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new Action1<Double>() {
                        @Override
                        public void call(Double distance) {
                            if (distance != null) {
                                // Math.abs makes the shown length non-negative whatever the sign
                                // of the result, so -1250.0 and 1250.0 format alike, in the user's
                                // chosen length unit.
                                distanceToNearestText.setText(DistanceFormatter.writeLengthToString
                                        (VRApplication.getAppContext(), Math.abs(distance), UserSettings.getInstance().getLengthType(), true, false));
                            }
                        }
                    });

            // The distance to the start uses waypoint 0, fetched directly rather than through the
            // nearest-waypoint search.
            route.getWaypointAsync(0)
                    .flatMap(new Func1<VRUserMarkerPoint, Observable<Double>>() {
                        @Override
                        public Observable<Double> call(VRUserMarkerPoint point) {
                            if(point == null){
                                return Observable.just(null);
                            }
                            return route.getStats().getLengthFromPositionToWaypointAlongRoute(userPos, point, true);

                        }
                    })
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new Action1<Double>() {
                        @Override
                        public void call(Double distance) {
                            if (distance != null) {
                                distanceToStartText.setText(DistanceFormatter.writeLengthToString
                                        (VRApplication.getAppContext(), Math.abs(distance), UserSettings.getInstance().getLengthType(), true, false));
                            }

                        }
                    });


            // The distance to the end uses the route's last point rather than a waypoint index.
            route.getLastPoint()
                    .flatMap(new Func1<VRUserMarkerPoint, Observable<Double>>() {
                        @Override
                        public Observable<Double> call(VRUserMarkerPoint point) {
                            if(point == null){
                                return Observable.just(null);
                            }
                            return route.getStats().getLengthFromPositionToWaypointAlongRoute(userPos, point, true);

                        }
                    })
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new Action1<Double>() {
                        @Override
                        public void call(Double distance) {
                            if (distance != null) {
                                distanceToEndText.setText(DistanceFormatter.writeLengthToString
                                        (VRApplication.getAppContext(), Math.abs(distance), UserSettings.getInstance().getLengthType(), true, false));
                            }

                        }
                    });
        }
    }
}
