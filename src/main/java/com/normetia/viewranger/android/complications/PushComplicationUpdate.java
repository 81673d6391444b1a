/*
 * Asks the wearable system to refresh complications served by WearComplicationProviderService. A
 * positive id refreshes that one complication, and zero or a negative id refreshes every
 * complication of this provider.
 */
package com.normetia.viewranger.android.complications;

import android.content.ComponentName;
import android.support.wearable.complications.ProviderUpdateRequester;

import com.normetia.viewranger.android.VRApplication;

public class PushComplicationUpdate {

    static public void updateComplication(int complicationId) {

        ComponentName myProvider =
                new ComponentName(VRApplication.getAppContext(), WearComplicationProviderService.class);

        ProviderUpdateRequester requester =
                new ProviderUpdateRequester(VRApplication.getAppContext(), myProvider);

        if (complicationId > 0) {
            requester.requestUpdate(complicationId);
        } else {
            requester.requestUpdateAll();

        }
    }
}
