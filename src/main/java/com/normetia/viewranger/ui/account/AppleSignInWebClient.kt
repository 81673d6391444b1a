/*
 * Watches the sign-in WebView's navigation and turns a redirect to an /apple/auth URL into an
 * AppleSignInResult for the dialog. Both shouldOverrideUrlLoading overloads, the String one for
 * older API levels and the WebResourceRequest one for newer levels, funnel into isUrlOverridden.
 * On API 17 to 19 the client also fetches every request itself over an OkHttp client limited to
 * TLS 1.2.
 */
package com.normetia.viewranger.ui.account

import android.net.Uri
import android.os.Build
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.fragment.app.DialogFragment
import com.normetia.viewranger.network.OkHttpClientProvider
import java.io.IOException
import java.security.KeyStore
import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManagerFactory
import javax.net.ssl.X509TrustManager
import okhttp3.OkHttpClient
import okhttp3.Request

class AppleSignInWebClient(dialog: DialogFragment, private val callback: (AppleSignInResult) -> Unit) : WebViewClient() {
    override fun shouldOverrideUrlLoading(view: WebView?, url: String?): Boolean {
        return isUrlOverridden(view, Uri.parse(url))
    }

    override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
        return isUrlOverridden(view, request?.url)
    }

    override fun shouldInterceptRequest(view: WebView?, uri: String?): WebResourceResponse? {
        // Only API 17 to 19 take this path; other levels let the WebView load normally through
        // super.
        if (Build.VERSION.SDK_INT <= 19 && Build.VERSION.SDK_INT >= 17) {
            val request = Request.Builder().url(uri).build()
            try {
                val sc = SSLContext.getInstance("TLSv1.2")
                sc.init(null, null, null)
                val sf = OkHttpClientProvider.Tls12SocketFactory(sc.socketFactory)

                val factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm())
                factory.init(null as KeyStore?)
                val trustManagers = factory.trustManagers
                // Uses the platform default trust manager only when exactly one X509TrustManager
                // is returned, otherwise passes null.
                val trustManager = if (trustManagers.size == 1 && trustManagers[0] is X509TrustManager) {
                    trustManagers[0] as X509TrustManager
                } else null

                val client = OkHttpClient.Builder()
                        .sslSocketFactory(sf, trustManager)
                        .build()
                val response = client.newCall(request).execute()
                // Mime type and encoding are left empty; only the body stream is handed back.
                return WebResourceResponse("", "", response.body()?.byteStream())
            } catch (e: IOException) {
                // Returning null makes the WebView load the request itself.
                return null
            }
        }

        return super.shouldInterceptRequest(view, uri)
    }

    private fun isUrlOverridden(view: WebView?, url: Uri?) =
            url?.let {
                val urlStr = it.toString()
                // Any URL containing /apple/auth is consumed by returning true, so the WebView
                // never loads it. For example .../apple/auth?token=abc gives Success("abc"), while
                // a missing query or token gives Failure; other URLs return false and load
                // normally.
                if (urlStr.contains("/apple/auth")) {
                    if (it.encodedQuery != null) {
                        it.getQueryParameter("token")?.also {
                            callback(AppleSignInResult.Success(it))
                        } ?: callback(AppleSignInResult.Failure(IllegalArgumentException("code not returned")))
                    } else {
                        callback(AppleSignInResult.Failure(IllegalArgumentException("code not returned")))
                    }
                    true
                } else false
            } ?: false
}
