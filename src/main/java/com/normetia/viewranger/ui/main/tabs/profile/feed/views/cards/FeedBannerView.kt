/*
 * Feed card that shows a banner: bindData makes the banner view visible and gives it the feed
 * model, the Feed analytics source and a dismiss listener.
 */
package com.normetia.viewranger.ui.main.tabs.profile.feed.views.cards

import android.content.Context
import android.view.View
import com.normetia.viewranger.analytics.Analytics
import com.normetia.viewranger.android.R
import com.normetia.viewranger.network.api.models.feed.FeedItemModel
import com.normetia.viewranger.ui.main.views.BannerItemView
import com.normetia.viewranger.ui.outdooractive.OAIntentHelper

class FeedBannerView(context: Context) : FeedBaseView(context, R.layout.listitem_feeds_banner, "BannerWithText") {

    private var bannerView: BannerItemView = findViewById(R.id.bannerView)

    override fun bindData(model: FeedItemModel) {
        bannerView.visibility = View.VISIBLE
        bannerView.setFeedBannerModel(
                model,
                Analytics.SourceAction.Feed,
                object : BannerItemView.OnDismissListener {
                    // Forwards the isUserAction flag unchanged, so OAIntentHelper can tell a user
                    // dismissal from any other.
                    override fun hideBanner(isUserAction: Boolean) {
                        OAIntentHelper.hideOABanner(isUserAction)
                    }
                }
        )
    }
}
