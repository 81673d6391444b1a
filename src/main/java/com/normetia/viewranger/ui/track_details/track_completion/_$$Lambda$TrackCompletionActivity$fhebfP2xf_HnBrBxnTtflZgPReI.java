/*
 * Func1 that captures a TrackCompletionActivity, a VRTrack and a flag when it is built.
 */
package com.normetia.viewranger.ui.track_details.track_completion;

import com.normetia.viewranger.overlay.VRTrack;

import rx.functions.Func1;

public final class _$$Lambda$TrackCompletionActivity$fhebfP2xf_HnBrBxnTtflZgPReI implements Func1 {
    public final TrackCompletionActivity f$0;
    public final VRTrack f$1;
    public final boolean f$2;

    public _$$Lambda$TrackCompletionActivity$fhebfP2xf_HnBrBxnTtflZgPReI(TrackCompletionActivity trackCompletionActivity, VRTrack track, boolean flag) {
        this.f$0 = trackCompletionActivity;
        this.f$1 = track;
        this.f$2 = flag;
    }

    @Override
    public final Object call(Object obj) {
        // Each call passes the three captured values and the incoming Boolean to
        // TrackCompletionActivity.handleCompletion; the helper's result is dropped, and the
        // Boolean passes through unchanged.
        TrackCompletionActivity.handleCompletion(this.f$0, this.f$1, this.f$2, (Boolean) obj);
        return (Boolean) obj;
    }
}
