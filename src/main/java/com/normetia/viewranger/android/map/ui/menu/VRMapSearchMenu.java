/*
 * Builds a popup menu of map search actions once, in the constructor. Each entry's Runnable
 * forwards to the matching VRMapUIActionsListener call. The two search entries are always present.
 * The clear-results entries appear only when the route or POI search controller reports results at
 * the moment the menu is built.
 */
package com.normetia.viewranger.android.map.ui.menu;

import android.content.Context;

import com.normetia.viewranger.R;
import com.normetia.viewranger.android.controls.VRPopupManager;
import com.normetia.viewranger.android.controls.menu.VRPopupMenu;
import com.normetia.viewranger.android.map.VRMapUIActionsListener;
import com.normetia.viewranger.content.VRPOISearchController;
import com.normetia.viewranger.content.VRRouteSearchController;

import java.util.ArrayList;
import java.util.List;

public class VRMapSearchMenu extends VRPopupMenu {

	private VRMapUIActionsListener mListener;
	
	public VRMapSearchMenu(Context context, VRPopupManager popupMgr, VRMapUIActionsListener listener) {
		super(context, popupMgr);
		mListener = listener;

		setActionsMain(getActionsSearch());
	}
	
	private String str(int resource) {
		return getContext().getString(resource);
	}

	
	// actions functions
	
	private List<MenuItemExtended> getActionsSearch() {
		List<MenuItemExtended> res = new ArrayList<MenuItemExtended>();
		res.add(new MenuItemExtended(str(R.string.search_for_routes), R.drawable.ic_route_plan, new Runnable() {
			@Override
			public void run() {
				mListener.actionsSearchForRoutesClicked();
			}
		}));
		res.add(new MenuItemExtended(str(R.string.search_for_places), R.drawable.ic_poi_waypoint, new Runnable() {
			@Override
			public void run() {
				mListener.actionsSearchForPoiClicked();
			}
		}));
		
		// Route results are checked on the shared controller instance and POI results through a
		// static call; the clear-routes entry always comes before the clear-POI entry.
		if (VRRouteSearchController.shared().hasSearchResults()) {
			res.add(new MenuItemExtended(str(R.string.search_clear_route_results), R.drawable.ic_search_clear, new Runnable() {
				@Override
				public void run() {
					mListener.actionsClearRoutesSearchResults();
				}
			}));
		}

		if (VRPOISearchController.hasSearchResults()) {
			res.add(new MenuItemExtended(str(R.string.search_clear_poi_results), R.drawable.ic_search_clear, new Runnable() {
				@Override
				public void run() {
					mListener.actionsClearPoiSearchResults();
				}
			}));
		}
		
		return res;
	}


}
