/*
 * Builds the organizer screen: a base view holding a title bar, a ListView that fills the
 * remaining height, and a hidden placeholder that the ListView swaps in whenever its adapter is
 * null or empty. The background is grey, and outside night mode a tiled image is loaded in the
 * background and applied on the handler's thread. The title bar gets a right-hand overflow button
 * at construction; resetTitleBarActions later toggles that group and rebuilds or hides the left
 * group. Button clicks forward to methods of the owning activity.
 */
package com.normetia.viewranger.android.organizer;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.normetia.viewranger.android.R;
import com.normetia.viewranger.android.VRBitmapCache;
import com.normetia.viewranger.android.appbase.VRScreenBaseView;
import com.normetia.viewranger.android.appbase.VRScreensTitleBar;
import com.normetia.viewranger.android.controls.VRBackSwipeDetectorMgr;
import com.normetia.viewranger.android.controls.VRBackground;
import com.normetia.viewranger.android.controls.VRLinearLayout;
import com.normetia.viewranger.android.controls.VRMenu;
import com.normetia.viewranger.android.settings.Style;
import com.normetia.viewranger.settings.UserSettings;

import java.util.ArrayList;
import java.util.List;

class VROrganizerLayoutView extends VRBackSwipeDetectorMgr {
	private VROrganizerActivity mActivity;
	private VRScreenBaseView mMainScreenLayout;
	private VRScreensTitleBar mTitleBar;
	private ListView mList;
	/**
	 * Created in the constructor, so it posts to the thread that built the view, and the bitmap
	 * callback can hand its result over.
	 */
	private Handler mHandler;
	/**
	 * Set by the assignment inside buttons.add; the click runnable reads it to anchor the options
	 * menu.
	 */
	private VRMenu.MenuItem mOverflowButton = null;
	private LinearLayout emptyView;

	public VROrganizerLayoutView(VROrganizerActivity activity, final VRBitmapCache bitmapMgr) {
		super(activity);
		mActivity = activity;
		mHandler = new Handler();

		mMainScreenLayout = new VRScreenBaseView(activity);
		setView(mMainScreenLayout);

		VRLinearLayout layout = new VRLinearLayout(activity);
		layout.setOrientation(VRLinearLayout.VERTICAL);
		final VRBackground bg = layout.bg();
		// Base colour; in night mode no image is requested, so this colour is all that shows.
		bg.colorsNormal().set(0xFF555555);
		if (!UserSettings.getInstance().isNightMode()) {
            bitmapMgr.getBitmap(activity, Style.backgroundImage(), new VRBitmapCache.BitmapPromise() {
                @Override
                public void gotBitmapInBackground(final Bitmap bitmap) {
                    if (bitmap != null) {
                        // gotBitmapInBackground runs off the handler's thread, so the drawable is
                        // assigned from a posted Runnable.
                        mHandler.post(new Runnable() {
                            public void run() {
                                bg.backgroundTiledImage = new BitmapDrawable(getResources(), bitmap);
                            }
                        });
                    }
                }
            });
		}
		mTitleBar = new VRScreensTitleBar(activity, bitmapMgr);
		setContainsTitleBar(mTitleBar);
		layout.addView(mTitleBar, LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		mList = new ListView(activity);
		mList.setDrawSelectorOnTop(false);
		// Gives the list the platform's standard list id, so lookups by android.R.id.list find it.
		mList.setId(android.R.id.list);
	
		mList.setSelector(new ColorDrawable(Color.TRANSPARENT));
		mList.setDivider(new ColorDrawable(0xFF252525));
		// Zero height means the divider colour above never shows.
		mList.setDividerHeight(0);
		// Zero height with weight 1 makes the list take all the space left under the title bar.
		layout.addView(mList, LinearLayout.LayoutParams.MATCH_PARENT, 0);
		((LinearLayout.LayoutParams) mList.getLayoutParams()).weight = 1;
		emptyView = new LinearLayout(activity);
		emptyView.setId(R.id.organizer_emptyview);
		emptyView.setGravity(Gravity.CENTER);
		// Starts hidden; once registered with setEmptyView, the ListView shows it and hides itself
		// when the adapter is null or has no items.
		emptyView.setVisibility(View.GONE);
		emptyView.setBackgroundColor(Color.TRANSPARENT);
		emptyView.setFocusable(true);
		emptyView.setEnabled(true);
		layout.addView(emptyView, LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
		mList.setEmptyView(emptyView);

		mMainScreenLayout.setMainView(layout);
		List<VRMenu.MenuItem> buttons = new ArrayList<VRMenu.MenuItem>();
		buttons.add(mOverflowButton = new VRMenu.MenuItem(mTitleBar.defaultStringMenu(), R.drawable.ic_action_overflow, new Runnable() {
			public void run() {
				// Falls back to the title bar as anchor while the button has no view.
				mActivity.moreOptionsClicked(mOverflowButton != null && mOverflowButton.getView() != null ? mOverflowButton.getView() : mTitleBar);
			}
		}));
		mTitleBar.setButtons(buttons, VRScreensTitleBar.ButtonsGroup.Right);
	}

	/**
	 * showAdd toggles the right-hand group. A non-zero optionsResId rebuilds the left group, with
	 * the beacon button first when mBeaconResId is non-zero; zero hides the left group without
	 * replacing it. Example: (true, icon, 0) leaves one left button that calls
	 * secondOptionClicked.
	 */
	public void resetTitleBarActions(boolean showAdd, int optionsResId, int mBeaconResId) {
		mTitleBar.setButtonsVisibility(VRScreensTitleBar.ButtonsGroup.Right, showAdd);
		List<VRMenu.MenuItem> buttons = new ArrayList<VRMenu.MenuItem>();
		if (optionsResId != 0) {
			if (mBeaconResId != 0)
				buttons.add(new VRMenu.MenuItem(getResources().getString(R.string.dialog_button_edit) , mBeaconResId, new Runnable() {
					public void run() {
						mActivity.thirdOptionClicked();
					}
				}));
			buttons.add(new VRMenu.MenuItem(getResources().getString(R.string.dialog_button_edit) , optionsResId, new Runnable() {
				@Override
				public void run() {
					mActivity.secondOptionClicked();
				}
			}));
			mTitleBar.setButtons(buttons, VRScreensTitleBar.ButtonsGroup.Left);
			mTitleBar.setButtonsVisibility(VRScreensTitleBar.ButtonsGroup.Left, true);
		} else {
			mTitleBar.setButtonsVisibility(VRScreensTitleBar.ButtonsGroup.Left, false);
		}
	}

	public VRScreensTitleBar getTitleBar() {
		return mTitleBar;
	}

	public ListView getListView() {
		return mList;
	}

	public LinearLayout getEmptyView() {
		return emptyView;
	}

	/**
	 * Intentionally left empty: the hardware menu key does nothing on this screen.
	 */
	public void menuHardKeyClicked() {
	}

	/**
	 * Always false, so this view never consumes the back press.
	 */
	public boolean consumeBackButtonClick() {
		return false;
	}
	
}
