/*
 * Full-screen in-app browser. createIntent packs a url, a title and an all-links-external flag
 * into extras, and onCreate sets the toolbar title, sets up a WebView with JavaScript and DOM
 * storage enabled, and loads the url. Every navigation inside the page is first offered to
 * IntentHelper's deep-link resolution; when that yields an Intent, the activity it names is
 * started and the WebView does not load the link. A progress wheel tracks loading, and load errors
 * either close the screen with a toast or open an error dialog.
 */
package com.normetia.viewranger.ui.shop;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.ConsoleMessage;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;

import com.normetia.viewranger.android.R;
import com.normetia.viewranger.ui.BaseActivity;
import com.normetia.viewranger.ui.dialog.UnknownErrorDetailsDialog;
import com.normetia.viewranger.ui.utils.ActivityNavUtils;
import com.normetia.viewranger.ui.utils.IntentHelper;
import com.pnikosis.materialishprogress.ProgressWheel;

import java.util.HashMap;

import rx.Observable;

public class BrowserActivity extends BaseActivity {
    private MyWebViewClient mWebViewClient;
    private WebView mWebView;
    private ProgressWheel mProgressWheel;
    private Toolbar mToolbar;

    /**
     * These extra keys must match the ones read in onCreate and in shouldOverride.
     */
    public static Intent createIntent(Context context, String url, String title, boolean allLinksExternal) {
        Intent intent = new Intent(context, BrowserActivity.class);
        intent.putExtra("url", url);
        intent.putExtra("title", title);
        intent.putExtra("loadAllLinksExternal", allLinksExternal);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String url = getIntent().getStringExtra("url");
        setContentView(R.layout.activity_browser);
        mToolbar = (Toolbar) findViewById(R.id.toolbar);
        if (getIntent().getStringExtra("title") != null) {
            mToolbar.setTitle(getIntent().getStringExtra("title"));
        } else {
            // A missing title leaves the toolbar blank.
            mToolbar.setTitle("");
        }
        mProgressWheel = (ProgressWheel) findViewById(R.id.loading);
        setSupportActionBar(mToolbar);
        initWebView();
        loadUrlWithHeaders(url);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    private void loadUrlWithHeaders(String url) {
        // The header map is empty, so the request carries no extra headers.
        final HashMap<String, String> headerMap = new HashMap<>();
        mWebView.loadUrl(url, headerMap);
        mWebView.getSettings().setLoadWithOverviewMode(true);
        mWebView.getSettings().setUseWideViewPort(true);
    }

    private void initWebView() {
        mWebView = (WebView) findViewById(R.id.webview);
        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.getSettings().setDomStorageEnabled(true);
        mWebViewClient = new MyWebViewClient();
        mWebView.setWebViewClient(mWebViewClient);
        mWebView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onReceivedTitle(WebView view, String title) {
            }

            @Override
            public void onProgressChanged(WebView view, int progress) {
                // The wheel shows while progress is under 100 and hides at 100, so it reappears on
                // each new navigation.
                if (progress == 100) {
                    mProgressWheel.setVisibility(View.GONE);
                } else {
                    mProgressWheel.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public boolean onConsoleMessage(ConsoleMessage message) {
                return false;
            }
        });
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Clearing the menu keeps the toolbar free of action items.
        menu.clear();
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Home navigates up; every item is reported as handled.
        if (item.getItemId() == android.R.id.home) {
            ActivityNavUtils.navigateUp(this);
        }
        return true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Clearing history and cache and loading a blank page stops the current page. Detaching
        // the client afterwards keeps navigation callbacks from reaching this destroyed activity.
        if (mWebView != null) {
            mWebView.clearHistory();
            mWebView.clearCache(true);
            mWebView.loadUrl("about:blank");
            mWebView.setWebViewClient(null);
        }
    }

    private class MyWebViewClient extends WebViewClient {

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            Uri uri = Uri.parse(url);
            return shouldOverride(view, uri);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            // Below API 21 this returns false and the WebView loads the link itself; the String
            // overload above also resolves deep links.
            if (Build.VERSION.SDK_INT >= 21) {
                return shouldOverride(view, request.getUrl());
            }
            return false;
        }


        private boolean shouldOverride(WebView view, Uri url) {
            // toBlocking waits on the calling thread for the deep-link result.
            // firstOrDefault(null) turns an empty result into null, so the WebView loads the link
            // normally. The external flag defaults to false when the extra is missing.
            Observable<Intent> resultObservable = IntentHelper.getDeepLinkIntent(BrowserActivity.this, url.toString(), getIntent().getBooleanExtra("loadAllLinksExternal", false), null, false);
            Intent intent = resultObservable
                    .toBlocking()
                    .firstOrDefault(null);
            if (intent != null) {
                startActivity(intent);
                return true;
            }
            return false;
        }

        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
        }

        @Override
        public void onReceivedError(WebView view, int errorCode,
                                    String description, String failingUrl) {
            // Errors are told apart by their description text. A disconnected network closes the
            // activity with a toast, and any other error opens UnknownErrorDetailsDialog.
            if (description.contains("ERR_INTERNET_DISCONNECTED")) {
                Toast.makeText(BrowserActivity.this, R.string.dialog_message_internetRequired, Toast.LENGTH_SHORT).show();
                finish();
            } else {
                UnknownErrorDetailsDialog.show(BrowserActivity.this, null, (short)-1, true);
            }
        }
    }
}
