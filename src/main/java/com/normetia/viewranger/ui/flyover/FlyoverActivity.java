/*
 * Shows a web page in a WebView, loading it only after an access token has been fetched and sent
 * as the Authorization header. onCreate fills the %UNITS% placeholder from the user's length
 * setting and sets up the toolbar and WebView. It then calls the one-argument loadUrlWithHeaders,
 * whose subscription calls the two-argument overload on the main thread. The WebView client hands
 * Facebook and Twitter share links to ShareSheet, and the toolbar's share action offers the page
 * URL itself. In landscape the toolbar is hidden and the window made full-screen; onDestroy tears
 * down the token subscription and the WebView state.
 */
package com.normetia.viewranger.ui.flyover;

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
import android.view.WindowManager;
import android.webkit.ConsoleMessage;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;

import com.normetia.viewranger.android.R;
import com.normetia.viewranger.network.api.AuthenticatedService;
import com.normetia.viewranger.network.api.auth.AccessToken;
import com.normetia.viewranger.settings.UserSettings;
import com.normetia.viewranger.ui.BaseActivity;
import com.normetia.viewranger.ui.dialog.UnknownErrorDetailsDialog;
import com.normetia.viewranger.ui.share.ShareContentProvider;
import com.normetia.viewranger.ui.share.ShareSheet;
import com.normetia.viewranger.ui.utils.ActivityNavUtils;
import com.pnikosis.materialishprogress.ProgressWheel;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import rx.Observable;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;

public class FlyoverActivity extends BaseActivity {

    private ProgressWheel mProgressWheel;
    private WebView mWebView;
    private Toolbar mToolbar;
    /**
     * Page address with %UNITS% already replaced; share() derives the public link from it.
     */
    private String mUrl = null;
    /**
     * Kept so onDestroy can unsubscribe if the token arrives after the activity is gone.
     */
    private Subscription mAuthSubscription;

    /**
     * url is required, because onCreate calls replace on it without a null check. shareText may be
     * absent; share() then uses the bare link.
     */
    public static Intent createIntent(Context context, String url, String text) {
        Intent intent = new Intent(context, FlyoverActivity.class);
        intent.putExtra("url", url);
        intent.putExtra("shareText", text);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Length type 1 selects "imperial" and any other value "metric". For example
        // "units=%UNITS%" becomes "units=metric".
        mUrl = getIntent().getStringExtra("url").replace("%UNITS%", UserSettings
                .getInstance()
                .getLengthType() == 1 ? "imperial" : "metric");

        setContentView(R.layout.activity_flyover);

        mToolbar = (Toolbar) findViewById(R.id.toolbar);
        mToolbar.setTitle(R.string.flyover_title);
        mProgressWheel = (ProgressWheel) findViewById(R.id.loading);

        setSupportActionBar(mToolbar);
        initWebView();
        loadUrlWithHeaders(mUrl);

        // Applied once at start for the current orientation; onConfigurationChanged repeats it
        // when the platform delivers a configuration change to the activity.
        updateToolbar(getResources().getConfiguration());
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        updateToolbar(newConfig);
    }

    private void updateToolbar(Configuration newConfig) {
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            mToolbar.setVisibility(View.GONE);
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                    WindowManager.LayoutParams.FLAG_FULLSCREEN);
        } else {
            mToolbar.setVisibility(View.VISIBLE);
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
    }

    private void loadUrlWithHeaders(final String url) {
        // The blank page replaces whatever was shown while the token is fetched; the real page
        // loads in the overload below.
        mWebView.loadUrl("about:blank");

        AuthenticatedService auth = new AuthenticatedService();
        Observable<AccessToken> tokenObservable = auth.getAuthObservable();
        // A zero-second delay moves the emission onto RxJava's computation scheduler, and
        // observeOn brings it back to the main thread, where WebView calls must run. On error a
        // details dialog is shown and the page stays blank.
        mAuthSubscription = tokenObservable
                .delay(0, TimeUnit.SECONDS)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<AccessToken>() {
                            @Override
                            public void call(AccessToken accessToken) {
                                loadUrlWithHeaders(url, accessToken.accessToken);
                            }
                        }, new Action1<Throwable>() {
                            @Override
                            public void call(Throwable throwable) {
                                UnknownErrorDetailsDialog.show(FlyoverActivity.this, throwable);
                            }
                        }
                );
    }

    /**
     * Intercepts navigation so that share links open the app's share sheet instead of loading in
     * the page.
     */
    private class FlyoverWebViewClient extends WebViewClient {

        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            Uri uri = Uri.parse(url);
            // Both overloads share shouldOverride; returning true stops the WebView from loading
            // the link.
            return shouldOverride(view, uri);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                Uri uri = request.getUrl();
                return shouldOverride(view, uri);
            }
            return false;
        }

        private boolean shouldOverride(WebView view, final Uri uri) {

            // A link to the Facebook sharer carrying a u parameter shares only that URL, e.g. u=X
            // shares X.
            if ("www.facebook.com".equals(uri.getHost()) && uri
                    .getPath()
                    .contains("sharer.php") && uri.getQueryParameter("u") != null) {

                ShareContentProvider provider = new ShareContentProvider() {
                    @Override
                    public Observable<ShareContent> getGenericContent() {
                        ShareContent content = new ShareContent();
                        content.url = uri.getQueryParameter("u");

                        return Observable.just(content);
                    }
                };

                ShareSheet.quickShare(FlyoverActivity.this, 5, provider);

                return true;
            }

            // A Twitter link whose path contains "tweet" shares its url parameter. The text is the
            // shareText extra, a space, then that URL.
            if ("twitter.com".equals(uri.getHost()) && uri.getPath().contains("tweet") && uri
                    .getQueryParameter("url") != null) {

                ShareContentProvider provider = new ShareContentProvider() {
                    @Override
                    public Observable<ShareContent> getGenericContent() {
                        ShareContent content = new ShareContent();
                        content.url = uri.getQueryParameter("url");

                        content.text = FlyoverActivity.this.getIntent().getStringExtra("shareText") + " " + uri.getQueryParameter("url");

                        return Observable.just(content);
                    }
                };

                ShareSheet.quickShare(FlyoverActivity.this, 1, provider);

                return true;
            }

            // Every other link loads in the WebView as normal.
            return false;
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            // When the connection is down, a toast is shown and the activity closes. Any other
            // load error opens the generic error dialog and leaves the page as it is.
            if (description.contains("ERR_INTERNET_DISCONNECTED")){
                Toast.makeText(FlyoverActivity.this, R.string.dialog_message_internetRequired, Toast.LENGTH_SHORT).show();
                finish();
            } else {
                UnknownErrorDetailsDialog.show(FlyoverActivity.this, null, (short) -1, true);
            }
        }
    }

    /**
     * Without a token the page loads with no Authorization header. The token string is sent as
     * given, with no scheme prefix added.
     */
    private void loadUrlWithHeaders(String url, String token) {
        Map<String, String> headers = new HashMap<>();

        if (token != null) {
            headers.put("Authorization", token);
        }

        mWebView.loadUrl(url, headers);
        // Overview mode combined with a wide viewport fits the page's declared width to the
        // screen.
        mWebView.getSettings().setLoadWithOverviewMode(true);
        mWebView.getSettings().setUseWideViewPort(true);
    }

    private void initWebView() {
        mWebView = (WebView) findViewById(R.id.webview);
        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.getSettings().setDomStorageEnabled(true);

        mWebViewClient = new FlyoverWebViewClient();
        mWebView.setWebViewClient(mWebViewClient);
        mWebView.setWebChromeClient(new WebChromeClient() {

            @Override
            public void onProgressChanged(WebView view, int progress) {
                // The wheel shows for every progress value below 100 and hides at 100.
                if (progress == 100) {
                    mProgressWheel.setVisibility(View.GONE);
                } else {
                    mProgressWheel.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
                // Returning false leaves console messages to the default handling.
                return false;
            }
        });
    }

    private FlyoverWebViewClient mWebViewClient;

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // The menu is cleared on each prepare so the share item, id 1, is added only once;
        // onOptionsItemSelected matches that id.
        menu.clear();
        MenuItem item = menu.add(Menu.NONE, 1, 1, R.string.popupTitle_share);
        item.setIcon(R.drawable.ic_action_share_white);
        item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                ActivityNavUtils.navigateUp(FlyoverActivity.this);
                break;
            case 1:
                share();
                break;
        }

        // Every item is reported as handled, including unknown ids.
        return true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Dropping the token subscription stops a late token from loading into a destroyed
        // WebView. The WebView is then emptied and detached from its client.
        if (mAuthSubscription != null) {
            mAuthSubscription.unsubscribe();
        }
        if (mWebView != null) {
            mWebView.clearHistory();
            mWebView.clearCache(true);
            mWebView.loadUrl("about:blank");
            mWebView.setWebViewClient(null);

        }
    }

    private void share() {
        // Removes the app=1 marker for the shared link. "?app=1&x=2" becomes "?x=2", a trailing
        // "?app=1" is dropped, and an app=1 later in the query is left alone.
        final String shareUrl = mUrl.replace("?app=1&", "?").replace("?app=1", "");

        // With a non-null shareText extra the text is that extra, a space and the link; otherwise
        // it is just the link.
        final String shareText = getIntent().hasExtra("shareText") && getIntent().getStringExtra("shareText") != null ? getIntent().getStringExtra("shareText") + " " + shareUrl : shareUrl;

        ShareSheet.show(FlyoverActivity.this, new ShareContentProvider() {
            @Override
            public Observable<ShareContent> getGenericContent() {
                ShareContent content = new ShareContent();
                content.url = shareUrl;
                content.text = shareText;

                return Observable.just(content);
            }
        });
    }
}
