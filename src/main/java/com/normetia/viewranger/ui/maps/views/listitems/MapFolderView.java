/*
 * Renders a folder row with its title and item count. A tap opens MapsFolderActivity with the
 * folder's id and device-only flag. update stores the folder for the click listener and picks the
 * count text.
 */
package com.normetia.viewranger.ui.maps.views.listitems;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.normetia.viewranger.android.R;
import com.normetia.viewranger.ui.maps.MapsFolderActivity;
import com.normetia.viewranger.ui.maps.data.PremiumMapsCollection.FolderModel;

public class MapFolderView extends AbstractModelView<FolderModel>
{
	FolderModel mCategory = null;

	TextView mText;
	TextView mText2;

	public MapFolderView(Context context, ViewGroup parent)
	{
		super(context, parent, LayoutInflater.from(context).inflate(R.layout.listitem_maps_folder, parent, false));
		mText = (TextView)itemView.findViewById(R.id.text);
		mText2 = (TextView)itemView.findViewById(R.id.text2);
		itemView.setClickable(true);
		itemView.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				// Nothing has been bound yet, so there is no folder to open.
				if (mCategory==null)
					return;

				Intent intent = MapsFolderActivity.createIntent(view.getContext(), mCategory.getId(), mCategory.getDeviceOnly());
				view.getContext().startActivity(intent);
			}
		});
	}
	
	@Override
	protected void update(FolderModel category, Object source) {
		mCategory = category;
		mText.setText(category.getTitle());
		// Counts 0 and 1 use their own strings. Any other count replaces "%lu" in the plural
		// string with the number, so 5 gives "5" in place of the placeholder.
		if(category.getCount() == 0)
			mText2.setText(R.string.my_maps_n_items_in_folder_zero);
		else if(category.getCount() == 1)
			mText2.setText(R.string.my_maps_n_items_in_folder_one);
		else
			mText2.setText(itemView.getContext().getString(R.string.my_maps_n_items_in_folder_other).replace("%lu",""+category.getCount()));
		// The shadow view acts as the divider, shown or removed according to getDivider.
		if (!getDivider() ) {
			itemView.findViewById(R.id.shadow_view).setVisibility(View.GONE);
		} else {
			itemView.findViewById(R.id.shadow_view).setVisibility(View.VISIBLE);
		}

	}
}
