/*
 * Shared stateless Func1 that passes the incoming List to ImageSelectionActivity.listAsIterable,
 * ignores that call's result and returns the same List.
 */
package com.normetia.viewranger.ui.track_details.photo_selection;

import java.util.List;

import rx.functions.Func1;

public final class _$$Lambda$ImageSelectionActivity$1QgOHv00vhe8MQs071OUzYX0Zm8 implements Func1 {
    public static final _$$Lambda$ImageSelectionActivity$1QgOHv00vhe8MQs071OUzYX0Zm8 INSTANCE = new _$$Lambda$ImageSelectionActivity$1QgOHv00vhe8MQs071OUzYX0Zm8();

    private _$$Lambda$ImageSelectionActivity$1QgOHv00vhe8MQs071OUzYX0Zm8() {
    }

    @Override
    public final Object call(Object obj) {
        ImageSelectionActivity.listAsIterable((List) obj);
        return (List) obj;
    }
}
