/*
 * Describes a promotional panel: background, title, two descriptions, images, supplier logos,
 * button text and product id. Nested rules and a button action complete it. Rules fields carry
 * defaults that stay unless overwritten. The button action uses boxed types, so absent values
 * remain null rather than false or 0.
 */
package com.normetia.viewranger.network.api.models;

import java.io.Serializable;

public class PromoPanelApiModel implements Serializable {

    public int countryId;

    public String background;
    public String title;
    public String description1;
    public String description2;
    public String image;

    public String supplierLogo;
    public String supplierLogoSmall;

    public String buttonText;
    public String productId;

    public PromoPanelRulesModel rules;
    public PromoPanelButtonActionModel buttonAction;

    public static class PromoPanelButtonActionModel implements Serializable {

        public String type;
        public String deeplink;
        public String appstoreProductId;
        public Boolean appstoreTrial;
        public Boolean serverTrial;
        public Boolean isSubscription;
        public Integer afterPurchaseLayerId;
    }

    public static class PromoPanelRulesModel implements Serializable {

        /**
         * The defaults below apply to any rules object whose fields are not later replaced.
         */
        public Integer sessionCountLimit = 3;

        public Integer apiQueryFrequency = 30;
        public Integer showFrequency = 120;
        public Integer showFrequencyByAction = 259200;
    }
}
