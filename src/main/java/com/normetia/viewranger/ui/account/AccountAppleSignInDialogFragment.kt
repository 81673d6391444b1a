/*
 * Shows a full-screen dialog holding a JavaScript-enabled WebView that loads the Apple sign-in
 * page and reports one AppleSignInResult. createIntent stores the uri in arguments, onCreate reads
 * it back, and onCreateView either loads it or restores saved WebView state. AppleSignInWebClient
 * and onCancel both route results through onCallback, which dismisses the dialog and invokes the
 * function set by configure.
 */
package com.normetia.viewranger.ui.account

import android.annotation.SuppressLint
import android.content.DialogInterface
import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import androidx.fragment.app.DialogFragment

class AccountAppleSignInDialogFragment : DialogFragment() {

    private var uri: String? = null
    /**
     * Set only by configure and not written to the saved state, so a recreated fragment reports
     * nothing until configure is called again.
     */
    private var callback: ((AppleSignInResult) -> Unit)? = null

    private val webViewIfCreated
        get() = view as? WebView

    fun configure(callback: AppleSignInCallBack) {
        this.callback = callback.toFunction()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        uri = arguments?.getString("uri")
        setStyle(
                DialogFragment.STYLE_NO_TITLE,
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                    android.R.style.Theme_Material_Light_Dialog
                else
                    android.R.style.Theme_Holo_Light_Dialog)
    }

    @SuppressLint("SetJavaScriptEnabled")
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        super.onCreateView(inflater, container, savedInstanceState)
        val webView = WebView(requireContext())
        with(webView.settings) {
            setJavaScriptEnabled(true)
            javaScriptCanOpenWindowsAutomatically = true
        }
        webView.webViewClient = AppleSignInWebClient(this, ::onCallback)
        // After recreation the saved WebView state is restored instead of loading uri again from
        // the start.
        if (savedInstanceState != null) {
            savedInstanceState.getBundle("webView")?.also {
                webView.restoreState(it)
            }
        } else {
            uri?.also { webView.loadUrl(it) }
        }
        return webView
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        val bundle = Bundle()
        // Before the view exists, an empty bundle is saved under "webView".
        webViewIfCreated?.saveState(bundle)
        outState.putBundle("webView", bundle)
    }

    override fun onStart() {
        super.onStart()
        // Stretches the dialog window to the full screen each time the fragment starts.
        dialog?.window?.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
    }

    override fun onCancel(dialog: DialogInterface) {
        super.onCancel(dialog)
        onCallback(AppleSignInResult.cancelled)
    }

    @JvmSynthetic
    fun onCallback(result: AppleSignInResult) {
        dialog?.dismiss()
        callback?.invoke(result)
    }

    companion object {
        fun createIntent(uri: String) = AccountAppleSignInDialogFragment().apply {
            arguments = Bundle().apply { putString("uri", uri) }
        }
    }
}
