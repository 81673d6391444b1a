package com.normetia.viewranger.network.api.models.subscriptions;

import java.io.Serializable;

/**
 * The map supplier of a subscription country, as far as the app shows it: its logo image.
 */
public class SubscriptionSupplierModel implements Serializable {

    private SupplierImage image;

    public SupplierImage getImage() {
        return image;
    }

    public static class SupplierImage implements Serializable {
        private String image;

        /** The URL of the supplier's logo. */
        public String getImage() {
            return image;
        }
    }
}
