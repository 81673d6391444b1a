/*
 * Shared stateless Func1 that hands each incoming Boolean to TrackCompletionActivity.logBoolean
 * and returns that same Boolean, so the stream's value passes through unchanged.
 */
package com.normetia.viewranger.ui.track_details.track_completion;

import rx.functions.Func1;

public final class _$$Lambda$TrackCompletionActivity$hxJlW49EX63sl4TU_McEtppaEQY implements Func1 {
    public static final _$$Lambda$TrackCompletionActivity$hxJlW49EX63sl4TU_McEtppaEQY INSTANCE = new _$$Lambda$TrackCompletionActivity$hxJlW49EX63sl4TU_McEtppaEQY();

    private _$$Lambda$TrackCompletionActivity$hxJlW49EX63sl4TU_McEtppaEQY() {
    }

    @Override
    public final Object call(Object obj) {
        TrackCompletionActivity.logBoolean((Boolean) obj);
        return (Boolean) obj;
    }
}
