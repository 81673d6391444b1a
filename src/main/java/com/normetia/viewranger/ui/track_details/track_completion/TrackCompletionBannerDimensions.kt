/*
 * Analytics dimensions whose general value is set to the Save Track label on assign.
 */
package com.normetia.viewranger.ui.track_details.track_completion

import com.normetia.viewranger.analytics.Analytics

class TrackCompletionBannerDimensions : Analytics.Dimensions() {
    override fun assign(){
        general = "Save Track"
    }
}
