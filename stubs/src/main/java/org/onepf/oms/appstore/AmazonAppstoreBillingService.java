// Stand-in for OpenIAB (org.onepf.oms, not served):
// the Amazon store's billing service. No Amazon store is on this device: it knows no user.
package org.onepf.oms.appstore;

import org.onepf.oms.AppstoreInAppBillingService;

public class AmazonAppstoreBillingService implements AppstoreInAppBillingService {

    /** The store's current user; read by callers through reflection. */
    private String currentUserId = null;
}
