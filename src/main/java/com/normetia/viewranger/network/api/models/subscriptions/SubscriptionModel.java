/*
 * Holds a subscription offer from the API and turns its fields into display text.
 * getSubscriptionLengthToDisplay maps a length code to a localized button string with the price
 * filled in. getDisplayNameWithSavingText builds HTML for the name and saving text, and
 * getPerMonthPrice wraps a price in brackets. shouldDisplayPerMonthPrice uses the same length
 * codes to decide whether a per-month price is shown. Country and price are inner classes, so each
 * instance belongs to an enclosing subscription.
 */
package com.normetia.viewranger.network.api.models.subscriptions;

import android.content.Context;

import com.normetia.viewranger.android.R;

import java.io.Serializable;
import java.util.ArrayList;

public class SubscriptionModel implements Serializable {

    public String id;
    public String type;
    public String name;
    public String subTitle;
    public String previewUrl;
    public String coverageUrl;
    public String listName;
    public String signupSuccessText;
    public String signupSuccessButtonText;
    public Long length;
    public String lengthString;
    public SubscriptionPrice price;
    public String description;
    public ArrayList<String> benefits;
    public String buyButtonText;
    public String renewButtonText;
    public String renewMarketingText;
    public String expiredMarketingText;
    public String expiredButtonText;
    public String titleBarText;
    public SubscriptionCountry country;
    public Integer mapLayerId;

    public String bestValueLabel;

    public Integer overviewDownloadSize;
    public ArrayList<Integer> overviewDownloadLayer; // layer ids for the country level overview map
    public Integer mapFunnelVersion;
    public String popupName;
    public String savingText; // shown next to the display name
    public String savingTextTitle;

    public String signupInformationText;

    public boolean canPurchase;
    public boolean canPurchaseWithCredits;
    public boolean owned;
    public boolean isTrial;
    public boolean isAppstoreTrial;

    public String marketingText;
    public String marketingFiller;

    //Appstore products
    public String appstoreProductId;


    /**
     * Handles the codes 1_MONTH, 3_MONTH, 6_MONTH and 1_YEAR, each with its own string resource,
     * and replaces every %@ in that string with price. A resource reading "%@ per month" with
     * price "£2.99" gives "£2.99 per month". A null code makes the switch throw.
     */
    public String getSubscriptionLengthToDisplay(Context context, String subscriptionLengthString, String price) {
        String subscriptionLength = null;
        switch (subscriptionLengthString) {
            case "1_MONTH":
                subscriptionLength = context.getResources().getString(R.string.map_subscription_button_1month);
                break;
            case "3_MONTH":
                subscriptionLength = context.getResources().getString(R.string.map_subscription_button_3months);
                break;
            case "6_MONTH":
                subscriptionLength = context.getResources().getString(R.string.map_subscription_button_6months);
                break;
            case "1_YEAR":
                subscriptionLength = context.getResources().getString(R.string.map_subscription_button_annual);
                break;
            default:
                break;
        }

        return subscriptionLength.replace("%@", price);
    }

    /**
     * Only "1_MONTH" returns false; every other code, unknown ones included, returns true. The
     * comparison is case-sensitive.
     */
    public boolean shouldDisplayPerMonthPrice(String lengthLabel) {
        return !lengthLabel.equals("1_MONTH");
    }

    /**
     * Puts the name in strong tags. Only when savingText is not null does it add a space and the
     * saving text in a font tag with a fixed color. "Annual" with "Save 20%" gives the bold name
     * followed by the colored "Save 20%". A null savingText leaves just the bold name.
     */
    public String getDisplayNameWithSavingText(String displayName, String savingText) {
        StringBuilder formatBuilder = new StringBuilder();
        formatBuilder
                .append("<strong>")
                .append(displayName)
                .append("</strong>");
        if (savingText != null) {
            formatBuilder
                    .append(" ")
                    .append("<font color=\"#5a8d37\">")
                    .append(savingText)
                    .append("</font>");
        }
        return formatBuilder.toString();
    }

    /**
     * Wraps the given text in parentheses, so "£1.99" becomes "(£1.99)"; a null argument becomes
     * "(null)".
     */
    public String getPerMonthPrice(String perMonthPrice) {
        StringBuilder bracketBuilder = new StringBuilder();
        bracketBuilder
                .append("(")
                .append(perMonthPrice)
                .append(")");
        return bracketBuilder.toString();
    }

    /**
     * Not static, so each instance needs an enclosing SubscriptionModel. countryId is what
     * MySubscriptionModel appends to its included countries.
     */
    public class SubscriptionCountry implements Serializable {
        public Integer countryId;
        public String countryCode;
        public String countryImage;
        public String countryName;
        public String marketingText;
        public SubscriptionSupplierModel supplier;
    }

    /**
     * Price of the offer as a raw string, currency code and formatted text, also tied to an
     * enclosing SubscriptionModel.
     */
    public class SubscriptionPrice implements Serializable {
        public String price;
        public String currency;
        public String formatted;
    }
}
