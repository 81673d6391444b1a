/*
 * Passes each vertical scroll step of a RecyclerView to one optional listener, dropping the
 * horizontal step.
 */
package com.normetia.viewranger.ui.views;

import android.content.Context;
import android.util.AttributeSet;

import androidx.recyclerview.widget.RecyclerView;

@Deprecated
public class ObservableRecyclerView extends RecyclerView {

    /**
     * While null, scroll steps are discarded.
     */
    private OnScrollListener mOnScrollListener;

    public interface OnScrollListener {
        void onScrollChanged(int deltaY);
    }

    public void setOnScrollListener(OnScrollListener onScrollListener) {
        // Replaces any earlier listener; only one is held.
        mOnScrollListener = onScrollListener;
    }

    public ObservableRecyclerView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        super.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                if (mOnScrollListener != null) {
                    // dy is the step since the last callback, not the total scroll offset.
                    mOnScrollListener.onScrollChanged(dy);
                }
            }
        });
    }
}
