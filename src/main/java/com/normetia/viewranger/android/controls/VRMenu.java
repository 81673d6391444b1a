package com.normetia.viewranger.android.controls;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.PopupMenu;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * A list of actions, each a text with optional images and a Runnable, shown as a list dialog
 * (show, showAsScreen) or as a drop-down at a view (show with an anchor). Choosing an item closes
 * the menu and runs it. The same items also make the buttons of title bars.
 */
public class VRMenu
{
	public static class MenuItem
	{
		private final String mText;
		private final int mImageLeftResource;
		private int mImageRightResource = 0;
		private final Runnable mOnClick;
		private View mView = null;

		public MenuItem(String text, int imageLeftResource, Runnable onClick)
		{
			mText = text;
			mImageLeftResource = imageLeftResource;
			mOnClick = onClick;
		}

		public String getText()
		{
			return mText;
		}

		public int getImageLeftResource()
		{
			return mImageLeftResource;
		}

		/**
		 * An image at the end of the item, such as a check mark on the current choice.
		 */
		public void setImageRightResource(int resource)
		{
			mImageRightResource = resource;
		}

		public int getImageRightResource()
		{
			return mImageRightResource;
		}

		public Runnable getOnClick()
		{
			return mOnClick;
		}

		/**
		 * An item without an action is shown disabled.
		 */
		public boolean isDisabled()
		{
			return mOnClick == null;
		}

		public void run()
		{
			if (mOnClick != null)
				mOnClick.run();
		}

		/**
		 * The view that shows the item, once a title bar has made one.
		 */
		public void setView(View view)
		{
			mView = view;
		}

		public View getView()
		{
			return mView;
		}

		@Override
		public String toString()
		{
			return mText;
		}
	}

	/** Marks a separator between groups of title bar buttons. */
	public static final MenuItem SPLITTER = new MenuItem(null, 0, null);

	private final List<MenuItem> mItems = new ArrayList<MenuItem>();
	private String mTitle = null;
	private boolean mModal = false;

	public void setTitle(String title)
	{
		mTitle = title;
	}

	/**
	 * A modal menu can't be closed without choosing an item.
	 */
	public void setModal(boolean modal)
	{
		mModal = modal;
	}

	public MenuItem add(String text, Runnable onClick)
	{
		return add(text, 0, onClick);
	}

	public MenuItem add(String text, int imageLeftResource, Runnable onClick)
	{
		MenuItem item = new MenuItem(text, imageLeftResource, onClick);
		mItems.add(item);
		return item;
	}

	public void add(List<? extends MenuItem> items)
	{
		if (items != null)
			mItems.addAll(items);
	}

	/**
	 * Adds the item only when there is an action for it.
	 */
	public MenuItem addIfNotNull(String text, Runnable onClick)
	{
		return onClick == null ? null : add(text, onClick);
	}

	public boolean isEmpty()
	{
		return mItems.isEmpty();
	}

	/**
	 * Shows the menu as a list dialog.
	 */
	public void show(Context context)
	{
		final List<MenuItem> items = new ArrayList<MenuItem>(mItems);
		ArrayAdapter<MenuItem> adapter = new ArrayAdapter<MenuItem>(context, android.R.layout.simple_list_item_1, items)
		{
			@Override
			public boolean isEnabled(int position)
			{
				return !getItem(position).isDisabled();
			}

			@Override
			public View getView(int position, View convertView, ViewGroup parent)
			{
				TextView view = (TextView) super.getView(position, convertView, parent);
				MenuItem item = getItem(position);
				view.setCompoundDrawablesWithIntrinsicBounds(item.getImageLeftResource(), 0, item.getImageRightResource(), 0);
				view.setEnabled(!item.isDisabled());
				return view;
			}
		};
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		if (mTitle != null)
			builder.setTitle(mTitle);
		builder.setCancelable(!mModal);
		builder.setAdapter(adapter, new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				dialog.dismiss();
				items.get(which).run();
			}
		});
		builder.show();
	}

	/**
	 * Shows the menu as a list over the whole screen (the option lists of the settings).
	 */
	public void showAsScreen(Context context)
	{
		show(context);
	}

	/**
	 * Shows the menu as a drop-down at the anchor view.
	 */
	public void show(Context context, View anchor)
	{
		if (anchor == null)
		{
			show(context);
			return;
		}
		PopupMenu popup = new PopupMenu(context, anchor);
		for (int i = 0; i < mItems.size(); i++)
		{
			MenuItem item = mItems.get(i);
			popup.getMenu().add(0, i, i, item.getText()).setEnabled(!item.isDisabled());
		}
		popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener()
		{
			@Override
			public boolean onMenuItemClick(android.view.MenuItem menuItem)
			{
				mItems.get(menuItem.getItemId()).run();
				return true;
			}
		});
		popup.show();
	}
}
