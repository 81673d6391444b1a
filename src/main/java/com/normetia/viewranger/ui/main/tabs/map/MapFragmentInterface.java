/*
 * Contract a map tab fragment offers to other map code: its selection state, main map, root view
 * and old map UI, plus top-bar refresh and navi bar height updates.
 */
package com.normetia.viewranger.ui.main.tabs.map;

import android.view.ViewGroup;

import com.normetia.viewranger.ui.main.map.MainMap;
import com.normetia.viewranger.ui.main.tabs.map.oldcompat.OldMapUi;

public interface MapFragmentInterface {
	public void onNaviBarPositionChange(int height);
	public boolean isFragmentSelected();
	public MainMap getMainMap();
	public ViewGroup getMainView();
	public OldMapUi getOldMapUi();
	void updateTopBar();
}
