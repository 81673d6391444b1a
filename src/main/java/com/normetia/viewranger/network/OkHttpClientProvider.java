/*
 * Lazily builds two process-wide OkHttp clients under the class lock. The general client has short
 * timeouts and a logging interceptor. The long-timeout client is derived from it with newBuilder,
 * so it keeps the same cookie jar, interceptor and connection pool, while a one-thread dispatcher
 * runs its queued calls in turn. Tls12SocketFactory wraps another SSL socket factory and limits
 * each SSL socket it makes to TLS 1.2.
 */
package com.normetia.viewranger.network;

import android.util.Log;

import com.normetia.viewranger.network.compatibility.ApiService;
import com.normetia.viewranger.settings.DebugSettings;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

import okhttp3.Dispatcher;
import okhttp3.Interceptor;
import okhttp3.JavaNetCookieJar;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * The app's shared OkHttp clients. They share one connection pool and the process-wide cookie
 * store (ApiService.getCookieManager()), which holds the old web service's session cookie.
 */
public class OkHttpClientProvider {

    private static final String TAG = "OkHttpClientProvider";

    /**
     * Both fields are written only inside the synchronized getters, so concurrent first calls
     * still build one client each.
     */
    private static OkHttpClient sOkHttpClient;
    private static OkHttpClient sSingleThreadLongTimeoutClient;

    /**
     * The client for ordinary requests.
     */
    public static synchronized OkHttpClient getOkHttpClient() {
        if (sOkHttpClient == null) {
            // JavaNetCookieJar keeps cookies in the shared CookieManager, so a cookie set on an
            // answer to one client is sent by the other client too.
            sOkHttpClient = new OkHttpClient.Builder()
                    .cookieJar(new JavaNetCookieJar(ApiService.getCookieManager()))
                    .connectTimeout(15, TimeUnit.SECONDS)
                    .readTimeout(30, TimeUnit.SECONDS)
                    .writeTimeout(30, TimeUnit.SECONDS)
                    .addInterceptor(new LoggingInterceptor())
                    .build();
        }
        return sOkHttpClient;
    }

    /**
     * The client for long uploads and downloads (sync, purchases): long timeouts, and its
     * asynchronous calls run one at a time.
     */
    public static synchronized OkHttpClient getSingleThreadLongTimeoutClient() {
        if (sSingleThreadLongTimeoutClient == null) {
            // A single-thread executor with at most one running request makes enqueued calls run
            // one after another; synchronous execute() calls are not limited by the dispatcher.
            Dispatcher dispatcher = new Dispatcher(Executors.newSingleThreadExecutor());
            dispatcher.setMaxRequests(1);
            // newBuilder copies the general client's settings, which is why that client is built
            // first if it does not exist yet.
            sSingleThreadLongTimeoutClient = getOkHttpClient().newBuilder()
                    .dispatcher(dispatcher)
                    .connectTimeout(60, TimeUnit.SECONDS)
                    .readTimeout(5, TimeUnit.MINUTES)
                    .writeTimeout(5, TimeUnit.MINUTES)
                    .build();
        }
        return sSingleThreadLongTimeoutClient;
    }

    /**
     * Logs each request and its answer while the debug setting "log network calls" is on.
     */
    private static class LoggingInterceptor implements Interceptor {
        @Override
        public Response intercept(Chain chain) throws IOException {
            Request request = chain.request();
            // The setting is read on every request, so switching it takes effect at once without
            // rebuilding the clients.
            if (!DebugSettings.getInstance().getLogNetworkCalls()) {
                return chain.proceed(request);
            }
            long start = System.currentTimeMillis();
            Log.d(TAG, request.method() + " " + request.url());
            Response response = chain.proceed(request);
            // The time measured runs until the response headers arrive, since the body has not
            // been read at this point.
            Log.d(TAG, response.code() + " " + request.url() + " (" + (System.currentTimeMillis() - start) + " ms)");
            return response;
        }
    }

    /**
     * Socket factory that turns TLS 1.2 on for every socket it makes (older Android versions
     * support it but leave it off).
     */
    public static class Tls12SocketFactory extends SSLSocketFactory {
        /**
         * Replaces the enabled protocols rather than adding to them: sockets from this factory
         * offer TLS 1.2 only.
         */
        private static final String[] TLS_V12_ONLY = {"TLSv1.2"};

        private final SSLSocketFactory delegate;

        public Tls12SocketFactory(SSLSocketFactory base) {
            this.delegate = base;
        }

        @Override
        public String[] getDefaultCipherSuites() {
            // Cipher suites come unchanged from the wrapped factory.
            return delegate.getDefaultCipherSuites();
        }

        @Override
        public String[] getSupportedCipherSuites() {
            return delegate.getSupportedCipherSuites();
        }

        @Override
        public Socket createSocket(Socket s, String host, int port, boolean autoClose) throws IOException {
            return patch(delegate.createSocket(s, host, port, autoClose));
        }

        @Override
        public Socket createSocket(String host, int port) throws IOException {
            return patch(delegate.createSocket(host, port));
        }

        @Override
        public Socket createSocket(String host, int port, InetAddress localHost, int localPort) throws IOException {
            return patch(delegate.createSocket(host, port, localHost, localPort));
        }

        @Override
        public Socket createSocket(InetAddress host, int port) throws IOException {
            return patch(delegate.createSocket(host, port));
        }

        @Override
        public Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort) throws IOException {
            return patch(delegate.createSocket(address, port, localAddress, localPort));
        }

        /**
         * Each createSocket overload passes its socket through here; non-SSL sockets are returned
         * unchanged.
         */
        private Socket patch(Socket s) {
            if (s instanceof SSLSocket) {
                ((SSLSocket) s).setEnabledProtocols(TLS_V12_ONLY);
            }
            return s;
        }
    }
}
