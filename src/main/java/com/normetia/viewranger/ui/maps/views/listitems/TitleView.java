/*
 * Renders a section title row for map lists, with an optional download button. The button view is
 * only looked up when the constructor flag is set, and update then shows the model's download
 * label or hides the button when there is none. A tap opens the main screen on the online map tab
 * with the map-tiles wizard requested.
 */
package com.normetia.viewranger.ui.maps.views.listitems;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.normetia.viewranger.models.TitleModel;
import com.normetia.viewranger.ui.main.MainActivity;
import com.normetia.viewranger.ui.main.map.MainMap;
import com.normetia.viewranger.ui.main.tabs.map.MapTabFragment;
import com.normetia.viewranger.android.R;

public class TitleView extends AbstractModelView<TitleModel>
{
    private TextView mText;
    /**
     * Stays null when the row is built without a download button, and update skips every button
     * step in that case.
     */
    private TextView mDownloadButton;

    public TitleView(Context context, ViewGroup parent, int layoutId, boolean downloadButton)
    {
        super(context, parent, LayoutInflater.from(context).inflate(layoutId, parent, false));
        mText = (TextView)itemView.findViewById(R.id.text);

        if(downloadButton)
        {
            mDownloadButton = (TextView) itemView.findViewById(com.normetia.viewranger.android.R.id.downloadBtn);
        }
    }

    @Override
    protected void update(TitleModel model, Object payload)
    {
        mText.setText(model.getTitle());

        if (mDownloadButton != null)
        {
            // A null label hides the button instead of leaving it empty.
            if(model.getDownloadButton() != null)
            {
                mDownloadButton.setVisibility(View.VISIBLE);
                mDownloadButton.setText(model.getDownloadButton());
            }
            else
            {
                mDownloadButton.setVisibility(View.GONE);
            }

            // Three builder helpers write into the same intent, which is started only after all of
            // them have run.
            mDownloadButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent i = MainActivity.createIntent(getContext());
                    MainActivity.IntentBuilder.switchTab(i, MainActivity.Tab.Map);
                    MainMap.IntentBuilder.switchToOnline(i, -1);
                    MapTabFragment.IntentBuilder.showMapTilesWizard(i);
                    getContext().startActivity(i);
                }
            });
        }

    }
}
