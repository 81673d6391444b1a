/*
 * Callback that receives progress as completed units of work out of a total.
 */
package com.normetia.viewranger;

public interface VRProgressHandler {
	public void reportProgress(int amountOfWorkCompleted, int totalAmountOfWork);
}
