/*
 * Base view holder for model-backed list rows. Binding a model draws it once through the
 * subclass's update and, when the model exposes a modification stream, draws it again for each
 * change, delivered on the main thread. Each new bind or unBind first releases the subscription
 * held in mSubscription, so a recycled holder stops reacting to a model it no longer shows.
 */
package com.normetia.viewranger.ui.maps.views.listitems;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.normetia.viewranger.models.DelayedObservableModel;
import com.normetia.viewranger.models.ObservableModel;

import java.util.concurrent.TimeUnit;

import rx.Observable;
import rx.Subscriber;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;

public abstract class AbstractModelView<T extends ObservableModel> extends RecyclerView.ViewHolder {

    Context mContext;
    Subscription mSubscription = null;
    private boolean divider;

    public AbstractModelView(Context context, ViewGroup parent, View itemView) {
        super(itemView);
        mContext = context;
    }

    private void bindData(Observable<T> observable) {
        if (mSubscription != null) {
            mSubscription.unsubscribe();
        }
        // Each emitted model goes back through bindData(ObservableModel), whose bindDataUnsafe
        // first unsubscribes mSubscription. By then that holds this subscription, so the resolved
        // model's own binding takes over.
        mSubscription = observable.observeOn(AndroidSchedulers.mainThread()).subscribe(new Action1<T>() {
            @Override
            public void call(T s) {
                bindData(s);
            }
        });
    }

    public void bindDataUnsafe(final T model) {
        if (mSubscription != null) {
            mSubscription.unsubscribe();
        }

        if (model != null) {
            // A delayed model is not drawn right away: update runs only once its wrapped model
            // emits.
            if (model instanceof DelayedObservableModel) {
                bindData(((DelayedObservableModel) model).getModel());
                return;
            } else {
                Observable modificationObservable = model.getModificationObservable();
                if (modificationObservable != null) {
                    Subscriber subscriber = new Subscriber() {
                        @Override
                        public void onCompleted() {
                        }

                        @Override
                        public void onError(Throwable e) {
                            e.printStackTrace();
                        }

                        @Override
                        public void onNext(Object o) {
                            update(model, o);
                        }
                    };

                    // debounce keeps only the last change of a burst. For example, changes at 0,
                    // 50 and 150 ms produce a single update, carrying the third change, at about
                    // 350 ms.
                    mSubscription = modificationObservable.debounce(200, TimeUnit.MILLISECONDS)
                            .observeOn(AndroidSchedulers.mainThread()).subscribe(subscriber);
                }
            }
            // The first draw happens at once with a null modification, before any change arrives.
            update(model, null);
        } else {
            update(null, null);
        }
    }

    /**
     * The cast is unchecked under erasure, so a model of the wrong type fails with
     * ClassCastException inside the subclass's update, and that exception is swallowed here.
     */
    public void bindData(ObservableModel model) {
        try {
            bindDataUnsafe((T) model);
        } catch (ClassCastException e) {
            // models of another type are ignored
        }
    }

    protected abstract void update(T model, Object modification);

    public void unBind() {
        if (mSubscription != null){
            mSubscription.unsubscribe();
            mSubscription = null;
        }
    }

    public Context getContext() {
        return mContext;
    }

    /**
     * Subclasses read this flag while drawing, so it has to be set before binding to take effect.
     */
    public void setDivider(boolean divider) {
        this.divider = divider;
    }

    public boolean getDivider() {
        return divider;
    }
}
