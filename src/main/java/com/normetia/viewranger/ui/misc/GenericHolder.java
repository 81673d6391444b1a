/*
 * Wraps a RecyclerView row view with an optional integer type tag, which stays 0 when the
 * one-argument constructor is used.
 */
package com.normetia.viewranger.ui.misc;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

public class GenericHolder extends RecyclerView.ViewHolder {
    public int mType;
    public GenericHolder(View itemView) {
        super(itemView);
    }

    public GenericHolder(View v, int type) {
        super(v);
        mType = type;
    }
}
