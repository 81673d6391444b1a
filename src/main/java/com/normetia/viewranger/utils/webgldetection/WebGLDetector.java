package com.normetia.viewranger.utils.webgldetection;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action0;
import rx.subjects.PublishSubject;

/**
 * Finds out whether the WebView can run WebGL: a hidden WebView is added to the container, runs a
 * small script that tries to make a WebGL context, and is removed again when the answer is in.
 */
public class WebGLDetector implements OnFinishListener {

    private static final String DETECT_SCRIPT = "(function() {"
            + " if (!window.WebGLRenderingContext) { return -1; }"
            + " var canvas = document.createElement('canvas');"
            + " var gl = null;"
            + " try { gl = canvas.getContext('webgl') || canvas.getContext('experimental-webgl'); } catch (e) { gl = null; }"
            + " return gl ? 1 : 0;"
            + " })()";

    private final ViewGroup mContainer;
    private final PublishSubject<WebGLSupportLevel> mResult = PublishSubject.create();
    private WebView mWebView;

    private WebGLDetector(ViewGroup container) {
        mContainer = container;
    }

    /**
     * Emits one level, then completes. Runs on the main thread (it adds a view to container).
     */
    public static Observable<WebGLSupportLevel> detect(final Activity activity, final ViewGroup container) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            return Observable.just(WebGLSupportLevel.OLD_WEBVIEW);
        }
        return Observable.defer(new rx.functions.Func0<Observable<WebGLSupportLevel>>() {
            @Override
            public Observable<WebGLSupportLevel> call() {
                WebGLDetector detector = new WebGLDetector(container);
                Observable<WebGLSupportLevel> result = detector.mResult.asObservable();
                detector.start(activity);
                return result;
            }
        }).subscribeOn(AndroidSchedulers.mainThread());
    }

    @SuppressLint("SetJavaScriptEnabled")
    private void start(Activity activity) {
        mWebView = new WebView(activity);
        mWebView.setVisibility(View.INVISIBLE);
        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                view.evaluateJavascript(DETECT_SCRIPT, new DetectJsCallback(mResult, WebGLDetector.this));
            }
        });
        mContainer.addView(mWebView, new ViewGroup.LayoutParams(1, 1));
        mWebView.loadDataWithBaseURL(null, "<html><body></body></html>", "text/html", "UTF-8", null);
    }

    /**
     * Removes and frees the WebView once the result is out.
     */
    @Override
    public void finishedJsDetection() {
        final WebView webView = mWebView;
        mWebView = null;
        if (webView != null) {
            AndroidSchedulers.mainThread().createWorker().schedule(new Action0() {
                @Override
                public void call() {
                    mContainer.removeView(webView);
                    webView.destroy();
                }
            });
        }
    }
}
