/*
 * Holds a user profile with account flags, banners and subscription features. Helpers build
 * display names and test whether a picture, banner or linked account is present. They also turn
 * int flags into booleans. The session token is private: getToken reads it and killToken drops it.
 * Nested banner and subscription types interpret their own raw fields.
 */
package com.normetia.viewranger.network.api.models;

import java.io.Serializable;

public class User implements Serializable {

    public String id;
    public String username;
    public String firstName;
    public String lastName;
    public String email;

    public String picture;
    public String bannerImage;
    public String bannerTitle;

    public String twitterAccount;
    public String twitterHashtag;

    public String flickrEmail;
    public String flickrTag;

    public String privacy;

    public String picasaEmail;
    public String picaseTag;
    public MaxImageUploadSizePx maxImageUploadSizePx;

    private OASessionToken oaSessionToken;

    public PremiumPurchaseLink premiumPurchaseLink;
    public DisabledFeatureMessage disabledFeatureMessage;
    public PremiumBanner premiumBanner;
    public TracksWithPhotosBanner upgradeForMoreTracksWithPhotosBanner;

    /**
     * Read as a boolean through showConsentPanel(): any positive value means show.
     */
    public int showConsentPanel;
    public int page = 0;

    /**
     * Exposed only through getForYouCollectionPrivacy.
     */
    private boolean personalisation;

    public int[] preferredActivities;
    public String instagramUsername;
    public String profileDescription;

    public boolean isFollowing;
    public boolean isTopPublisher;
    public boolean disableSubscriptionPurchase;
    public boolean disableMapShop;
    public String upgradeForMoreTracksWithPhotosMessage;
    public SubscriptionFeatures subscriptionFeatures;

    /**
     * Uses a non-empty banner title; otherwise it joins the first and last names, adding a space
     * only when both exist. For example, first "Ann" and last null give "Ann", and both null give
     * "".
     */
    public String getBannerTitleOrName() {
        if (bannerTitle != null && bannerTitle.length() > 0) {
            return bannerTitle;
        }
        String name = "";
        if (firstName != null) {
            name += firstName;
        }
        if (lastName != null) {
            if (name.length() > 0) {
                name += " ";
            }
            name += lastName;
        }
        return name;
    }

    /**
     * The same joining without the banner check: "Ann" and "Lee" give "Ann Lee", and null and
     * "Lee" give "Lee".
     */
    public String getFullName() {
        String name = "";
        if (firstName != null) {
            name += firstName;
        }
        if (lastName != null) {
            if (name.length() > 0) {
                name += " ";
            }
            name += lastName;
        }
        return name;
    }

    public boolean hasPicture() {
        return picture != null && picture.length() > 0;
    }

    public boolean hasBanner() {
        return bannerImage != null && bannerImage.length() > 0;
    }

    public String getTracksPrivacy() {
        return privacy;
    }

    public boolean getForYouCollectionPrivacy() {
        return personalisation;
    }

    public boolean showConsentPanel() {
        return showConsentPanel > 0;
    }

    /**
     * True if either the Flickr email or the Twitter account is non-empty. The Picasa fields are
     * not considered.
     */
    public boolean hasLinkedMediaAccount(){
        return (flickrEmail != null && !flickrEmail.isEmpty()) || (twitterAccount != null && !twitterAccount.isEmpty());
    }

    public OASessionToken getToken() {
        return oaSessionToken;
    }

    /**
     * After this, getToken returns null.
     */
    public void killToken() {
        oaSessionToken = null;
    }

    @Override
    public String toString() {
        // Null names print as the text "null".
        return id + " " + firstName + " " + lastName;
    }

    public static class MaxImageUploadSizePx implements Serializable {

        public int maxWidth;
        public int maxHeight;
    }

    public static class TracksWithPhotosBanner extends AbstractBannerModel implements Serializable {

    }

    public static class PremiumBanner extends AbstractBannerModel implements Serializable {

        static class Requirements implements Serializable {

            int _3dFlyover;
        }

        private Requirements requirements;
        public BannerColourScheme bannerColourScheme;

        /**
         * True only when requirements are present and the flag is exactly 1, so 2 gives false.
         */
        public boolean requires3DFlyoverCompatibility() {
            return requirements != null && requirements._3dFlyover == 1;
        }
    }

    public static class PremiumPurchaseLink implements Serializable {

        static class Requirements implements Serializable {

            int _3dFlyover;
        }

        public String deeplink;
        Requirements requirements;
    }

    public static abstract class AbstractBannerModel implements Serializable {

        public int detectedCountry;
        public String bannerType;
        public String bannerTitle;
        public String bannerDeeplink;
        public String bannerBackground;
        public String bannerLogo;
        public String bannerButton;

        /**
         * Case-insensitive match against two banner types; bannerType must be non-null.
         */
        public boolean isBannerRelatedToOA() {
            return bannerType.equalsIgnoreCase("mergeBanner") || bannerType.equalsIgnoreCase("mergeInformationBanner");
        }
    }

    /**
     * Boxed Booleans keep "absent" (null) apart from false.
     */
    public static class SubscriptionFeatures implements Serializable {

        private Boolean moreTracksWithPhotos;
        private Boolean sendingBuddyBeacon;
        private Boolean saveOfflineMaps;
        private Boolean can3DView;
        private Boolean isPremiumUser;
        private Boolean skyline;

        /**
         * A missing value counts as false.
         */
        public boolean can3DView() {
            return can3DView != null && can3DView.booleanValue();
        }

        public boolean isPremiumUser() {
            return isPremiumUser != null && isPremiumUser.booleanValue();
        }

        /**
         * This getter and the next three unbox directly, so their fields must be non-null, since
         * unboxing null throws.
         */
        public boolean canSeeSkyline() {
            return skyline;
        }

        public boolean canSaveOfflineMaps() {
            return saveOfflineMaps;
        }

        public boolean canSendBuddyBeacon() {
            return sendingBuddyBeacon;
        }

        public boolean canUploadTrackWithPhotos() {
            return moreTracksWithPhotos;
        }

        /**
         * Sets the 3D, premium, offline-map, buddy-beacon and skyline flags to false, after which
         * their getters return false.
         */
        public void forbidEverythingHack() {
            can3DView = false;
            isPremiumUser = false;
            saveOfflineMaps = false;
            sendingBuddyBeacon = false;
            skyline = false;
        }
    }

    public static class BannerColourScheme implements Serializable {

        public String textColor;
        public String buttonTextColor;
        public String buttonBackgroundColor;
    }
}
