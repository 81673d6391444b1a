/*
 * Builds the JSON payloads for watch complications, sent as bytes from toByteArray. Payloads are
 * built only while the watch has sent a message starting with byte 1 within the last five minutes.
 * A full update, at most once every 60 s, carries timing hints, altitude, heading relative to the
 * route bearing, route progress, and recording distance and duration. Between full updates, a
 * partial update at most every 5 s sends only the heading while navigating and the duration when
 * its text has changed. Track start or stop resets the full-update timer, and track events request
 * a resend while the watch is active.
 */
package com.normetia.viewranger.wearable.model;

import com.normetia.util.VRGPSPosition;
import com.normetia.viewranger.VRMath;
import com.normetia.viewranger.android.VRApplication;
import com.normetia.viewranger.coord.VRUnits;
import com.normetia.viewranger.location.VRGPSHolder;
import com.normetia.viewranger.location.VRLocationProvider;
import com.normetia.viewranger.overlay.RecordTrackObservable;
import com.normetia.viewranger.overlay.VRNavigator;
import com.normetia.viewranger.overlay.VRRecordTrackController;
import com.normetia.viewranger.overlay.VRRecordTrackControllerKeeper;
import com.normetia.viewranger.overlay.VRRoute;
import com.normetia.viewranger.overlay.VRTrack;
import com.normetia.viewranger.settings.UserSettings;
import com.normetia.viewranger.utilsandroid.DistanceFormatter;

import org.json.JSONException;
import org.json.JSONObject;

import rx.functions.Action1;

public class ComplicationsModel extends VRKeyValueModel {
    /**
     * Time of the last keep-alive message; it is 0 at first, so nothing is sent until the watch
     * sends one.
     */
    private long timeComplicationsAlive = 0;
    /**
     * Starts at 0, so the first call to toByteArray inside the active window always builds a full
     * update.
     */
    private long lastFullUpdate = 0;
    private long lastSmallUpdate = 0;
    /**
     * When true, the next full update sends the hide values and clears this flag.
     */
    private boolean requestStop;
    /**
     * Duration text last sent; partial updates compare against it to skip an unchanged duration.
     */
    private String lastPrintedTime;

    public ComplicationsModel() {
        super("complications_model");
        RecordTrackObservable.getObservable(false).subscribe(
                new Action1<RecordTrackObservable.TrackEvent>() {
                    @Override
                    public void call(final RecordTrackObservable.TrackEvent trackEvent) {
                        if (trackEvent.type == RecordTrackObservable.TrackEvent.EventType.Start ||
                                trackEvent.type == RecordTrackObservable.TrackEvent.EventType.Stop) {
                            // A zero timestamp makes the next toByteArray call build a full
                            // payload, so the recording flags change promptly.
                            lastFullUpdate = 0;
                        }

                        // Uses the same five-minute window as toByteArray, so no change notices
                        // are raised for a watch that has gone quiet.
                        if (System.currentTimeMillis() - timeComplicationsAlive < 5 * 60 * 1000) {
                            notifyDataModified();
                        }
                    }
                }
        );
    }

    @Override
    public byte[] toByteArray() {
        if (System.currentTimeMillis() - timeComplicationsAlive < 5 * 60 * 1000) {
            String s = null;
            // Example, with a full update at t = 0: at 3 s a partial runs, because only partial
            // updates set lastSmallUpdate; at 6 s nothing is sent; at 9 s a partial runs; at 61 s
            // a full update runs.
            if (System.currentTimeMillis() - lastFullUpdate > 60 * 1000) {
                s = doFullUpdate();
            } else if (System.currentTimeMillis() - lastSmallUpdate > 5 * 1000) {
                s = doPartialUpdate();
            }

            // An empty JSONObject prints as "{}", so a partial update with nothing new, or a JSON
            // failure, returns null instead of bytes.
            if (s != null && s.length() > 2) {
                return s.getBytes();
            }
        }
        return null;
    }

    private String doPartialUpdate() {
        // The timestamp is set before any work, so the 5 s spacing holds even when building the
        // payload fails.
        lastSmallUpdate = System.currentTimeMillis();
        try {
            JSONObject result = new JSONObject();

            VRGPSPosition currentPosition = VRLocationProvider.getGpsInstance(VRApplication.getAppContext()).getRecentGpsPosition(-1);
            VRRecordTrackController recordTrackController = VRRecordTrackControllerKeeper.getInstance();
            VRNavigator navigator = VRNavigator.getInstance();

            if (currentPosition != null && currentPosition.isValid() && navigator.isNavigating()) {
                double heading = currentPosition.heading();
                double bearing = navigator.getBearing();

                // Heading relative to the route bearing. For example, a bearing of 30 and a
                // heading of 350 give -320 before VRMath.cap_to_0_to_360, and the capped value is
                // truncated to an int.
                heading = bearing - heading;

                // modelId is added only with a field, so a partial update with nothing to report
                // stays "{}".
                result.put("modelId", getModelId());
                result.put("heading", (int) VRMath.cap_to_0_to_360(heading));
            }
            if (recordTrackController != null) {
                VRTrack recordedTrack = recordTrackController.getRecordTrack();

                if (recordedTrack != null && recordedTrack.getStats() != null) {
                    String duration = VRUnits.writeHoursMinutesFromMillis(recordedTrack.getStats().getDurationBlocking(null));

                    // The duration is sent only when its printed hours-and-minutes text differs
                    // from the last one sent.
                    if (lastPrintedTime == null || !lastPrintedTime.equals(duration)) {
                        lastPrintedTime = duration;
                        result.put("modelId", getModelId());
                        result.put("duration", lastPrintedTime);
                    }
                }
            }

            return result.toString();
        } catch (JSONException e1) {
            e1.printStackTrace();
        }
        return "{}";
    }

    private String doFullUpdate() {
        // Only lastFullUpdate is set here, so a partial update may follow straight after a full
        // one.
        lastFullUpdate = System.currentTimeMillis();

        try {
            JSONObject result = new JSONObject();

            VRGPSPosition currentPosition = VRLocationProvider.getGpsInstance(VRApplication.getAppContext()).getRecentGpsPosition(-1);
            VRRecordTrackController recordTrackController = VRRecordTrackControllerKeeper.getInstance();
            VRNavigator navigator = VRNavigator.getInstance();
            int lengthType = UserSettings.getInstance().getLengthType();

            result.put("modelId", getModelId());
            // Fixed timing values in milliseconds: 30000, 60000 and 10000.
            result.put("valid", 30 * 1000);
            result.put("valid_ambient", 60 * 1000);
            result.put("update_after", 10 * 1000);

            if (currentPosition != null && currentPosition.isValid()) {
                double altitudeMeters = VRGPSHolder.getGPSAltitude(currentPosition);
                String altitude = DistanceFormatter.writeHeightToString(VRApplication.getAppContext(), altitudeMeters, lengthType, false);
                String altitudeUnit = DistanceFormatter.writeHeightUnitToString(VRApplication.getAppContext(), altitudeMeters, lengthType);

                result.put("altitude", altitude);
                result.put("altitude_unit", altitudeUnit);

                double heading = currentPosition.heading();
                double bearing = navigator.getBearing();

                heading = bearing - heading;

                result.put("heading", (int) VRMath.cap_to_0_to_360(heading));
            } else {
                // Without a valid fix, the heading is this fixed number, the same value the hide
                // branch sends.
                result.put("heading", -23033.0);
            }

            result.put("navigating", navigator.isNavigating());
            int progress = 0;
            if (navigator.isNavigating()) {
                VRRoute naviRoute = navigator.getNaviRoute();
                if (naviRoute != null) {
                    double totalDistance = naviRoute.getStats().getLengthBlocking();
                    double leftDistance = navigator.getDistanceToFinish();

                    double travelledDistance = totalDistance - leftDistance;
                    // Progress is scaled to 360. For example, a 10 km route with 2.5 km left gives
                    // 7.5 * 360 / 10 = 270.
                    progress = (int) (travelledDistance * 360 / totalDistance);
                }
            }
            result.put("progress", progress);

            if (recordTrackController != null) {
                result.put("recording", true);
                // While a controller exists, the track counts as recording, and a controller that
                // is not actively recording is reported as paused.
                result.put("paused", !recordTrackController.isRecording());
                VRTrack recordedTrack = recordTrackController.getRecordTrack();

                double dist = 10000;

                if (recordedTrack != null) {
                    dist = recordedTrack.getStats().getCurrentDistanceBlocking(null);
                }

                // The result holds the value at index 0 and the unit type code at index 1, which
                // is cast to int for formatting.
                double[] distanceAndUnit = VRUnits.convertMetersToValueAndTypeForLength(dist, lengthType);
                String performedDistance = VRUnits.writeDistanceToStringInternal(distanceAndUnit[0], (int) distanceAndUnit[1], false, false);
                String performedDistanceUnit = VRUnits.getLengthUnitAbbreviation((int) distanceAndUnit[1]);

                result.put("distance", performedDistance);
                result.put("distance_unit", performedDistanceUnit);
                if (recordedTrack != null && recordedTrack.getStats() != null) {
                    lastPrintedTime = VRUnits.writeHoursMinutesFromMillis(recordedTrack.getStats().getDurationBlocking(null));
                    result.put("duration", lastPrintedTime);
                }
            } else {
                result.put("recording", false);
            }

            // The && binds tighter than ||, so this hides when there is neither a valid fix nor a
            // recorded track, or when requestStop is set. Keys written earlier are overwritten
            // with placeholders.
            if ((currentPosition == null || !currentPosition.isValid()) && (recordTrackController == null || recordTrackController.getRecordTrack() == null) || requestStop) {
                // hide complications
                requestStop = false;
                result.put("navigating", false);
                result.put("recording", false);
                result.put("paused", false);
                result.put("distance", "- -");
                result.put("distance_unit", "");
                result.put("altitude", "- -");
                result.put("altitude_unit", "");
                result.put("duration", "- -");
                result.put("heading", -23033.0);
            }

            return result.toString();
        } catch (JSONException e1) {
            e1.printStackTrace();
        }
        return "{}";
    }

    @Override
    public void message(byte[] message) {
        // Only a non-empty message whose first byte is 1 renews the window and triggers a resend;
        // other messages are ignored.
        if (message != null && message.length > 0 && message[0] == 1) {
            timeComplicationsAlive = System.currentTimeMillis();
            notifyDataModified();
        }
    }
}
