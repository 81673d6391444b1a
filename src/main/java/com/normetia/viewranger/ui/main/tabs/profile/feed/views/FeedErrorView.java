/*
 * Builds a full-width feed row from a given layout that shows either a retry button or a status
 * image, depending on whether the failure was a server error. The retry button forwards clicks to
 * a FeedRetryInterface passed in through bindData.
 */
package com.normetia.viewranger.ui.main.tabs.profile.feed.views;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.recyclerview.widget.StaggeredGridLayoutManager;

import com.normetia.viewranger.android.R;

public class FeedErrorView extends LinearLayout
{
    private ImageView statusImage;
    private Button retryButton;

    public FeedErrorView(Context context, int layout, boolean isServerError)
    {
        super(context);

        LayoutInflater inflater = LayoutInflater.from(context);
        inflater.inflate(layout, this, true);
        // Staggered-grid layout params make the row fill the width of the feed's RecyclerView
        // grid.
        setLayoutParams(new StaggeredGridLayoutManager.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        statusImage = (ImageView) findViewById(R.id.status_image);
        retryButton = (Button) findViewById(R.id.retry);

        // Only one of the two views is visible: non-server errors offer a retry, while server
        // errors show only the image.
        if (!isServerError)
        {
            statusImage.setVisibility(View.GONE);
            retryButton.setVisibility(View.VISIBLE);
        }
        else
        {
            retryButton.setVisibility(View.GONE);
            statusImage.setVisibility(View.VISIBLE);
        }

    }

    /**
     * Replaces any earlier click listener, so a recycled view calls back only the latest callback.
     */
    public void bindData(final FeedRetryInterface ui)
    {
        retryButton.setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                ui.retry();
            }
        });
    }

    public interface FeedRetryInterface
    {
        void retry();
    }
}
