/*
 * Carries one product's price as display text, currency and numeric value; NaN marks numbers not
 * yet known, which isComplete and isIntroductoryPriceAllowed test.
 */
package com.normetia.viewranger.billing;

public class PriceInformation {
    public String display;
    public String displayIntroductoryPrice;
    public String currency;
    public double value = Double.NaN;
    public double introductoryPrice = Double.NaN;

    public PriceInformation() {
    }

    public boolean isComplete() {
        return display != null && currency != null && !Double.isNaN(value);
    }

    public boolean isIntroductoryPriceAllowed() {
        return !Double.isNaN(introductoryPrice);
    }
}
