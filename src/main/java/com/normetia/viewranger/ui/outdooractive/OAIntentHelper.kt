/*
 * Checks whether an external app is installed and able to handle a custom deep-link scheme, opens
 * its store page, and shows a landing-page dialog whose URL reports platform and install state.
 * Whether the banner is hidden lives in a process-wide flag and is also pushed to subscribers
 * through a subject. The landing dialog's dismiss listener calls hideOABanner, so closing the
 * dialog updates both the flag and the stream.
 */
package com.normetia.viewranger.ui.outdooractive

import android.content.Context
import android.content.Intent
import android.net.Uri
import com.normetia.viewranger.ui.BaseActivity
import com.normetia.viewranger.ui.main.views.BannerItemView
import rx.Observable
import rx.subjects.PublishSubject

object OAIntentHelper {

    /**
     * A PublishSubject replays nothing, so late subscribers should read getOABannerHiddenFlag for
     * the current value.
     */
    private var mPublishSubject = PublishSubject.create<Boolean>()

    private var hideOABanner = false

    /**
     * Returns true only when the package exists and some activity resolves the scheme URI. A
     * missing package throws from getPackageInfo, and that is caught as false.
     */
    fun checkOAinstalled(context: Context): Boolean {
        return try {
            val pm = context.packageManager
            pm.getPackageInfo("com.outdooractive.Outdooractive", 0)
            val intent = Intent(Intent.ACTION_VIEW, Uri.parse("comoutdooractiveoutdooractivevr://viewranger"))
            intent.resolveActivity(pm) != null
        } catch (ignored: Throwable) {
            false
        }
    }

    fun openOutdooractivePlayStore(context: Context) {
        context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.outdooractive.Outdooractive")))
    }

    fun hideOABanner(hide: Boolean) {
        // The flag is set before emitting, so a subscriber that reads it inside onNext sees the
        // new value.
        hideOABanner = hide
        mPublishSubject.onNext(hide)
    }

    fun getOABannerHiddenFlag(): Boolean {
        return hideOABanner
    }

    fun getOABannerFlagObservable(): Observable<Boolean> {
        return mPublishSubject.asObservable()
    }

    fun handleOABannerLandingPage(context: Context, landingPage: String?) {
        if (landingPage == null) return
        var oaUrl = landingPage + (if (landingPage.contains('?')) "&" else "?") + "os=android"
        if (checkOAinstalled(context)) {
            oaUrl += "&installed=1"
        }
        val fragment = OALandingDialogFragment.newInstance(oaUrl)
        fragment.setDismissListener(object: BannerItemView.OnDismissListener {
            override fun hideBanner(hidden: Boolean) {
                hideOABanner(hidden)
            }
        })
        // The context must be a BaseActivity, or this cast throws ClassCastException.
        val ft = (context as BaseActivity).getSupportFragmentManager()
        fragment.show(ft, "oabanner")
    }


}
