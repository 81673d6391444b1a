// Stand-in for OpenIAB (org.onepf.oms, not served):
// a store that may sell in-app items.
package org.onepf.oms;

public interface Appstore {

    String getAppstoreName();

    /** Whether this store can bill for the given app on this device. */
    boolean isBillingAvailable(String packageName);

    AppstoreInAppBillingService getInAppBillingService();
}
