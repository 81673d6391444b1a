/*
 * Holds a paywall as sent by the API: its panels, top-level products, footer and the actions
 * behind each product button. getProduct finds a product by id, first in the top-level list and
 * then in each panel, using the one variant that PaywallPanelModel picks. A button action's type
 * string chooses between app store purchase, server purchase, panel shortcut, deeplink or
 * token-list handling. Purchase models carry what to do after a purchase. The compare and
 * purchase-options panels report the product ids they show through getProductsDisplayedInPanel.
 */
package com.normetia.viewranger.network.api.models.subscriptions;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class PaywallEmbeddedModel implements Serializable {

    /**
     * Null when the response had no paywall; getProduct then returns null.
     */
    public PaywallModel paywall;

    /**
     * Matches ids ignoring case. It searches the top-level products first, then each panel's
     * products in array order, and returns the first match. For example, asking for "premium_year"
     * finds a product whose id is "PREMIUM_YEAR". Returns null when nothing matches.
     */
    public PaywallProduct getProduct(String productId) {
        if (paywall == null) {
            return null;
        }

        if (paywall.products != null) {
            for (PaywallProduct paywallProduct : paywall.products) {
                if (paywallProduct.id.equalsIgnoreCase(productId)) {
                    return paywallProduct;
                }
            }
        }

        if (paywall.panels != null) {
            for (PaywallPanelModel panelModel : paywall.panels) {
                // Only the variant getPanel picks is searched; a null result skips the panel.
                AbstractPaywallPanelModel paywallPanelModel = panelModel.getPanel();
                if (paywallPanelModel != null && paywallPanelModel.products != null) {
                    for (PaywallProduct paywallProduct : paywallPanelModel.products) {
                        if (paywallProduct.id.equalsIgnoreCase(productId)) {
                            return paywallProduct;
                        }
                    }
                }
            }
        }
        return null;
    }

    public static class PaywallModel implements Serializable {
        public Integer id;
        public String title;
        public String type;
        public Integer countryId;

        public PaywallPanelModel[] panels;
        public PaywallProduct[] products;
        public PaywallFooterModel paywallFooter;

        /**
         * position is an index into panels. With no panels at all this returns null instead of a
         * title.
         */
        public String getPanelTitle(int position) {
            if (panels != null && panels.length > 0) {
                return panels[position].getPanel().title;
            }
            return null;
        }
        /**
         * Same lookup as getPanelTitle but returns the panel id, or -1 when there are no panels.
         */
        public int getPanelId(int position) {
            if (panels != null && panels.length > 0) {
                return panels[position].getPanel().panelId;
            }
            return -1;
        }
    }

    /**
     * Fields shared by every panel variant. The base getProductsDisplayedInPanel returns null;
     * only the compare and purchase-options panels override it to return a list.
     */
    public abstract static class AbstractPaywallPanelModel implements Serializable {
        public Integer panelId;
        public String title;
        public PaywallProduct[] products;

        public List<String> getProductsDisplayedInPanel() {
            return null;
        }
    }

    /**
     * Wrapper whose panel variant is given by whichever field is set.
     */
    public static class PaywallPanelModel implements Serializable {
        public PaywallCoverPanelModel coverPanel;
        public PaywallFeaturePanelModel featurePanel;
        public PaywallListPanelModel listPanel;
        public PaywallCoverageMapPanelModel coverageMapPanel;
        public PaywallVideoPanelModel videoPanel;
        public PaywallComparePanelModel comparePanel;
        public PaywallPurchaseOptionsPanelModel purchaseOptionsPanel;

        /**
         * Checks cover, feature, list, coverage map, video, compare, then purchase options, and
         * returns the first that is not null. Returns null if none is set.
         */
        public AbstractPaywallPanelModel getPanel() {
            if (coverPanel != null) {
                return coverPanel;
            }
            if (featurePanel != null) {
                return featurePanel;
            }
            if (listPanel != null) {
                return listPanel;
            }
            if (coverageMapPanel != null) {
                return coverageMapPanel;
            }
            if (videoPanel != null) {
                return videoPanel;
            }
            if (comparePanel != null) {
                return comparePanel;
            }
            if (purchaseOptionsPanel != null) {
                return purchaseOptionsPanel;
            }
            return null;
        }
    }

    // cover panel
    public static class PaywallCoverPanelModel extends AbstractPaywallPanelModel implements Serializable {
        public String subTitle;
        public PaywallPanelImageModel backgroundImage;
        public PaywallPanelBodyTextModel bodyText;
    }

    public static class PaywallPanelImageModel {
        public String url;
        public String contentScaleMode;
        public String shape;
    }

    public static class PaywallPanelBodyTextModel {
        public String string;
        /**
         * Read only through getBulletPoints, which turns an empty array into null.
         */
        private String[] bulletPoints;

        /**
         * An empty array comes back as null, so callers need only a null check before showing
         * bullets.
         */
        public String[] getBulletPoints() {
            if (bulletPoints != null && bulletPoints.length > 0) {
                return bulletPoints;
            }
            return null;
        }
    }

    // feature panel
    public static class PaywallFeaturePanelModel extends AbstractPaywallPanelModel {
        public String featureCode;
        public PaywallPanelImageModel image;
        public PaywallPanelImageModel backgroundImage;
        public PaywallPanelBodyTextModel bodyText;
    }

    // list panel
    public static class PaywallListPanelModel extends AbstractPaywallPanelModel {
        public String topText;
        public String bottomText;
        public PaywallListItemModel[] items;
        public PaywallPanelImageModel backgroundImage;

        /**
         * One line of a list panel: its text and an optional bullet image.
         */
        public static class PaywallListItemModel {
            public String text;
            public PaywallListBulletModel bullet;

            public static class PaywallListBulletModel {
                public String image;
            }
        }
    }

    // coverage map panel
    public static class PaywallCoverageMapPanelModel extends AbstractPaywallPanelModel {
        public String featureCode;
        public PaywallPanelImageModel image;
        public PaywallPanelImageModel backgroundImage;
        public PaywallPanelBodyTextModel bodyText;
    }

    // video panel
    public static class PaywallVideoPanelModel extends AbstractPaywallPanelModel {
        public String featureCode;
        public PaywallPanelImageModel backgroundImage;
        public PaywallPanelBodyTextModel bodyText;
        public VideoModel video;

        public static class VideoModel {
            public String url;
            public String thumbnail;
        }
    }

    // compare panel
    public static class PaywallComparePanelModel extends AbstractPaywallPanelModel {
        public String featureCode;
        public CompareTable[] compareTable;

        /**
         * Each table entry holds one column: a heading, its rows and the products shown under it.
         */
        public static class CompareTable {
            public CompareTableColumn column;
        }

        public static class CompareTableColumn {
            public ProductsDisplayed[] productsDisplayed;
            public String heading;
            public String[] rows;
        }

        public static class ProductsDisplayed {
            public String id;
            public String buttonText;
            public String buttonSubtext;
        }

        /**
         * Collects product ids from every column in table order, skipping entries with no column
         * or no products. With no table it returns an empty list, not null. Columns showing {a}
         * and {b, c} give [a, b, c], and an id shown in two columns appears twice.
         */
        @Override
        public List<String> getProductsDisplayedInPanel() {
            List<String> productsDisplayedIds = new ArrayList<>();
            if (compareTable == null) {
                return productsDisplayedIds;
            }

            for (CompareTable compareTableRow : compareTable) {
                if (compareTableRow.column != null && compareTableRow.column.productsDisplayed != null) {
                    for (ProductsDisplayed productsDisplayed : compareTableRow.column.productsDisplayed) {
                        productsDisplayedIds.add(productsDisplayed.id);
                    }
                }
            }
            return productsDisplayedIds;
        }
    }

    // purchase options panel
    public static class PaywallPurchaseOptionsPanelModel extends AbstractPaywallPanelModel {
        public String featureCode;
        public PurchaseOption[] purchaseOptions;

        public static class PurchaseOption {
            public String heading;
            public String subHeading;
            public boolean highlighted;
            public String[] bullets;
            public String image;
            public ProductDisplayed[] productsDisplayed;

            public static class ProductDisplayed {
                public String id;
                public String buttonText;
                public String buttonSubtext;
            }
        }

        /**
         * Collects the ids shown under each purchase option, in option order. With no options it
         * returns an empty list. It stops at the first option that has no displayed products and
         * returns the ids gathered up to that point.
         */
        @Override
        public List<String> getProductsDisplayedInPanel() {
            List<String> productsDisplayedIds = new ArrayList<>();

            if (purchaseOptions == null) {
                return productsDisplayedIds;
            }

            for (PurchaseOption purchaseOption : purchaseOptions) {
                if (purchaseOption.productsDisplayed == null) {
                    return productsDisplayedIds;
                }
                for (PurchaseOption.ProductDisplayed productDisplayed : purchaseOption.productsDisplayed) {
                    productsDisplayedIds.add(productDisplayed.id);
                }
            }
            return productsDisplayedIds;
        }
    }

    /**
     * Footer text before the terms, the subscription terms title and text, and a set of labelled
     * links.
     */
    public static class PaywallFooterModel {
        public String beforeTermsText;
        public String subscriptionTermsTitle;
        public String subscriptionTermsText;

        public PaywallFooterLinkModel[] footerLinks;

        public static class PaywallFooterLinkModel {
            public String linkId;
            public String linkText;
            public String link;
        }
    }


    //product
    public static class PaywallProduct implements Serializable {
        public String id;
        public String type;
        public ButtonAction buttonAction;

        public PaywallProductPrice price;

        public String buttonText;
        public String buttonSubtext;

        public Boolean highlighted;

        /**
         * Introductory price with its own button text; allowedIntroductoryPrice is a separate flag
         * sent with the product.
         */
        public PaywallProductPrice introductoryPrice;
        public String introductoryPriceButtonText;
        public boolean allowedIntroductoryPrice;

        public static class PaywallProductPrice {
            public String formatted;
            public String currency;
            public String price;
        }
    }

    /**
     * What a product button does. The type string selects which nested model applies, and every
     * is-check compares it ignoring case, so "AppstorePurchase" and "appstorePurchase" match
     * alike.
     */
    public static class ButtonAction implements Serializable {

        private String type;

        public int countryId;

        public PaywallShortcut paywallShortcut;
        public AppstorePurchase appstorePurchase;
        public ServerPurchase serverPurchase;
        public String deeplink;


        /**
         * Uses the country from the app store or server purchase model when the type selects one,
         * and the action's own countryId otherwise. For example, a server purchase whose model has
         * countryId 12 returns 12 whatever the outer field holds.
         */
        public int getCountryId() {
            if (isAppStorePurchase()) return appstorePurchase.countryId;
            else if (isServerPurchase()) return serverPurchase.countryId;
            return countryId;
        }

        public boolean isPaywallPanelShortcut() {
            return type.equalsIgnoreCase("paywallShortcut");
        }

        public boolean isAppStorePurchase() {
            return type.equalsIgnoreCase("appstorePurchase");
        }

        public boolean isServerPurchase() {
            return type.equalsIgnoreCase("serverPurchase");
        }

        public boolean isDeeplink() {
            return type.equalsIgnoreCase("deeplink");
        }

        public boolean isMapPromptTokenList() {
            return type.equalsIgnoreCase("mapPromptTokenList");
        }

        /**
         * True only for app store purchases whose model is present and marked as a trial; every
         * other type gives false.
         */
        public boolean isAppStoreTrial() {
            if (isAppStorePurchase() && appstorePurchase != null) {
                return appstorePurchase.isAppstoreTrial;
            }
            return false;
        }

        /**
         * Only app store and server purchases return a model; shortcut, deeplink and token-list
         * actions give null, even though PaywallShortcut is also a purchase model.
         */
        public AbstractPurchaseModel getPurchaseModel() {
            if (isAppStorePurchase()) {
                return appstorePurchase;
            } else if (isServerPurchase()) {
                return serverPurchase;
            }
            return null;
        }
    }

    /**
     * Fields shared by the purchase models, including the action to run once a purchase finishes.
     */
    public abstract static class AbstractPurchaseModel implements Serializable {
        public String productId;
        public int countryId;
        public String mapType;
        public AfterPurchaseAction afterPurchaseAction;
        public Integer registryId;
    }

    public static class AppstorePurchase extends AbstractPurchaseModel implements Serializable {
        public String appstoreProductId;
        public boolean isAppstoreTrial;
    }

    public static class ServerPurchase extends AbstractPurchaseModel implements Serializable {
        public String purchaseId;
        public String credits;
        public boolean isServerTrial;
    }

    /**
     * Names the panel to open through openPanelId.
     */
    public static class PaywallShortcut extends AbstractPurchaseModel implements Serializable {
        public String openPanelId;
    }

    /**
     * Follow-up after a purchase, chosen by a type string compared ignoring case.
     */
    public static class AfterPurchaseAction implements Serializable {
        private String type;

        public OpenMapLayerWithPopup openMapLayerWithPopup;

        public boolean isTypeContinue() {
            return type.equalsIgnoreCase("continue");
        }

        /**
         * Requires the popup details as well as the type, so a caller that gets true can read
         * openMapLayerWithPopup without its own null check.
         */
        public boolean isTypeOpenMapLayerWithPopup() {
            return type.equalsIgnoreCase("openMapLayerWithPopup") && openMapLayerWithPopup != null;
        }

        public static class OpenMapLayerWithPopup implements Serializable {
            public Integer mapLayerId;
            public String popupImage;
            public PopupSupplierLogo popupSupplierLogo;
            public String popupName;
            public String popupText;
            public String popupButtonText;
            public int countryId;
            public long overviewDownloadSize;
            public ArrayList<Integer> overviewDownloadLayers;

            public int getMayLayerId() {
                return mapLayerId;
            }

            public static class PopupSupplierLogo implements Serializable{
                public String image;
                public String icon;
            }
        }
    }

}
