/*
 * Base class for one wizard page, a frame layout bound to its managing VRWizardManagerView.
 * Subclasses supply the title and the overlap; the manager reads the other hooks, whose defaults
 * keep the page in history, allow cancel and leave back handling to the manager.
 */
package com.normetia.viewranger.android.controls.wizard;

import android.annotation.SuppressLint;
import android.widget.FrameLayout;

@SuppressLint("ViewConstructor")
public abstract class VRWizardOneForm  extends FrameLayout {

	private VRWizardManagerView wizardView;

	public VRWizardOneForm(VRWizardManagerView parent) {
		super(parent.getContext());
		this.wizardView = parent;
	}

	/**
	 * Subtracted from the manager's top space when the padding is first set.
	 */
	public abstract int overlapPixels();
	public abstract String getTitle();

	public boolean getShowBack() {
		return true;
	}
	protected boolean isCancelAble() {
		return true;
	}

	public boolean shouldBeAddedToHistory() {
		return true;
	}

	public void formWillBeShown() { }

	public VRWizardManagerView getWizardMainView() {
		return wizardView;
	}

	/**
	 * Returning true stops the manager from closing this form.
	 */
	public boolean onUserBackClicked() {
		return false; // Return true here if you want to process the back click by yourself
	}
}
