/*
 * Lazily created singleton that caches three things in memory: the subscription catalogue for one
 * country, the logged-in user's own subscriptions, and the map-prompt options for one country id.
 * Each get method returns Observable.just of the cached value when it matches the request, and
 * otherwise calls the matching update method. The update methods fetch from the network and store
 * the result inside their map step, so the cache fills only when the returned Observable is
 * actually subscribed. clearCache drops all three caches.
 */
package com.normetia.viewranger.ui.subscription_prompt;

import com.normetia.viewranger.network.UserIdentity;
import com.normetia.viewranger.network.api.PaidSubscriptionService;
import com.normetia.viewranger.network.api.models.subscriptions.MySubscriptionModel;
import com.normetia.viewranger.network.api.models.subscriptions.SubscriptionModel;
import com.normetia.viewranger.network.compatibility.VRWebServiceResponse;
import com.normetia.viewranger.network.compatibility.http.HttpMapService;
import com.normetia.viewranger.ui.utils.VRSchedulers;
import com.normetia.viewranger.utils.MiscUtils;

import java.util.ArrayList;

import rx.Observable;
import rx.functions.Func1;

public class MapPromptOptionsManager {

  private ArrayList<SubscriptionModel> subscriptions;
  private ArrayList<MySubscriptionModel> mySubscriptions;
  private VRWebServiceResponse.MapPromptCountryOptions mapOptions;
  private Integer mapOptionsCountry;
  /**
   * A fresh instance holds 0 here. clearCache sets -1, which getSubscriptions treats as "nothing
   * cached".
   */
  private int subscriptionsCountry;

  private static MapPromptOptionsManager sInstance;

  public static MapPromptOptionsManager getInstance() {
    if (sInstance == null) {
      sInstance = new MapPromptOptionsManager();
    }
    return sInstance;
  }

  /**
   * country must be non-null, because both the comparison and the assignment below unbox it.
   * Countries 11 and 8 pass null as the second argument; every other country passes 0x00000003.
   */
  public Observable<ArrayList<SubscriptionModel>> updateSubscriptions(final Integer country) {
    Observable<ArrayList<SubscriptionModel>> observable = PaidSubscriptionService.getInstance()
            .getSubscriptions(country, country != 11 && country != 8 ? 0x00000003 : null)
            .map(new Func1<ArrayList<SubscriptionModel>, ArrayList<SubscriptionModel>>() {
              @Override
              public ArrayList<SubscriptionModel> call(ArrayList<SubscriptionModel> subscriptions) {
                MapPromptOptionsManager.this.subscriptions = subscriptions;
                subscriptionsCountry = country;
                return subscriptions;
              }
            });
    return observable;
  }

  /**
   * A hit needs a stored list and a matching, non-negative country. After clearCache, every call
   * refetches.
   */
  public Observable<ArrayList<SubscriptionModel>> getSubscriptions(int country) {
    if (subscriptions != null && subscriptionsCountry >= 0 && subscriptionsCountry == country) {
      return Observable.just(subscriptions);
    } else {
      return updateSubscriptions(country);
    }
  }

  /**
   * When logged out this emits a single null and leaves the cache untouched, so getMySubscriptions
   * refetches on each call until the user logs in.
   */
  public Observable<ArrayList<MySubscriptionModel>> updateMySubscriptions() {
    if (!UserIdentity.getInstance().isUserLoggedIn()) {
      return Observable.just(null);
    } else {
      return PaidSubscriptionService.getInstance().getMySubscriptions().map(new Func1<ArrayList<MySubscriptionModel>, ArrayList<MySubscriptionModel>>() {
        @Override
        public ArrayList<MySubscriptionModel> call(ArrayList<MySubscriptionModel> mySubscriptionModels) {
          mySubscriptions = mySubscriptionModels;
          return mySubscriptionModels;
        }
      });
    }
  }

  public Observable<ArrayList<MySubscriptionModel>> getMySubscriptions() {
    if (mySubscriptions == null) {
      return updateMySubscriptions();
    } else {
      return Observable.just(mySubscriptions);
    }
  }

  /**
   * This keeps only models whose subscription's country id equals country. For example, with
   * models for countries 5, 8 and 5 and a country of 5, two models are kept.
   */
  public Observable<ArrayList<MySubscriptionModel>> getMySubscriptions(final int country) {
    return getMySubscriptions().map(new Func1<ArrayList<MySubscriptionModel>, ArrayList<MySubscriptionModel>>() {
      @Override
      public ArrayList<MySubscriptionModel> call(ArrayList<MySubscriptionModel> mySubscriptionModels) {
        ArrayList<MySubscriptionModel> models = new ArrayList<MySubscriptionModel>();
        if (mySubscriptionModels == null) {
          return models; // logged out: no subscriptions of one's own
        }
        for (MySubscriptionModel model : mySubscriptionModels) {
          if (country == model.getSubscription().country.countryId) {
            models.add(model);
          }
        }
        return models;
      }
    });
  }

  /**
   * The fetch runs on the network scheduler. Only ok responses are cached together with the
   * country they were requested for. Error and not-ok responses emit null, which checkMapOptions
   * treats as a failure.
   */
  public Observable<VRWebServiceResponse.MapPromptCountryOptions> updateMapOptions(final Integer countryId) {
    Observable<VRWebServiceResponse.MapPromptCountryOptions> observable = Observable.from(HttpMapService.getInstance().mapPromptCountryOptions(countryId, MiscUtils.getScreenSpecs()))
            .subscribeOn(VRSchedulers.network())
            .map(new Func1<VRWebServiceResponse, VRWebServiceResponse.MapPromptCountryOptions>() {
              @Override
              public VRWebServiceResponse.MapPromptCountryOptions call(VRWebServiceResponse data) {
                if (data != null && data.isError()) {
                  return null;
                }

                if (data != null && !data.isError()) {
                  VRWebServiceResponse.MapPromptCountryOptions response = data.getCountryMapOptionsResponse();
                  if (response != null && response.isOk()) {
                    mapOptions = response;
                    mapOptionsCountry = countryId;
                    return response;
                  }
                }
                return null;
              }
            });

    return observable;
  }

  public Observable<VRWebServiceResponse.MapPromptCountryOptions> getMapPromptCountryOptions() {
    return getMapPromptCountryOptions(null);
  }

  public Observable<VRWebServiceResponse.MapPromptCountryOptions> getMapPromptCountryOptions(Integer countryId) {
    // The country match is null-safe: options cached for a null country serve only requests for a
    // null country, and options cached for country 7 serve only requests for 7.
    if (mapOptions != null && (mapOptionsCountry == null ? countryId == null : mapOptionsCountry.equals(countryId))) {
      return Observable.just(mapOptions);
    } else {
      return updateMapOptions(countryId);
    }
  }

  /**
   * Both fetches run merged, so their items can arrive in either order. Consumers receive plain
   * Objects, and an error from either fetch ends the merged stream.
   */
  public Observable<Object> updateBothSubscriptions(final Integer country) {
    return getInstance().updateMySubscriptions().cast(Object.class)
            .mergeWith(getInstance().updateSubscriptions(country).cast(Object.class));
  }

  /**
   * The lists are cleared in place before their references are dropped. Any caller still holding a
   * list emitted earlier through Observable.just therefore sees it become empty.
   */
  public void clearCache() {
    if (subscriptions != null) {
      subscriptions.clear();
    }
    subscriptions = null;
    subscriptionsCountry = -1;

    if (mySubscriptions != null) {
      mySubscriptions.clear();
    }
    mySubscriptions = null;

    mapOptions = null;
  }
}
