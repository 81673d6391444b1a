// Stand-in for OpenIAB (org.onepf.oms, not served):
// the billing service of a store.
package org.onepf.oms;

public interface AppstoreInAppBillingService {
}
