/*
 * Pairs an action with an optional prompt and records once that prompt has been agreed. Agreement
 * only goes one way: markPromptAsAgreed sets it and nothing here clears it.
 */
package com.normetia.viewranger.store.actions;

public class VRStoreExecutable {
	
	public interface VRStoreExecutableReceiver {
		public void useExecutable(VRStoreExecutable executable);
	}
	
	private String mPrompt = null;
	private VRStoreAction mAction = null;
	private boolean mPromptAgreed = false;
	
	public String getPrompt() {
		return mPrompt;
	}
	
	public VRStoreAction getAction() {
		return mAction;
	}
	
	public void setPrompt(String value) {
		this.mPrompt = value;
	}
	
	public void setAction(VRStoreAction action) {
		this.mAction = action;
	}

	public void markPromptAsAgreed() {
		mPromptAgreed = true;
	}

	public boolean promptHasBeenAgreed() {
		return mPromptAgreed;
	}
	
}
