/*
 * Shows a promotional panel built from a PromoPanelApiModel and reports the result of its button
 * to a listener. init(action) asks PromoPanelUtils.shouldShow for a model, switches to the main
 * thread and, if one arrives, falls through to init(action, model), which inflates the layout and
 * binds it. showModel logs a show event, hides each part whose data is missing, and wires the
 * button to PromoPanelUtils.doButtonAction. The image and second description views are kept in
 * fields so that onConfigurationChanged can re-apply the orientation rules. showModel relies on
 * the layout already being inflated into this view, and the listener is expected to be set before
 * the button can be tapped.
 */
package com.normetia.viewranger.ui.promo_panel;

import android.content.Context;
import android.content.res.Configuration;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.normetia.htmltextview.HtmlTextView;
import com.normetia.viewranger.analytics.Analytics;
import com.normetia.viewranger.android.R;
import com.normetia.viewranger.network.api.models.PromoPanelApiModel;
import com.normetia.viewranger.settings.AppSettings;
import com.normetia.viewranger.ui.utils.ScreenUtils;
import com.normetia.viewranger.ui.views.UrlImageView;

import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;

/**
 * Starts empty; the panel's children exist only after one of the init methods has inflated
 * promo_panel into it.
 */
public class PromoPanelView extends FrameLayout {

    /**
     * Assigned in showModel and read again in onConfigurationChanged, which is why it is a field
     * rather than a local.
     */
    private UrlImageView image;
    private HtmlTextView body2;
    private ProgressBar progress;

    /**
     * Receives the button's action when it succeeds, or null when it fails; it is called without a
     * null check.
     */
    private OnCompleteListener mListener;

    public PromoPanelView(Context context) {
        super(context);
    }

    public PromoPanelView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnCompleteListener(OnCompleteListener mListener) {
        this.mListener = mListener;
    }

    /**
     * Inflates with attachToRoot true, so the layout's views become children of this frame before
     * showModel looks them up by id.
     */
    public void init(final String action, final PromoPanelApiModel model){
        LayoutInflater inflater = LayoutInflater.from(getContext());
        inflater.inflate(R.layout.promo_panel, this, true);
        showModel(action, model);
    }

    public void init(final String action){
        // If shouldShow errors, the error is dropped and the panel stays empty.
        PromoPanelUtils.shouldShow(getContext(), action)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<PromoPanelApiModel>() {
                    @Override
                    public void call(PromoPanelApiModel promoPanelApiModel) {
                        // A null model means nothing should be shown, so the layout is never
                        // inflated.
                        if(promoPanelApiModel == null)
                            return;
                        init(action, promoPanelApiModel);
                    }
                }, new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {

                    }
                });
    }

    public void showModel(String action, final PromoPanelApiModel model){

        // String concatenation turns a missing button action into the text "null", so the label
        // reads "PromoPanel - null" in that case.
        Analytics.logEventWithDimensions(Analytics.Category.PromoPanel, Analytics.Action.Show, "PromoPanel - " + (model.buttonAction != null ? model.buttonAction.type : null), null, new Analytics.Dimensions() {
            @Override
            public void assign() {
                // String.valueOf keeps the dimension a string whatever type countryId has.
                countryId = String.valueOf(model.countryId);
                general = action;
                subscriptionId = model.productId;
                appRunCount = String.valueOf(AppSettings.getInstance().getTimesAppRun());
            }
        });

        TextView title = (TextView) findViewById(R.id.title);
        HtmlTextView body = (HtmlTextView) findViewById(R.id.description1);
        body2 = (HtmlTextView) findViewById(R.id.description2);
        progress = (ProgressBar) findViewById(R.id.progress);
        final Button button = (Button) findViewById(R.id.button);
        image = (UrlImageView) findViewById(R.id.image);

        // Each optional text field is shown only when it is non-null and non-empty, so an empty
        // string hides the view just as null does.
        if(model.title == null || model.title.isEmpty()){
            title.setVisibility(GONE);
        }else {
            title.setVisibility(VISIBLE);
            title.setText(model.title);
        }

        if(model.description1 == null || model.description1.isEmpty()){
            body.setVisibility(GONE);
        }else {
            body.setVisibility(VISIBLE);
            body.setHtmlFromString(model.description1, false);
        }

        if(model.description2 == null || model.description2.isEmpty()){
            body2.setVisibility(GONE);
        }else {
            body2.setVisibility(VISIBLE);
            body2.setHtmlFromString(model.description2, false);
        }

        // The button needs both label text and an action to run; with either one missing it is
        // hidden.
        if(model.buttonText == null || model.buttonAction == null || model.buttonText.isEmpty()){
            button.setVisibility(GONE);
        }else {
            button.setVisibility(VISIBLE);
            button.setText(model.buttonText);
            button.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Swapping the button for the progress bar stops repeated taps while the
                    // action runs.
                    button.setVisibility(GONE);
                    progress.setVisibility(VISIBLE);
                    PromoPanelUtils
                            .doButtonAction(getContext(), model, action)
                            .observeOn(AndroidSchedulers.mainThread())
                            .subscribe(new Subscriber<Boolean>() {
                                // Nothing happens on completion, so a stream that completes
                                // without emitting never notifies the listener.
                                @Override
                                public void onCompleted() {

                                }

                                @Override
                                public void onError(Throwable e) {
                                    // A failed action reports null, which lets the listener tell
                                    // failure apart from success.
                                    mListener.onComplete(null);
                                }

                                @Override
                                public void onNext(Boolean aBoolean) {
                                    mListener.onComplete(model.buttonAction);
                                }
                            });
                }
            });
        }

        // The orientation rules below run only when an image is present; with no image,
        // description2 keeps the visibility set from its text.
        if(model.image == null || model.image.isEmpty()){
            image.setVisibility(GONE);
        }else {
            image.setImageUrl(model.image);
            int orientation = getContext().getResources().getConfiguration().orientation;

            // In landscape the image is made wider (2.5 instead of 1.5), and description2 is
            // hidden on phones but kept on tablets.
            if(orientation == Configuration.ORIENTATION_LANDSCAPE){
                if(image != null){
                    image.setAspectRatio(2.5f);
                }

                // tablet portrait - desc2 always visible
                // tablet landscape - desc2 always visible
                if(body2 != null)
                    body2.setVisibility(ScreenUtils.isPhone()? GONE:VISIBLE);

            }else if(orientation == Configuration.ORIENTATION_PORTRAIT){
                if(image != null){
                    image.setAspectRatio(1.5f);
                }

                // tablet portrait - desc2 always visible
                // tablet landscape - desc2 always visible
                if(body2 != null)
                    body2.setVisibility(VISIBLE);
            }
            image.setVisibility(VISIBLE);
        }
    }

    @Override
    protected void onConfigurationChanged(Configuration newConfig) {

        // Re-applies the landscape and portrait rules from showModel on rotation; the null checks
        // cover a configuration change that arrives before showModel has assigned the fields.
        if(newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE){
            if(image != null){
                image.setAspectRatio(2.5f);
            }

            // tablet portrait - desc2 always visible
            // tablet landscape - desc2 always visible
            if(body2 != null)
                body2.setVisibility(ScreenUtils.isPhone()? GONE:VISIBLE);

        }else if(newConfig.orientation == Configuration.ORIENTATION_PORTRAIT){
            if(image != null){
                image.setAspectRatio(1.5f);
            }

            // tablet portrait - desc2 always visible
            // tablet landscape - desc2 always visible
            if(body2 != null)
                body2.setVisibility(VISIBLE);
        }

        super.onConfigurationChanged(newConfig);
    }

    /**
     * The argument is the model's button action on success and null on failure.
     */
    public interface OnCompleteListener {
        void onComplete(PromoPanelApiModel.PromoPanelButtonActionModel buttonAction);
    }
}
