/*
 * Builds the Retrofit adapters that the services use and offers small helpers for request bodies
 * and locale strings. createOkClient derives a client from a shared provider client and adds an
 * interceptor that asks for JSON and, when AuthenticatedService holds a usable token, sets the
 * Authorization header. The createRestAdapterBuilder overloads wrap that client with the RxJava
 * call adapter and the Gson converter, and default to the configured API endpoint and the normal
 * timeout.
 */
package com.normetia.viewranger.network.api;

import android.util.Log;

import com.normetia.viewranger.VRConfigure;
import com.normetia.viewranger.network.OkHttpClientProvider;
import com.normetia.viewranger.network.api.auth.AccessToken;

import java.io.IOException;
import java.util.Locale;

import okhttp3.Interceptor;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import retrofit2.Retrofit;
import retrofit2.adapter.rxjava.RxJavaCallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * Extend this class to access services using the base VR URL.
 * Provides a method to create the base of a custom Retrofit adapter.
 */
public class BaseService {

    /**
     * bigtimeout selects the provider's single-thread long-timeout client. newBuilder adds the
     * interceptor to a derived client only, leaving the shared base client without it.
     */
    protected OkHttpClient.Builder createOkClient(boolean bigtimeout) {
        OkHttpClient baseClient =
                bigtimeout
                ? OkHttpClientProvider.getSingleThreadLongTimeoutClient()
                : OkHttpClientProvider.getOkHttpClient();

        OkHttpClient.Builder builder = baseClient.newBuilder();

        return builder
                .addInterceptor(new Interceptor() {
                    @Override
                    public Response intercept(Chain chain) throws IOException {
                        Request.Builder b = chain.request().newBuilder();
                        // Every request asks for JSON, whether or not it is authenticated.
                        b.addHeader("Accept", "application/json");

                        try {
                            Log.d("Vr request", "Request: " + chain.request().url().toString());
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        AccessToken localToken = AuthenticatedService.token;

                        // The header is sent only for a non-null, unexpired token that has an
                        // access-token string; otherwise the request goes out without
                        // Authorization.
                        if (localToken != null && !localToken.isExpired() && localToken.accessToken != null) {
                            b.addHeader("Authorization", AuthenticatedService.token.toHeader());
                        }

                        return chain.proceed(b.build());
                    }
                });
    }

    protected OkHttpClient.Builder createOkClient() {
        return createOkClient(false);
    }

    /**
     * Every adapter gets the same interceptor, so each service built here sends the current static
     * token.
     */
    protected Retrofit.Builder createRestAdapterBuilder(String baseUrl, boolean bigtimeout) {
        return new Retrofit.Builder()
                .baseUrl(baseUrl)
                .addCallAdapterFactory(RxJavaCallAdapterFactory.create())
                .addConverterFactory(GsonConverterFactory.create())
                .client(createOkClient(bigtimeout).build());
    }

    protected Retrofit.Builder createRestAdapterBuilder(String baseUrl) {
        return createRestAdapterBuilder(baseUrl, false);
    }

    protected Retrofit.Builder createRestAdapterBuilder(boolean bigTimeout) {
        // The overloads without a URL use VRConfigure's API endpoint.
        return createRestAdapterBuilder(VRConfigure.getApiEndpoint(), bigTimeout);
    }

    protected Retrofit.Builder createRestAdapterBuilder() {
        return createRestAdapterBuilder(false);
    }

    protected RequestBody getBody(String value, String type) {
        // A null value gives a null body, which Retrofit leaves out of a multipart request.
        if (value == null) {
            return null;
        }

        return RequestBody.create(MediaType.parse(type), value);
    }

    protected String getLocaleWithDash() {
        Locale locale = Locale.getDefault();
        // Language "en" with country "GB" gives "en-gb"; with an empty country the result is
        // "en-".
        return locale.getLanguage().toLowerCase() + "-" + locale.getCountry().toLowerCase();
    }

    protected String getLocaleWithUnderscore() {
        Locale locale = Locale.getDefault();
        // The same locale gives "en_GB", with the country in upper case.
        return locale.getLanguage().toLowerCase() + "_" + locale.getCountry().toUpperCase();
    }

    protected String getLocaleOnlyLanguage() {
        Locale locale = Locale.getDefault();
        // Returns the language exactly as Locale reports it, without lowercasing.
        return locale.getLanguage();
    }
}
