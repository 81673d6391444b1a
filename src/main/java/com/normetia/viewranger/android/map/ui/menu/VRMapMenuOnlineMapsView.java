/*
 * Shows a dimmed full-screen overlay with a centred back panel holding the list of online maps,
 * sized to 70% of the smaller screen side but no wider than Draw.dp(250). MapsList takes the list
 * from VRMapSearchController. When that list is empty, it shows a wait dialog and requests an
 * update, then refreshes its adapter through the shared mHandler. Choosing a row, tapping outside
 * the panel or pressing the footer's back button runs the mToHide callback. Choosing a row or
 * pressing back also reopens the main activity, a row on the map tab with that online map. One
 * bitmap cache serves the footer buttons and the row views, and it is recycled when the view
 * leaves the window.
 */
package com.normetia.viewranger.android.map.ui.menu;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Handler;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.normetia.viewranger.R;
import com.normetia.viewranger.android.VRBitmapCache;
import com.normetia.viewranger.android.VRIntentBuilder;
import com.normetia.viewranger.android.controls.Animations;
import com.normetia.viewranger.android.controls.Draw;
import com.normetia.viewranger.android.controls.VRRoundedButton;
import com.normetia.viewranger.android.controls.menu.VRPopupMenu;
import com.normetia.viewranger.android.controls.menu.VRPopupMenuBackPanel;
import com.normetia.viewranger.android.controls.menu.VRPopupMenuButton;
import com.normetia.viewranger.content.VRMapSearchController;
import com.normetia.viewranger.content.VRMapSearchItem;
import com.normetia.viewranger.content.VRMapSearchResultHandler;
import com.normetia.viewranger.ui.main.MainActivity;
import com.normetia.viewranger.ui.main.map.MainMap;
import com.normetia.viewranger.utils.MiscUtils;

import java.util.ArrayList;
import java.util.List;

public class VRMapMenuOnlineMapsView extends FrameLayout {

	private VRBitmapCache mBitmapCache = new VRBitmapCache();
	private Handler mHandler = new Handler();
	private Runnable mToHide = null;
	private ProgressDialog proDialog = null;
	
	private MapsList mMapList;
	
	public VRMapMenuOnlineMapsView(final Context context, final Runnable toHide) {
		super(context);
		
		mToHide = toHide;
		
		// ARGB value: black with alpha 0x65, so the map stays visible behind the menu.
		setBackgroundColor(0x65000000);
		
		VRPopupMenuBackPanel back = new VRPopupMenuBackPanel(context);
		addView(back, LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
		((FrameLayout.LayoutParams)back.getLayoutParams()).gravity = Gravity.CENTER_HORIZONTAL;

		// Worked example: a 1080 px minimum screen width gives 756, which is then capped at
		// Draw.dp(250).
		int width = (int) (MiscUtils.getScreenMinWidth(context) * 0.7);
		width = Math.min(width, Draw.dp(250));
		
		mMapList = new MapsList(context);
		
		LayoutParams lp = back.addViewAndGetLayoutparams(mMapList);
		lp.width = width;
		lp.height = LayoutParams.MATCH_PARENT;
		
		// Only taps on the overlay outside the list land here, and they only hide the menu; with a
		// null mToHide the tap does nothing.
		setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mToHide != null) {
					mToHide.run();
				}
			}});
		
		Animation fadeIn = Animations.fadeInFromAlpha(0.f);
		startAnimation(fadeIn);
	}

	@Override
	protected void onDetachedFromWindow() {
		// Releases the bitmaps loaded for the buttons and rows, which all share this cache, once
		// the overlay is removed.
		mBitmapCache.clearAndRecycle();
		super.onDetachedFromWindow();
	}

	/**
	 * Builds the list footer: two equal-weight buttons in one row, with the inner corner radius of
	 * each set to 0 so they meet as a single bar. Back only acts when mToHide is set; it hides the
	 * menu first and then starts the main activity.
	 */
	private View getBackPanel() {
		LinearLayout pnl = new LinearLayout(getContext());
		pnl.setPadding(Draw.dp(5), Draw.dp(10), Draw.dp(5), Draw.dp(10));
		pnl.setGravity(Gravity.CENTER_HORIZONTAL);
		
		VRRoundedButton button;
		
		button = getButton();
		button.setImgLeft(VRPopupMenu.backButtonImageResource(), mBitmapCache, mHandler);
		button.setText(getResources().getString(R.string.online_maps_back_button));
		button.bg().getCorners().setR(0);
		pnl.addView(button, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		((LinearLayout.LayoutParams)button.getLayoutParams()).weight = 1.f;
		button.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				if (mToHide != null) {
					mToHide.run();
					final Intent i = MainActivity.createIntent(getContext());
					getContext().startActivity(i);
				}
			}});
		
		// A 1x1 spacer keeps a small gap between the two buttons.
		View v = new View(getContext());
		pnl.addView(v, 1, 1);
		
		button = getButton();
		button.setImgRight(R.drawable.ic_organizer, mBitmapCache, mHandler);
		button.setText(getResources().getString(R.string.online_maps_saved_maps_button));
		button.bg().getCorners().setL(0);
		pnl.addView(button, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		((LinearLayout.LayoutParams)button.getLayoutParams()).weight = 1.f;
		button.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				final Intent i = VRIntentBuilder.getOrganizerIntentSavedOnlineMaps(getContext());
				getContext().startActivity(i);
			}});
		
		return pnl;
	}
	
	/**
	 * Both footer buttons share this style: main-menu look, at least 70dp tall, with a centred
	 * label fixed at two lines so the two buttons line up.
	 */
	private VRRoundedButton getButton() {
		VRRoundedButton res = VRPopupMenuButton.getButtonStyledAsMain(getContext());
		res.setMinimumHeight(Draw.dp(70));
		res.getLbl().setMinimumHeight(Draw.dp(50));
		res.getLbl().setGravity(Gravity.CENTER);
		res.getLbl().setSingleLine(false);
		res.getLbl().setLines(2);
		return res;
	}
	
	/**
	 * Any existing dialog is dismissed and the field is cleared first, so at most one dialog is
	 * referenced; show then creates a fresh cancelable spinner. Failures from dismiss or show are
	 * ignored, and the field is updated either way. The method is synchronized so the swap of
	 * proDialog is atomic across callers.
	 */
	private synchronized void showHideWaitingDialog(final boolean show) {
		ProgressDialog oldDialog = proDialog;
		proDialog = null;
		if (oldDialog != null) {
			try {
				oldDialog.dismiss();
			} catch (Exception e) {
			}
		}
		if (show) {
			ProgressDialog dialog = new ProgressDialog(getContext());
			dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			dialog.setMessage(getContext().getString(R.string.dialog_please_wait));
			dialog.setCancelable(true);
			proDialog = dialog;
			try {
				proDialog.show();
			} catch (Exception e) {
			}
		}

	}
	
	
	/**
	 * Owns the ListView and the current map list; the adapter reads mMaps on every call, so
	 * replacing the field and notifying is enough to refresh.
	 */
	private class MapsList extends FrameLayout {

			private List<VRMapSearchItem> mMaps = null;
			private ContentAdapter mListAdapter = null;
			private ListView mListView;
		
			public MapsList(final Context context) {
				super(context);
				
				// A null result becomes an empty list, so the adapter's size and get calls always
				// have a list.
				mMaps = VRMapSearchController.getAvailableOnlineMaps();
				if (mMaps == null) {
					mMaps = new ArrayList<VRMapSearchItem>();
				}
				
				// A fetch is requested only when nothing is cached; a non-empty list is shown as
				// it is, with no refresh.
				if (mMaps.isEmpty()) {
					showHideWaitingDialog(true);
					
					VRMapSearchController.doMapListUpdate(new VRMapSearchResultHandler() { 
						@Override
						public void onAvailableMapUpdateFailed(String why) { 
							showHideWaitingDialog(false);
						}
						
						@Override
						public void onAvailableMapUpdateComplete() {
							showHideWaitingDialog(false);
							// Replaces the list and repeats the null-to-empty rule. The refresh is
							// posted to the menu's own handler so the adapter is notified on the UI
							// thread.
							mMaps = VRMapSearchController.getAvailableOnlineMaps();
							if (mMaps == null) {
								mMaps = new ArrayList<VRMapSearchItem>();
							}
							mHandler.post(new Runnable() {
								@Override
								public void run() {
									mListAdapter.notifyDataSetChanged();
								}});
						}
					});
				}

				mListView = new ListView(context);
				// The footer is added before setAdapter, which ListView requires on older platform
				// versions.
				mListView.addFooterView(getBackPanel());

				mListView.setVerticalScrollBarEnabled(false);
				// Transparent cache hint, background and selector let the dimmed overlay show
				// through, including while the list scrolls.
				mListView.setCacheColorHint(Color.argb(0, 0, 0, 0));
				mListView.setFadingEdgeLength(0);
				mListView.setBackgroundColor(Color.argb(0, 0, 0, 0));
				mListView.setSelector(MiscUtils.getStateListDrawable(0));
				mListView.setDividerHeight(0);
				
				addView(mListView, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
				
				mListAdapter = new ContentAdapter();
				mListView.setAdapter(mListAdapter);
				
				
				mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
						
						// The footer is not a list item view, so this check ignores it; a row
						// whose loaded item is null is ignored too.
						if (view instanceof VRMapMenuOnlineMapsListItemView) {
							VRMapSearchItem item = ((VRMapMenuOnlineMapsListItemView)view).getLoadedItem();
							if (item != null) {

								if (mToHide != null) {
									mToHide.run();
								}

								// The intent opens the main activity on the map tab and switches
								// the map to the chosen item's online map id.
								final Intent i = MainActivity.createIntent(getContext());
								MainActivity.IntentBuilder.switchTab(i, MainActivity.Tab.Map);
								MainMap.IntentBuilder.switchToOnline(i, item.getIntId());
								getContext().startActivity(i);
							}
						}
					}
				});
			}

			/**
			 * Recycles a convertView only when it is a map row view, otherwise creates a new row
			 * on the shared bitmap cache, then loads the item at that position.
			 */
			private class ContentAdapter extends BaseAdapter {
				
				@Override
				public View getView(int position, View convertView, ViewGroup parent) {
					
					VRMapSearchItem one = null;
					try {
						one = mMaps.get(position);
					}catch (Exception e) {
					}
					if (one == null){
						return null;
					}
					
					VRMapMenuOnlineMapsListItemView view = null;

					if ((convertView != null) && (convertView instanceof VRMapMenuOnlineMapsListItemView)) {
						view = (VRMapMenuOnlineMapsListItemView) convertView;
					}
					if (view == null) {
						view = new VRMapMenuOnlineMapsListItemView(getContext(), mBitmapCache);
					}
					
					view.loadInfo(one);
					
					return view;
				}
				
				@Override
				public long getItemId(int position) {
					return position;
				}
				
				@Override
				public Object getItem(int position) {
					return MapsList.this.mMaps.get(position);
				}
				
				@Override
				public int getCount() {
					return MapsList.this.mMaps.size();
				}

				@Override
				public boolean isEnabled(int position) {
					return true;
				}
			}
		
	}

	
}
