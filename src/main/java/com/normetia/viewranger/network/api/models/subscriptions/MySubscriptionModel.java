/*
 * Holds a user's subscription record: status flags, validity dates and included countries, with
 * the subscription details nested under an embedded wrapper. getSubscription unwraps that wrapper.
 * getCountryIdAndInludedCountries combines the subscription's own country with the included ones
 * into one array.
 */
package com.normetia.viewranger.network.api.models.subscriptions;

import java.io.Serializable;
import java.util.Arrays;

public class MySubscriptionModel implements Serializable{

    private EmbeddedSubscription _embedded;

    public Long id;
    public String type;
    public Boolean isRenewable;
    public Boolean expired;
    public Boolean showExpiryPrompt;
    public Boolean isTrial;
    public Boolean isInGracePeriod;
    public Integer daysRemaining;
    public ValidRange validFrom;
    public ValidRange validTo;
    public int[] includedCountries;


    public MySubscriptionModel() {
    }

    public static class EmbeddedSubscription implements Serializable {
        public SubscriptionModel subscription;
    }

    public static class ValidRange implements Serializable {
        public String date;
        public Integer timezoneType;
        public String timezone;
    }

    /**
     * Returns null when the embedded wrapper is missing.
     */
    public SubscriptionModel getSubscription() {
        if (_embedded != null) {
            return _embedded.subscription;
        }
        return null;
    }

    /**
     * Returns an empty array when the subscription, its country or its country id is missing.
     * Otherwise it returns the included countries followed by the subscription's country id:
     * included {3, 7} with country 5 gives {3, 7, 5}, and none included gives {5}.
     */
    public int[] getCountryIdAndInludedCountries() {
        if (getSubscription() == null ||
            getSubscription().country == null || getSubscription().country.countryId == null) {
            return new int[0];
        }

        if (includedCountries == null || includedCountries.length == 0) {
            return new int[] {getSubscription().country.countryId};
        }

        // copyOf leaves one zero slot at the end, filled on the next line, so includedCountries
        // itself is left unchanged.
        int[] returnArray = Arrays.copyOf(includedCountries, includedCountries.length + 1);
        returnArray[includedCountries.length] = getSubscription().country.countryId;
        return returnArray;
    }

    @Override
    public String toString() {
        // Only the id is printed, as "null" when it is unset.
        return id + "";
    }
}
