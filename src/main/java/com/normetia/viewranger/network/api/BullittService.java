/*
 * Works with the code-activation endpoint. A GET lists the products a code unlocks, in the device
 * locale, and a multipart POST of the code with a chosen item id returns an instruction that tells
 * the app what to do next. Both calls wait for an auth token and are passed through ApiError,
 * which can authenticate again and resubscribe. The nested classes are Gson models for these
 * responses; products also expose a modification stream as ObservableModel.
 */
package com.normetia.viewranger.network.api;

import com.normetia.viewranger.models.ObservableModel;
import com.normetia.viewranger.network.api.auth.AccessToken;

import java.io.Serializable;
import java.util.ArrayList;

import okhttp3.RequestBody;

import retrofit2.Retrofit;
import retrofit2.http.GET;
import retrofit2.http.Multipart;
import retrofit2.http.POST;
import retrofit2.http.Part;
import retrofit2.http.Query;

import rx.Observable;
import rx.functions.Func1;
import rx.subjects.PublishSubject;

public class BullittService extends AuthenticatedService {
    private static BullittService sService;

    private Retrofit mAdapter;
    private IBullittService mService;

    public static BullittService getInstance() {
        if (sService == null) {
            sService = new BullittService();
        }
        return sService;
    }

    private BullittService() {
        mAdapter    = createRestAdapterBuilder().build();
        mService    = mAdapter.create(IBullittService.class);
    }

    public Observable<BullittActivationApiGetModel> getListListOfProductsFromCode(final String code) {
        Observable<BullittActivationApiGetModel> o = getAuthObservable()
            .flatMap(new Func1<AccessToken, Observable<BullittActivationApiGetModel>>() {
                @Override
                public Observable<BullittActivationApiGetModel> call(AccessToken accessToken) {
                    // The locale is sent as lowercase language-dash-country, for example "en-gb".
                    return mService.getCodeActivation(code, getLocaleWithDash());
                }
            });

        // Passing o lets ApiError repeat the whole request, token wait included, after a fresh
        // login.
        return o.onErrorResumeNext(new ApiError<BullittActivationApiGetModel>(o));
    }

    public Observable<BullittActivationApiPostModel> getInstructionsForProduct(final String code, final int itemId) {

        Observable<BullittActivationApiPostModel> o = getAuthObservable()
            .flatMap(new Func1<AccessToken, Observable<BullittActivationApiPostModel>>() {
                @Override
                public Observable<BullittActivationApiPostModel> call(AccessToken accessToken) {
                    // The code is sent as a text/plain part; a null code gives a null body, so
                    // that part is left out.
                    RequestBody codeBody = getBody(code, "text/plain");
                    return mService.postCodeActivation(codeBody, itemId);
                }
            });

        return o.onErrorResumeNext(new ApiError<BullittActivationApiPostModel>(o));
    }


    interface IBullittService {

        @GET("/code-activation")
        Observable<BullittActivationApiGetModel> getCodeActivation(@Query("code") String code,
                                                                   @Query("locale") String locale);

        @Multipart
        @POST("/code-activation")
        Observable<BullittActivationApiPostModel> postCodeActivation(@Part("code") RequestBody code,
                                                                     @Part("itemId") int itemId);
    }

    public static class BullittActivationApiGetModel implements Serializable {
        /**
         * Maps the response's _embedded object, whose code_activation array holds the products
         * offered for the code.
         */
        public BullittActivationApiGetEmbedded _embedded;
    }

    public static class BullittActivationApiGetEmbedded implements Serializable {
        public ArrayList<BullittActivationApiProduct> code_activation;
    }


    public static class BullittActivationApiProduct implements Serializable, ObservableModel {
        public String   button;
        public String   image;
        public String   name;
        public String   type;
        public String   note;
        public Integer  id;
        /**
         * Boxed types let fields missing from the JSON stay null instead of becoming 0 or false.
         */
        public Boolean  disabled;

        /**
         * Transient, so it is not serialized. After Java deserialization the field is null, and
         * getModificationSubject creates it on first use.
         */
        private transient PublishSubject<Object> modificationSubject = PublishSubject.create();

        private PublishSubject<Object> getModificationSubject() {
            if (modificationSubject == null) {
                modificationSubject = PublishSubject.create();
            }

            return modificationSubject;
        }

        public rx.Observable<Object> getModificationObservable() {
            // asObservable hides the subject, so callers can subscribe but cannot emit through it.
            return getModificationSubject().asObservable();
        }

    }

    public static class BullittActivationApiPostModel implements Serializable {
        /**
         * The instruction the server returns after a product is chosen: an action, display text, a
         * target screen, a deep link and layer ids.
         */
        public BullittActivationInstructionModel instruction;
    }


    public static class BullittActivationInstructionModel {
        public String action;
        public String text;
        public String screen;
        public String deeplink;
        public String selected_layer;
        public String layer_id;
    }
}
