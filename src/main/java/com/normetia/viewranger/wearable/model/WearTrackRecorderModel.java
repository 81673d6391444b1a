/*
 * Mirrors track recording state to the watch under the id "track_recorder". Only Start and Stop
 * events mark it modified, so changes in distance or duration during recording trigger no send on
 * their own. toByteArray builds JSON with recording and paused flags, a duration, and, when a
 * track exists while recording or paused, its distance, height gain and loss, point count and
 * first and last point times. The stats calls block and take a CancelIndicator made fresh for each
 * call. The validity and refresh intervals are short during an active track and long otherwise.
 */
package com.normetia.viewranger.wearable.model;

import com.normetia.viewranger.CancelIndicator;
import com.normetia.viewranger.overlay.RecordTrackObservable;
import com.normetia.viewranger.overlay.VRRecordTrackController;
import com.normetia.viewranger.overlay.VRRecordTrackControllerKeeper;
import com.normetia.viewranger.overlay.VRTrack;
import com.normetia.viewranger.overlay.VRTrackPoint;

import org.json.JSONException;
import org.json.JSONObject;

import rx.functions.Action1;

public class WearTrackRecorderModel extends VRModel {

    private CancelIndicator mCancel = null;

    public WearTrackRecorderModel() {
        super("track_recorder");

        RecordTrackObservable.getObservable(false)
                .subscribe(new Action1<RecordTrackObservable.TrackEvent>() {
                    @Override
                    public void call(RecordTrackObservable.TrackEvent e) {
                        // Every other event type is ignored.
                        if (e.type == RecordTrackObservable.TrackEvent.EventType.Start ||
                            e.type == RecordTrackObservable.TrackEvent.EventType.Stop ) {

                            mModificationSubject.onNext(WearTrackRecorderModel.this);
                        }
                    }
                });

        mModificationSubject.onNext(this); // init values
    }


    @Override
    public byte[] toByteArray() {
        // Cancels the previous call's indicator before making the one passed to this call's
        // blocking stats reads.
        if (mCancel != null) mCancel.cancel();
        mCancel = new CancelIndicator();

        VRRecordTrackController rt = VRRecordTrackControllerKeeper.getInstance();
        try {
            JSONObject json = new JSONObject();
            json.put("modelId", getModelId());

            // Set only when the short active-track intervals are written; otherwise the idle
            // intervals are added near the end.
            boolean valid = false;

            if (rt == null) {
                json.put("recording", false);
                json.put("paused", false);
            }
            else {
                VRTrack t = rt.getRecordTrack();
                // Duration is written whenever a controller exists, even when not recording, and
                // is 0 when there is no track.
                json.put("duration", t != null ? t.getStats().getDurationBlocking(mCancel) : 0);

                if (!VRRecordTrackControllerKeeper.isRecordingOrPaused()) {
                    json.put("recording", false);
                    json.put("paused", false);
                }
                else {
                    // The keeper reports recording or paused, so not recording here means paused.
                    boolean paused = !rt.isRecording();
                    json.put("recording", !paused);
                    json.put("paused", paused);

                    if (t != null) {
                        valid = true;
                        // Active values in milliseconds: valid 20 s, valid_ambient 90 s,
                        // update_after 5 s.
                        json.put("valid", 20 * 1000);
                        json.put("valid_ambient", 90 * 1000);
                        json.put("update_after", 5 * 1000);

                        double length = t.getStats().getCurrentDistanceBlocking(mCancel);
                        // org.json rejects NaN, so an unknown distance is written as 0; the gain
                        // and loss below follow the same rule.
                        if (!Double.isNaN(length)) {
                            json.put("length", length);
                        }
                        else {
                            json.put("length", 0);
                        }

                        double gain = t.getStats().getHeightGainBlocking(mCancel);
                        if (!Double.isNaN(gain)) {
                            json.put("height_gain", gain);
                        }
                        else {
                            json.put("height_gain", 0);
                        }

                        double loss = t.getStats().getHeightLossBlocking(mCancel);
                        if (!Double.isNaN(loss)) {
                            json.put("height_loss", loss);
                        }
                        else {
                            json.put("height_loss", 0);
                        }

                        int pc = t.getCount();
                        json.put("track_point_count", pc);
                        // Times are read only when at least one point exists; each is still
                        // skipped if its point is null.
                        if (pc > 0) {
                            VRTrackPoint p1 = t.getPoint(0);
                            VRTrackPoint p2 = t.getLastLastPoint();
                            if (p1 != null) {
                                json.put("track_start_time", p1.getTime());
                            }
                            if (p2 != null) {
                                json.put("track_end_time", p2.getTime());
                            }
                        }
                    }
                }
            }

            // Idle values: valid and valid_ambient are 10 minutes, and update_after is 5 minutes.
            if (!valid) {
                json.put("valid", 10 * 60 * 1000);
                json.put("valid_ambient", 10 * 60 * 1000);
                json.put("update_after", 5 * 60 * 1000);
            }

            return json.toString().getBytes();
        } catch (JSONException e) {
            e.printStackTrace();
            // Null tells ModelSender to skip the send.
            return null;
        }
    }

}
