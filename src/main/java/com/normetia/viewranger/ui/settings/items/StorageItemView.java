/*
 * Linear layout that inflates the storage preference layout into itself, so that layout's views
 * become its children.
 */
package com.normetia.viewranger.ui.settings.items;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.LinearLayout;

import com.normetia.viewranger.android.R;

public class StorageItemView extends LinearLayout {

    public StorageItemView(Context context) {
        super(context);

        LayoutInflater inflater = (LayoutInflater) context.getSystemService
                (Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.view_preference_storage, this, true);

    }
}
