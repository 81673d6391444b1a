/*
 * Base card view for feed items: the constructor inflates the subclass's layout into itself at
 * full width, and setModel binds a model at once and again on the main thread for each emission of
 * the model's observable. One subscription is held at a time, so binding a reused card to a new
 * model stops updates from the old one. logShow records a show event at most once per setModel
 * call.
 */
package com.normetia.viewranger.ui.main.tabs.profile.feed.views.cards;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.LinearLayout;

import com.normetia.viewranger.analytics.Analytics;
import com.normetia.viewranger.network.api.models.feed.FeedItemModel;

import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;

public abstract class FeedBaseView extends LinearLayout {

    /**
     * Analytics label passed by the subclass; when it is null, logShow records nothing.
     */
    private String type;

    private Subscription subscription;
    private boolean logged;

    public FeedBaseView(Context context, int layoutID, String type) {
        super(context);
        this.type = type;
        LayoutInflater.from(context).inflate(layoutID, this, true);
        setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    public void setModel(final FeedItemModel model) {
        // Dropping the old subscription keeps an earlier model's emissions from rebinding this
        // reused view.
        if (subscription != null) {
            subscription.unsubscribe();
        }

        // Reset here so each newly bound model can log its own single show event.
        logged = false;

        subscription = model.observable()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<Void>() {
                    @Override
                    public void call(Void aVoid) {
                        bindData(model);
                    }
                });

        bindData(model);
    }

    protected abstract void bindData(FeedItemModel model);

    public void logShow(FeedItemModel model) {

        if (type != null && !logged) {
            logged = true;
            Analytics.logEvent(Analytics.Category.Feeds, Analytics.Action.Show, type);
        }

    }
}
