/*
 * Callback run on every registered listener by
 * VRSettingsChangedListenerKeeper.informListenersOfUpdate.
 */
package com.normetia.viewranger.android.settings;

public interface VRSettingsChangedListener
{
	void settingsChanged();
}
