/*
 * Generic paged response with pagination links, counts and feature flags at the top level. The
 * nested Embedded holder has list fields named exactly as the keys under "_embedded". Each getter
 * returns one of those lists, or null when "_embedded" is absent or the key was not in the
 * payload, so callers must check for null.
 */
package com.normetia.viewranger.network.api.models;

import com.normetia.viewranger.network.api.models.route.RouteCategory;
import com.normetia.viewranger.network.api.models.route.RouteInfo;
import com.normetia.viewranger.network.api.models.settings.NotificationModel;
import com.normetia.viewranger.network.api.models.subscriptions.MySubscriptionModel;
import com.normetia.viewranger.network.api.models.subscriptions.SubscriptionModel;
import com.normetia.viewranger.network.api.models.track.TrackCategory;
import com.normetia.viewranger.network.api.models.track.TrackInfo;

import java.io.Serializable;
import java.util.ArrayList;

public class EmbeddedResponse implements Serializable {

    /**
     * Field names are the wire names, so renaming any field changes which JSON key fills it.
     */
    public Pagination _links;
    public Embedded _embedded;
    /**
     * The page counters are 0 when absent.
     */
    public int total_items;
    public int page;
    public int page_count;
    public int page_size;
    /**
     * These top-level flags sit beside a second disabledFeatureMessage inside Embedded; the getter
     * below reads only the embedded one.
     */
    public boolean disableMapShop;
    public boolean disableSubscriptionPurchase;
    public DisabledFeatureMessage disabledFeatureMessage;

    /**
     * The fields are private and reachable only through the outer getters. The class is static, so
     * it can be created without an outer instance.
     */
    static class Embedded implements Serializable {

        private ArrayList<Group> curated_routes;
        private ArrayList<Group> discover;
        private ArrayList<RouteInfo> routes;
        private ArrayList<TrackInfo> tracks;
        private ArrayList<User> my_following;
        private ArrayList<User> my_followers;
        private ArrayList<User> users;
        private ArrayList<RouteCategory> sub_categories;
        private ArrayList<TrackCategory> categories;
        private ArrayList<PlacesSearchModel> place_search;
        private ArrayList<MySubscriptionModel> my_subscriptions;
        private ArrayList<SubscriptionModel> subscriptions;
        private ArrayList<NotificationModel> notifications;
        private ArrayList<PromoPanelApiModel> promo_panel;
        private ArrayList<ChallengesModel> challenges;
        private DisabledFeatureMessage disabledFeatureMessage;
    }

    public ArrayList<Group> getGroups() {
        // Reads "discover"; the curated list is a separate key returned by getCuratedGroups.
        return _embedded != null ? _embedded.discover : null;
    }

    public ArrayList<Group> getCuratedGroups() {
        return _embedded != null ? _embedded.curated_routes : null;
    }

    public ArrayList<RouteInfo> getRoutes() {
        return _embedded != null ? _embedded.routes : null;
    }

    public ArrayList<TrackInfo> getTracks() {
        return _embedded != null ? _embedded.tracks : null;
    }

    public ArrayList<User> getFollowers() {
        return _embedded != null ? _embedded.my_followers : null;
    }

    public ArrayList<User> getFollowing() {
        return _embedded != null ? _embedded.my_following : null;
    }

    public ArrayList<User> getUsers() {
        return _embedded != null ? _embedded.users : null;
    }

    /**
     * Returns the route sub_categories, while getTrackCategories returns the "categories" key.
     */
    public ArrayList<RouteCategory> getCategories() {
        return _embedded != null ? _embedded.sub_categories : null;
    }

    public ArrayList<TrackCategory> getTrackCategories() {
        return _embedded != null ? _embedded.categories : null;
    }

    /**
     * Backed by the "place_search" key.
     */
    public ArrayList<PlacesSearchModel> getPlacesList(){
        return _embedded != null ? _embedded.place_search : null;
    }

    public ArrayList<MySubscriptionModel> getMySubscriptions(){
        return _embedded != null ? _embedded.my_subscriptions : null;
    }

    public ArrayList<SubscriptionModel> getSubscriptions(){
        return _embedded != null ? _embedded.subscriptions : null;
    }

    public ArrayList<NotificationModel> getNotifications(){
        return _embedded != null ? _embedded.notifications : null;
    }
    public ArrayList<PromoPanelApiModel> getPromoPanels() {
        return _embedded != null ? _embedded.promo_panel : null;
    }

    public ArrayList<ChallengesModel> getChallenges() {
        return _embedded != null ? _embedded.challenges : null;
    }

    public DisabledFeatureMessage getDisabledFeatureMessage() {
        // Reads only the message inside "_embedded", never the top-level disabledFeatureMessage
        // field. The extra null check returns the same value a plain field read would.
        return (_embedded != null && _embedded.disabledFeatureMessage != null) ? _embedded.disabledFeatureMessage :  null;
    }
}
