/*
 * Wraps an Android WebView inside a FrameLayout to display store HTML snippets. setContent creates
 * a new inner WebView for each distinct HTML string and records that string in mLastLoadedHtml. It
 * then loads the string after a 200ms delay, but only if no newer content has replaced it in the
 * meantime. VRStoreWebViewClient sends link navigation to the listener's handleInterceptedUrl, and
 * that listener comes from the constructor or from setListener. The AttributeSet constructor,
 * which inflation uses, leaves the listener null.
 */
package com.normetia.viewranger.android.store.ui.items;

import android.content.Context;
import android.net.http.SslError;
import android.os.Build;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.SslErrorHandler;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import com.normetia.viewranger.android.R;
import com.normetia.viewranger.utils.MiscUtils;

public class VRWebView extends FrameLayout {
    
    public VRWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public VRWebView(Context context, VRStoreItemView.VRStoreGenericItemViewListener listener) {
        super(context);
        mListener = listener;
    }

    /**
     * This stays null until the first setContent call and is replaced on every content change.
     */
    private WebView mWebView = null;
    private VRStoreItemView.VRStoreGenericItemViewListener mListener = null;
    /**
     * Holds the HTML after the token rewrite in setContent. It is compared ignoring case to skip
     * reloads, and compared exactly by the delayed load.
     */
    private String mLastLoadedHtml = null;
    
    private static void configureWebView(WebView webView)
    {
        WebSettings webSettings = webView.getSettings();
        // Turns off saved passwords and form data, turns on JavaScript and turns off zoom and
        // multiple windows. LOAD_CACHE_ELSE_NETWORK uses cached resources whenever they exist,
        // even if they have expired.
        webSettings.setSavePassword(false);
        webSettings.setSaveFormData(false);
        webSettings.setJavaScriptEnabled(true);
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        
        webSettings.setSupportZoom(false);      // Disable zoom
        webSettings.setSupportMultipleWindows(false);
        webSettings.setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
        
        // Set default text encoding
        webSettings.setDefaultTextEncodingName("utf-8");
        
        webView.setVerticalScrollBarEnabled(true);
        webView.setVerticalScrollbarOverlay(true);
        webView.setLongClickable(true);
        webView.setFocusable(true);
        
        // setNeedInitialFocus is called only on API level 16 and above.
        if (Build.VERSION.SDK_INT >= 16) {
            webSettings.setNeedInitialFocus(false);
        }
    }
    
    private void initWebView()
    {
        mWebView = new WebView(getContext());

        // Set web view client, handling link clicks
        mWebView.setWebViewClient(new VRStoreWebViewClient());

        // On API 11 and above the WebView is drawn on a software layer.
        if (Build.VERSION.SDK_INT >= 11) mWebView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        
        MiscUtils.prepareViewForDrawing(mWebView);
        addView(mWebView, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        mWebView.requestFocus(View.FOCUS_DOWN);
        // Below API 11, the WebView requests focus on touch down and touch up. Returning false
        // lets the WebView still handle the touch itself.
        if (Build.VERSION.SDK_INT < 11) {
            mWebView.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                    case MotionEvent.ACTION_UP:
                        if (!v.hasFocus()) v.requestFocus();
                        break;
                    }
                    return false;
                }
            });
        }
        configureWebView(mWebView);
    }
    
    private class VRStoreWebViewClient extends WebViewClient {

		@Override
		public void onLoadResource(WebView view, String url) {
		}

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			if (mListener != null) {
                return mListener.handleInterceptedUrl(url);
            }
			
			return false;
		}

		@Override
		public void onPageFinished(WebView view, String url) {
		}

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, 
                String failingUrl) {
        }

        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
        }
    }

    public void setListener(VRStoreItemView.VRStoreGenericItemViewListener listener)
    {
        mListener = listener;
    }
    
    /**
     * Null HTML becomes an empty page, and a string equal to the last one, ignoring case, returns
     * without any reload. Any other string replaces the inner WebView and schedules the load.
     */
    public void setContent(String code)
    {
        if (code == null) {
            // Webview can't show nothing, so if there's no html then just set the page
            // to empty to prevent the prior page being displayed
            code = "<html></html>";
        }
        
        // Content that differs from the last load only in letter case counts as the same and is
        // not reloaded.
        if (mLastLoadedHtml != null && mLastLoadedHtml.equalsIgnoreCase(code)) return;
        
        // Destroy any old webview, and create a new one
        {
            WebView oldWeb = mWebView;
            if (oldWeb != null) {
                try {
                    // The field is cleared before removal and destruction, so an exception from
                    // either call still leaves it null. initWebView then creates the replacement.
                    mWebView = null;
                    removeView(oldWeb);
                    oldWeb.destroy();
                }
                catch (Exception ex) { /* Ignore */ }
            }
            initWebView();
            if (mWebView == null) return;
        }
        
        // Every occurrence of ONLINESTORELINKROUTESEARCH is rewritten to ONLINESTORELINK before
        // the HTML is stored and loaded.
        if (code != null) code = code.replace("ONLINESTORELINKROUTESEARCH", "ONLINESTORELINK");
        mLastLoadedHtml = code;

        // Relative links and resources in the HTML resolve against this string resource.
        final String baseUrl = getContext().getString(R.string.inAppStoreBaseDomainUrl);
        final String finalHtml = code;

        // Delay loading; if other content is set in the meantime, this content is skipped.
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // The check is an exact match against the latest content, and the load targets
                // whichever WebView is current when the task runs. For example, if A is set at 0ms
                // and B at 50ms, A's task at 200ms finds B stored and skips, and B loads at 250ms.
                if (finalHtml.equals(mLastLoadedHtml)) {
                    mWebView.loadDataWithBaseURL(baseUrl, finalHtml, "text/html", "utf-8", null);
                }
            }
        }, 200);
        
        // Marks this view to be laid out again on the next layout pass.
        forceLayout();
    }
    
    
    
}
