/*
 * Builds a horizontal row of share buttons sized to the view's width. Each size change clears the
 * row and refills it with the apps the user has shared through most often, read from the counts
 * that incShareCount stores in the "share" preferences. Any free slots are then padded with the
 * built-in SHARE_TYPE_FACEBOOK and SHARE_TYPE_TWITTER buttons. Recorded apps show their own label
 * and icon on a background picked from the icon's colours, while built-in types use fixed colours.
 * Clicks go to the registered OnShareClickedListener, by share type for built-in buttons and by
 * package and class name for recorded apps.
 */
package com.normetia.viewranger.ui.views;

import android.content.ComponentName;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.core.util.Pair;
import androidx.palette.graphics.Palette;

import com.normetia.viewranger.android.R;
import com.normetia.viewranger.android.VRApplication;
import com.normetia.viewranger.ui.share.ShareSheet;
import com.normetia.viewranger.ui.utils.ScreenUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Shows a row of recommended share items
 */
public class ShareBar extends LinearLayout {

	// share types as returned by ShareSheet.getShareType
	private static final int SHARE_TYPE_TWITTER = 1;
	private static final int SHARE_TYPE_FACEBOOK = 5;

	/**
	 * Stays null until setOnShareClickedListener is called; taps on any item are ignored while it
	 * is null.
	 */
	OnShareClickedListener mOnShareClickedListener = null;

	public ShareBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	private void init() {
		setOrientation(HORIZONTAL);
		setBackgroundColor(Color.TRANSPARENT);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		int widthDp = ScreenUtils.pixelToDp(w);

		// The slot count comes from the width in dp, capped at 4, with a floor of 2 from 310dp up:
		// at 360dp, 360 / 170 = 2 slots; at 300dp, 1 slot; at 1000dp, 5 is capped to 4; below
		// 170dp it is 0 and the row stays empty.
		int itemsCount = widthDp / 170;

		if (widthDp >= 310) {
			itemsCount = Math.max(2, itemsCount);
		}

		itemsCount = Math.min(4, itemsCount);

		// The row is rebuilt from scratch on every size change, so the preference counts are read
		// again each time.
		addApps(itemsCount);
		// Children added while a size change is being handled get a fresh layout request after
		// this pass, so they are measured and laid out.
		post(new Runnable() {
			@Override
			public void run() {
				requestLayout();
			}
		});
		super.onSizeChanged(w, h, oldw, oldh);
	}

	private void addApps(int itemsCount) {
		removeAllViews();
		// Only apps shared through at least 3 times qualify, most shared first.
		List<Pair<ComponentName, Integer>> mostPopularApps = getMostPopularApps(3);
		int addedCount = 0;

		Set<Integer> types = new HashSet<>();
		PackageManager packageManager = VRApplication.getAppContext().getPackageManager();
		for (Pair<ComponentName, Integer> app : mostPopularApps) {
			ComponentName app1 = app.first;
			try {
				int shareType = ShareSheet.getShareType(app1.getPackageName());
				// Packages that map to a built-in type are shown as that built-in button rather
				// than as the app's own entry, and the types set keeps each built-in button from
				// being added twice.
				if (shareType == SHARE_TYPE_TWITTER || shareType == SHARE_TYPE_FACEBOOK) {
					if (!types.contains(shareType)) {
						addShareApp(shareType);
					}
					types.add(shareType);
				} else {
					// Throws if the recorded activity can no longer be found, for example after
					// the app was uninstalled; the catch below then skips the entry without
					// counting it.
					ActivityInfo activityInfo = packageManager.getActivityInfo(app1, PackageManager.GET_META_DATA);

					addShareApp(activityInfo.loadLabel(packageManager).toString(),
							activityInfo.loadIcon(packageManager),
							app1.getPackageName(), app1.getClassName());
				}
				addedCount++;
			} catch (Exception e) {
				e.printStackTrace();
			}

			// Stops once the slot count is reached, so lower-ranked apps are dropped.
			if (addedCount >= itemsCount) {
				break;
			}
		}

		// Free slots are padded with the built-in buttons in this order, skipping any already
		// shown: with 2 slots and one recorded app shown, only the SHARE_TYPE_FACEBOOK button is
		// added.
		int[] extraItemTypes = new int[]{SHARE_TYPE_FACEBOOK, SHARE_TYPE_TWITTER};
		for (int extraItemType : extraItemTypes) {
			if (addedCount >= itemsCount) {
				break;
			}
			if (!types.contains(extraItemType)) {
				addShareApp(extraItemType);
				addedCount++;
			}
		}
	}

	public void setOnShareClickedListener(OnShareClickedListener l) {
		mOnShareClickedListener = l;
	}

	private void addShareApp(final int shareType) {
		String title = null;
		int colorBg = Color.TRANSPARENT;
		int iconResId = 0;
		int iconTint = Color.TRANSPARENT;

		// Types other than the two built-in ones leave title null, so nothing is added for them.
		if (shareType == SHARE_TYPE_FACEBOOK) {
			title = getContext().getString(R.string.track_shareBar_facebook);
			colorBg = 0xFF3B5998; // Facebook brand colour
			iconResId = R.drawable.sharebar_facebook;
		} else if (shareType == SHARE_TYPE_TWITTER) {
			title = getContext().getString(R.string.track_shareBar_twitter);
			colorBg = 0xFF55ACEE; // Twitter brand colour
			// Only this icon is tinted, to white; the Facebook drawable keeps its own colours.
			iconTint = Color.WHITE;
			iconResId = R.drawable.ic_twitter_t;
		}

		Drawable icon = null;
		if (iconResId != 0) {
			icon = ContextCompat.getDrawable(getContext(), iconResId);
		}

		if (title != null) {
			View root = addShareItem(title, icon, colorBg, iconTint);
			root.findViewById(R.id.clickable).setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					if (mOnShareClickedListener != null) {
						mOnShareClickedListener.onShareClicked(shareType);
					}
				}
			});
		}
	}

	private void addShareApp(String title, Drawable icon, final String packageName, final String className) {
		// A transparent background makes addShareItem derive the colour from the app icon.
		View root = addShareItem(title, icon, Color.TRANSPARENT, 0);

		root.findViewById(R.id.clickable).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mOnShareClickedListener != null) {
					mOnShareClickedListener.onShareClicked(packageName, className);
				}
			}
		});
	}

	private View addShareItem(String title, Drawable icon,
			int colorBg, int iconTint) {

		// Inflated without attaching so its views can be set up first; it is added to the row at
		// the end.
		View root = LayoutInflater.from(getContext()).inflate(R.layout.view_sharebar_item, this, false);
		TextView titleView = (TextView) root.findViewById(R.id.text);
		ImageView imageView = (ImageView) root.findViewById(R.id.image);

		// A fixed background colour gets light text for contrast.
		if (colorBg != Color.TRANSPARENT) {
			root.findViewById(R.id.background).setBackgroundColor(colorBg);
			titleView.setTextColor(0xFFEEEEEE);
		}

		if (icon != null) {
			imageView.setVisibility(View.VISIBLE);
			imageView.setImageDrawable(icon);
			if (iconTint != Color.TRANSPARENT) {
				imageView.setColorFilter(iconTint);
			}
			// derive the background colour from the app icon
			if (colorBg == Color.TRANSPARENT && icon instanceof BitmapDrawable) {
				// Palette runs synchronously on the calling thread. It prefers the vibrant swatch,
				// then the dark muted one, and with neither it falls back to a translucent dark
				// background and light text. Icons that are not BitmapDrawable keep the layout's
				// own background.
				Palette generate = Palette.from(((BitmapDrawable) icon).getBitmap()).generate();
				Palette.Swatch vibrant = generate.getVibrantSwatch();
				if (vibrant == null) {
					vibrant = generate.getDarkMutedSwatch();
				}
				if (vibrant != null) {
					root.findViewById(R.id.background).setBackgroundColor(vibrant.getRgb());
					titleView.setTextColor(vibrant.getBodyTextColor());
				} else {
					root.findViewById(R.id.background).setBackgroundColor(0x55000000);
					titleView.setTextColor(0xFFEEEEEE);
				}
			}
		} else {
			imageView.setVisibility(View.GONE);
		}

		titleView.setText(title);

		addView(root);

		return root;
	}

	/**
	 * Adds one to the count stored under "sc6_" + packageName + "||" + link. getMostPopularApps
	 * splits that key back on "||" and passes the second part to getActivityInfo as the activity
	 * class name, so link must hold that class name for the entry to resolve.
	 */
	public static void incShareCount(String packageName, String link) {
		SharedPreferences sp = VRApplication.getAppContext().getSharedPreferences("share", Context.MODE_PRIVATE);
		String key = "sc6_" + packageName + "||" + link;
		int count = sp.getInt(key, 0);
		count++;
		sp.edit().putInt(key, count).apply();
	}

	private List<Pair<ComponentName, Integer>> getMostPopularApps(int requiredSharesCount) {
		ArrayList<Pair<ComponentName, Integer>> result = new ArrayList<>();
		SharedPreferences sp = VRApplication.getAppContext().getSharedPreferences("share", Context.MODE_PRIVATE);
		Map<String, ?> all = sp.getAll();
		for (String s : all.keySet()) {
			if (s.startsWith("sc6_")) {
				int count = sp.getInt(s, 0);
				if (count >= requiredSharesCount) {
					// Drops the 4-character "sc6_" prefix; a key "sc6_a.b||a.b.Send" gives package
					// "a.b" and class "a.b.Send".
					String name = s.substring(4);
					String[] split = name.split("\\|\\|");
					ComponentName componentName = new ComponentName(split[0], split[1]);
					result.add(new Pair<>(componentName, count));
				}
			}
		}

		// most shared first
		Collections.sort(result, new Comparator<Pair<ComponentName, Integer>>() {
			@Override
			public int compare(Pair<ComponentName, Integer> lhs, Pair<ComponentName, Integer> rhs) {
				// Higher counts sort first; equal counts compare as 0, so the stable sort keeps
				// them in the order getAll's keys were iterated.
				return lhs.second.equals(rhs.second) ? 0 : lhs.second > rhs.second ? -1 : 1;
			}
		});

		return result;
	}

	/**
	 * Built-in buttons report through the int overload, recorded apps through the package and
	 * class overload.
	 */
	public interface OnShareClickedListener {
		void onShareClicked(int shareType);

		void onShareClicked(String packageName, String className);
	}
}
