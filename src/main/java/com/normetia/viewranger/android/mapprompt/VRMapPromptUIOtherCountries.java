/*
 * Shows a scrolling list of countries over a tiled background, with at most one row marked as the
 * current country. Tapping a row requests that country's map options from the web service. On
 * success the parent VRMapPromptViewMgr shows the country screen; on failure an error message
 * appears. Rows are OneCountryControl views, which the adapter reuses and reloads for each
 * position.
 */
package com.normetia.viewranger.android.mapprompt;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.normetia.viewranger.android.R;
import com.normetia.viewranger.android.VRBitmapCache;
import com.normetia.viewranger.android.VRBitmapGlobalCache;
import com.normetia.viewranger.android.controls.Draw;
import com.normetia.viewranger.android.controls.VRFrameLayout;
import com.normetia.viewranger.android.controls.VRImageView;
import com.normetia.viewranger.net.VRHttpInterface;
import com.normetia.viewranger.net.VRWebServiceResponse;
import com.normetia.viewranger.utils.MiscUtils;

import java.util.List;
import java.util.concurrent.Future;

public class VRMapPromptUIOtherCountries extends FrameLayout {
    private List<VRMapPromptCountryList.Country> mCountries;
    private VRMapPromptViewMgr mParent;
    private ListView mItemsPnl;
    /**
     * Country code whose row is drawn highlighted. -1 by default; the constructor replaces it with
     * Integer.MAX_VALUE when more than one country carries the requested code.
     */
    private int mCountryToHighlight = -1;

    public VRMapPromptUIOtherCountries(Context ctx, VRMapPromptViewMgr parent, List<VRMapPromptCountryList.Country> list, int countryToHighlight) {
        super(ctx);

        this.mParent = parent;
        this.mCountries = list;

        // don't highlight if highlighted not only one
        int willBeHighlighted = 0;
        // Counts rows with the requested code and stops at the second match. For codes 44, 44, 33
        // with 44 requested, the second 44 raises the count to 2, so the highlight becomes
        // Integer.MAX_VALUE. With zero or one match the requested code is kept.
        for (VRMapPromptCountryList.Country country : list) {
            if (country.getCountryCode() == countryToHighlight) {
                willBeHighlighted++;
            }
            if (willBeHighlighted > 1) {
                countryToHighlight = Integer.MAX_VALUE;
                break;
            }
        }
        this.mCountryToHighlight = countryToHighlight;


        VRFrameLayout pnlBack = new VRFrameLayout(ctx);
        addView(pnlBack, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        pnlBack.bg().colorsNormal().set(0xFFeeeeee);
        // Without a tileable bitmap the panel keeps its plain 0xFFeeeeee fill.
        Bitmap bgBitmap = VRBitmapGlobalCache.getWhiteTileable(ctx);
        if (bgBitmap != null) {
            pnlBack.bg().backgroundTiledImage = new BitmapDrawable(getResources(), bgBitmap);
        }

        mItemsPnl = new ListView(ctx);
        // A transparent cache hint and background let the tiled panel behind show through the list
        // while it scrolls.
        mItemsPnl.setCacheColorHint(Color.argb(0x00, 0x00, 0x00, 0x00));
        mItemsPnl.setFadingEdgeLength(0);
        mItemsPnl.setBackgroundColor(Color.argb(0x00, 0x00, 0x00, 0x00));
        mItemsPnl.setDivider(new ColorDrawable(0xFFcccccc));
        mItemsPnl.setDividerHeight(1);
        pnlBack.addView(mItemsPnl, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);

        ContentAdapter mListAdapter = new ContentAdapter();
        mItemsPnl.setAdapter(mListAdapter);
        mItemsPnl.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                // Only OneCountryControl rows respond; getView returns null for a position it
                // cannot read.
                if (view instanceof OneCountryControl) {
                    int countryId = ((OneCountryControl) view).mCountry.getCountryCode();
                    countryClicked(countryId);
                }
            }
        });
    }

    /**
     * Negative ids are ignored. The request includes the screen specs. A response that is present
     * and OK is handed to the parent's showCountry with true; otherwise the server's error text is
     * shown, or a generic shop-data message when that text is empty.
     */
    private void countryClicked(int countryId) {
        if (countryId >= 0) {
            Future<VRWebServiceResponse> future = VRHttpInterface.getInstance().mapPromptCountryOptions(countryId, MiscUtils.getScreenSpecs());
            VRHttpInterface.AsyncRequest asyncRequest = new VRHttpInterface.AsyncRequest(future, new VRHttpInterface.WebCallResultHandler() {
                @Override
                public void onResultFromBackThread(final VRWebServiceResponse result) {
                    VRMapPromptUIOtherCountries.this.post(new Runnable() {
                        @Override
                        public void run() {
                            mParent.getActivity().hideProgressDialog();

                            VRWebServiceResponse.MapPromptCountryOptions resp = result.getCountryMapOptionsResponse();
                            if (resp != null && resp.isOk()) {
                                mParent.showCountry(resp, true);

                            } else {
                                String errorMsg = result.getErrorText();
                                if (errorMsg != null && errorMsg.length() > 0) {
                                    mParent.getActivity().showMessage(errorMsg, true);
                                } else {
                                    mParent.getActivity().showMessage(getContext().getString(R.string.ShopDataGetProblem), true);
                                }
                            }
                        }
                    });
                }
            });
            mParent.getActivity().showProgressDialog(getResources().getString(com.normetia.viewranger.android.R.string.Wait));
            asyncRequest.start();
        }
    }


    private class ContentAdapter extends BaseAdapter {

        public ContentAdapter() {
            super();
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {

            VRMapPromptCountryList.Country one = null;
            try {
                one = mCountries.get(i);
            } catch (Exception ignored) {
            }

            OneCountryControl result;
            if (one == null) {
                result = null;
            } else {
                boolean highlight = one.getCountryCode() == mCountryToHighlight;

                if (view != null && view instanceof OneCountryControl) {
                    result = (OneCountryControl) view;
                    result.load(one, highlight, mParent.getBitmapCache());
                } else {
                    result = new OneCountryControl(getContext(), mParent.getBitmapCache());
                    result.load(one, highlight, mParent.getBitmapCache());
                }
            }
            return result;
        }

        @Override
        public long getItemId(int i) {
            // Row ids are simply positions, so they are not stable if the list changes.
            return i;
        }

        @Override
        public Object getItem(int i) {
            return mCountries.get(i);
        }

        @Override
        public int getCount() {
            return mCountries.size();
        }
    }

    /**
     * One list row holding the country name and a small 10dp image on the right. The image shows a
     * check mark for the highlighted country and an arrow for the others.
     */
    public static class OneCountryControl extends FrameLayout {

        LinearLayout mPnlBack;
        TextView mLbl;
        VRMapPromptCountryList.Country mCountry = null;
        VRImageView mImg;

        OneCountryControl(Context ctx, final VRBitmapCache bitmapCache) {
            super(ctx);

            setBackgroundDrawable(MiscUtils.getStateListDrawable(0xFFE5E5E5));

            mPnlBack = new LinearLayout(ctx);
            addView(mPnlBack, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);

            final int txtDef = Draw.getDefaultTextSize(ctx);
            final int tbPadding = Draw.dp(20);
            mPnlBack.setPadding(txtDef, tbPadding, txtDef, tbPadding);


            mLbl = new TextView(getContext());
            mLbl.setSingleLine();
            mLbl.setTextColor(0xFF656565);
            mLbl.setTextSize((UIControls.standardTextSize(ctx) * 0.9f));
            mLbl.setGravity(Gravity.LEFT);
            mLbl.setEllipsize(TextUtils.TruncateAt.END);
            mLbl.setPadding(Draw.dp(23), Draw.dp(14), Draw.dp(25), Draw.dp(14));
            mPnlBack.addView(mLbl, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);

            LinearLayout.LayoutParams tvLp = (LinearLayout.LayoutParams) mLbl.getLayoutParams();
            // Zero width with weight 1 gives the label all space left after the image panel, and
            // long names are cut off with an ellipsis at the end.
            tvLp.width = 0;
            tvLp.weight = 1;

            FrameLayout pnlImg = new FrameLayout(ctx);
            pnlImg.setPadding((int) (txtDef * 1.5), 0, txtDef, 0);
            mPnlBack.addView(pnlImg, LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);

            mImg = new VRImageView(getContext());
            // A transparent placeholder is shown until the bitmap cache delivers the real image in
            // load.
            mImg.setImage(VRBitmapGlobalCache.getTransparent(ctx));
            mImg.setOverlayColorStandard(0xFF888888);
            int whInt = Draw.dp(10);
            pnlImg.addView(mImg, whInt, whInt);
            FrameLayout.LayoutParams imgLp = (FrameLayout.LayoutParams) mImg.getLayoutParams();
            imgLp.gravity = Gravity.CENTER;


        }

        /**
         * Resets every visual that depends on the country, so a recycled row shows no trace of its
         * previous country. A null country leaves the row unchanged.
         */
        void load(VRMapPromptCountryList.Country country, boolean highlight, VRBitmapCache bitmapCache) {
            if (country != null) {
                mCountry = country;
                mLbl.setText(country.getName());

                int imgResource;
                if (highlight) {
                    mPnlBack.setBackgroundColor(0x33CCCCCC);
                    imgResource = R.drawable.chck_on;
                } else {
                    mPnlBack.setBackgroundColor(Color.argb(0x00, 0x00, 0x00, 0x00));
                    imgResource = R.drawable.map_arrow_m;
                }
                // Each load issues a new cache request, and the image is set from inside the
                // callback when the bitmap arrives.
                bitmapCache.getBitmap(getContext(), imgResource, new VRBitmapCache.BitmapPromise() {
                    @Override
                    public void gotBitmapInBackground(Bitmap bitmap) {
                        mImg.setImage(bitmap);
                    }
                });
            }
        }
    }


}
