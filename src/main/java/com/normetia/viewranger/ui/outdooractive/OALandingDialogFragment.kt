/*
 * Shows a full-width dialog at the bottom of the screen that hosts a WebView and loads a URL with
 * an Authorization header taken from the auth observable. Links using the custom scheme go to an
 * external activity, Play Store links go to the store app, and all other links load inside the
 * WebView. The hideBanner field records the outcome of navigation, and onDismiss reports it to the
 * listener the caller registered. WebView history is saved into the fragment state and restored on
 * recreation instead of being reloaded.
 */
package com.normetia.viewranger.ui.outdooractive

import android.annotation.SuppressLint
import android.annotation.TargetApi
import android.content.DialogInterface
import android.content.Intent
import android.content.res.Configuration
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.util.DisplayMetrics
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentManager
import com.normetia.viewranger.android.R
import com.normetia.viewranger.network.api.AuthenticatedService
import com.normetia.viewranger.ui.dialog.UnknownErrorDetailsDialog
import com.normetia.viewranger.ui.externalintents.ExternalIntentsActivity
import com.normetia.viewranger.ui.main.views.BannerItemView
import com.normetia.viewranger.ui.utils.SnackBarCompat
import rx.android.schedulers.AndroidSchedulers
import java.util.HashMap

class OALandingDialogFragment : DialogFragment() {
    /**
     * Stays false until a navigation sets it, so dismissing before any link is followed reports
     * false.
     */
    private var hideBanner = false
    /**
     * Kept only in memory, so after the fragment is recreated it is null and no outcome is
     * reported.
     */
    private var dismissListener: BannerItemView.OnDismissListener? = null

    // get web view if it has been already created on screen
    private val webViewIfCreated: WebView?
        get() {
            // The root view returned by onCreateView is the WebView. The root view is null before
            // that and after the view is destroyed.
            val view = view
            return if (view is WebView) {
                view
            } else {
                null
            }
        }

    @SuppressLint("SetJavaScriptEnabled")
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val url = arguments?.getString(KEY_URL)
        val webView = WebView(requireContext())
        webView.settings.javaScriptEnabled = true

        // Lets page scripts call window.open without a user gesture.
        webView.settings.javaScriptCanOpenWindowsAutomatically = true
        webView.webViewClient = OAWebClient()

        // The restore branch skips loadUrlWithHeaders, so no new token is fetched and the restored
        // page is not reloaded.
        if (savedInstanceState != null) {
            // Restore saved WebView state
            val WEBVIEW_BUNDLE = "webView"
            savedInstanceState.getBundle(WEBVIEW_BUNDLE)?.let { webView.restoreState(it) }
        } else {
            loadUrlWithHeaders(url, webView)
        }

        return webView
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        val WEBVIEW_BUNDLE = "webView"
        val bundle = Bundle()
        // With no view yet, an empty bundle is still stored under the key.
        webViewIfCreated?.saveState(bundle)
        outState.putBundle(WEBVIEW_BUNDLE, bundle)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // Re-applied on activity creation, resume and configuration change, so the height follows
        // the current display, for example after rotation.
        adjustHeight()
    }

    override fun onResume() {
        super.onResume()
        adjustHeight()
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        adjustHeight()
    }

    private fun loadUrlWithHeaders(url: String?, webView: WebView) {
        if (url == null) return
        // Fetches a token and then loads the URL on the main thread, where WebView calls must run.
        // A null token loads the URL with no header, and an error shows an error dialog instead.
        AuthenticatedService().authObservable
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ token ->
                    val headers = HashMap<String, String>()
                    if (token != null) {
                        // The access token is sent as-is, with no scheme prefix.
                        headers["Authorization"] = token.accessToken
                    }
                    webView.loadUrl(url, headers)
                }, { throwable ->
                    UnknownErrorDetailsDialog.show(this@OALandingDialogFragment.activity, throwable, (-1).toShort(), true)
                })
    }

    // WebClient class to handle OutdoorActive Internal links inside webview
    private inner class OAWebClient : WebViewClient() {

        @TargetApi(Build.VERSION_CODES.LOLLIPOP)
        override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
            // On older API levels this returns false, and the String overload below handles the
            // check instead.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                return shouldOverride(view, request?.url)
            }
            return false
        }

        override fun shouldOverrideUrlLoading(view: WebView?, url: String?): Boolean {
            return shouldOverride(view, Uri.parse(url))
        }

        fun shouldOverride(webView: WebView?, uri: Uri?): Boolean {
            if (webView == null || uri == null) return false
            // The scheme comparison is case-sensitive.
            if (uri.scheme != null && uri.scheme.equals("comoutdooractiveoutdooractive", ignoreCase = false)) {
                try {
                    startActivity(Intent(Intent.ACTION_VIEW, uri))
                    // Success marks the banner hidden before dismissing, so onDismiss reports
                    // true.
                    hideBanner = true
                    this@OALandingDialogFragment.dismiss()
                } catch (ex: Exception) {
                    // If no activity handles the URI, a snackbar is shown and the dialog is
                    // dismissed with false. If the activity is gone, nothing happens and true is
                    // still returned.
                    if (this@OALandingDialogFragment.activity != null && !this@OALandingDialogFragment.activity!!.isFinishing) {
                        SnackBarCompat.Builder(this@OALandingDialogFragment.activity!!).withMessageId(R.string.errorcontent_unknownError).show()
                        hideBanner = false
                        this@OALandingDialogFragment.dismiss()
                    }
                }

                // Returning true stops the WebView from trying to load the custom-scheme URL
                // itself.
                return true
            } else if (uri.host != null && uri.host.equals("play.google.com", ignoreCase = false)) {
                try {
                    val storeIntent = Intent(Intent.ACTION_VIEW)
                    storeIntent.data = Uri.parse(uri.toString())
                    // Restricts the intent to the Play Store app. If that app is missing,
                    // startActivity throws, and returning false lets the WebView load the page
                    // instead.
                    storeIntent.setPackage("com.android.vending")
                    startActivity(storeIntent)
                    hideBanner = true
                    this@OALandingDialogFragment.dismiss()
                } catch (anfe: Exception) {
                    return false
                }

            }
            // OutdoorActive website, stay internal
            hideBanner = true
            return false
        }
    }

    private fun adjustHeight() {
        val displayMetrics = DisplayMetrics()
        activity!!.windowManager.defaultDisplay.getMetrics(displayMetrics)

        dialog!!.window!!.setGravity(Gravity.BOTTOM)
        // For example, a 2000 px tall display gives 1960 px.
        val newHeight = (0.98 * displayMetrics.heightPixels).toInt()
        dialog!!.window!!.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, newHeight)
        dialog!!.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
    }


    override fun show(manager: FragmentManager, tag: String?) {
        val ft = manager.beginTransaction()
        ft.add(this, tag)
        // Allows showing even after the activity has saved its state, instead of throwing
        // IllegalStateException; the fragment may then be missing after a restore.
        ft.commitAllowingStateLoss()
    }

    fun setDismissListener(dismissListener: BannerItemView.OnDismissListener?) {
        this.dismissListener = dismissListener
    }

    override fun onDismiss(dialog: DialogInterface) {
        super.onDismiss(dialog)
        if (dismissListener != null) {
            // The caller's listener passes this outcome to OAIntentHelper.hideOABanner.
            dismissListener!!.hideBanner(hideBanner)
        }
        // When hosted by ExternalIntentsActivity, dismissing also sends a back press to that
        // activity.
        if (activity != null && activity is ExternalIntentsActivity) {
            val activity = activity
            activity?.onBackPressed()
        }
    }

    companion object {
        private val KEY_URL = "url"

        @JvmStatic
        fun newInstance(url: String): OALandingDialogFragment {
            val args = Bundle()
            args.putString(KEY_URL, url)
            val fragment = OALandingDialogFragment()
            fragment.arguments = args
            return fragment
        }
    }
}
