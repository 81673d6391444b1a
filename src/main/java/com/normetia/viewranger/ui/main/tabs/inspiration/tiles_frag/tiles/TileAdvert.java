/*
 * Holds a promotion tile: an image loaded from a URL, an optional title, and a tap that resolves
 * the promotion's link into an Intent and starts it. bindData resets every part of the tile on
 * each call, because holders are reused for different promotions.
 */
package com.normetia.viewranger.ui.main.tabs.inspiration.tiles_frag.tiles;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.normetia.viewranger.analytics.Analytics;
import com.normetia.viewranger.android.R;
import com.normetia.viewranger.network.api.models.Group;
import com.normetia.viewranger.ui.utils.IntentHelper;
import com.normetia.viewranger.ui.utils.ScreenUtils;
import com.normetia.viewranger.ui.views.UrlImageView;

import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;

public class TileAdvert extends BaseTile
{
    private TextView mText;
    private UrlImageView mImage;

    public static TileAdvert newInstance(ViewGroup parent)
    {
        View itemView = ((Activity) parent.getContext())
                .getLayoutInflater()
                .inflate(R.layout.inspiration_tiles_advert_item, parent, false);

        return new TileAdvert(itemView);
    }

    public TileAdvert(View itemView)
    {
        super(itemView);

        mImage = (UrlImageView) itemView.findViewById(R.id.imageView);
        // The image width is fixed to the smallest screen dimension, the same size passed when
        // loading its URL.
        mImage.getLayoutParams().width = ScreenUtils.getSmallestSize();
        mText = (TextView) itemView.findViewById(R.id.text);
    }

    /**
     * The text wrapper starts hidden and is shown only when there is a non-empty title, so a
     * recycled tile never keeps an old title block.
     */
    public void bindData(final Group.GroupPromotion promotion)
    {
        itemView.findViewById(R.id.text_wrapper).setVisibility(View.GONE);
        if (promotion.image != null && promotion.image.length() > 0)
        {
            // The placeholder is set before the URL load starts, so a recycled tile doesn't keep
            // the previous promotion's image while the new one loads.
            mImage.setImageResource(R.drawable.route_placeholder);
            mImage.setImageUrl(promotion.image, ScreenUtils.getSmallestSize(), 0);
        }
        else
        {
            mImage.setImageResource(R.drawable.route_placeholder);
        }

        if (promotion.title != null && promotion.title.length() > 0)
        {
            mText.setVisibility(View.VISIBLE);
            itemView.findViewById(R.id.text_wrapper).setVisibility(View.VISIBLE);
            mText.setText(promotion.title);
        }
        else
        {
            mText.setVisibility(View.GONE);
        }

        // With a null or empty link, the click listener is removed so a recycled tile keeps no old
        // link, and binding stops here.
        if (promotion.href == null || promotion.href.length() == 0)
        {
            // Finds the image view itself, since findViewById on a view matches the view's own id
            // first.
            mImage.findViewById(R.id.imageView).setOnClickListener(null);
            return;
        }

        mImage.findViewById(R.id.imageView).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                Context context = getContext();
                String promotionId = promotion.id;
                // The press is logged only when the promotion has an id; the link is opened either
                // way.
                if (promotionId != null)
                {
                    Analytics.logEvent(Analytics.Category.Discover, Analytics.Action.Press, "Row " + TileAdvert.this.getAdapterPosition(), promotionId, "Promotion");
                }

                // The deep-link Intent is resolved asynchronously and delivered on the main
                // thread. A null result means there is nothing to open, so no activity starts.
                IntentHelper.getDeepLinkIntent(context, promotion.href, true, Analytics.SourceAction.TileAdvert, false)
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(new Action1<Intent>()
                        {
                            @Override
                            public void call(Intent intent)
                            {
                                if (intent != null)
                                {
                                    getContext().startActivity(intent);
                                }
                            }
                        });
            }
        });
    }
}
