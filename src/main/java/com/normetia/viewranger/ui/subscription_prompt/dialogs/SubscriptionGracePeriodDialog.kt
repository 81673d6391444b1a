/*
 * Shows a dialog for a subscription in its grace period, built from the MySubscriptionModel that
 * newInstance stores in the arguments under "sub". onCreate reads that model back and reports the
 * showing to SubscriptionSettings. onViewCreated then fills the inherited header, icon, title,
 * description and button views from its subscription, logs a show event and records the display
 * with PromoPanelRateLimiting. Both buttons log a press event with the same analytics name and
 * dimensions. The negative one dismisses, while the positive one opens the store's subscription
 * management page through a view intent and shows any exception in UnknownErrorDetailsDialog.
 */
package com.normetia.viewranger.ui.subscription_prompt.dialogs

import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View
import com.normetia.viewranger.analytics.Analytics
import com.normetia.viewranger.android.R
import com.normetia.viewranger.network.api.models.subscriptions.MySubscriptionModel
import com.normetia.viewranger.settings.SubscriptionSettings
import com.normetia.viewranger.ui.dialog.UnknownErrorDetailsDialog
import com.normetia.viewranger.ui.promo_panel.PromoPanelRateLimiting
import com.normetia.viewranger.ui.subscription_prompt.SubscriptionUiUtils

class SubscriptionGracePeriodDialog : SubscriptionBaseDialog() {

    /**
     * Set in onViewCreated and read by both click listeners, so button events carry the same name
     * as the show event.
     */
    private var analyticsName: String? = null
    private var dimensions: Analytics.Dimensions? = null
    private var mSubscription: MySubscriptionModel? = null

    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The key must match the one newInstance uses for putSerializable; onCreate runs before
        // onViewCreated, so the model is in place before the views are filled.
        mSubscription = arguments?.getSerializable("sub") as MySubscriptionModel

        SubscriptionSettings.getInstance().onGracePeriodSubShown(mSubscription!!)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)


        if (mSubscription == null)
            return

        val sub = mSubscription!!.subscription!!

        // Prefers the country image, scaled to the header height dimension, and falls back to the
        // subscription's preview URL.
        if (sub.country.countryImage != null) {
            mHeaderImage.setImageUrl(SubscriptionUiUtils.getLargeCountryImageUrlScaled(getActivity(), sub.country.countryImage, R.dimen.subscription_dialog_header_image_height))
        } else {
            mHeaderImage.setImageUrl(sub.previewUrl)
        }
        // The icon stays unset when the country has no supplier or the supplier has no image.
        if (sub.country.supplier != null && sub.country.supplier.image != null) {
            mIconImage.setImageUrl(sub.country.supplier.image.image)
        }

        analyticsName = "Subscription GracePeriod"
        mTitleText.setText(R.string.map_subscription_grace_period_error_title)
        mYesButton.setText(R.string.my_maps_manage_subscription_menu_item)

        mDescriptionText.setText(R.string.map_subscription_grace_period_error_message_android)
        mHeaderText.text = sub.popupName

        // Its assign attaches the subscription id, and the same object is passed to the show event
        // and to both press events.
        dimensions = object : Analytics.Dimensions() {
            public override fun assign() {
                subscriptionId = sub.id
            }
        }

        Analytics.logEventWithDimensions(Analytics.Category.Subscriptions, Analytics.Action.Show, "Dialog - " + analyticsName, null, dimensions)

        PromoPanelRateLimiting.getInstance().onShownPromoDialog("big_funnel")

        mNoButton.setOnClickListener {
            Analytics.logEventWithDimensions(Analytics.Category.Subscriptions, Analytics.Action.Press, "Dialog - " + analyticsName + " - Negative Button", null, dimensions)
            dismiss()
        }
        mYesButton.setOnClickListener {
            Analytics.logEventWithDimensions(Analytics.Category.Subscriptions, Analytics.Action.Press, "Dialog - " + analyticsName + " - Positive Button", null, dimensions)
            // Any exception from parsing the link or starting the activity is shown to the user
            // rather than thrown; with a null context nothing is started.
            try {
                var link = "https://play.google.com/store/account/subscriptions"

                val i = Intent(Intent.ACTION_VIEW, Uri.parse(link))
                val context = this@SubscriptionGracePeriodDialog.context
                context?.startActivity(i)
            } catch (e: Exception) {
                UnknownErrorDetailsDialog.show(this@SubscriptionGracePeriodDialog.context, e)
            }
        }
    }

    override fun onCancel(dialog: DialogInterface) {
        super.onCancel(dialog)
    }

    public override fun onDestroyView() {
        super.onDestroyView()
    }

    companion object {

        /**
         * Putting the model in the arguments lets it survive fragment recreation; onCreate reads
         * it from there, so instances should come from this method.
         */
        fun newInstance(sub: MySubscriptionModel): SubscriptionGracePeriodDialog {

            val bundle = Bundle()
            bundle.putSerializable("sub", sub)
            val d = SubscriptionGracePeriodDialog()
            d.arguments = bundle
            return d
        }
    }
}
