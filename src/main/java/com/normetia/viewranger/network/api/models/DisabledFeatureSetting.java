/*
 * Pairs two feature-off flags with their message; the flags are false unless set.
 */
package com.normetia.viewranger.network.api.models;

public class DisabledFeatureSetting {
    public boolean disableMapShop;
    public boolean disableSubscriptionPurchase;
    public DisabledFeatureMessage disabledFeatureMessage;
}
