package com.normetia.viewranger.android.overlay;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;

import com.normetia.viewranger.android.R;
import com.normetia.viewranger.overlay.VRRouteCategory;

import java.util.List;

/**
 * Lets the user choose the activity type (route category) of a route or track from the
 * categories VRRouteCategoriesMgr loads, with the current one checked.
 */
public class VRRouteCategoryPicker
{
	public interface VRRouteCategoryPickerListener
	{
		/** Asked to show (true) or hide (false) a wait message while the categories load. */
		void routeCategoryPickerShowWaitMessage(boolean show);

		/** The chosen category, or null when the dialog was cancelled. */
		void routeCategoryPickerResult(VRRouteCategory category);

		/** No categories could be loaded. */
		void routeCategoryPickerDialogFailed();
	}

	private final Context mContext;
	private final Handler mHandler = new Handler(Looper.getMainLooper());

	public VRRouteCategoryPicker(Context context)
	{
		mContext = context;
	}

	/**
	 * @param selectedCategoryId the category checked in the list
	 * @param showWaitMessage    whether the listener is asked to show a wait message while loading
	 */
	public void show(final int selectedCategoryId, final boolean showWaitMessage, final VRRouteCategoryPickerListener listener)
	{
		if (showWaitMessage)
			listener.routeCategoryPickerShowWaitMessage(true);
		VRRouteCategoriesMgr.getInstance().getCategories(new VRRouteCategoriesMgr.VRRouteCategoriesReceiver()
		{
			@Override
			public void gotCategoriesInTheBackground(final List<VRRouteCategory> list)
			{
				mHandler.post(new Runnable()
				{
					@Override
					public void run()
					{
						if (showWaitMessage)
							listener.routeCategoryPickerShowWaitMessage(false);
						if (list == null || list.isEmpty()
								|| (mContext instanceof Activity && ((Activity) mContext).isFinishing()))
						{
							listener.routeCategoryPickerDialogFailed();
							return;
						}
						showDialog(list, selectedCategoryId, listener);
					}
				});
			}
		});
	}

	private void showDialog(final List<VRRouteCategory> list, int selectedCategoryId, final VRRouteCategoryPickerListener listener)
	{
		String[] names = new String[list.size()];
		int checked = -1;
		for (int i = 0; i < list.size(); i++)
		{
			names[i] = list.get(i).getName();
			if (list.get(i).getId() == selectedCategoryId)
				checked = i;
		}
		new AlertDialog.Builder(mContext)
				.setTitle(R.string.q_category_hdr)
				.setSingleChoiceItems(names, checked, new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						dialog.dismiss();
						listener.routeCategoryPickerResult(list.get(which));
					}
				})
				.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						listener.routeCategoryPickerResult(null);
					}
				})
				.show();
	}
}
