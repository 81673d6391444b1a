/*
 * Decides off the main thread whether a map subscription prompt should be armed, and emits exactly
 * one Boolean. checkPrompt chains the stages: a local check of the loaded premium maps, a time
 * gate, a server prompt check, then the paywall, falling back to the per-country map options when
 * the paywall request fails. Most stages either pass control to the next stage or end with no
 * item, and lastOrDefault(false) turns that silence into false. A stage that arms the prompt tells
 * TipsManager to show it later, while a failing server stage records a reason string there.
 */
package com.normetia.viewranger.ui.subscription_prompt;

import android.graphics.Bitmap;

import com.normetia.viewranger.android.R;
import com.normetia.viewranger.android.VRApplication;
import com.normetia.viewranger.map.VRMapController;
import com.normetia.viewranger.map.VRMapPart;
import com.normetia.viewranger.network.api.ImageService;
import com.normetia.viewranger.network.api.PaywallService;
import com.normetia.viewranger.network.api.models.subscriptions.PaywallEmbeddedModel;
import com.normetia.viewranger.network.compatibility.VRWebServiceResponse;
import com.normetia.viewranger.network.compatibility.http.HttpMapService;
import com.normetia.viewranger.settings.AppSettings;
import com.normetia.viewranger.settings.MapSettings;
import com.normetia.viewranger.settings.UserSettings;
import com.normetia.viewranger.ui.tips.TipsManager;
import com.normetia.viewranger.ui.utils.VRSchedulers;

import rx.Observable;
import rx.Subscriber;
import rx.functions.Func1;
import rx.schedulers.Schedulers;

public class MapPromptChecker {
  /**
   * Any error in the chain becomes false through onErrorReturn, and lastOrDefault keeps only the
   * final item, so the caller always receives a single value.
   */
  public static Observable<Boolean> checkPrompt() {
    return Observable.create(new Observable.OnSubscribe<Boolean>() {
      @Override
      public void call(Subscriber<? super Boolean> subscriber) {
        // shouldInitPrompt may load maps blocking, which is why the source subscribes on the
        // computation scheduler. If it returns false the source completes empty, the flatMap never
        // runs, and the result is false.
        if (shouldInitPrompt(VRApplication.getApp().getMapController())) {
          subscriber.onNext(true);
        }
        subscriber.onCompleted();
      }
    }).subscribeOn(Schedulers.computation())
            .flatMap(new Func1<Boolean, Observable<Boolean>>() {
              @Override
              public Observable<Boolean> call(Boolean aBoolean) {
                long currentTime = System.currentTimeMillis();
                long timeSinceTheLastShowing = currentTime - UserSettings.getInstance().getSubscriptionPromptLastTimeShown();

                // The gate is zero for the first 14 days after installation and 7 days afterwards.
                // For example, installed 20 days ago and last shown 3 days ago gives 3 days, which
                // is not above 7, so the stage ends empty. Installed 5 days ago, any positive gap
                // passes.
                long limit = 0;
                if (currentTime - AppSettings.getInstance().getInstallationDate() > 1000L * 60 * 60 * 24 * 14) {
                  limit = 1000L * 60 * 60 * 24 * 7;
                }

                if (timeSinceTheLastShowing > limit) {
                  return checkPromptApi();
                }

                return Observable.empty();
              }
            })
            .onErrorReturn(new Func1<Throwable, Boolean>() {
              @Override
              public Boolean call(Throwable throwable) {
                return false;
              }
            }).lastOrDefault(false);
  }

  private static Observable<Boolean> checkPromptApi() {
    return Observable.from(HttpMapService.getInstance().mapPromptCheck())
            .flatMap(new Func1<VRWebServiceResponse, Observable<Boolean>>() {
              @Override
              public Observable<Boolean> call(VRWebServiceResponse data) {
                VRWebServiceResponse.MapPromptCheck response = null;
                if (data != null && !data.isError()) {
                  response = data.getMapPromptResponse();
                }

                // The server's "don't check again" answer is persisted even when this same
                // response still prompts. shouldInitPrompt reads that flag and stops all later
                // checks.
                if (response != null && !response.doCheckAgain()) {
                  UserSettings.getInstance().setMapPromptDontShowAgain(true);
                }

                if (response != null && response.doPrompt()) {
                  return checkPaywall();
                } else {
                  // This branch covers a null response, an error response, and also a valid
                  // response that declines to prompt. In that last case data is non-null, so its
                  // error details are recorded rather than "API error".
                  TipsManager.getInstance().setGAreason(data != null ? data.getErrorDetails() : "API error");
                  return Observable.empty();
                }
              }
            });
  }

  /**
   * A paywall failure is turned into null instead of an error, which routes the chain to the older
   * country-options path rather than ending it.
   */
  private static Observable<Boolean> checkPaywall() {
    return
            PaywallService.getInstance().getPaywallSubscriptions(null)
                    .onErrorReturn(new Func1<Throwable, PaywallEmbeddedModel>() {
                      @Override
                      public PaywallEmbeddedModel call(Throwable throwable) {
                        return null;
                      }
                    })
                    .flatMap(new Func1<PaywallEmbeddedModel, Observable<Boolean>>() {
                      @Override
                      public Observable<Boolean> call(PaywallEmbeddedModel paywallEmbeddedModel) {
                        if (paywallEmbeddedModel == null) {
                          return checkMapOptions();
                        } else {
                          return setupTipsNew(paywallEmbeddedModel);
                        }
                      }
                    }).subscribeOn(VRSchedulers.network());
  }

  /**
   * This asks for options with no country, so it reuses whatever MapPromptOptionsManager cached
   * for a null country. A null or not-ok result records "API error" and ends empty.
   */
  private static Observable<Boolean> checkMapOptions() {
    return MapPromptOptionsManager.getInstance().getMapPromptCountryOptions()
            .flatMap(new Func1<VRWebServiceResponse.MapPromptCountryOptions, Observable<? extends Boolean>>() {
              @Override
              public Observable<? extends Boolean> call(VRWebServiceResponse.MapPromptCountryOptions mapPromptCountryOptions) {
                if (mapPromptCountryOptions != null && mapPromptCountryOptions.isOk()) {
                  return setupTips(mapPromptCountryOptions);
                }
                TipsManager.getInstance().setGAreason("API error");

                return Observable.empty();
              }
            });
  }

  /**
   * This needs at least one product, and only the first product's button action supplies the
   * country. With no products it emits false, which checkPrompt would produce anyway.
   */
  private static Observable<Boolean> setupTipsNew(PaywallEmbeddedModel paywallEmbeddedModel) {
    if (paywallEmbeddedModel != null && paywallEmbeddedModel.paywall != null && paywallEmbeddedModel.paywall.products != null && paywallEmbeddedModel.paywall.products.length > 0) {
      TipsManager.getInstance().showPaywallWhenRequested(paywallEmbeddedModel.paywall.products[0].buttonAction.getCountryId());
      return Observable.just(true);
    } else {
      return Observable.just(false);
    }
  }

  /**
   * useSubscripton chooses between the subscriptions prompt and the get-more-maps dialog. When an
   * image URL is present, the scaled header image is fetched ahead of time. The answer is true
   * whatever happens to the image: a loaded bitmap, a load error, or an empty load all map to
   * true, so the fetch only delays the result.
   */
  private static Observable<Boolean> setupTips(VRWebServiceResponse.MapPromptCountryOptions response) {

    short countryId = response.countryCode;
    Observable<Bitmap> loadBitmap = null;
    if (response.useSubscripton) {
      // Only the subscription branch guards URL building. If it throws, the trace is printed and
      // the prompt is still armed, just without a prefetched image.
      try {
        if (response.countryImageUrl != null && !response.countryImageUrl.isEmpty()) {
          loadBitmap = ImageService.getService().loadBitmap(SubscriptionUiUtils.getLargeCountryImageUrlScaled(VRApplication.getAppContext(),
                  response.countryImageUrl,
                  R.dimen.subscription_prompt_header_image_height));
        }
      } catch (Exception e) {
        e.printStackTrace();
      }

      TipsManager.getInstance().showSubscriptionsWhenRequested(countryId);
    } else {
      TipsManager.getInstance().showGetMoreMapsDialogWhenRequested(response.countryCode);
      if (response.countryImageUrl != null && !response.countryImageUrl.isEmpty()) {
        loadBitmap = ImageService.getService().loadBitmap(SubscriptionUiUtils.getLargeCountryImageUrlScaled(VRApplication.getAppContext(),
                response.countryImageUrl,
                R.dimen.subscription_prompt_header_image_height));
      }
    }

    if (loadBitmap == null) {
      return Observable.just(true);
    } else {
      return loadBitmap.map(new Func1<Bitmap, Boolean>() {
        @Override
        public Boolean call(Bitmap bitmap) {
          return true;
        }
      }).onErrorReturn(new Func1<Throwable, Boolean>() {
        @Override
        public Boolean call(Throwable throwable) {
          return true;
        }
      }).lastOrDefault(true);
    }
  }

  /**
   * This returns false when there is no controller or the user opted out, and loads maps
   * synchronously at the saved scale if none are loaded yet. Any premium map with a positive
   * serial prefix vetoes the prompt at once. Otherwise it allows at most two licensed maps: two
   * gives true, three gives false, and an empty list gives true.
   */
  private static boolean shouldInitPrompt(VRMapController mapController) {
    if (mapController == null) {
      return false;
    }
    if (UserSettings.getInstance().getMapPromptDontShowAgain()) {
      return false;
    }
    if (!mapController.hasLoadedMaps()) {
      mapController.loadMapsBlocking(MapSettings.getInstance().getSavedChosenMapScale());
    }
    int countLicensed = 0;
    for (VRMapPart map : mapController.getPremiumMapList()) {
      if (map.mSerialNumberPrefix > 0) {
        return false;
      } else if (map.isLicensed()) {
        countLicensed++;
      }
    }
    return countLicensed <= 2;
  }
}
