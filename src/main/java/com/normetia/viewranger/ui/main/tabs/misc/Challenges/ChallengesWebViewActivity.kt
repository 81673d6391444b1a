/*
 * Shows a web page in a WebView, loading the URL passed in the launching Intent with an
 * Authorization header taken from an authentication token. onCreate sets up the toolbar and
 * progress wheel, then calls initWebView before the one-argument loadUrlWithHeaders. That loader
 * blanks the page, subscribes to the auth observable and, on the main thread, hands the token to
 * the two-argument loader; a failure opens an error dialog instead. onDestroy cancels the
 * subscription and clears the view's history and cache.
 */
package com.normetia.viewranger.ui.main.tabs.misc.Challenges

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.webkit.ConsoleMessage
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.appcompat.widget.Toolbar
import com.normetia.viewranger.android.R
import com.normetia.viewranger.network.api.AuthenticatedService
import com.normetia.viewranger.ui.BaseActivity
import com.normetia.viewranger.ui.dialog.UnknownErrorDetailsDialog
import com.pnikosis.materialishprogress.ProgressWheel
import rx.Subscription
import rx.android.schedulers.AndroidSchedulers

class ChallengesWebViewActivity : BaseActivity() {

    lateinit var mWebView: WebView
    lateinit var mProgressWheel: ProgressWheel
    /**
     * Kept so onDestroy can unsubscribe, which stops a late token from reaching the WebView of a
     * destroyed activity.
     */
    private var mAuthSubscription: Subscription? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_challenges_webview)

        val mToolbar = findViewById(R.id.toolbar) as Toolbar
        setSupportActionBar(mToolbar)
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        supportActionBar!!.setDisplayShowTitleEnabled(false)
        mToolbar.setTitle(R.string.challenges_list_menu_item)
        mToolbar.setNavigationOnClickListener { finish() }

        mProgressWheel = findViewById(R.id.loading) as ProgressWheel
        mProgressWheel.visibility = View.VISIBLE

        val url = intent.getStringExtra(INTENT_URL)

        // Order matters: initWebView assigns the lateinit mWebView that loadUrlWithHeaders reads,
        // so swapping the two calls would throw UninitializedPropertyAccessException.
        initWebView()
        loadUrlWithHeaders(url)
    }

    private fun initWebView() {
        mWebView = findViewById(R.id.webview) as WebView
        mWebView.settings.javaScriptEnabled = true
        mWebView.webViewClient = WebViewClient()
        mWebView.webChromeClient = object : WebChromeClient() {
            override fun onProgressChanged(view: WebView, progress: Int) {
                // Progress runs from 0 to 100, so the wheel hides only once a load completes and
                // shows again as soon as a new navigation reports a lower value.
                if (progress == 100) {
                    mProgressWheel.visibility = View.GONE
                } else {
                    mProgressWheel.visibility = View.VISIBLE
                }
            }

            // Returning false leaves console messages to WebChromeClient's default handling.
            override fun onConsoleMessage(consoleMessage: ConsoleMessage): Boolean {
                return false
            }
        }
    }

    private fun loadUrlWithHeaders(url: String?) {
        // With no URL extra, no load starts and the wheel set visible in onCreate stays on screen.
        if (url == null) return

        // Clears any earlier content while the token request is in flight.
        mWebView.loadUrl("about:blank")

        mAuthSubscription = AuthenticatedService()
                .authObservable
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe( { token ->
                    loadUrlWithHeaders(url, token.accessToken)
                }, { e ->
                    UnknownErrorDetailsDialog.show(this@ChallengesWebViewActivity, e)
                })
    }

    private fun loadUrlWithHeaders(url: String, accessToken: String?) {
        val headers = HashMap<String, String>()
        // A null token still loads the page, just without the header.
        if (accessToken != null) headers.put("Authorization", accessToken)
        mWebView.loadUrl(url, headers)
        // These make the page fit the screen width and honour its viewport settings.
        mWebView.settings.loadWithOverviewMode = true
        mWebView.settings.useWideViewPort = true
    }

    override fun onDestroy() {
        super.onDestroy()
        mAuthSubscription?.unsubscribe()

        if (mWebView != null) {
            mWebView.clearHistory()
            mWebView.clearCache(true)
            mWebView.loadUrl("about:blank")
        }
    }

    companion object {

        // ---------------------------------------------------------------------------------------------
        // Constants
        // ---------------------------------------------------------------------------------------------
        private val INTENT_URL = "url"

        // ---------------------------------------------------------------------------------------------
        // Factory
        // ---------------------------------------------------------------------------------------------
        fun newIntent(context: Context, url: String): Intent {
            val intent = Intent(context, ChallengesWebViewActivity::class.java)
            // The same INTENT_URL key is read back in onCreate.
            intent.putExtra(INTENT_URL, url)
            return intent
        }
    }
}
