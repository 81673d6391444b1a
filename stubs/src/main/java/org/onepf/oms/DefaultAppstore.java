// Stand-in for OpenIAB (org.onepf.oms, not served):
// base of the stores.
package org.onepf.oms;

public abstract class DefaultAppstore implements Appstore {
}
